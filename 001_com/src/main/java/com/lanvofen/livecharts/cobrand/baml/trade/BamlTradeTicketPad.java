/*
 * Runs a trade ticket as a pad that can be collapsed to its title bar or moved into a separate
 * window, with a single shared instance handed out by getInstance. The title bar holds one
 * clickable label per trade form, and activateTradeForm keeps the panel's active form and the
 * highlighted label in step through the tradeFormLabels map. The pad stays disabled until the
 * account manager has its required data; onActiveAccountChanged then enables it and restores the
 * default form. Symbols, accounts and orders to amend arrive through prepareTrade,
 * prepareTradeForProduct, applySymbol and loadOrderForAmend, which pick a form, activate it and
 * hand the details to the panel. Whether the ticket is open is saved and restored through the
 * "isopen" session property.
 */
package com.lanvofen.livecharts.cobrand.baml.trade;

import com.lanvofen.jmaf.baml.common.BamlProductType;
import com.lanvofen.jmaf.baml.common.TradeIndicators;
import com.lanvofen.jmaf.baml.option.BamlOptionSession;
import com.lanvofen.jmaf.baml.orderstatus.BamlOrderStatus;
import com.lanvofen.jmaf.baml.portfolioaccount.BamlAccount;
import com.lanvofen.jmaf.baml.portfolioaccount.BamlAccountBaseItem;
import com.lanvofen.jmaf.baml.tradingcommon.BamlTradingCommonSession;
import com.lanvofen.jmaf.opinioninfo.OpinionInfoEvent;
import com.lanvofen.jmaf.opinioninfo.OpinionInfoListener;
import com.lanvofen.livecharts.applets.LCPad;
import com.lanvofen.livecharts.applets.TitlebarPanel;
import com.lanvofen.livecharts.cobrand.baml.accounts.BamlAccountManager;
import com.lanvofen.livecharts.cobrand.baml.applets.BamlPad;
import com.lanvofen.livecharts.cobrand.baml.common.BamlState;
import com.lanvofen.livecharts.common.LCActionLabel;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.LCPopupMenu;
import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.runtime.actions.ActionInfo;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.livecharts.utils.LCUtil;
import com.lanvofen.util.Command;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import javax.swing.Box;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

public class BamlTradeTicketPad extends BamlPad
{
    /**
     * Created lazily by getInstance; disposeInstance disposes it and clears the field so that the
     * next getInstance builds a new pad.
     */
    private static BamlTradeTicketPad instance = null;
    /**
     * Whether this panel is visible is the minimized state: isMinimized reads it and setMinimized
     * changes it.
     */
    private BamlTradeTicketPanel panel4;
    /**
     * Border shown while minimized; setMinimized swaps between it and the inherited border.
     */
    private MinimizedBorder minimizedBorder = new MinimizedBorder();
    /**
     * Maps each BaseTradeForm to its title bar LCActionLabel. It is filled once by
     * addTradeFormLabels and used to move the selected highlight from one label to another.
     */
    private Map tradeFormLabels = new HashMap();
    /**
     * Separate window holding the pad while detached; it is null while attached.
     */
    private TradeFrame tradeFrame = null;
    /**
     * Changed only by toggleDetached; while true, setMinimized and toggleMaximize do nothing.
     */
    private boolean detached = false;

    /**
     * The session properties are used only on the first call; later calls return the existing pad
     * and ignore the argument.
     */
    public static BamlTradeTicketPad getInstance(LCSessionProperties sessionProperties)
    {
        if (instance == null) {
            instance = new BamlTradeTicketPad(LiveChartState.getInstance(), sessionProperties);
        }
        return instance;
    }

    /**
     * Returns null before the first getInstance call and after disposeInstance.
     */
    public static BamlTradeTicketPad getExistingInstance()
    {
        return instance;
    }

    public static void disposeInstance()
    {
        if (instance != null) {
            instance.dispose();
            instance = null;
        }
    }

