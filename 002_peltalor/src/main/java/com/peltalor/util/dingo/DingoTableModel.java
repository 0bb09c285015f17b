/*
 * Backs a six-column Swing table that replays a list of DingoLogEntry rows in order, one at a
 * time, on a SwingWorker thread. currentIndex points at the next row to play, lastPlayed holds the
 * id of the last row attempted, and failed entries collect in a list model. Breakpoints are kept
 * by entry id, and a run stops just before a row that carries one. While the paused flag is set,
 * replay is paced to the gaps between log timestamps, and setPaused(false) wakes a waiting step.
 * Breakpoint edits fire a "breakpoints" property change to registered listeners.
 */
package com.peltalor.util.dingo;

import com.peltalor.util.PropertyChangeSource;
import com.peltalor.util.BaseTradableTableModel;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.DefaultListModel;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.apache.log4j.Logger;

public class DingoTableModel extends BaseTradableTableModel implements PropertyChangeSource {

	private static Logger logger = Logger.getLogger(DingoTableModel.class);
	private int currentIndex = 0;
	private long lastPlayed = -1;
	private boolean replaying;
	/**
	 * Created on first use by getChangeSupport, so listener calls and notifyChange share one
	 * instance.
	 */
	private PropertyChangeSupport changeSupport;

	private PropertyChangeSupport getChangeSupport() {
		if (changeSupport == null) {
			changeSupport = new PropertyChangeSupport(this);
		}
		return changeSupport;
	}

	DingoTableModel(ListModel model) {
		super(model);
	}

	@Override
	public int getColumnCount() {
		return 6;
	}

	private Date throttleStart;
	private Date throttleLogStart;
	private boolean paused = false;
	private DefaultListModel failures = new DefaultListModel();

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		if (rowIndex < 0 || rowIndex >= getModel().getSize())
			return null;

