/*
 * Properties dialog for the holding pad: it reuses the common dialog, working on the pad's
 * properties and table component, and reports that account actions and account double-click are
 * not supported.
 */
package com.lanvofen.livecharts.cobrand.baml.holding;

import com.lanvofen.livecharts.cobrand.baml.common.BamlCommonPad;
import com.lanvofen.livecharts.cobrand.baml.common.BamlCommonProperties;
import com.lanvofen.livecharts.cobrand.baml.common.BamlCommonPropertiesDialog;
import com.lanvofen.livecharts.cobrand.baml.common.BamlCommonTableComponent;

public final class HoldingsPropertiesDialog extends BamlCommonPropertiesDialog {

    public HoldingsPropertiesDialog(BamlCommonPad pad, BamlCommonProperties properties, BamlCommonTableComponent bamlTableComponent) {
        super(pad, properties, bamlTableComponent);
    }

	@Override
	protected final boolean supportsAccountActions()    { return false; }
	@Override
	protected final boolean supportsAccountDoubleClick() { return false; }

}
