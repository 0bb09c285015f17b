/*
 * Handles logins, password rule requests and unlock requests through one listener registered with
 * all three message handlers; dispose() removes it from them. A login records the connection's
 * user id and password and starts the initial data download. An unlock request is then checked
 * against that stored password. Both per-connection maps are concurrent and keyed by the
 * connection object.
 */
package com.peltalor.stas.sessionServer;

import com.peltalor.stas.ClientConnection;
import com.peltalor.stas.PasswordConfigRequest;
import com.peltalor.stas.StasClientConnection;
import com.peltalor.stas.StasConnection;
import com.peltalor.stas.StasLogin;
import com.peltalor.stas.StasMessage;
import com.peltalor.stas.StasMessageListener;
import com.peltalor.stas.UnlockUserRequest;
import com.peltalor.util.Settings;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Logs clients in (any user and password), answers their password rule requests with the rules of
 * the setting {@value #PASSWORD_RULES_SETTING}, and unlocks a client's session when it gives the
 * password it logged in with.
 */
public class LoginHandler implements StasMessageListener {
    public static final String PASSWORD_RULES_SETTING = "stas.passwordRules";

    private String userId;
    private SessionDataLoader dataLoader;
    /**
     * Filled only by logins that carry a non-null password; a connection with no entry fails every
     * unlock, since no string equals null.
     */
    private final Map<StasConnection, String> passwords = new ConcurrentHashMap<StasConnection, String>();
    private final Map<StasConnection, Integer> failedUnlocks = new ConcurrentHashMap<StasConnection, Integer>();

    LoginHandler(SessionDataLoader dataLoader) {
        this.dataLoader = dataLoader;
        StasLogin.MESSAGE_HANDLER.addListener(this);
        PasswordConfigRequest.MESSAGE_HANDLER.addListener(this);
        UnlockUserRequest.MESSAGE_HANDLER.addListener(this);
    }

    public void onLogin(StasLogin login, StasConnection c) {
        String userId = login.getUserId();
        if (c instanceof StasClientConnection)
        {
           ((StasClientConnection)c).setUserId(userId);
        }
        if (login.getPassword() != null) {
            passwords.put(c, login.getPassword());
        }
        dataLoader.sendInitialData(c, userId);
    }

    public void onUnlock(UnlockUserRequest request, StasConnection c) {
        // Example: after two wrong tries the map holds 2; a third wrong try stores and reports 3,
        // while a correct one removes the entry and reports the earlier 2.
        int failed = failedUnlocks.getOrDefault(c, 0);
        if (request.getPassword() != null && request.getPassword().equals(passwords.get(c))) {
            failedUnlocks.remove(c);
            request.answer(null, failed);
        } else {
            failedUnlocks.put(c, failed + 1);
            request.answer("Wrong password", failed + 1);
        }
        // The answered request object itself goes back to the sender.
        c.send(request);
    }

    public void newObject(StasMessage object, StasConnection c) {
        if (!(c instanceof ClientConnection)) {
            return; // a message a client of this process received
        }
        if (object instanceof PasswordConfigRequest) {
            ((PasswordConfigRequest) object).setRules(Settings.get(PASSWORD_RULES_SETTING, "M06X16N1"));
            c.send(object);
        } else if (object instanceof UnlockUserRequest) {
            onUnlock((UnlockUserRequest) object, c);
        } else {
            // Anything else is taken as a login, which holds only because the constructor
            // registers with just these three handlers.
            onLogin((StasLogin) object, c);
        }
    }

    void dispose() {
        StasLogin.MESSAGE_HANDLER.removeListener(this);
        PasswordConfigRequest.MESSAGE_HANDLER.removeListener(this);
        UnlockUserRequest.MESSAGE_HANDLER.removeListener(this);
    }
}
