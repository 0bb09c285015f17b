/*
 * Contract for starting the target application in a single call.
 */
package com.peltalor.GUI.PTALauncher;

public interface ApplicationLauncher {

    void launchApplication();
}
