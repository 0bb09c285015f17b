/*
 * Lets the user compute a volume-weighted average price for one symbol over a chosen time window.
 * Trades can be filtered by optional size and price bounds. The dialog validates its inputs,
 * starts a shared TimeSalesVWAPCalculator and then only listens. The result arrives later through
 * onStatusChanged, which fills the result field and its tooltip. While a run is active,
 * setControlsEnabled(false) locks the inputs and leaves only Cancel usable. Cancel, a finished
 * result, the status-2 outcome or hiding the dialog unlocks them again. One instance is reused
 * across openings until close() disposes it.
 */
package com.lanvofen.livecharts.dialogs;

import com.lanvofen.jmaf.LiveFormatDef;
import com.lanvofen.jmaf.RawSymbolName;
import com.lanvofen.jmaf.StatusListener;
import com.lanvofen.jmaf.StatusSource;
import com.lanvofen.jmaf.SymbolPropertiesSession;
import com.lanvofen.jmaf.timesales.TimeSalesUtil;
import com.lanvofen.jmaf.timesales.TimeSalesVWAPCalculator;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.util.DateTimeFormat;
import com.lanvofen.jmaf.util.DateTimeParser;
import com.lanvofen.livecharts.audit.Auditable;
import com.lanvofen.livecharts.common.FixedSizeButton;
import com.lanvofen.livecharts.common.LCCheckBox;
import com.lanvofen.livecharts.common.LCDateTextField;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.LCPanel;
import com.lanvofen.livecharts.common.LCSpinner;
import com.lanvofen.livecharts.common.LCTextField;
import com.lanvofen.livecharts.common.LCToolTip;
import com.lanvofen.livecharts.common.SymbolChooser;
import com.lanvofen.livecharts.common.SymbolDropDown;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.ui.LCTextFieldUI;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.util.Debug;
import com.lanvofen.util.common.CommonUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.swing.JToolTip;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A single shared instance is created by showDialog and torn down only by close().
 */
public final class VWAPCalculatorDialog extends CommonDialog implements StatusListener, Auditable
{
  /**
   * Only calculate uses this, to turn the end hour and minute into a millisecond time of day.
   */
  private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
  /**
   * Used both to parse the date text with the "H:M" spinner string and to format the dates shown
   * in the result tooltip.
   */
  private static final DateTimeFormat dateTimeFormat = new DateTimeFormat("MM/DD/YY", "HH:MM");
  /**
   * Lazily created by showDialog and reset to null by close(), so the next showDialog builds a new
   * dialog.
   */
  private static VWAPCalculatorDialog instance = null;

  /**
   * Holds the symbol that validation, price parsing and formatting use. calculate overwrites it
   * from the drop-down before each run.
   */
  private String symbol;
  private LiveChartState chartState;
  private SymbolChooser symbolChooser;

  private LCDateTextField startDate;
  private LCSpinner startHour, startMinute;
  private LCDateTextField endDate;
  private LCSpinner endHour, endMinute;

  private LCCheckBox minSizeCheckBox;
  private LCSpinner minSizeSpinner;
  private LCCheckBox maxSizeCheckBox;
  private LCSpinner maxSizeSpinner;
  private LCCheckBox minPriceCheckBox;
  private LCTextField minPriceField;
  private LCCheckBox maxPriceCheckBox;
  private LCTextField maxPriceField;

  private LCTextField resultField;
  private FixedSizeButton calculateButton;
  private FixedSizeButton cancelButton;
  private FixedSizeButton resetButton;

  /**
   * Created on the first calculate and reused afterwards, with this dialog registered as its
   * status listener only once.
   */
  private TimeSalesVWAPCalculator calculator;

