/*
 * Shows rating and research data for one symbol in a panel built from five sub-panels that share
 * one RatingsResearchModel and one RatingsResearchProperties object. The properties' view mode
 * decides which research section is visible: applyViewMode reads it and switches the simple and
 * full sections on or off. The right-click popup and the properties dialog change fields of the
 * shared properties and then call applyViewMode or refresh. writeProperties saves settings to
 * session properties, and setProperties reads them back and then refreshes. dispose detaches every
 * sub-panel from the model before the model frees its resources.
 */
package com.lanvofen.livecharts.cobrand.baml.ratings;

import com.lanvofen.livecharts.applets.LCPad;
import com.lanvofen.livecharts.cobrand.baml.applets.BamlPadUtils;
import com.lanvofen.livecharts.common.LCPanel;
import com.lanvofen.livecharts.common.LCPopupMenu;
import com.lanvofen.livecharts.print.PrintingContext;
import com.lanvofen.livecharts.print.component.PrintableComponent;
import com.lanvofen.livecharts.quotes.FieldHighlightPolicy;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.util.Command;
import com.lanvofen.util.Disposable;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.i18n.LanguageManager;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collection;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * JPanel that displays research and rating information.
 */
public final class RatingsResearchPanel extends LCPanel implements PrintableComponent, Disposable {
  /**
   * Built once per class load in the static block and shared by every instance; showPopupMenu adds
   * symbol menu items from it only when it is non-null and non-empty.
   */
  private static Collection popupActionSet;
  private static LanguageManager languageManager;

  private RatingsResearchModel model;
  private RatingsResearchProperties properties;
  private RatingsResearchSymbolPanel symbolPanel;
  private RatingsResearchHeaderPanel headerPanel;
  private RatingsResearchSimpleResearchPanel simpleResearchPanel;
  private RatingsResearchFullResearchPanel fullResearchPanel;
  private RatingsResearchFlagsPanel flagsPanel;
  private JPanel topPanel;
  private JPanel bottomPanel;
  private JPanel westPanel;
  /**
   * Holds properties.viewMode as of the last applyViewMode call; the constructor overwrites this
   * initial value.
   */
  private int viewMode = RatingsResearchProperties.VIEW_FULLRESRATINGS;

  static {
    // Takes the "bamlratings" pad actions, adds six fixed actions, then keeps only the ones
    // filterSupported accepts.
    Collection all = BamlPadUtils.getPadActions("bamlratings");
    all.add(BamlPadUtils.ActionInfo.symLink);
    all.add(BamlPadUtils.ActionInfo.buy);
    all.add(BamlPadUtils.ActionInfo.sell);
    all.add(BamlPadUtils.ActionInfo.addToWatchlist);
    all.add(BamlPadUtils.ActionInfo.addQuoteAlert);
    all.add(BamlPadUtils.ActionInfo.addNewsAlert);
    popupActionSet = BamlPadUtils.filterSupported(all);
    languageManager = LanguageManager.getInstance();
  }

  /**
   * Creates new RatingsResearchPanel with default properties.
   */
  public RatingsResearchPanel() {
    this(null);
  }

