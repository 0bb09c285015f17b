package com.lanvofen.livecharts.common;

import com.lanvofen.livecharts.applets.LCPadContainer;
import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.livecharts.utils.autocomplete.SymbolAutocompleteColumnInfo;
import com.lanvofen.livecharts.utils.autocomplete.SymbolAutocompleteCommand;
import com.lanvofen.livecharts.utils.autocomplete.SymbolAutocompleteInfo;
import com.lanvofen.livecharts.utils.autocomplete.SymbolAutocompleteManager;
import com.lanvofen.util.Command;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.i18n.LanguageManager;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

public abstract class SymbolDropDown extends LCComboBox implements SymbolAutocompleteCommand
{
    //**************************************************************************
    // Class members
    private static final LanguageManager messages = LanguageManager.getInstance();
    private static final ArrayList recentSymbols = new ArrayList();

    /**
     * Adds a symbol to the top of the recent symbols list unless it is empty or already listed.
     *
     * @param s the symbol to add
     */
    public static void addRecentSymbol(String s)
    {
        if (CommonUtils.isEmpty(s) || recentSymbols.contains(s))
            return;
        recentSymbols.add(0, s);
    }

    //**************************************************************************
    // Instance members
    private SymbolAutocompleteManager autocompleteManager = LiveChartState.getInstance().getLcPadContainer().getSymbolAutocompleteManager();
    private int widthInChars;
    private String savedText = null;

    private CustomSymbolHistory customSymbolHistory = null;
    private boolean lookupSupported = false;
    private int autocompleteMode = 1;  //1 = recent symbols, 2 = symbol lookup

    private String lookupFilter = null;
    private String[] instrumentTypes = autocompleteManager.getInstrumentTypes();
    private String oneTimeLookupDescription = null;

    private boolean ignoreNextAction = false;

    private Object[] items = new Object[0];
    private String lastSelectedText;
    private long lastPopupTime;
    private SymbolAutocompleteColumnInfo[] columnInfos = null;
    private int pendingHighlightIndex = -1;

