/*
 * Displays an HTML page rendered from a template for a symbol and reacts to the links in it. A
 * template name plus TemplateData (symbol, properties, parameters) go to
 * TemplateManager.createProvider; the provider renders the HTML that becomes the pane's text, and,
 * as a registered listener, triggers onProviderChanged to re-render. The updatesEnabled flag gates
 * applyTheme, which renders only while the flag is false; enableUpdates sets it false, and
 * disableUpdates sets it true and releases the provider. Link clicks change properties or the
 * symbol and re-render, or are routed by symbolAction; exportPdf converts the current HTML to a
 * PDF on a background thread.
 */
package com.lanvofen.livecharts.template;

import com.lanvofen.livecharts.applets.LCPadRepository;
import com.lanvofen.livecharts.applets.LinkGroup;
import com.lanvofen.livecharts.applets.PadUtils;
import com.lanvofen.livecharts.common.LCFileChooser;
import com.lanvofen.livecharts.common.LCScrollPane;
import com.lanvofen.livecharts.html.Html2PDFRequest;
import com.lanvofen.livecharts.html.HtmlViewerPane;
import com.lanvofen.livecharts.research.ResearchCurrentPageActionInfo;
import com.lanvofen.livecharts.research.template.ModelProvider;
import com.lanvofen.livecharts.research.template.ModelProviderListener;
import com.lanvofen.livecharts.research.template.TemplateAndModelProvider;
import com.lanvofen.livecharts.research.template.TemplateData;
import com.lanvofen.livecharts.research.template.TemplateManager;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.utils.ExtensionFileFilter;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.logging.Logger;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.i18n.LanguageManager;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.Point;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.AttributeSet;
import javax.swing.text.Element;
import javax.swing.text.Highlighter;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;

public class TemplateViewerPane extends HtmlViewerPane implements ModelProviderListener {

    private final static Logger logger = Logger.getLogger(TemplateViewerPane.class);

    protected static final LanguageManager languageManager = LanguageManager.getInstance();

    private static TemplateManager templateManager = TemplateManager.getInstance();

    /**
     * Null until a template is set; while null, applyTheme and loadTemplate render nothing.
     */
    protected String templateName;

    /**
     * Carries symbol, properties and parameters into every provider created here; link handling
     * edits it in place.
     */
    protected TemplateData templateData = new TemplateData();

    protected LCScrollPane scroller;

    /**
     * Current provider; each replacement releases the previous one, and it is null after
     * releaseProvider, disableUpdates or the start of loadTemplate.
     */
    private TemplateAndModelProvider modelProvider;

    /**
     * Starts true, so applyTheme renders nothing until enableUpdates sets it false.
     */
    protected boolean updatesEnabled = true;

    private boolean selectCopyEnabled;

    /**
     * Kept so setSelectCopyEnabled can put the normal highlighter back; the constructor leaves the
     * pane with a null highlighter.
     */
    private Highlighter savedHighlighter;

    private boolean printerFriendlyPDF = false;

    /**
     * Holds openInPage, link or a pad id; handleSymbolLink dispatches on it, and setSymbolAction
     * keeps actionInfo in step.
     */
    private String symbolAction = "openInPage";

    protected PadUtils.ActionInfo actionInfo = new ResearchCurrentPageActionInfo();

    /**
     * Built on the first setSymbolAction call and reused afterwards.
     */
    private Map actionInfoMap;

    public TemplateViewerPane() {

        try {
            // Set the base url of the document
            HTMLDocument document = (HTMLDocument) getDocument();
            LiveChartState state = LiveChartState.getInstance();
            // A base URL lets relative image and link URLs in the rendered HTML resolve; if
            // building it fails, the error is only logged and the document keeps its default base.
            URL url = new URL(state.getParameter("PARAM_WEB_SERVER"));
            document.setBase(url);
        } catch (Exception e) {
            logger.error("Error setting document base");
        }

        // Save the highlighter to allow selection of text
        savedHighlighter = getHighlighter();

        // Start with no highlighter
        setHighlighter(null);
    }

    public final void setTemplate(String template, String symbol, String params) {
        setTemplateWithProperties(template, symbol, params, null);
    }

