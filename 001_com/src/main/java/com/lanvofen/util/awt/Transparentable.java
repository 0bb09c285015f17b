/*
 * Declares a float transparency level that implementors can read and change.
 */
package com.lanvofen.util.awt;

public interface Transparentable {
    float getTransparency();
    void setTransparency( float transparencyLevel );
}
