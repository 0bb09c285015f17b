/*
 * A read-only Swing HTML pane that keeps both the source HTML and a rendered form of it. setText
 * runs the source through HtmlParser, unless parseHtml is off. setPageStyle then reapplies the
 * theme, stylesheet rules and rendered text, reparsing when converted font sizes no longer match
 * the font. The rendered text feeds screen display, copying and printing through DocumentRenderer.
 * exportHtml and openInBrowser instead convert the source with ExtHtmlParser. Images resolve
 * through one static ImageCache, and activated links open in the container's browser window.
 */
package com.lanvofen.livecharts.html;

import com.lanvofen.jmaf.contentmanagement.ContentProvider;
import com.lanvofen.jmaf.util.IOHelpers;
import com.lanvofen.livecharts.print.component.PrinterFriendlyComponent;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.livecharts.utils.HtmlSourceViewer;
import com.lanvofen.livecharts.utils.PrintUtils;
import com.lanvofen.livecharts.utils.ThemesUtil;
import com.lanvofen.logging.Logger;
import com.lanvofen.util.common.CommonUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import javax.swing.JEditorPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.StyleSheet;

public class HtmlViewerPane extends JEditorPane implements HtmlCommandExecutor, PrinterFriendlyComponent, HyperlinkListener {
    private static final Logger logger = Logger.getLogger(HtmlViewerPane.class);
    
    /**
     * Static, so every pane shares it, and clearImageCache empties it for all of them.
     */
    private static ImageCache imageCache = new ImageCache();
    
    // ---------------------------------------------------------- Instance Variables
    
    private boolean parseHtml = true;
    private String[] ignoredImages;
    private String baseUrl;
    
    /**
     * When true, the rendered HTML holds absolute point sizes computed from formatFont's size. A
     * font change then needs a reparse.
     */
    private boolean fontSizeAdjusted;
    
    private Font preFont = null;
    /**
     * The font whose size drove the last parse or style pass. It is null until the first one.
     */
    private Font formatFont = null;
    
    private String sourceHtml = null;
    private String renderedHtml = null;
    private String currentTheme = "white";
    private String themeKey = "white";
    
    private boolean printerFriendly = false;
    
    private HtmlViewerEditorKit editorKit = new HtmlViewerEditorKit(false);
    
    private AdditionalCssProvider cssProvider;    
    
    private Map contentProviders = new HashMap();

    // ----------------------------------------------------------------- Constructor

    public HtmlViewerPane() {
        setEditorKit(editorKit);
        setEditable(false);
        addHyperlinkListener(this);

        applyTheme();
        
        // Swing's HTML image views look up the "imageCache" document property for images keyed by
        // URL. Registering it here makes image loads go through the shared cache.
        getDocument().putProperty("imageCache", imageCache);
    }

    // --------------------------------------------- Public/HyperLinkListener
    
