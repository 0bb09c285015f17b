/*
 * Describes one selectable weather map: its name, category, enablement text, key text, pixel size
 * and the stack of image layers shown for it. XmlMapProvider adds the base map image as the first
 * layered image and any overlays after it, so index 0 is the base image. toString returns the
 * name, which serves as the label when the map sits in a tree node, and both icons come from one
 * shared resource.
 */
package com.lanvofen.livecharts.jweather.pojo;

import com.lanvofen.livecharts.common.Iconifiable;
import com.lanvofen.livecharts.resources.ResourceManager;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

public final class  WeatherMap
	implements Iconifiable
{
	private String              name;
	private String              enablement;
	private int                 width;
	private int                 height;
	private String              key;
	private WeatherCategory     weatherCategory;
	/**
	 * Entries are LayeredImage objects; replacing the list through setLayeredImages drops the
	 * existing layers.
	 */
	private List                layeredImages = new ArrayList();

	public WeatherMap() {
	return;
	}

	public WeatherMap(String name) {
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

	public final void addLayeredImage(LayeredImage img) {

	    layeredImages.add(img);
	    return;
	}

	public final List getLayeredImages() {
	    return layeredImages;
	}

	public final void setLayeredImages(List layeredImages) {
	    this.layeredImages = layeredImages;
	    return;
	}

	public final String getEnablement() {
	    return enablement;
	}

	public final void setEnablement(String enablement) {
	    this.enablement = enablement;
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

	public final String getKey() {
	    return key;
	}

	public final void setKey(String key) {
	    this.key = key;
	    return;
	}

	public final WeatherCategory getWeatherCategory() {
	    return weatherCategory;
	}

	public final void setWeatherCategory(WeatherCategory weatherCategory) {
	    this.weatherCategory = weatherCategory;
	    return;
	}

	  public final Icon getIcon() {
	    return ResourceManager.weatherStateIcon.getIcon();
	}

	  /**
	   * The selected state uses the same icon as the normal state.
	   */
	  public final Icon getSelectedIcon() {
	    return getIcon();
	}
}
