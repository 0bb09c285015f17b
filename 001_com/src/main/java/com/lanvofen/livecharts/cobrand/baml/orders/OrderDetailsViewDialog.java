/*
 * Shows the details of one order in a dialog. The constructor turns the report's order status into
 * display strings in the `values` map, and into `legs` for a multi-leg options order. It then
 * builds a header panel and a print header from those strings, an activity table below them, and a
 * button bar with print, close and the order actions the order allows. It registers with the order
 * status session and asks for the order's details through `reload()`. `opinionInfoReceived`
 * accepts only the reply whose id matches the stored `requestId`, fills the table and re-enables
 * the buttons. `dispose` removes the listener again.
 */
package com.lanvofen.livecharts.cobrand.baml.orders;

import com.lanvofen.jmaf.baml.common.BamlProductType;
import com.lanvofen.jmaf.baml.orderstatus.BamlOrderDetailsData;
import com.lanvofen.jmaf.baml.orderstatus.BamlOrderStatus;
import com.lanvofen.jmaf.baml.orderstatus.BamlOrderStatusSession;
import com.lanvofen.jmaf.baml.orderstatus.BamlOrderStatusView;
import com.lanvofen.jmaf.baml.research.BamlResearchReport;
import com.lanvofen.jmaf.baml.tuple.BamlStandardActiveFieldFormater;
import com.lanvofen.jmaf.baml.tuple.BamlStandardActiveFields;
import com.lanvofen.jmaf.opinioninfo.OpinionInfoEvent;
import com.lanvofen.jmaf.opinioninfo.OpinionInfoListener;
import com.lanvofen.livecharts.cobrand.baml.applets.BamlPadUtils;
import com.lanvofen.livecharts.cobrand.baml.trade.BamlTradeOrderType;
import com.lanvofen.livecharts.common.FixedSizeButton;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.LCPanel;
import com.lanvofen.livecharts.common.LCScrollPane;
import com.lanvofen.livecharts.common.OutlineBorder;
import com.lanvofen.livecharts.common.SmallStatusPanel;
import com.lanvofen.livecharts.dialogs.CommonDialog;
import com.lanvofen.livecharts.print.border.BorderPrintInfo;
import com.lanvofen.livecharts.print.border.BorderPrintInfoProvider;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.runtime.HelpUrlSource;
import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.livecharts.utils.PrintUtils;
import com.lanvofen.util.Debug;
import com.lanvofen.util.common.CommonUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.AbstractBorder;

/**
 * Order Details, dialog.
 */
