/*
 * Keeps the application's portfolio lists in memory, grouped by PortfolioType, and moves them
 * between that store, the session properties and the server. Public lists are read from and
 * written to "global.prtfl" keys by loadPortfolios and saveProperties. External types are fetched,
 * loaded, saved or deleted on worker threads through the PortfolioAdapter of the session's
 * PortfolioSession facet. A server reply is a properties text whose keys are re-prefixed with
 * "global."; its ".status" value of ok, error or deleted picks the branch, and the branch runs on
 * the Swing event thread. Registered listeners hear of each change, and the delete, rename, load
 * and async save requests clear their status-bar text in a finally block.
 */
package com.lanvofen.livecharts.portfolio;

import com.lanvofen.jmaf.portfolio.PortfolioAdapter;
import com.lanvofen.jmaf.portfolio.PortfolioSelector;
import com.lanvofen.jmaf.portfolio.PortfolioSession;
import com.lanvofen.jmaf.portfolio.PortfolioType;
import com.lanvofen.jmaf.tuple.IPortfolio;
import com.lanvofen.jmaf.tuple.IPortfolioPosition;
import com.lanvofen.livecharts.applets.LCPadContainer;
import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.common.StringInputStream;
import com.lanvofen.util.common.StringNaturalCompareUtil;
import com.lanvofen.util.i18n.LanguageManager;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.Component;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

public final class PortfolioManager {
	/**
	 * Shared LanguageManager that formats the status-bar texts such as "common.deletingx" with the
	 * portfolio name.
	 */
	protected final static LanguageManager languageManager = 
		LanguageManager.getInstance();

	/**
	 * Upper bound on named public portfolios, enforced by createPortfolio; 0 means no limit.
	 * setPortfolioLimit clamps negatives to 0, but the field is public and can also be written
	 * directly.
	 */
	public static int portfolioLimit = 0;

	/**
	 * Untyped list of IPortfolio objects of one type; getPortfolios is where instances are
	 * created.
	 */
	final class PortfolioCollection extends ArrayList {
		private PortfolioCollection() {
		}
	}

	/**
	 * Created when the class loads, so getInstance only builds a new one if this field is null.
	 */
	private static PortfolioManager instance = new PortfolioManager();

	/**
	 * Synchronized so that concurrent callers cannot each build an instance when the field is
	 * null.
	 */
	public static synchronized PortfolioManager getInstance() {
		if (instance == null) {
			instance = new PortfolioManager();
		}
		return instance;
	}

	/**
	 * Maps each PortfolioType to its PortfolioCollection; insertion order is kept, so
	 * getNonEmptyPortfolioGroups lists types in the order getPortfolios first met them.
	 */
	private Map portfoliosByType = new LinkedHashMap();

	/**
	 * Listeners notified in registration order; addListener keeps out null and duplicates.
	 */
	Collection listeners = new ArrayList();
	/**
	 * Per-type texts read by showTypeStatus; errorMessages is guarded by lock and statusMessages
	 * by its own monitor.
	 */
	Map errorMessages = new HashMap();
	Map statusMessages = new HashMap();
	final Object lock = new Object();

	/**
	 * Creates and stores an empty collection on the first request for a type, so callers never get
	 * null and even read-only queries add an entry to portfoliosByType.
	 */
	public final PortfolioCollection getPortfolios(PortfolioType type) {
		PortfolioCollection portfolios = 
			(PortfolioCollection) portfoliosByType.get(type);
		if (portfolios == null) {
			portfolios = new PortfolioCollection();
			portfoliosByType.put(type, portfolios);
		}
		return portfolios;
	}

	/**
	 * A blank name makes an unnamed blankType portfolio that is returned but not stored; a
	 * non-blank name makes or copies one of portfolioType and appends it. The limit applies only
	 * to named ones: with portfolioLimit 3 and 3 stored, a fourth named request returns null while
	 * a blank one still succeeds. With a template, its createPortfolio builds the result, always
	 * as portfolioType.
	 */
	public final IPortfolio createPortfolio(String name, IPortfolio portfolio) {
		boolean blank = CommonUtils.isEmpty(name);
		if (!blank && portfolioLimit > 0
				&& getPublicPortfolioCount() >= portfolioLimit) {
			return null;
		}
		if (portfolio == null) {
			portfolio = blank ?
					(IPortfolio) new Portfolio(
							(String) null, PortfolioTypes.blankType)
					: new Portfolio(name, PortfolioTypes.portfolioType);
		} else {
			portfolio =
				portfolio.createPortfolio(name, PortfolioTypes.portfolioType);
		}
		if (!blank) {
			getPortfolios(PortfolioTypes.portfolioType).add(portfolio);
		}
		// Listeners hear onListChanged even for a blank portfolio that was not stored.
		for (Iterator j = listeners.iterator(); j.hasNext(); ) {
			PortfolioManagerListener listener = (PortfolioManagerListener) j.next();
			listener.onListChanged();
		}
		return portfolio;
	}

	public final int getPublicPortfolioCount() {
		return getPortfolios(PortfolioTypes.portfolioType).size();
	}

