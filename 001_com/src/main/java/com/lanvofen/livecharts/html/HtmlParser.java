/*
 * Rewrites an HTML string into normalised HTML. It runs the Swing parser over the source and
 * re-emits tags and text from the callback methods into output. parse4 must run first: it resets
 * output and lastWasBreak, escapes certain ampersands in the source, then parses. getText and
 * isFontSizeAdjusted are read afterwards. Text is re-escaped and P, DIV and STYLE collapse into
 * single break markers; images can be dropped by src substring, and relative FONT sizes become
 * absolute point sizes. The lastWasBreak and inPre flags are shared across all handlers so breaks
 * are not doubled and become <br> inside pre.
 */
package com.lanvofen.livecharts.html;

import com.lanvofen.util.JVMProperties;

import java.io.IOException;
import java.io.StringReader;
import java.util.Enumeration;

import javax.swing.text.MutableAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.parser.ParserDelegator;

public class HtmlParser extends HTMLEditorKit.ParserCallback {
    /**
     * Pairs of entries: an entity name at an even index, its replacement at the next index. Only
     * "apos" is turned back into a character; any other '&' in text becomes "&amp;".
     */
    private static final String[] entityPairs = new String[] {
        "apos", "'"
    };
    
    protected StringBuilder output;
    /**
     * True right after a break-like output (<p>, <br>, <body>). While true, another P, DIV or
     * STYLE adds no marker.
     */
    protected boolean lastWasBreak;
    private String source;
    
    protected String baseUrl;
    
    /**
     * Point size that a relative FONT size such as "+2" is added to.
     */
    private int baseFontSize;
    private boolean fontSizeAdjusted = false;
    private boolean inPre = false;
    
    /**
     * Substrings matched against img src values; an image whose src contains any of them is left
     * out.
     */
    private String[] ignoredImages;
    
    public HtmlParser(String source, String baseUrl, int baseFontSize) {
        this.source = source;
        this.baseUrl = baseUrl;
        this.baseFontSize = baseFontSize;
    }

    public HtmlParser(String source, String baseUrl, int baseFontSize, String[] ignoredImages) {
        this.source = source;
        this.baseUrl = baseUrl;
        this.baseFontSize = baseFontSize;
        this.ignoredImages = ignoredImages;
    }
    
    public final void parse4() throws IOException {
        output = new StringBuilder();
        StringReader reader;
        lastWasBreak = false;
        
        // Must run before the reader is created, because the reader is built from the rewritten
        // source.
        escapeAmpersands();
        
        reader = new StringReader(source);
        
        ParserDelegator delegator = new ParserDelegator();
        
        // the third parameter is TRUE to ignore charset directive
        delegator.parse(reader, this, true);
    }

    /**
     * An '&' followed by a newline within three chars is replaced by "&amp;amp;". Example: "a&\n"
     * becomes "a&amp;amp;\n". An '&' with no newline after it, or with one four or more chars on,
     * is left alone. After a replacement the same index is found again, but the newline is now far
     * enough away, so the loop moves on.
     */
    private void escapeAmpersands() {
        int index = 0;

        StringBuilder sb = new StringBuilder(source);
        
        while ((index = sb.indexOf("&", index)) != -1) {
            int newLine = sb.indexOf("\n", index);

            if (newLine == -1 || newLine - index >= 4) {
                index++;
            } else {
                sb.replace(index, index + 1, "&amp;amp;");
            }
        }
        
        source = sb.toString();
    }