    public BamlTradeTicketPad(LiveChartState state, LCSessionProperties sessionProperties)
    {
        super(state, messages.getString("comp.baml.trade.title"), sessionProperties);

        // The panel starts hidden and the minimized border is set, so a new pad opens collapsed to
        // its title bar.
        this.panel4 = new BamlTradeTicketPanel(this.accountChooser);
        this.panel4.setVisible(false);
        setBorder(this.minimizedBorder);

        add(this.panel4, "Center");

        TitlebarPanel titlebarPanel = getTitlebarPanel();
        titlebarPanel.setMenuEnabled(false);
        // Fixed 80-pixel gap in the title bar, placed before the form labels that are added next.
        titlebarPanel.add(Box.createRigidArea(new Dimension(80, 1)));

        addTradeFormLabels();
        // Called after the labels are added so that the title bar buttons are laid out again
        // around them.
        titlebarPanel.refreshButtonPanel();

        // One adapter is shared by the pad, every title bar component and the panel, so a popup
        // trigger anywhere opens the same menu. Both click and release are checked because Swing
        // platforms differ on which mouse event reports the popup trigger.
        MouseAdapter mouseAdapter = new MouseAdapter() {
            @Override
            public final void mouseClicked(MouseEvent event) {
                if (GuiUtil.isPopupTrigger(event)) {
                    showContextMenu(event);
                }
                
            }

            @Override
            public final void mouseReleased(MouseEvent event) {
                if (GuiUtil.isPopupTrigger(event)) {
                    showContextMenu(event);
                }
                
            }
            
            private void showContextMenu(MouseEvent mouseEvent) {
                Object source = mouseEvent.getSource();
                // The menu is rebuilt on each trigger so that it reflects the current form, state
                // and mode. It is shown over the clicked component, whose coordinates the event
                // carries, or over the pad if the source is not a Component.
                buildContextMenu().show(source instanceof Component?(Component)source:BamlTradeTicketPad.this, 
                                        mouseEvent.getX(), 
                                        mouseEvent.getY());
            }
        };
        addMouseListener(mouseAdapter);
        titlebarPanel.addMouseListenerToAll((MouseListener) mouseAdapter);
        this.panel4.addMouseListener(mouseAdapter);

        addSelfDropTarget();

        // While the account manager lacks its data the pad stays disabled; onActiveAccountChanged
        // enables it once the data arrives.
        setEnabled(this.accountManager.isRequiredDataCollected());
    }

    /**
     * Adds one label per available form, with " | " between neighbours. Every label starts
     * disabled; setProperties later enables those whose product type is enrolled.
     */
    private void addTradeFormLabels()
    {
        TitlebarPanel titlebarPanel = getTitlebarPanel();
        final BaseTradeForm[] tradeForms = this.panel4.getAvailableTradeForms();
        final LCProperties lcProperties = LCProperties.getInstance();
        final Color titleColor = lcProperties.getColor("TITLEBAR_COLOR");
        for (int i = 0; i < tradeForms.length; i++)
        {
            final BaseTradeForm form = tradeForms[i];
            if (i > 0)
                titlebarPanel.add(new LCLabel(" | ", titleColor));
            LCActionLabel formLabel = new LCActionLabel(form.getName(), new Command()
            {
                public final void execute() {
                    // A click switches forms only when the pad is enabled and panel4.onAction()
                    // returns true. Passing true also restores a minimized pad.
                    if ((BamlTradeTicketPad.this.isEnabled()) && (BamlTradeTicketPad.this.panel4.onAction())) {
                    	BamlTradeTicketPad.this.activateTradeForm(form, true);
                    }
                }

            })
            {
                // Selection is shown by colour alone: UI_EMPH_FG when selected, the title bar
                // colour when not.
                @Override
                public final void setSelected(boolean selected) {
                    super.setSelected(selected);
                    setForeground(lcProperties.getColor(selected ? "UI_EMPH_FG" : "TITLEBAR_COLOR"));
                }
            };
            formLabel.setEnabled(false);
            formLabel.setForeground(titleColor);
            this.tradeFormLabels.put(form, formLabel);
            titlebarPanel.add(formLabel);
        }
    }

    @Override
    public final boolean usesAccountChooser()
    {
        return true;
    }

    @Override
    protected final boolean hasStatusPanel()
    {
        return false;
    }

