/*
 * Holding pad settings: the common properties with single-click on an account turned off.
 */
package com.lanvofen.livecharts.cobrand.baml.holding;

import com.lanvofen.livecharts.cobrand.baml.common.BamlCommonProperties;

public final class HoldingProperties extends BamlCommonProperties {

    public HoldingProperties() {
        super();
        this.accountSingleClickEnabled = false;
    }
}