    public void handleText(char[] data, int pos) {
        // An empty chunk returns early, so it does not clear lastWasBreak.
        if (data.length <= 0) {
        	return;
        }
        
        // A leading '>' in a chunk is skipped: ">abc" is emitted as "abc".
        int startIdx = (data[0] == '>') ? 1 : 0;
        
        for (int i = startIdx; i < data.length; i++) {
            char c = data[i];
            
            if (c == '\"') {
                output.append("&quot;");
            } else if (c == '&') {
                boolean found = false;
                for (int j = 0; j < entityPairs.length; j +=2) {
                    String entity = entityPairs[j];
                    int len = entity.length();
                    // Requires len more chars after the '&'. Example: "&apos;" has length 6; at
                    // i=0 with len 4 the test 0 < 2 passes. "apos" matches and "'" is appended, i
                    // becomes 4, data[5] is ';' so i becomes 5, and the chunk ends.
                    if (i < data.length - len) {
                        if (entity.equals(new String(data, i + 1, len))) {
                            output.append(entityPairs[j + 1]);
                            i += len;
                            // skip the semicolon
                            if (i + 1 < data.length && data[i + 1] == ';') {
                                i++;
                            }
                            
                            found = true;
                            
                            break;
                        }
                    }
                }
                
                if (!found) {
                    output.append("&amp;");
                }
            } else if (c == '<') {
                output.append("&lt;");
            } else if (c == '>') {
                output.append("&gt;");
            } else {
                // Chars at 160 and above are written as numeric references. Example: 'é' (233)
                // becomes "&#233;".
                int bc = 0xffff & c;
                if (bc < 160) {
                    output.append(c);
                } else {
                    output.append("&#");
                    Integer ci = new Integer(bc);
                    output.append(ci.toString());
                    output.append(';');
                }
            }                                
        }
        
        // Any non-empty text means the next P or DIV produces a marker again.
        lastWasBreak = false;
    }
    
    // Used for both simple and for start tags

    protected void emitTag(HTML.Tag t, MutableAttributeSet attributes) {
    	if (t == HTML.Tag.PRE) {
    		output.append("<pre>");
    		// inPre stays set until the PRE end tag. Nesting is not counted, so the first </pre>
    		// clears it.
    		inPre = true;

			return;
    	} else if (t == HTML.Tag.P || t == HTML.Tag.STYLE || t == HTML.Tag.DIV) {
    		if (!lastWasBreak) {
                if (inPre) {
                    output.append("<br>");
                } else {
                    output.append("<p>");
                }
                
                lastWasBreak = true;

    			return;
    		} else {
    			return;
    		}
    	} else if (t == HTML.Tag.IMG) {
            StringBuilder imgTag = new StringBuilder("<img");
            boolean okSource = false;
            
            Object widthAtt = null;
            Object heightAtt = null;
            
            for (Enumeration e = attributes.getAttributeNames(); e.hasMoreElements(); ) {
                Object attName = e.nextElement();
                
                String att = attName.toString();
                
                String value = attributes.getAttribute(attName).toString();
                if (att.equalsIgnoreCase("src")) {
                    okSource = true;
                    
                    if (ignoredImages != null) {
                        for (int i = 0, ii = ignoredImages.length; i < ii; i++) {
                            // Plain substring test: with ignoredImages {"spacer"}, a src of
                            // "img/spacer.gif" is dropped.
                            if (value.indexOf(ignoredImages[i]) != -1) {
                                okSource = false;
                                
                                break;
                            }
                        }
                    }
                    
                    if (okSource) {
                    	if (JVMProperties.javaVersion.compareTo("1.7") >= 0) {
                    		// re-escape attribute values on Java 1.7 and later
                            value = value.replaceAll(";=", "=").replaceAll("&", "&amp;");
                    	}
                        
                        // Spaces are encoded before the base is prefixed. With baseUrl "B", the
                        // src "/img/a b.png" becomes "B/img/a%20b.png".
                        value = value.replaceAll(" ", "%20");

                        if (value.startsWith("/")) {
                            value = baseUrl + value;
                        }
                        imgTag.append(" ").append(att).append("=\"").append(value).append("\"");                    	
                    }                    
                } else if (att.equalsIgnoreCase("width")) {
                    // Width and height are held back and appended together after the other
                    // attributes. If only one of them is present, it is dropped.
                    widthAtt = attName;
                } else if (att.equalsIgnoreCase("height")) {
                    heightAtt = attName;
                } else {
                    imgTag.append(" ").append(att).append("=\"").append(value).append("\"");
                }
            }

            // Without an accepted src the whole tag is discarded, other attributes included, and
            // lastWasBreak is left unchanged.
            if (okSource) {
                if (widthAtt != null && heightAtt != null) {
                    imgTag.append(" ").append(widthAtt).append("=\"").append(attributes.getAttribute(widthAtt)).append("\"");
                    imgTag.append(" ").append(heightAtt).append("=\"").append(attributes.getAttribute(heightAtt)).append("\"");
                }
                imgTag.append(">");
                output.append(imgTag);    
                lastWasBreak = false;
            }
            
            return;
        } else if (t == HTML.Tag.FONT) {
            output.append("<font");
            for (Enumeration e = attributes.getAttributeNames(); e.hasMoreElements(); ) {
                Object attName = e.nextElement();
                String value = attributes.getAttribute(attName).toString();
                String att = attName.toString();
                
                // Only signed sizes are converted. With baseFontSize 10, "+2" gives
                // "font-size:12pt" and "-1" gives "9pt". An unsigned size like "3", or an
                // unparsable one, is dropped silently.
                if (att.equals("size")) {
                    if (value.length() > 0) {
                        char ch = value.charAt(0);
                        
                        if (ch == '+' || ch == '-') {
                            if (ch == '+') {
                                value = value.substring(1);
                            }
                            try {
                                int delta = Integer.parseInt(value);
                                
                                output.append(" style=\"font-size:").append(baseFontSize + delta).append("pt\"");
                                // Tells the caller that the output depends on baseFontSize.
                                // HtmlViewerPane uses this to reparse when its font size changes.
                                fontSizeAdjusted = true;
                            } catch (Exception e1) {
                                ;
                            }    
                        }
                    }
                } else if (!att.equals("style")) {
                    output.append(" ").append(attName).append("=\"").append(value).append("\"");    
                } 
            }
            // FONT leaves lastWasBreak unchanged, so it does not count as text.
            output.append(">");
            
            return;
        } else if (t == HTML.Tag.BODY) {
            output.append("<body>");
            // Counting body as a break stops a leading paragraph from emitting an empty marker.
            lastWasBreak = true;

            return;
        } else if (t == HTML.Tag.BR) {
            output.append("<br>");    
            lastWasBreak = true;

            return;
        } else {
            output.append("<" + t);
            for (Enumeration e = attributes.getAttributeNames(); e.hasMoreElements(); ) {
                Object attName = e.nextElement();
                String att = attName.toString();
                // The parser's _implied_ marker and all style attributes are left out of
                // re-emitted tags.
                if (!att.equals("_implied_") && !att.equals("style")) {
                    String value = attributes.getAttribute(attName).toString();
                    if (JVMProperties.javaVersion.compareTo("1.7") >= 0) {
                    	// re-escape attribute values on Java 1.7 and later
                        value = value.replaceAll(";=", "=").replaceAll("&", "&amp;");
                    }

                    output.append(" ").append(att).append("=\"").append(value).append("\"");    
                }
            }
            output.append(">");
            
            lastWasBreak = false;
        }
    }    
    
