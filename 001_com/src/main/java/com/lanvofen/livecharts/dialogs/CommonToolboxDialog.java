/*
 * A CommonDialog variant whose root pane uses the toolbox root pane UI.
 */
package com.lanvofen.livecharts.dialogs;

import com.lanvofen.livecharts.ui.LCRootPaneUI;

public abstract class CommonToolboxDialog extends CommonDialog {

	protected LCRootPaneUI getRootPaneUI() {
		return new LCToolbaxRootPaneUI(this);
	}
	
}
