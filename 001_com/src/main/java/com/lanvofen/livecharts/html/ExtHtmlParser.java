package com.lanvofen.livecharts.html;

import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.livecharts.utils.ThemesUtil;
import com.lanvofen.util.common.CommonUtils;

import java.awt.Color;
import java.awt.Font;
import java.util.Enumeration;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;

/**
 * Change the parser to reference images instead of embedding them in the HTML.
 */
public final class ExtHtmlParser extends HtmlParser {

    /**
     * Sets head styles and resolves img sources when the HTML is rewritten.
     */
    private Font font;
    private Color textColor;
    private Color backgroundColor;
    private boolean printerFriendly;
    private String media;

    /**
     * General constructor.
     *
     * @param rawHtml           Raw html string
     * @param font              Font to be used in html
     * @param textColor         Text color
     * @param backgroundColor   Background color
     * @param printerFriendly   Flag to indicate if printer friendly rendering is needed
     * @param media             Media type
     */
    public ExtHtmlParser(String rawHtml, Font font, Color textColor, Color backgroundColor, boolean printerFriendly, String media) {
        // The base font size is reduced by 3. The same reduced size is written into the body and
        // td style at line 466.
        super(rawHtml, null, font.getSize() - 3);
        this.baseUrl = LiveChartState.getInstance().getParameter("PARAM_WEB_SERVER");
        this.font = font;
        this.textColor = textColor;
        this.backgroundColor = backgroundColor;
        this.printerFriendly = printerFriendly;
        this.media = media;
    }

    /**
     * HTML parsing constructor
     * @param rawHtml           Raw html string
     * @param font              Font to be used in html
     * @param textColor         Text color
     * @param backgroundColor   Background color
     * @param printerFriendly   Flag to indicate if printer friendly rendering is needed
     */
    public ExtHtmlParser(String rawHtml, Font font, Color textColor, Color backgroundColor, boolean printerFriendly) {
        this(rawHtml, font, textColor, backgroundColor, printerFriendly, "print");
    }

    /**
     * Emits the head tag with the theme style sheet and font/color styles, and img tags with
     * resolved src addresses. Other tags are handled by the parent parser.
     *
     * @param tag   The tag that should be started now.
     * @param attrs A complete list of the tag's attributes.
     */
    @Override
    protected final void emitTag(HTML.Tag tag, MutableAttributeSet attrs) {
        String serverAddress = LiveChartState.getInstance().getParameter("PARAM_WEB_SERVER");
        String theme = printerFriendly ? "print" : ThemesUtil.getCurrentConvertedTheme();
        // Printer-friendly mode forces a white background and black text. The same color string
        // also replaces {bgcolor} in image sources.
        String mediaStr = "", bgColorStr = GuiUtil.toHexString(printerFriendly ? Color.WHITE : backgroundColor);
        // The media attribute is written only when media is non-empty. The shorter constructor
        // passes "print".
        if (!CommonUtils.isEmpty(media)) mediaStr = " media=\"" + media + "\"";
        // The head is rebuilt entirely and its original attributes are dropped. The server address
        // is joined directly to "common/css/", so it must end with a separator. For example, theme
        // "print" gives ...common/css/print.css.
        if (tag == HTML.Tag.HEAD) {
            output.append("<head>\n");
            output.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"").append(serverAddress)
                    .append("common/css/").append(theme).append(".css\"").append(mediaStr).append("/>\n");
            output.append("<style type=\"text/css\"").append(mediaStr).append(">\n");
            output.append("body,td { font-family:").append(font.getFamily())
                    .append(";font-size:").append(font.getSize() - 3)
                    .append("pt;color: #")
                    .append(GuiUtil.toHexString(printerFriendly ? Color.BLACK : textColor))
                    .append("; background-color: #")
                    .append(bgColorStr)
                    .append("; }\n");
            output.append("</style>\n");
        } else if (tag == HTML.Tag.IMG) {
            StringBuilder imageImgBuffer = new StringBuilder("<img");
            Enumeration e = attrs.getAttributeNames();
            while (e.hasMoreElements()) {
                Object o = e.nextElement();
                String attributeName = o.toString();
                String attributeValue = attrs.getAttribute(o).toString();
                if (attributeName.equalsIgnoreCase("src")) {
                    // Spaces are encoded before the placeholders are replaced, so spaces inside
                    // the substituted values stay as they are.
                    String tmpVal = attributeValue.replaceAll(" ", "%20");
                    tmpVal = tmpVal.replaceAll("\\{theme\\}", theme);
                    tmpVal = tmpVal.replaceAll("\\{bgcolor\\}", bgColorStr);

                    // For example, "resource:icons/a.gif" becomes the server address followed by
                    // "common/res/icons/a.gif".
                    if (tmpVal.startsWith("resource:")) {
                        attributeValue = serverAddress + "common/res/" + tmpVal.substring(tmpVal.indexOf(':') + 1);
                    } else if (tmpVal.indexOf("extlinks?") != -1) {
                        // The cache lookup may fetch over the network and may wait for another
                        // thread's fetch of the same link.
                        attributeValue = ExtlinksCache.getTargetUrl(tmpVal);
                    } else {
                        attributeValue = tmpVal;
                    }
                    imageImgBuffer.append(" ").append(attributeName).append("=\"").append(attributeValue).append("\"");
                } else {
                    imageImgBuffer.append(" ").append(attributeName).append("=\"").append(attributeValue).append("\"");
                }
            }
            imageImgBuffer.append(">");
            output.append(imageImgBuffer);
            lastWasBreak = false;
        } else {
            super.emitTag(tag, attrs);
        }
    }

    /**
     * @return flag that indicates if we render html as printer friendly
     */
	public final boolean isPrinterFriendly() {
		return printerFriendly;
	}

	/**
     * Sets flag that tells if we render html as printer friendly
     * @param printerFriendly flag that indicates if we render html as printer friendly
     */
	public final void setPrinterFriendly(boolean printerFriendly) {
		this.printerFriendly = printerFriendly;
	}

}
