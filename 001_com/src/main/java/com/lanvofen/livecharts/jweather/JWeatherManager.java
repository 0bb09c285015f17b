/*
 * Holds a single shared weather map tree and weather key table that a MapProvider fills. loadTree
 * asks the provider to fetch maps only until a root exists, and passes this manager along with the
 * caller's listener. onTreeReady and onKeysReady store what arrives. After that, findMapNode and
 * getWeatherKey look items up in the stored data.
 */
package com.lanvofen.livecharts.jweather;

import com.lanvofen.livecharts.jweather.pojo.WeatherCategory;
import com.lanvofen.livecharts.jweather.pojo.WeatherKey;
import com.lanvofen.livecharts.jweather.pojo.WeatherMap;
import com.lanvofen.livecharts.jweather.provider.MapProvider;
import com.lanvofen.livecharts.jweather.provider.MapProviderListener;
import com.lanvofen.livecharts.jweather.provider.XmlMapProvider;

import java.util.Map;

import javax.swing.tree.DefaultMutableTreeNode;

public final class JWeatherManager implements MapProviderListener {
    /**
     * Created eagerly when the class loads, so getInstance always returns this same object.
     */
    private static JWeatherManager instance = new JWeatherManager();
    private MapProvider mapProvider;

    private DefaultMutableTreeNode root;
    private Map weatherKeys;

    public static JWeatherManager getInstance() {
        return instance;
    }

    private JWeatherManager() {
        mapProvider = new XmlMapProvider();
    }

    /**
     * Synchronized so two threads cannot check root at the same time; a fetch may still be
     * requested again until onTreeReady sets root.
     */
    public final synchronized void loadTree(MapProviderListener listener) {
        if(root == null) {
            mapProvider.fetchMaps(this,listener);
        } else {
            // tree already loaded: notify the listener directly
            listener.onTreeReady(root);
        }
    }

    /**
     * Searches the tree, whose children are category nodes holding map nodes, and returns the
     * first name match, or null when none matches; root must be set, so call it only after
     * isLoaded returns true.
     */
    public final DefaultMutableTreeNode findMapNode(String categoryName, String name) {
        for(int i = 0, n = root.getChildCount(); i < n; i++) {
            DefaultMutableTreeNode categoryNode = (DefaultMutableTreeNode)root.getChildAt(i);
            WeatherCategory weatherCategory = (WeatherCategory)categoryNode.getUserObject();
            if(weatherCategory.getName().equals(categoryName)) {
                for(int j = 0, m = categoryNode.getChildCount(); j < m; j++) {
                    DefaultMutableTreeNode mapNode = (DefaultMutableTreeNode)categoryNode.getChildAt(j);
                    WeatherMap weatherMap = (WeatherMap)mapNode.getUserObject();
                    if(weatherMap.getName().equals(name)) {
                        return mapNode;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Returns null for an unknown key; weatherKeys stays null until onKeysReady has run.
     */
    public final WeatherKey getWeatherKey(String keyValue) {
        return (WeatherKey)weatherKeys.get(keyValue);
    }

    public final void onTreeReady(DefaultMutableTreeNode rootNode) {
        root = rootNode;
    }

    public final void onKeysReady(Map keys) {
        weatherKeys = keys;
    }

    /**
     * Reports only that the tree has arrived; the key table may still be unset.
     */
    public final boolean isLoaded()  {
        if (root != null) return true;
        return false;
    }
}