  /**
   * Creates new RatingsResearchPanel with specified properties.
   * @param properties RatingsResearchProperties
   */
  public RatingsResearchPanel(RatingsResearchProperties properties) {
    super(new BorderLayout());
    setOpaque(true);

    // The same properties object goes to the model and to every sub-panel, so a later change to
    // its fields reaches all of them without copying.
    this.properties = properties == null ? new RatingsResearchProperties() : properties;

    // The model is created first because each sub-panel constructor takes it.
    model = new RatingsResearchModel(LiveChartState.getInstance().getSession(), this.properties, true);
    symbolPanel = new RatingsResearchSymbolPanel(model, this.properties);
    headerPanel = new RatingsResearchHeaderPanel(model, this.properties, getSymbolActions());
    simpleResearchPanel = new RatingsResearchSimpleResearchPanel(model, this.properties);
    fullResearchPanel = new RatingsResearchFullResearchPanel(model, this.properties);
    flagsPanel = new RatingsResearchFlagsPanel(model, this.properties);

    // Symbol sits above header; that stack sits above the simple research section in the west
    // column; flags fill the rest of the top row; full research fills the centre below.
    JPanel researchPanel = new JPanel(new BorderLayout());
    researchPanel.setOpaque(false);
    researchPanel.add(symbolPanel, BorderLayout.NORTH);
    researchPanel.add(headerPanel, BorderLayout.CENTER);

    westPanel = new JPanel(new BorderLayout());
    westPanel.setOpaque(false);
    westPanel.add(researchPanel, BorderLayout.NORTH);
    westPanel.add(simpleResearchPanel, BorderLayout.CENTER);

    topPanel = new JPanel(new BorderLayout());
    topPanel.setOpaque(false);
    topPanel.add(westPanel, BorderLayout.WEST);
    topPanel.add(flagsPanel, BorderLayout.CENTER);

    bottomPanel = new JPanel(new BorderLayout());
    bottomPanel.setOpaque(false);
    bottomPanel.setBackground(Color.GREEN);
    bottomPanel.add(fullResearchPanel, BorderLayout.CENTER);

    add(topPanel, BorderLayout.NORTH);
    add(bottomPanel, BorderLayout.CENTER);

    // One listener is shared by all five sub-panels, so a popup trigger on any of them opens the
    // same menu at the click point.
    MouseAdapter mouseAdapter = new MouseAdapter() {
      public void mouseReleased(MouseEvent e) {
        if(GuiUtil.isPopupTrigger(e))
          showPopupMenu(e);
      }
    };

    symbolPanel.addMouseListener(mouseAdapter);
    headerPanel.addMouseListener(mouseAdapter);
    simpleResearchPanel.addMouseListener(mouseAdapter);
    fullResearchPanel.addMouseListener(mouseAdapter);
    flagsPanel.addMouseListener(mouseAdapter);

    // refresh also calls applyViewMode at its end, after it sets the background and the sub-panel
    // sizes and labels.
    applyViewMode();
    refresh();
  }

  /**
   * Only the simple mode gets the small price in the header. Mode 0 hides both research sections,
   * 1 shows only the simple one and 2 only the full one. Any other value matches no case, so
   * visibility stays as it was and only the repaints run.
   */
  private void applyViewMode() {
    viewMode = properties.viewMode;
    headerPanel.setIsSmallPrice(viewMode == RatingsResearchProperties.VIEW_SIMPLERESRATINGS);

    switch(viewMode) {
      case RatingsResearchProperties.VIEW_NORATINGS:
        simpleResearchPanel.setResearchVisible(false);
        fullResearchPanel.setResearchVisible(false);
        break;

      case RatingsResearchProperties.VIEW_SIMPLERESRATINGS:
        simpleResearchPanel.setResearchVisible(true);
        fullResearchPanel.setResearchVisible(false);
        break;

      case RatingsResearchProperties.VIEW_FULLRESRATINGS:
        simpleResearchPanel.setResearchVisible(false);
        fullResearchPanel.setResearchVisible(true);
        break;

    }

    simpleResearchPanel.repaint();
    fullResearchPanel.repaint();
  }

  /**
   * Symbol actions appear only when the model has a non-empty symbol. The "simple" item is shown
   * checked for both mode 1 and mode 0, because the menu offers no way to pick mode 0. Choosing
   * either item calls applyViewMode but not refresh.
   */
  public void showPopupMenu(MouseEvent e) {
    LCPopupMenu menu = new LCPopupMenu();
    String s = model.getSymbol();
    if(!CommonUtils.isEmpty((Object) s) && popupActionSet != null && popupActionSet.size() > 0)
      BamlPadUtils.addSymbolMenuItems(menu, s, popupActionSet);

    menu.addCheckboxMenuItem(languageManager.getText("comp.ratings.viewsimpleres"), null, 0, properties.viewMode == RatingsResearchProperties.VIEW_SIMPLERESRATINGS || properties.viewMode == RatingsResearchProperties.VIEW_NORATINGS, new Command() {
      public void execute() {
        properties.viewMode = RatingsResearchProperties.VIEW_SIMPLERESRATINGS;
        applyViewMode();
      }
    });
    menu.addCheckboxMenuItem(languageManager.getText("comp.ratings.viewfullres"), null, 0, properties.viewMode == RatingsResearchProperties.VIEW_FULLRESRATINGS, new Command() {
      public void execute() {
        properties.viewMode = RatingsResearchProperties.VIEW_FULLRESRATINGS;
        applyViewMode();
      }
    });

    // Print and defaults items need an enclosing LCPad. The display-properties item is added even
    // when none is found, so addDisplayPropsMenu can receive null.
    LCPad lcpad = getParentForPopUpMenu();
    if(lcpad != null) {
      menu.addPrintMenu(lcpad);
      menu.addDefaultsMenu(lcpad);
      menu.addSeparator();
    }
    menu.addDisplayPropsMenu(lcpad);
    menu.show(e.getComponent(), e.getX(), e.getY());
  }