    @Override
    public final boolean allowsGroupSelection()
    {
        return false;
    }

    /**
     * Returns without any change when form is null, when the account manager lacks its required
     * data, or when the form's product type is not enrolled. Otherwise it clears the old form's
     * label, makes form active in the panel and selects its label. A true flag also restores a
     * minimized pad; setProperties passes false so that restoring state does not open the ticket.
     */
    public final void activateTradeForm(BaseTradeForm form, boolean flag)
    {
        BamlAccountManager accountManager = BamlAccountManager.getInstance();
        if (form == null) return;
        if (!accountManager.isRequiredDataCollected()) return;

        TradeIndicators tradeIndicators = accountManager.getCommonElements();
        if (!tradeIndicators.isEnrolled(form.getBamlProductType())) {
            return;
        }

        BaseTradeForm activeForm;
        if ((activeForm = this.panel4.getActiveTradeForm()) != null) {
            LCActionLabel activeLabel = (LCActionLabel)this.tradeFormLabels.get(activeForm);
            if (activeLabel != null) {
                activeLabel.setSelected(false);
            }
        }
        this.panel4.setActiveTradeForm(form);
        LCActionLabel formLabel = (LCActionLabel)this.tradeFormLabels.get(form);
        if (formLabel != null) {
            formLabel.setSelected(true);
        }

        if ((isMinimized()) && (flag)) setMinimized(false);
    }

    @Override
    public final void toggleMaximizeInLayout()
    {
        // Maximizing here only flips between minimized and open.
        setMinimized(!isMinimized());
    }

    /**
     * Does nothing while detached, or when the panel's visibility already matches the request. For
     * example, with flag true and the panel visible (flag2 true), the panel and footer are hidden,
     * the minimized border is set and the forms hibernate. With flag true and the panel already
     * hidden, nothing happens.
     */
    public void setMinimized(boolean flag) {
        if (isDetached()) return;

        boolean flag2 = this.panel4.isVisible();
        if (flag == flag2) {
            this.panel4.setVisible(!flag2);
            setFooterVisible(!flag2);
            // The border is chosen from the old visibility: a panel that was visible is now
            // collapsed and takes the minimized border.
            setBorder(flag2 ? this.minimizedBorder : this.border);
            invalidate();
            this.titlebarPanel.refreshButtonPanel();
            if (flag)
                hibernate();
            else {
                activate();
            }
            if (!flag)
            {
                // Focus is queued on the event thread, so it runs after the current event has
                // finished and the panel has been shown again.
                SwingUtilities.invokeLater(new Runnable()
                {
                    public final void run()
                    {
                        BaseTradeForm activeForm;
                        if ((activeForm = BamlTradeTicketPad.this.panel4.getActiveTradeForm()) != null)
                            activeForm.focusAction();
                    }
                });
            }
            if (flag)
            {
                GuiUtil.refreshFrame(this);
            }
        }
    }

