/*
 * Models a sector as an id, display text and a raw, publicly mutable list of its industries.
 * Equality and hashCode use only id, so two sectors with the same id match even when desc or
 * industries differ, and two sectors with null ids are equal.
 */
package com.lanvofen.livecharts.sectors.model;

import java.util.ArrayList;
import java.util.List;

public final class Sector {
    private String id;
    private String desc;

    public List industries = new ArrayList();

    public Sector() {
    }

    public Sector(final String id, final String desc) {
        this.id = id;
        this.desc = desc;
    }

    public final boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final Sector sector = (Sector) o;

        if (id != null ? !id.equals(sector.id) : sector.id != null) return false;

        return true;
    }

    public final int hashCode() {
        return (id != null ? id.hashCode() : 0);
    }

    public final String toString() {
        return desc;
    }

    public final String getId() {
        return id;
    }

    public final void setId(final String id) {
        this.id = id;
    }

    public final String getDesc() {
        return desc;
    }

    public final void setDesc(final String desc) {
        this.desc = desc;
    }

    public final List getIndustries() {
        return industries;
    }

    /**
     * Stores the passed list itself, not a copy, so later changes to it show through
     * getIndustries; passing null replaces the default empty list.
     */
    public final void setIndustries(final List industries) {
        this.industries = industries;
    }
}
