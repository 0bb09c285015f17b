/*
 * Reads every brand value from Settings on each call, falling back to built-in defaults, so a
 * changed setting takes effect at the next call. Images are wrapped in BrandImage, which loads a
 * picture and a window icon from class path locations.
 */
package com.peltalor.generalgui.branding;

import java.awt.Image;
import java.net.URL;

import javax.swing.ImageIcon;

import com.peltalor.swingext.GuiUtils;
import com.peltalor.swingext.IconSource;
import com.peltalor.util.Settings;

/**
 * The brand of the front end: titles, logo and window icon, and whether logins ask for a one-time
 * password. Each value comes from a setting, with a neutral default.
 */
public final class Branding {

	public static final String TITLE_SETTING = "branding.title";
	public static final String WINDOW_TITLE_SETTING = "branding.windowTitle";
	public static final String LOGO_SETTING = "branding.logo";
	public static final String ICON_SETTING = "branding.icon";
	public static final String OTP_SETTING = "branding.otp";

	private static final String DEFAULT_TITLE = "Trading";
	private static final String DEFAULT_LOGO = "/com/peltalor/generalgui/images/logo.png";
	private static final String DEFAULT_ICON = "/com/peltalor/generalgui/images/icon.png";

	private Branding() {
	}

	public static String getTitle() {
		return Settings.get(TITLE_SETTING, DEFAULT_TITLE);
	}

	/**
	 * The title of the tool windows; the main title unless a window title is set.
	 */
	public static String getWindowTitle() {
		// With no window title set, this falls back to the current main title, which may itself be
		// the default.
		return Settings.get(WINDOW_TITLE_SETTING, getTitle());
	}

	public static boolean isOtpEnabled() {
		// Only the text "true", in any letter case, enables it; any other value, and the absence
		// of a value, means false.
		return "true".equalsIgnoreCase(Settings.get(OTP_SETTING, "false"));
	}

	/**
	 * The logo shown on the login and lock screens.
	 */
	public static BrandImage getLogo() {
		// The picture comes from the logo setting and the window icon from the icon setting.
		return new BrandImage(Settings.get(LOGO_SETTING, DEFAULT_LOGO), Settings.get(ICON_SETTING, DEFAULT_ICON));
	}

	/**
	 * The window icon of the brand (for frames and the help window).
	 */
	public static BrandImage getBrandInfo() {
		// The icon path serves as both the picture and the window icon.
		String icon = Settings.get(ICON_SETTING, DEFAULT_ICON);
		return new BrandImage(icon, icon);
	}

	/**
	 * An image of the brand and the matching window icon, loaded from class path locations.
	 */
	public static class BrandImage implements IconSource {
		private final ImageIcon image;
		private final ImageIcon iconImage;

		BrandImage(String imagePath, String iconPath) {
			image = load(imagePath);
			iconImage = load(iconPath);
		}

		private static ImageIcon load(String path) {
			URL url = GuiUtils.getResource(path);
			// A resource that cannot be found becomes a 1×1 transparent image, so the getters
			// never return a null image.
			return url == null ? new ImageIcon(new java.awt.image.BufferedImage(1, 1, java.awt.image.BufferedImage.TYPE_INT_ARGB)) : new ImageIcon(url);
		}

		public Image getImage() {
			return image.getImage();
		}

		public Image getIconImage() {
			return iconImage.getImage();
		}

		public ImageIcon getIcon() {
			return image;
		}
	}
}