  /**
   * Builds the dialog on first use, then re-centres it on the main component and shows it each
   * time. The same instance is returned on every call until close() runs.
   */
  public static VWAPCalculatorDialog showDialog()
  {
    if(instance == null)
    {
      instance = new VWAPCalculatorDialog();
    }
    GuiUtil.centerComponentOn(instance, GuiUtil.getMainComponent());
    instance.setVisible(true);
    instance.requestFocus();
    return instance;
  }

  /**
   * setVisible(false) already cancels a running calculation through cancel(). The calculator is
   * then detached and cancelled, and the real window is disposed through disposeSuper, because
   * dispose() itself is a no-op.
   */
  public static void close()
  {
    if(instance != null)
    {
      instance.setVisible(false);
      if(instance.calculator != null)
      {
        instance.calculator.removeStatusListener(instance);
        instance.calculator.cancel();
      }
      instance.disposeSuper();
      instance = null;
    }
  }

  /**
   * Builds every control, lays them out in five titled sections plus a button row, and finally
   * calls reset so the first view matches a reset.
   */
  private VWAPCalculatorDialog()
  {
    super();
    setTitle(languageManager.getString("comp.vwapcacl.title"));
    setModal(false);
    setAlwaysOnTop(false);

    chartState = LiveChartState.getInstance();

    // Picking a symbol stores it and enables Calculate only when it is non-empty.
    symbolChooser = new SymbolChooser()
    {
      @Override
      public final void onSymbolSelected(String sym, boolean b)
      {
        symbol = sym;
        calculateButton.setEnabled(!CommonUtils.isEmpty((Object)symbol));
      }
    };
    symbolChooser.setSearchDialogModal(true);
    symbolChooser.setEmptyValid(true);

    startDate = new LCDateTextField(null, "MM/dd/yy");
    // Hour spinners allow 0 to 23 and minute spinners 0 to 59, so the time-of-day string built
    // from them stays in range.
    startHour = new LCSpinner(new SpinnerNumberModel(0, 0, 23, 1));
    startMinute = new LCSpinner(new SpinnerNumberModel(0, 0, 59, 1));
    endDate = new LCDateTextField(null, "MM/dd/yy");
    endHour = new LCSpinner(new SpinnerNumberModel(0, 0, 23, 1));
    endMinute = new LCSpinner(new SpinnerNumberModel(0, 0, 59, 1));

    LCLabel labelStartTime = new LCLabel(languageManager.getString("comp.vwapcacl.starttime"));
    LCLabel labelEndTime = new LCLabel(languageManager.getString("comp.vwapcacl.endtime"));

    alignLabels(new LCLabel[]{labelStartTime, labelEndTime});

    minSizeCheckBox = new LCCheckBox(languageManager.getString("comp.vwapcacl.minsize"));
    // Each filter checkbox enables or disables only its own input. The input field is assigned
    // just after, but the listener reads the field only when it runs.
    minSizeCheckBox.addChangeListener(new ChangeListener()
    {
      public final void stateChanged(ChangeEvent e)
      {
        minSizeSpinner.setEnabled(minSizeCheckBox.isSelected());
      }
    });
    minSizeSpinner = new LCSpinner(new SpinnerNumberModel(0, 0, Integer.MAX_VALUE, 1));
    
    maxSizeCheckBox = new LCCheckBox(languageManager.getString("comp.vwapcacl.maxsize"));
    maxSizeCheckBox.addChangeListener(new ChangeListener()
    {
      public final void stateChanged(ChangeEvent e)
      {
        maxSizeSpinner.setEnabled(maxSizeCheckBox.isSelected());
      }
    });
    maxSizeSpinner = new LCSpinner(new SpinnerNumberModel(0, 0, Integer.MAX_VALUE, 1));
    
    alignComponents(new Component[]{minSizeCheckBox, maxSizeCheckBox});

    minPriceCheckBox = new LCCheckBox(languageManager.getString("comp.vwapcacl.minprice"));
    minPriceCheckBox.addChangeListener(new ChangeListener()
    {
      public final void stateChanged(ChangeEvent e)
      {
        minPriceField.setEnabled(minPriceCheckBox.isSelected());
      }
    });
    minPriceField = new LCTextField(10);
    maxPriceCheckBox = new LCCheckBox(languageManager.getString("comp.vwapcacl.maxprice"));
    maxPriceCheckBox.addChangeListener(new ChangeListener()
    {
      public final void stateChanged(ChangeEvent e)
      {
        maxPriceField.setEnabled(maxPriceCheckBox.isSelected());
      }
    });
    maxPriceField = new LCTextField(10);

    alignComponents(new Component[]{minPriceCheckBox, maxPriceCheckBox});

    // The read-only result field gets a custom tooltip and the LCTextFieldUI. onStatusChanged
    // later casts the UI back to LCTextFieldUI to set a status on it.
    resultField = new LCTextField()
    {
      @Override
      public final JToolTip createToolTip()
      {
        return new LCToolTip();
      }
    };
    resultField.setUI(new LCTextFieldUI());
    resultField.setEditable(false);
    // result field is as wide as the start time row
    Dimension pref = resultField.getPreferredSize();
    pref.width = labelStartTime.getPreferredSize().width +startDate.getPreferredSize().width +
        startDate.getDateButton().getPreferredSize().width + GuiUtil.getStringWidth(labelStartTime.getFont(), ",:") +
        startHour.getPreferredSize().width + startMinute.getPreferredSize().width;
    resultField.setPreferredSize(pref);

    // Each section is first registered by a key such as "time", and then rows are added under that
    // key. The row index (0 or 1) puts the start/end and min/max pairs one above the other.
    GridPanel main = new GridPanel(0);
    main.setBorder(new EmptyBorder(2, 2, 2, 2));

    int y = 0;

    main.addTitledPanel("symbol", null, 0, y++, 1, 1);
    main.addTitledPanel("time", languageManager.getString("comp.vwapcacl.timerange"), 0, y++, 1, 1);
    main.addTitledPanel("range", languageManager.getString("comp.vwapcacl.sizerange"), 0, y++, 1, 1);
    main.addTitledPanel("price", languageManager.getString("comp.vwapcacl.pricerange"), 0, y++, 1, 1);
    main.addTitledPanel("calculation", languageManager.getString("comp.vwapcacl.calculate"), 0, y++, 1, 1);

    main.addComponentRow("symbol",
      new Component[]{new LCLabel(languageManager.getCommonString("sym").concat(":")), symbolChooser.createPanel(false)},
      0, 0, 1, 1);
    main.addComponentRowAligned("time",
                                new Component[]{labelStartTime, startDate.getPanelWithFieldAndButton(),
                                                new LCLabel(","), startHour, new LCLabel(":"), startMinute},
                                0, 0, 1, 1, 0);
    main.addComponentRowAligned("time",
                                new Component[]{labelEndTime, endDate.getPanelWithFieldAndButton(),
                                                new LCLabel(","), endHour, new LCLabel(":"), endMinute},
                                0, 1, 1, 1, 0);
    main.addComponentRowAligned("range", new Component[]{minSizeCheckBox, minSizeSpinner}, 0, 0, 1, 1, 0);
    main.addComponentRowAligned("range", new Component[]{maxSizeCheckBox, maxSizeSpinner}, 0, 1, 1, 1, 0);
    main.addComponentRowAligned("price", new Component[]{minPriceCheckBox, minPriceField}, 0, 0, 1, 1, 0);
    main.addComponentRowAligned("price", new Component[]{maxPriceCheckBox, maxPriceField}, 0, 1, 1, 1, 0);
    main.addComponentRowAligned("calculation", new Component[]{resultField}, 0, 0, 1, 1, 0);

    calculateButton = new FixedSizeButton(languageManager.getString("comp.vwapcacl.calculate"), 60, 20);
    calculateButton.addActionListener(new ActionListener()
    {
      public final void actionPerformed(ActionEvent e)
      {
        calculate();
      }
    });
    cancelButton = new FixedSizeButton(languageManager.getCommonString("cancel"), 60, 20);
    cancelButton.addActionListener(new ActionListener()
    {
      public final void actionPerformed(ActionEvent e)
      {
        cancel();
      }
    });
    resetButton = new FixedSizeButton(languageManager.getString("comp.vwapcacl.reset"), 60, 20);
    resetButton.addActionListener(new ActionListener()
    {
      public final void actionPerformed(ActionEvent e)
      {
        reset();
      }
    });
    FixedSizeButton closeButton = new FixedSizeButton(languageManager.getCommonString("close"), 60, 20);
    closeButton.addActionListener(new ActionListener()
    {
      public final void actionPerformed(ActionEvent e)
      {
        hideDialog();
      }
    });

    // Releasing Enter anywhere in the form, or on the dialog itself, starts a calculation, the
    // same as the Calculate button.
    KeyAdapter keyHandler = new KeyAdapter()
    {
      @Override
      public final void keyReleased(KeyEvent e)
      {
        if(e.getKeyCode() == KeyEvent.VK_ENTER)
        {
          calculate();
        }
      }
    };

    GuiUtil.addKeyListenerRecursively(keyHandler, main);
    addKeyListener(keyHandler);

    LCPanel buttonPanel = new LCPanel(new FlowLayout(FlowLayout.CENTER, 3, 4));
    buttonPanel.add(calculateButton);
    buttonPanel.add(cancelButton);
    buttonPanel.add(resetButton);
    buttonPanel.add(closeButton);

    Container cp = getContentPane();
    cp.setLayout(new BorderLayout());
    cp.add(main, BorderLayout.CENTER);
    cp.add(buttonPanel, BorderLayout.SOUTH);

    // Resets the inputs only after all controls exist, because reset and setControlsEnabled touch
    // every field. pack() comes after so the sizes reflect the filled-in values.
    reset();

    pack();
  }

