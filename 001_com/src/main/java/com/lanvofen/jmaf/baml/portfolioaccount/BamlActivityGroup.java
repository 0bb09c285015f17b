/*
 * Named bundle of activities. It holds the list reference passed to setActivities, and
 * getActivities returns null until that runs.
 */
package com.lanvofen.jmaf.baml.portfolioaccount;

import java.util.List;

public final class BamlActivityGroup {
    private String name;
    private List activities;
    	
	public final String getName() {
		return name;
	}
	
	public final void setName(String name) {
		this.name=name;
	}
	
	public final List getActivities() {
		return activities;
	}
	public final void setActivities(List activities) {
		this.activities=activities;
	}
}
