/*
 * Builds a settings dialog for a quote ticker: the constructor reads the panel's
 * QuoteTickerProperties, seeds colour pickers, font choosers, check boxes, action combos, a symbol
 * list and a grid of field check boxes with those values, and lays them out in named GridPanel
 * sections. Listeners keep dependent controls enabled in step with their check boxes, and funnel
 * every symbol-list change through addSymbol and updateButtons, which together hold the list to at
 * most 20 entries. On OK, onConfirm copies each control back into the same properties object,
 * pushes the symbol list and the checked field names into the panel, refreshes the ticker and
 * hides the dialog.
 */
package com.lanvofen.livecharts.ticker.quote;

import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.livecharts.applets.PadUtils;
import com.lanvofen.livecharts.common.ColorPicker;
import com.lanvofen.livecharts.common.CommonButton;
import com.lanvofen.livecharts.common.FixedSizeButton;
import com.lanvofen.livecharts.common.FontChooser;
import com.lanvofen.livecharts.common.LCCheckBox;
import com.lanvofen.livecharts.common.LCComboBox;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.LCList;
import com.lanvofen.livecharts.common.LCPanel;
import com.lanvofen.livecharts.common.LCScrollPane;
import com.lanvofen.livecharts.common.LCSlider;
import com.lanvofen.livecharts.common.LCTextField;
import com.lanvofen.livecharts.common.LCUppercaseTextField;
import com.lanvofen.livecharts.common.SmallButton;
import com.lanvofen.livecharts.dialogs.CommonDialog;
import com.lanvofen.livecharts.dialogs.GridPanel;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.runtime.symext.SymbolExtensionConverter;
import com.lanvofen.livecharts.ui.LCTextFieldUI;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.util.common.CommonUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public final class QuoteTickerPropertiesDialog extends CommonDialog
{
  /**
   * Ticker whose panel supplies the properties being edited; it is refreshed at the end of
   * onConfirm.
   */
  private QuoteTicker quoteTicker;
  private QuoteTickerPanel quoteTickerPanel;

  private ColorPicker backgroundPicker;
  private ColorPicker separatorPicker;
  private ColorPicker labelPicker;

  private LCSlider scrollSpeedSlider;

  private FontChooser symbolFontChooser;
  private ColorPicker symbolPicker;

  private FontChooser labelFontChooser;
  private FontChooser valueFontChooser;

  private ColorPicker valuePicker;

  private ColorPicker zeroPicker;
  private ColorPicker upPicker;
  private ColorPicker downPicker;

  private LCCheckBox showSfnBox;
  private LCCheckBox showFullPrecBox;
  private LCCheckBox showFullPricePrecBox;
  private LCCheckBox showNoValuesBox;

  LCCheckBox clickActionBox;
  LCComboBox clickActionCombo;
  LCCheckBox doubleClickActionBox;
  LCComboBox doubleClickActionCombo;

  LCTextField symbolField;
  LCList symbolList;
  private LCScrollPane symbolListScrollPane;

  /**
   * Holds one box per entry of QuoteTickerPanel.allFields at the same index; onConfirm relies on
   * that index match to turn checked boxes back into field names.
   */
  private LCCheckBox[] fieldBoxes;

  private CommonButton lookupButton;
  CommonButton addButton;
  private CommonButton moveUpButton;
  private CommonButton moveDownButton;
  private CommonButton removeButton;
  private CommonButton removeAllButton;
  ColorPicker gradientPicker;
  LCCheckBox useGradientBox;

  public QuoteTickerPropertiesDialog(QuoteTicker quoteTicker)
  {
    super(languageManager.getString("comp.quotes.dp.title"));

    this.quoteTicker = quoteTicker;
    quoteTickerPanel = quoteTicker.getQuoteTickerPanel();
    final QuoteTickerProperties p = quoteTickerPanel.getQuoteTickerProperties();

    // Sections are created here under string keys; every later addLabelRow or
    // addComponentRowAligned call names one of these keys, so a section must exist before rows are
    // placed in it.
    GridPanel c = new GridPanel(1);

    c.addSubpanel("textandcolors", languageManager.getLabel("txtandcolors"), 0, 0, 1, 1);
    c.addTitledPanelIn("textandcolors", "text", null, 0, 0, 1, 1);
    c.addTitledPanelIn("textandcolors", "colors", languageManager.getLabel("colors"), 0, 1, 1, 1);
    c.addTitledPanelIn("textandcolors", "direction", languageManager.getLabel("direction"), 0, 2, 1, 1);
    c.addTitledPanel("scrolling", languageManager.getLabel("scrolling"), 0, 1, 1, 1);
    c.addTitledPanel("formatting", languageManager.getLabel("formatting"), 0, 2, 1, 1);
    c.addTitledPanel("actions", languageManager.getLabel("mouseactions"), 0, 3, 1, 1);
    c.addTitledPanel("symbols", languageManager.getLabel("syms"), 0, 4, 1, 1);
    c.addTitledPanel("fields", languageManager.getLabel("fields"), 0, 5, 1, 1);

    // color pickers
    backgroundPicker = new ColorPicker(p.borderColor);
    gradientPicker = new ColorPicker(p.backgroundColor);
    // The gradient colour can be edited only while the gradient box (stored in p.showChange) is
    // ticked. The listener below keeps this in step after the initial state set here.
    gradientPicker.setEnabled(p.showChange);
    useGradientBox = new LCCheckBox(languageManager.getLabel("usegradient"), p.showChange);
    useGradientBox
        .addChangeListener(new ChangeListener()
        {
          public final void stateChanged(ChangeEvent event)
          {
            gradientPicker.setEnabled(useGradientBox.isSelected());
          }
        });

    separatorPicker = new ColorPicker(p.labelColor);

    // scroll speed slider
    scrollSpeedSlider = new LCSlider(0, 10, 160, p.scrollSpeed);
    scrollSpeedSlider.setPreferredSize(new Dimension(200, 18));
    // Major ticks every 30 and minor every 10, with snapping on, so a dragged value lands on a
    // 10-step tick; that value is what onConfirm stores in p.scrollSpeed.
    final JSlider s = this.scrollSpeedSlider.getSliderBar();
    s.setMajorTickSpacing(30);
    s.setMinorTickSpacing(10);
    s.setSnapToTicks(true);
    s.setPaintTicks(true);
    s.setPaintLabels(false);

    // fonts
    symbolFontChooser = new FontChooser(p.symbolFont, true, true, FontChooser.fontSizes);
    symbolFontChooser.setWidth(240);

    symbolPicker = new ColorPicker(p.upColor);
    symbolPicker.setWidth(60);

    labelFontChooser = new FontChooser(p.tickerFont, true, true, FontChooser.fontSizes);
    labelFontChooser.setWidth(240);

    labelPicker = new ColorPicker(p.downColor);
    labelPicker.setWidth(60);

    valueFontChooser = new FontChooser(p.headerFont, true, true, FontChooser.fontSizes);
    valueFontChooser.setWidth(240);

    valuePicker = new ColorPicker(p.neutralColor);
    valuePicker.setWidth(60);

    // direction colors and formatting
    zeroPicker = new ColorPicker(p.textColor);
    downPicker = new ColorPicker(p.lossColor);
    upPicker = new ColorPicker(p.gainColor);

    showSfnBox = new LCCheckBox(languageManager.getString("comp.quotes.dp.showsfn"), p.showVolume);
    showFullPrecBox = new LCCheckBox(languageManager.getString("common.showfullprec"), p.showHigh);
    showFullPricePrecBox = new LCCheckBox(languageManager.getString("common.showfullpriceprec"), p.showLow);
    showNoValuesBox = new LCCheckBox(languageManager.getString("common.shownovalues"), p.showOpen);

    // actions
    PadUtils.ActionInfo[] actions = PadUtils.getSymbolActionInfos();

    // Finds the action whose id equals the saved p.displayMode, e.g. ids [a, b, c] with
    // displayMode "b" gives index 1. With no match the first action (index 0) is used; if several
    // ids match, the last one wins.
    int selectedClickAction = 0;
    int ix = -1;
    for (PadUtils.ActionInfo action : actions)
    {
      String id = action.getId();
      ix++;
      if (id != null && id.equals(p.displayMode)) selectedClickAction = ix;
    }

    // The tick state is stored in p.showName and gates the click-action combo.
    clickActionBox = new LCCheckBox(languageManager.getLabel("clickaction") + ":", p.showName);
    clickActionBox
        .addChangeListener(new ChangeListener()
        {
          public final void stateChanged(ChangeEvent event)
          {
            clickActionCombo.setEnabled(clickActionBox.isSelected());
          }
        });

    clickActionCombo = new LCComboBox(actions);
    clickActionCombo.setExpectIcons(true);
    clickActionCombo.setSelectedIndex(selectedClickAction);
    // The change listener only reacts to later toggles, so the combo's initial enabled state is
    // copied from the box here.
    clickActionCombo.setEnabled(clickActionBox.isSelected());

    // Same index search as above, matched against the saved p.linkTarget for the double-click
    // action.
    int selectedDoubleClickAction = 0;
    ix = -1;
    for (PadUtils.ActionInfo action : actions)
    {
      String id = action.getId();
      ix++;
      if (id != null && id.equals(p.linkTarget)) selectedDoubleClickAction = ix;
    }

    doubleClickActionBox = new LCCheckBox(languageManager.getLabel("doubleclickaction") + ":", p.linkEnabled);
    doubleClickActionBox
        .addChangeListener(new ChangeListener()
        {
          public final void stateChanged(ChangeEvent event)
          {
            doubleClickActionCombo.setEnabled(doubleClickActionBox.isSelected());
          }
        });

    doubleClickActionCombo = new LCComboBox(actions);
    doubleClickActionCombo.setExpectIcons(true);
    doubleClickActionCombo.setSelectedIndex(selectedDoubleClickAction);
    doubleClickActionCombo.setEnabled(doubleClickActionBox.isSelected());

    // Giving both boxes the same preferred width makes their two combos start at the same
    // horizontal position.
    GuiUtil.matchPreferredWidths(new Component[] { clickActionBox, doubleClickActionBox });

    // text
    c.addLabelRow("text", new Component[] { new LCLabel(languageManager.getString("common.sym") + ":"), symbolFontChooser, symbolPicker }, 0, 0, 1, 1, true);

    c.addLabelRow("text", new Component[] { new LCLabel(languageManager.getString("comp.quotes.dp.label")), labelFontChooser, labelPicker }, 0, 2, 1, 1, true);

    c.addLabelRow("text", new Component[] { new LCLabel(languageManager.getString("common.value") + ":"), valueFontChooser, valuePicker }, 0, 4, 1, 1, true);

    // aligned labels (2 categs)
    LCLabel backgroundLbl = new LCLabel(languageManager.getLabel("background") + ":");
    LCLabel separatorLbl = new LCLabel(languageManager.getString("comp.quotes.dp.sepcolor"));
    LCLabel zeroLbl = new LCLabel(languageManager.getLabel("zero").concat(":"));
    LCLabel upLbl = new LCLabel(languageManager.getLabel("up").concat(":"));
    LCLabel downLbl = new LCLabel(languageManager.getLabel("down").concat(":"));

    // Labels are aligned in two groups, one for the colours section and one for the direction
    // section, so each section's pickers line up.
    alignLabels(new LCLabel[] { backgroundLbl, separatorLbl });
    alignLabels(new LCLabel[] { zeroLbl, upLbl, downLbl });

    // colors
    c.addComponentRowAligned("colors", new Component[] { backgroundLbl, backgroundPicker, useGradientBox, new LCLabel("  "), gradientPicker }, 0, 0, 1, 1, 0);

    c.addComponentRowAligned("colors", new Component[] { separatorLbl, separatorPicker }, 0, 1, 1, 1, 0);

    c.addComponentRowAligned("direction", new Component[] { zeroLbl, zeroPicker }, 0, 0, 1, 1, 0);
    c.addComponentRowAligned("direction", new Component[] { upLbl, upPicker }, 0, 1, 1, 1, 0);
    c.addComponentRowAligned("direction", new Component[] { downLbl, downPicker }, 0, 2, 1, 1, 0);

    // scrolling
    c
        .addComponentRowAligned("scrolling", new Component[] { new LCLabel(languageManager.getString("comp.quotes.dp.scrollspeed")), scrollSpeedSlider }, 0, 2, 1, 1, 0);

    // formatting
    c.addComponentRowAligned("formatting", new Component[] { showSfnBox }, 0, 0, 1, 1, 0);

    c.addComponentRowAligned("formatting", new Component[] { showFullPrecBox }, 0, 1, 1, 1, 0);

    c.addComponentRowAligned("formatting", new Component[] { showFullPricePrecBox }, 0, 2, 1, 1, 0);

    c.addComponentRowAligned("formatting", new Component[] { showNoValuesBox }, 0, 3, 1, 1, 0);

    // actions
    c.addComponentRowAligned("actions", new Component[] { clickActionBox, clickActionCombo }, 0, 0, 1, 1, 0);

    c.addComponentRowAligned("actions", new Component[] { doubleClickActionBox, doubleClickActionCombo }, 0, 1, 1, 1, 0);

    // symbols
    String[] sArray = quoteTickerPanel.getSymbols();

    final LiveChartState liveChartState = LiveChartState.getInstance();

    // The field's preferred width, set by its 18 columns, is reused below as the width of the
    // symbol list.
    symbolField = new LCUppercaseTextField(18);
    symbolField.setUI(new LCTextFieldUI());
    symbolField
        .addKeyListener(new KeyAdapter()
        {
          @Override
          public final void keyPressed(KeyEvent e)
          {
            // Ctrl+Space starts the same symbol lookup as the magnifier button.
            if (e.getKeyCode() == KeyEvent.VK_SPACE && e.isControlDown())
            {
              liveChartState.getLcPadContainer().symbolLookup(symbolField, symbolField.getText(), 1, false, true);
            }
            else if (e.getKeyCode() == KeyEvent.VK_ENTER)
            {
              // Enter follows the same path as the Add button. The field shows status 1 while a
              // conversion runs and 0 when it finishes; onConverted writes the converted text back
              // and then adds it.
              final LCTextFieldUI ui = (LCTextFieldUI) symbolField.getUI();
              SymbolExtensionConverter converter = new SymbolExtensionConverter()
              {
                @Override
                public final void onStart()
                {
                  ui.setStatus(1);
                }

                @Override
                public final void onConverted(String s)
                {
                  ui.setStatus(0);
                  symbolField.setText(s);
                  addSymbol();
                }
              };

              // When convertSymbol returns false, no conversion callback will add the symbol, so
              // the trimmed text is added here as typed.
              boolean b = converter.convertSymbol(symbolField.getText().trim());
              if (!b) addSymbol();
            }
            else
            {
              super.keyPressed(e);
            }
          }
        });

    // Keeps Add enabled only while the field has text. The 20-symbol limit is not checked here;
    // updateButtons and addSymbol enforce it.
    symbolField
        .getDocument()
        .addDocumentListener(new DocumentListener()
        {
          public final void changedUpdate(DocumentEvent e)
          {
            addButton.setEnabled(!CommonUtils.isEmpty(symbolField.getText()));
          }

          public final void insertUpdate(DocumentEvent e)
          {
            addButton.setEnabled(!CommonUtils.isEmpty(symbolField.getText()));
          }

          public final void removeUpdate(DocumentEvent e)
          {
            addButton.setEnabled(!CommonUtils.isEmpty(symbolField.getText()));
          }
        });

    lookupButton = new SmallButton(ResourceManager.searchStateIcon);
    lookupButton.setToolTipText(languageManager.getString("comp.symcho.symlook"));
    lookupButton
        .addActionListener(new ActionListener()
        {
          public final void actionPerformed(ActionEvent event)
          {
            liveChartState.getLcPadContainer().symbolLookup(symbolField, symbolField.getText(), 1, false,
                true);
          }
        });

    addButton = new FixedSizeButton(languageManager.getLabel("add"), 50, 16);
    addButton
        .addActionListener(new ActionListener()
        {
          public final void actionPerformed(ActionEvent event)
          {
            // Conversion flow identical to the Enter key handler in the symbol field.
            final LCTextFieldUI ui = (LCTextFieldUI) symbolField.getUI();

            SymbolExtensionConverter converter = new SymbolExtensionConverter()
            {
              @Override
              public final void onStart()
              {
                ui.setStatus(1);
              }

              @Override
              public final void onConverted(String s)
              {
                ui.setStatus(0);
                symbolField.setText(s);
                addSymbol();
              }

            };

            boolean b = converter.convertSymbol(symbolField.getText().trim());
            if (!b) addSymbol();
          }
        });

    c.addComponentRowAligned("symbols", new Component[] { symbolField, lookupButton, addButton }, 0, 0, 1, 1, 0);

    // The list starts with the panel's current symbols, in their current order.
    symbolList = new LCList(sArray);
    symbolListScrollPane = new LCScrollPane(symbolList);

    int w = symbolField.getPreferredSize().width;
    symbolListScrollPane.setPreferredSize(new Dimension(w, 200));

    symbolList
        .addKeyListener(new KeyAdapter()
        {
          @Override
          public final void keyPressed(KeyEvent e)
          {
            if (e.getKeyCode() == KeyEvent.VK_DELETE)
            {
              // Removes from the highest selected index downward so earlier removals do not shift
              // the indices still to be removed. For example, with [1, 3] selected, removing 1
              // first would move the item at 3 to 2.
              int[] indices = symbolList.getSelectedIndices();
              if (indices.length > 0)
              {
                for (int i = indices.length - 1; i >= 0; i--)
                {
                  symbolList.removeItemAt(indices[i]);
                }

                symbolList.clearSelection();

                // Reselects at the first removed position, or at the new last item when that
                // position is past the end. For example, 5 items with [3, 4] removed leaves 3
                // items, and since 3 is not less than 3, index 2 is selected.
                int max = symbolList.getModelSize();
                if (max > indices[0]) symbolList.setSelectedIndex(indices[0]);
                else if (max > 0) symbolList.setSelectedIndex(max - 1);

                updateButtons();
              }
            }
          }
        });

    moveUpButton = new FixedSizeButton(languageManager.getLabel("moveup"), 80, 20);
    moveUpButton
        .addActionListener(new ActionListener()
        {
          public final void actionPerformed(ActionEvent event)
          {
            // Each selected item moves up one place unless it is already at the top or sits right
            // below a selected item that could not move. indices[i - 1] already holds its updated
            // value, so [0, 1, 3] becomes [0, 1, 2], while [2, 3] becomes [1, 2].
            int[] indices = symbolList.getSelectedIndices();
            for (int i = 0; i < indices.length; i++)
            {
              int ix = indices[i];
              if (ix > 0 && (i == 0 || ix > indices[i - 1] + 1))
              {
                Object item = symbolList.getObjectAt(ix);
                symbolList.removeItemAt(ix);
                symbolList.insertItemAt(item, ix - 1);
                indices[i] = ix - 1;
              }
            }

            symbolList.setSelectedIndices(indices);
            // updateButtons enables this button only when something is selected, so indices[0]
            // exists here.
            symbolList.ensureIndexIsVisible(indices[0]);
          }
        });

    moveDownButton = new FixedSizeButton(languageManager.getLabel("movedown"), 80, 20);
    moveDownButton
        .addActionListener(new ActionListener()
        {
          public final void actionPerformed(ActionEvent event)
          {
            // Mirror of move-up: it walks from the last selected index toward the first, so a
            // selected block pinned at the bottom (limit is the last model index) stays in place.
            int[] indices = symbolList.getSelectedIndices();
            int ix;
            int max = indices.length - 1;
            int limit = symbolList.getModelSize() - 1;

            for (int i = max; i >= 0; i--)
            {
              ix = indices[i];
              if (ix < limit && (i == max || ix < indices[i + 1] - 1))
              {
                Object item = symbolList.getObjectAt(ix);
                symbolList.removeItemAt(ix);
                symbolList.insertItemAt(item, ix + 1);
                indices[i] = ix + 1;
              }
            }

            symbolList.setSelectedIndices(indices);
            symbolList.ensureIndexIsVisible(indices[max]);
          }
        });

    removeButton = new FixedSizeButton(languageManager.getLabel("remove"), 80, 20);
    removeButton
        .addActionListener(new ActionListener()
        {
          public final void actionPerformed(ActionEvent event)
          {
            int[] indices = symbolList.getSelectedIndices();
            if (indices.length > 0)
            {
              for (int i = indices.length - 1; i >= 0; i--)
              {
                symbolList.removeItemAt(indices[i]);
              }

              symbolList.clearSelection();

              int max = symbolList.getModelSize();
              if (max > indices[0]) symbolList.setSelectedIndex(indices[0]);
              else if (max > 0) symbolList.setSelectedIndex(max - 1);

              updateButtons();
            }
          }
        });

    removeAllButton = new FixedSizeButton(languageManager.getLabel("removeAll"), 80, 20);
    removeAllButton
        .addActionListener(new ActionListener()
        {
          public final void actionPerformed(ActionEvent event)
          {
            // Only an explicit Yes clears the list; any other answer leaves it untouched.
            if (GuiUtil.showQuestionDialog(QuoteTickerPropertiesDialog.this, languageManager.getString("comp.quoteticker.confirmremoveall"), false) == JOptionPane.YES_OPTION)
            {
              symbolList.clearItems();
              updateButtons();
            }
          }
        });

    symbolList
        .addListSelectionListener(new ListSelectionListener()
        {
          public final void valueChanged(ListSelectionEvent listSelectionEvent)
          {
            // Every selection change re-evaluates which list buttons are usable.
            updateButtons();
          }
        });

    LCPanel sep = new LCPanel();
    sep.setPreferredSize(new Dimension(5, 1));

    // The buttons are stacked in one column with 10 pixels between them and pinned to the top of
    // ppn.
    JPanel bpn = new LCPanel(new GridLayout(0, 1, 0, 10));
    bpn.add(moveUpButton);
    bpn.add(moveDownButton);
    bpn.add(removeButton);
    bpn.add(removeAllButton);

    JPanel ppn = new LCPanel(new BorderLayout());
    ppn.add(bpn, BorderLayout.NORTH);

    JPanel fill = new LCPanel();
    // The filler takes the list height minus the button column height, so the column on the right
    // is as tall as the list beside it.
    int h = symbolListScrollPane.getPreferredSize().height - bpn.getPreferredSize().height;
    w = bpn.getPreferredSize().width;

    fill.setPreferredSize(new Dimension(w, h));
    ppn.add(fill, BorderLayout.CENTER);

    c.addComponentRowAligned("symbols", new Component[] { symbolListScrollPane, sep, ppn }, 0, 1, 1, 1, 0);

    // Sets the initial enabled state, since no list or document event has fired yet.
    updateButtons();

    JPanel fieldsPn = new LCPanel(new GridLayout(0, 2, 2, 5));
    // The active fields are matched by identity (==) against allFields; a null array leaves every
    // box unchecked.
    ActiveField[] active = quoteTickerPanel.getFields();
    fieldBoxes = new LCCheckBox[QuoteTickerPanel.allFields.length];

    for (int i = 0; i < fieldBoxes.length; i++)
    {
      ActiveField fld = QuoteTickerPanel.allFields[i];
      boolean sel = false;

      if (active != null)
      {
        for (ActiveField fl : active)
        {
          if (fl == fld)
          {
            sel = true;
            break;
          }
        }
      }

      LCCheckBox box = new LCCheckBox(fld.getDisplayName(), sel);
      fieldBoxes[i] = box;
    }

    // two columns: first half on the left, second half on the right, odd one last
    for (int i = 0, j = fieldBoxes.length / 2; i < j; i++)
    {
      fieldsPn.add(fieldBoxes[i]);
      if (i + j < fieldBoxes.length) fieldsPn.add(fieldBoxes[i + j]);
    }

    // For an odd count, length / 2 * 2 is the last index, e.g. box 6 of 7, which goes alone on a
    // final row.
    if (fieldBoxes.length / 2 * 2 < fieldBoxes.length) fieldsPn.add(fieldBoxes[fieldBoxes.length / 2 * 2]);

    c.addComponentRowAligned("fields", new Component[] { fieldsPn }, 0, 0, 1, 1, 0);

    // layout content pane
    Container cn = getContentPane();
    cn.setLayout(new BorderLayout());

    // inner panel
    cn.add(c, BorderLayout.CENTER);

    // bottom panel
    JPanel buttonsPn = new LCPanel(new FlowLayout(FlowLayout.CENTER, 3, 4));
    buttonsPn.add(createOkButton());
    buttonsPn.add(createCancelButton());
    cn.add(buttonsPn, BorderLayout.SOUTH);

    // Sizes the dialog to the preferred sizes set above, including the symbol list's 200-pixel
    // height.
    pack();
  }

  /**
   * Appends the field text only while the list holds fewer than 20 entries and the text is
   * non-empty; duplicates are not checked. The new item is selected and scrolled into view, and
   * the field is cleared so Add disables again. updateButtons then applies the limit to the
   * controls.
   */
  void addSymbol()
  {
    if (symbolList.getModelSize() < 20)
    {
      if (!CommonUtils.isEmpty(symbolField.getText()))
      {
        symbolList.addItem(symbolField.getText());
        int lastIx = symbolList.getModelSize() - 1;
        symbolList.setSelectedIndex(lastIx);
        symbolList.ensureIndexIsVisible(lastIx);
        symbolField.setText("");
        updateButtons();
      }
    }
  }

  void updateButtons()
  {
    int max = symbolList.getModelSize();
    // Reaching 20 symbols disables the field, lookup and Add together, so no further symbol can be
    // entered until one is removed.
    boolean maxOk = max < 20;

    symbolField.setEnabled(maxOk);
    lookupButton.setEnabled(maxOk);
    addButton.setEnabled(maxOk && !CommonUtils.isEmpty(symbolField.getText()));

    removeAllButton.setEnabled(max > 0);

    int[] indices = symbolList.getSelectedIndices();
    int length = indices.length;
    boolean sel = length > 0;

    removeButton.setEnabled(sel);
    // Move up stays disabled only when the selection is already a block at the top. With two
    // selected, [0, 1] gives 1 > 1, which is false, while [0, 2] gives 2 > 1, which is true.
    moveUpButton.setEnabled(sel && indices[length - 1] > length - 1);
    // Mirror rule for the bottom. With 5 items and [3, 4] selected, 3 < 5 - 2 is false, so move
    // down is disabled.
    moveDownButton.setEnabled(sel && indices[0] < max - length);
  }

  /**
   * Enter in the symbol field is handled by its own key listener to add a symbol; this override
   * answers false to the base dialog's Enter hook.
   */
  @Override
  public final boolean interceptEnter()
  {
    return false;
  }

  @Override
  final protected void onConfirm()
  {
    // Checks whether at least one field box is ticked. If none is, an information message is
    // shown, but the save below still runs.
    boolean fieldOk = false;
    for (int i = 0; i < fieldBoxes.length; i++)
      fieldOk = fieldOk || fieldBoxes[i].isSelected();
    
    if (!fieldOk)
    {
      GuiUtil.showInfoDialog(this, languageManager.getString("comp.quotes.dp.nofields"));
    }

    // Writes into the same properties object the constructor read from, pairing each control with
    // the property it was seeded from.
    QuoteTickerProperties p = quoteTickerPanel.getQuoteTickerProperties();
    p.borderColor = backgroundPicker.getColor();
    p.backgroundColor = gradientPicker.getColor();
    p.showChange = useGradientBox.isSelected();
    p.labelColor = separatorPicker.getColor();
    p.scrollSpeed = scrollSpeedSlider.getSliderBar().getValue();
    p.symbolFont = symbolFontChooser.getFontValue();
    p.upColor = symbolPicker.getColor();
    p.tickerFont = labelFontChooser.getFontValue();
    p.downColor = labelPicker.getColor();
    p.headerFont = valueFontChooser.getFontValue();
    p.neutralColor = valuePicker.getColor();
    p.textColor = zeroPicker.getColor();
    p.gainColor = upPicker.getColor();
    p.lossColor = downPicker.getColor();
    p.showVolume = showSfnBox.isSelected();
    p.showHigh = showFullPrecBox.isSelected();
    p.showLow = showFullPricePrecBox.isSelected();
    p.showOpen = showNoValuesBox.isSelected();
    p.showName = clickActionBox.isSelected();
    // The combos hold the ActionInfo entries they were built with, so the selection is cast back
    // to read its id.
    p.displayMode = ((PadUtils.ActionInfo) clickActionCombo.getSelectedItem()).getId();
    p.linkEnabled = doubleClickActionBox.isSelected();
    p.linkTarget = ((PadUtils.ActionInfo) doubleClickActionCombo.getSelectedItem()).getId();

    // The list's values are stored in the panel as one comma-joined string in their on-screen
    // order.
    quoteTickerPanel.setSymbols(CommonUtils.join(symbolList.getValues(), ','));

    // Builds "name," for each ticked box in allFields order, e.g. "last,chg,". The trailing comma
    // is then cut off, giving "last,chg"; with nothing ticked, null is passed instead.
    StringBuffer fields = new StringBuffer();
    for (int i = 0; i < fieldBoxes.length; i++)
      if (fieldBoxes[i].isSelected()) fields.append(QuoteTickerPanel.allFields[i].getName()).append(",");

    quoteTickerPanel.setFields(fields.length() > 1 ? fields.substring(0, fields.length() - 1) : null);

    // The ticker is refreshed with the new settings before the dialog is hidden.
    quoteTicker.refresh();
    setVisible(false);
  }
}
