package com.peltalor.GUI.PTALauncher;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AppEnvironmentTest {

    @Test
    public void environmentsAndCustomNamesPickTheirFiles() {
        AppEnvironment live = AppEnvironment.getAppEnvironment("LIVE", null);
        assertEquals("PTA-Live-online.jnlp", live.getOnlineLaunchFileName());
        assertEquals("PTA-Live-offline.jnlp", live.getOfflineLaunchFileName());
        assertEquals("PTA-Test-offline.jnlp", AppEnvironment.getAppEnvironment("test", "").getOfflineLaunchFileName());
        assertEquals("PTA-Demo-offline.jnlp", AppEnvironment.getAppEnvironment("unknown", null).getOfflineLaunchFileName());
        assertEquals("Client-online.jnlp", AppEnvironment.getAppEnvironment("live", "Client").getOnlineLaunchFileName());
    }
}