    //**************************************************************************
    // Construction
    /**
     * Initializes a new instance of the <code>SymbolDropDown</code> class.
     *
     * @param widthInChars width as an average character width within this component.
     */
    public SymbolDropDown(int widthInChars)
    {
        this.widthInChars = widthInChars;

        //Set the default properties of this component
        this.setEditable(true);
        this.setMaximumRowCount(12);

        //Set additional event listeners
        final JTextField jcbExt2Field = (JTextField)this.getEditor().getEditorComponent();
        jcbExt2Field.setDocument(new UpperCaseDocument());
        jcbExt2Field.addKeyListener(new java.awt.event.KeyAdapter()
        {
            char lastKeyChar = '\u0000';
            int lastKeyCode = -1;

            public final void keyPressed(KeyEvent e)
            {
                lastKeyChar = e.getKeyChar();
                lastKeyCode = e.getKeyCode();
                if (lastKeyCode == KeyEvent.VK_ESCAPE && !SymbolDropDown.this.isPopupVisible() && SymbolDropDown.this.savedText != null)
                {
                    //cancel the automplete mode and revert to the saved text
                    selectEditorText();
                    jcbExt2Field.setText(savedText);
                    selectEditorText();
                }
            }

            public final void keyReleased(KeyEvent e)
            {
                final boolean isAuto = LCProperties.getInstance().getBoolean("USE_SYMBOL_AUTOCOMPLETE");
                char keyChar = e.getKeyChar();
                int keyCode = e.getKeyCode();
                if (!SymbolDropDown.this.isLookupMode() && SymbolDropDown.this.isPopupVisible() && keyCode == KeyEvent.VK_DELETE && e.isShiftDown())
                {
                    Object selected = SymbolDropDown.this.getHighlightedValue();
                    int highlightedIndex = SymbolDropDown.this.getHighlightedIndex();
                    if (selected != null && (selected instanceof String) && !selected.equals(SymbolDropDown.this.getValue()))
                    {
                        SymbolDropDown.this.ignoreNextAction = true;
                        SymbolDropDown.removeRecentSymbol((String)selected);
                        SymbolDropDown.this.hidePopup();
                        SymbolDropDown.this.pendingHighlightIndex = highlightedIndex;
                        SymbolDropDown.this.refreshResults();
                    }
                    return;
                }

                if ((isAuto || isLookup()) && lastKeyChar == keyChar && !e.isControlDown() && CommonUtils.isValidChar(keyChar) || keyCode == KeyEvent.VK_BACK_SPACE || keyCode == KeyEvent.VK_DELETE)
                {
                    refreshResults();
                }
                else if (keyCode == KeyEvent.VK_CONTROL && lastKeyCode == keyCode)
                {
                    if (lookupSupported)
                    {
                        savedText = null;  //Force popup of the lookup window
                        onArrowClicked();
                    }
                }
            }
        });

        this.addPopupMenuListener(new javax.swing.event.PopupMenuListener()
        {
            public final void popupMenuWillBecomeVisible(javax.swing.event.PopupMenuEvent popupMenuEvent)
            {
                final int itemCount = SymbolDropDown.this.getItemCount();
                if (!isLookup() && pendingHighlightIndex >= 0 && itemCount > 0)
                    SymbolDropDown.this.setSelectedIndex(Math.min(itemCount - 1, pendingHighlightIndex));
                pendingHighlightIndex = -1;
            }

            public final void popupMenuWillBecomeInvisible(javax.swing.event.PopupMenuEvent popupMenuEvent)
            {
                oneTimeLookupDescription = null;
            }

            public final void popupMenuCanceled(javax.swing.event.PopupMenuEvent popupMenuEvent)
            {
                //return the focus to the editor if a text was saved
                if (savedText != null)
                {
                    jcbExt2Field.requestFocus();
                    selectEditorText();
                }

                //select all the text
                selectEditorText();
            }
        });

        //Attach an event listener to the editor
        jcbExt2Field.addFocusListener(new java.awt.event.FocusListener()
        {
            public final void focusGained(FocusEvent focusEvent)
            {
                selectEditorText();

                //start with a new saved text
                if (savedText == null)
                {
                    savedText = jcbExt2Field.getText();
                }
            }

            public final void focusLost(FocusEvent focusEvent)
            {
                selectEditorText();
            }
        });

        //select all the text in the JTextField control
        selectEditorText();

        //Should we enable lookup mode
        LCPadContainer container;
        LCSessionProperties sprops;
        if ((container = LiveChartState.getInstance().getLcPadContainer()) != null)
        {
            if ((sprops = container.getDefaultSessionProperties()).getBoolean("symautocomplete.others.lookup", false))
            {
                autocompleteMode = 2;
                lookupSupported = true;  //Enable both, autocompletion and symbol lookup
                initComponents();
            }
        }
    }

    private void initComponents()
    {
        this.setButtonTooltip(lookupSupported ? messages.getText("comp.sl.buttontt") : null);
    }

    //**************************************************************************
    // Utility methods

    /**
     * Commits the text from the text field by retrieving the text, adding it to the drop down, and then selecting all the text.
     *
     * @param sendParent passed on to the symbol change notification; in lookup mode the editor text is restored afterwards
     */
    public final void commitText(boolean sendParent)
    {
        final Component item = this.getEditor().getEditorComponent();
        final JTextField editor = (javax.swing.JTextField)item;
        final String text = editor.getText();
        if (this.hasText(text))
        {
            this.captureAndPopup(sendParent);
            if (!CommonUtils.isEmpty(text) && !recentSymbols.contains(text))
            {
                recentSymbols.add(0, text);
                this.insertItemAt(text, 0);
            }
        }

        //select all the text in the JTextField control
        this.selectEditorText();

        //We need to restore the text
        if (this.isLookup() && sendParent)
        {
            editor.setText(text);
        }
    }