    public final void setTemplateWithProperties(String template, String symbol, String params, Map properties) {
        this.templateName = template;

        // Setup template data for apply operations
        templateData.setSymbol(symbol);
        templateData.setProperties(properties);
        templateData.setTemplateParams(params);

        // Rendering happens only while updatesEnabled is false; otherwise the stored data waits
        // for a later enableUpdates or applyTheme.
        if (! updatesEnabled) {
            // Do the apply
            applyTheme();

            // Start at the top of the page
            setCaretPosition(0);
        }
    }

    /**
     * Replaces the whole property map, then re-renders under the same updatesEnabled rule;
     * property links in hyperlinkUpdate come through here.
     */
    public void setProperties(Map props) {
        templateData.setProperties(props);

        if (!updatesEnabled) {
            applyTheme();
        }
    }

    public final void applyTheme() {
        // The previous provider is released only after the new one has rendered and its text is
        // set.
        TemplateAndModelProvider oldProvider = modelProvider;

        if (templateName != null && ! updatesEnabled)
        {
            // A fresh provider is created from the current template data each time, so symbol or
            // property edits made since the last render take effect.
            modelProvider = TemplateManager.createProvider(templateName, templateData);

            modelProvider.addListener(this);

            // Render the content
            String content = modelProvider.render();

            // Set text
            setText(content);
        }

        // Release the old provider
        if (oldProvider != null) {
            oldProvider.release();
        }
    }

    public final void reloadTemplate() {
        loadTemplate(true);
    }

    /**
     * Unlike applyTheme, this renders regardless of updatesEnabled, marks the new provider for
     * reload, and releases the old provider before creating the new one.
     */
    public final void loadTemplate(boolean clearImageCache) {

        // Clean up old provider
        if (modelProvider != null) {
            modelProvider.release();
            modelProvider = null;
        }

        if (templateName != null)
        {
            modelProvider = TemplateManager.createProvider(templateName, templateData);

            modelProvider.addListener(this);

            modelProvider.setReload(true);

            if (clearImageCache) {
                // reloadTemplate passes true, so cached images are fetched again.
                clearImageCache();
            }

            // Set text
            setText(modelProvider.render());
        }

        // The caret moves to the top even when no template is set.
        setCaretPosition(0);
    }

    /**
     * Listener callback: re-renders from the current provider and puts the caret back at its old
     * offset, so the view does not jump to the top.
     */
    public final void onProviderChanged(ModelProvider provider)
    {
        // Save current position
        int pos = getCaretPosition();

        // Render the content
        String content = modelProvider.render();

        // Set text
        setText(content);

        // Restore position
        setCaretPosition(pos);
    }

    public final void releaseProvider() {
        if (modelProvider != null) {
            modelProvider.release();
            modelProvider = null;
        }
    }

    /**
     * Setting the flag true stops applyTheme from rendering, and the current provider is released.
     */
    public final void disableUpdates() {
        updatesEnabled = true;
        if (modelProvider != null) {
            modelProvider.release();
            modelProvider = null;
        }
    }

    /**
     * Clearing the flag is what lets applyTheme render; the caret then moves to the top.
     */
    public final void enableUpdates() {
        updatesEnabled = false;
        applyTheme();
        setCaretPosition(0);
    }

