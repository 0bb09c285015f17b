package com.lanvofen.livecharts.html;

import com.lanvofen.livecharts.html.ext.CircleViewFactory;
import com.lanvofen.livecharts.html.ext.ComponentViewFactory;
import com.lanvofen.livecharts.html.ext.DropdownViewFactory;
import com.lanvofen.livecharts.html.ext.LineViewFactory;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.util.common.CommonUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.text.Element;
import javax.swing.text.StyleConstants;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.ImageView;

/**
 * HTML view factory that creates image views resolving theme, background color,
 * resource and extlinks addresses, and views for the registered custom tags.
 */
public final class ExtendedHTMLFactory extends HTMLEditorKit.HTMLFactory implements ViewFactory {
    /**
     * Swing's own placeholder icon is returned for images that have an empty src.
     */
    private static final URL imageDelayedIcon = HTMLEditorKit.class.getResource("icons/image-delayed.gif");
    /**
     * The registry maps tag name to factory. It is shared by all instances and filled once in the
     * static block, and a second factory with the same tag replaces the first.
     */
    private static final Map componentFactories = new HashMap();

    static {
        registerComponentFactory(new DropdownViewFactory());
        registerComponentFactory(new LineViewFactory());
        registerComponentFactory(new CircleViewFactory());
    }

    private static void registerComponentFactory(ComponentViewFactory factory) {
        componentFactories.put(factory.getTag(), factory);
    }

    private String theme = "white";
    /**
     * Stored without a leading '#', because it is substituted straight into image addresses.
     */
    private String bgColor = "FFFFFF";
    private boolean loadSynchronously = false;

    /**
     * Constructor.
     *
     * @param sync  whether images are loaded synchronously
     * @param theme theme used in image addresses
     */
    public ExtendedHTMLFactory(boolean sync, String theme) {
        super();
        loadSynchronously = sync;
        this.theme = theme;
    }

    /**
     * Creates a view for the given HTML element. Handles IMG elements
     * as {@link ExtendedImageView}, registered custom tags with their factories
     * and the rest through the parent factory
     *
     * @param element to create view for
     * @return ImageView for img elements, view for other cases
     */
    @Override
    public View create(Element element) {
        // IMG is checked before the registered factories, so img elements always get an
        // ExtendedImageView.
        Object o = element.getAttributes().getAttribute(StyleConstants.NameAttribute);
        if (o instanceof HTML.Tag) {
            HTML.Tag kind = (HTML.Tag) o;
            if (kind == HTML.Tag.IMG) {
                ExtendedImageView view = new ExtendedImageView(element);
                view.setLoadsSynchronously(loadSynchronously);
                return view;
            }
        }
        // Looked up by element name. Names that are not registered fall through to Swing's
        // factory.
        ComponentViewFactory factory = (ComponentViewFactory) componentFactories.get(element.getName());
        if (factory != null) {
            return factory.createView(element);
        } else {
            return super.create(element);
        }
    }

    /**
     * @return html theme
     */
    public final String getTheme() {
		return theme;
	}

	/**
     * Sets theme for html
     * @param theme theme to use
     */
    public final void setTheme(String theme) {
		this.theme = theme;
	}

    /**
     * @return html background color in hex form (without #)
     */
	public final String getBgColor() {
		return bgColor;
	}

	/**
     * Sets html background color in hex form (without #)
     * @param bgColor html background color in hex form (without #)
     */
	public final void setBgColor(String bgColor) {
		// For example, "#FFFFFF" is stored as "FFFFFF". Null is stored unchanged.
		if (bgColor != null && bgColor.startsWith("#")) {
			bgColor = bgColor.substring(1);
		}
		this.bgColor = bgColor;
	}

	/**
     * @return flag that indicates whether the images should be loaded synchronously.
     */
	public final boolean isLoadSynchronously() {
		return loadSynchronously;
	}

	/**
     * Sets flag that indicates whether the images should be loaded synchronously.
     * @param loadSynchronously flag that indicates whether the images should be loaded synchronously.
     */
	public final void setLoadSynchronously(boolean loadSynchronously) {
		this.loadSynchronously = loadSynchronously;
	}

    /**
     * An image view that handles the extended links using
     * the {@link ExtlinksCache}. First checks for extended link, and if there's one, returns it. If none, continues parent implementation.
     */
    final class ExtendedImageView extends ImageView {

        /**
         * Holds the outer factory, so theme and color changes made later apply to addresses
         * resolved after them.
         */
        private ExtendedHTMLFactory htmlFactory;

        /**
         * Constructor. Initializes parent with element
         *
         * @param element element to initialize for
         */
        public ExtendedImageView(Element element) {
            super(element);
            this.htmlFactory = ExtendedHTMLFactory.this;
        }

        /**
         * Returns address for image, replacing theme and background color placeholders
         * and resolving resource and extended links
         *
         * @return url address of images
         */
        @Override
        public final URL getImageURL() {

            String src = (String) getElement().getAttributes().getAttribute(HTML.Attribute.SRC);

            if (CommonUtils.isEmpty(src)) {
                return imageDelayedIcon;
            }

            if (src.contains("{theme}")) {
                src = src.replaceAll("\\{theme\\}", htmlFactory.theme);
            }

            if (src.contains("{bgcolor}")) {
                src = src.replaceAll("\\{bgcolor\\}", htmlFactory.bgColor);
            }

            try {
                URL url;

                // Resource addresses are resolved through ResourceManager and do not use the
                // document base.
                if (src.startsWith("resource:")) {
                    url = ResourceManager.getResourceUrl(src.substring(src.indexOf(':') + 1));
                } else if (htmlFactory.loadSynchronously && src.indexOf("extlinks?") != -1) {
                    src = ExtlinksCache.getTargetUrl(src);
                    url = new URL(src);
                } else {
                    URL base = ((HTMLDocument) getDocument()).getBase();
                    url = new URL(base, src);
                }
                return url;
            } catch (MalformedURLException e) {
                return null;
            }
        }

    }

}
