/*
 * Describes one market depth type: its numeric id, localized display name, default fields, views
 * and grouping types. getDefaultFields prefers the fields of the matching grouping type when that
 * list is non-empty, and otherwise falls back to the type's own list.
 */
package com.lanvofen.jmaf.marketdepth;

import com.lanvofen.util.i18n.LanguageManager;

import java.util.List;

public final class MarketDepthType {
	private static final LanguageManager languageManager = LanguageManager.getInstance();

	private int type;
	private String displayKey;
	private List defaultFields;
	private List views;
	private List groupingTypes;

  public MarketDepthType(int type, String displayKey, List uses, List defaultFields, List views, List groupingTypes) {
    this.type = type;
    this.displayKey = displayKey;
    this.defaultFields = defaultFields;
	this.views = views;
	this.groupingTypes = groupingTypes;
  }

	public final int getType() {
		return type;
	}

  public final String getDisplayValue() {
		// With no key, a fixed blank string is returned, and toString returns the same.
		if (displayKey!=null) return languageManager.getText(displayKey);
		return "          ";
  }

	private MarketDepthGroupingType getGroupingType(int groupingType) {
		// A grouping type of -200, or no grouping list, gives null, so the type's own default
		// fields are used.
		if (groupingType!=-200 && groupingTypes!=null) {
			for (MarketDepthGroupingType mdgt : (List<MarketDepthGroupingType>)groupingTypes) {
				if (mdgt.getType()==groupingType) return mdgt;
			}
		}
		return null;
	}

	public final List getDefaultFields(int groupingType) {
		MarketDepthGroupingType mdgt = getGroupingType(groupingType);
		if (mdgt!=null && mdgt.getDefaultFields()!=null && !mdgt.getDefaultFields().isEmpty()) return mdgt.getDefaultFields();
		return defaultFields;
	}

	public final List getViews() {
		return views;
	}

	public final boolean hasViews() {
		return views!=null;
	}

	public final List getGroupingTypes() {
		return groupingTypes;
	}

	public final boolean hasGroupingTypes() {
		return groupingTypes!=null;
	}

	@Override
	public final String toString() {
		return getDisplayValue();
	}

}
