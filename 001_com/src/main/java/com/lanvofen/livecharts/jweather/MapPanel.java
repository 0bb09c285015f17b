/*
 * Keeps the map shown and a set of switched-off overlay ids in step. setProperties fills the set
 * from the session, applyOffLayers pushes it into each turnable layer for this panel, onAction
 * reads it back after the user toggles a layer, and saveOffLayers writes it out. Painting takes
 * the first layer as the base that gives the map's size, scales every enabled layer by the same
 * two factors into the area from mapArea, and draws the key image under that area. A Swing timer
 * runs only while a map is set, and the key image is cached by its URL.
 */
package com.lanvofen.livecharts.jweather;

import com.lanvofen.livecharts.jweather.pojo.LayeredImage;
import com.lanvofen.livecharts.jweather.pojo.WeatherKey;
import com.lanvofen.livecharts.jweather.pojo.WeatherMap;
import com.lanvofen.livecharts.print.PrintingContext;
import com.lanvofen.livecharts.print.component.PrintableComponent;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * Shows the selected weather map: the base image with the overlays that are switched on for this
 * panel drawn over it, scaled to the panel (keeping the map's proportions when the pad asks so),
 * and the map's key below it when the key is shown. Layers reload themselves when their refresh
 * time has come, so the panel repaints once a minute.
 */
public final class MapPanel extends JPanel implements PrintableComponent {
    /** Property holding the ids of the overlays switched off, comma separated. */
    private static final String OFF_LAYERS = "offlayers";
    /**
     * One toolkit shared by all panels, used only to load key images from their URL.
     */
    private static final Toolkit toolkit = Toolkit.getDefaultToolkit();

    private final JWeatherPad pad;
    private WeatherMap currentMap;
    /**
     * Ids of turnable overlays that are off. setProperties replaces the whole set, while onAction
     * rebuilds it from the current map alone, so ids that belong only to other maps are dropped at
     * that point.
     */
    private Set offLayers = new HashSet();
    /**
     * URL of the cached key image; together with keyImage it lets getKeyImage reload only when the
     * URL changes.
     */
    private String keyUrl;
    private Image keyImage;
    private boolean printerFriendly;
    /**
     * Started by setWeatherMap for a non-null map and stopped for null, so an empty panel does not
     * repaint on its own.
     */
    private final Timer refreshTimer;

    public MapPanel(JWeatherPad pad) {
        this.pad = pad;
        // Clicks on the map go to a listener built by the pad, not to this panel.
        addMouseListener(pad.createMouseListener());
        // 60 * 1000 ms is one minute. Each tick only repaints, and paintComponent asks every layer
        // for its image again, which lets layers that reloaded show their new image.
        refreshTimer = new Timer(60 * 1000, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                repaint();
            }
        });
        refreshTimer.setRepeats(true);
        // Must come after pad is assigned above, because it reads the pad's properties.
        refreshFont();
    }

    /**
     * Shows the map; the layers of the map shown before are released, and the overlays switched
     * off in the settings stay off.
     */
    public void setWeatherMap(WeatherMap map) {
        // The old map's layers are released for this panel before the field is replaced; after the
        // assignment they could no longer be reached.
        if (currentMap != null) {
            for (Iterator it = currentMap.getLayeredImages().iterator(); it.hasNext();) {
                ((LayeredImage) it.next()).release(this);
            }
        }
        currentMap = map;
        // Runs after currentMap is assigned because it works on the new map's layers.
        applyOffLayers();
        if (map != null) {
            refreshTimer.start();
        } else {
            refreshTimer.stop();
        }
        repaint();
    }

    public WeatherMap getCurrentWeatherMap() {
        return currentMap;
    }

    /**
     * Reads the overlays switched off ("offlayers") and applies them to the map shown.
     */
    public void setProperties(LCSessionProperties config) {
        String ids = config.getProperty(OFF_LAYERS);
        // A missing property leaves the current set untouched. A present but empty value splits
        // into a set holding one empty id.
        if (ids != null) {
            offLayers = new HashSet(Arrays.asList(ids.split(",")));
            applyOffLayers();
            repaint();
        }
    }

    /**
     * Writes the ids of the overlays of the map shown that are switched off for this panel.
     */
    public void saveOffLayers(LCSessionProperties props) {
        // Without a map nothing is written, so whatever value the properties held before stays.
        if (currentMap == null) {
            return;
        }
        StringBuilder ids = new StringBuilder();
        for (Iterator it = currentMap.getLayeredImages().iterator(); it.hasNext();) {
            LayeredImage layer = (LayeredImage) it.next();
            // Only turnable layers that are off for this panel count. For example, layers a (off),
            // b (on) and c (off) are written as "a,c".
            if (layer.isTurnable() && !layer.isEnabledFor(this)) {
                ids.append(ids.length() > 0 ? "," : "").append(layer.getId());
            }
        }
        // An empty string is written when every turnable overlay is on.
        props.setProperty(OFF_LAYERS, ids.toString());
    }

    private void applyOffLayers() {
        if (currentMap == null) {
            return;
        }
        for (Iterator it = currentMap.getLayeredImages().iterator(); it.hasNext();) {
            LayeredImage layer = (LayeredImage) it.next();
            // Layers that cannot be turned are never changed here.
            if (layer.isTurnable()) {
                layer.setEnabledFor(this, !offLayers.contains(layer.getId()));
            }
        }
    }

    /**
     * Called after an overlay was switched on or off.
     */
    public void onAction() {
        // The set is rebuilt from the layers' own state, so after a toggle the layers decide what
        // saveOffLayers and a later map change see.
        offLayers.clear();
        if (currentMap != null) {
            for (Iterator it = currentMap.getLayeredImages().iterator(); it.hasNext();) {
                LayeredImage layer = (LayeredImage) it.next();
                if (layer.isTurnable() && !layer.isEnabledFor(this)) {
                    offLayers.add(layer.getId());
                }
            }
        }
        repaint();
    }

    /**
     * Takes the pad's font and colours.
     */
    public void refreshFont() {
        JWeatherProperties properties = pad.getjWeatherProperties();
        setFont(properties.font);
        setBackground(properties.background);
        setForeground(properties.foreground);
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        // Printer-friendly output always uses a white background, whatever the pad's colours are.
        g.setColor(printerFriendly ? Color.WHITE : getBackground());
        g.fillRect(0, 0, getWidth(), getHeight());
        // Paints from a local copy so every step below uses the same map.
        WeatherMap map = currentMap;
        if (map == null) {
            return;
        }
        List layers = map.getLayeredImages();
        if (layers.isEmpty()) {
            return;
        }
        Image base = ((LayeredImage) layers.get(0)).getImage(this);
        // A size declared by the map wins. Otherwise the base image's size is used, and
        // Image.getWidth returns -1 while that size is still unknown.
        int mapWidth = map.getWidth() > 0 ? map.getWidth() : (base != null ? base.getWidth(this) : -1);
        int mapHeight = map.getHeight() > 0 ? map.getHeight() : (base != null ? base.getHeight(this) : -1);
        if (mapWidth <= 0 || mapHeight <= 0) {
            return; // the base image has not arrived yet; imageUpdate repaints
        }

        Image key = null;
        int keyHeight = 0;
        // Key height: the key's declared height, else its image height clamped to 0, since the
        // image reports -1 until it has loaded.
        if (pad.getjWeatherProperties().showKey && map.getKey() != null) {
            WeatherKey weatherKey = JWeatherManager.getInstance().getWeatherKey(map.getKey());
            key = (weatherKey == null) ? null : getKeyImage(weatherKey.getImageUrl());
            if (key != null) {
                keyHeight = weatherKey.getHeight() > 0 ? weatherKey.getHeight() : Math.max(0, key.getHeight(this));
            }
        }

        // The map gets the panel height less the key, never under 1. For example, a 400x300 panel
        // with a 50-pixel key leaves 400x250.
        Rectangle area = mapArea(mapWidth, mapHeight, getWidth(), Math.max(1, getHeight() - keyHeight));
        // One factor per axis maps map coordinates to pixels. For example, an 800x600 map in a
        // 400x250 area without aspect ratio gives scaleX 0.5 and scaleY about 0.4167.
        double scaleX = area.width / (double) mapWidth;
        double scaleY = area.height / (double) mapHeight;
        for (int i = 0; i < layers.size(); i++) {
            LayeredImage layer = (LayeredImage) layers.get(i);
            // The base layer (index 0) is always drawn; only overlays follow the per-panel on/off
            // state.
            if (i > 0 && !layer.isEnabledFor(this)) {
                continue;
            }
            Image image = (i == 0) ? base : layer.getImage(this);
            if (image == null) {
                continue;
            }
            // The base is drawn at the map size, while overlays use their own image size, so an
            // overlay whose size is not yet known is skipped until a later repaint.
            int w = (i == 0) ? mapWidth : image.getWidth(this);
            int h = (i == 0) ? mapHeight : image.getHeight(this);
            if (w > 0 && h > 0) {
                // A layer's x and y offsets are in map coordinates and are scaled like its size,
                // so overlays stay registered on the base.
                g.drawImage(image, area.x + (int) Math.round(layer.getX() * scaleX), area.y + (int) Math.round(layer.getY() * scaleY),
                        (int) Math.round(w * scaleX), (int) Math.round(h * scaleY), this);
            }
        }
        if (key != null && keyHeight > 0) {
            int keyWidth = key.getWidth(this);
            // The key keeps its own size, is centred horizontally, and starts right under the map
            // area.
            g.drawImage(key, Math.max(0, (getWidth() - keyWidth) / 2), area.y + area.height, this);
        }
    }

    /**
     * Where the map is drawn: the whole area, or the largest centred part of it with the map's
     * proportions when the pad keeps the aspect ratio.
     */
    private Rectangle mapArea(int mapWidth, int mapHeight, int width, int height) {
        // Without aspect ratio the map is stretched over the whole area, with separate x and y
        // scales.
        if (!pad.getjWeatherProperties().keepAspectRatio) {
            return new Rectangle(0, 0, width, height);
        }
        // The smaller factor makes the map fit both ways. For example, an 800x600 map in 400x250
        // gives scale 0.4167, size 333x250, and position (33, 0).
        double scale = Math.min(width / (double) mapWidth, height / (double) mapHeight);
        int w = (int) Math.round(mapWidth * scale);
        int h = (int) Math.round(mapHeight * scale);
        return new Rectangle((width - w) / 2, (height - h) / 2, w, h);
    }

    private Image getKeyImage(String url) {
        if (url == null) {
            return null;
        }
        // A new URL replaces the cache. When the URL cannot be built, null is returned and keyUrl
        // stays unchanged, so the next paint tries again.
        if (!url.equals(keyUrl)) {
            try {
                keyImage = toolkit.getImage(new URL(url));
                keyUrl = url;
            } catch (Exception e) {
                return null;
            }
        }
        return keyImage;
    }

    public JComponent getComponent() {
        return this;
    }

    public Dimension getComponentPrintSize() {
        return getSize();
    }

    /**
     * Uses Swing's print path when printing and a normal paint for previews. Both end in
     * paintComponent, where printerFriendly chooses the background.
     */
    public void printComponent2(Graphics g, PrintingContext printingContext, boolean printing) {
        if (printing) {
            print(g);
        } else {
            paint(g);
        }
    }

    /**
     * Only stores the flag and does not repaint; the next paint or print uses it.
     */
    public void setPrinterFriendly(boolean printerFriendly) {
        this.printerFriendly = printerFriendly;
    }

    public boolean isPrinterFriendly() {
        return printerFriendly;
    }
}
