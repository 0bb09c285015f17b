/*
 * Maps a typed symbol to a follow-up symbol search, using rules read from Properties. loadRules
 * appends rules to a static list shared by all callers. isRelatedSymbol and lookupSymbol scan that
 * list in load order and act on the first rule whose regex matches the symbol and whose filters
 * LiveChartState accepts.
 */
package com.lanvofen.jmaf.util;

import com.lanvofen.livecharts.applets.LCPadContainer;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.util.common.CommonUtils;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public final class SearchRelatedSymbolsMapper {

	/**
	 * Never cleared, so calling loadRules again adds to the rules already loaded.
	 */
	private static List rules = new ArrayList();
	
	public static void loadRules(Properties props){
		// Items are read as searchsymbols.item0 up to item(count-1); a count of 2 reads item0 and
		// item1. Missing text keys other than the pattern default to empty text.
		int count=CommonUtils.toInt((Object) props.getProperty("searchsymbols.count"),0);
		for (int i = 0; i < count; i++) {
			String s1=props.getProperty("searchsymbols.item" + i + ".pattern",null);
			String s2=props.getProperty("searchsymbols.item" + i + ".s","");
			String s3=props.getProperty("searchsymbols.item" + i + ".v","");
			String s4=props.getProperty("searchsymbols.item" + i + ".e","");
			String s5=props.getProperty("searchsymbols.item" + i + ".t","");
			String s6=props.getProperty("searchsymbols.item" + i + ".symbolfilter","");
			boolean acc1=CommonUtils.toBoolean(props.getProperty("searchsymbols.item" + i + ".acceptifinsymbolfilter"),true);
			String s7=props.getProperty("searchsymbols.item" + i + ".exchangefilter","");
			boolean acc2=CommonUtils.toBoolean(props.getProperty("searchsymbols.item" + i + ".acceptifinsymbolfilterexch"),true);
			// Items with an empty or missing pattern are skipped, and later items are still read.
			if(!CommonUtils.isEmpty((Object) s1)){
				SymbolSearchRule r=new SymbolSearchRule(s1,s2,s3,s4,s5,s6,acc1,s7,acc2);
				rules.add(r);
			}
		}
	}
	
	public static boolean isRelatedSymbol(String currentSymbol){
		for (Iterator iter = rules.iterator(); iter.hasNext();) {
			SymbolSearchRule rule = (SymbolSearchRule) iter.next();
			if(rule.matches2(currentSymbol)){
				LiveChartState lcs=LiveChartState.getInstance();
				boolean accepted=lcs.isSymbolAccepted(currentSymbol, rule.symbolFilter, rule.acceptSymbolFilter, rule.exchangeFilter, rule.acceptExchangeFilter, false);
				if(accepted){
					return true;
				}	
			}
		}
		return false;
	}
	
	/**
	 * Only the first accepted rule runs a lookup; when no rule is accepted, nothing happens.
	 */
	public static void lookupSymbol(Component cmp,String currentSymbol){
		for (Iterator iter = rules.iterator(); iter.hasNext();) {
			SymbolSearchRule rule = (SymbolSearchRule) iter.next();
			if(rule.matches2(currentSymbol)){
				LiveChartState lcs=LiveChartState.getInstance();
				boolean accepted=lcs.isSymbolAccepted(currentSymbol, rule.symbolFilter, rule.acceptSymbolFilter, rule.exchangeFilter, rule.acceptExchangeFilter, false);
				if(accepted){
					LCPadContainer container=LiveChartState.getInstance().getLcPadContainer();
					String s=currentSymbol;
					if (rule.matches2(s)) {
						// Rewrites the trimmed, upper-cased symbol with replaceAll, so group
						// references such as $1 in the replacement work.
						s = s.trim().toUpperCase().replaceAll(rule.pattern, rule.replacement);
					}
					container.symbolLookup(cmp, s, 1, rule.symbolType, rule.exchange, rule.type, true,false,true);
					return;
				}	
			}
		}
	}
	
	
	static final class SymbolSearchRule {

		final String pattern;
		final String symbolType;
		final String replacement;
		final String exchange;
		final String type;
		final String symbolFilter;
		final boolean acceptSymbolFilter;
		final String exchangeFilter;
		final boolean acceptExchangeFilter;
		
		public SymbolSearchRule(String pattern, String symbolType,
				String replacement, String exchange, String type, String symbolFilter,boolean acceptSymbolFilter,
				String exchangeFilter,boolean acceptExcFilter) {
			super();
			this.pattern = pattern;
			this.symbolType = symbolType;
			this.replacement = replacement;
			this.exchange = exchange;
			this.type = type;
			this.symbolFilter = symbolFilter;
			this.exchangeFilter = exchangeFilter;
			this.acceptSymbolFilter = acceptSymbolFilter;
			this.acceptExchangeFilter = acceptExcFilter;
		}

		/**
		 * String.matches requires the whole trimmed, upper-cased symbol to match, so lower-case
		 * literal letters in a pattern can never match. Symbols that CommonUtils.isEmpty reports
		 * as empty never match.
		 */
		public final boolean matches2(String symbol) {
			if (!CommonUtils.isEmpty((Object) symbol)) {
				symbol = symbol.trim().toUpperCase();
				return symbol.matches(pattern);
			} else {
				return false;
			}
		}
	}

}