  /**
   * Walks up the component tree from this panel to the nearest LCPad or subclass; returns null
   * when there is none.
   */
  protected LCPad getParentForPopUpMenu() {
    return (LCPad) GuiUtil.findAncestorOfClassOrSubclass(this, LCPad.class, true);
  }

  /**
   * Wraps onAction so a menu can open the properties dialog.
   */
  protected Command getDisplayPropertiesCommand() {
    return new Command() {
      public void execute() {
        RatingsResearchPanel.this.onAction();
      }
    };
  }

  /**
   * Shows the properties dialog for this panel.
   */
  public void onAction() {
    // A new dialog is built on each call, so its controls start from the current property values;
    // showFor then selects the combo boxes and shows it.
    RatingsResearchPropertiesDialog dlg = new RatingsResearchPropertiesDialog(this);
    dlg.showFor(this);
  }

  /**
   * Retrieves a symbol actions.
   * @return symbol actions
   */
  protected String getSymbolActions() {
    // Read only once, in the constructor, for the header panel; an empty string is returned when
    // the key is absent.
    return LiveChartState.getInstance().getLcPadContainer().getDefaultSessionProperties().getProperty("bamlratings.symbolactions", "");
  }

  /**
   * Retrieves a symbol.
   * @return symbol
   */
  public String getSymbol() {
    // The symbol is held by the model, not by this panel; setSymbol passes it to the model the
    // same way.
    return model.getSymbol();
  }

  /**
   * Sets a symbol.
   * @param s symbol
   */
  public void setSymbol(String s) {
    model.setSymbol(s);
  }

  /**
   * Retrieves a component.
   * @return component
   */
  public JComponent getComponent() {
    return this;
  }

  /**
   * Retrieves a component printed size.
   * @return component printed size
   */
  public Dimension getComponentPrintSize() {
    return getPreferredSize();
  }

  /**
   * Prints component.
   * @param g Graphics
   * @param pi PrintingContext
   * @param printing boolean flag
   */
  public void printComponent2(Graphics g, PrintingContext pi, boolean printing) {
    // With the printing flag the panel is drawn through print, otherwise through paint; the
    // PrintingContext is not read.
    if(!printing)
      paint(g);
    else
      print(g);
  }

  /**
   * Sets printer friendly mode.
   * @param mode boolean flag
   */
  public void setPrinterFriendly(boolean mode) {
    // Each sub-panel draws itself, so the mode must reach all five as well as this panel.
    super.setPrinterFriendly(mode);
    symbolPanel.setPrinterFriendly(mode);
    headerPanel.setPrinterFriendly(mode);
    simpleResearchPanel.setPrinterFriendly(mode);
    fullResearchPanel.setPrinterFriendly(mode);
    flagsPanel.setPrinterFriendly(mode);
  }

  /**
   * Repaints panel.
   */
  public synchronized void repaintPanel() {
    super.repaint();
  }

  /**
   * Saves colours, font, precision flags, the coloring policy and the view mode. "coloring" is
   * written only when a policy is set, so a null policy leaves any value already in sp.
   */
  protected void writeProperties(LCSessionProperties sp) {
    sp.setColor("background", properties.backgroundColor);
    sp.setFont("font", properties.font);
    sp.setColor("foreground", properties.foregroundColor);
    sp.setColor("labelcolor", properties.labelColor);
    sp.setColor("ratingbackcolor", properties.ratingBackColor);
    sp.setColor("ratingforecolor", properties.ratingForeColor);
    sp.setColor("ratingselbackcolor", properties.ratingSelBackColor);
    sp.setColor("ratingselforecolor", properties.ratingSelForeColor);
    sp.setColor("negchcolor", properties.downChangeColor);
    sp.setColor("poschcolor", properties.upChangeColor);
    sp.setBoolean("showfullprec", properties.showFullPrec);
    sp.setBoolean("showfullpriceprec", properties.showFullPricePrec);
    sp.setBoolean("showmonthname", properties.showMonthName);
    sp.setColor("symbolcolor", properties.symbolColor);
    sp.setColor("zerochcolor", properties.zeroChangeColor);
    if(properties.colorPolicy != null)
      sp.setProperty("coloring", properties.colorPolicy.toKeyString());
    sp.setInt("viewmode", properties.viewMode);
  }

  /**
   * Delegates to writeProperties, which does not clear sp first.
   */
  public void saveProperties(LCSessionProperties sp) {
    writeProperties(sp);
  }