  /**
   * Returns false. Enter is acted on by keyHandler, which calls calculate.
   */
  @Override
  public final boolean interceptEnter()
  {
    return false;
  }

  /**
   * Returns false after showing one error dialog for the first failed check. Any exception, such
   * as unparseable date text, is shown with its message.
   */
  private boolean validateInput()
  {
    try
    {
      if(CommonUtils.isEmpty((Object)symbol))
      {
        GuiUtil.showErrorDialog(this, languageManager.getString("comp.vwapcacl.notvalidsym"));
        return false;
      }
      // The spinner values are joined without padding. For example, hour 9 and minute 5 give
      // "9:5", which is parsed against the "HH:MM" part of dateTimeFormat.
      DateTime startDateTime = DateTimeParser.parse(startDate.getText(), startHour.getValue() + ":" + startMinute.getValue(), dateTimeFormat);
      DateTime endDateTime = DateTimeParser.parse(endDate.getText(), endHour.getValue() + ":" + endMinute.getValue(), dateTimeFormat);
      // The start must be strictly earlier than the end, so equal times are rejected.
      if(startDateTime.getTotalMilliseconds() >= endDateTime.getTotalMilliseconds())
      {
        GuiUtil.showErrorDialog(this, languageManager.getString("comp.vwapcacl.notvalidtime"));
        return false;
      }
      // Both ends are cut to their day before the span check, so only calendar days count. For
      // example, day 1 at 23:00 to day 15 at 01:00 differs by exactly 14 days and passes.
      startDateTime.truncateToDay();
      endDateTime.truncateToDay();
      // the range may span at most 14 days
      if(endDateTime.millis - startDateTime.millis > 14 * 86400000L)
      {
        GuiUtil.showErrorDialog(this, languageManager.getString("comp.vwapcacl.bigtime"));
        return false;
      }
      // Sizes are compared only when both bounds are ticked. For example, min 500 with max 100 is
      // rejected, but a single ticked bound is never checked here.
      if(minSizeCheckBox.isSelected() && maxSizeCheckBox.isSelected())
      {
        long minSize = CommonUtils.toLong(minSizeSpinner.getValue(), 0L);
        long maxSize = CommonUtils.toLong(maxSizeSpinner.getValue(), 0L);
        if(minSize > maxSize)
        {
          GuiUtil.showErrorDialog(this, languageManager.getString("comp.vwapcacl.notvalidsize"));
          return false;
        }
      }

      // Unticked bounds default to 0 and Double.MAX_VALUE. With only min ticked as 10, the
      // comparison is 10 > MAX_VALUE, which is false, so it passes.
      double minPrice = 0;
      double maxPrice = Double.MAX_VALUE;
      if(minPriceCheckBox.isSelected())
      {
        minPrice = parsePrice(minPriceField.getText());
        if(Double.isNaN(minPrice))
        {
          GuiUtil.showErrorDialog(this, languageManager.getString("comp.vwapcacl.notvalidminprice"));
          return false;
        }
      }
      if(maxPriceCheckBox.isSelected())
      {
        maxPrice = parsePrice(maxPriceField.getText());
        if(Double.isNaN(maxPrice))
        {
          GuiUtil.showErrorDialog(this, languageManager.getString("comp.vwapcacl.notvalidmaxprice"));
          return false;
        }
      }
      if(minPrice > maxPrice)
      {
        GuiUtil.showErrorDialog(this, languageManager.getString("comp.vwapcacl.notvalidprice"));
        return false;
      }
    }
    catch(Exception ex)
    {
      GuiUtil.showErrorDialog(this, ex.getMessage());
      return false;
    }
    return true;
  }

