/*
 * Shows the quote alert table alone in a scroll pane, or beside a news alert table in two tabs
 * when AlertManager reports news alerts enabled. Most queries and actions go through
 * getActiveAlertTable, which picks a table by tab index, so they act on the table the user is
 * viewing. One AlertPanelProperties object is shared with the properties dialog and applied to the
 * tables by refreshAlerts. setProperties and getProperties map those fields, each table's settings
 * under the "quote." and "news." prefixes, and the active tab to session properties. The panel
 * also supplies the header used when a table is printed.
 */
package com.lanvofen.livecharts.newquotes.alerts;

import com.lanvofen.livecharts.common.LCPanel;
import com.lanvofen.livecharts.common.LCPopupMenu;
import com.lanvofen.livecharts.common.LCScrollPane;
import com.lanvofen.livecharts.common.LCTabbedPane;
import com.lanvofen.livecharts.print.border.BorderPrintInfo;
import com.lanvofen.livecharts.print.border.BorderPrintInfoProvider;
import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.runtime.actions.ActionInfo;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.livecharts.utils.PrintUtils;
import com.lanvofen.util.Command;
import com.lanvofen.util.i18n.LanguageManager;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class AlertsPanel extends LCPanel implements BorderPrintInfoProvider {
	private static LanguageManager languageManager = LanguageManager.getInstance();
	private QuoteAlertTable quoteTable;
	private NewsAlertTable newsTable;
	/**
	 * Non-null exactly when both tables exist; the methods below use it as the test for tabbed
	 * mode.
	 */
	private LCTabbedPane tabs;

	/**
	 * The single instance edited in place by AlertPanelPropertiesDialog and by setProperties.
	 */
	private AlertPanelProperties panelProperties = new AlertPanelProperties();

	public AlertsPanel() {

		setLayout(new BorderLayout(0, 0));
		setBorder(new EmptyBorder(1, 0, 0, 0));

		quoteTable = new QuoteAlertTable(this);
		quoteTable.setBorderPrintInfoProvider(this);

		// Checked only once here, so a later change to the news setting does not add or remove the
		// news table in this panel.
		if (AlertManager.getInstance().isNewsAlertEnabled()) {
			newsTable = new NewsAlertTable(this);
			newsTable.setBorderPrintInfoProvider(this);
		}

		if (newsTable != null) {
			tabs = new LCTabbedPane();
			// Quote is added first and news second, which fixes the tab indexes 0 and 1 that
			// getActiveAlertTable relies on.
			tabs.addTab(
					languageManager.getText("comp.alert.quotealerts"),
					wrapInScrollPane(quoteTable));
			tabs.add(
					languageManager.getText("comp.alert.newsalerts"), wrapInScrollPane(newsTable));
			add(tabs, BorderLayout.CENTER);

			ChangeListener changeListener =
					new ChangeListener() {
						@Override
						public void stateChanged(ChangeEvent e) {
							onTabChanged();
						}
					};

			tabs.addChangeListener(changeListener);
			tabs.addChangeListener(changeListener);
		} else {
			add(wrapInScrollPane(quoteTable), BorderLayout.CENTER);
		}

		// Runs the tab-change hook once for the initial state; its body is empty here, but the
		// method is neither final nor private, so a subclass can override it.
		onTabChanged();
	}

	/**
	 * Also handles mouse input on the viewport, so clicks in the empty area below the rows still
	 * focus the table or open its popup menu.
	 */
	private LCScrollPane wrapInScrollPane(BaseAlertTable table) {
		LCScrollPane scrollPane = new LCScrollPane(table);
		scrollPane.setBorder(new EmptyBorder(0, 0, 0, 0));
		final JViewport viewport = scrollPane.getViewport();
		viewport.setBackground(LCProperties.getInstance().getColor("UI_EDIT_BG"));
		viewport.addMouseListener(
				new MouseAdapter() {
					@Override
					public final void mouseClicked(MouseEvent e) {
						if (e.getButton() == MouseEvent.BUTTON1) {
							if (table != null) table.requestFocus();
						}

						// isPopupTrigger is set on press or release depending on the platform, so
						// both handlers test it, and they also accept button 3 directly.
						if (e.isPopupTrigger() || e.getButton() == MouseEvent.BUTTON3) {
							showContextMenu(e);
						}
					}

					@Override
					public final void mouseReleased(MouseEvent e) {
						if (e.isPopupTrigger() || e.getButton() == MouseEvent.BUTTON3) {
							showContextMenu(e);
						}
					}

					private void showContextMenu(MouseEvent e) {
						// The popup is shown at the click point in viewport coordinates.
						table.createPopupMenu(-1, -1).show(viewport, e.getX(), e.getY());
					}
				});

		return scrollPane;
	}

	public static void onAction() {
		AlertsLogFrame.show2(GuiUtil.getMainComponent());
	}

	@Override
	public final BorderPrintInfo getBorderPrintInfo() {
		// The header title is always the generic alerts title; the tab name row is added only in
		// tabbed mode, since without tabs the quote table is the only one.
		BorderPrintInfo info = new BorderPrintInfo();
		info.setHeaderTitle(languageManager.getText("comp.alert.alerts"));

		if (tabs != null) {
			info.addRow()
					.addPlainText(
							languageManager.getText(
									isNewsAlertsActive()
											? "comp.alert.newsalerts"
											: "comp.alert.quotealerts"));
		}

		return info;
	}

	public final void printActiveTable() {
		BaseAlertTable table = getActiveAlertTable();
		if (table != null) {
			PrintUtils.printTable(
					this, table, "alerts", languageManager.getText("comp.alert.alerts"));
			table.requestFocus();
		}
	}

	public void onTabChanged() {}

	/**
	 * With no active table, the fallbacks 0, -1 and 0 follow the JTable values for "no selection"
	 * and "no rows".
	 */
	public int getSelectedRowCount() {
		BaseAlertTable table = getActiveAlertTable();
		if (table != null) return table.getSelectedRowCount();
		return 0;
	}

	public int getSelectedRow() {
		BaseAlertTable table = getActiveAlertTable();
		if (table != null) return table.getSelectedRow();
		return -1;
	}

	public int getRowCount() {
		BaseAlertTable table = getActiveAlertTable();
		if (table != null) return table.getRowCount();
		return 0;
	}

	public BaseAlert getSelectedAlert() {
		BaseAlertTable table = getActiveAlertTable();
		// Returns null only when no table is active; otherwise the table's getAlert is called with
		// the selected row, which is -1 when nothing is selected.
		if (table != null) return table.getAlert(table.getSelectedRow());
		return null;
	}

	public final void loadAlerts() {
		if (quoteTable != null) quoteTable.unregisterFromManager();
		if (newsTable != null) newsTable.unregisterFromManager();
	}

	/**
	 * In tabbed mode index 0 gives the quote table and 1 the news table, and any other index, such
	 * as -1 with no tab selected, gives null; without tabs the result is always the quote table.
	 */
	public BaseAlertTable getActiveAlertTable() {
		if (tabs != null) {
			if (quoteTable != null && tabs.getSelectedIndex() == 0) {
				return quoteTable;
			} else if (newsTable != null && tabs.getSelectedIndex() == 1) {
				return newsTable;
			}

			return null;
		}

		return quoteTable;
	}

	/**
	 * Always false without tabs, because the news table exists only in tabbed mode.
	 */
	public boolean isNewsAlertsActive() {
		if (tabs != null) {
			BaseAlertTable activeTable = getActiveAlertTable();
			return activeTable != null && activeTable == newsTable;
		}

		return false;
	}

	public final void focusActiveTable() {
		BaseAlertTable table = getActiveAlertTable();
		if (table != null) table.requestFocus();
	}

	protected void populateMenu(LCPopupMenu menu) {}

	public AlertPanelProperties getAlertPanelProperties() {
		return panelProperties;
	}

	public final void refreshAlerts() {
		if (quoteTable != null) quoteTable.updateLookAndFeel();
		if (newsTable != null) newsTable.updateLookAndFeel();
	}

	/**
	 * Each panel field is changed only when its key is present, and the current value is also
	 * passed as the default. For example, properties holding only "fg" change textColor and leave
	 * every other field as it was. Table settings go down as the subset under each prefix. An
	 * "activetable" value other than "quote" or "news" selects no tab. The final refreshAlerts
	 * applies the result to both tables.
	 */
	public void setProperties(LCSessionProperties props) {
		if (props.containsKey("font")) {
			panelProperties.font = props.getFont("font", panelProperties.font);
		}

		if (props.containsKey("bg")) {
			panelProperties.backgroundColor =
					props.getColor("bg", panelProperties.backgroundColor);
		}

		if (props.containsKey("fg")) {
			panelProperties.textColor = props.getColor("fg", panelProperties.textColor);
		}

		if (props.containsKey("selbg")) {
			panelProperties.secondaryTextColor =
					props.getColor("selbg", panelProperties.secondaryTextColor);
		}

		if (props.containsKey("showhgrid")) {
			panelProperties.showTimestamp =
					props.getBoolean("showhgrid", panelProperties.showTimestamp);
		}

		if (props.containsKey("showvgrid")) {
			panelProperties.showSymbol = props.getBoolean("showvgrid", panelProperties.showSymbol);
		}

		if (props.containsKey("gridcolor")) {
			panelProperties.separatorColor =
					props.getColor("gridcolor", panelProperties.separatorColor);
		}

		if (props.containsKey("fittowidth")) {
			panelProperties.showIcon = props.getBoolean("fittowidth", panelProperties.showIcon);
		}

		if (quoteTable != null) quoteTable.setProperties(props.getSubProperties("quote."));
		if (newsTable != null) newsTable.setProperties(props.getSubProperties("news."));

		if (props.containsKey("activetable")) {
			String activeTable = props.getProperty("activetable", "quote");

			if ("quote".equals(activeTable)) {
				Component component;
				// Each tab's component is the scroll pane built by wrapInScrollPane, so the
				// table's nearest JScrollPane ancestor is the component that setSelectedComponent
				// expects.
				if (tabs != null
						&& quoteTable != null
						&& (component = GuiUtil.findAncestorOfClassOrSubclass(quoteTable, JScrollPane.class, true))
								!= null) {
					tabs.setSelectedComponent(component);
				}
			} else if ("news".equals(activeTable)) {
				Component component;
				if (tabs != null
						&& newsTable != null
						&& (component = GuiUtil.findAncestorOfClassOrSubclass(newsTable, JScrollPane.class, true))
								!= null) {
					tabs.setSelectedComponent(component);
				}
			}
		}

		refreshAlerts();
	}

	/**
	 * Every panel field is written each time, so the output can be fed back to setProperties.
	 * "activetable" is omitted only when no table is active, and any active table other than the
	 * quote table is saved as "news".
	 */
	public LCSessionProperties getProperties() {
		LCSessionProperties props = new LCSessionProperties();
		props.setFont("font", panelProperties.font);
		props.setColor("fg", panelProperties.textColor);
		props.setColor("bg", panelProperties.backgroundColor);
		props.setColor("selbg", panelProperties.secondaryTextColor);
		props.setBoolean("showhgrid", panelProperties.showTimestamp);
		props.setBoolean("showvgrid", panelProperties.showSymbol);
		props.setBoolean("showvgrid", panelProperties.showSymbol);
		props.setColor("gridcolor", panelProperties.separatorColor);
		props.setBoolean("fittowidth", panelProperties.showIcon);

		if (quoteTable != null) props.addAllWithPrefix(quoteTable.getProperties(), "quote.");
		if (newsTable != null) props.addAllWithPrefix(newsTable.getProperties(), "news.");

		BaseAlertTable table = getActiveAlertTable();

		if (table != null) props.setProperty("activetable", table == quoteTable ? "quote" : "news");

		return props;
	}

	public final void editSelectedAlert() {
		BaseAlertTable table = getActiveAlertTable();
		if (table != null) table.addAlert();
	}

	public final void removeSelectedAlert() {
		BaseAlertTable table = getActiveAlertTable();
		if (table != null) table.exportToCsv();
	}

	public final Command getActionCommand(ActionInfo info) {
		BaseAlertTable table = getActiveAlertTable();
		// Returns null when no table is active, so callers must handle a missing command.
		if (table != null) return getActiveAlertTable().getActionCommand(info);
		return null;
	}

	/**
	 * Adds a "view story" item only when the news tab is active and the selection is a NewsAlert.
	 * The item is enabled only for a single selected row whose triggered news id is non-null and
	 * above 0, so an id of null or 0 leaves it disabled. The active table's own alert items
	 * follow, with false passed for their separator flag.
	 */
	public final void addContextMenuItems(LCPopupMenu menu, boolean add_separator_above) {
		if (this.isNewsAlertsActive()) {
			BaseAlert baseAlert = this.getSelectedAlert();
			if (baseAlert instanceof NewsAlert) {
				final NewsAlert newsAlert = (NewsAlert) baseAlert;
				JMenuItem item =
						menu.addMenuItem(
								languageManager.getText("comp.newsticker.viewstory"),
								null,
								-1,
								new Command() {
									@Override
									public final void execute() {
										newsAlert.openTriggeredStory();
									}
								});

				Long newsId = newsAlert.getTriggeredNewsId();
				item.setEnabled(this.getSelectedRowCount() == 1 && newsId != null && newsId > 0);
				menu.addSeparator();
			}
		}

		BaseAlertTable table = getActiveAlertTable();
		if (table != null) table.addAlertActionItems(menu, false);
	}
}
