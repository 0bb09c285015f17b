/*
 * Callback with a single no-argument onAction hook for listeners to implement.
 */
package com.lanvofen.livecharts.common;

public interface LCActionLabelListener
{
    void onAction();
}
