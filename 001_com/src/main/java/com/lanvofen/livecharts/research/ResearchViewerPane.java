/*
 * Displays a research template and turns hyperlink events into actions. On hover it sets a
 * tooltip, taken from the anchor's title or chosen by the link's prefix, and on exit it clears the
 * tooltip. On click it dispatches by prefix: setProps, setSymbol, setResearch and symbolLink each
 * have a handler, and anything else opens in a browser window. When a research pad is attached,
 * symbol and navigation changes go through the pad; otherwise the pane updates its inherited
 * templateData and template itself. Item names and navigation paths are looked up in the shared
 * research manager's tree model.
 */
package com.lanvofen.livecharts.research;

import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.template.TemplateViewerPane;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.util.common.CommonUtils;

import java.awt.Point;
import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.html.HTML;

/**
 * Widget for showing a research template within a research pad.  Handles all
 * links within the template, such as javascript and other custom links.
 *
 * <p>The javascript calls are setSymbol:&lt;ticker&gt;, setResearch:&lt;nodeId&gt;, and
 * setProps:&lt;key1&gt;:&lt;value1&gt;:&lt;key2&gt;:&lt;value2&gt;...
 */
public final class ResearchViewerPane extends TemplateViewerPane {
    /**
     * Shared singleton fetched once, when the class loads; it turns item ids into display names
     * for tooltips and into navigation paths for clicks.
     */
    private static final ResearchManager researchManager = ResearchManager.getInstance();

    /**
     * May be null; the click handlers then update templateData and the template themselves instead
     * of delegating to the pad.
     */
    private ResearchPad researchPad;
    /**
     * Starts true and is read only by getPDFSymbol and isSymbolable.
     */
    private boolean symbolable = true;

    /**
     * Create a new research viewer pane, which is associated to the given
     * research pad.
     *
     * @param researchPad the ResearchPad that contains this viewer.
     */
    public ResearchViewerPane(ResearchPad researchPad) {
        this.researchPad = researchPad;
    }

