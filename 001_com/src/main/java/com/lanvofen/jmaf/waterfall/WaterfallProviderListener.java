/*
 * Callbacks for a provider's tick count changing or its contents resetting.
 */
package com.lanvofen.jmaf.waterfall;

public interface WaterfallProviderListener
{
    void onCountChanged(int count);
    void onReset();
}