  /**
   * Stops the calculator when one exists and unlocks the inputs. It is also run by every
   * setVisible(false).
   */
  private void cancel()
  {
    if(calculator != null)
    {
      calculator.stop();
    }
    setControlsEnabled(true);
  }

  /**
   * Puts the dialog back to its defaults. The symbol comes from the chart state and is the only
   * drop-down item. The window runs from midnight today to the current minute; at 14:37:52, for
   * example, it shows today 0:00 to 14:37. All filters are unticked and emptied, and the result is
   * cleared.
   */
  private void reset()
  {
    symbol = chartState.getSymbol();
    SymbolDropDown dd = symbolChooser.getSymbolDropDown();
    dd.removeAllItems();
    dd.addItem(symbol);
    dd.setSelectedItem(symbol);

    DateTime now = DateTime.getCurrentTime();

    // Separate copies of now are used, so truncating the start to the day does not change the end.
    DateTime startDT = new DateTime(now);
    startDT.truncateToDay();
    DateTime endDT = new DateTime(now);
    endDT.truncateToMinute();

    startDate.setText(dateTimeFormat.formatDate(startDT));
    startHour.setValue(startDT.getHour());
    startMinute.setValue(startDT.getMinute());

    endDate.setText(dateTimeFormat.formatDate(endDT));
    endHour.setValue(endDT.getHour());
    endMinute.setValue(endDT.getMinute());

    minSizeCheckBox.setSelected(false);
    minSizeSpinner.setValue(0);
    maxSizeCheckBox.setSelected(false);
    maxSizeSpinner.setValue(0);

    minPriceCheckBox.setSelected(false);
    minPriceField.setText("");
    maxPriceCheckBox.setSelected(false);
    maxPriceField.setText("");

    resultField.setText("");
    resultField.setToolTipText(null);
    
    setControlsEnabled(true);
  }

