/*
 * Legend entry for weather maps: a name, image URL and pixel size read from the key elements of
 * the maps document. toString lists all four fields.
 */
package com.lanvofen.livecharts.jweather.pojo;

public final class  WeatherKey
{
	private String     name;
	private String     imageUrl;
	/**
	 * Set by XmlMapProvider with 0 as the fallback when no width is given.
	 */
	private int        width;
	private int        height;


	public WeatherKey() {
	    return;
	}

	public WeatherKey(String name) {
            this.name = name;
	    return;
	}

	public final String toString()
	{
		return "WeatherKey{" +
				"name='" + name + '\'' +
				", imageUrl='" + imageUrl + '\'' +
				", width=" + width +
				", height=" + height +
				'}';
	}

	public final String getName() {
	    return name;
	}

	public final void setName(String name) {
	    this.name = name;
	    return;
	}

	public final String getImageUrl() {
	    return imageUrl;
	}

	public final void setImageUrl(String imageUrl) {
	    this.imageUrl = imageUrl;
	    return;
	}

	public final int getWidth() {
	    return width;
	}

	public final void setWidth(int width) {
	    this.width = width;
	    return;
	}

	public final int getHeight() {
	    return height;
	}

	public final void setHeight(int height) {
	    this.height = height;
	    return;
	}
}
