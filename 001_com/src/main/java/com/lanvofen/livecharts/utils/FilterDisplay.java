/*
 * A filter choice for display lists. It pairs an id and a value with an optional translation key,
 * and toString gives the translated label.
 */
package com.lanvofen.livecharts.utils;

import com.lanvofen.util.i18n.LanguageManager;

public final class FilterDisplay {
    private final static LanguageManager languageManager = LanguageManager.getInstance();
	/**
	 * The shared "All" choice: id and value "All", with the label taken from common.all.
	 */
	public static final FilterDisplay all = new FilterDisplay("All", "common.all", "All");

	private String id;
	private String displayKey;
	private Object value;

	public FilterDisplay(String id, String displayKey, Object value) {
		this.id = id;
		this.displayKey = displayKey;
		this.value = value;
	}

	public final String getId() {
		return id;
	}

	public final Object getValue() {
		return value;
	}

    /**
     * With no key, the value's own text is shown, so either the key or the value must be non-null.
     */
    public final String toString() {
        if (displayKey != null) {
            return languageManager.getText(displayKey);
        } else {
            return value.toString();
        }
    }

	/**
	 * Linear search that skips null entries and returns the first match. It returns null when
	 * nothing matches or either argument is null.
	 */
	public static FilterDisplay findById(FilterDisplay[] filterDisplays, String id) {
		if (id != null && filterDisplays != null) {
			for (int i = 0, filterDisplaysLength = filterDisplays.length; i < filterDisplaysLength; i++) {
                FilterDisplay fd = filterDisplays[i];
                if (fd != null && id.equals(fd.getId())) {
					return fd;
				}
			}
		}
		return null;
	}
}
