/*
 * Runs ApplicationManager's login against a web back end started on a free port with its state in
 * a temporary folder. A listener records every status change as "STATUS:message". The first test
 * logs in twice, failing and then succeeding, and checks the status, the server parameter and the
 * initial properties. The second saves a workspace, restarts the back end on the same state
 * folder, logs in again and reads the workspace back.
 */
package com.lanvofen.imaf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanvofen.livecharts.LCServerPresistenceManager;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.util.struct.LCSessionProperties;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.web.WebBackEnd;

/**
 * The client's login, initial properties and server workspace persistence, run through
 * ApplicationManager against the web back end stand-in on a free loopback port.
 */
public class WebBackEndLoginTest {
    private File state;
    private WebBackEnd backEnd;
    /**
     * messages is never cleared, so a check can see messages from every earlier login in the same
     * test.
     */
    private final List<String> messages = new ArrayList<String>();
    private final IApplicationManagerListener listener = new IApplicationManagerListener() {
        public void onStatusChanged(IMAFStatus oldStatus, IMAFStatus newStatus, String message) {
            messages.add(newStatus + ":" + message);
        }
    };

    @Before
    public void startBackEnd() throws Exception {
        state = Files.createTempDirectory("webstate").toFile();
        backEnd = new WebBackEnd(null, state);
        backEnd.start(0);
    }

    @After
    public void stop() {
        ApplicationManager.dispose();
        backEnd.stop();
    }

    private String home() {
        return "http://127.0.0.1:" + backEnd.getPort() + "/work/";
    }

    private void login(String user, String password) {
        // The listener is added before each login, so that login's status changes are recorded.
        ApplicationManager.addListener(listener);
        ApplicationManager.doLogin(home(), user, password, true, null, null);
    }

    @Test
    public void loginFetchesInitialProperties() {
        login("demo", "wrong");
        assertEquals(IMAFStatus.AUTHENTICATION_ERROR, ApplicationManager.getStatus());
        assertTrue(messages.contains("AUTHENTICATION_ERROR:Wrong username/password!"));

        login("demo", "demo123");
        assertEquals(IMAFStatus.READY, ApplicationManager.getStatus());
        // messages.toString() is the failure message, so a failing run prints every status change
        // seen.
        assertFalse(messages.toString(), messages.contains("INITPARAMS_ERROR:null"));
        // The server parameter is exactly the home URL passed to doLogin, trailing slash included.
        assertEquals(home(), LiveChartState.getInstance().getParameter("PARAM_WEB_SERVER"));
        LCSessionProperties init = ApplicationManager.getInitProperties();
        assertTrue(init.getProperty("pads.list").contains("stripcalculator"));
        assertEquals("(h,1,(v,1,quotes,news),(v,1,timesales,marketdepth))", init.getProperty("layout"));
        // The autocomplete URL is built on the same home, so it follows whatever port the back end
        // got.
        assertEquals(home() + "symautocomplete?q=", init.getProperty("symautocomplete.url"));
        // the FSML key travels in the VERSION2 reply and is taken out of the properties
        assertFalse(init.containsKey("EKNECY"));
        assertFalse(LiveChartState.getInstance().getParameter("EKNECY").isEmpty());
    }

    @Test
    public void workspaceSavedOnServerComesBackAfterRestart() throws Exception {
        login("demo", "demo123");
        assertTrue(ApplicationManager.persistenceManager instanceof LCServerPresistenceManager);
        LCSessionProperties workspace = ApplicationManager.getWorkspaceProperties();
        workspace.setProperty("widget.w1.symbol", "MSFT");
        workspace.setProperty("wrkspc.count", "1");
        workspace.setProperty("wrkspc0.name", "Tech");
        workspace.setProperty("wrkspc0.layout", "(h,1,chart:id=1,quotes:id=2)");
        // The restart below reuses the same state folder, so what save sends must be kept there
        // for it to come back.
        ApplicationManager.persistenceManager.save(workspace);
        // Disposing before the restart drops the client's copy, so the values read later must come
        // from the server.
        ApplicationManager.dispose();

        backEnd.stop();
        // The new back end uses the same state folder. Port 0 may give a different port, and
        // home() reads the new one.
        backEnd = new WebBackEnd(null, state);
        backEnd.start(0);
        login("demo", "demo123");

        LCSessionProperties loaded = ApplicationManager.getWorkspaceProperties();
        assertEquals("MSFT", loaded.getProperty("widget.w1.symbol"));
        assertEquals("Tech", loaded.getProperty("wrkspc0.name"));
        assertEquals("(h,1,chart:id=1,quotes:id=2)", loaded.getProperty("wrkspc0.layout"));
    }
}
