/*
 * Session facet that creates a waterfall provider for a collection of symbols.
 */
package com.lanvofen.jmaf.waterfall;

import com.lanvofen.jmaf.session.SessionFacet;

import java.util.Collection;

public interface WaterfallSession extends SessionFacet
{
    WaterfallProvider getWaterfallProvider(Collection symbols);
}
