package com.peltalor.stas.sessionServer;

import com.peltalor.stas.StasClientConnection;
import com.peltalor.stas.StasConnection;
import com.peltalor.stas.StasLogin;
import com.peltalor.stas.StasMessage;
import com.peltalor.stas.StasMessageListener;

public class LoginHandler implements StasMessageListener {
    private String userId;
    private SessionDataLoader dataLoader;

    LoginHandler(SessionDataLoader dataLoader) {
        this.dataLoader = dataLoader;
        StasLogin.MESSAGE_HANDLER.addListener(this);
    }

    public void onLogin(StasLogin login, StasConnection c) {
        userId = login.getUserId();
        if (c instanceof StasClientConnection)
        {
           ((StasClientConnection)c).setUserId(userId);
        }
        dataLoader.sendInitialData(c, userId);
    }

    public void newObject(StasMessage object, StasConnection c) {
        onLogin((StasLogin) object, c);
    }
}
