/*
 * A named grouping for feeds. Equality, hash and toString all use the name alone, so two
 * categories with the same name are equal, and two with no name are equal too.
 */
package com.lanvofen.livecharts.webfeed;

import java.io.Serializable;

public final class WebFeedCategory implements Serializable {

    private String name;

    /**
     * Leaves the name null until setName is called.
     */
    public WebFeedCategory() {
    }

    public WebFeedCategory(String name) {
        this.name = name;
    }

    public final boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        WebFeedCategory that = (WebFeedCategory) o;

        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        return true;
    }

    public final int hashCode() {
        return (name != null ? name.hashCode() : 0);
    }

    public final String toString() {
        return name;
    }

    public final String getName() {
        return name;
    }

    public final void setName(String name) {
        this.name = name;
    }
}
