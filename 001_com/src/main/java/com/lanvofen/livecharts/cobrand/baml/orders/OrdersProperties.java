/*
 * Orders pad settings with a saved double-click column, where -1 means none.
 */
package com.lanvofen.livecharts.cobrand.baml.orders;

import com.lanvofen.livecharts.cobrand.baml.common.BamlCommonProperties;

public final class OrdersProperties extends BamlCommonProperties {

    public int doubleClickColumn = -1;
    public boolean doubleClickDescending = true;

}