    private boolean isLookup()
    {
        return (autocompleteMode & 2) != 0;
    }

    public int getItemCount()
    {
        //Return the items as suggested by symbol autocomplete
        if (isLookup() || oneTimeLookupDescription != null)
            return items == null ? 0 : items.length;

        if (customItems == null)
            return 0;
        return customItems.size();
    }

    private List customItems = new ArrayList();

    private void filterItems(String filter)
    {
        this.removeAllItems();

        customItems.clear();

        if (customSymbolHistory != null)
        {
            //Fill the list with the matching custom symbols
            for (Iterator iterator = customSymbolHistory.getSymbolValues().iterator(); iterator.hasNext();)
            {
                CustomSymbolValue customSymbolValue;
                String symbol = (customSymbolValue = (CustomSymbolValue)iterator.next()).getSymbol();
                if (symbol.startsWith(filter))
                    customItems.add(customSymbolValue);
            }
        }
        else
        {
            //Fill the list with recent symbols
            for (Iterator iterator = recentSymbols.iterator(); iterator.hasNext();)
            {
                String symbol;
                if ((symbol = (String)iterator.next()).startsWith(filter))
                    customItems.add(symbol);
            }
        }

        //Order the symbols
        if (!CommonUtils.isEmpty(filter))
        {
            Collections.sort(customItems, new Comparator()
            {
                public final int compare(Object o1, Object o2)
                {
                    if (o1 instanceof Comparable)
                    {
                        Comparable c1 = (Comparable)o1;
                        return c1.compareTo(o2);
                    }
                    return 0;
                }
            });
        }

        //Now add the items to the combo box
        addItems(customItems.toArray(new Object[customItems.size()]));
    }

    /**
     * Selects all the text in the editor of this combo box.
     */
    public final void selectEditorText()
    {
        ((JTextField)getEditor().getEditorComponent()).selectAll();
    }

    protected static void removeRecentSymbol(String s)
    {
        if (CommonUtils.isEmpty(s) || !recentSymbols.contains(s))
            return;
        recentSymbols.remove(s);
    }

    //**************************************************************************
    // Helper methods

  /**
   * If the editor has text, saves it, closes the lookup and notifies that the symbol changed.
   * @param b the flag passed on to the symbol change notification
   */
    public final void captureAndPopup(boolean b)
    {
        final Component c = this.getEditor().getEditorComponent();
        final String txt = ((JTextComponent)c).getText();

        //Capture the text from the editor control
        if (this.hasText(txt))
        {
            savedText = txt;
            selectEditorText();
            closeLookup();
            this.onSymbolChanged(b);
        }
    }

    /**
     * Whether or not this value has text.
     * @param text the value to check
     * @return <code>true</code> if the value is not null
     */
    protected boolean hasText(Object text)
    {
        return text != null ? true : false;
    }

    /**
     * Called when the symbol is changed.
     * @param b the flag the text was committed with
     */
    protected abstract void onSymbolChanged(boolean b);

  /**
   * The value of the editor of this combo box.
   * @return the text of the editor item, or null if there is none
   */
    public Object getValue()
    {
      Object value = null;
      Object editableValue = this.getEditor().getItem();

      //Return the value of the editable object
      if (editableValue != null)
      {
        value = editableValue.toString();
      }

      return value;
    }

    /**
     * Returns the preferred size of this combo box.
     *
     * @return the dimensions
     */
    public Dimension getPreferredSize()
    {
        Dimension dim = super.getPreferredSize();
        int charWidth = this.getFontMetrics(this.getFont()).charWidth('H');
        int width = charWidth * widthInChars;
        return new Dimension(width, dim.height);
    }