  /**
   * Goes through setVisible, so closing with the button also cancels a running calculation.
   */
  protected final void hideDialog()
  {
    setVisible(false);
  }

  /**
   * Every hide cancels first, so no calculation keeps running behind a hidden dialog. Showing
   * passes straight through.
   */
  @Override
  public final void setVisible(boolean b)
  {
    if(!b)
    {
      cancel();
    }
    super.setVisible(b);
  }

  /**
   * Left empty, so no confirm action is taken.
   */
  @Override
  protected final void onConfirm()
  {
  }

  /**
   * With false, every input and the Reset button are locked and only Cancel is enabled. With true,
   * the reverse holds, except that filter inputs also need their checkbox ticked and Calculate
   * also needs a non-empty symbol.
   */
  private void setControlsEnabled(boolean b)
  {
    SymbolDropDown symbolDropDown = symbolChooser.getSymbolDropDown();
    symbolDropDown.setEnabled(b);
    symbolChooser.getLookupButton().setEnabled(b);

    startDate.setEnabled(b);
    startDate.getDateButton().setEnabled(b);
    startHour.setEnabled(b);
    startMinute.setEnabled(b);
    endDate.setEnabled(b);
    endDate.getDateButton().setEnabled(b);
    endHour.setEnabled(b);
    endMinute.setEnabled(b);

    minSizeCheckBox.setEnabled(b);
    minSizeSpinner.setEnabled(b && minSizeCheckBox.isSelected());
    maxSizeCheckBox.setEnabled(b);
    maxSizeSpinner.setEnabled(b && maxSizeCheckBox.isSelected());

    minPriceCheckBox.setEnabled(b);
    minPriceField.setEnabled(b && minPriceCheckBox.isSelected());
    maxPriceCheckBox.setEnabled(b);
    maxPriceField.setEnabled(b && maxPriceCheckBox.isSelected());

    resultField.setEnabled(b);

    calculateButton.setEnabled(b && !CommonUtils.isEmpty((Object)symbol));
    cancelButton.setEnabled(!b);
    resetButton.setEnabled(b);
  }

