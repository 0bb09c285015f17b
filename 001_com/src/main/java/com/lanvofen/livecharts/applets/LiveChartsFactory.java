/*
 * Supplies LiveCharts-specific parts to MonsoonApplet through the MonsoonFactory hooks. These are
 * the name and logo, toolbar and status panels, a styled market clock, local file naming and
 * layout adjustment, and a narrowed set of allowed actions. The file info and layout adjuster are
 * created once in the constructor and returned on every call. Several hooks return null or false
 * where no such part or behaviour is supplied.
 */
package com.lanvofen.livecharts.applets;

import com.lanvofen.livecharts.LCWorkspaceManager;
import com.lanvofen.livecharts.common.AdvancedTabbedPane;
import com.lanvofen.livecharts.common.LCToolbarPanel;
import com.lanvofen.livecharts.common.LiveChartsStatusPanel;
import com.lanvofen.livecharts.common.MarketClock;
import com.lanvofen.livecharts.common.MonsoonPanel;
import com.lanvofen.livecharts.common.MonsoonStatusInfoPanel;
import com.lanvofen.livecharts.common.MonsoonToolbarPanel;
import com.lanvofen.livecharts.runtime.actions.ActionInfo;
import com.lanvofen.util.struct.LCSessionProperties;

/**
 * Factory class used to provide operation specific behavior to the <code>MonsoonApplet</code>
 * 
 */
public final class LiveChartsFactory extends MonsoonFactory {

	private LocalFileInfo localFileInfo;
	private LCPadLayoutAdjuster padLayoutAdjuster;

	public LiveChartsFactory() {
		localFileInfo = new LiveChartsLocalFileInfo();
		// The adjuster is given this factory itself, so it holds a reference back to it.
		padLayoutAdjuster = new LCPadLayoutAdjuster(this);
	}

	public final String getApplicationName() {
		return "LiveCharts";
	}

	public final String getAboutLogoURL() {
		return "lclogo.gif";
	}

	public final MonsoonPanel createMonsoonTopPanel(MonsoonApplet monsoonApplet) {
		return null;
	}

	public final MonsoonToolbarPanel createMonsoonToolbarPanel(MonsoonApplet monsoonApplet) {
		return new LCToolbarPanel(monsoonApplet);
	}

	public final AdvancedTabbedPane createWorkspaceTabbedPanel(LCWorkspaceManager workspaceManager) {
		return new AdvancedTabbedPane();
	}

	public final MarketClock createMarketClock() {
		MarketClock marketClock = new MarketClock() {
			// Writes fixed background, foreground and border colors into the given properties
			// before delegating. They override any colors the caller set, and the caller's
			// properties object is changed as well.
			public final void setProperties(LCSessionProperties properties) {
				properties.setProperty("bg", "(83,83,83)");
				properties.setProperty("fg", "(255,255,255)");
				properties.setProperty("bordercolor", "(83,83,83)");
				super.setProperties(properties);
			}
		};
		marketClock.setRounded(true);
		return marketClock;
	}

	public final LCPadLayoutAdjuster getLCPadLayoutAdjuster() {
		return padLayoutAdjuster;
	}

	/**
	 * An action is allowed only if the superclass allows it and it is not in the list below. The
	 * list removes page creation, copying, import, export, renaming and deletion, pad cut, paste
	 * and close, workspace import and export, and several general tools. For example,
	 * GENERAL_NEWPAGE gives false even when super.allowsAction gives true.
	 */
	public final boolean allowsAction(ActionInfo actionInfo) {
		boolean allowed = super.allowsAction(actionInfo);
		if (allowed &&
			actionInfo != ActionInfo.GENERAL_NEWPAGETMPL
			&& actionInfo != ActionInfo.GENERAL_NEWPAGE
			&& actionInfo != ActionInfo.GENERAL_EXPORTPAGE
			&& actionInfo != ActionInfo.GENERAL_IMPORTPAGE
			&& actionInfo != ActionInfo.GENERAL_PASTE
			&& actionInfo != ActionInfo.GENERAL_COPYPAGE
			&& actionInfo != ActionInfo.GENERAL_DELETEPAGE
			&& actionInfo != ActionInfo.GENERAL_RENAMEPAGE
			&& actionInfo != ActionInfo.GENERAL_SHOW_CLOCK
			&& actionInfo != ActionInfo.GENERAL_VWAP_CALCULATOR
			&& actionInfo != ActionInfo.GENERAL_INDEXCON
			&& actionInfo != ActionInfo.GENERAL_SECTOR
			&& actionInfo != ActionInfo.GENERAL_MESSAGES
			&& actionInfo != ActionInfo.GENERAL_VIEWALERTLOGS
			&& actionInfo != ActionInfo.PAD_CUT
			&& actionInfo != ActionInfo.PAD_PASTE_IN
			&& actionInfo != ActionInfo.PAD_PASTE_LEFT
			&& actionInfo != ActionInfo.PAD_PASTE_RIGHT
			&& actionInfo != ActionInfo.PAD_PASTE_TOP
			&& actionInfo != ActionInfo.PAD_PASTE_BOTTOM
			&& actionInfo != ActionInfo.PAD_CLOSE
			&& actionInfo != ActionInfo.GENERAL_EXPORTWRKSPC
			&& actionInfo != ActionInfo.GENERAL_IMPORTWRKSPC) {
			return true;
		} else {
			return false;
		}
	}

	public final LocalFileInfo getLocalFileInfo() {
		return localFileInfo;
	}

	public final boolean isAddSymbolsOK() {
		return true;
	}

	public final void showToolbar(MonsoonApplet monsoonApplet, boolean show) {
		MonsoonToolbarPanel toolbar = monsoonApplet.getToolbarPanel();
		// An applet without a toolbar is left unchanged.
		if (toolbar != null) {
			toolbar.setShown(show);
		}
	}

	public final FontSizeComponent getFontSizeComponent(MonsoonApplet monsoonApplet) {
		return null;
	}

	public final MonsoonPanel createMonsoonStatusPanel(MonsoonApplet monsoonApplet) {
		return new LiveChartsStatusPanel(monsoonApplet);
	}

	public final MonsoonStatusInfoPanel createMonsoonStatusInfoPanel() {
		return null;
	}

	public final boolean canChangeTabOrientation(MonsoonApplet monsoonApplet) {
		return false;
	}
}
