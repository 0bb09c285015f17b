package com.peltalor.api.japi.loadtest;

import com.peltalor.api.AuthRequest;
import com.peltalor.api.japi.JSession;
import com.peltalor.util.Settings;

import java.util.ArrayList;
import java.util.List;

public class TestRunner {
    private List<JSession> sessions = new ArrayList<>();
    private List<UserCredentials> credentials;
    private String ip;
    private int port;
    private LoadTestController controller;
    private TestTableModel tableModel;
    public TestRunner(List<UserCredentials> credentials, String ip, int port) {
        this.credentials = credentials;
        this.ip = ip;
        this.port = port;
        initModels();
    }
    
    public List<UserCredentials> getCredentials() {
        return credentials;
    }

    /**
     * The table model is built first because the controller receives it; both read the credential
     * list held here.
     */
    private void initModels()
    {
        tableModel = new TestTableModel(this);
        controller = new LoadTestController(this, tableModel); 
    }
    
    public static final void main(String[] args)
    {
        UserCredentials u1 = new UserCredentials();
        UserCredentials u2 = new UserCredentials();
        u1.setUsername("TESTUSER1");
        u1.setPassword("PASSWORD1");
        u2.setUsername("TESTUSER2");
        u2.setPassword("PASSWORD2");
        List<UserCredentials> creds = new ArrayList<UserCredentials>();
        creds.add(u1);
        creds.add(u2);
        new TestRunner(creds, Settings.get("loadtest.host", "127.0.0.1"),
                Integer.parseInt(Settings.get("loadtest.port", "20010")));
    }
    
    private AuthRequest buildConnectionConfig(UserCredentials c)
    {
        AuthRequest ac = new AuthRequest();
        ac.userName = c.getUsername();
        ac.password = c.getPassword();
        ac.servers = new ArrayList<>();
        ac.servers.add("socket://" + ip + ":" + port);
        ac.connectTimeout = 15;
        ac.responseTimeout = 30;
        return ac;
    }
    
    public void startSessions()
    {
        int ii = 0;
        for (UserCredentials c : credentials)
        {
            JSession s = new JSession(false);
            // The index follows credential order, matching the row numbers the table model
            // assigned. Attaching before login registers the row's listener and start time before
            // any login events arrive.
            tableModel.attachSession(s, ii++);
            s.login(buildConnectionConfig(c), null);
        }
    }
    
    public void setIp(String ip)
    {
        this.ip = ip;
    }
    
    public void setPort(int port)
    {
        this.port = port;
    }
    public String getIp() {
        return ip;
    }
    public int getPort() {
        return port;
    }
}
