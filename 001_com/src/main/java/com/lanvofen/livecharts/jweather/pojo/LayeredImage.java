/*
 * Holds one image layer, a base map or an overlay, loaded from a URL on first request and reloaded
 * once the auto-refresh interval has passed. Callers register through getImage and deregister
 * through release, and the shared users map decides when the cached image is flushed. Per-owner
 * enable flags default to enabled, and the position point is never null. Fix-required layers load
 * through GifUtil.loadAnimatedGif instead of the AWT toolkit.
 */
package com.lanvofen.livecharts.jweather.pojo;

import com.lanvofen.livecharts.jweather.GifUtil;
import com.lanvofen.livecharts.runtime.LiveChartState;

import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Image layered somehow over another image.
 */
public final class  LayeredImage {
	private String              id;
	private String              url;
	private boolean             turnable;
	/**
	 * Per-owner enabled flags; owners without an entry count as enabled.
	 */
	private Map                 enabledByObject = new HashMap();
	private Image               image;
	private Point               point = new Point();
	private final Map           users = new HashMap(); // users which use this layered image at the moment
	/**
	 * Time of the last successful load in epoch milliseconds; stays 0 until the first load.
	 */
	private long                lastLoadTime;
	private boolean             fixRequired;

	/**
	 * Reload period in milliseconds, read once at class load from the jweather.autorefresh session
	 * property given in minutes; the default 10 gives 10 * 60 * 1000 = 600000.
	 */
	private final static long refreshIntervalMillis;
	private final static Toolkit toolkit = Toolkit.getDefaultToolkit();

	static
        {
	    // the auto-refresh period is configured in minutes
	    refreshIntervalMillis = LiveChartState.getInstance().getLcPadContainer().getDefaultSessionProperties()
	            .getInt("jweather.autorefresh", 10) * 60 * 1000;
        }

	public LayeredImage(String url) {
	    setUrl(url);
	    return;
        }

	public LayeredImage(String url, Point point) {
	    this(url);
	    setPoint(point);
	    return;
        }

	public LayeredImage(String id, String url) {
	    this(url);
	    setId(id);
	    return;
        }

    public final boolean isTurnable() {
	return turnable;
    }

    public final void setTurnable(boolean turnable) {
	this.turnable = turnable;
    }

    public final synchronized boolean isEnabledFor(Object owner) {
        Boolean enabled;

        if ((enabled = (Boolean)enabledByObject.get(owner)) != null) {
            return enabled;
        } 
        return true;
    }

    public final synchronized void setEnabledFor(Object owner, boolean enabled) {
        enabledByObject.put(owner, enabled);
	return;
    }

    public final String getId() {
	return id;
    }

    public final void setId(String id) {
	this.id = id;
    }

    /**
     * Fetches layered image from the Internet and, if necessary, refreshes it even if loaded.
     * @param user    object that uses this image
     * @return Image
     */
    public final Image getImage(Object user)
    {
        synchronized (users)
        {
            // Each caller is recorded once, keyed by itself, so release can tell when the last
            // user leaves.
            users.put(user, user);
        }
        if (image != null && !isRefreshTime())
        {
            return image;
	}

	try
        {
            if (image != null)
            {
                image.flush();
	    }

	    // If loading throws, lastLoadTime is left unchanged so the next call tries again; the
	    // stack trace is printed and the current image reference is returned.
	    image = fixRequired ? GifUtil.loadAnimatedGif(url) : toolkit.getImage(new URL(url));
            lastLoadTime = System.currentTimeMillis();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return image;
    }

    private boolean isRefreshTime()
    {
        return System.currentTimeMillis() - lastLoadTime > refreshIntervalMillis;
    }

    public final void release(Object user)
    {
        synchronized (users)
        {
            // With exactly one registered user the image is flushed and cleared, so the next
            // getImage loads it afresh.
            if (users.size() == 1)
            {
                if (image != null)
                {
                    image.flush();
                    image = null;
                }
            }
            users.remove(user);
	}
	return;
    }

    public final boolean isImagePreloaded(){
	return image != null;
    }

	public final Point getPoint() {
		return point;
	}

	public final void setPoint(Point point) {
		// A null point is ignored, keeping the previous or default origin point.
		if (point != null)
			this.point = point;
	}

	public final String getUrl() {
		return url;
	}

	public final void setUrl(String url) {
		this.url = url;
	}

	public final int getX() {
		return (int) point.getX();
	}

	public final int getY() {
		return (int) point.getY();	
	}

	public final boolean isFixRequired() {
		return fixRequired;
	}

	public final void setFixRequired(boolean fixRequired) {
		this.fixRequired = fixRequired;
	}
    
}