  /**
   * Changes the shared properties object in place, and only for keys present in sp, so missing
   * keys keep their current values. It also reads ratinglayout and showratingname.
   */
  public void setProperties(LCSessionProperties sp) {
    RatingsResearchProperties props = properties;
    if(sp.containsKey("ratinglayout"))
      props.ratingLayout = sp.getInt("ratinglayout", props.ratingLayout);
    if(sp.containsKey("showratingname"))
      props.showRatingName = sp.getBoolean("showratingname", props.showRatingName);
    if(sp.containsKey("background"))
      props.backgroundColor = sp.getColor("background", props.backgroundColor);
    if(sp.containsKey("font"))
      props.font = sp.getFont("font", props.font);
    if(sp.containsKey("foreground"))
      props.foregroundColor = sp.getColor("foreground", props.foregroundColor);
    if(sp.containsKey("labelcolor"))
      props.labelColor = sp.getColor("labelcolor", props.labelColor);
    if(sp.containsKey("ratingbackcolor"))
      props.ratingBackColor = sp.getColor("ratingbackcolor", props.ratingBackColor);
    if(sp.containsKey("ratingforecolor"))
      props.ratingForeColor = sp.getColor("ratingforecolor", props.ratingForeColor);
    if(sp.containsKey("ratingselbackcolor"))
      props.ratingSelBackColor = sp.getColor("ratingselbackcolor", props.ratingSelBackColor);
    if(sp.containsKey("ratingselforecolor"))
      props.ratingSelForeColor = sp.getColor("ratingselforecolor", props.ratingSelForeColor);
    if(sp.containsKey("negchcolor"))
      props.downChangeColor = sp.getColor("negchcolor", props.downChangeColor);
    if(sp.containsKey("poschcolor"))
      props.upChangeColor = sp.getColor("poschcolor", props.upChangeColor);
    if(sp.containsKey("showfullprec"))
      props.showFullPrec = sp.getBoolean("showfullprec", props.showFullPrec);
    if(sp.containsKey("showfullpriceprec"))
      props.showFullPricePrec = sp.getBoolean("showfullpriceprec", props.showFullPricePrec);
    if(sp.containsKey("showmonthname"))
      props.showMonthName = sp.getBoolean("showmonthname", props.showMonthName);
    if(sp.containsKey("symbolcolor"))
      props.symbolColor = sp.getColor("symbolcolor", props.symbolColor);
    if(sp.containsKey("zerochcolor"))
      props.zeroChangeColor = sp.getColor("zerochcolor", props.zeroChangeColor);

    if(sp.containsKey("coloring")) {
      String val = sp.getProperty("coloring", null);
      // The value is split on commas. One part gives a policy with a null extra. Two parts give
      // key and extra, e.g. "netchange,change" becomes key "netchange" and extra "change". Any
      // other count leaves the current policy unchanged.
      String[] parts = CommonUtils.split(val, ",");

      if(parts.length == 1 || parts.length == 2) {
        String key = parts[0];
        String extra = parts.length == 2 ? parts[1] : null;
        props.colorPolicy = new FieldHighlightPolicy(key, extra);
      }
    }
    // When the key is present, VIEW_FULLRESRATINGS is passed to getInt as the fallback, not the
    // current mode.
    if(sp.containsKey("viewmode"))
      props.viewMode = sp.getInt("viewmode", RatingsResearchProperties.VIEW_FULLRESRATINGS);

    // Pushes the new values to the sub-panels and reapplies the view mode.
    refresh();
  }

  /**
   * Refreshes itself.
   */
  public void refresh() {
    // The background comes from properties. Each sub-panel then recomputes its size or labels from
    // the properties, and applyViewMode runs last so visibility matches the current mode.
    setBackground(properties.backgroundColor);

    symbolPanel.resizeToText();
    headerPanel.reset();
    simpleResearchPanel.reapplyLabels();
    fullResearchPanel.reapplyLabels();
    flagsPanel.refreshSize();
    applyViewMode();
  }

  /**
   * Retrieves ratings research properties.
   * @return properties
   */
  public RatingsResearchProperties getRatingsResearchProperties() {
    return properties;
  }

  /**
   * Disposes this panel resources.
   */
  public void dispose() {
    // All five sub-panels detach from the shared model first; the model frees its resources only
    // if a symbol was ever set.
    symbolPanel.unregisterFromModel();
    headerPanel.unregisterFromModel();
    simpleResearchPanel.unregisterFromModel();
    fullResearchPanel.unregisterFromModel();
    flagsPanel.unregisterFromModel();
    if(model.symbol != null)
      model.releaseResources();
  }

  /**
   * Retrieves a model.
   * @return Model
   */
  public RatingsResearchModel getModel() {
    return model;
  }

}
