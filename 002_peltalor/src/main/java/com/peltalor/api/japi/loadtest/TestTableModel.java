/*
 * Shows one table row per credential with user, login state, last message and elapsed login time,
 * refreshed in batches. Session listeners mark their row in a shared pending set under its lock. A
 * Swing timer then copies and clears that set every 100 ms and fires one row-updated event per
 * marked row, so many events for a row within one tick cause a single repaint. Rows are created in
 * credential order by the constructor, and attachSession must use that same index to bind a
 * session to its row.
 */
package com.peltalor.api.japi.loadtest;

import com.peltalor.api.LoginStateEvent;
import com.peltalor.api.Session;
import com.peltalor.api.SessionListener;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.Timer;
import javax.swing.table.AbstractTableModel;

public class TestTableModel extends AbstractTableModel {
    private TestRunner runner;
    private List<Row> rows = new ArrayList<Row>();
    private final Set<Row> pendingUpdates = new HashSet<>();
    /**
     * Copying under the lock and firing outside it keeps listener threads from waiting on table
     * repaints; the HashSet drops duplicate marks from the same tick.
     */
    private Timer refreshTimer = new Timer(100, new ActionListener() {

        @Override
        public void actionPerformed(ActionEvent e) {
            Set<Row> localSet;
            synchronized (pendingUpdates) {
                localSet = new HashSet<Row>(pendingUpdates);
                pendingUpdates.clear();
            }
            for (Row r : localSet) {
                fireTableRowsUpdated(r.getRowNumber(), r.getRowNumber());
            }
        }
        
    });
    
    public TestTableModel(TestRunner runner) {
        this.runner = runner;
        refreshTimer.start();
        int count = 0;
        for (UserCredentials user : runner.getCredentials()) {
            rows.add(new Row(count++, user));
        }
    }
    
    @Override
    public int getRowCount() {
        // Row count comes from the credential list, which the constructor used to create one Row
        // per entry.
        return runner.getCredentials().size();
    }
    public static final int USER_COLUMN = 0;
    public static final int STATE_COLUMN = 1;
    public static final int LAST_UPDATE = 2;
    public static final int TIME = 3;
    private static final int COLUMN_COUNT = 4;
    

    @Override
    public int getColumnCount() {
        return COLUMN_COUNT;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        Row row = rows.get(rowIndex);
        if (row != null) {
            return row.getValueForRow(columnIndex);
        }
        return "?";
    }

    /**
     * The index must fall within the rows the constructor created; rows.get throws otherwise.
     */
    public void attachSession(Session sessionToAttach, int userIndex)
    {
        Row r = rows.get(userIndex);
        r.setSession(sessionToAttach);
    }
    
    @Override
    public String getColumnName(int columnIndex) {
        switch (columnIndex) {
            case USER_COLUMN: return "User";
            case STATE_COLUMN: return "State";
            case TIME: return "Time";
            case LAST_UPDATE: return "msg";
            default: return "--";
        }
    }
    
    /**
     * Each Row is both the data for one table line and the listener on that line's session. Both
     * timestamps stay 0 until setSession and the first connected state set them.
     */
    private class Row implements SessionListener {
        private int rowNumber;
        private String lastMessage;
        private Session session;
        private UserCredentials userCredentials;
        private long startTimeStamp;
        private long endTimeStamp;
        private int charNumb;
        
        public Row(int rowNumber, UserCredentials user) {
            this.rowNumber = rowNumber;
            this.userCredentials = user;
        }
        
        
        @Override
        public void stateChanged(LoginStateEvent evt) {
            // A null message leaves the previous message on screen.
            if (evt.getMessage() != null) {
                lastMessage = evt.getMessage();
            }
            // state 3 is "connected"
            if (evt.getState() == 3) {
                // Only the first state-3 event records the end time; later ones leave the reported
                // duration unchanged.
                if (endTimeStamp == 0) {
                    endTimeStamp = System.currentTimeMillis();
                }
            }
            updateRow();
        }

        private void updateRow() {
            synchronized(pendingUpdates) {
                pendingUpdates.add(this);
            }
        }

        @Override
        public void forcedLogout(String msg) {
            lastMessage = "Forced Logout " + msg;
        }
        
        public Object getValueForRow(int columnIndex) {
            switch (columnIndex) {
                case USER_COLUMN:
                    return userCredentials.getUsername();
                case LAST_UPDATE:
                    return lastMessage;
                case STATE_COLUMN: 
                    if (session == null) {
                        return "Not Started";
                    }
                    switch(session.getState()) {
                        case 1 : return "OPENED";
                        case 3:return "CONNECTED";
                        case 4 : return "CLOSED";
                        case 2: return "CONNECTING";
                        default: return session.getState()+"";
                    }
                case TIME :
                    if (session == null) {
                        return "";
                    }
                    // Example: a start of 1000 and a first connected event at 1850 show "tm
                    // 850ms".
                    if (session.getState() == 3) {
                        return "tm "+ (endTimeStamp - startTimeStamp) + "ms";
                    }
                    // Every call advances the frame counter, so successive renders cycle through
                    // five frames: counts 0 to 4 give each frame once, and count 5 returns to "_".
                    return getWaitChar(charNumb++);
            }
            return "?";
        }
        
        private String getWaitChar(int val) {
            switch(val % 5) {
                case 0 : return "_";
                case 1 : return "  \\  ";
                case 2 : return "   |";
                case 3 : return "      /";
                case 4 : return "        _";
                default: return ".";
            }
        }
        
        public void setSession(Session session)
        {
            this.session = session;
            session.addListener(this);
            // The start time is taken after the listener is added. The row is queued so that its
            // state column leaves "Not Started" on the next tick.
            startTimeStamp = System.currentTimeMillis();
            updateRow();
        }

        public int getRowNumber() {
            return rowNumber;
        }
    }
}