    @Override
    protected final void onEnterKey(KeyEvent e)
    {
        JTextField editor = (JTextField)getEditor().getEditorComponent();
        //Capture the value if the popup is not visible or if there is no selection
        if (!isPopupVisible() || getSelectedIndex() < 0)
        {
            closeLookup();
            String txt = editor.getText();
            onCommand(e, null);
            SwingUtilities.invokeLater(new Runnable()
            {
                public final void run()
                {
                    selectEditorText();
                }
            });
        }
    }

    @Override
    protected final void fireSelection()
    {
        //ignore the selection that happens as a result of ESCAPE key being pressed
        if (ignoreNextAction)
        {
            ignoreNextAction = false;
            return;
        }

        JTextField editor = (JTextField)getEditor().getEditorComponent();
        Object item = getSelectedItem();
        if (item != null)
        {
            String selected = item.toString();
            String symbol = editor.getText();
            if (!editor.getText().equals(selected))
            {
                editor.setText(item.toString());
                lastSelectedText = selected;
            }
            if (this.isLookup())
            {
                if (!tryLookup(editor, false, null))
                {
                    this.commitText(true);
                }

                autocompleteManager.sendFeedback(symbol, selected);
            }
            else
            {
                //Commit the selection
                this.commitText(true);
            }

            editor.requestFocus();

            //Invoke this later so that it can happen after the ENTER KEY
            SwingUtilities.invokeLater(new Runnable()
            {
                public final void run()
                {
                    selectEditorText();
                }
            });
        }
    }

  /**
   * Tries a lookup of the editor text. The default implementation does no lookup.
   * @param jtc the editor component
   * @param b a flag for subclasses
   * @param command the command to run, may be null
   * @return <code>true</code> if the lookup handled the text
   */
    protected boolean tryLookup(JTextComponent jtc, boolean b, Command command)
    {
      return false;
    }

