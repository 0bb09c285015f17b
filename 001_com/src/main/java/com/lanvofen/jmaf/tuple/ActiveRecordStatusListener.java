/*
 * Mirrors the active, snapshot and total record counts and the record limit reported by a
 * session's ActiveRecordMonitor, and runs an optional Command each time they are updated. The
 * constructor registers with the monitor and copies its current counts. updateCounts is the
 * refresh entry point, and release unregisters from the monitor.
 */
package com.lanvofen.jmaf.tuple;

import com.lanvofen.jmaf.session.Session;
import com.lanvofen.util.Command;

public class ActiveRecordStatusListener {
    public ActiveRecordMonitor monitor;

    public int activeRecordCount;
    public int snapshotRecordCount;
    public int totalRecordCount;
    public int recordLimit;

    public Command changeCommand = null;

    public void updateCounts(int activeRecordCount, int snapshotRecordCount, int totalRecordCount, int recordLimit) {
        this.activeRecordCount = activeRecordCount;
        this.snapshotRecordCount = snapshotRecordCount;
        this.totalRecordCount = totalRecordCount;
        this.recordLimit = recordLimit;
        // The fields are assigned before the command runs, so the command reads the new counts
        // through the getters.
        notifyChange();
    }

    /**
     * When the session lacks the monitor facet, monitor stays null and the counts stay zero;
     * release then only clears the field.
     */
    public ActiveRecordStatusListener(Session session) {
        ActiveRecordMonitorSession arMonitorSession = (ActiveRecordMonitorSession) session.getFacet(ActiveRecordMonitorSession.class);
        if (arMonitorSession != null) {
            monitor = arMonitorSession.getActiveRecordMonitor();
            monitor.addListener(this);
            updateCounts(monitor.getActiveRecordCount(), monitor.getSnapshotRecordCount(), monitor.getTotalRecordCount(), monitor.getRecordLimit());
        }
    }

    public void setChangeCommand(Command changeCommand) {
        this.changeCommand = changeCommand;
    }


    public int getActiveRecords() {
        return activeRecordCount;
    }

    public int getSnapshotRecords() {
        return snapshotRecordCount;
    }

    public int getRecordLimit() {
        return recordLimit;
    }

    public int getTotalRecords() {
        return totalRecordCount;
    }

    public void release() {
        if (monitor != null)
            monitor.removeListener(this);
        monitor = null;

    }

    public void notifyChange() {
        if (changeCommand != null)
            changeCommand.execute();
    }


}