    /**
     * True only when attached, with the panel built and hidden. A detached pad is never reported
     * as minimized, and neither is a pad whose constructor has not yet assigned panel4.
     */
    public boolean isMinimized()
    {
        if ((!isDetached()) && (this.panel4 != null) && (!this.panel4.isVisible())) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isAccountLinkable()
    {
        return true;
    }

    @Override
    public final void showProperties()
    {
        // The dialog edits the ticket panel's settings and is centred on the window that holds the
        // dialog's ticketPanel.
        BamlTradeTicketPropertiesDialog propertiesDialog = new BamlTradeTicketPropertiesDialog(this.panel4);
        GuiUtil.centerComponentOn(propertiesDialog, GuiUtil.getParentWindow(propertiesDialog.ticketPanel));
        propertiesDialog.setVisible(true);
    }

    @Override
    public final void refresh(boolean flag)
    {
    }

    @Override
    public boolean isDetached()
    {
        return this.detached;
    }

    /**
     * While detached, maximize requests are ignored because minimizing makes no sense inside the
     * separate frame.
     */
    @Override
    public final void toggleMaximize() {
        if (isDetached()) return;
        toggleMaximizeInLayout();
    }

    @Override
    public final boolean canDetach() {
        return true;
    }

    /**
     * The flag is ignored and the state is flipped, so detach on a pad that is already detached
     * would reattach it; reattach works the same way.
     */
    @Override
    public final void detach(boolean flag) {
        toggleDetached();
    }

    @Override
    public final boolean canAttach() {
        return true;
    }

    @Override
    public final void reattach() {
        toggleDetached();
    }

    /**
     * A minimized pad is restored before detaching: once detached, setMinimized returns at once
     * and isMinimized reports false, so a hidden panel could not be shown again.
     */
    public final void toggleDetached() {
        if ((!this.detached) && (isMinimized())) {
            setMinimized(false);
        }
        // The old value is used here, so the border becomes rounded when reattaching and not
        // rounded when detaching.
        this.border.setRounded(this.detached);
        this.detached = (!this.detached);
        if (this.detached) {
            // A new frame is built on each detach; on reattach the old one is hidden and dropped.
            this.tradeFrame = new TradeFrame(this);
            this.tradeFrame.setVisible(true);
        }
        else if (this.tradeFrame != null) {
            this.tradeFrame.setVisible(false);
            this.tradeFrame = null;
        }

        getTitlebarPanel().refreshButtonPanel();
        // After either change, focus goes back to the active form's action control.
        if (this.panel4.getActiveTradeForm() != null)
            this.panel4.getActiveTradeForm().focusAction();
    }

    @Override
    public void setAccountItem(BamlAccountBaseItem accountBaseItem)
    {
        // Only full BamlAccount items reach the panel; other BamlAccountBaseItem kinds are
        // ignored.
        if ((accountBaseItem instanceof BamlAccount)) {
            this.panel4.setAccount((BamlAccount)accountBaseItem);
        }
    }

    @Override
    protected void setAccountFromId(String accountId)
    {
    }

    /**
     * Activates the form for the order's product type, shows a download message and asks the
     * matching session facet for the order details. The listener then passes the order index and
     * status to the panel. The pad is disabled right after the request, so form labels, menu
     * choices and new trade requests are ignored while the details load.
     */
    public final void loadOrderForAmend(final BamlOrderStatus status)
    {
        if ((isEnabled()) && (this.panel4.onAction())) {
            // Kept final so that the anonymous listeners below can use it when the reply arrives.
            final int amendOrderIndex = status.getAmendOrderIndex();
            BamlProductType productType = BamlProductType.fromStatusValue(status.getProductType());
            // If no form matches the product type, findTradeForm's null makes activateTradeForm
            // return without a change.
            activateTradeForm(this.panel4.findTradeForm(productType), true);
            if (productType == BamlProductType.EQUITY) {
                this.panel4.setDownloadingMessage(messages.getString("comp.baml.trade.dwnorddetmsg"));
                ((BamlTradingCommonSession)LiveChartState.getInstance().getSession().getFacet(BamlTradingCommonSession.class)).requestOrderStatus(String.valueOf(amendOrderIndex), new OpinionInfoListener()
                {
                    public final void opinionInfoReceived(OpinionInfoEvent infoEvent)
                    {
                        BamlTradeTicketPad.this.panel4.processOrderForAmend(amendOrderIndex,status);
                    }
                });
            } else if (productType == BamlProductType.OPTION) {
                this.panel4.setDownloadingMessage(messages.getString("comp.baml.trade.dwnorddetmsg"));
                ((BamlOptionSession)LiveChartState.getInstance().getSession().getFacet(BamlOptionSession.class)).requestOptionOrderDetail(amendOrderIndex, new OpinionInfoListener()
                {
                    public final void opinionInfoReceived(OpinionInfoEvent optionInfoEvent)
                    {
                        BamlTradeTicketPad.this.panel4.processOptionOrderForAmend(amendOrderIndex,status);
                    }
                });
            }
            setEnabled(false);
        }
    }

    /**
     * Picks the form in this order. With a non-empty symbol, it takes the first available form
     * whose isValidSymbol accepts it, falling back to the default form. Otherwise, or if that is
     * null, it takes the account's form, and then the active form. For example, a symbol that no
     * form accepts lands on the default form.
     */
    public final void prepareTrade(BamlAccount account, String symbol, BamlTradeActionType tradeAction) {
        BamlTradeActionType tradeActionToUse;
        BaseTradeForm tradeForm;
        if ((isEnabled()) && (this.panel4.onAction())) {
            tradeForm = null;
            if (!CommonUtils.isEmpty((Object) symbol)) {
                tradeForm = this.panel4.getDefaultTradeForm();
                for (final BaseTradeForm f :this.panel4.getAvailableTradeForms()) {
                	if (f.isValidSymbol(symbol)) {
                		tradeForm = f;
                		break;
                	}
                }
            }
            if (tradeForm == null) {
                tradeForm = this.panel4.findTradeFormForAccount(account);
            }
            if (tradeForm == null) {
                tradeForm = this.panel4.getActiveTradeForm();
            }
            if (tradeForm != null) {
                activateTradeForm(tradeForm, true);
                tradeForm.resetControlsFrom(tradeForm.getActionComboBox());
            }
            // The active form is read again because activateTradeForm may have refused the choice,
            // for example when the product type is not enrolled. In that case the prefill goes to
            // the form that was already active.
            if ((tradeForm = this.panel4.getActiveTradeForm()) != null) {
                tradeActionToUse = tradeAction;
                if (tradeAction == null) {
                    // With no action given, the form's current combo choice is used; when nothing
                    // or "select" is chosen, it falls back to buy.
                    tradeActionToUse = (BamlTradeActionType)tradeForm.getActionComboBox().getSelectedItem();
                    if ((tradeActionToUse == null) || (tradeActionToUse == BamlTradeActionType.select))
                        tradeActionToUse = BamlTradeActionType.buy;
                }
                this.panel4.prefillOrder(account, symbol, tradeActionToUse);
            }
        }
    }

    /**
     * Unlike prepareTrade, the default action is read from the form that is active before the
     * switch. The form is then found by product type, then by account, then by the active form.
     */
    public final void prepareTradeForProduct(BamlAccount account, String symbol, BamlTradeActionType action, BamlProductType productType) {

    	if ((isEnabled()) && (this.panel4.onAction())) {
            BaseTradeForm form = this.panel4.getActiveTradeForm();
            BamlTradeActionType tradeActionToUse = action;
            if (tradeActionToUse == null) {
                tradeActionToUse = (BamlTradeActionType)form.getActionComboBox().getSelectedItem();
                if ((tradeActionToUse == null) || (tradeActionToUse == BamlTradeActionType.select))
                    tradeActionToUse = BamlTradeActionType.buy;
            }
            BaseTradeForm tradeForm = this.panel4.findTradeForm(productType);
            if (tradeForm == null) {
                tradeForm = this.panel4.findTradeFormForAccount(account);
            }
            if (tradeForm == null)
                tradeForm = this.panel4.getActiveTradeForm();
            activateTradeForm(tradeForm, true);
            tradeForm.resetControlsFrom(tradeForm.getActionComboBox());
            this.panel4.prefillOrder(account, symbol, tradeActionToUse);
        }
    }

    @Override
    protected final boolean acceptsSymbol(String symbol) {
    	return true;
    }

    @Override
    public final void applySymbol(String symbol, Object opaque) {
    	// An opaque BamlProductType sends the symbol to that product's form; anything else falls
    	// back to symbol-based selection. Neither call passes an account.
    	if (opaque instanceof BamlProductType) {
    		prepareTradeForProduct(null, symbol, null, (BamlProductType)opaque);
    	} else {
    		prepareTrade(null, symbol, null);
    	}
    }

    @Override
    public final void hibernate() {
        super.hibernate();
        this.panel4.resumeForms();
    }

    /**
     * Undoes hibernate only when the hibernated flag is set: it re-registers with the state and
     * reloads the forms. Repeated calls therefore do nothing beyond returning true.
     */
    @Override
    public final boolean activate() {
        if (this.hibernated) {
            this.state.addListener(this);
            this.panel4.reloadForms();
            this.hibernated = false;
        }
        return true;
    }

    @Override
    public boolean isBanned()
    {
        return false;
    }

    @Override
    public final void dispose() {
        super.dispose();
        this.panel4.pauseForms();
        // The frame is hidden and dropped only if it is still visible.
        if ((this.tradeFrame != null) && (this.tradeFrame.isVisible())) {
            this.tradeFrame.setVisible(false);
            this.tradeFrame = null;
        }
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);

        // The null check covers any call made before the constructor assigns panel4, such as one
        // from the superclass constructor.
        if (this.panel4 != null)
            this.panel4.setEnabled(enabled);
    }