  private double parsePrice(String value)
  {
    SymbolPropertiesSession sps = (SymbolPropertiesSession)chartState.getSession().getFacet(SymbolPropertiesSession.class);
    double price;
    LiveFormatDef lfd = sps.getFormatDefinitionFor(new RawSymbolName(symbol));
    if(lfd != null)
    {
      price = lfd.getFormatDefinition().parseLenient(value, true);
      lfd.dispose();
    }
    else
    {
      price = CommonUtils.toDouble(value, Double.NaN, true);
    }
    return price;
  }

  /**
   * A null value, used for an unticked bound, or a NaN parse result returns defPrice. For example,
   * null with default 0 gives 0.
   */
  private double parsePriceOrDefault(String value, double defPrice)
  {
    double minPrice = Double.NaN;
    if(value != null)
    {
      minPrice = parsePrice(value);
    }
    return Double.isNaN(minPrice) ? defPrice : minPrice;
  }

  /**
   * Formats with the symbol's format definition and disposes it afterwards. With no definition the
   * result is an empty string, so the result text would be empty.
   */
  private String formatPrice(double price)
  {
    SymbolPropertiesSession sps = (SymbolPropertiesSession)chartState.getSession().getFacet(SymbolPropertiesSession.class);
    String result;
    LiveFormatDef lfd = sps.getFormatDefinitionFor(new RawSymbolName(symbol));
    if(lfd != null)
    {
      result = lfd.getFormatDefinition().format(price);
      lfd.dispose();
    }
    else
    {
      result = "";
    }
    return result;
  }

  /**
   * Ignored; only onStatusChanged drives the dialog.
   */
  public final void onStatusSet(StatusSource source, int status)
  {
  }

  public final void onStatusCleared(StatusSource source, int status)
  {
  }

