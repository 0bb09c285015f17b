package com.lanvofen.livecharts.applets;

import com.lanvofen.util.struct.LCSessionProperties;

/**
 * Toolbar element whose visibility is saved and restored through properties. removeListener
 * detaches whatever the implementation registered with shared state.
 */
public interface FontSizeComponent {

    /**
     * Applies a stored property set. The implementation has to check on every
     * entry if the property exists before applying it.
     * 
     * @param props non-null properties
     */
    public void setProperties(LCSessionProperties props);

    public LCSessionProperties getProperties();

    public void setShown(boolean b);

    public boolean isAvailable();

    public boolean isVisible();

    public void removeListener();

    /**
     * Compact form for tight toolbars.
     */
    public void setCompact(boolean compact);

}
