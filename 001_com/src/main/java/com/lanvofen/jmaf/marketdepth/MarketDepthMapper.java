/*
 * Builds two static tables from properties and the permission flags of the live chart state. One
 * maps exchange names to the market depth types allowed for them; the other is a default list of
 * types. load must run before getTypesFor or getDefaultTypes, and each call replaces both tables.
 * Properties give "count" and numbered "itemN.exch" and "itemN.type" entries, each holding a
 * comma-separated list.
 */
package com.lanvofen.jmaf.marketdepth;

import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.util.common.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public final class MarketDepthMapper {

	/**
	 * Type names, matched case-insensitively against the tokens of itemN.type.
	 */
	static private String level2Exchange  = "LEVEL2";
	static private String totalViewExchange = "TOTALVIEW";
	static private String nyobExchange  = "NYOB";
	static private String tsxExchange   = "TSX";
	static private String arcaExchange  = "ARCA";
	static private String caCombinedExchange = "CACOMBINED";
	static private String atsAlphaExchange  = "ATSALPHA";
	static private String atsCaExchange   = "ATSCA";
	static private String atsPureExchange  = "ATSPURE";
	static private String atsOmegaExchange  = "ATSOMEGA";
	static private String tsxOldExchange  = "TSXOLD";
	static private String pinkSheetExchange = "PINKSHEET";
	/**
	 * Exchange name to list of types; all exchanges named in one item share the same List
	 * instance.
	 */
	static private Map typesByExchange;
	static private List defaultTypes;

	public static void load(LiveChartState state, Properties props) {
		typesByExchange = new HashMap();
		int count = 0;
		// A missing or non-numeric count leaves count at 0, so no items load and the map stays
		// empty.
		try {count = Integer.parseInt(props.getProperty("count"));} catch (NumberFormatException e) {}
		// Set when any item lists TSXOLD with book permission. The defaults then use tsxAltType
		// instead of tsxType and leave out the combined and ATS types.
		boolean oldtsx = false;
		for (int i=0; i<count; i++) {
			final String exchs = props.getProperty("item"+i+".exch", null);
			final String types = props.getProperty("item"+i+".type", null);
			// Loading stops at the first item missing exch or type. Example: count 3 with
			// item1.type absent loads item0 only.
			if (CommonUtils.isEmpty(exchs) || CommonUtils.isEmpty(types)) break;
			final String[] exchanges = CommonUtils.splitWithDelimiters(exchs,",",true,false);
			final String[] rawtypes = CommonUtils.splitWithDelimiters(types,",",true,false);
			final List types_ = new ArrayList();
			// A token adds its type only when permitted and not already listed. TSX expands to as
			// many as six types.
			for (String s : rawtypes)
				if (level2Exchange.equalsIgnoreCase(s) && types_.contains(MarketDepthTypes.level2Type)==false && state.getBooleanParameter("PERMISSION_LEVEL2")) types_.add(MarketDepthTypes.level2Type);
				else if (totalViewExchange.equalsIgnoreCase(s) && types_.contains(MarketDepthTypes.totalViewType)==false && state.getBooleanParameter("PERMISSION_TOTAL_VIEW")) types_.add(MarketDepthTypes.totalViewType);
				else if (nyobExchange.equalsIgnoreCase(s) && types_.contains(MarketDepthTypes.nyseOpenBookType)==false && state.getBooleanParameter("PERMISSION_NYOB")) types_.add(MarketDepthTypes.nyseOpenBookType);
				else if (tsxOldExchange.equalsIgnoreCase(s) && types_.contains(MarketDepthTypes.tsxAltType)==false && state.getBooleanParameter("PERMISSION_TSX_BOOK")) {types_.add(MarketDepthTypes.tsxAltType); oldtsx = true;}
				else if (tsxExchange.equalsIgnoreCase(s)) {
					// Example: "TSX,ATSALPHA" with every permission adds tsx, combined and four
					// ATS types here; the ATSALPHA token then adds nothing, as a duplicate.
					if (types_.contains(MarketDepthTypes.tsxType)==false && state.getBooleanParameter("PERMISSION_TSX_BOOK")) types_.add(MarketDepthTypes.tsxType);
					if (types_.contains(MarketDepthTypes.caCombinedType)==false && state.getBooleanParameter("PERMISSION_CACOMBINED")) types_.add(MarketDepthTypes.caCombinedType);
					if (types_.contains(MarketDepthTypes.atsAlphaType)==false && state.getBooleanParameter("PERMISSION_ATSALPHA")) types_.add(MarketDepthTypes.atsAlphaType);
					if (types_.contains(MarketDepthTypes.atsScaType)==false && state.getBooleanParameter("PERMISSION_ATSCA")) types_.add(MarketDepthTypes.atsScaType);
					if (types_.contains(MarketDepthTypes.atsPureType)==false && state.getBooleanParameter("PERMISSION_ATSPURE")) types_.add(MarketDepthTypes.atsPureType);
					if (types_.contains(MarketDepthTypes.atsOmegaType)==false && state.getBooleanParameter("PERMISSION_ATSOMEGA")) types_.add(MarketDepthTypes.atsOmegaType);
				} else if (arcaExchange.equalsIgnoreCase(s) && types_.contains(MarketDepthTypes.arcaType)==false && state.getBooleanParameter("PERMISSION_ARCA")) types_.add(MarketDepthTypes.arcaType);
				else if (caCombinedExchange.equalsIgnoreCase(s) && types_.contains(MarketDepthTypes.caCombinedType)==false && state.getBooleanParameter("PERMISSION_CACOMBINED")) types_.add(MarketDepthTypes.caCombinedType);
				else if (atsAlphaExchange.equalsIgnoreCase(s) && types_.contains(MarketDepthTypes.atsAlphaType)==false && state.getBooleanParameter("PERMISSION_ATSALPHA")) types_.add(MarketDepthTypes.atsAlphaType);
				else if (atsCaExchange.equalsIgnoreCase(s) && types_.contains(MarketDepthTypes.atsScaType)==false && state.getBooleanParameter("PERMISSION_ATSCA")) types_.add(MarketDepthTypes.atsScaType);
				else if (atsPureExchange.equalsIgnoreCase(s) && types_.contains(MarketDepthTypes.atsPureType)==false && state.getBooleanParameter("PERMISSION_ATSPURE")) types_.add(MarketDepthTypes.atsPureType);
				else if (atsOmegaExchange.equalsIgnoreCase(s) && types_.contains(MarketDepthTypes.atsOmegaType)==false && state.getBooleanParameter("PERMISSION_ATSOMEGA")) types_.add(MarketDepthTypes.atsOmegaType);
				else if (pinkSheetExchange.equalsIgnoreCase(s) && types_.contains(MarketDepthTypes.pinkSheetType)==false && state.getBooleanParameter("PERMISSION_PINK_SHEET")) types_.add(MarketDepthTypes.pinkSheetType);
			// An item yielding no permitted type maps nothing. A later item naming the same
			// exchange overwrites an earlier one.
			if (types_.size()>0) for (String s : exchanges) typesByExchange.put(s, types_);
		}
		// Defaults depend on permissions alone, apart from oldtsx. They run in this order: total
		// view, level 2, TSX, NYOB, ARCA, combined and ATS, pink sheet.
		defaultTypes = new ArrayList();
		if (state.getBooleanParameter("PERMISSION_TOTAL_VIEW")) defaultTypes.add(MarketDepthTypes.totalViewType);
		if (state.getBooleanParameter("PERMISSION_LEVEL2")) defaultTypes.add(MarketDepthTypes.level2Type);
		if (oldtsx) {
			if (state.getBooleanParameter("PERMISSION_TSX_BOOK")) defaultTypes.add(MarketDepthTypes.tsxAltType);
		} else {
			if (state.getBooleanParameter("PERMISSION_TSX_BOOK")) defaultTypes.add(MarketDepthTypes.tsxType);
		}
		if (state.getBooleanParameter("PERMISSION_NYOB")) defaultTypes.add(MarketDepthTypes.nyseOpenBookType);
		if (state.getBooleanParameter("PERMISSION_ARCA")) defaultTypes.add(MarketDepthTypes.arcaType);
		if (!oldtsx) {
			if (state.getBooleanParameter("PERMISSION_CACOMBINED")) defaultTypes.add(MarketDepthTypes.caCombinedType);
			if (state.getBooleanParameter("PERMISSION_ATSALPHA")) defaultTypes.add(MarketDepthTypes.atsAlphaType);
			if (state.getBooleanParameter("PERMISSION_ATSCA")) defaultTypes.add(MarketDepthTypes.atsScaType);
			if (state.getBooleanParameter("PERMISSION_ATSPURE")) defaultTypes.add(MarketDepthTypes.atsPureType);
			if (state.getBooleanParameter("PERMISSION_ATSOMEGA")) defaultTypes.add(MarketDepthTypes.atsOmegaType);
		}
		if (state.getBooleanParameter("PERMISSION_PINK_SHEET")) defaultTypes.add(MarketDepthTypes.pinkSheetType);
	}

	public static List getTypesFor(String exchange) {
		// Gives null for an exchange with no mapping. The returned list is the stored one, so
		// changing it changes the table.
		return (List)typesByExchange.get(exchange);
	}

	public static List getDefaultTypes() {
		return defaultTypes;
	}

}