  /**
   * Handles the calculator's status changes. newStatus 0 either shows the finished result or
   * clears the field. Any other status is pushed to the field's UI and chooses the message shown.
   */
  public final void onStatusChanged(StatusSource source, int currStatus, int newStatus)
  {
    // With data ready and a non-negative VWAP, the result is shown. With data not ready, the text
    // is cleared. A negative VWAP leaves the field and controls as they are.
    if(newStatus == 0)
    {
      if(calculator != null && calculator.isDataReady())
      {
        double vwap = calculator.getVWAPrice();
        if(vwap >= 0)
        {
          String priceStr = formatPrice(vwap);
          String text, tooltipText;
          String startDateStr, endDateStr;
          // Re-parses the window so the tooltip uses dateTimeFormat. If parsing fails, it falls
          // back to the raw text joined as "date, H:M".
          try
          {
            DateTime startDT = DateTimeParser.parse(startDate.getText(), startHour.getValue() + ":" + startMinute.getValue(), dateTimeFormat);
            startDateStr = dateTimeFormat.format(startDT);
            DateTime endDT = DateTimeParser.parse(endDate.getText(), endHour.getValue() + ":" + endMinute.getValue(), dateTimeFormat);
            endDateStr = dateTimeFormat.format(endDT);
          }
          catch(Exception ex)
          {
            startDateStr = startDate.getText() + ", " + startHour.getValue() + ":" + startMinute.getValue();
            endDateStr = endDate.getText() + ", " + endHour.getValue() + ":" + endMinute.getValue();
          }
          // The tooltip adds the size and price lines only when at least one bound of that kind is
          // ticked. An unticked side is left blank around the " - ".
          text = priceStr;
          tooltipText = languageManager.formatString("comp.vwapcacl.tooltip.cvalue", new Object[]{symbol, priceStr}) +
                         "<br>" + languageManager.getString("comp.vwapcacl.timerange") + ": " +
                         startDateStr + " - " + endDateStr +
                         (minSizeCheckBox.isSelected() || maxSizeCheckBox.isSelected() ? "<br>" +
                         languageManager.getString("comp.vwapcacl.sizerange") + ": " +
                         (minSizeCheckBox.isSelected() ?
                          CommonUtils.formatLong(CommonUtils.toLong(minSizeSpinner.getValue(), 0L), true) : "") +
                         " - " +
                         (maxSizeCheckBox.isSelected() ?
                          CommonUtils.formatLong(CommonUtils.toLong(maxSizeSpinner.getValue(), 0L), true) : "") : "") +
                         (minPriceCheckBox.isSelected() || maxPriceCheckBox.isSelected() ? "<br>" +
                         languageManager.getString("comp.vwapcacl.pricerange") + ": " +
                           (minPriceCheckBox.isSelected() ? formatPrice(parsePrice(minPriceField.getText())) : "") + " - " +
                           (maxPriceCheckBox.isSelected() ? formatPrice(parsePrice(maxPriceField.getText())) : "") : "");

          // A positive volume is appended in brackets. For example, price text "12.34" and volume
          // 1500 give "12.34 [" plus the formatted 1500 plus "]", and the tooltip gains a
          // total-volume line.
          long vwaVolume = calculator.getVWAVolume();
          if(vwaVolume > 0)
          {
            String volumeStr = CommonUtils.formatLong(vwaVolume, true);
            text += " [" + volumeStr + "]";
            tooltipText += "<br>" + languageManager.formatString("comp.vwapcacl.tooltip.totalvolume", new Object[]{volumeStr});
          }

          resultField.setText(text);
          resultField.setToolTipText(tooltipText);
          setControlsEnabled(true);
        }
      }
      else
      {
        resultField.setText("");
      }
    }
    else
    {
      // The UI normally gets the calculator's own status, but a newStatus of 3 or 4 is passed on
      // as 0.
      int status = calculator.getStatus();
      if(newStatus == 3 || newStatus == 4)
      {
        status = 0;
      }
      ((LCTextFieldUI)resultField.getUI()).setStatus(status);
      
      // Status 1 shows the "downlcalc" message and keeps the controls locked. Status 2 shows
      // "nodata" and unlocks them. Anything else clears the field and tooltip.
      if(calculator.getStatus() == 1)
      {
        resultField.setText(languageManager.getString("comp.vwapcacl.downlcalc"));
        resultField.setToolTipText(languageManager.getString("comp.vwapcacl.downlcalc"));
      }
      else if(calculator.getStatus() == 2)
      {
        resultField.setText(languageManager.getString("comp.vwapcacl.nodata"));
        resultField.setToolTipText(languageManager.getString("comp.vwapcacl.nodata"));
        setControlsEnabled(true);
      }
      else
      {
        resultField.setText("");
        resultField.setToolTipText(null);
      }
    }
  }