public final class OrderDetailsViewDialog extends CommonDialog
    implements OpinionInfoListener, BorderPrintInfoProvider, HelpUrlSource
{
  /**
   * Assigned near the end of the constructor, before the first `reload()`, which uses it to send
   * the request; `dispose` uses it to unregister.
   */
  private final BamlOrderStatusSession session;
  
  /**
   * Shared with the table and with the preview dialogs; `setVisible(false)` writes the table's
   * sort state back into it so the next dialog starts with the same sort.
   */
  OrdersProperties properties;
  private OrderDetailsTableModel tableModel;
  private DetailPanel detailPanel;
  private JLabel downloadingLabel;
  OrderDetailsTable table;
  private LCScrollPane scrollPane;
  
  JButton cancelButton;
  JButton extendButton;
  JButton amendButton;
  
  private JButton printButton;
  private JButton closeButton;

  /**
   * Display strings keyed by field name, filled only in the constructor. `DetailPanel` and
   * `getBorderPrintInfo` read it, and they use key presence (for example "stopPrice" or
   * "underLyingSymbol") to decide which rows appear.
   */
  Map values;
  /**
   * Stays null unless the order is a multi-leg options order; in that case it holds two maps, each
   * with "action" and "symbol".
   */
  List legs;

  SmallStatusPanel statusPanel;

  Font labelFont;
  Font valueFont;

  BamlProductType productType;

  /**
   * Sent with `uniqueIndex` in every details request and shown in the title.
   */
  private String orderExecutionNumber;
  private int uniqueIndex = -1;
  /**
   * The id of the request reload sent last; -1 once its reply has arrived.
   */
  private int requestId = -1;

  /**
   * When true, the single-leg quantity is shown with a leading '$'.
   */
  private boolean dollarQuantity;

  /**
   * The steps run in a fixed order: `values`, `legs` and `statusPanel` must exist before `new
   * DetailPanel()`, because its constructor reads them. `session` must be set and the listener
   * added before `reload()` sends the request, so the reply can be recognised.
   */
  public OrderDetailsViewDialog(OrdersProperties properties, BamlResearchReport report)
  {
    this.properties = properties;

    labelFont = properties.font.deriveFont(Font.BOLD);
    valueFont = properties.font.deriveFont(Font.PLAIN);
    
    // Fails with "illegal record" when no report is given; every later step dereferences the
    // report.
    Debug.requireTrueWithMessage(report != null, "illegal record");
    BamlOrderStatus os = report.getOrderStatus();

    orderExecutionNumber = os.getOrderExecutionNumber();
    uniqueIndex = os.getUniqueIndex();
    productType = report.getProductType();

    // Picks the title key by product type. Any type other than equity, option or mutual fund is
    // turned into ALL. That value is then sent in requests, shows the order-type rows and omits
    // the option activity rows.
    String title;
    if (productType == BamlProductType.EQUITY)
    {
      title = "comp.orders.detail.viewequity";
    }
    else if (productType == BamlProductType.OPTION)
    {
      title = "comp.orders.detail.viewoption";
    }
    else if (productType ==BamlProductType.MUTUAL_FUND)
    {
      title = "comp.orders.detail.viewmutfund";
    }
    else
    {
      productType = BamlProductType.ALL;
      title = "comp.orders.detail.view";
    }
    // A null execution number becomes "" in the formatted title.
    setTitle(languageManager.format(title, new Object[]{CommonUtils.stringOrDefault(orderExecutionNumber, "")}));

    boolean isExpiry = os.isExpiry();
    dollarQuantity = report.isQuantityWithDollarSign();

    statusPanel = new SmallStatusPanel();

    values = new HashMap();

    BamlTradeOrderType orderType = report.getOrderType();
    
    String account = BamlStandardActiveFieldFormater.formatRecordField(report, BamlStandardActiveFields.ACCOUNT);
    String accountName = BamlStandardActiveFieldFormater.formatRecordField(report, BamlStandardActiveFields.ACCOUNT_NAME);

    // Combines account and name. Example: "ACC1" and "MAIN" give "ACC1 (MAIN)", "ACC1" with no
    // name gives "ACC1", a name alone gives the name, and neither gives "--".
    String value;
    if (CommonUtils.isEmpty(account))
    {
      value = CommonUtils.isEmpty(accountName) ? "--" : accountName;
    }
    else
    {
      value = CommonUtils.isEmpty(accountName) ? account : (account + " (" + accountName + ')');
    }
    values.put("account", value);
    
    BamlOrderStatus osInfo = report.getOrderStatus();
    // A single-leg order fills quantity, action and a symbol. A multi-leg options order fills
    // "underLyingSymbol", which is the key `DetailPanel` and the print header use to pick the leg
    // layout.
    if (!osInfo.isMultiLegOptionsOrder())
    {
      value = BamlStandardActiveFieldFormater.formatRecordField(report, BamlStandardActiveFields.QUANTITY);
      // Example: a formatted quantity "100" is stored as "$100" when `dollarQuantity` is set.
      values.put("quantity", dollarQuantity ? ('$' + value) : value);
      value = BamlStandardActiveFieldFormater.formatRecordField(report, BamlStandardActiveFields.ACTION);
      values.put("action", value);

      // For an exchange, the symbol is stored as the sell symbol and the other exchange fields are
      // stored as empty strings so they show blank. The panel itself picks the exchange layout
      // from the action text "EXCHANGE", not from this flag.
      if (osInfo.isExchangeAction())
      {
        value = BamlStandardActiveFieldFormater.formatRecordField(report, BamlStandardActiveFields.SYMBOL);
        values.put("sellSymbol", value);
        values.put("buySymbol", "");
        values.put("divReinvestment", "");
        values.put("estOrderAmmount", "");
        values.put("transactionFee", "");
        values.put("estimateTotal", "");
      }
      else
      {
        value = BamlStandardActiveFieldFormater.formatRecordField(report, BamlStandardActiveFields.SYMBOL);
        values.put("symbol", value);
      }
    }
    else
    {
      value = BamlStandardActiveFieldFormater.formatRecordField(report, BamlStandardActiveFields.SYMBOL);
      values.put("underLyingSymbol", value);

      // Always exactly two legs, each formatted straight from the status getters rather than from
      // record fields.
      legs = new ArrayList();
      
      Map leg1 = new HashMap();
      value = BamlStandardActiveFieldFormater.formatField(osInfo.getAction(), BamlStandardActiveFields.ACTION);
      leg1.put("action", value);
      value = BamlStandardActiveFieldFormater.formatField(osInfo.getSecuritySymbol(), BamlStandardActiveFields.SYMBOL);
      leg1.put("symbol", value);
      legs.add(leg1);

      Map leg2 = new HashMap();
      value = BamlStandardActiveFieldFormater.formatField(osInfo.getAction2(), BamlStandardActiveFields.ACTION);
      leg2.put("action", value);
      value = BamlStandardActiveFieldFormater.formatField(osInfo.getSecuritySymbol2(), BamlStandardActiveFields.SYMBOL);
      leg2.put("symbol", value);
      legs.add(leg2);
    }

    // Mutual funds get no order type, price or duration rows.
    if (productType != BamlProductType.MUTUAL_FUND)
    {
      // The order type enum's text is preferred; the formatted record field is used only when the
      // report has no enum value.
      value = orderType != null
      ? orderType.toString()
          : BamlStandardActiveFieldFormater.formatRecordField(report, BamlStandardActiveFields.ORDER_TYPE);
      values.put("orderType", value);
      // Price keys by order type: limit gives "limitPrice", stop gives "stopPrice", stop-limit
      // gives both, and credit or debit give "price". Any other type adds no price key, so no
      // price row is shown.
      if (orderType == BamlTradeOrderType.limit)
      {
        value = BamlStandardActiveFieldFormater.formatRecordFieldWithDollar(report, BamlStandardActiveFields.LIMIT_PRICE); 
        values.put("limitPrice", value);
      }
      else if (orderType == BamlTradeOrderType.stop)
      {
        value = BamlStandardActiveFieldFormater.formatRecordFieldWithDollar(report, BamlStandardActiveFields.STOP_PRICE);
        values.put("stopPrice", value);
      }
      else if (orderType == BamlTradeOrderType.stopLimit)
      {
        value = BamlStandardActiveFieldFormater.formatRecordFieldWithDollar(report, BamlStandardActiveFields.STOP_PRICE);
        values.put("stopPrice", value);
        value = BamlStandardActiveFieldFormater.formatRecordFieldWithDollar(report, BamlStandardActiveFields.LIMIT_PRICE);
        values.put("limitPrice", value);
      }
      else if (orderType == BamlTradeOrderType.credit)
      {
        value = BamlStandardActiveFieldFormater.formatRecordFieldWithDollar(report, BamlStandardActiveFields.PRICE);
        values.put("price", value);
      }
      else if (orderType == BamlTradeOrderType.debit)
      {
        value = BamlStandardActiveFieldFormater.formatRecordFieldWithDollar(report, BamlStandardActiveFields.PRICE);
        values.put("price", value);
      }

      value = BamlStandardActiveFieldFormater.formatRecordField(report, BamlStandardActiveFields.DURATION);
      // "GTC" in any letter case is replaced with the localized duration text; other durations are
      // shown as formatted.
      if ("GTC".equalsIgnoreCase(value)) {
    	  value = languageManager.getMessage("ordersfilter.duration.gtc");
      }
      values.put("duration", value);
    }

    // Only option orders get the four quantity fields, which feed the activity section.
    if (productType == BamlProductType.OPTION)
    {
      values.put("totalQuantity", BamlStandardActiveFieldFormater.formatRecordField(report, BamlStandardActiveFields.TOTAL_QUANTITY));
      values.put("remainingQuantity", BamlStandardActiveFieldFormater.formatRecordField(report, BamlStandardActiveFields.REMAINING_QUANTITY));
      values.put("executedQuantity", BamlStandardActiveFieldFormater.formatRecordField(report, BamlStandardActiveFields.EXECUTED_QUANTITY));
      values.put("cancelledQuantity", BamlStandardActiveFieldFormater.formatRecordField(report, BamlStandardActiveFields.CANCELLED_QUANTITY));
    }

    // Built only here, after every value above is stored; the panel is never rebuilt, so `values`
    // changes made later would not appear.
    detailPanel = new DetailPanel();

    // Shown above the table with a loading icon until the first reply arrives; an error reply
    // replaces its text.
    downloadingLabel = new LCLabel("", properties.foreground, properties.font); //$NON-NLS-1$
    downloadingLabel.setOpaque(false);
    downloadingLabel.setBorder(BorderFactory.createCompoundBorder(
        new OutlineBorder(false, true, false, false, 5, 1),
        BorderFactory.createEmptyBorder(10, 10, 10, 10)));
    downloadingLabel.setText(languageManager.getMessage("comp.orders.detail.downloading"));
    downloadingLabel.setIcon(ResourceManager.loadingIcon);
    downloadingLabel.setHorizontalTextPosition(SwingConstants.LEFT);

    tableModel = new OrderDetailsTableModel(
        properties, BamlStandardActiveFields.ORDER_DETAIL_COLUMNS);
    // Restores the sort saved by an earlier dialog's `setVisible(false)`.
    tableModel.setSortColumn(properties.doubleClickColumn, properties.doubleClickDescending);

    table = new OrderDetailsTable(properties, tableModel);
    table.setBorderPrintInfoProvider(this);

    table.setBackground(table.properties.background);
    table.getTableHeader().setBackground(table.properties.background);

    table.setForeground(table.properties.foreground);
    table.setGridColor(table.properties.gridColor);
    table.setShowHorizontalLines(table.properties.gridHorizontal);
    table.setShowVerticalLines(table.properties.gridVertical);
    // Cell spacing is 1 pixel only on the axes where grid lines are shown, and 0 otherwise.
    table.setIntercellSpacing(
        new Dimension(
            table.properties.gridVertical ? 1 : 0, 
            table.properties.gridHorizontal ? 1 : 0));
    table.setRowHeight(GuiUtil.getFontHeight(table.properties.font));
    Dimension ps = table.getPreferredSize();
    // The viewport is sized for ten rows. Example: row height 16 with horizontal lines gives (16 +
    // 1) * 10 = 170 pixels.
    ps.height = (table.getRowHeight() + table.getIntercellSpacing().height)*10;
    table.setPreferredScrollableViewportSize(ps);

    scrollPane = new LCScrollPane(table);
    scrollPane.setOpaque(false);
    // Kept hidden until `opinionInfoReceived` has rows to show, so only the downloading label is
    // visible at first.
    scrollPane.setVisible(false);
    scrollPane.setBorder(BorderFactory.createEmptyBorder());
    scrollPane.getViewport().setOpaque(false);
    scrollPane.getViewport().setBackground(properties.background);

    JPanel tablePanel = new JPanel(new BorderLayout(0,0));
    tablePanel.setOpaque(true);
    tablePanel.setBackground(properties.background);
    tablePanel.setBorder(BorderFactory.createEmptyBorder());
    tablePanel.add(downloadingLabel, BorderLayout.NORTH);
    tablePanel.add(scrollPane, BorderLayout.CENTER);
    // Gives the table area the ten-row height even while the scroll pane is hidden, so `pack()`
    // reserves room for it.
    tablePanel.setPreferredSize(table.getPreferredScrollableViewportSize());

    printButton = new FixedSizeButton(languageManager.getMessage("common.print"), 60, 20); //$NON-NLS-1$
    printButton.addActionListener(new ActionListener()
    {
      public final void actionPerformed(ActionEvent actionevent)
      {
        PrintUtils.printTable(OrderDetailsViewDialog.this, table, "orderdetails", OrderDetailsViewDialog.this.getTitle());
      }
    });

    // The dialog's OK button, relabelled; `onConfirm` routes it to cancel, so it only closes the
    // dialog.
    closeButton = createOkButton();
    closeButton.setText(languageManager.getLabel("close"));

    JPanel buttonPane = new LCPanel(new BorderLayout());

    JPanel leftButtons = new LCPanel(new FlowLayout(FlowLayout.LEFT, 3, 4))
    {
      @Override
      protected final Color getBackgroundColor()
      {
        return LCProperties.getInstance().getColor("TOOLBAR_BACKGROUND");
      }
    };
    // Each action button is created only when the order is not an expiry and the status allows
    // that action. Fields for buttons that were not created stay null, which is why every later
    // use checks for null.
    if (!isExpiry && os.isCancelEligible())
    {
      cancelButton = new FixedSizeButton(languageManager.getMessage("comp.orders.cancelorder"), 80, 20);
      cancelButton.addActionListener(new ActionListener()
      {
        public final void actionPerformed(ActionEvent actionevent)
        {
          // The success flag is read right after `openDialog` returns. On success all action
          // buttons are hidden and the details are requested again.
          CancelPreviewOrderDialog cpod = new CancelPreviewOrderDialog(report, properties);
          cpod.openDialog(OrderDetailsViewDialog.this);
          if (cpod.isOperationSuccess())
          {
            if (cancelButton != null)
            {
              cancelButton.setVisible(false);
            }
            if (extendButton != null)
            {
              extendButton.setVisible(false);
            }
            if (amendButton != null)
            {
              amendButton.setVisible(false);
            }
            reload();
          }
        }
      });
      leftButtons.add(cancelButton);
    }
    if (!isExpiry && os.isAmendEligible())
    {
      amendButton = new FixedSizeButton(languageManager.getMessage("comp.orders.amendorder"), 80, 20);
      amendButton.addActionListener(new ActionListener()
      {
        public final void actionPerformed(ActionEvent actionevent)
        {
          // Hides this dialog without disposing it and hands the order status to `BamlPadUtils`.
          OrderDetailsViewDialog.this.setVisible(false);
          BamlPadUtils.updateOrderStatus(report.getOrderStatus());
        }
      });
      leftButtons.add(amendButton);
    }
    if (!isExpiry && os.isGtcRenewalInd())
    {
      extendButton = new FixedSizeButton(languageManager.getMessage("comp.orders.extendorder"), 80, 20);
      extendButton.addActionListener(new ActionListener()
      {
        public final void actionPerformed(ActionEvent actionevent)
        {
          ExtendPreviewOrderDialog epod = new ExtendPreviewOrderDialog(report, properties);
          epod.openDialog(OrderDetailsViewDialog.this);
          // A successful extension hides only the extend button; cancel and amend stay available.
          if (epod.isOperationSuccess())
          {
            if (extendButton != null)
            {
              extendButton.setVisible(false);
            }
            reload();
          }
        }
      });
      leftButtons.add(extendButton);
    }
    buttonPane.add(leftButtons, BorderLayout.CENTER);

    JPanel rightButtons = new LCPanel(new FlowLayout(FlowLayout.RIGHT, 3, 4))
    {
      @Override
      protected final Color getBackgroundColor()
      {
        return LCProperties.getInstance().getColor("TOOLBAR_BACKGROUND");
      }
    };
    rightButtons.add(printButton);
    rightButtons.add(closeButton);
    buttonPane.add(rightButtons, BorderLayout.EAST);

    Container content = getContentPane();
    content.setLayout(new BorderLayout());
    content.add(detailPanel, BorderLayout.NORTH);
    content.add(tablePanel, BorderLayout.CENTER);
    content.add(buttonPane, BorderLayout.SOUTH);

    // Calls the override below, which can widen the dialog to fit its title.
    pack();

    session = (BamlOrderStatusSession)LiveChartState.getInstance().getSession().getFacet(BamlOrderStatusSession.class);
    // Only `BamlOrderDetailsData` events are delivered here, and they must still match
    // `requestId`.
    session.addListener(this, BamlOrderDetailsData.class);
    
    reload();
  }
  
  /**
   * Sends a new details request and stores its id, replacing any earlier one so a late reply to
   * the old request is ignored. Print and action buttons stay disabled until the matching reply
   * arrives. Buttons hidden after a cancel or extend stay hidden, because enabling does not show
   * them.
   */
  void reload()
  {
    statusPanel.setStatus(1);
    requestId = session.requestOrderStatusesByView(orderExecutionNumber, 
        productType, false, BamlOrderStatusView.ORDER_DETAIL, uniqueIndex, true);
    
    if (cancelButton != null)
    {
      cancelButton.setEnabled(false);
    }
    if (extendButton != null)
    {
      extendButton.setEnabled(false);
    }
    if (amendButton != null)
    {
      amendButton.setEnabled(false);
    }
    printButton.setEnabled(false);
  }

  /**
   * Takes the order details answering this dialog's own request: the order's activities fill the
   * table, which replaces the downloading label, and the print button and the action buttons the
   * order has are enabled again. An error shows its message in the label.
   */
  public final void opinionInfoReceived(OpinionInfoEvent event)
  {
    // Drops other data types and replies to other requests, including requests sent by other
    // dialogs.
    if (!(event.getSource() instanceof BamlOrderDetailsData) || event.getRequestId() != requestId)
    {
      return;
    }
    // Cleared so a repeated delivery with the same id is not applied twice.
    requestId = -1;
    BamlOrderDetailsData data = (BamlOrderDetailsData)event.getSource();
    if (data.isErrorResponse())
    {
      // On error the label stays visible with the message, and the print and action buttons remain
      // disabled.
      downloadingLabel.setText(data.getErrorMessage());
      downloadingLabel.setIcon(null);
      statusPanel.setStatus(2);
      return;
    }
    ArrayList rows = new ArrayList();
    // A null activity list leaves the table empty instead of failing.
    if (data.getOrderActivities() != null)
    {
      for (Object activity : data.getOrderActivities())
      {
        // Each activity must be a `BamlOrderStatus`, otherwise the cast throws; it is wrapped as a
        // report so the table model can read its fields.
        rows.add(new BamlResearchReport((BamlOrderStatus)activity));
      }
    }
    // Clearing first makes a reload replace the rows instead of appending to them.
    tableModel.clearRows();
    tableModel.addRows(rows);
    // The label is never shown again after this, so later reloads keep the old rows on screen
    // until their reply replaces them.
    downloadingLabel.setVisible(false);
    scrollPane.setVisible(true);
    statusPanel.setStatus(0);

    if (cancelButton != null)
    {
      cancelButton.setEnabled(true);
    }
    if (extendButton != null)
    {
      extendButton.setEnabled(true);
    }
    if (amendButton != null)
    {
      amendButton.setEnabled(true);
    }
    printButton.setEnabled(true);
  }

  /**
   * The dialog has no confirm action, so confirming closes it the same way as cancel.
   */
  @Override
  protected final void onConfirm()
  {
    this.onCancel();
  }

  @Override
  public final void pack()
  {
    // After the normal pack, the dialog is widened to the title text plus 100 pixels if the packed
    // width is smaller. Example: a 320-pixel title needs 420, so a 380-pixel dialog gets 420 as
    // its preferred width and is packed again; a 450-pixel dialog is left as it is.
    super.pack();
    String title = getTitle();
    if (!CommonUtils.isEmpty(title))
    {
      Dimension size = getPreferredSize();
      int titleSize = GuiUtil.getStringWidth(LCProperties.getInstance().getFont("TITLEBAR_FONT"), title) + 100;
      if (titleSize > size.width)
      {
        size.width = titleSize;
        setPreferredSize(size);
        super.pack();
      }
    }
  }

  @Override
  public final void setVisible(boolean vis)
  {
    // The sort state is saved before hiding so the next dialog's constructor can restore it; it is
    // saved on every hide, including when the amend button hides the dialog.
    if (!vis)
    {
      properties.doubleClickColumn = tableModel.getSortColumnIndex();
      properties.doubleClickDescending = tableModel.isSortDescending();
    }

    super.setVisible(vis);

    if (vis)
    {
      // Done after showing, because focus can be requested only for a displayable, visible window.
      closeButton.requestFocusInWindow();
    }
  }

  @Override
  public final void dispose()
  {
    // Unregisters before the window is torn down, so no reply reaches a disposed dialog.
    session.removeListener(this, BamlOrderDetailsData.class);
    super.dispose();
  }

  final class MyValue extends JLabel
  {
    /**
     * Value text: left-aligned, plain font, dialog foreground color.
     */
    MyValue(String s)
    {
      super(s, SwingConstants.LEFT);
      setForeground(properties.foreground);
      setFont(valueFont);
    }
  }

  final class MyLabel extends JLabel
  {
    /**
     * Label text gets ": " appended and the bold font, so callers pass the bare label.
     */
    MyLabel(String s)
    {
      super(s + ": ", SwingConstants.LEFT);
      setForeground(properties.foreground);
      setFont(labelFont);
    }
  }

  /**
   * Lays out the header as a one-column `GridBagLayout`, where each grid row holds a horizontal
   * `Box`. `constraints.gridy` advances once per row, and `constraints.gridx` is reused as a count
   * of the items already in the current row, which decides which gap goes in front of the next
   * item.
   */
  final class DetailPanel extends JPanel
  {
    private GridBagConstraints constraints;
    private Dimension smallGap;
    private Dimension largeGap;
    private Box currentRow;

    /**
     * Needed to create `MyLabel`, `MyValue` and `TitledLineBorder`, which are inner classes of the
     * dialog, from helper methods.
     */
    private OrderDetailsViewDialog owner;
    DetailPanel()
    {
      super(new GridBagLayout());
      owner = OrderDetailsViewDialog.this;

      setOpaque(true);
      setBackground(properties.background);
      setBorder(BorderFactory.createEmptyBorder(2, 2, 10, 2));

      constraints = new GridBagConstraints();
      // A horizontal weight with horizontal fill makes every row box span the panel width; the
      // northwest anchor keeps the contents at the top left.
      constraints.weightx = 1.0;
      constraints.weighty = 0.0;
      constraints.gridwidth = 1;
      constraints.gridheight = 1;
      constraints.insets = new Insets(2, 0, 2, 0);
      constraints.anchor = GridBagConstraints.NORTHWEST;
      constraints.fill = GridBagConstraints.HORIZONTAL;

      // 2 pixels separate a label from its value; 15 pixels separate one label-value pair from the
      // next in the same row.
      smallGap = new Dimension(2, 1);
      largeGap = new Dimension(15, 1);

      // The first row holds the account and the status panel, so the download status shows beside
      // the account.
      startRow();
      MyLabel l1 = new MyLabel(languageManager.getLabel("account"));
      MyValue v1 = new MyValue(CommonUtils.stringOrDefault(values.get("account"), ""));
      addLabelRow(l1, v1);
      addComponent(statusPanel);

      // Picks the layout in the same way as `getBorderPrintInfo`: leg layout when
      // "underLyingSymbol" is present, otherwise the exchange or standard layout chosen by the
      // action text.
      if (!values.containsKey("underLyingSymbol"))
      {
        startRow();
        String action = CommonUtils.stringOrDefault(values.get("action"), "--");
        if ("EXCHANGE".equalsIgnoreCase(action))
        {
          MyLabel l2 = new MyLabel(languageManager.getMessage("comp.orders.action"));
          addLabelRow(l2, new MyValue(action));

          startRow();
          MyLabel l3 = new MyLabel(languageManager.getMessage("comp.orders.detail.sellsym"));
          addLabelRow(l3, new MyValue(CommonUtils.stringOrDefault(values.get("sellSymbol"), "")));

          startRow();
          MyLabel l4 = new MyLabel(languageManager.getMessage("comp.orders.detail.buysym"));
          addLabelRow(l4, new MyValue(CommonUtils.stringOrDefault(values.get("buySymbol"), "")));

          startRow();
          MyLabel l5 = new MyLabel(languageManager.getMessage("comp.orders.detail.sellquontity"));
          addLabelRow(l5, new MyValue(CommonUtils.stringOrDefault(values.get("quantity"), "")));

          // Aligns the first column of labels (account through sell quantity); the four cost rows
          // are aligned as a separate group below.
          GuiUtil.alignLabels(new JLabel[]{l1, l2, l3, l4, l5});

          startRow();
          MyLabel l6 = new MyLabel(languageManager.getMessage("comp.orders.detail.divreinvestment"));
          addLabelRow(l6, new MyValue(CommonUtils.stringOrDefault(values.get("divReinvestment"), "")));

          startRow();
          MyLabel l7 = new MyLabel(languageManager.getMessage("comp.orders.detail.estorderamount"));
          addLabelRow(l7, new MyValue(CommonUtils.stringOrDefault(values.get("estOrderAmmount"), "")));

          startRow();
          MyLabel l8 = new MyLabel(languageManager.getMessage("comp.orders.detail.transactionfee"));
          addLabelRow(l8, new MyValue(CommonUtils.stringOrDefault(values.get("transactionFee"), "")));

          startRow();
          MyLabel l9 = new MyLabel(languageManager.getMessage("comp.orders.detail.esttotal"));
          addLabelRow(l9, new MyValue(CommonUtils.stringOrDefault(values.get("estimateTotal"), "")));

          GuiUtil.alignLabels(new JLabel[]{l6, l7, l8, l9});
        }
        else
        {
          // Symbol and quantity share one row and action goes on the next. Only the first label of
          // each row (account, symbol, action) is aligned, because the quantity label sits
          // mid-row.
          MyLabel l2 = new MyLabel(languageManager.getLabel("sym"));
          v1 = new MyValue(CommonUtils.stringOrDefault(values.get("symbol"), ""));
          addLabelRow(l2, v1);
          MyLabel l3 = new MyLabel(languageManager.getMessage("comp.orders.quantity"));
          MyValue v3 = new MyValue(CommonUtils.stringOrDefault(values.get("quantity"), ""));
          addLabelRow(l3, v3);

          startRow();
          MyLabel l4 = new MyLabel(languageManager.getMessage("comp.orders.action"));
          MyValue v4 = new MyValue(action);
          addLabelRow(l4, v4);

          GuiUtil.alignLabels(new JLabel[]{l1, l2, l4});
        }
      }
      else
      {
        startRow();
        MyLabel l2 = new MyLabel(languageManager.getMessage("comp.baml.trade.optroot"));
        addLabelRow(l2, new MyValue(CommonUtils.stringOrDefault(values.get("underLyingSymbol"), "")));
        // Each leg starts a titled row, and its action and symbol pairs go on that same row under
        // the title.
        if (legs != null)
        {
          List actions = new ArrayList();
          List symbols = new ArrayList();
          for(int i = 0; i < legs.size(); i++)
          {
            addSectionTitle(languageManager.format("comp.orders.leg", Integer.valueOf(i+1)));
            Map leg = (Map)legs.get(i);

            MyValue actionValue = new MyValue(CommonUtils.stringOrDefault(leg.get("action"),
                "--"));
            actions.add(actionValue);
            MyValue symbolValue = new MyValue(CommonUtils.stringOrDefault(leg.get("symbol"),
                "--"));
            symbols.add(symbolValue);

            addLabelRow(new MyLabel(languageManager.getMessage("comp.orders.action")), actionValue);
            addLabelRow(new MyLabel(languageManager.getMessage("comp.baml.trade.optsym")), symbolValue);
          }
          // Aligns the value labels across legs, so the action and symbol values line up between
          // leg 1 and leg 2.
          GuiUtil.alignLabels(actions);
          GuiUtil.alignLabels(symbols);
        }
      }

      if (productType != BamlProductType.MUTUAL_FUND)
      {
        // Order type and any stop, limit or price values share one row; special instructions and
        // duration each get their own row.
        startRow();
        addTextRow(languageManager.getMessage("comp.orders.ordertype"),
            CommonUtils.stringOrDefault(values.get("orderType"), ""));
        if (values.containsKey("stopPrice"))
        {
          addTextRow(languageManager.getMessage("comp.orders.stopprice"),
              CommonUtils.stringOrDefault(values.get("stopPrice"), ""));
        }
        if (values.containsKey("limitPrice"))
        {
          addTextRow(languageManager.getMessage("comp.orders.limitprice"),
              CommonUtils.stringOrDefault(values.get("limitPrice"), ""));
        }
        if (values.containsKey("stopParameter"))
        {
          addTextRow(languageManager.getMessage("comp.orders.stopparameter"),
              CommonUtils.stringOrDefault(values.get("stopParameter"), ""));
        }
        if (values.containsKey("limitParameter"))
        {
          addTextRow(languageManager.getMessage("comp.orders.limitparameter"),
              CommonUtils.stringOrDefault(values.get("limitParameter"), ""));
        }
        if (values.containsKey("price"))
        {
          addTextRow(languageManager.getMessage("comp.orders.price"),
              CommonUtils.stringOrDefault(values.get("price"), ""));
        }
        if (values.containsKey("isAllOrNone"))
        {
          startRow();
          addTextRow(languageManager.getMessage("comp.orders.detail.specinst"),
              languageManager.getMessage("comp.orders.detail.specinstdesc"));
        }  
        startRow();
        addTextRow(languageManager.getMessage("comp.orders.duration"),
            CommonUtils.stringOrDefault(values.get("duration"), ""));
      }

      // The four quantities share one row under the "activity" section title.
      if (productType == BamlProductType.OPTION)
      {
        addSectionTitle(languageManager.getMessage("comp.orders.detail.activity"));
        addTextRow(languageManager.getMessage("comp.orders.totalquantity"),
            CommonUtils.stringOrDefault(values.get("totalQuantity"), ""));
        addTextRow(languageManager.getMessage("comp.orders.remainingquantity"),
            CommonUtils.stringOrDefault(values.get("remainingQuantity"), ""));
        addTextRow(languageManager.getMessage("comp.orders.executedquantity"),
            CommonUtils.stringOrDefault(values.get("executedQuantity"), ""));
        addTextRow(languageManager.getMessage("comp.orders.cancelledquantity"),
            CommonUtils.stringOrDefault(values.get("cancelledQuantity"), ""));
      }
    }

    private void startRow()
    {
      // New `GridBagConstraints` have gridx and gridy set to RELATIVE (-1), so the first call
      // starts at 0,0 and each later call moves down one row.
      if (constraints.gridx < 0 && constraints.gridy < 0)
      {
        constraints.gridx = 0;
        constraints.gridy = 0;
      }
      else
      {
        constraints.gridx = 0;
        constraints.gridy += 1;
      }

      currentRow = Box.createHorizontalBox();
      currentRow.setOpaque(false);
      // `GridBagLayout` keeps its own copy of the constraints passed to `add`, so changing gridx
      // afterwards as an item count does not move this row.
      add(currentRow, constraints);
    }

    /**
     * Starts a fresh row and gives it the titled border, so the next label-value pairs appear
     * under the title.
     */
    private void addSectionTitle(String title)
    {
      startRow();
      currentRow.setBorder(owner.new TitledLineBorder(title, owner.properties.foreground,
          owner.labelFont, owner.properties.gridColor));
    }

    private void addLabelRow(JLabel label, JLabel value)
    {
      // The wide gap goes in front of every pair except the first one in the row; gridx then
      // counts the pair.
      if (constraints.gridx > 0)
      {
        currentRow.add(Box.createRigidArea(largeGap));
      }
      currentRow.add(label);
      currentRow.add(Box.createRigidArea(smallGap));
      currentRow.add(value);
      constraints.gridx += 1;
    }

    private void addTextRow(String label, String value)
    {
      addLabelRow(owner.new MyLabel(label), owner.new MyValue(value));
    }

    private void addComponent(Component comp)
    {
      // Same counting as `addLabelRow`, but with the small gap, which keeps the status panel close
      // to the account value.
      if (constraints.gridx > 0)
      {
        currentRow.add(Box.createRigidArea(smallGap));
      }
      currentRow.add(comp);
      constraints.gridx += 1;
    }
  }

  /**
   * Section title border: the title text followed by a horizontal line.
   */
  final class TitledLineBorder extends AbstractBorder
  {
    private Insets insets;
    private String title;
    private Color textColor;
    private Font font;
    private Color lineColor;

    TitledLineBorder(String title, Color textColor, Font font, Color lineColor)
    {
      this.title = title;
      this.textColor = textColor;
      this.font = font;
      this.lineColor = lineColor;

      // The top inset reserves the font height plus 2 pixels for the title above the row's
      // contents; the bottom inset adds 2 pixels.
      insets = new Insets(GuiUtil.getFontHeight(font) + 2, 0, 2, 0);
    }

    @Override
    public final Insets getBorderInsets(Component c)
    {
      return insets;
    }

    @Override
    public final Insets getBorderInsets(Component c, Insets i)
    {
      // Copies into the caller's `Insets` instead of returning the shared instance, so the caller
      // can change the result without affecting this border.
      i.top = insets.top;
      i.bottom = insets.bottom;
      i.left = insets.left;
      i.right = insets.right;
      return i;
    }

    @Override
    public final boolean isBorderOpaque()
    {
      return true;
    }

    @Override
    public final void paintBorder(Component c, Graphics g,
        int x, int y, int width, int height)
    {
      FontMetrics fm = g.getFontMetrics(font);
      // The text baseline sits at the maximum ascent minus half the maximum descent; for example,
      // ascent 12 and descent 4 give y = 10. The line is drawn at that same y, from 2 pixels past
      // the title to the right edge.
      int baseline = fm.getMaxAscent() - fm.getMaxDescent()/2;
      g.translate(x, y);

      g.setColor(textColor);
      g.setFont(font);
      g.drawString(title, 0, baseline);

      g.setColor(lineColor);
      g.drawLine(fm.stringWidth(title) + 2, baseline, width - 1, baseline);

      // Undoes the translation so the caller's `Graphics` origin is left as it was.
      g.translate(-x, -y);
    }
  }

  /**
   * Builds the print header with the same rows, in the same order and under the same conditions,
   * as `DetailPanel`. Groups shown side by side on screen, such as a leg or the option quantities,
   * become a single value joined with "; ", e.g. "<action label>: BUY; <symbol label>: XYZ". Keys
   * and values are added in pairs, so the two arrays always have the same length.
   */
  public final BorderPrintInfo getBorderPrintInfo()
  {
    ArrayList printKeys = new ArrayList();
    ArrayList printValues = new ArrayList();

    printKeys.add(languageManager.getLabel("account"));
    printValues.add(CommonUtils.stringOrDefault(values.get("account"), ""));

    if (!values.containsKey("underLyingSymbol"))
    {
      // A missing action is null here; it does not match "EXCHANGE", so the standard rows are used
      // and the action prints as "--".
      String action = (String)values.get("action");
      if ("EXCHANGE".equalsIgnoreCase(action))
      {
        printKeys.add(languageManager.getMessage("comp.orders.action"));
        printValues.add(CommonUtils.stringOrDefault(action, "--"));

        printKeys.add(languageManager.getMessage("comp.orders.detail.sellsym"));
        printValues.add(CommonUtils.stringOrDefault(values.get("sellSymbol"), ""));

        printKeys.add(languageManager.getMessage("comp.orders.detail.buysym"));
        printValues.add(CommonUtils.stringOrDefault(values.get("buySymbol"), ""));

        printKeys.add(languageManager.getMessage("comp.orders.detail.sellquontity"));
        printValues.add(CommonUtils.stringOrDefault(values.get("quantity"), ""));

        printKeys.add(languageManager.getMessage("comp.orders.detail.divreinvestment"));
        printValues.add(CommonUtils.stringOrDefault(values.get("divReinvestment"), ""));

        printKeys.add(languageManager.getMessage("comp.orders.detail.estorderamount"));
        printValues.add(CommonUtils.stringOrDefault(values.get("estOrderAmmount"), ""));

        printKeys.add(languageManager.getMessage("comp.orders.detail.transactionfee"));
        printValues.add(CommonUtils.stringOrDefault(values.get("transactionFee"), ""));

        printKeys.add(languageManager.getMessage("comp.orders.detail.esttotal"));
        printValues.add(CommonUtils.stringOrDefault(values.get("estimateTotal"), ""));
      }
      else
      {
        printKeys.add(languageManager.getLabel("sym"));
        printValues.add(CommonUtils.stringOrDefault(values.get("symbol"), ""));

        printKeys.add(languageManager.getMessage("comp.orders.quantity"));
        printValues.add(CommonUtils.stringOrDefault(values.get("quantity"), ""));

        printKeys.add(languageManager.getMessage("comp.orders.action"));
        printValues.add(CommonUtils.stringOrDefault(action, "--"));
      }
    }
    else
    {
      printKeys.add(languageManager.getMessage("comp.baml.trade.optroot"));
      printValues.add(CommonUtils.stringOrDefault(values.get("underLyingSymbol"), ""));
      if (legs != null)
      {
        for(int i = 0; i < legs.size(); i++)
        {
          Map leg = (Map)legs.get(i);
          printKeys.add(languageManager.format("comp.orders.leg", Integer.valueOf(i+1)));
          printValues.add(languageManager.getMessage("comp.orders.action") + ": " +
          CommonUtils.stringOrDefault(leg.get("action"), "--") + "; " +
          languageManager.getMessage("comp.baml.trade.optsym") + ": " +
          CommonUtils.stringOrDefault(leg.get("symbol"), "--"));
        }
      }
    }

    if (productType != BamlProductType.MUTUAL_FUND)
    {
      printKeys.add(languageManager.getMessage("comp.orders.ordertype"));
      printValues.add(CommonUtils.stringOrDefault(values.get("orderType"), ""));
      if (values.containsKey("stopPrice"))
      {
        printKeys.add(languageManager.getMessage("comp.orders.stopprice"));
        printValues.add(CommonUtils.stringOrDefault(values.get("stopPrice"), ""));
      }
      if (values.containsKey("limitPrice"))
      {
        printKeys.add(languageManager.getMessage("comp.orders.limitprice"));
        printValues.add(CommonUtils.stringOrDefault(values.get("limitPrice"), ""));
      }
      if (values.containsKey("stopParameter"))
      {
        printKeys.add(languageManager.getMessage("comp.orders.stopparameter"));
        printValues.add(CommonUtils.stringOrDefault(values.get("stopParameter"), ""));
      }
      if (values.containsKey("limitParameter"))
      {
        printKeys.add(languageManager.getMessage("comp.orders.limitparameter"));
        printValues.add(CommonUtils.stringOrDefault(values.get("limitParameter"), ""));
      }
      if (values.containsKey("price"))
      {
        printKeys.add(languageManager.getMessage("comp.orders.price"));
        printValues.add(CommonUtils.stringOrDefault(values.get("price"), ""));
      }
      if (values.containsKey("isAllOrNone"))
      {
        printKeys.add(languageManager.getMessage("comp.orders.detail.specinst"));
        printValues.add(languageManager.getMessage("comp.orders.detail.specinstdesc"));
      }  

      printKeys.add(languageManager.getMessage("comp.orders.duration"));
      printValues.add(CommonUtils.stringOrDefault(values.get("duration"), ""));
    }

    if (productType == BamlProductType.OPTION)
    {
      printKeys.add(languageManager.getMessage("comp.orders.detail.activity"));

      printValues.add(languageManager.getMessage("comp.orders.totalquantity") + ": " +
          CommonUtils.stringOrDefault(values.get("totalQuantity"), "") + "; " +
          languageManager.getMessage("comp.orders.remainingquantity") + ": " +
          CommonUtils.stringOrDefault(values.get("remainingQuantity"), "") + "; " +
          languageManager.getMessage("comp.orders.executedquantity") + ": " +
          CommonUtils.stringOrDefault(values.get("executedQuantity"), "") + "; " +
          languageManager.getMessage("comp.orders.cancelledquantity") + ": " +
          CommonUtils.stringOrDefault(values.get("cancelledQuantity"), ""));
    }

    BorderPrintInfo result = new BorderPrintInfo();
    result.setHeaderTitle(getTitle());
    // `toArray` with an empty `String[]` returns correctly typed arrays, so the casts succeed.
    result.addKeyValues((String[])printKeys.toArray(new String[0]), (String[])printValues.toArray(new String[0]));
    return result;
  }

  public final String getHelpUrlPropertyName()
  {
    // Property key under which the help link for this dialog is looked up.
    return "help.bamlorderdetail";
  }
}