    @Override
    public final void onActiveAccountChanged(BamlAccountBaseItem accountItem)
    {
        // The first change comes when the account manager has collected its required data: the
        // pad is enabled and restored as on its first restore (default form, enrolled labels).
        if (!isEnabled() && this.accountManager.isRequiredDataCollected()) {
            setEnabled(true);
            setProperties(new LCSessionProperties());
        }
        // A trade is prefilled only when the pad is open, enabled and account-linked, and the
        // panel is in the ready or orderacknow state. Account changes in any other state leave the
        // ticket as it is and are not passed to the superclass.
        BamlState state;
        if ((!isMinimized()) && (isEnabled()) && (isAccountLinkable()) && (isAccountLinked()) && 
                (this.panel4 != null))
            if (((accountItem instanceof BamlAccount)) && (((state = this.panel4.getState()) == BamlState.ready) || (state == BamlState.orderacknow)))
            {
                prepareTrade((BamlAccount)accountItem, null, null);
                super.onActiveAccountChanged(accountItem);
            }
    }

    @Override
    public LCSessionProperties getProperties()
    {
        // The account is dropped so that saved ticket settings never carry a linked account. The
        // panel's own properties are merged in, and "isopen" records whether the pad is open.
        LCSessionProperties sessionProperties = super.getProperties();
        sessionProperties.remove("account");
        sessionProperties.addAll(this.panel4.getProperties());

        sessionProperties.setBoolean("isopen", !isMinimized());

        return sessionProperties;
    }