  /**
   * Returns the fixed name "vwap".
   */
  public final String getAuditableName()
  {
    return "vwap";
  }

  /**
   * Locks the inputs and clears the old result first. It takes the symbol from the drop-down and
   * validates, unlocking again if validation fails. It then converts the inputs and starts the
   * shared calculator, whose result comes back through onStatusChanged.
   */
  private void calculate()
  {
    try
    {
      setControlsEnabled(false);
      resultField.setText("");
      resultField.setToolTipText(null);

      // Reads the drop-down directly, so text typed without a selection event is still used.
      symbol = (String)symbolChooser.getSymbolDropDown().getValue();
      if(!validateInput())
      {
        setControlsEnabled(true);
        return;
      }

      Calendar cal = Calendar.getInstance();
      // The end date is parsed by TimeSalesUtil, while the end time is passed separately as a time
      // of day.
      DateTime date = TimeSalesUtil.parseDate(endDate.getText());

      // end time of day, shifted by the local zone offset
      long tillTime = timeFormat.parse(endHour.getValue() + ":" + endMinute.getValue()).getTime() +
                      (long)cal.get(Calendar.ZONE_OFFSET);

      // The start date and time together, as total milliseconds, are passed as dateTill.
      DateTime startDateTime = DateTimeParser.parse(startDate.getText(), startHour.getValue() + ":" + startMinute.getValue(), dateTimeFormat);
      long dateTill = startDateTime.getTotalMilliseconds();

      // Unticked bounds become 0 and Long.MAX_VALUE. If a ticked spinner value cannot be
      // converted, toLong falls back to those same values.
      long minSize = minSizeCheckBox.isSelected() ? CommonUtils.toLong(minSizeSpinner.getValue(), 0L) : 0L;
      long maxSize = maxSizeCheckBox.isSelected() ? CommonUtils.toLong(maxSizeSpinner.getValue(), Long.MAX_VALUE) : Long.MAX_VALUE;
      // Unticked or unparseable price bounds become 0 and Double.MAX_VALUE, matching the defaults
      // used in validateInput.
      double minPrice = parsePriceOrDefault(minPriceCheckBox.isSelected() ? minPriceField.getText() : null, 0d);
      double maxPrice = parsePriceOrDefault(maxPriceCheckBox.isSelected() ? maxPriceField.getText() : null, Double.MAX_VALUE);

      // The listener is added only when the calculator is first created, so repeated runs do not
      // register the dialog twice.
      if(calculator == null)
      {
        calculator = new TimeSalesVWAPCalculator();
        calculator.addStatusListener(this);
      }
      calculator.start(chartState, symbol, date, dateTill, tillTime, minSize, maxSize, minPrice, maxPrice);
    }
    catch(Exception ex)
    {
      // Shows the exception message to the user and also logs the exception.
      GuiUtil.showErrorDialog(this, ex.getMessage());
      Debug.logUnwrapped(ex);
    }
  }

  /**
   * Gives close() a way to reach the real dispose, since this class's own dispose() does nothing.
   */
  private void disposeSuper()
  {
    super.dispose();
  }

  /**
   * Kept empty so that a plain dispose call does not destroy the shared instance. Only close()
   * disposes the window.
   */
  @Override
  public final void dispose()
  {
  }
}
