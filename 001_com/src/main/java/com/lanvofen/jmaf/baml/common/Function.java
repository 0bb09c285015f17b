package com.lanvofen.jmaf.baml.common;

/**
 * Object used to represent some piece of functionality that's part of a particular page.
 */
public final class Function {

    public final String getName() {
        return name;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public final boolean isOverriden() {
        return overriden;
    }

    public final void setOverriden(boolean overriden) {
        this.overriden = overriden;
    }

    /**
     * The name starts as null and both flags start as false until they are set.
     */
    private String name;

    private boolean enabled, overriden;
}