    /**
     * The account key is removed before anything else sees it, which mirrors getProperties. When
     * no form is active yet and the common elements are available, the default form is activated
     * without opening the pad, and only then are labels enabled for enrolled product types.
     * "isopen" is applied last; if the key is absent, the minimized state stays as it is.
     */
    @Override
    public void setProperties(LCSessionProperties sessionProperties)
    {
        sessionProperties.remove("account");
        super.setProperties(sessionProperties);
        this.panel4.setProperties(sessionProperties);

        TradeIndicators tradeIndicators;
        if ((tradeIndicators = BamlAccountManager.getInstance().getCommonElements()) != null)
        {
            if (this.panel4.getActiveTradeForm() == null)
            {
                activateTradeForm(this.panel4.getDefaultTradeForm(), false);

                Iterator<Entry<BaseTradeForm, LCActionLabel>> iterator = this.tradeFormLabels.entrySet().iterator();
                while (iterator.hasNext())
                {
                    Map.Entry<BaseTradeForm, LCActionLabel> entry = iterator.next();

                    if (tradeIndicators.isEnrolled(entry.getKey().getBamlProductType()))
                        entry.getValue().setEnabled(true);
                }
            }
        }
        if (sessionProperties.containsKey("isopen"))
            setMinimized(!sessionProperties.getBoolean("isopen", false));
    }

    @Override
    public final void refreshChrome()
    {
        super.refreshChrome();
        LCActionLabel activeLabel;
        // Selecting the active label again reapplies its emphasis colour after the inherited
        // chrome refresh, and the panel's theme is reapplied after that.
        if ((activeLabel = (LCActionLabel)this.tradeFormLabels.get(this.panel4.getActiveTradeForm())) != null) {
            activeLabel.setSelected(true);
        }
        this.panel4.applyTheme();
    }

