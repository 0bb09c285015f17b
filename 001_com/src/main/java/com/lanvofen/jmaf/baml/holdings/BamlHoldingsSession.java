/*
 * Declares one session call: fetch the holdings of an account item, reporting to the listener,
 * returning an int, and passing through the fetchAmmended flag.
 */
package com.lanvofen.jmaf.baml.holdings;

import com.lanvofen.jmaf.baml.BamlBaseSession;
import com.lanvofen.jmaf.baml.portfolioaccount.BamlAccountBaseItem;
import com.lanvofen.jmaf.opinioninfo.OpinionInfoListener;

public interface BamlHoldingsSession extends BamlBaseSession
{
	/**
	 * Fetch the holdings of the given account.
	 */
	int fetchHoldings(BamlAccountBaseItem accountItem, OpinionInfoListener listener, boolean fetchAmmended);
}
