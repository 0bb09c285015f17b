/*
 * Root pane UI for CommonToolboxDialog that supplies an LCToolboxTitlePane, built with this UI, as
 * the title pane.
 */
package com.lanvofen.livecharts.dialogs;

import com.lanvofen.livecharts.ui.LCRootPaneUI;
import com.lanvofen.livecharts.ui.LCToolboxTitlePane;

import javax.swing.JComponent;
import javax.swing.JRootPane;

class LCToolbaxRootPaneUI extends LCRootPaneUI {

	LCToolbaxRootPaneUI(CommonToolboxDialog dialog) {
	}

	@Override
	protected final JComponent createTitlePane(JRootPane rootPane) {
		return new LCToolboxTitlePane(rootPane, this);
	}
}