    /**
     * Builds one radio item per form, checked for the active form and enabled only when the common
     * elements exist and enroll that form's product type. Minimize or restore is offered only
     * while attached. Print appears only in the orderpreview and orderacknow states. The HTML
     * viewer items appear only in debug mode.
     */
    protected final LCPopupMenu buildContextMenu()
    {
        LCPopupMenu menu = new LCPopupMenu();

        final BaseTradeForm form = this.panel4.getActiveTradeForm();
        final TradeIndicators tradeIndicators = this.accountManager.getCommonElements();
        final BaseTradeForm[] tradeForms = this.panel4.getAvailableTradeForms();
        for (int i = 0; i < tradeForms.length; i++)
        {
            final BaseTradeForm tradeForm = tradeForms[i];
            JRadioButtonMenuItem menuItem = 
                menu.addRadioMenuItem(tradeForm.getName(), 
                                                  null, 
                                                  -1, 
                                                  tradeForm == form, 
                                                  new Command()
                {
                    public final void execute() {
                        if (BamlTradeTicketPad.this.isEnabled()) {
                            if (BamlTradeTicketPad.this.panel4.onAction())
                            	BamlTradeTicketPad.this.activateTradeForm(tradeForm, true);
                        }
                    }

                });
            menuItem.setEnabled((tradeIndicators != null) && (tradeIndicators.isEnrolled(tradeForm.getBamlProductType())));
        }
        menu.addSeparator();
        if (!isDetached())
            menu.addMenuItem(messages.getString(isMinimized() ? "common.restore" : "common.minimize"), 
                                         null, -1, 
                                         new Command() {
                public final void execute() {
            	 BamlTradeTicketPad.this.toggleMaximizeInLayout();
                }
            });
        menu.addSeparator();
        menu.addMenuItem(messages.getString(isDetached() ? "common.attach" : "common.detach"), 
                                     null, -1, 
                                     new Command() {
            public final void execute() {
            	BamlTradeTicketPad.this.toggleDetached();
            }
        });
        menu.addSeparator();
        menu.addActionMenuItemWithIcon(ActionInfo.PAD_COPYIMG, null, 
                                                   new Command() {
            public final void execute() {
            	BamlTradeTicketPad.this.copyImageToClipboard();
        }
        });
        menu.addSeparator();
        BamlState ticketState;
        if (((ticketState = this.panel4.getState()) == BamlState.orderpreview) || (ticketState == BamlState.orderacknow))
            menu.addPrintMenu(this);
        menu.addHelpMenu(this);
        menu.addDefaultsMenu(this);
        menu.addDisplayPropsMenu(this);

        if (LCUtil.isDebugMode()) {
            menu.addSeparator();
            menu.addMenuItem("View Source", null, -1, new Command() {
                public final void execute() {
                    BamlTradeTicketPad.this.panel4.getHtmlViewerPane().viewSource();
                }
            });
            menu.addMenuItem("View Adjusted Source", null, -1, new Command() {
                public final void execute() {
                    BamlTradeTicketPad.this.panel4.getHtmlViewerPane().viewRenderedSource();
                }
            });
            menu.addMenuItem("Open In Browser", null, -1, new Command() {
                public final void execute() {
                    BamlTradeTicketPad.this.panel4.getHtmlViewerPane().openInBrowser();
                }
            });
        }

        return menu;
    }

    @Override
    public final void printPad()
    {
        this.printing = true;
        this.panel4.printOrder("");
        this.printing = false;
    }

    @Override
    public final void showSelectAccount()
    {
    }

    @Override
    public String getPadDescription()
    {
        BaseTradeForm activeForm;
    	// Uses the active form's description when there is one; otherwise it defers to the
    	// inherited description.
    	if ((this.panel4 != null) && ((activeForm = this.panel4.getActiveTradeForm()) != null)) {
            return activeForm.getFormDescription();
        }

        return super.getPadDescription();
    }

    // Rounded border painted while the ticket is collapsed to its title bar.
    final class MinimizedBorder implements Border
    {
        /**
         * Compared with the focused pad to choose between the focused and unfocused colour keys.
         */
        private BamlTradeTicketPad pad;

        private MinimizedBorder()
        {
            this.pad = BamlTradeTicketPad.this;
        }

