/*
 * Named group of weather maps; toString gives the name, so a tree node holding a category shows it
 * as its label, and the provider fills maps with WeatherMap objects.
 */
package com.lanvofen.livecharts.jweather.pojo;

import java.util.ArrayList;
import java.util.List;

public final class  WeatherCategory
{
	private String      name;
	public List maps    = new ArrayList();

	public WeatherCategory() {
	return;
	}

	public WeatherCategory(String name) {
	    this.name = name;
	    return;
	}

	public final String toString()
	{
		return name;
	}

	public final String getName() {
	    return name;
	}

	public final void setName(String name) {
	    this.name = name;
	    return;
	}

	public final List getMaps() {
	    return maps;
	}

	public final void setMaps(List maps) {
	    this.maps = maps;
	    return;
	}
}