    protected boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed)
    {
        //Detect the pressing of the ESCAPE key while the popup window is visible
        if (ks.getKeyCode() == KeyEvent.VK_ESCAPE && pressed && isPopupVisible())
            ignoreNextAction = true;

        return super.processKeyBinding(ks, e, condition, pressed);
    }

    //**************************************************************************
    // Event handling

    /**
     * Called when the user presses the return key without a selection in the popup list.
     * The behavior of this command method is to capture the text from the text field, add the
     * text to the top of the drop down list, and select the text in the text field.
     *
     * @param jtc        the key event
     * @param eventValue the command, may be null
     */
  public void onCommand(KeyEvent jtc, Command eventValue)
    {
        commitText(false);
    }

    /**
     * Sets the symbol text in the editor and adds the text to the static
     * list of recent symbols to be displayed at the top of the drop-down list.
     *
     * @param symbol the symbol associated to the text in the combo box
     */
    public final void setSymbolText(String symbol)
    {
        if (!CommonUtils.isEmpty(symbol))
        {
            SymbolDropDown.addRecentSymbol(symbol);
            JTextField comp = (javax.swing.JTextField)getEditor().getEditorComponent();
            comp.setText(symbol);
            savedText = symbol;
        }
    }

  /**
   * Updates the combo box with the symbols found as a result of autocompletion.
   * @param adr the symbols found
   * @param typedText  the text the user typed
   */
    public final void onSymbolsFound(final SymbolAutocompleteInfo[] adr, final String typedText)
    {
        if (SwingUtilities.isEventDispatchThread())
        {
            applyResults(adr, typedText);
            return;
        }

        SwingUtilities.invokeLater(new Runnable()
        {
            public final void run()
            {
                applyResults(adr, typedText);
            }
        });
    }

    private void applyResults(SymbolAutocompleteInfo[] adr, String typedText)
    {
        //Record the last time we popped up
        this.lastPopupTime = System.currentTimeMillis();
        this.columnInfos = autocompleteManager.fitColumns(adr, getGraphics().getFontMetrics());

        //Save the editor state
        JTextComponent editor = (JTextComponent)this.getEditor().getEditorComponent();
        String text = editor.getText();
        int caretPosition = editor.getCaretPosition();
        int selectionStart = editor.getSelectionStart();
        int selectionEnd = editor.getSelectionEnd();

        //Replace the result
        items = adr;
        this.removeAllItems();
        this.addItems(adr);

        //Clear the selection, then make the popup visible and then go back to editing
        this.setSelectedItem(null);
        if (adr.length == 0)
        {
            if (this.isPopupVisible())
                this.hidePopup();
        }
        else
            showPopup();

        //Restore the state of the editor
        editor.setText(text);
        editor.setCaretPosition(caretPosition);
        editor.setSelectionStart(selectionStart);
        editor.setSelectionEnd(selectionEnd);

        //Save the typed text as the last selected text
        lastSelectedText = typedText;
    }

    protected int getCustomPopupWidth()
    {
        if (isLookup() || oneTimeLookupDescription != null)
        {
            //Fit-in all the columns
            if (columnInfos == null)
                return 400;
            int width = 0;
            for (SymbolAutocompleteColumnInfo next : columnInfos)
            {
                if (next != null)
                    width += next.getNeededWidth() + 4;
            }
            return width;
        }

        if (customSymbolHistory != null)
        {
            int width = 0;
            for (int theWidth : customSymbolHistory.getColumntWidths())
            {
                width += theWidth + 4;
            }
            return Math.max(width, 200);
        }
        return super.getCustomPopupWidth();
    }

    @Override
    protected final void paintCellExtras(Graphics g, Component parent, Object item, boolean selected)
    {
        if (item instanceof SymbolAutocompleteInfo)
        {
            //Paint this in the autocomplete style
            SymbolAutocompleteInfo info = (SymbolAutocompleteInfo)item;

            //Get typed text first
            JTextComponent edit = (JTextComponent)this.getEditor().getEditorComponent();
            String typedText = edit.getText();
            LCProperties properties = LCProperties.getInstance();

            //Paint the background
            Color bgColor = properties.getColor(selected ? "UI_SELECT_BG" : "UI_EDIT_BG");
            g.setColor(bgColor);
            g.fillRect(0, 0, parent.getWidth(), parent.getHeight());
            GuiUtil.setActiveTextAntialiasing((Graphics2D)g);

            //Iterate through all the columns
            int left = 0;
            int baseline = (parent.getHeight() + g.getFontMetrics().getAscent()) / 2;

            //Save the font
            Font oldFont = g.getFont();

            //Output each column
            for (SymbolAutocompleteColumnInfo column : columnInfos)
            {
                //Paint the background and the foreground
                g.setColor(bgColor);
                int maxWidth = column.getNeededWidth();
                g.fillRect(left, 0, maxWidth, parent.getHeight());

                //Paint the baseline for text
                g.setColor(properties.getColor(selected ? "UI_SELECT_FG" : column.isGrayed() ? "UI_DIS_FG" : "UI_FG"));
                Color matchColor = properties.getColor(selected ? "UI_SELECT_FG" : "UI_SRCHEMPH_FG");

                //Format the text inside the cell
                String next = info.format2(column.getText());

                //Get the font for the output
                Font cellFont = oldFont.deriveFont(column.getStyle());

                int textLeft = left + 4;

                //Now look for match
                int matchIndex;
                if (!CommonUtils.isEmpty(next) && !CommonUtils.isEmpty(typedText) && (matchIndex = next.toLowerCase().indexOf(typedText.toLowerCase())) >= 0)
                {
                    String prefix = next.substring(0, matchIndex);
                    g.setFont(cellFont);
                    g.drawString(prefix, textLeft, baseline);
                    textLeft += g.getFontMetrics().stringWidth(prefix);

                    Color oldColor = g.getColor();
                    g.setColor(matchColor);
                    g.setFont(cellFont.deriveFont(cellFont.getStyle() | Font.BOLD));
                    String matchText = next.substring(matchIndex, matchIndex + typedText.length());
                    g.drawString(matchText, textLeft, baseline);
                    g.setColor(oldColor);
                    textLeft += g.getFontMetrics().stringWidth(matchText);

                    //Return to normal font
                    g.setFont(cellFont);
                    String suffix = next.substring(matchIndex + typedText.length());
                    g.drawString(suffix, textLeft, baseline);
                }
                else
                {
                    //Output autocompletion text
                    g.setFont(cellFont);
                    g.drawString(next, textLeft, baseline);
                }

                //Restore the font
                g.setFont(oldFont);

                //Finish this item by moving to the next position
                left += maxWidth + 4;  //We need 4 extra pixels so that we draw a nice border
            }

            return;
        }

        if (item instanceof CustomSymbolValue)
        {
            CustomSymbolValue current = (CustomSymbolValue)item;
            LCProperties properties = LCProperties.getInstance();

            //Paint the background
            Color bgColor = properties.getColor(selected ? "UI_SELECT_BG" : "UI_EDIT_BG");
            g.setColor(bgColor);
            g.fillRect(0, 0, parent.getWidth(), parent.getHeight());
            GuiUtil.setActiveTextAntialiasing((Graphics2D)g);

            //Iterate through all the columns
            int left = 4;
            int baseline = (parent.getHeight() + g.getFontMetrics().getAscent()) / 2;

            int index = -1;
            Font oldFont = g.getFont();
            for (int maxWidth : customSymbolHistory.getColumntWidths())
            {
                //Paint the background and the foreground
                index++;
                g.setColor(bgColor);
                g.fillRect(left, 0, maxWidth, parent.getHeight());

                //Paint the basline for text
                g.setColor(properties.getColor(selected ? "UI_SELECT_FG" : index > 0 ? "UI_DIS_FG" : "UI_FG"));
                String cellText = index == 0 ? current.getSymbol() : current.getAdditionalData(index - 1);
                if (cellText != null)
                    g.drawString(cellText, left, baseline);

                //Restore the font
                g.setFont(oldFont);

                //Finish this item by moving to the next position
                left += maxWidth + 4;  //We need 4 extra pixels so that we draw a nice border
            }
        }
    }

   public void setSelectedItem(Object object)
   {
        Component item = getEditor().getEditorComponent();
        JTextComponent textField = (javax.swing.text.JTextComponent)item;

        //Save the editor state
        String text = textField.getText();
        int caretPosition = textField.getCaretPosition();
        int selectionStart = textField.getSelectionStart();
        int selectionEnd = textField.getSelectionEnd();

        //Replace the value
        super.setSelectedItem(object);

        //Restore the state of the editor
        textField.setText(text);
        textField.setCaretPosition(caretPosition);
        textField.setSelectionStart(selectionStart);
        textField.setSelectionEnd(selectionEnd);
   }

    @Override
    public final void onPopupVisibilityChanged(boolean visible)
    {
        if (visible)
        {
            //Do this only when 500 MS have expired since the last
            final long delta = System.currentTimeMillis() - this.lastPopupTime;
            if (delta > 500)
            {
                final Component c = this.getEditor().getEditorComponent();
                final JTextComponent text = (JTextComponent)c;
                String txt = text.getText();
                if (this.isLookup())
                {
                    if (!txt.equals(lastSelectedText))
                    {
                        autocompleteManager.autocomplete(txt, lookupFilter, this);
                    }
                    else
                    {
                        //we have just selected so we do nothing
                        setSelectedItem(null);
                    }
                }
                else
                {
                    filterItems("");
                    this.setSelectedItem(null);
                    text.setText(txt);
                }
            }

            //Make the popup visible
            super.showPopup();
        }
        else
        {
            //Look for a command that used ESCAPE KEY to hide the popup
            SwingUtilities.invokeLater(new Runnable()
            {
                public final void run()
                {
                    ignoreNextAction = false;
                }
            });
        }
    }

  /**
   * Actions taken when text is pasted into this component. The default behavior is to refresh the results.
   */
  @Override
  protected final void onEditorPaste()
    {
        this.refreshResults();
    }

  /**
   * Actions taken when text is cut from this component. The default behavior is to refresh the results.
   */
  @Override
  protected final void onEditorCut()
    {
        this.refreshResults();
    }

    //**************************************************************************
    // Getters and setters
    /**
     * Sets the custom symbol history
     *
     * @param val the custom symbol history
     */
    public void setCustomSymbolHistory(CustomSymbolHistory val)
    {
        customSymbolHistory = val;
    }

    /**
     * Gets the custom symbol history.
     *
     * @return the custom symbol history
     */
    public CustomSymbolHistory getCustomSymbolHistory()
    {
        return customSymbolHistory;
    }

    //**************************************************************************
    // Inner classes
    /**
     * A symbol with additional column-based data.
     */
    public final class CustomSymbolValue implements Comparable
    {
        //Properties for this entry
        private String symbol;
        private String[] additionalData = null;

        public CustomSymbolValue(String symbol, String... additionalData)
        {
            this.symbol = symbol;
            this.additionalData = additionalData;
        }

        public final String getSymbol()
        {
            return symbol;
        }

        /**
         * Returns additional column-based data.
         *
         * @param index the index of the data
         * @return the data
         */
        public final String getAdditionalData(int index)
        {
            if (additionalData != null)
            {
                if (index >= 0 && index < additionalData.length)
                    return additionalData[index];
            }
            return null;
        }

        public final String toString()
        {
            return symbol;
        }

        public final int compareTo(Object o1)
        {
            CustomSymbolValue symbolValue = (CustomSymbolValue)o1;
            return this.symbol.compareTo(symbolValue.getSymbol());
        }
    }

    public final class CustomSymbolHistory
    {
        int[] columnWidths = null;
        public List symbolValues = new ArrayList();

        public CustomSymbolHistory(int[] columnWidths)
        {
            this.columnWidths = columnWidths;
        }

        public final int[] getColumntWidths()
        {
            return columnWidths;
        }

        public final List getSymbolValues()
        {
            return symbolValues;
        }
    }

    /**
     * Refreshes the popup items for the text currently in the editor.
     */
    private void refreshResults()
    {
        JTextField editor = (JTextField)getEditor().getEditorComponent();
        String text = editor.getText();
        if (isLookup())
        {
            autocompleteManager.autocomplete(text, lookupFilter, this);
            return;
        }

        int caretPosition = editor.getCaretPosition();
        filterItems(text);
        setSelectedItem(null);
        editor.setText(text);
        lastPopupTime = System.currentTimeMillis();
        if (getItemCount() > 0)
            showPopup();
        else
            hidePopup();

        //Restore the caret if it still fits in the text
        if (caretPosition >= 0 && caretPosition <= text.length())
            editor.setCaretPosition(caretPosition);
    }

    /**
     * Cancels the running autocompletion and hides the popup when in lookup mode.
     */
    private void closeLookup()
    {
        if (isLookup())
        {
            autocompleteManager.cancelAutocomplete(this);
            this.hidePopup();
        }
    }

    public void setAutocompleteMode(int autocompleteMode)
    {
        this.autocompleteMode = autocompleteMode;
        if (autocompleteMode == 2)
            lookupSupported = true;  //this one requires lookup to be supported
        initComponents();
    }

    public boolean isSupportsLookupMode()
    {
        return lookupSupported;
    }

    public void setSupportsLookupMode(boolean enabled)
    {
        lookupSupported = enabled;
    }

    public boolean isLookupMode()
    {
        return lookupSupported && autocompleteMode == 2;
    }

    @Override
    protected final void paintArrowExtras(int width, int height, Graphics g)
    {
        if (autocompleteMode == 2)
        {
            Color oldColor = g.getColor();
            if (lookupFilter != null && isEnabled())
                g.setColor(LCProperties.getInstance().getColor("UI_EMPH_FG"));

            final int x = width / 2;
            final int y = height / 2;

            //Create the filter cone
            g.drawLine(x - 2, y - 3, x + 2, y - 3);
            g.setColor(oldColor);
        }
        else if (isSupportsLookupMode())
        {
            int x = width / 2;
            int y = height / 2;

            //Draw the up arrow of the double button
            g.drawLine(x, y - 2, x, y - 4);
        }
    }

    protected Color getButtonColor()
    {
        Color color;
        if (autocompleteMode == 2 && lookupFilter != null)
            color = LCProperties.getInstance().getColor("UI_EMPH_FG");
        else
            color = super.getButtonColor();
        return color;
    }

    @Override
    protected final void onArrowClicked()
    {
        if (lookupSupported)
        {
            final SymbolDropDown eventOwner = this;
            final LCPopupMenu popupMenu = new LCPopupMenu();
            popupMenu.addRadioMenuItem("0 " + messages.getText("comp.symcho.symrecentmode"), null, KeyEvent.VK_0, !eventOwner.isLookupMode(), new Command()
            {
                public final void execute()
                {
                    eventOwner.setAutocompleteMode(1);
                    eventOwner.repaint();
                    eventOwner.refreshResults();
                    eventOwner.initComponents();
                }
            });

            int index = 1;
            if (instrumentTypes.length == 0 || autocompleteManager.isEnabled())
            {
                popupMenu.addSeparator();
                popupMenu.addRadioMenuItem((index++) + ". " + messages.getText("comp.symcho.symlookupall"), null, KeyEvent.VK_1, eventOwner.isLookupMode() && eventOwner.lookupFilter == null, new Command()
                {
                    public final void execute()
                    {
                        eventOwner.lookupFilter = null;
                        eventOwner.setAutocompleteMode(2);
                        eventOwner.repaint();
                        eventOwner.refreshResults();
                        eventOwner.initComponents();
                    }
                });
            }

            if (instrumentTypes.length > 0)
            {
                popupMenu.addSeparator();
                for (final String s : instrumentTypes)
                {
                    final String instrumentTypeName = autocompleteManager.getInstrumentTypeName(s);
                    popupMenu.addRadioMenuItem(index + ". " + messages.format3("comp.symcho.symlookupx", new Object[]{instrumentTypeName}), null, index + KeyEvent.VK_0, eventOwner.isLookupMode() && s.equals(eventOwner.lookupFilter), new Command()
                    {
                        public final void execute()
                        {
                            eventOwner.lookupFilter = s;
                            eventOwner.setAutocompleteMode(2);
                            eventOwner.repaint();
                            eventOwner.refreshResults();
                            eventOwner.initComponents();
                        }
                    });
                    index++;
                }
            }

            popupMenu.show(eventOwner, 0, getHeight());
        }
    }

    public void setLookupFilter(String lookupFilter)
    {
        this.lookupFilter = lookupFilter;
    }

    public String getOneTimeLookupDescripton()
    {
        return oneTimeLookupDescription;
    }

    public void setOneTimeLookupDescripton(String oneTimeLookupDescription)
    {
        this.oneTimeLookupDescription = oneTimeLookupDescription;
    }

    protected String getBottomLabel()
    {
        if (oneTimeLookupDescription != null)
            return oneTimeLookupDescription;
        if (isLookupMode())
        {
            if (lookupFilter == null)
                return messages.getText("comp.symcho.symlookupall");
            return messages.format3("comp.symcho.symlookupx", new Object[]{autocompleteManager.getInstrumentTypeName(lookupFilter)});
        }

        if (customSymbolHistory == null)
            return messages.getText("comp.symcho.shiftdeltodelsym");

        return null;
    }

    public void setLookupFilterTypes(String[] instrumentTypes)
    {
        this.instrumentTypes = instrumentTypes;
    }

    /**
     * @param tooltip the tooltip to set
     */
    public void setToolTipText(String tooltip)
    {
        super.setToolTipText(tooltip);
    }

}