    public void hyperlinkUpdate(HyperlinkEvent event) {
        if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
            // The raw href text is passed on, not a URL resolved against the document.
            LiveChartState.getInstance().getLcPadContainer().openBrowserWindow(event.getDescription());
        }
    }

    // ---------------------------------------------------------------------- Public/JEditorPane

    public void setText(String text) {
        sourceHtml = text;
        
        // Null text skips the parser, so renderedHtml becomes null.
        if (parseHtml && sourceHtml != null) {
            parseSource(getFont());
        } else {
            renderedHtml = text;    
        }
                       
        // The caret is set to 0 before setPageStyle, which saves the caret position and restores
        // it after loading. The new text therefore opens at the top.
        setCaretPosition(0);
        
        setPageStyle(false);
    }

    /**
     * The given HTML is shown as is: sourceHtml keeps its old value and no parsing happens.
     */
    public void setOutputText(String text) {
        renderedHtml = text;

        super.setText(renderedHtml);
        
        setPageStyle(false);
    }
    
    private void parseSource(Font format) {
        try {
            formatFont = format;

            HtmlParser parser = new HtmlParser(sourceHtml, baseUrl, format.getSize(), ignoredImages);
            parser.parse4();

            renderedHtml = parser.getText();
            fontSizeAdjusted = parser.isFontSizeAdjusted();
        } catch (Exception e) {
            logger.error("Error parsing html: \n" + sourceHtml, e);
            
            // in case of error, to display the source html
            renderedHtml = sourceHtml;
            fontSizeAdjusted = false;
        }
    }

    public void paintComponent(Graphics g) {
        GuiUtil.setActiveTextAntialiasing((Graphics2D)g);
        
        super.paintComponent(g);
    }

    // ------------------------------------------------------------------------ Public/methods

    public final void refreshPageStyle() {
        setPageStyle(false);
    }

    public void setPageStyle(boolean printing) {
        applyTheme();
        
        Font format = getFont();
        
        // formatFont is non-null here, because fontSizeAdjusted only becomes true inside
        // parseSource, which sets formatFont. Example: parsed at 10pt and now at 12pt, a "+2" must
        // become 14pt, so the source is reparsed.
        if (parseHtml && fontSizeAdjusted) {
            if (formatFont.getSize() != format.getSize()) {
                parseSource(format);
            }
        }

        formatFont = format;
        
        HTMLDocument doc = (HTMLDocument)getDocument();
        
        // Styles are added before the text is reloaded, so the new content is laid out with them.
        applyStyles(doc.getStyleSheet(), printing);
        
        int pos = getCaretPosition();
        super.setText(renderedHtml);
        setCaretPosition(pos);
    }

    private void applyTheme() {
        currentTheme = ThemesUtil.getCurrentTheme();
        themeKey = ThemesUtil.convertTheme(currentTheme);
        
        editorKit.setTheme(themeKey);
        editorKit.setBgColor(CommonUtils.colorToHex(getBackground()));
    }

    private void applyStyles(final StyleSheet styleSheet, final boolean printing) {
        // A stylesheet that fails to load is only logged; the font and colour rules below are
        // still added.
        String style = printing ? "css/print.css" : "css/" + currentTheme + ".css";
        
        try {
            final URL resourceUrl = ResourceManager.getResourceUrl(style);

            styleSheet.importStyleSheet(resourceUrl);
        } catch (Exception e) {
            logger.error("Error importing stylesheet: " + style);
        }
        
        final String bgColor = printing ? "#FFFFFF" : CommonUtils.colorToHex(getBackground());
        final String textColor = printing ? "#000000" : CommonUtils.colorToHex(getForeground());
        
        Font f = getFont();
        // Example when printing with a 12pt "Dialog" font: "td, body {
        // font-family:Dialog;font-size:12pt;background-color: #FFFFFF;color:#000000; }".
        styleSheet.addRule("td, body { font-family:" + f.getFamily() + ";font-size:" + f.getSize() + "pt" + ";background-color: " + bgColor + ";color:" + textColor + "; }");
        if (preFont != null) {
            styleSheet.addRule("pre { font-family:" + preFont.getFamily() + ";font-size:" + preFont.getSize() + "pt" + ";color:" + textColor + "; }");    
        }
        
        // Provider rules are added last, after the theme CSS and base rules.
        if (cssProvider != null) {
            cssProvider.addCss(styleSheet);
        }
    }

    public final void copySelection() {
        int start = getSelectionStart();
        int end = getSelectionEnd();
                
        HTMLDocument doc = (HTMLDocument)getDocument();
        
        // change the stylesheet to use the colors for printer friendliness
        StyleSheet styleSheet = doc.getStyleSheet();

        // Switches to print colours only for the copy. The whole document is copied regardless of
        // the selection. The selection and the screen styles are then restored.
        applyStyles(styleSheet, true);
        
        selectAll();
        copy();

        select(start, end);
        
        applyStyles(styleSheet, false);
    }

    public final void printDocument(String subtitle) {
        renderDocument(true, subtitle);
    }

    public final void renderDocument(boolean printing, String subtitle) {
        // Rendering width is never below 640.
        final int width = Math.max(getMinimumSize().width, 640);
        
        try {
            // Builds a separate document from renderedHtml, so the styling for printing does not
            // touch the displayed document.
            final HTMLDocument doc = createDocument(printing);
            
            DocumentRenderer printer = new DocumentRenderer();
            
            // Rendering failures are printed and not passed to the caller.
            printer.printDocument(doc, getFormatFont(), width, themeFor(printing), subtitle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final HTMLDocument createDocument(boolean printing) throws IOException, BadLocationException {
        HTMLDocument doc = (HTMLDocument)getEditorKit().createDefaultDocument();
        StringReader reader = new StringReader(renderedHtml);
        getEditorKit().read(reader, doc, 0);
        
        applyStyles(doc.getStyleSheet(), printing);
        
        return doc;
    }

    public Font getFormatFont() {
		if (formatFont != null) {
			return formatFont;
		} else {
			return getFont();
		}
	}

    /**
     * @return  "print" in case of print job
     */
    public final String themeFor(boolean printing) {
    	if (printing) {
        	return "print";
        } else {
        	return themeKey;
        }
    }
    
    public final void openInBrowser() {
    	if (sourceHtml == null) {
    		return;
    	}
        // Runs on a new thread so the UI is not blocked. The file name is "gen" plus a random long
        // plus ".html" in java.io.tmpdir, written as UTF-8.
        new Thread() {
        	public final void run() {
	        	try {
	                // generate
	                String tempFile = System.getProperty("java.io.tmpdir");
	                Random rand = new Random();
	                String fName = tempFile + File.separatorChar + "gen" + rand.nextLong() + ".html";
	                
	                // Converts from sourceHtml, not renderedHtml, using the pane's current
	                // colours.
	                ExtHtmlParser parser = new ExtHtmlParser(sourceHtml, formatFont != null ? formatFont : getFont(), getForeground(), getBackground(), false, null);
	                parser.parse4();
	                
	                IOHelpers.writeBytesToFile(fName, parser.getText().getBytes("UTF-8"));
	                
	                File file = new File(fName);

	                LiveChartState.getInstance().getLcPadContainer().openBrowserWindow(file.toURI().toURL().toString());
	            } catch (Exception e) {
	        		logger.error("Error while displaying content in browser window", e);
	            }
        	}
        }.start();
    }

	/**
	 * Converts the source html using the given colors.
	 */
	public final String exportHtml(Color fg, Color bg, boolean httpContext) {
		// Returns null both when there is no source and when conversion fails.
		if (sourceHtml == null) {
    		return null;
    	}
		
		try {
			ExtHtmlParser parser = new ExtHtmlParser(sourceHtml, formatFont != null ? formatFont : getFont() , fg, bg, httpContext);
			
            parser.parse4();
            
            return parser.getText();
        } catch (Exception e) {
    		logger.error("", e);
        }
		
		return null;
	}

    public boolean isParseHtml() {
        return parseHtml;
    }

    public void setParseHtml(boolean parseHtml) {
        this.parseHtml = parseHtml;
    }

    public String[] getIgnoredImages() {
        return ignoredImages;
    }

    public void setIgnoredImages(String[] ignoredImages) {
        this.ignoredImages = ignoredImages;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public Font getPreFont() {
        return preFont;
    }

    public void setPreFont(Font preFont) {
        this.preFont = preFont;
    }

    /**
     * Prints the document titled with the label, in printer-friendly colours when asked.
     */
    public final void printWithLabel(boolean printerFriendly, String label) {
        // The flag stays set after printing and affects later print calls.
        setPrinterFriendly(printerFriendly);
        printDocument(label);
    }

    public final void viewSource() {
        HtmlSourceViewer viewer = new HtmlSourceViewer(this, false, sourceHtml);
        viewer.setVisible(true);
        
        GuiUtil.centerComponentOn(viewer, GuiUtil.getVisibleAncestorWindow(this));
    }

    public final void viewRenderedSource() {
        HtmlSourceViewer viewer = new HtmlSourceViewer(this, true, renderedHtml);
        viewer.setVisible(true);
        
        GuiUtil.centerComponentOn(viewer, GuiUtil.getVisibleAncestorWindow(this));
    }

    // ---------------------------------------------------------- Public/PrintFriendlyComponent

    public void setPrinterFriendly(boolean printerFriendly) {
        this.printerFriendly = printerFriendly;
    }

    public boolean isPrinterFriendly() {
        return printerFriendly;
    }

    // -------------------------------------------------------------------------------------------
    
    public void print(Graphics g) {
        Color oldBgColor = getBackground();
        
        // setPageStyle must run before the kit is set to "print". It calls applyTheme, which
        // resets the kit theme to themeKey and would otherwise undo the print theme.
        if (printerFriendly) {
            // Always use white background in case of printing  
            setBackground(PrintUtils.white);

            setPageStyle(true);

            editorKit.setTheme("print");
            editorKit.setBgColor("#FFFFFF");
            editorKit.setLoadSynchronously(true);
        }                        
        try {
            super.print(g);                
        } catch (Exception e) {
            // Print failures are printed and swallowed. The finally block still restores the
            // screen state.
            e.printStackTrace();
        } finally {
            if (printerFriendly) {
                // The background is restored before setPageStyle, because applyTheme inside it
                // copies the background colour into the kit.
                setBackground(oldBgColor);
                
                setPageStyle(false);

                editorKit.setTheme(themeKey);
                editorKit.setBgColor(CommonUtils.colorToHex(getBackground()));
                editorKit.setLoadSynchronously(false);
            }
        }
    }
        
    // ------------------------------------------------------------- properties 

    public void setAdditionalCssProvider(AdditionalCssProvider cssProvider) {
        this.cssProvider = cssProvider;
    }
    
    public static void clearImageCache() {
        imageCache.clear();
    }

    // ----------------------------------------------------------------- HtmlCommandExecutor

    public final ContentProvider getContentProvider(String href) {
        // Returns null for an href that has no provider.
        return (ContentProvider)contentProviders.get(href);
    }
}
