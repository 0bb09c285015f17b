/*
 * Declares a disabled flag that implementors expose for reading and setting.
 */
package com.lanvofen.util.common;

public interface  Disabable {

    boolean isDisabled();

    void setDisabled(boolean isDisabled);
}