    public void handleSimpleTag(HTML.Tag t, MutableAttributeSet attributes, int pos) {
        emitTag(t, attributes);    
    }
    
    public void handleStartTag(HTML.Tag t, MutableAttributeSet attributes, int pos) {
        emitTag(t, attributes);
    }
    
    public void handleEndTag(HTML.Tag t, int pos) {
    	// A </p> behaves like an opening P, giving one marker unless a break was just emitted.
    	// STYLE and DIV end tags emit nothing; all other end tags are copied.
    	if (t == HTML.Tag.PRE) {
    		output.append("</pre>");
    		inPre = false;
    	} else if (t == HTML.Tag.P) {
            if (!lastWasBreak) {
                if (inPre) {
                    output.append("<br>");
                } else {
                    output.append("<p>");
                }
                lastWasBreak = true;
    		} 
    	} else if (t != HTML.Tag.STYLE && t != HTML.Tag.DIV) {
	        output.append("</" + t + ">");
	        lastWasBreak = false;
    	} 
    }
    
    /**
     * Line-end strings reported by the parser are appended unchanged.
     */
    public void handleEndOfLineString(String s) {
        output.append(s);
    }
    
    public String getText() {
        return output.toString();
    }    

    /**
     * Never reset by parse4, so on a reused parser it stays true once any relative size was
     * converted.
     */
    public boolean isFontSizeAdjusted() {
        return fontSizeAdjusted;
    }
}
