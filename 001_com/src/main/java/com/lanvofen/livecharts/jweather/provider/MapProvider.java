/*
 * Contract for sources that build weather maps and notify listeners.
 */
package com.lanvofen.livecharts.jweather.provider;

public interface  MapProvider
{
	    void fetchMaps(MapProviderListener... listener);
}
