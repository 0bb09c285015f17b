/*
 * Holds an industry as an id plus display text and offers it to icon-aware UI through Iconifiable.
 * Identity is the id alone, so desc can change without affecting equality, hashing or membership
 * in hash-based collections, while toString shows desc.
 */
package com.lanvofen.livecharts.sectors.model;

import com.lanvofen.livecharts.common.Iconifiable;

import javax.swing.Icon;

public final class Industry implements Iconifiable {
    private String id;
    private String desc;

    public Industry() {
    }

    public Industry(final String id, final String desc) {
        this.id = id;
        this.desc = desc;
    }

    public final boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final Industry industry = (Industry) o;

        if (id != null ? !id.equals(industry.id) : industry.id != null) return false;

        return true;
    }

    public final int hashCode() {
        return (id != null ? id.hashCode() : 0);
    }

    public final String toString() {
        return desc;
    }

    /**
     * Both icon getters return null for every industry, so callers going through Iconifiable get
     * no image from this type.
     */
    public final Icon getIcon() {
        return null;
    }

    public final Icon getSelectedIcon() {
        return null;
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
}
