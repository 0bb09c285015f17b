/*
 * Adapts the generic charting application to this cobrand by supplying its own panels, workspaces,
 * managers and titlebar controls, and by trimming the pad lists to what the session's entitlement
 * data allows. The host calls sessionCreated when a session opens: it loads the common elements
 * and rewrites the pad list, menu list and toolbar properties. createMonsoonStatusPanel records
 * whether a trade pad is defined, and the titlebar button panels read that flag when they build
 * their buttons. Managers and providers are created lazily and cached, so repeated calls return
 * the same instance.
 */
package com.lanvofen.livecharts.cobrand.baml;

import com.lanvofen.jmaf.baml.BamlSoapResponseBean;
import com.lanvofen.jmaf.baml.common.BamlCommonElementsData;
import com.lanvofen.jmaf.baml.common.BamlCommonSession;
import com.lanvofen.jmaf.baml.common.BamlProductType;
import com.lanvofen.jmaf.baml.common.FunctionalMap;
import com.lanvofen.jmaf.baml.orderstatus.BamlOrderStatusData;
import com.lanvofen.jmaf.baml.orderstatus.BamlOrderStatusSession;
import com.lanvofen.jmaf.baml.orderstatus.BamlSessionType;
import com.lanvofen.jmaf.baml.portfolioaccount.BamlAccount;
import com.lanvofen.jmaf.baml.portfolioaccount.BamlAccountBaseItem;
import com.lanvofen.jmaf.baml.portfolioaccount.BamlAccountGroup;
import com.lanvofen.jmaf.baml.portfolioaccount.BamlPortfolioAccountData;
import com.lanvofen.jmaf.lang.expression.ActiveFieldResolver;
import com.lanvofen.jmaf.opinioninfo.OpinionInfoListener;
import com.lanvofen.jmaf.session.Session;
import com.lanvofen.livecharts.LCWorkspace;
import com.lanvofen.livecharts.LCWorkspaceManager;
import com.lanvofen.livecharts.applets.ExternalDataPanelFactory;
import com.lanvofen.livecharts.applets.FontSizeComponent;
import com.lanvofen.livecharts.applets.FontSizeSlider;
import com.lanvofen.livecharts.applets.LCPad;
import com.lanvofen.livecharts.applets.LCPadContainer;
import com.lanvofen.livecharts.applets.LCPadLayout;
import com.lanvofen.livecharts.applets.LCPadType;
import com.lanvofen.livecharts.applets.LinkGroup;
import com.lanvofen.livecharts.applets.MarketQFactory;
import com.lanvofen.livecharts.applets.MonsoonApplet;
import com.lanvofen.livecharts.applets.MonsoonEventHandler;
import com.lanvofen.livecharts.applets.PadUtils;
import com.lanvofen.livecharts.applets.TitlebarPanel;
import com.lanvofen.livecharts.cobrand.baml.accounts.BamlAccountManager;
import com.lanvofen.livecharts.cobrand.baml.accounts.BamlAccountManagerListener;
import com.lanvofen.livecharts.cobrand.baml.alerts.BamlAlertLogSource;
import com.lanvofen.livecharts.cobrand.baml.applets.BamlPad;
import com.lanvofen.livecharts.cobrand.baml.applets.BamlPadInfo;
import com.lanvofen.livecharts.cobrand.baml.applets.BamlPadUtils;
import com.lanvofen.livecharts.cobrand.baml.autocomplete.BamlSymbolAutocompleteManager;
import com.lanvofen.livecharts.cobrand.baml.common.BamlPadFooter;
import com.lanvofen.livecharts.cobrand.baml.common.BamlSymbolContextMenuProvider;
import com.lanvofen.livecharts.cobrand.baml.template.BamlTemplateManager;
import com.lanvofen.livecharts.cobrand.baml.trade.BamlStatusPanel;
import com.lanvofen.livecharts.cobrand.baml.trade.BamlTradeTicketPad;
import com.lanvofen.livecharts.cobrand.baml.utils.fieldset.BamlFieldSetUtilManager;
import com.lanvofen.livecharts.common.AdvancedTabbedPane;
import com.lanvofen.livecharts.common.MonsoonPanel;
import com.lanvofen.livecharts.common.PadFooter;
import com.lanvofen.livecharts.common.PadTitlebarButtonPanel;
import com.lanvofen.livecharts.common.PadTitlebarLeftPanel;
import com.lanvofen.livecharts.common.SymbolContextMenuProvider;
import com.lanvofen.livecharts.common.ToolPanel;
import com.lanvofen.livecharts.newquotes.alerts.AlertsLogFrame;
import com.lanvofen.livecharts.research.template.TemplateManager;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.runtime.actions.ActionInfo;
import com.lanvofen.livecharts.runtime.symbolactions.SymbolActionSourceProvider;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.livecharts.utils.LCUtil;
import com.lanvofen.livecharts.utils.autocomplete.SymbolAutocompleteManager;
import com.lanvofen.livecharts.utils.fieldset.FieldSetUtilManager;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.i18n.LanguageManager;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.Set;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public final class BamlFactory extends MarketQFactory
{
    /**
     * Shared by all instances and filled by the static block, so it is ready before sessionCreated
     * or onSessionExpired use it for message text.
     */
    private static LanguageManager languageManager;
    /**
     * Created lazily by getSymbolContextMenuProvider and kept only while trading is enabled.
     */
    private SymbolContextMenuProvider symbolContextMenuProvider;
    private MonsoonEventHandler baseEventHandler;
    /**
     * Set only by createMonsoonStatusPanel; until that call it stays false, so titlebars built
     * earlier get no trade button.
     */
    private boolean tradeTicketAvailable;

    /**
     * One event handler is created per factory and returned unchanged by every getBaseEventHandler
     * call.
     */
    public BamlFactory()
    {
        baseEventHandler = new MonsoonEventHandler();
        tradeTicketAvailable = false;
    }

    public final String getApplicationName()
    {
        return "Aurora Trading Suite";
    }

    public final String getAboutLogoURL()
    {
        return "mprologo.gif";
    }

    public final MonsoonPanel createMonsoonTopPanel(MonsoonApplet monsoonapplet)
    {
        return new BamlTopMonsoonPanel(monsoonapplet);
    }

    public final AdvancedTabbedPane createWorkspaceTabbedPanel(LCWorkspaceManager lcworkspacemanager)
    {
        // Delegates to the inherited helper with a fixed argument of zero.
        return createWorkspacePane(lcworkspacemanager, 0);
    }

    public final PadTitlebarButtonPanel createPadTitlebarButtonPanel(TitlebarPanel titlebarpanel)
    {
        return new BamlTitlebarButtonPanel(titlebarpanel);
    }

    public final PadTitlebarLeftPanel createPadTitlebarLeftPanel(TitlebarPanel titlebarpanel)
    {
        return new BamlTitlebarLeftPanel(titlebarpanel);
    }

    public final PadFooter createPadFooter(LCPad lcpad)
    {
        // The trade ticket pad gets no footer; every other pad gets the cobrand footer.
        if(lcpad instanceof BamlTradeTicketPad)
            return null;
        else
            return new BamlPadFooter(lcpad);
    }

    public final void sessionCreated(LCSessionProperties lcsessionproperties, Session session)
    {
        // The base class runs first, so the pad list properties it may set exist before they are
        // filtered below.
        super.sessionCreated(lcsessionproperties, session);
        BamlAlertLogSource bamlalertlogsource = new BamlAlertLogSource(session);
        AlertsLogFrame.registerSource(bamlalertlogsource);
        BamlCommonSession bamlcommonsession = (BamlCommonSession)session.getFacet(BamlCommonSession.class);
        // If the response is an error, the user sees its message and functionalmap stays null. A
        // successful response that is not a BamlCommonElementsData also leaves it null. The
        // entitlement loop still runs in both cases and passes that null map to isEntitled.
        BamlSoapResponseBean bamlsoapresponsebean = bamlcommonsession.fetchCommonElements(false);
        FunctionalMap functionalmap = null;
        if(bamlsoapresponsebean.isErrorResponse())
        {
            GuiUtil.showErrorDialog(GuiUtil.getMainComponent(), languageManager.format3("comp.error.baml.commonsettings", new Object[] {
                bamlsoapresponsebean.getErrorMessage()
            }));
        } else
        {
            functionalmap = bamlsoapresponsebean instanceof BamlCommonElementsData ? ((BamlCommonElementsData)bamlsoapresponsebean).getGlobalFunctionalMap() : null;
        }
        Set set = lcsessionproperties.getSetProperty("pads.list");
        Set set1 = lcsessionproperties.getSetProperty("pads.menulist");
        Set set2 = lcsessionproperties.getSetProperty("pads.toolbar");
        // Recorded before the loop because the menu list is only written back when it had entries
        // to start with; an empty menu list is left untouched.
        boolean flag = set1.size() > 0;
        // For each pad type that can be entitled, the type is kept or removed in all three sets.
        // Entitled types are added to the pad list and toolbar, except the trade type, which joins
        // the pad list only. The menu list never gains entries here, only loses them. For example,
        // an unentitled type "x" is dropped from all three sets, while an entitled trade type
        // lands in "pads.list" but not "pads.toolbar".
        for(String s : (Collection<String>)BamlPadInfo.getEntitledBamlPadTypes())
        {
            if(BamlPadInfo.isEntitled(functionalmap, s))
            {
                set.add(s);
                if(!s.equals(LCPadType.bamltrade.getType()))
                    set2.add(s);
            } else
            {
                set.remove(s);
                set1.remove(s);
                set2.remove(s);
            }
        }

        // The sets are joined back into comma-separated strings, because the properties store
        // lists in that form.
        lcsessionproperties.setProperty("pads.list", CommonUtils.join(set, ','));
        if(flag)
            lcsessionproperties.setProperty("pads.menulist", CommonUtils.join(set1, ','));
        lcsessionproperties.setProperty("pads.toolbar", CommonUtils.join(set2, ','));
    }

    public final MonsoonPanel createMonsoonStatusPanel(MonsoonApplet monsoonapplet)
    {
        // Side effect: this is where the factory learns whether a trade pad is defined, and the
        // titlebar panels rely on that result. Without a trade pad definition no status panel is
        // returned.
        tradeTicketAvailable = monsoonapplet.getPadInfo(LCPadType.bamltrade.getType()) != null;
        return tradeTicketAvailable ? new BamlStatusPanel() : null;
    }

    public final boolean allowsAction(ActionInfo actioninfo)
    {
        return true;
    }

    public final ActiveFieldResolver createCustomSymbolAction(SymbolActionSourceProvider symbolactionsourceprovider, String s)
    {
        // The prefix test is case-insensitive, but the remainder keeps its case. For example,
        // "BAML.Quote" yields a BamlSymbolAction for "Quote", because the text after the first dot
        // is passed on. Names matching neither form give null.
        if(s.toLowerCase().startsWith("baml."))
            return new BamlSymbolAction(symbolactionsourceprovider, s.substring(s.indexOf(".") + 1));
        if(s.toLowerCase().equalsIgnoreCase("bamlresearch"))
            return new BamlResearchSymbolAction(symbolactionsourceprovider);
        else
            return null;
    }

    public final FieldSetUtilManager getFieldSetUtilManager()
    {
        // The first call both creates the manager and registers its utils. Later calls return the
        // cached instance without registering again.
        if(fieldSetUtilManager == null)
        {
            fieldSetUtilManager = new BamlFieldSetUtilManager();
            fieldSetUtilManager.registerUtils();
        }
        return fieldSetUtilManager;
    }

    public final TemplateManager getTemplateManager()
    {
        // Lazily creates the cobrand template manager and caches it in the inherited field.
        if(templateManager == null)
            templateManager = new BamlTemplateManager();
        return templateManager;
    }

    public final ToolPanel createBottomToolPanel()
    {
        return null;
    }

    public final ExternalDataPanelFactory getExternalDataPanelFactory()
    {
        // Lazily creates the cobrand external data panel factory and caches it in the inherited
        // field.
        if(externalDataPanelFactory == null)
            externalDataPanelFactory = new BamlExternalDataPanelFactory();
        return externalDataPanelFactory;
    }

    /**
     * Two overloads let a workspace be built either from a layout or from stored session
     * properties. Both produce a BamlWorkspace under the given name.
     */
    public final LCWorkspace createWorkspace(String s, LCPadLayout lcpadlayout)
    {
        return new BamlWorkspace(s, lcpadlayout);
    }

    public final LCWorkspace createWorkspace(String s, LCSessionProperties lcsessionproperties)
    {
        return new BamlWorkspace(s, lcsessionproperties);
    }

    public final void workspaceLoaded(LCSessionProperties lcsessionproperties)
    {
        // The work is queued on the Swing event thread, so it runs after the current load finishes
        // and can safely touch pad containers.
        SwingUtilities.invokeLater(new Runnable() {

            public final void run()
            {
                LiveChartState livechartstate = LiveChartState.getInstance();
                LCPadContainer lcpadcontainer = livechartstate.getLcPadContainer();
                // Order statuses are only requested here when no orders pad is open.
                if(lcpadcontainer.getAllActivePads(LCPadType.bamlorders.getType()).size() == 0)
                {
                    BamlAccountManager bamlaccountmanager = BamlAccountManager.getInstance();
                    // Account data may not be loaded yet. In that case only a listener is
                    // registered and no request is made in this call.
                    if(bamlaccountmanager.getBamlPortfolioAccountData() == null)
                    {
                        bamlaccountmanager.addListener(new BamlAccountManagerListener() {

                            public void onActiveAccountChanged(BamlAccountBaseItem bamlaccountbaseitem)
                            {
                            }

                        });
                        return;
                    }
                    BamlPortfolioAccountData bamlportfolioaccountdata = bamlaccountmanager.getBamlPortfolioAccountData();
                    // Missing or empty account groups end the work with no request.
                    if(bamlportfolioaccountdata.getAccountGroups() == null || bamlportfolioaccountdata.getAccountGroups().length <= 0)
                        return;
                    // Only the first account group is used. Its index is turned into an account
                    // index string, and nothing is requested when that string is empty.
                    BamlAccountGroup bamlaccountgroup = bamlportfolioaccountdata.getAccountGroups()[0];
                    String s = BamlAccountManager.getInstance().getAccountIndexes(bamlaccountgroup.getIndex());
                    if(!CommonUtils.isEmpty((Object)s))
                    {
                        livechartstate = LiveChartState.getInstance();
                        BamlOrderStatusSession bamlorderstatussession = (BamlOrderStatusSession)livechartstate.getSession().getFacet(BamlOrderStatusSession.class);
                        // Asks for all product types and all session types for those accounts. A
                        // listener for order status data is then registered on the same session
                        // facet.
                        int i = bamlorderstatussession.requestOrderStatuses(s, BamlProductType.ALL, BamlSessionType.ALL, true);
                        OpinionInfoListener opinioninfolistener = new OpinionInfoListener() {

                        };
                        bamlorderstatussession.addListener(opinioninfolistener, BamlOrderStatusData.class);
                    }
                }
            }

        });
    }

    public final SymbolContextMenuProvider getSymbolContextMenuProvider()
    {
        // Symbol context menus are offered only while trading is enabled; otherwise callers get
        // null. The provider built on first use is reused after that.
        if(BamlPadUtils.isTradingEnabled())
        {
            if(symbolContextMenuProvider == null)
                symbolContextMenuProvider = new BamlSymbolContextMenuProvider();
            return symbolContextMenuProvider;
        } else
        {
            return null;
        }
    }

    public final MonsoonEventHandler getBaseEventHandler()
    {
        return baseEventHandler;
    }

    public final void onSessionExpired()
    {
        // The warning is shown before the application is told to exit, so the message comes first.
        GuiUtil.showWarningDialog(GuiUtil.getMainComponent(), languageManager.getText("comp.error.baml.sessionexpired"));
        LiveChartState livechartstate = LiveChartState.getInstance();
        livechartstate.getLcPadContainer().exitApplication(true, false, true);
    }

    public final SymbolAutocompleteManager getSymbolAutocompleteManager()
    {
        return BamlSymbolAutocompleteManager.getInstance();
    }

    public final void padsDefined()
    {
        BamlPadUtils.initActions();
    }

    public final FontSizeComponent getFontSizeComponent(MonsoonApplet monsoonapplet)
    {
        // The cached slider overrides isAvailable to return false, so it reports itself
        // unavailable wherever that check is made.
        if(fontSizeComponent == null)
            fontSizeComponent = new FontSizeSlider(monsoonapplet) {

                public final boolean isAvailable()
                {
                    return false;
                }

            };
        return fontSizeComponent;
    }

    public final LCPad createPadCustomAction(String s, LCSessionProperties lcsessionproperties, int i, Object obj, LCPadLayout lcpadlayout, boolean flag)
    {
        // Only the trade type is handled here; any other type returns null. Opening a trade pad
        // reuses the existing ticket instead of creating one, so null is returned when no ticket
        // exists yet.
        if(LCPadType.bamltrade.getType().equals(s))
        {
            BamlTradeTicketPad bamltradeticketpad = BamlTradeTicketPad.getExistingInstance();
            // If the ticket is detached or already shown, it is activated. An attached, minimized
            // ticket is restored instead.
            if(bamltradeticketpad != null)
                if(bamltradeticketpad.isDetached() || !bamltradeticketpad.isMinimized())
                    bamltradeticketpad.activate();
                else
                    bamltradeticketpad.setMinimized(false);
            return bamltradeticketpad;
        } else
        {
            return null;
        }
    }

    public final boolean canChangeTabOrientation(MonsoonApplet monsoonapplet)
    {
        return false;
    }

    public final int getDefaultTabOrientation(MonsoonApplet monsoonapplet)
    {
        // Fixed at zero and paired with canChangeTabOrientation returning false, so the
        // orientation cannot be changed from this value.
        return 0;
    }

    static 
    {
        languageManager = LanguageManager.getInstance();
    }


    /**
     * Titlebar buttons for cobrand pads. It adds help, trade, minimize and detach buttons plus
     * link labels, and hides the base buttons this cobrand does not use.
     */
    private class BamlTitlebarButtonPanel extends PadTitlebarButtonPanel
    {

        private JLabel accountLinkLabel;
        private JLabel linkLabel;
        private com.lanvofen.livecharts.common.PadTitlebarButtonPanel.BaseTitlebarButton minimizeButton;
        private com.lanvofen.livecharts.common.PadTitlebarButtonPanel.BaseTitlebarButton helpButton;
        private com.lanvofen.livecharts.common.PadTitlebarButtonPanel.BaseTitlebarButton tradeButton;
        private com.lanvofen.livecharts.common.PadTitlebarButtonPanel.BaseTitlebarButton detachButton;

        /**
         * Components added at index 0 go in front of those already present. For a trade ticket pad
         * that is account-linkable, the final order is: legal label, 10-pixel gap, account link
         * label, link label, 5-pixel gap, help, the base buttons, minimize, detach.
         */
        protected final void createButtons()
        {
            final LCPad lcPad = titlebar.getLcPad();
            final boolean isTradeTicket = lcPad instanceof BamlTradeTicketPad;
            super.createButtons();
            (helpButton = new PadTitlebarButtonPanel.BaseTitlebarButton() {

                // Each icon is drawn as short lines offset from the button's centre, so it stays
                // centred at any size. For example, a 16 by 16 button has its centre at (8, 8).
                public final void paint(Graphics g)
                {
                    super.paint(g);
                    int i = getWidth() / 2;
                    int j = getHeight() / 2;
                    g.drawLine(i - 3, j - 3, i - 2, j - 3);
                    g.drawLine(i - 2, j - 4, i + 1, j - 4);
                    g.drawLine(i + 1, j - 3, i + 2, j - 3);
                    g.drawLine(i + 1, j - 2, i + 2, j - 2);
                    g.drawLine(i, j - 1, i + 1, j - 1);
                    g.drawLine(i - 1, j, i, j);
                    g.drawLine(i - 1, j + 2, i, j + 2);
                    g.drawLine(i - 1, j + 3, i, j + 3);
                }
            }).addActionListener(new ActionListener() {

                public final void actionPerformed(ActionEvent actionevent)
                {
                    // A null pad passes an empty string to the browser call. Otherwise the pad's
                    // "ctxhlp" property is used as the address.
                    String url = lcPad != null ? lcPad.getPadInfo().getProperties().getProperty("ctxhlp") : "";
                    LCUtil.openInBrowserWindow(url);
                }

            });
            helpButton.setToolTipText(PadTitlebarButtonPanel.languageManager.getText("common.help"));
            add(helpButton, 0);
            // Ordinary pads may get a trade button, while the trade ticket gets its own minimize
            // and detach buttons instead.
            if(!isTradeTicket)
            {
                // This uses the factory flag as it stands when the buttons are built, so the
                // status panel must already have been created for the button to appear.
                if(tradeTicketAvailable)
                {
                    (tradeButton = new PadTitlebarButtonPanel.BaseTitlebarButton() {

                        public final void paint(Graphics g)
                        {
                            super.paint(g);
                            int i = getWidth() / 2;
                            int j = getHeight() / 2;
                            g.drawLine(i, j - 4, i, j + 4);
                            g.drawLine(i - 2, j - 3, i + 2, j - 3);
                            g.drawLine(i - 3, j - 2, i - 2, j - 2);
                            g.drawLine(i + 2, j - 2, i + 3, j - 2);
                            g.drawLine(i - 3, j - 1, i - 2, j - 1);
                            g.drawLine(i - 2, j, i + 2, j);
                            g.drawLine(i + 2, j + 1, i + 3, j + 1);
                            g.drawLine(i - 3, j + 2, i - 2, j + 2);
                            g.drawLine(i + 2, j + 2, i + 3, j + 2);
                            g.drawLine(i - 2, j + 3, i + 2, j + 3);
                        }
                    }).addActionListener(new ActionListener() {

                        public final void actionPerformed(ActionEvent actionevent)
                        {
                            BamlTradeTicketPad ticketpad;
                            // The click does nothing unless a trade ticket already exists.
                            if((ticketpad = BamlTradeTicketPad.getExistingInstance()) != null)
                            {
                                String s = lcPad.getSymbol();
                                BamlAccountBaseItem baseitem = lcPad instanceof BamlPad ? ((BamlPad)lcPad).getAccountItem() : null;
                                BamlAccount account = null;
                                // An account is resolved only for BamlPad pads whose selected item
                                // is not of type "Category". In every other case the ticket is
                                // prepared with a null account and just the symbol.
                                if(baseitem != null && !"Category".equals(baseitem.getType()))
                                    account = BamlAccountManager.getInstance().getAccount(baseitem.getIndex());
                                ticketpad.prepareTrade(account, s, null);
                                ticketpad.requestFocus();
                            }
                        }

                    });
                    tradeButton.setToolTipText(PadTitlebarButtonPanel.languageManager.getText("common.trade"));
                    add(tradeButton, 1);
                }
            } else
            {
                // The cast is safe because isTradeTicket was tested on the same pad.
                final BamlTradeTicketPad tradeTicket = (BamlTradeTicketPad)lcPad;
                (minimizeButton = new PadTitlebarButtonPanel.BaseTitlebarButton() {

                    public final void paint(Graphics g)
                    {
                        super.paint(g);
                        int i = getWidth() / 2;
                        int j = getHeight() / 2;
                        // The icon is chosen at paint time from the ticket's minimized state, so
                        // it follows the state without being rebuilt.
                        if(tradeTicket.isMinimized())
                        {
                            g.drawRect(i - 3, j - 2, 6, 5);
                            g.drawLine(i - 3, j + 1, i + 3, j + 1);
                        } else
                        {
                            g.drawLine(i - 3, j - 1, i + 3, j - 1);
                            g.drawLine(i - 2, j, i + 2, j);
                            g.drawLine(i - 1, j + 1, i + 1, j + 1);
                            g.drawLine(i, j + 2, i, j + 2);
                            g.drawLine(i - 3, j + 4, i + 3, j + 4);
                        }
                    }
                }).addActionListener(new ActionListener() {

                    public final void actionPerformed(ActionEvent actionevent)
                    {
                        tradeTicket.setMinimized(!tradeTicket.isMinimized());
                    }
                });
                add(minimizeButton);
                (detachButton = new PadTitlebarButtonPanel.BaseTitlebarButton() {

                    public final void paint(Graphics g)
                    {
                        super.paint(g);
                        int i = getWidth() / 2;
                        int j = getHeight() / 2;
                        // As with minimize, the detached state read at paint time picks between
                        // the two icons.
                        if(tradeTicket.isDetached())
                        {
                            g.drawRect(i - 3, j - 1, 4, 4);
                            g.drawLine(i + 3, j - 3, i + 3, j - 3);
                            g.drawLine(i + 3, j - 2, i + 4, j - 2);
                            g.drawLine(i + 3, j - 1, i + 5, j - 1);
                        } else
                        {
                            g.drawRect(i - 3, j - 2, 5, 5);
                            g.drawLine(i + 2, j - 4, i + 4, j - 4);
                            g.drawLine(i + 3, j - 3, i + 4, j - 3);
                            g.drawLine(i + 4, j - 2, i + 4, j - 2);
                        }
                    }
                }).addActionListener(new ActionListener() {

                    public final void actionPerformed(ActionEvent actionevent)
                    {
                        tradeTicket.toggleDetached();
                    }
                });
                add(detachButton);
            }
            linkLabel = new JLabel();
            linkLabel.setToolTipText(PadTitlebarButtonPanel.languageManager.getText("common.chlinktype"));
            // Starts hidden; setLinked and setLinkGroup show it when the pad can take part in
            // linking.
            linkLabel.setVisible(false);
            linkLabel.setCursor(GuiUtil.handCursor);
            if(lcPad != null)
                LinkGroup.installLinkMenu(lcPad, linkLabel, lcPad.isLinkable());
            add(Box.createRigidArea(new Dimension(5, 1)), 0);
            add(linkLabel, 0);
            // The account link label is only created for BamlPad pads that allow account linking.
            // The methods below check it for null for that reason.
            if((lcPad instanceof BamlPad) && ((BamlPad)lcPad).isAccountLinkable())
            {
                final BamlPad accountPad = (BamlPad)lcPad;
                accountLinkLabel = new JLabel();
                accountLinkLabel.setToolTipText(PadTitlebarButtonPanel.languageManager.getText("common.chacclinktype"));
                accountLinkLabel.setCursor(GuiUtil.handCursor);
                accountLinkLabel.addMouseListener(new MouseAdapter() {

                    public final void mouseClicked(MouseEvent mouseevent)
                    {
                        // Only a left click toggles account linking; other buttons are ignored.
                        if(mouseevent.getButton() == MouseEvent.BUTTON1)
                            accountPad.setAccountLinked(!accountPad.isAccountLinked());
                    }
                });
                add(accountLinkLabel, 0);
            }
            // Placed last at index 0 and 1, so the legal label and its gap end up leftmost on
            // trade ticket titlebars.
            if(isTradeTicket)
            {
                add(PadUtils.createLegalPadLabel(lcPad), 0);
                add(Box.createRigidArea(new Dimension(10, 1)), 1);
            }
        }

        public final void setLinked(boolean flag)
        {
            LCPad lcpad = titlebar.getLcPad();
            // Does nothing before createButtons has made the label or when no pad is attached.
            if(lcpad != null && linkLabel != null)
            {
                boolean flag1 = lcpad.isLinkable();
                // Icon and tooltip change only for linkable pads, and the label is hidden for all
                // others.
                if(flag1)
                {
                    linkLabel.setIcon(flag ? ResourceManager.linkIcon : ResourceManager.unlinkIcon);
                    linkLabel.setToolTipText(flag ? PadTitlebarButtonPanel.languageManager.getText("comp.tbarpan.ctu") : PadTitlebarButtonPanel.languageManager.getText("comp.tbarpan.ctl"));
                }
                linkLabel.setVisible(flag1);
            }
        }

        public final void setLinkGroup(com.lanvofen.livecharts.applets.LinkGroup linkgroup)
        {
            LCPad lcpad = titlebar.getLcPad();
            if(lcpad != null && linkLabel != null)
            {
                // Unlike setLinked, a pad that is only a link source still shows the group icon,
                // provided grouping is supported.
                boolean flag = lcpad.isLinkable() || (lcpad.isLinkSource() && LinkGroup.isGroupingSupported());
                if(flag)
                    linkLabel.setIcon(linkgroup.getIcon());
                linkLabel.setVisible(flag);
            }
        }

        public final void setAccountLinked(boolean flag)
        {
            // The linked flag is ignored. The account link icon is instead recomputed from the pad
            // itself in updateButtonVisibility.
            updateButtonVisibility();
        }

        /**
         * This relies on createButtons having built helpButton, and for trade tickets
         * minimizeButton and detachButton too, since those are not checked for null here.
         */
        public final void updateButtonVisibility()
        {
            super.updateButtonVisibility();
            LCPad lcpad = titlebar.getLcPad();
            helpButton.setVisible(true);
            if(tradeButton != null)
                tradeButton.setVisible(true);
            if(lcpad != null)
            {
                if(linkLabel != null)
                    linkLabel.setIcon(lcpad.getLinkGroup().getIcon());
                if((lcpad instanceof BamlPad) && accountLinkLabel != null)
                {
                    BamlPad bamlpad = (BamlPad)lcpad;
                    accountLinkLabel.setIcon(bamlpad.isAccountLinked() ? ResourceManager.linkIcon : ResourceManager.unlinkIcon);
                }
                if(lcpad instanceof BamlTradeTicketPad)
                {
                    BamlTradeTicketPad bamltradeticketpad = (BamlTradeTicketPad)lcpad;
                    detachButton.setVisible(true);
                    detachButton.setToolTipText(PadTitlebarButtonPanel.languageManager.getText(bamltradeticketpad.isDetached() ? "common.attach" : "common.detach"));
                    detachButton.clearHover();
                    // Minimize is hidden while the ticket is detached. Tooltips are flipped to
                    // match the current state, and the hover highlight is cleared so it does not
                    // stay stuck after a toggle.
                    minimizeButton.setVisible(!bamltradeticketpad.isDetached());
                    minimizeButton.setToolTipText(PadTitlebarButtonPanel.languageManager.getText(bamltradeticketpad.isMinimized() ? "common.restore" : "common.minimize"));
                    minimizeButton.clearHover();
                }
            }
        }

        protected final boolean isOptionsButtonVisible()
        {
            // Options and close are withheld from the trade ticket only. Other pads defer to the
            // base panel for these buttons.
            return !(titlebar.getLcPad() instanceof BamlTradeTicketPad);
        }

        protected final boolean isCloseButtonVisible()
        {
            return !(titlebar.getLcPad() instanceof BamlTradeTicketPad);
        }

        protected final boolean isToggleButtonVisible()
        {
            return false;
        }

        protected final boolean isMinimizeButtonVisible()
        {
            // Always hidden here, since the trade ticket supplies its own minimize button.
            return false;
        }

        BamlTitlebarButtonPanel(TitlebarPanel titlebarpanel)
        {
            super(titlebarpanel);
        }
    }


    /**
     * A left titlebar panel whose label and icon hooks are overridden with empty bodies, so no
     * label is created and icon updates do nothing.
     */
    private class BamlTitlebarLeftPanel extends PadTitlebarLeftPanel
    {

        protected final void createLabel() {}

        public final void updateIcon() {}

        BamlTitlebarLeftPanel(TitlebarPanel titlebarpanel)
        {
            super(titlebarpanel);
        }
    }

}
