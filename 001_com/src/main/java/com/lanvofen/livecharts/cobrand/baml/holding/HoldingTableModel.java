/*
 * Table model whose rows are TradeIndicators wrapping holdings. For each row it works out the
 * product type and the position type from the holding. It chooses the account for symbol actions
 * from the pad's account or from the row's own. HoldingPad passes the pad account in through
 * setAccountItem.
 */
package com.lanvofen.livecharts.cobrand.baml.holding;

import com.lanvofen.jmaf.baml.common.BamlProductType;
import com.lanvofen.jmaf.baml.common.TradeIndicators;
import com.lanvofen.jmaf.baml.holdings.PositionType;
import com.lanvofen.jmaf.baml.portfolioaccount.BamlAccountBaseItem;
import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.livecharts.cobrand.baml.applets.BamlPadUtils;
import com.lanvofen.livecharts.cobrand.baml.common.BamlCommonTableModel;

import java.util.Collection;

public final class HoldingTableModel extends BamlCommonTableModel {

	/**
	 * The pad's account; it stays null until setAccountItem is called.
	 */
	private BamlAccountBaseItem 	accountItem = null;
	
    public HoldingTableModel(HoldingProperties properties) {
        super(properties);
    }
    public HoldingTableModel(HoldingProperties properties, Collection activeFields) {
        super(properties, activeFields);
    }
    public HoldingTableModel(HoldingProperties properties, ActiveField[] activeFields) {
        super(properties, activeFields);
    }
 
    @Override
    public final BamlProductType getProductType(int row) {
		// Stays null when the row has no record.
		BamlProductType pt = null;
		TradeIndicators indicators = (TradeIndicators)getRecord(row);
		if (indicators != null) { 
			pt = BamlPadUtils.toProductType(indicators.getHolding().getInstrumentType());
		}
		return pt;
	}

    @Override
    public final PositionType getPositionType(int row) {
		TradeIndicators indicators = (TradeIndicators)getRecord(row);
		PositionType pt = null;
		if (indicators != null) { 
			pt = indicators.getHolding().getPositionType();
			// Without a stated position type, the sign of the quantity decides: 10 or 0 gives
			// LONG, -5 gives SHORT, and NaN leaves null.
			if (pt == null) {
				Double qty = Double.valueOf(indicators.getHolding().getQuantity());
				if (!Double.isNaN(qty.doubleValue())) {
					if (qty.doubleValue() >= 0.0) pt = PositionType.LONG;
					else pt = PositionType.SHORT;
				}
			}
		}
		return pt;
	}

	@Override
	public final BamlAccountBaseItem getAccountItemForSymbolActions(int row) {
		// A missing or Category pad account falls back to the row's own account, which must also
		// be non-null and not a Category; otherwise the result is null.
		if (accountItem == null || "Category".equals(accountItem.getType())) {
			BamlAccountBaseItem rowItem = getAccountItem(row);
			if (rowItem == null || "Category".equals(rowItem.getType()))
				return null;
			else
				return rowItem;
		}
		else {
			return accountItem;
		}
	}
    
	public final void setAccountItem(BamlAccountBaseItem info) {
		accountItem = info; 
	}
}
