/*
 * Defines portfolio type constants, each overriding how a portfolio's display name is built, and
 * keeps one cached list of the types in use. The list holds blankType and portfolioType, followed
 * by whatever the session's PortfolioSession provider reports as available. It is built on the
 * first getAllTypes call and reused afterwards, and both lookups read from it: one filters for
 * external, available types and one searches by id.
 */
package com.lanvofen.livecharts.portfolio;

import com.lanvofen.jmaf.portfolio.PortfolioSession;
import com.lanvofen.jmaf.portfolio.PortfolioType;
import com.lanvofen.jmaf.tuple.IPortfolio;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.util.common.CommonUtils;

import java.util.ArrayList;
import java.util.Arrays;

public final class PortfolioTypes {
	/**
	 * Has a null id, so findTypeById(null) finds it as long as no earlier type in the list also
	 * has a null id. Its display name is always empty.
	 */
	public static PortfolioType blankType = new PortfolioType(null, null, false, null, 
		false, false, true, true, true, true, false, 0, 0, false, false, false, true) {
		@Override
		public final String getDisplayName(IPortfolio portfolio) {
			return "";
		}
	};
	
	public static PortfolioType portfolioType = new PortfolioType(
		"prtfl", "comp.newquotes.wssymlists", 
			true, null, false, false, true, true, true, true, false, 0, 0, false, false, false, true) {
		@Override
		public final String getDisplayName(IPortfolio portfolio) {
			return portfolio.getName();
		}
	};
	
	/**
	 * Display name is "shared:" followed by the server id, or by the portfolio name when the
	 * server id is empty.
	 */
	public static PortfolioType sharedPortfolioType = new PortfolioType(
		"shrprtfl", "comp.newquotes.sharedsymlists",
			false, "PERMISSION_SHARED_SYMLIST", true,
		false, true, true, false, true, false, 5, 
			40, false, false, false, false) {
		@Override
		public final String getDisplayName(IPortfolio portfolio) {
			return "shared:"+CommonUtils.nonEmptyStringOrDefault(
				(Object) portfolio.getServerId(), portfolio.getName());
		}
	};	

	public static PortfolioType nfsSymlistType = new PortfolioType(
		"nfssymlist", "comp.newquotes.nfssymlists",
			false, "PERMISSION_NFSIDMS_SYMLIST", true, true, false, true, 
				false, false, false, 0, 0, false, false, false, true) {
		@Override
		public final String getDisplayName(IPortfolio portfolio) {
			return "nfssymlist: "+CommonUtils.nonEmptyStringOrDefault(
				(Object) portfolio.getServerId(), portfolio.getName());
		}

		// Non-empty keys get ".nfssymlist" appended before lookup, so "abc" becomes
		// "abc.nfssymlist"; an empty key is passed on unchanged.
		@Override
		public final String getLocalizedText(String string, Object... args) {
			return super.getLocalizedText(CommonUtils.isEmpty(string) ? string : 
				string + ".nfssymlist", args);
		}
	};

	public static PortfolioType nfsPortfolioType = new PortfolioType(
		"nfsprtfl", "comp.newquotes.nfsprtfl",
			false, "PERMISSION_NFS_PORTFOLIO", true, true, false, false, 
				false, false, false, 0, 0, true, true, false, true) {
		@Override
		public final String getDisplayName(IPortfolio portfolio) {
			return "nfsprtfl: "+CommonUtils.nonEmptyStringOrDefault(
				(Object) portfolio.getServerId(), portfolio.getName());
		}
		
		// Same key handling as nfsSymlistType, with the suffix ".nfsprtfl".
		@Override
		public final String getLocalizedText(String string, Object... args) {
			return super.getLocalizedText(CommonUtils.isEmpty(string) ? string : 
				string + ".nfsprtfl", args);
		}
	};	
		
	/**
	 * Filled once by getAllTypes and never reset, so types reported by the session after the first
	 * call are not picked up.
	 */
	private static PortfolioType[] cachedTypes = null;
		
	/**
	 * Keeps the order of getAllTypes and returns an empty array when nothing matches.
	 */
	public static PortfolioType[] getAvailableExternalTypes() {
		ArrayList types = new ArrayList();
		PortfolioType[] allTypes = getAllTypes();
		for (int i = 0; i < allTypes.length; i++) {
			if (allTypes[i].isExternal() && allTypes[i].isAvailable())
				types.add(allTypes[i]);
		}
		return (PortfolioType[])types.toArray(new PortfolioType[0]);
	}

	public static PortfolioType[] getAllTypes() {
		if (cachedTypes == null) {
			ArrayList types = new ArrayList(
				Arrays.asList(new PortfolioType[] {
					blankType,
					portfolioType
				})
			);
			// When the session has no PortfolioSession facet, or its provider reports no types,
			// the cache holds only the two built-in types.
			PortfolioSession portfolioSession = (PortfolioSession)
				LiveChartState.getInstance().getSession().getFacet(PortfolioSession.class);
			PortfolioType[] avaType = portfolioSession == null ? null :
				portfolioSession.getPortfolioTypesProvider().getAvailablePortfolioTypes();
			if (avaType != null && avaType.length > 0) {
				types.addAll(Arrays.asList(avaType));
			}
			cachedTypes = (PortfolioType[])types.toArray(new PortfolioType[types.size()]);
		}
		return cachedTypes;
	}

	/**
	 * Returns the first type whose id equals tId. A null tId matches a type with a null id.
	 * Returns null when nothing matches.
	 */
	public static PortfolioType findTypeById(String tId) {
		PortfolioType type = null;
		PortfolioType[] types = getAllTypes();
		if (types != null) {
			for (int i = 0, isize = types.length; i < isize; ++i) {
				type = types[i];
				String id = type.getId();
				if (id == null) {
					if (tId == null)
						return type;
				} else if (id.equals(tId))
					return type;
			}
		}
		return null;
	}
}