	/**
	 * Names match by equals, or null to null; null entries are skipped. portfolio is reset to null
	 * after each miss, so after the loop it is non-null only when the break fired.
	 */
	public final boolean containsPortfolio(
			String portfolioName, PortfolioType base) {
		Iterator portfolioIterator = getPortfolios(base).iterator();
		IPortfolio portfolio = null;
		String portfolioName2 = portfolioName;
		while (portfolioIterator.hasNext()) {
			portfolio = (IPortfolio) portfolioIterator.next();
			if (portfolio == null) {
				continue;
			}
			String name = portfolio.getName();
			if (portfolioName2 != null && portfolioName2.equals(name)
							|| portfolioName2 == null && name == null) {
				break;
			}
			portfolio = null;
		}
		if (portfolio != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Searches every type from getAllTypes except blankType, in array order, skipping disabled
	 * portfolios; the first enabled portfolio whose UID equals uid wins. A null uid returns null
	 * at once.
	 */
	public final IPortfolio getPortfolioByUid(String uid) {
		if (uid != null) {
			final PortfolioType[] types = PortfolioTypes.getAllTypes();
			for (int n = types.length, i = 0; i < n; i++) {
				PortfolioType type = types[i];
				if (type == PortfolioTypes.blankType) {
					continue;
				}
				for (Iterator j = getPortfolios(type).iterator();
						j.hasNext();) {
					IPortfolio portfolio = (IPortfolio) j.next();
					if (!portfolio.isDisabled()) {
						if (uid.equals(portfolio.getUID())) {
							return portfolio;
						}
					}
				}
			}
		}
		return null;
	}

	public final int getPortfolioCount(PortfolioType type) {
		return getPortfolios(type).size();
	}

	/**
	 * Returns the first portfolio of the type whose non-null server id equals serverId, so a null
	 * serverId never matches.
	 */
	public final IPortfolio getPortfolioByServerId(
			PortfolioType type, String serverId) {
		IPortfolio portfolio = null;
		for (Iterator j = getPortfolios(type).iterator(); j.hasNext();) {
			portfolio = (IPortfolio) j.next();
			final String sid = portfolio.getServerId();
			if (sid != null && sid.equals(serverId)) {
				return portfolio;
			}
		}
		return null;
	}

	/**
	 * Indexes below 0 or at least the size return null instead of throwing.
	 */
	public final IPortfolio getPortfolioAt(PortfolioType type, int i) {
		PortfolioCollection portfolios = getPortfolios(type);
		if (i < 0 || portfolios.size() <= i) {
			return null;
		}
		return (IPortfolio) portfolios.get(i);
	}

	/**
	 * A null or empty name returns null; otherwise the first non-null portfolio whose name is
	 * exactly equal.
	 */
	public final IPortfolio getPortfolioByName(
			PortfolioType type, String name) {
		if (CommonUtils.isEmpty(name)) {
			return null;
		}
		for (Iterator j = getPortfolios(type).iterator(); j.hasNext();) {
			IPortfolio portfolio = (IPortfolio) j.next();
			if (portfolio != null && name.equals(portfolio.getName())) {
				return portfolio;
			}
		}
		return null;
	}

	/**
	 * True only when the type is writable and at least one enabled portfolio is marked changed;
	 * for a read-only type the loop runs but never returns true.
	 */
	public final boolean hasChangedPortfolios(PortfolioType type) {
		for (Iterator j = getPortfolios(type).iterator(); j.hasNext();) {
			IPortfolio portfolio = (IPortfolio) j.next();
			if (!portfolio.isDisabled()) {
				if (portfolio.isChanged()) {
					if (!type.isReadOnly()) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * External portfolios always count as available; others only while they are held in the public
	 * portfolioType collection.
	 */
	public final boolean isAvailable(IPortfolio portfolio) {
		if (!portfolio.getPortfolioType().isExternal()) {
			if (!getPortfolios(PortfolioTypes.portfolioType)
					.contains(portfolio)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Builds a snapshot from type to array in portfoliosByType order. The arrays are copies, so
	 * sorting them leaves the stored collections in their order. A type is kept when it has at
	 * least one portfolio or while it is downloading, so a type being fetched still appears when
	 * empty.
	 */
	public final Map getNonEmptyPortfolioGroups() {
		Map groups = new LinkedHashMap();
		for (Iterator i = portfoliosByType.entrySet().iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry) i.next();
			PortfolioType type = (PortfolioType) entry.getKey();
			PortfolioCollection portfolios = getPortfolios(type);
			IPortfolio[] portfolios2 =
				(IPortfolio[]) portfolios.toArray(
						new IPortfolio[portfolios.size()]);
			if (type.isSortedByName()) {
				// Null entries compare as equal to anything; others compare by name through
				// StringNaturalCompareUtil.
				Arrays.sort(portfolios2, new Comparator() {
					public final int compare(Object o1, Object o2) {
						IPortfolio p1 = (IPortfolio) o1;
						IPortfolio p2 = (IPortfolio) o2;
						IPortfolio portfolio = p1;
						if (p1 == null || p2 == null) {
							return 0;
						}
						return StringNaturalCompareUtil.compare(
								portfolio.getName(), p2.getName());
					}
				});
			}
			IPortfolio[] portfolios3 = portfolios2;
			if (type.isDownlaoding() || portfolios3 != null && portfolios3.length > 0) {
				groups.put(type, portfolios3);
			}
		}
		return groups;
	}

	/**
	 * Local, disabled or non-movable portfolios are removed from their collection at once, each
	 * listener is called with onPortfolioAdded, and the portfolio's load runs. Any other external
	 * portfolio needs a non-empty server id and an available type; then its header is exported on
	 * a worker thread and the reply decides the removal.
	 */
	public final void deletePortfolio(final IPortfolio portfolio) {
		if (portfolio == null) {
			return;
		}
		final PortfolioType portfolioType = portfolio.getPortfolioType();
		if (!portfolioType.isExternal() || portfolio.isDisabled()
				|| !portfolioType.isMovable()) {
			getPortfolios(portfolio.getPortfolioType()).remove(portfolio);
			for (Iterator i = listeners.iterator(); i.hasNext();) {
				PortfolioManagerListener listener = 
					(PortfolioManagerListener) i.next();
				listener.onPortfolioAdded(portfolio);
			}
			portfolio.load();
			return;
		}
		// Without a server id nothing can be sent, so the call returns without any message.
		final String serverId = portfolio.getServerId();
		if (CommonUtils.isEmpty(serverId)) {
			return;
		}
		final LiveChartState chartState =
			LiveChartState.getInstance();
		final LCPadContainer lcPadContainer =
			chartState.getLcPadContainer();
		if (!portfolioType.isAvailable()) {
			return;
		}
		// Status-bar text with the portfolio name; the second argument 2 matches the call in the
		// finally block that clears it.
		lcPadContainer.showMessage(languageManager.format3(
				"common.deletingx", new Object[] {portfolio.getName()}),
				2);
		(new Thread(new Runnable() {
			public final void run() {
				try {
					// The exportHeader round trip runs on this worker thread; the reply is parsed
					// and applied on the event thread through invokeLater.
					final PortfolioSession session =
						(PortfolioSession) LiveChartState.
						getInstance().getSession().getFacet(PortfolioSession.class);
					final PortfolioAdapter portfolioAdapter =
						session.getPortfolioAdapterFor(portfolioType);
					final StringBuffer buffer =
						portfolioAdapter.exportHeader(portfolio);
					// A null buffer means there is no reply to apply; only the status text is
					// cleared.
					if (buffer != null) {
						SwingUtilities.invokeLater(new Runnable() {
							public final void run() {
								final StringInputStream stream =
									new StringInputStream(buffer.toString());
								final LCSessionProperties tmpProperties =
									new LCSessionProperties(stream);
								final LCSessionProperties properties =
									new LCSessionProperties();
								// Keys are re-prefixed so the status helpers find
								// "global.<id>.status"; a reply line "<id>.status=ok" becomes
								// "global.<id>.status".
								properties.addAllWithPrefix(
										tmpProperties, "global.");
								// Error shows the server's statusmsg, ok removes the portfolio and
								// notifies listeners, and any other or missing status shows the
								// fixed invalid-response text.
								if (isErrorStatus(properties, portfolioType)) {
									final String statusMsg =
										getStatusMessage(properties, portfolio.getPortfolioType());
									GuiUtil.showErrorDialog(
											GuiUtil.getMainComponent(),
											portfolioType.getLocalizedText(
													"comp.newquotes.delshrlistserrmsg", statusMsg));
								} else if (isOkStatus(properties, portfolioType)) {
									getPortfolios(portfolioType).remove(portfolio);
									for (Iterator i = listeners.iterator();
											i.hasNext();) {
										PortfolioManagerListener listener =
											(PortfolioManagerListener) i.next();
										listener.onPortfolioAdded(portfolio);
									}
									portfolio.load();
								} else {
									GuiUtil.showErrorDialog(
											GuiUtil.getMainComponent(),
											portfolioType.getLocalizedText(
													"comp.newquotes.delshrlistserrmsg", "Invalid server response!"));
								}
							}
						});
					}
				} catch (IOException e) {
					GuiUtil.showErrorDialog(GuiUtil.getMainComponent(),
							portfolioType.getLocalizedText("comp.newquotes.loadshrlistserrmsg", e.getMessage()));
				} finally {
					// Queued in finally so the text is cleared after success or IOException;
					// invokeLater runs tasks in order, so this comes after the reply handler
					// queued above.
					SwingUtilities.invokeLater(new Runnable() {
						public final void run() {
							lcPadContainer.showMessage(
									null, 2);
						}
					});
				}
			}
		})).start();
	}

	/**
	 * Local, disabled or non-copyable portfolios, and non-movable ones without user-defined names,
	 * are renamed in memory: name set, marked changed, listeners told through onPortfolioRenamed.
	 * Otherwise a server id and an available type are needed, a renaming text is shown, and a
	 * worker thread looks up the session's adapter and clears the text.
	 */
	public final void renamePortfolio(IPortfolio portfolio, String name) {
		final String oldName = portfolio.getName();
		final PortfolioType portfolioType = portfolio.getPortfolioType();
		if (!portfolioType.isExternal() || portfolio.isDisabled()
				|| (!portfolioType.isMovable()
						&& !portfolioType.isUserDefinedPortfolioNames())
				|| !portfolioType.isCopyable()) {
			portfolio.setName(name);
			portfolio.setChanged(true);
			for (Iterator i = listeners.iterator(); i.hasNext();) {
				PortfolioManagerListener listener =
					(PortfolioManagerListener) i.next();
				listener.onPortfolioRenamed(portfolio, name);
			}
			return;
		}
		final String serverId = portfolio.getServerId();
		if (CommonUtils.isEmpty(serverId)) {
			return;
		}
		final LiveChartState chartState =
			LiveChartState.getInstance();
		final LCPadContainer lcPadContainer =
			chartState.getLcPadContainer();
		if (!portfolioType.isAvailable()) {
			return;
		}
		lcPadContainer.showMessage(languageManager.format3(
				"common.renamingx", new Object[] {portfolio.getName()}),
				2);
		(new Thread(new Runnable() {
			public final void run() {
				try {
					// keeps the IOException handler below valid
					if (false) {
						throw (IOException) null;
					}
					final PortfolioSession session =
						(PortfolioSession) LiveChartState.
						getInstance().getSession().getFacet(PortfolioSession.class);
					final PortfolioAdapter portfolioAdapter =
						session.getPortfolioAdapterFor(portfolioType);
				} catch (IOException e) {
					GuiUtil.showErrorDialog(GuiUtil.getMainComponent(),
							portfolioType.getLocalizedText("comp.newquotes.loadshrlistserrmsg", e.getMessage()));
				} finally {
					// Clears the renaming text on the event thread however the try block ends.
					SwingUtilities.invokeLater(new Runnable() {
						public final void run() {
							lcPadContainer.showMessage(
									null, 2);
						}
					});
				}
			}
		})).start();
	}

	/**
	 * Rebuilds the public list from "global.prtfl.count" and the "global.prtfl<i>."
	 * sub-properties; a count of 2 reads "global.prtfl0." and "global.prtfl1.". Entries whose name
	 * comes out empty are dropped, so later entries move up. Each available external type then
	 * takes one of three paths chosen by internal flags and isDeletable.
	 */
	public final void loadPortfolios(LCSessionProperties properties) {
		// Cleared first, so a missing count key leaves the public list empty.
		getPortfolios(PortfolioTypes.portfolioType).clear();
		if (properties.containsKey("global.prtfl.count")) {
			final int count = properties.getInt("global.prtfl.count", 0);
			for (int i = 0; i < count; i++) {
				String prefix = "global.prtfl" + i + ".";
				LCSessionProperties subProps =
					properties.getSubProperties(prefix);
				final Portfolio portfolio =
					new Portfolio((String) null, PortfolioTypes.portfolioType);
				portfolio.applyProperties(subProps, true);
				final String name = portfolio.getName();
				if (!CommonUtils.isEmpty(name)) {
					getPortfolios(PortfolioTypes.portfolioType).add(portfolio);
				}
			}
		}
		final PortfolioType[] availablePortfolioTypes =
			PortfolioTypes.getAvailableExternalTypes();
		for (int n = availablePortfolioTypes.length, i = 0; i < n; i++) {
			final PortfolioType type = availablePortfolioTypes[i];
			// When a workspace is imported from a file, the external lists of every type are left
			// as they are.
			if (properties.getBoolean("_internal.importwsfromfile", false)) {
				continue;
			}
			// With forced workspace language, lists keep their contents and only unnamed ones get
			// a default name numbered by position from 1; an unnamed third list gets number 3.
			if (properties.getBoolean("_internal.forceworkspacelang", false)) {
				int j = 0;
				for (Iterator i2 = getPortfolios(type).iterator();
						i2.hasNext();) {
					IPortfolio portfolio = (IPortfolio) i2.next();
					++j;
					if (CommonUtils.isEmpty(portfolio.getName())) {
						portfolio.setName(languageManager.format3(
								"comp.newquotes.sharedsymlistx",
								Integer.valueOf(j)));
					}
				}
				continue;
			} else if (type.isDeletable()) {
				loadTypePortfolios(properties, type);
				if (isErrorStatus(properties, type)) {
					final String statusMsg =
						getStatusMessage(properties, type);
					GuiUtil.showErrorDialog(GuiUtil.getMainComponent(),
							type.getLocalizedText("comp.newquotes.initloadshrlistserrmsg", statusMsg));
				}
				continue;
			}
			// Cleared before downloading, so the type shows empty until the reply arrives.
			getPortfolios(type).clear();
			downloadPortfolios(type);
		}
	}

	/**
	 * True only when "global.<id>.status" equals "error"; a null properties, type or id gives
	 * false.
	 */
	private static boolean isErrorStatus(
			LCSessionProperties properties, PortfolioType portfolioType) {
		if (properties != null && portfolioType != null
				&& portfolioType.getId() != null) {
			final String status = properties.getProperty("global." + portfolioType.getId() + ".status");
			if ("error".equals(status)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns "" when the message key is absent; unlike the status checks it has no null guard.
	 */
	private static String getStatusMessage(
			LCSessionProperties properties, PortfolioType portfolioType) {
		final String statusMsg = properties.getProperty(
				"global." + portfolioType.getId() + ".statusmsg", "");
		return statusMsg;
	}

	/**
	 * Replaces a type's collection from the "global.<id><j>." sub-properties, capped by
	 * getMaxLists when that is positive: a count of 12 with max 10 loads j from 0 to 9. Unlike
	 * loadPortfolios, unnamed entries are kept. Listeners get onPortfolioTypeChanged even without
	 * a count key, but not when the type is unavailable.
	 */
	final void loadTypePortfolios(
			LCSessionProperties properties, PortfolioType portfolioType) {
		if (!portfolioType.isAvailable()) {
			return;
		}
		getPortfolios(portfolioType).clear();
		if (properties.containsKey("global." + portfolioType.getId() + ".count")) {
			int count = properties.getInt("global." + portfolioType.getId() + ".count", 0);
			final int maxListsPerType = getMaxLists(portfolioType);
			if (maxListsPerType > 0 && count > maxListsPerType) {
				count = maxListsPerType;
			}
			for (int j = 0; j < count; j++) {
				String prefix =
					"global." + portfolioType.getId() + String.valueOf(j) + ".";
				LCSessionProperties subProps =
					properties.getSubProperties(prefix);
				Portfolio portfolio =
					new Portfolio((String) null, portfolioType);
				portfolio.applyProperties(subProps, !portfolioType.isExportable());
				getPortfolios(portfolioType).add(portfolio);
			}
		}
		for (Iterator j = listeners.iterator(); j.hasNext();) {
			PortfolioManagerListener listener =
				(PortfolioManagerListener) j.next();
			listener.onPortfolioTypeChanged(this, portfolioType);
		}
	}

	/**
	 * Fetches all lists of an available type on a worker thread. The downloading flag is set
	 * around exportAllPortfolios so getNonEmptyPortfolioGroups keeps the type visible while empty.
	 * The reply is loaded through loadTypePortfolios before its status is checked, so the
	 * collection is replaced even when the status is error.
	 */
	public final void downloadPortfolios(final PortfolioType type) {
		if (!type.isAvailable()) {
			return;
		}
		(new Thread(new Runnable() {
			public final void run() {
				StringBuffer buffer = null;
				try {
					final PortfolioSession session =
						(PortfolioSession) LiveChartState.
						getInstance().getSession().
						getFacet(PortfolioSession.class);
					final PortfolioAdapter portfolioAdapter =
						session.getPortfolioAdapterFor(type);
					type.setIsDownlaoding(true);
					buffer = portfolioAdapter.exportAllPortfolios();
					type.setIsDownlaoding(false);
					// Final copy for the inner Runnable, which cannot capture the non-final
					// buffer.
					final StringBuffer tempBuffer = buffer;
					if (buffer != null) {
						SwingUtilities.invokeLater(new Runnable() {
							public final void run() {
								StringInputStream stream =
									new StringInputStream(tempBuffer.toString());
								final LCSessionProperties tmpProperties =
									new LCSessionProperties(stream);
								final LCSessionProperties properties =
									new LCSessionProperties();
								properties.addAllWithPrefix(
										tmpProperties, "global.");
								loadTypePortfolios(properties, type);
								if (isErrorStatus(properties, type)) {
									final String statusMsg =
										getStatusMessage(properties, type);
									showTypeStatus(type, statusMsg);
								} else if (isOkStatus(properties, type)) {
									Iterator i = getPortfolios(type).iterator();
									while (i.hasNext()) {
										IPortfolio portfolio =
											(IPortfolio) i.next();
										for (Iterator j = listeners.iterator();
												j.hasNext();) {
											final PortfolioManagerListener listener =
												(PortfolioManagerListener) j.next();
											listener.onPortfolioUpdated(
													portfolio, PortfolioManager.this);
										}
									}
								} else {
									showTypeStatus(type, "Invalid server response!");
								}
							}
						});
					}
				} catch (IOException e) {
					// The IOException text goes through showTypeStatus rather than a dialog shown
					// here.
					showTypeStatus(type, e.getMessage());
				}
			}
		})).start();
	}

	/**
	 * Refreshes one external portfolio from the server: an ok reply is applied in place, a deleted
	 * status removes it from its collection, and an error shows a dialog. A null portfolio, empty
	 * server id or unavailable type returns without any request.
	 */
	public final void loadPortfolio(final IPortfolio portfolio, final PortfolioSelector selector) {
		if (portfolio == null) {
			return;
		}
		final String serverId = portfolio.getServerId();
		if (CommonUtils.isEmpty(serverId)) {
			return;
		}
		final LiveChartState chartState =
			LiveChartState.getInstance();
		final LCPadContainer lcPadContainer =
			chartState.getLcPadContainer();
		final PortfolioType portfolioType = portfolio.getPortfolioType();
		if (!portfolioType.isAvailable()) {
			return;
		}
		lcPadContainer.showMessage(languageManager.format3(
				"common.loadingx", new Object[] {portfolio.getName()}),
				2);
		(new Thread(new Runnable() {
			public final void run() {
				// Fetched once on the worker so the dialogs of every branch share the same parent.
				final Component mainComp =
					LiveChartState.getInstance().getLcPadContainer().getMainComponent();
				try {
					final PortfolioSession session =
						(PortfolioSession) LiveChartState.
						getInstance().getSession().getFacet(PortfolioSession.class);
					final PortfolioAdapter portfolioAdapter =
						session.getPortfolioAdapterFor(portfolio.getPortfolioType());
					final StringBuffer buffer =
						portfolioAdapter.exportPortfolio(portfolio);
					if (buffer != null) {
						SwingUtilities.invokeLater(new Runnable() {
							public final void run() {
								final StringInputStream stream =
									new StringInputStream(buffer.toString());
								final LCSessionProperties tmpProperties =
									new LCSessionProperties(stream);
								final LCSessionProperties properties =
									new LCSessionProperties();
								properties.addAllWithPrefix(
										tmpProperties, "global.");
								// Deleted is tested first; after removal each listener is called
								// with onPortfolioAdded.
								if (isDeletedStatus(properties, portfolioType)) {
									getPortfolios(portfolioType).remove(portfolio);
									for (Iterator i = listeners.iterator();
											i.hasNext();) {
										PortfolioManagerListener listener =
											(PortfolioManagerListener) i.next();
										listener.onPortfolioAdded(portfolio);
									}
								} else if (isErrorStatus(properties, portfolioType)) {
									final String statusMsg =
										getStatusMessage(properties, portfolioType);
									GuiUtil.showErrorDialog(
											mainComp,
											portfolioType.getLocalizedText(
													"comp.newquotes.loadshrlistserrmsg", statusMsg));
								} else if (isOkStatus(properties, portfolioType)) {
									// Names before and after applying the reply are compared so
									// listeners also get onPortfolioRenamed when the server
									// changed the name.
									String oldName = portfolio.getName();
									// The portfolio receives the raw reply without the "global."
									// prefix; the prefixed copy serves only the status checks.
									portfolio.applyProperties(tmpProperties, true);
									String newName = portfolio.getName();
									// Cleared after applying so the server's copy counts as
									// unchanged for hasChangedPortfolios and saveTypePortfolios.
									portfolio.setChanged(false);
									for (Iterator j = listeners.iterator();
											j.hasNext();) {
										PortfolioManagerListener listener =
											(PortfolioManagerListener) j.next();
										listener.onPortfolioUpdated(
												portfolio, PortfolioManager.this);
										if (!newName.equals(oldName)) {
											listener.onPortfolioRenamed(
													portfolio, newName);
										}
									}
									if (selector != null) {
										selector.select(portfolio);
									}
								} else {
									GuiUtil.showErrorDialog(
											mainComp,
											portfolioType.getLocalizedText(
													"comp.newquotes.loadshrlistserrmsg", "Invalid server response!"));
								}
							}
						});
					}
				} catch (IOException e) {
					GuiUtil.showErrorDialog(mainComp,
							portfolioType.getLocalizedText("comp.newquotes.loadshrlistserrmsg", e.getMessage()));
				} finally {
					SwingUtilities.invokeLater(new Runnable() {
						public final void run() {
							lcPadContainer.showMessage(
									null, 2);
						}
					});
				}
			}
		})).start();
	}

	/**
	 * Runs savePortfolio with isAsync true on a new thread, so the reply is applied and any error
	 * shown on the event thread.
	 */
	public final void savePortfolioAsync(
			final IPortfolio portfolio, final List portfolio_list,
			final PortfolioSelector selector) {
		Thread thread = new Thread(new Runnable() {
			public final void run() {
				savePortfolio(portfolio, portfolio_list, selector, true);
			}
		});
		thread.start();
	}

	/**
	 * Unavailable or non-movable types are skipped. With isAsync false the saves run on the
	 * caller's thread, and since savePortfolio ignores replies in that mode, results are neither
	 * applied nor reported.
	 */
	public final void saveType(
			final PortfolioType type, final boolean isAsync) {
		if (!type.isAvailable() || !type.isMovable()) {
			return;
		}
		if (isAsync) {
			Thread thread = new Thread(new Runnable() {
				public final void run() {
					saveTypePortfolios(type, isAsync);
				}
			});
			thread.start();
		} else {
			saveTypePortfolios(type, isAsync);
		}
	}

	/**
	 * Saves each enabled portfolio marked changed, one server call per portfolio. The shared type
	 * is saved only when the SAVE_SHARED_SYM_LIST_WITH_WS flag in LCProperties is true.
	 */
	private void saveTypePortfolios(
			PortfolioType portfolioType, boolean isAsync) {
		if (!portfolioType.isMovable()) {
			return;
		}
		if (portfolioType == PortfolioTypes.sharedPortfolioType) {
			final LCProperties lcProperties =
				LCProperties.getInstance();
			if (!lcProperties.getBoolean("SAVE_SHARED_SYM_LIST_WITH_WS")) {
				return;
			}
		}

		List portfolios = new ArrayList();
		for (Iterator i = getPortfolios(portfolioType).iterator();
				i.hasNext();) {
			IPortfolio portfolio = (IPortfolio) i.next();
			if (portfolio.isDisabled()) {
				continue;
			}
			if (portfolio.isChanged()) {
				portfolios.add(portfolio);
			}
		}
		// Candidates are copied to an array first, so additions to the collection during the saves
		// do not affect this loop.
		IPortfolio[] portfolios2 = (IPortfolio[])
			portfolios.toArray(new IPortfolio[portfolios.size()]);
		for (int n = portfolios2.length, i = 0; i < n; i++) {
			final IPortfolio portfolio = portfolios2[i];
			List list = new ArrayList();
			// Null positions and those with an empty id are not sent; positions with ids "A", ""
			// and "B" send A and B.
			final int positionCount = portfolio.getPositionCount();
			for (int j = 0; j < positionCount; j++) {
				final IPortfolioPosition position =
					portfolio.getPosition(j);
				if (position != null) {
					final String id = position.getId();
					if (!CommonUtils.isEmpty(id)) {
						list.add(position);
					}
				}
			}
			savePortfolio(portfolio, list, null, isAsync);
		}
	}

	/**
	 * Sends one portfolio with the given positions through exportPortfolioLists on the calling
	 * thread. Only when isAsync is true are the saving text, reply handling and error dialog
	 * queued to the event thread; in sync mode the reply and any IOException are dropped.
	 */
	private void savePortfolio(
			final IPortfolio portfolio, final List portfolioList,
			final PortfolioSelector selector, final boolean isAsync) {
		final LiveChartState chartState = LiveChartState.getInstance();
		final PortfolioType portfolioType = portfolio.getPortfolioType();
		if (!portfolioType.isAvailable()) {
			return;
		}
		final LCPadContainer lcPadContainer =
			chartState.getLcPadContainer();
		if (isAsync) {
			SwingUtilities.invokeLater(new Runnable() {
				public final void run() {
					lcPadContainer.showMessage(languageManager.format3(
							"common.savingx", new Object[] {portfolio.getName()}),
							2);					
				}
			});
		}

		final Component mainComp =
			chartState.getLcPadContainer().getMainComponent();
		try {
			final PortfolioSession session =
				(PortfolioSession) LiveChartState.
				getInstance().getSession().
				getFacet(PortfolioSession.class);
			final PortfolioAdapter portfolioAdapter =
				session.getPortfolioAdapterFor(portfolioType);
			final StringBuffer buffer =
				portfolioAdapter.exportPortfolioLists(portfolio, portfolioList);
			// A null buffer or sync mode skips the reply entirely.
			if (buffer != null && isAsync) {
				SwingUtilities.invokeLater(new Runnable() {
					public final void run() {
						final StringInputStream stream =
							new StringInputStream(buffer.toString());
						final LCSessionProperties tmpProperties =
							new LCSessionProperties(stream);
						final LCSessionProperties properties =
							new LCSessionProperties();
						properties.addAllWithPrefix(
								tmpProperties, "global.");
						if (isErrorStatus(properties, portfolioType)) {
							final String statusMsg =
								getStatusMessage(properties, portfolioType);
							GuiUtil.showErrorDialog(mainComp,
									portfolioType.getLocalizedText("comp.newquotes.saveshrlistserrmsg", statusMsg));
						} else if (isOkStatus(properties, portfolioType)) {
							// On ok the raw reply is applied and the changed flag cleared before
							// listeners get onPortfolioUpdated.
							portfolio.applyProperties(tmpProperties, true);
							portfolio.setChanged(false);
							for (Iterator j = listeners.iterator();
									j.hasNext();) {
								PortfolioManagerListener listener =
									(PortfolioManagerListener) j.next();
								listener.onPortfolioUpdated(
										portfolio, PortfolioManager.this);
							}
							// With a selector, an external portfolio not yet held is appended only
							// while below the limit: with max 5 and 5 stored it is not added but
							// still selected. A max of 0 means unlimited, and a negative max
							// blocks all additions here.
							if (selector != null) {
								if (portfolioType.isExternal()) {
									if (!getPortfolios(portfolioType).contains(portfolio)) {
										final int max = getMaxLists(portfolioType);
										if (max == 0 || getPortfolioCount(portfolioType) < max) {
											getPortfolios(portfolioType).add(portfolio);
										}
									}
								}
								selector.select(portfolio);
							}
						} else {
							GuiUtil.showErrorDialog(mainComp,
									portfolioType.getLocalizedText("comp.newquotes.saveshrlistserrmsg", "Invalid server response!"));
						}
					}
				});
			}
		} catch (final IOException e) {
			if (isAsync) {
				SwingUtilities.invokeLater(new Runnable() {
					public final void run() {
						GuiUtil.showErrorDialog(mainComp,
								portfolioType.getLocalizedText("comp.newquotes.saveshrlistserrmsg", e.getMessage()));
					}
				});
			}
		} finally {
			if (isAsync) {
				SwingUtilities.invokeLater(new Runnable() {
					public final void run() {
						lcPadContainer.showMessage(
								null, 2);
					}
				});
			}
		}
	}

	/**
	 * The default session key "global.<id>.max" overrides the type's own getMaxLists, which is
	 * used when the key is absent.
	 */
	public static int getMaxLists(PortfolioType portfolioType) {
		final LiveChartState chartState = LiveChartState.getInstance();
		final LCPadContainer lcPadContainer = chartState.getLcPadContainer();
		final LCSessionProperties defaultProperties = lcPadContainer.getDefaultSessionProperties();
		return defaultProperties.getInt("global." + portfolioType.getId() + ".max", portfolioType.getMaxLists());
	}

	/**
	 * Same lookup as getMaxLists, using the "global.<id>.maxsym" key and the type's
	 * getMaxSymbolsPerList as the fallback.
	 */
	public static int getMaxSymbolsPerList(PortfolioType portfolioType) {
		final LiveChartState chartState = LiveChartState.getInstance();
		final LCPadContainer lcPadContainer = chartState.getLcPadContainer();
		final LCSessionProperties defaultProperties = lcPadContainer.getDefaultSessionProperties();
		return defaultProperties.getInt("global." + portfolioType.getId() + ".maxsym", portfolioType.getMaxSymbolsPerList());
	}

	/**
	 * Writes the layout loadPortfolios reads: "global.prtfl.count" set to the full size, then
	 * every public portfolio under "global.prtfl<x>.". External types that are creatable or allow
	 * user-defined names follow under "global.<id><i>." with their own count.
	 */
	public final void saveProperties(LCSessionProperties properties) {
		properties.setInt(
				"global.prtfl.count", getPortfolios(PortfolioTypes.portfolioType).size());
		// Starts at -1 because it is incremented before use, so prefixes begin at prtfl0.
		int x = -1;
		final Iterator iterator =
			getPortfolios(PortfolioTypes.portfolioType).iterator();
		while (iterator.hasNext()) {
			final IPortfolio portfolio = (IPortfolio) iterator.next();
			x++;
			properties.addAllWithPrefix(
					portfolio.getSessionProperties(),
					"global.prtfl" + x + ".");
		}

		for (final Iterator iterator2 =
			Arrays.asList(PortfolioTypes.getAvailableExternalTypes()).iterator();
			iterator2.hasNext();) {
			final PortfolioType type = (PortfolioType) iterator2.next();
			// Types that are neither creatable nor allow user-defined names are skipped, so their
			// lists are not written.
			if (!type.isCreatable() && !type.isUserDefinedPortfolioNames()) {
				continue;
			}
			int i = 0;
			final Iterator iterator3 = getPortfolios(type).iterator();
			while (iterator3.hasNext()) {
				final IPortfolio portfolio = (IPortfolio) iterator3.next();
				// Disabled portfolios are skipped and i advances only on written ones, so indexes
				// stay dense: enabled, disabled, enabled are written as 0 and 1 with count 2.
				if (portfolio.isDisabled()) {
					continue;
				}
				final LCSessionProperties sessionProperties =
					portfolio.getSessionProperties();
				properties.addAllWithPrefix(sessionProperties,
						"global." + type.getId() + i + ".");
				i++;
			}
			properties.setInt("global." + type.getId() + ".count", i);
		}
	}

	/**
	 * Ignores null and an already registered listener.
	 */
	public final void addListener(PortfolioManagerListener portfolioManagerListener) {
		if (portfolioManagerListener != null &&
				!listeners.contains(portfolioManagerListener))
			this.listeners.add(portfolioManagerListener);
	}

	public final void removeListener(PortfolioManagerListener portfolioManagerListener) {
		this.listeners.remove(portfolioManagerListener);
	}

	/**
	 * Marks the portfolio changed before notifying, so listeners already see isChanged true and
	 * the next saveType includes it.
	 */
	public final void notifyPortfolioChanged(IPortfolio portfolio, Object source) {
		portfolio.setChanged(true);
		for (Iterator iterator = this.listeners.iterator();
				iterator.hasNext();) {
			PortfolioManagerListener portfolioManagerListener =
				(PortfolioManagerListener) iterator.next();
			portfolioManagerListener.onPortfolioUpdated(portfolio, source);
		}
	}

	/**
	 * Notifies through onPortfolioDataChanged without setting the changed flag, unlike
	 * notifyPortfolioChanged.
	 */
	public final void notifyPositionChanged(IPortfolio portfolio,
			IPortfolioPosition portfolioItem, Object source) {
		for (Iterator iterator = this.listeners.iterator();
				iterator.hasNext();) {
			PortfolioManagerListener portfolioManagerListener =
				(PortfolioManagerListener) iterator.next();
			portfolioManagerListener.onPortfolioDataChanged(portfolio, source);
		}
	}

	/**
	 * Negative limits are clamped to 0, which createPortfolio treats as no limit.
	 */
	public static void setPortfolioLimit(int limit) {
		portfolioLimit = Math.max(0, limit);
	}

	/**
	 * Records the status text for the type, then joins the other stored error messages into one
	 * HTML status-bar text. If any exist they are shown; otherwise the status bar is cleared, each
	 * stored non-empty status text is shown as an error dialog, and all stored statuses are
	 * dropped.
	 */
	private void showTypeStatus(PortfolioType type, String statusMsg) {
		synchronized (lock) {
			// The type's own error entry is removed first, so it is not listed among the other
			// types' errors.
			errorMessages.remove(type);
		}
		synchronized (statusMessages) {
			statusMessages.put(type, statusMsg);
		}
		String errormsg = null;
		synchronized (lock) {
			Iterator i = errorMessages.values().iterator();
			while (i.hasNext()) {
				final String msg = (String) i.next();
				if (errormsg == null) {
					errormsg = msg;
				} else {
					errormsg += "<br>" + msg;
				}
			}
			if (errormsg != null) {
				// Two messages "A" and "B" become "<html><body>A<br>B</body></html>".
				errormsg = "<html><body>" + errormsg + "</body></html>";
			}
			final String finalMsg = errormsg;
			SwingUtilities.invokeLater(new Runnable() {
				public final void run() {
					final LiveChartState chartState = LiveChartState.getInstance();
					final LCPadContainer lcPadContainer = chartState.getLcPadContainer();
					lcPadContainer.showMessage(finalMsg, 2);
				}
			});
		}
		if (errormsg == null) {
			synchronized (statusMessages) {
				Iterator i = statusMessages.keySet().iterator();
				while (i.hasNext()) {
					final PortfolioType portfolioType = (PortfolioType) i.next();
					final String status = (String) statusMessages.get(portfolioType);
					if (!CommonUtils.isEmpty(status)) {
						GuiUtil.showErrorDialog(GuiUtil.getMainComponent(), status);
					}
				}
				statusMessages.clear();
			}
		}
	}

	/**
	 * Same lookup as isErrorStatus but for "ok"; a missing status is neither, which callers treat
	 * as an invalid reply.
	 */
	private static boolean isOkStatus(LCSessionProperties properties, PortfolioType portfolioType) {
		if (properties != null && portfolioType != null
				&& portfolioType.getId() != null) {
			final String status = properties.getProperty("global." + portfolioType.getId() + ".status");
			if ("ok".equals(status)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Matches the "deleted" status; loadPortfolio checks it before error and ok.
	 */
	private static boolean isDeletedStatus(
			LCSessionProperties properties, PortfolioType portfolioType) {
		if (properties != null && portfolioType != null
				&& portfolioType.getId() != null) {
			final String status = properties.getProperty("global." + portfolioType.getId() + ".status");
			if ("deleted".equals(status)) {
				return true;
			}
		}
		return false;
	}
}