        /**
         * Paints a rounded frame in the title colour, with radius-6 corners from 12-pixel arcs,
         * 4-pixel top and bottom bands, side strips and a bottom line. The outline is drawn in the
         * border colour when BORDER_COLOR is defined. Lines are 1 pixel wide with a border colour
         * and 2 pixels without. For example, with width 200 and height 30, the top band runs x 5
         * to 194, and the second-colour bottom band covers x 6 to 194 and y 24 to 30.
         */
        public final void paintBorder(Component component, Graphics graphics, int x, int y, int width, int height)
        {
            LCProperties properties = LCProperties.getInstance();
            LCPad focusedPad = LiveChartState.getInstance().getLcPadContainer().getFocusedPad();

            Color backgroundColor = properties.getColor("APPLET_BACKGROUND");
            Color titleColor = properties.getColor((focusedPad != this.pad) ? "TITLEBAR_BACKGROUND" : "TITLEBAR_FOCUSED_BACKGROUND");
            Color borderColor = properties.getColor((focusedPad != this.pad) ? "BORDER_COLOR" : "BORDER_FOCUSED_COLOR");

            // Drawing on a copy keeps the rendering hint, colour and stroke changes off the
            // caller's Graphics.
            Graphics2D g2 = (Graphics2D)graphics.create();
            int lineWidth = borderColor == null ? 2 : 1;

            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            g2.setColor(backgroundColor);
            g2.fillRect(0, height - 4, width, 4);

            g2.fillRect(0, 0, width, 4);

            g2.setColor(titleColor);

            g2.fillRect(5, 0, width - 11, 4);
            g2.fillArc(-1, 0, 12, 12, 90, 90);
            g2.fillArc(width - 12, 0, 12, 12, 0, 90);
            g2.fillRect(0, 4, 2, height - 7);
            g2.fillRect(width - 2, 4, 2, height - 7);
            g2.fillRect(5, height - lineWidth, width - 10, lineWidth);

            if (borderColor != null)
            {
                g2.setColor(borderColor);
                g2.drawArc(-1, 0, 12, 12, 90, 90);
                g2.drawArc(width - 12, 0, 12, 12, 0, 90);
                g2.fillRect(5, 0, width - 11, 1);
                g2.fillRect(0, 4, lineWidth, height - 7);
                g2.fillRect(width - lineWidth, 4, lineWidth, height - 7);
            }

            g2.setStroke(new BasicStroke(borderColor != null ? 1.0F : 2.0F));

            // The bottom band uses the second title colour, which gives the collapsed bar its
            // lower shade.
            g2.setColor(properties.getColor((focusedPad != this.pad) ? "TITLEBAR_BACKGROUND2" : "TITLEBAR_FOCUSED_BACKGROUND2"));

            g2.fillRect(6, height - 6, width - 12, 6);
            g2.fillArc(0, height - 12, 12, 12, 180, 90);
            g2.fillArc(width - 12, height - 12, 12, 12, 270, 90);
            g2.setColor(titleColor);

            if (borderColor != null)
            {
                g2.setColor(borderColor);
                g2.drawArc(0, height - 12, 12, 12, 180, 90);
                g2.drawArc(width - 13, height - 12, 12, 12, 270, 90);
                g2.fillRect(4, height - lineWidth, width - 8, lineWidth);
            }
            else
            {
                // Without a border colour, the sides and top are repainted in the title colour
                // over the bottom fill.
                g2.setColor(titleColor);
                g2.fillRect(0, 4, 2, height - 7);
                g2.fillRect(width - 2, 4, 2, height - 7);
                g2.fillRect(6, 0, width - 12, 4);
            }
        }

        public final Insets getBorderInsets(Component component)
        {
            int inset = 2;

            Color borderColor = LCProperties.getInstance().getColor("BORDER_COLOR");

            // Each side inset shrinks from 2 to 1 only when BORDER_COLOR is defined and the pad's
            // side is negative; top and bottom stay at 4 and 3.
            if ((borderColor != null) && (this.pad.side < 0))
            {
                inset = 1;
            }

            return new Insets(4, inset, 3, inset);
        }

        public final boolean isBorderOpaque()
        {
            // Not opaque, since pixels outside the rounded corner arcs are never painted.
            return false;
        }
    }
}
