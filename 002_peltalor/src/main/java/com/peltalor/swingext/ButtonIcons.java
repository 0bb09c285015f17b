/*
 * Loads button icons from class path locations, either directly or through a resource bundle key
 * that holds the location. Grey and pressed variants are made by painting the icon into an ARGB
 * image. A missing key or image yields null rather than an exception, and the variant methods pass
 * a null icon straight through.
 */
package com.peltalor.swingext;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Icons of buttons: loaded from class path locations (directly or through a bundle key that holds
 * the location), plus grey and pressed variants of an icon.
 */
public final class ButtonIcons {

	private static final String CANCEL_IMAGE_KEY = "Cancel_image";
	private static final String BUNDLE = "com.peltalor.generalgui.ui.ui_resources";

	private ButtonIcons() {
	}

	/**
	 * Returns null when there is no image at the URL.
	 */
	public static Icon loadIcon(URL url) {
		return url == null ? null : new ImageIcon(url);
	}

	/**
	 * Loads the icon whose class path location is the bundle's value for the key; null when the
	 * key or the image is missing.
	 */
	public static Icon loadIcon(ResourceBundle bundle, String key) {
		try {
			// bundle.getString throws MissingResourceException for an absent key, which is caught
			// below. An absent image gives a null URL, so loadIcon(URL) returns null as well.
			return loadIcon(GuiUtils.getResource(bundle.getString(key)));
		} catch (MissingResourceException e) {
			return null;
		}
	}

	public static Icon getIcon(ResourceBundle bundle, String key) {
		return loadIcon(bundle, key);
	}

	public static Icon getCancelIcon() {
		return loadIcon(ResourceBundle.getBundle(BUNDLE), CANCEL_IMAGE_KEY);
	}

	/**
	 * The icon in shades of grey (as a disabled-looking button shows it until rolled over).
	 */
	public static Icon toGrayscale(Icon icon) {
		if (icon == null)
			return null;
		BufferedImage src = paint(icon);
		BufferedImage grey = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < src.getHeight(); y++)
			for (int x = 0; x < src.getWidth(); x++) {
				int argb = src.getRGB(x, y);
				int r = (argb >> 16) & 0xff, g = (argb >> 8) & 0xff, b = argb & 0xff;
				// Weighted luminance with integer percent weights; for example r=200, g=100, b=50
				// gives (6000+5900+550)/100 = 124.
				int l = (r * 30 + g * 59 + b * 11) / 100;
				// The original alpha byte is kept so transparent areas stay transparent, and the
				// grey level goes into all three colour channels.
				grey.setRGB(x, y, (argb & 0xff000000) | (l << 16) | (l << 8) | l);
			}
		return new ImageIcon(grey);
	}

	/**
	 * The icon shifted one pixel right and down, as it looks on a pressed button.
	 */
	public static Icon getPressedIcon(Icon icon) {
		if (icon == null)
			return null;
		// The image is one pixel wider and taller than the icon, so the icon painted at offset
		// (1,1) is not clipped.
		BufferedImage img = new BufferedImage(icon.getIconWidth() + 1, icon.getIconHeight() + 1, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		icon.paintIcon(null, g, 1, 1);
		g.dispose();
		return new ImageIcon(img);
	}

	private static BufferedImage paint(Icon icon) {
		// BufferedImage rejects zero or negative sizes, so an icon reporting a zero dimension is
		// painted into a 1-pixel image instead.
		BufferedImage img = new BufferedImage(Math.max(1, icon.getIconWidth()), Math.max(1, icon.getIconHeight()), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		icon.paintIcon(null, g, 0, 0);
		g.dispose();
		return img;
	}
}