    /**
     * {@inheritDoc}
     *
     * @see TemplateViewerPane#hyperlinkUpdate(javax.swing.event.HyperlinkEvent)
     */
    @Override
    public final void hyperlinkUpdate(HyperlinkEvent he) {
        // On hover, an anchor's title attribute takes precedence, and only anchors without one
        // fall through to the prefix-based tooltips.
        if (he.getEventType() == HyperlinkEvent.EventType.ENTERED) {
            Element el = he.getSourceElement();
            AttributeSet attSet = el.getAttributes();

            SimpleAttributeSet elAtts = (SimpleAttributeSet) attSet.getAttribute(HTML.Tag.A);
            // A title that is defined but empty sets no tooltip and also skips the prefix cases.
            if (elAtts != null && elAtts.isDefined(HTML.Attribute.TITLE)) {
                String title = (String) elAtts.getAttribute(HTML.Attribute.TITLE);
                if (!CommonUtils.isEmpty(title)) {
                    setToolTipText(title);
                }
            }
            else {
                String desc = he.getDescription();

                // handle tooltips
                // handle ".setResearch()" tooltips
                if (desc.startsWith("setResearch:")) {
                    // For "setResearch:42?symbol=IBM" this keeps "42"; the part after '?' is
                    // dropped before the lookup.
                    int pos = desc.indexOf(":") + 1;
                    String itemId = desc.substring(pos).split("\\?")[0];

                    // look up the research item
                    ResearchItem researchItem = researchManager.getResearchTreeModel().getItemById(itemId);
                    // An unknown id leaves whatever tooltip was already showing.
                    if (researchItem != null) {
                        String toolTip = languageManager.format3("common.openx", new Object[] {researchItem.getName()});
                        setToolTipText(toolTip);
                    }
                }
                else if (desc.startsWith("symbolLink:")) { //  handle symbolLink javascript calls
                    // The label comes from the inherited actionInfo, not from the id in the link.
                    if (actionInfo != null) {
                        setToolTipText(actionInfo.getLabel());
                    }
                }
                else if (desc.startsWith("setSymbol:")) { // handle setSymbol calls
                    String toolTip = languageManager.getText("comp.research.pd.openinpage");
                    setToolTipText(toolTip);
                }
                else if (desc.startsWith("http")) { // handle standard URLs
                    String toolTip = languageManager.format3("common.openx", new Object[] {desc});
                    setToolTipText(toolTip);
                }
            }
        }
        else if (he.getEventType() == HyperlinkEvent.EventType.EXITED) {
            setToolTipText(null);
        }
        else if (he.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
            String desc = he.getDescription();

            if (desc.startsWith("setProps:")) { // set properties javascript call
                // Example: "setProps:a:1:symbol:IBM" splits into five parts, giving the pairs
                // (a,1) and (symbol,IBM); keys and values cannot contain ':'.
                String[] params = desc.split(":");

                // create props map
                Map props = new HashMap();
                // Walks the key/value pairs from index 1; end is length-1, so a trailing key with
                // no value is ignored.
                for (int i=1, end=params.length-1; i<end; i+=2) {
                    String key = params[i];
                    // The symbol key is not stored as a property: it updates the pad without
                    // loading and also sets the local templateData.
                    if (key.equals("symbol")) {
                        String symbol = params[i+1];
                        if (researchPad != null) {
                            researchPad.updateSymbol(symbol, false);
                        }
                        templateData.setSymbol(symbol);
                    }
                    else {
                        props.put(key, params[i+1]);
                    }
                }

                // set props, keeping the scroll position
                final Point originalPosition = scroller.getViewport().getViewPosition();
                setProperties(props);
                // Deferred with invokeLater, so it runs after the events already pending on the
                // Swing queue; it moves the viewport only if the position changed.
                SwingUtilities.invokeLater(new Runnable() {
                    public final void run() {
                        Point currentPosition = scroller.getViewport().getViewPosition();
                        if (!currentPosition.equals(originalPosition)) {
                            scroller.getViewport().setViewPosition(originalPosition);
                        }
                    }
                });
            }

            else if (desc.startsWith("setSymbol:")) { // setSymbol javascript call
                // Everything after the first colon is the symbol, with no '?' stripping, so
                // "setSymbol:IBM" gives "IBM".
                int pos = desc.indexOf(":") + 1;
                String symbol = desc.substring(pos);
                // Without a pad, the pane sets its own symbol and re-applies its theme; with a
                // pad, the pad handles the change.
                if (researchPad == null) {
                    templateData.setSymbol(symbol);
                    applyTheme();
                }
                else {
                    researchPad.setSymbol(symbol);
                }
            }

            else if (desc.startsWith("setResearch:")) {
                int pos = desc.indexOf(":") + 1;
                String tail = desc.substring(pos);
                String[] params = tail.split("\\?");

                // get the research node id
                String itemId = params[0];
                // The path is resolved before any options are parsed; when it is null, the
                // not-entitled message is shown and the click does nothing more.
                String nodeId = researchManager.getResearchTreeModel().getPathById(params[0]);
                if (nodeId == null) {
                    GuiUtil.showInfoDialog(GuiUtil.getVisibleAncestorWindow(ResearchViewerPane.this),
                            languageManager.getText("comp.research.notentitled"));
                    return;
                }

                // pull the props and look for symbol
                String symbol = null;
                // Options follow '?' as ampersand-separated key=value pairs;
                // "symbol=IBM&view=a%20b" yields symbol "IBM" and view mapped to the URL-decoded
                // "a%20b".
                String options = (params.length > 1) ? params[1] : null;
                Map optionsMap = new HashMap();
                if (options != null) {
                    String[] useOptions = options.split("&");
                    for (int i=0, size=useOptions.length; i<size; i++) {
                        String option = useOptions[i];
                        String[] items = option.split("=");
                        // A pair with no '=' or an empty value splits into one part and is
                        // skipped; for "k=a=b" only "a" is kept.
                        if (items.length > 1) {
                            String key = items[0];
                            String value = CommonUtils.urlDecode(items[1]);
                            if (key.equals("symbol")) {
                                symbol = value;
                            }
                            else {
                                optionsMap.put(key, value);
                            }
                        }
                    }
                }

                // set symbol and template
                if (researchPad != null) {
                    // The pad receives the resolved path, not the raw id, and symbol may still be
                    // null here.
                    researchPad.navigateTo(symbol, nodeId);
                }
                else {
                    // Without a pad, a missing symbol falls back to the current one, and the
                    // template is set by the raw item id.
                    if (symbol == null) {
                        symbol = templateData.getSymbol();
                    }
                    setTemplate(itemId, symbol, null);
                }

                // set properties
                if (optionsMap.size() > 0) {
                    setProperties(optionsMap);
                }
            }

            // handle .symbolLink() javascript calls
            else if (desc.startsWith("symbolLink:")) {
                // Everything after the first colon is passed on as the link id.
                int pos = desc.indexOf(":") + 1;
                String id = desc.substring(pos);
                handleSymbolLink(id);
            }

            else {
                // handle standard urls
                LiveChartState.getInstance().getLcPadContainer().openBrowserWindow(desc);
            }
        }
    }

    /**
     * {@inheritDoc}
     *
     * @see TemplateViewerPane#getPDFSymbol()
     */
    @Override
    protected final String getPDFSymbol() {
        // Null when the pane is not symbolable; otherwise the symbol currently held in
        // templateData.
        return (symbolable) ? templateData.getSymbol() : null;
    }

    @Override
    protected final String getPDFPageName() {
        return researchPad.getSelectedNodeName();
    }

    /**
     * Set the symbol on the research pad.
     *
     * @param symbol  the new symbol
     * @param doLoad  whether or not to load the symbol
     */
    @Override
    public final void setSymbolAndRefresh(String symbol, boolean doLoad) {
        researchPad.updateSymbol(symbol, doLoad);
    }

    /**
     * Determine if this viewer shows a symbolable template.
     *
     * @return true if the template is symbolable, false otherwise
     */
    public final boolean isSymbolable() {
        return symbolable;
    }
}