		DingoLogEntry message = (DingoLogEntry) getModel().getElementAt(
				rowIndex);
		if (message == null) {
			return null;
		}
		BreakPointValue value;
		switch (columnIndex) {
		case 0:
			value = new BreakPointValue();
			// The current row is marked only during a run. Between runs, currentIndex still holds
			// the next row to play.
			if (replaying && rowIndex == currentIndex) {
				value.isCurrent = true;
			}
			// Any entry whose id is at most lastPlayed counts as already played, and it is marked
			// failed when it sits in the failures list.
			if (message.getHeader().getId() <= lastPlayed) {
				value.isPast = true;
				value.success = !failures.contains(message);
			}
			if (breakPoints.contains(message.getHeader().getId())) {
				value.isBreakPoint = true;
			}
			return value;
		case 1:
			return message.getHeader().getId();
		case 2:
			return message.getHeader().getTime();
		case 3:
			return message.toString();
		case 4:
			return message.getLogPlayer().toString();
		case 5:
			return message.getHeader().getTag().toString();
		}
		return null;
	}

	private boolean playCurrent() {
		DingoLogEntry message = (DingoLogEntry) getModel().getElementAt(
				currentIndex);
		boolean success = false;
		if (message != null) {
			try {
				// lastPlayed is set before play(), so an entry that throws still counts as played.
				lastPlayed = message.getHeader().getId();
				if (paused) {
					throttle(message.getHeader());
				}
				success = message.play();
			} catch (RuntimeException e) {
				success = false;
				message.setFailureReason(e.getLocalizedMessage());
				logger.error("Dingo replay exception", e);
			} finally {
				// The finally block advances the index even when play() throws. This keeps a run
				// moving past a failing entry instead of retrying it forever.
				currentIndex++;
				fireRowUpdated(currentIndex);
			}
		}
		if (!success) {
			recordFailure(message);
		}
		return success;
	}

	private void recordFailure(DingoLogEntry message) {
		failures.addElement(message);
	}

	/**
	 * The first paced call only records the wall-clock and log-time origins. Later calls wait
	 * until real elapsed time catches up with log elapsed time. For example, an entry 1500 ms
	 * after the origin in the log, reached after 400 ms of real time, waits 1100 ms.
	 */
	private void throttle(MessageHeader header) {
		if (throttleStart == null) {
			throttleStart = new Date();
			throttleLogStart = header.getTime();
		} else {
			Date now = new Date();
			Date logTime = header.getTime();
			long elapsed = now.getTime() - throttleStart.getTime();
			long logElapsed = logTime.getTime() - throttleLogStart.getTime();
			if (elapsed < logElapsed) {
				try {
					synchronized (this) {
						// Waits on this object's monitor, so the notify in setPaused(false) ends
						// the wait early.
						wait(logElapsed - elapsed);
					}
				} catch (InterruptedException e) {
					// oh well, it's a sleep, so what?
				}
			}
		}
	}

	private int replayTarget = 0;

	public void replayAll() {
		if (replaying)
			return;

		// The flag is set here on the calling thread rather than in the worker, so a second call
		// made before the worker starts returns at once.
		replaying = true;
		// Clearing both origins makes pacing restart from the first entry played in this run.
		throttleLogStart = null;
		throttleStart = null;
		replayTarget = countRows();
		startWorker();
	}

	public void stepForward() {
		if (replaying)
			return;
		replaying = true;
		throttleLogStart = null;
		throttleStart = null;
		// Target one past the current row, so the worker plays exactly one entry unless the row
		// count is lower.
		replayTarget = currentIndex + 1;
		startWorker();
	}

	private void startWorker() {
		new SwingWorker() {

			@Override
			protected Object doInBackground() throws Exception {
				try {
					while (currentIndex < replayTarget) {
						playCurrent();
						// The check looks at the row just advanced to, so a run halts before
						// playing a breakpointed row. It still plays the breakpointed row it
						// starts on.
						if (isBreakPointAt(currentIndex))
							break;
					}
				} catch (Exception e) {
					logger.error("Dingo replay exception", e);
				}
				// Cleared even after an exception, so replayAll and stepForward are not locked
				// out.
				replaying = false;
				return null;
			}

		}.execute();

	}

	private boolean isBreakPointAt(int index) {
		if (index < getRowCount()) {
			DingoLogEntry message = (DingoLogEntry) getModel().getElementAt(
					index);
			if (message != null) {
				return breakPoints.contains(message.getHeader().getId());
			}
		}
		return false;
	}

	private int countRows() {
		return getRowCount();
	}

	private void fireRowUpdated(final int row) {
		// The row update is called from the worker thread, so the table event is queued onto the
		// event dispatch thread. The row-1..row+1 range covers both the old and the new current
		// row.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				fireTableRowsUpdated(row - 1, row + 1);
			}
		});
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public boolean isReplaying() {
		return replaying;
	}

	public long getLastPlayed() {
		return lastPlayed;
	}

	/**
	 * Breakpoints are kept, and only the replay position and failure list are cleared.
	 */
	public void reset() {
		currentIndex = 0;
		lastPlayed = -1;
		failures.clear();
	}

	public List<Long> getBreakPoints() {
		// Returns the live list, so callers' changes affect getValueAt and replay stops directly.
		return breakPoints;
	}

	/**
	 * Compares the boxed id against each header id and returns the first matching row, or -1 when
	 * no row matches.
	 */
	public int findRowOf(Long id) {
		for (int row = 0; row < getModel().getSize(); row++) {
			if (((DingoLogEntry) getModel().getElementAt(row)).getHeader()
					.getId() == id) {
				return row;
			}
		}
		return -1;
	}

	@Override
	public void addPropertyChangeListener(PropertyChangeListener l) {
		getChangeSupport().addPropertyChangeListener(l);
	}

	@Override
	public void addPropertyChangeListener(String name, PropertyChangeListener l) {
		getChangeSupport().addPropertyChangeListener(name, l);
	}

	@Override
	public void removePropertyChangeListener(PropertyChangeListener l) {
		getChangeSupport().removePropertyChangeListener(l);
	}

	@Override
	public void removePropertyChangeListener(String name,
			PropertyChangeListener l) {
		getChangeSupport().removePropertyChangeListener(name, l);
	}

	private void notifyChange(String name) {
		getChangeSupport().firePropertyChange(name, null, null);
	}

	public void clearBreakPoints() {
		breakPoints.clear();
		notifyChange("breakpoints");
		fireTableDataChanged();
	}

	public boolean isPaused() {
		return paused;
	}

	public synchronized void setPaused(boolean paused) {
		this.paused = paused;
		if (!paused) {
			notify();
		}
	}

	/**
	 * The same list model that playCurrent and playEntry append to, so a view bound to it updates
	 * as failures arrive.
	 */
	public ListModel getFailures() {
		return failures;
	}

	/**
	 * Plays a single entry outside the run, leaving currentIndex and lastPlayed untouched. A
	 * failure is still recorded.
	 */
	public void playEntry(DingoLogEntry msg) {
		boolean success;
		try {
			success = msg.play();
		} catch (RuntimeException e) {
			logger.error("Dingo replay exception", e);
			success = false;
			msg.setFailureReason(e.getLocalizedMessage());
		}
		if (!success) {
			recordFailure(msg);
		}
	}

	/**
	 * Carries the column-0 flags for one row, as built freshly in each getValueAt call.
	 */
	public class BreakPointValue {
		public boolean isBreakPoint;
		public boolean isPast;
		public boolean isCurrent;
		public boolean success;
	}

	private List<Long> breakPoints = new ArrayList<Long>();

	public void toggleBreakPoint(long id) {
		if (breakPoints.contains(id)) {
			// Long.valueOf makes this the remove(Object) overload, not remove(int index).
			breakPoints.remove(Long.valueOf(id));
		} else {
			breakPoints.add(id);
		}
		this.fireTableDataChanged();
		notifyChange("breakpoints");
	}

	public void addBreakPoint(int rowIndex) {
		if (rowIndex >= 0 && rowIndex < getModel().getSize()) {
			DingoLogEntry message = (DingoLogEntry) getModel().getElementAt(
					rowIndex);
			if (message == null) {
				return;
			}
			long id = message.getHeader().getId();
			if (breakPoints.contains(id)) {
				return;
			} else {
				breakPoints.add(id);
				this.fireTableDataChanged();
				notifyChange("breakpoints");
			}
		}
	}

	/**
	 * Searching starts strictly after the given row, so passing -1 searches from row 0. Returns -1
	 * when nothing later matches.
	 */
	public int findNextMatch(Pattern pattern, int row) {
		row++;
		if (getModel().getSize() <= row) {
			return -1;
		}
		for (int i = row; i < getModel().getSize(); i++) {
			if (((DingoLogEntry) getModel().getElementAt(i)).match(pattern)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * After the list contents change, this renumbers every header index to its row. It finds the
	 * last played entry by identity and moves currentIndex to just after it.
	 */
	public void reindex() {
		DingoLogEntry marker = null;
		if (currentIndex > 0) {
			marker = (DingoLogEntry) getModel().getElementAt(currentIndex - 1);
		}
		for (int i = 0; i < getModel().getSize(); i++) {
			boolean breakPoint = false;
			DingoLogEntry message = (DingoLogEntry) getModel().getElementAt(i);
			if (breakPoints.contains(message.getHeader().getId())) {
				breakPoint = true;
				// Removing and re-adding a found id keeps the same set of ids but reorders them to
				// follow row order.
				breakPoints.remove(Long.valueOf(message.getHeader().getId()));
			}
			message.getHeader().setIndex(i);
			if (marker == message) {
				lastPlayed = marker.getHeader().getId();
				currentIndex = i + 1;
			}
			if (breakPoint) {
				breakPoints.add(message.getHeader().getId());
			}
		}
		fireTableDataChanged();
	}

}
