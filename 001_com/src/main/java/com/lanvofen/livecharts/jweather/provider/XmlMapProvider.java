/*
 * Builds the weather map catalogue from an XML document fetched from a URL, on a new background
 * thread for each fetchMaps call. The keys element becomes a map of WeatherKey by name, and each
 * Category element becomes a tree node holding a WeatherCategory whose children are WeatherMap
 * nodes with their base image and overlays. fetchXml turns the URL's content into an XmlNode tree
 * and findChild picks the first child of a given name; the parse relies on both throughout. When
 * the fetch fails, listeners still receive an empty key map and a bare root node.
 */
package com.lanvofen.livecharts.jweather.provider;

import com.lanvofen.livecharts.jweather.pojo.LayeredImage;
import com.lanvofen.livecharts.jweather.pojo.WeatherCategory;
import com.lanvofen.livecharts.jweather.pojo.WeatherKey;
import com.lanvofen.livecharts.jweather.pojo.WeatherMap;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.web.XmlNode;
import com.lanvofen.util.web.XmlParser;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.tree.DefaultMutableTreeNode;

import org.xml.sax.InputSource;

public final class  XmlMapProvider
	implements MapProvider
{
	/**
	 * Obtains and updates weather maps.
	 *
	 * @param listeners map listeners; on obtaining the maps these listeners are notified by
	 * {@link com.lanvofen.livecharts.jweather.provider.MapProviderListener#onTreeReady(javax.swing.tree.DefaultMutableTreeNode)}
	 * and {@link com.lanvofen.livecharts.jweather.provider.MapProviderListener#onKeysReady(java.util.Map)} callbacks.
	 */
	public final void fetchMaps(final MapProviderListener... listeners)
	{
		// The parse runs off the caller's thread, so listener callbacks arrive on this worker
		// thread rather than the Swing event thread.
		Runnable r = new Runnable () {
			public final void run()
			{
				// The root node carries an empty string; categories are its direct children and
				// maps the grandchildren.
				DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode("");
				// The document location can be overridden with the jweather.maps.url system
				// property.
				XmlNode rootXmlNode = fetchXml(System.getProperty("jweather.maps.url", "http://download.maps.example/workstation/wthr/file/maps/wthrdx3.xml"));

				WeatherCategory     weatherCategory;
				WeatherMap          weatherMap;
				XmlNode             category, weatherMapXmlNode, overlays;
				XmlNode             size;
				String              categoryName, weatherMapName, URL, enablement, key;
				Object              o;
				List overlayList;
				DefaultMutableTreeNode categoryNode;
				LayeredImage        ol;


				// fetch keys
				Map keyMap = new HashMap();
				XmlNode dataKeys = rootXmlNode != null ? findChild("keys", rootXmlNode) : null;
				if (dataKeys != null) {
					// Each key element yields a WeatherKey; a repeated name replaces the earlier
					// entry in keyMap.
					for (Object k : (List) dataKeys.get("key")) {
						if (k instanceof XmlNode) {
							XmlNode keyNode = (XmlNode) k;
							String keyName = keyNode.getAttribute("name");

							WeatherKey weatherKey = new WeatherKey(keyName);
							weatherKey.setImageUrl(keyNode != null && findChild("url", keyNode) != null ? findChild("url", keyNode).getText() : null);

							size = findChild("size", keyNode);

							// Missing size, width or height elements pass null to
							// CommonUtils.toInt with 0 as the fallback.
							weatherKey.setWidth(CommonUtils.toInt((Object) (size != null && findChild("width", size) != null ? findChild("width", size).getText() : null),
									0));
							weatherKey.setHeight(CommonUtils.toInt((Object) (size != null && findChild("height", size) != null ? findChild("height", size).getText() : null),
									0));

							keyMap.put(weatherKey.getName(), weatherKey);
						}
					}
				}
				// categories
				o = rootXmlNode != null ? rootXmlNode.get("Category") : null;

				if (o instanceof List) {
					for (Object category1 : (List) o) {
						if (category1 instanceof XmlNode)
						{
							category = (XmlNode) category1;

							// create category
							categoryName = category.getAttribute("name");
							weatherCategory = new WeatherCategory(categoryName);
							// The category node is attached before its maps are parsed, so a
							// category with no WeatherMap elements still appears as an empty node.
							categoryNode = new DefaultMutableTreeNode(weatherCategory);
							rootNode.add(categoryNode);

							// weatherMaps
							o = category.get("WeatherMap");
							if (o instanceof List) {
								for (Object mapObject : (List) o) {
									if (mapObject instanceof XmlNode)
									{
										weatherMapXmlNode = (XmlNode) mapObject;
										// create weatherMap
										weatherMapName = weatherMapXmlNode.getAttribute("name");
										weatherMap = new WeatherMap(weatherMapName);

										weatherMap.setWeatherCategory(weatherCategory);

										enablement = weatherMapXmlNode != null && findChild("enablement", weatherMapXmlNode) != null ? findChild("enablement", weatherMapXmlNode).getText() : null;
										weatherMap.setEnablement(enablement);
										key = weatherMapXmlNode != null && findChild("key", weatherMapXmlNode) != null ? findChild("key", weatherMapXmlNode).getText() : null;
										weatherMap.setKey(key);

										size = findChild("size", weatherMapXmlNode);
										weatherMap.setWidth(CommonUtils.toInt((Object) (size != null && findChild("width", size) != null ? findChild("width", size).getText() : null),
												0));
										weatherMap.setHeight(CommonUtils.toInt((Object) (size != null && findChild("height", size) != null ? findChild("height", size).getText() : null),
												0));

										URL = weatherMapXmlNode != null && findChild("url", weatherMapXmlNode) != null ? findChild("url", weatherMapXmlNode).getText() : null;
										URL = CommonUtils.removeWhitespace(URL);

										// The base map image is always the first layered image,
										// ahead of any overlays.
										weatherMap.addLayeredImage(new LayeredImage(URL));
										// overlays
										overlays = findChild("overlays", weatherMapXmlNode);
										if (overlays != null)
										{
											overlayList = (List) overlays.get("Overlay");
											for (Object o2 : overlayList) {
												if (o2 instanceof XmlNode)
												{
													XmlNode overlayNode = (XmlNode) o2;
													String id = overlayNode.getAttribute("name");
													// Boolean.parseBoolean yields true only for the text
													// true in any case, so a missing mandatory attribute
													// gives false.
													boolean fixRequired = Boolean.parseBoolean(overlayNode.getAttribute("mandatory"));
													URL = overlayNode != null && findChild("url", overlayNode) != null ? findChild("url", overlayNode).getText() : null;
													URL = CommonUtils.removeWhitespace(URL);

													ol = new LayeredImage(id, URL);
													// Mandatory overlays are marked not turnable and
													// fix-required, which makes LayeredImage load them
													// with GifUtil.loadAnimatedGif; the others are
													// turnable and loaded through the AWT toolkit.
													ol.setTurnable(!fixRequired);
													ol.setFixRequired(fixRequired);
													weatherMap.addLayeredImage(ol);
												}
											}
										}

										// put weatherMap into weatherCategory
										weatherCategory.getMaps().add(weatherMap);
										// put weather map into tree
										categoryNode.add(new DefaultMutableTreeNode(weatherMap));
									}
								}
							}
						}
					}
				}

				// notify listeners
				for (MapProviderListener l : listeners) {
					// Null listeners are skipped; each other listener gets the keys before the
					// tree.
					if (l != null) {
						l.onKeysReady(keyMap);
						l.onTreeReady(rootNode);
					}
				}
			}
		};

		new Thread(r).start();
	}

	/**
	  * Fetches XML document and converts it into tag tree structure.
	  *
	  * @param urlString XML document URL
	  * @return XmlNode instance, or null if processing failed
	  */
	static XmlNode fetchXml(String urlString)
	{
		XmlNode xmlNode = null;
		try {
			URL url = new URL(urlString);
			Object content = url.getContent();
			// Only content returned as an InputStream is parsed; any other object leaves the
			// result null.
			if (content instanceof InputStream) {
				InputStream inputStream = (InputStream) content;

				InputSource inputSource = new InputSource(inputStream);
				xmlNode = XmlParser.parse(inputSource);
				inputStream.close();
			}
		}
		catch (Exception e) {
			// Any failure, from a malformed URL to a parse error, is printed and the method
			// returns null.
			e.printStackTrace();
		}
		return xmlNode;
	}

	/**
	  * Finds a child with given name
	  * @param name   name of a child
	  * @param node   parent node
	  * @return first child found by name, or null if none found
	  */
	static XmlNode findChild(String name, XmlNode node)
	{
		// When getChildren gives a list, its first element is the result; a null list means no
		// such child.
		ArrayList children = (ArrayList) node.getChildren(name);
		if (children != null)
		{
			return (XmlNode) children.get(0);
		}
		else
		{
			return null;
		}
	}
}