    public void hyperlinkUpdate(HyperlinkEvent hyperlinkEvent)
    {
        // On hover, an anchor's own title attribute becomes the tooltip; without one, symbolLink
        // and setSymbol links get a generated tooltip and other links set none.
        if (hyperlinkEvent.getEventType() == HyperlinkEvent.EventType.ENTERED) {
            Element element = hyperlinkEvent.getSourceElement();
            AttributeSet attributes = element.getAttributes();
            SimpleAttributeSet anchor = (SimpleAttributeSet)attributes.getAttribute(HTML.Tag.A);

            if (anchor == null || !anchor.isDefined(HTML.Attribute.TITLE)) {
                String desc = hyperlinkEvent.getDescription();
                if (desc.startsWith("symbolLink:")) {
                    if (actionInfo != null) {
                        // actionInfo is null when setSymbolAction was given an id not in the
                        // action map, and then no tooltip is set.
                        setToolTipText(actionInfo.getLabel());
                    }
                } else if (desc.startsWith("setSymbol:"))
                {
                    setToolTipText(getSymbolLinkTooltip());
                }

                return;
            }

            String title = (String) anchor.getAttribute(HTML.Attribute.TITLE);
            if (!CommonUtils.isEmpty((Object) title)) {
                setToolTipText(title);
            }
        }
        else if (hyperlinkEvent.getEventType() == HyperlinkEvent.EventType.EXITED)
        {
            setToolTipText(null);
        }
        else if (hyperlinkEvent.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
        {

            String url = hyperlinkEvent.getDescription();

            // img: and setProps: links carry key:value pairs after the prefix; every colon splits,
            // so neither keys nor values can contain one.
            if (url.startsWith("img:") || url.startsWith("setProps:"))
            {
                String parts[] = url.split(":");

                Map map = new HashMap();

                // Pairs start at index 1 and stop before the last element: for setProps:a:1:b:2,
                // parts has length 5 and l is 4, giving a=1 at i=1 and b=2 at i=3; for
                // setProps:a:1:b the unpaired b is dropped.
                for(int i = 1, l = parts.length - 1; i < l; i += 2) {

                    // A symbol pair also stores the symbol without rendering; the render comes
                    // from setProperties below.
                    if (parts[i].equals("symbol")) {

                        String symbol = parts[i + 1];

                        setSymbolAndRefresh(symbol, false);
                        templateData.setSymbol(symbol);
                    }

                    map.put(parts[i], parts[i + 1]);
                }

                // Save the current position
                final Point savedPosition = scroller.getViewport().getViewPosition();

                setProperties(map);

                // Queued on the event thread so it runs after events already posted by the text
                // change, then puts the view back where it was.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        Point newPoint = scroller.getViewport().getViewPosition();

                        if (!newPoint.equals(savedPosition)) {
                            scroller.getViewport().setViewPosition(savedPosition);
                        }
                    }
                }
                );


            }
            else if (url.startsWith("setSymbol:"))
            {
                // Everything after the first colon is the symbol, and the page is always
                // re-rendered.
                setSymbolAndRefresh(url.substring(url.indexOf(":") + 1), true);
            }
            else if (url.startsWith("symbolLink:"))
            {
                // Everything after the first colon is the symbol, routed according to
                // symbolAction.
                handleSymbolLink(url.substring(url.indexOf(":") + 1));
            }
            else
            {
                // Any other link opens in a browser window.
                LiveChartState state = LiveChartState.getInstance();
                state.getLcPadContainer().openBrowserWindow(url);
            }
        }
    }

    public void setScroller(LCScrollPane scroller) {
        this.scroller = scroller;
    }


    public String getCurrentSymbol() {
        return templateData.getSymbol();
    }


    protected final void handleSymbolLink(String symbol)
    {
        // openInPage re-renders this pane for the symbol; link sends it to this component's link
        // group; any other value is treated as a pad id and, if registered, opens a new pad with
        // the symbol property set; otherwise nothing happens.
        if ("openInPage".equals(symbolAction)) {
            setSymbolAndRefresh(symbol, true);
            return;
        }

        LiveChartState state = LiveChartState.getInstance();

        if ("link".equals(symbolAction)) {
            state.linkSymbol(symbol, LinkGroup.getComponentGroup(this));
            return;
        }

        if (LCPadRepository.isRegistered(CommonUtils.toPadId(symbolAction))) {
            LCSessionProperties props = new LCSessionProperties();
            props.setProperty("symbol", symbol);
            state.getLcPadContainer().createPad(symbolAction, props, -1, null, null, true);
        }
    }


    /**
     * Copy, cut and caret dragging do nothing unless selection is enabled, matching the null
     * highlighter used in that state.
     */
    public void copy() {
        if (selectCopyEnabled) {
            super.copy();
        }
    }


    public void cut() {
        if (selectCopyEnabled) {
            super.cut();
        }
    }


    public void moveCaretPosition(int pos)
    {
        if (selectCopyEnabled) {
            super.moveCaretPosition(pos);
        }
    }

    /**
     * With reloadTemplate false this only stores the symbol, and the next render picks it up.
     */
    public void setSymbolAndRefresh(String symbol, boolean reloadTemplate)
    {
        templateData.setSymbol(symbol);

        if (reloadTemplate) {
            applyTheme();
        }
    }

    /**
     * Always calls applyTheme, which still renders only while updatesEnabled is false.
     */
    public final void setSymbolAndReload(String symbol)
    {
        templateData.setSymbol(symbol);
        applyTheme();
    }


    public String getSymbolLinkTooltip() {
        return languageManager.getText("comp.research.pd.openinpage");
    }


    public boolean isSelectCopyEnabled() {
        return selectCopyEnabled;
    }


    public void setSelectCopyEnabled(boolean selectCopyEnabled)
    {
        this.selectCopyEnabled = selectCopyEnabled;
        // Swaps the saved highlighter in or out so a selection is drawn only when enabled.
        setHighlighter(selectCopyEnabled ? savedHighlighter : null);
    }


    public boolean isPrinterFriendlyPDF() {
        return printerFriendlyPDF;
    }


    public void setPrinterFriendlyPDF(boolean printerFriendlyPDF) {
        this.printerFriendlyPDF = printerFriendlyPDF;
    }


    public final void exportPdf(boolean promptForFilename, boolean openWhenFinished,
                           boolean emailWhenFinished)
    {
        // Exports with the pane's current colours and the printer-friendly flag; empty output
        // returns before any file is chosen.
        String html = exportHtml(getForeground(), getBackground(), printerFriendlyPDF);

        if (CommonUtils.isEmpty((Object) html)) {
            return;
        }

        File file = null;
        // Prompting lets the user pick the file; otherwise a temporary file is used and marked for
        // deletion when the JVM exits.
        if (promptForFilename)
        {
            LCFileChooser chooser = new LCFileChooser();
            chooser.setFileFilter(new ExtensionFileFilter("pdf", "PDF"));
            chooser.setMultiSelectionEnabled(false);

            int ret = chooser.showSaveDialog(this);

            if (ret == JFileChooser.APPROVE_OPTION) {
                file = chooser.getSelectedFile();
                // The extension check ignores case, so report.PDF keeps its name while report
                // becomes report.pdf.
                if (!file.getName().toLowerCase().endsWith(".pdf")) {
                    file = new File(file.getAbsolutePath() + "." + "pdf");
                }

                if (file.exists())
                {
                    int option = GuiUtil.showQuestionDialog(this,
                        languageManager.formatCommon("savefileexistquestion", new Object[] {file.getAbsolutePath()}),
                        false);

                    // Declining the overwrite returns here; cancelling the chooser leaves file
                    // null, so no conversion starts either.
                    if (option != JOptionPane.YES_OPTION)
                    {
                        return;
                    }
                }
            }
        }
        else
        {
            try {
                file = File.createTempFile("pdf", ".pdf");
            } catch(IOException e) {
                GuiUtil.showErrorDialog(this,
                    languageManager.formatCommon("errorcreating", new Object[]{e.getMessage()}));
                return;
            }

            file.deleteOnExit();
        }

        if (file != null)
        {
            try {
                // Conversion runs on a new thread so the UI stays responsive; the catch below sees
                // only failures in building or starting the thread, not errors during conversion.
                Thread thread = new Thread(
                        new Html2PDFRequest(promptForFilename, openWhenFinished,
                                emailWhenFinished, this, html, file, getPDFPageName(), getPDFSymbol()));
                thread.start();
            } catch(Exception e) {
                GuiUtil.showErrorDialog(this,
                    languageManager.formatCommon("pdferror", new Object[]{e.getMessage()}));
            }
        }
    }

    /**
     * Return current symbol for use when creating pdf files. By default
     * returns this pane's template data's symbol.
     *
     * @return current symbol for use when creating pdf files.
     */
    protected String getPDFSymbol() {
        return templateData.getSymbol();
    }


    /**
     * Return current page name for use when creating pdf files. By default
     * returns this pane's template name.
     *
     * @return current page name for use when creating pdf files.
     */
    protected String getPDFPageName() {
        return templateName;
    }


    public String getSymbolAction() {
        return symbolAction;
    }


    public void setSymbolAction(String symbolAction) {
        this.symbolAction = symbolAction;

        // Built once; later calls only look up the new action. PadUtils entries are added after
        // openInPage, so one with that id would replace it.
        if (actionInfoMap == null)
        {
            actionInfoMap = new HashMap();

            actionInfoMap.put("openInPage", new ResearchCurrentPageActionInfo());

            List actions = PadUtils.getSymbolActionInfoList();
            for(Iterator it = actions.iterator(); it.hasNext();)
            {
                PadUtils.ActionInfo info = (PadUtils.ActionInfo) it.next();
                actionInfoMap.put(info.getId(), info);
            }
        }

        // An id absent from the map leaves actionInfo null, which hyperlinkUpdate treats as no
        // tooltip.
        actionInfo = (PadUtils.ActionInfo) actionInfoMap.get(symbolAction);
    }

}
