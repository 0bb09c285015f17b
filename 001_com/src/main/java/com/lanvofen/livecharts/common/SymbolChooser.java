/*
 * Builds a symbol entry: a SymbolDropDown editor with an optional lookup button and an optional Go
 * button, laid out by a nested panel that is built once and cached. Input arrives three ways: the
 * drop-down's own symbol-change hook, the lookup dialog calling back setSymbols, and the Go
 * button, whose listener queues an ApplyCommand on the event thread to close the popup and commit
 * the text. The first two end in fireSymbolSelected, which reads the trimmed editor text, drops an
 * empty value unless allowed, and passes the rest down the chain of overridable hooks. The
 * settings are plain fields, read each time an action runs.
 */
package com.lanvofen.livecharts.common;

import com.lanvofen.livecharts.dialogs.SymbolLookupDialog;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.search.SymbolLookupListener;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.util.Command;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.i18n.LanguageManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Symbol entry: a symbol drop-down (typed symbols, recent symbols, autocomplete) with a lookup
 * button opening the symbol lookup dialog. A chosen symbol is reported through
 * onSymbolSelected; subclasses override it (or one of its other names: symbolSelected,
 * onSymbolChanged, symbolChosen, onSymbolChosen, which it hands on to in turn).
 */
public class SymbolChooser extends JPanel implements SymbolLookupListener {

    /**
     * Width handed to the SymbolDropDown when the no-argument constructor is used.
     */
    private static final int DEFAULT_COLUMNS = 8;

    /**
     * The chooser with its buttons, as placed in forms and title bars.
     */
    public final class ChooserWithButtonsPanel extends JPanel {

        ChooserWithButtonsPanel(boolean withApplyButton) {
            // One row: the drop-down at 0 and the lookup button at 1 (shown while lookup is on),
            // so that callers may insert their own buttons from position 2 on.
            setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
            setOpaque(false);
            add(dropDown);
            add(getLookupButton());
            // The Go button does not report by itself; its listener routes through runCommand and
            // PendingSelection.
            if (withApplyButton) {
                JButton apply = new SmallButton(LanguageManager.getInstance().getCommonText("go"));
                apply.addActionListener(new ApplyButtonListener(SymbolChooser.this));
                add(apply);
            }
        }

        public SymbolChooser getSymbolChooser() {
            return SymbolChooser.this;
        }

        /**
         * Reads the editor text at call time, so it can differ from the last value reported.
         */
        public String getSymbol() {
            return getCurrentValue();
        }

        /**
         * Paints the empty-field hint (getEmptyBgText) over an empty, unfocused editor.
         */
        protected void paintChildren(Graphics g) {
            super.paintChildren(g);
            String hint = getEmptyBgText();
            JTextField editor = getEditorField();
            // The test uses the untrimmed text, so a field holding only spaces hides the hint;
            // painting after the children puts the hint on top of the editor.
            if (!CommonUtils.isEmpty(hint) && editor.getText().length() == 0 && !editor.hasFocus() && editor.isShowing()) {
                // Editor bounds are in its parent's coordinates, while g paints this panel, so
                // they are converted first.
                Rectangle r = SwingUtilities.convertRectangle(editor.getParent(), editor.getBounds(), this);
                // A copy of the graphics keeps the colour, font and antialiasing changes from
                // leaking into g; dispose releases the copy.
                Graphics2D g2 = (Graphics2D) g.create();
                GuiUtil.setActiveTextAntialiasing(g2);
                g2.setColor(Color.GRAY);
                g2.setFont(editor.getFont());
                // Centres the text vertically: with r.y 0, height 20, ascent 12 and descent 3, the
                // baseline is (20 + 12 - 3) / 2 = 14 by integer division.
                int y = r.y + (r.height + g2.getFontMetrics().getAscent() - g2.getFontMetrics().getDescent()) / 2;
                g2.drawString(hint, r.x + editor.getInsets().left, y);
                g2.dispose();
            }
        }
    }

    /**
     * The pending choice: the Go button closes the drop-down list and applies the typed text.
     */
    final class PendingSelection {
        void setActive(boolean active) {
            dropDown.setPopupVisible(active);
        }

        void apply() {
            dropDown.commitText(true);
        }
    }

    /**
     * Created in the constructor and added to the cached panel, so it sits in at most one panel.
     */
    private final SymbolDropDown dropDown;

    private final PendingSelection pendingSelection = new PendingSelection();

    private JButton lookupButton;

    /**
     * Cached: every panel getter returns this instance, so the withApplyButton flag counts only on
     * the first call.
     */
    private ChooserWithButtonsPanel panel;

    /**
     * True by default, so the lookup button starts visible.
     */
    private boolean lookup = true;
    private boolean lookupMultiselect = false;
    private boolean searchDialogModal = false;
    private boolean emptyValid = false;
    private boolean selectValueOnExecute = true;

    public SymbolChooser() {
        this(DEFAULT_COLUMNS);
    }

    public SymbolChooser(int columns) {
        super(new BorderLayout());
        setOpaque(false);
        // Routes the drop-down's own change hook into fireSymbolSelected, so typed choices pass
        // the same empty-value filter as dialog choices.
        dropDown = new SymbolDropDown(columns) {
            protected void onSymbolChanged(boolean enterHit) {
                fireSymbolSelected(enterHit);
            }
        };
    }

    /**
     * Lets the static nested command reach the private pendingSelection.
     */
    static PendingSelection getPendingSelection(SymbolChooser chooser) {
        return chooser.pendingSelection;
    }

    /**
     * Runs the command on the event thread: now when already there, else later.
     */
    void runCommand(Command command) {
        // Off the event thread the command is only queued, so callers cannot rely on it having run
        // when this returns.
        if (SwingUtilities.isEventDispatchThread())
            command.execute();
        else {
            final Command c = command;
            SwingUtilities.invokeLater(new Runnable() {
                public final void run() {
                    c.execute();
                }
            });
        }
    }

    public SymbolDropDown getSymbolDropDown() {
        return dropDown;
    }

    public JTextField getEditorField() {
        // Assumes the drop-down editor is a JTextField; any other editor component makes this cast
        // throw ClassCastException.
        return (JTextField) dropDown.getEditor().getEditorComponent();
    }

    /**
     * The typed symbol, trimmed; "" when none.
     */
    public String getCurrentValue() {
        return getEditorField().getText().trim();
    }

    // ------------------------------------------------------------------ settings

    public void setLookup(boolean lookup) {
        this.lookup = lookup;
        // The button is made lazily; if it does not exist yet, getLookupButton applies the flag
        // when it creates it.
        if (lookupButton != null)
            lookupButton.setVisible(lookup);
    }

    public void setLookupMultiselect(boolean multiselect) {
        lookupMultiselect = multiselect;
    }

    public void setSearchDialogModal(boolean modal) {
        searchDialogModal = modal;
    }

    /**
     * Whether an empty value is reported too.
     */
    public void setEmptyValid(boolean emptyValid) {
        this.emptyValid = emptyValid;
    }

    /**
     * Whether typed text is turned into a symbol by the autocomplete lookup.
     */
    public void setSymbolConversionEnabled(boolean enabled) {
        dropDown.setSupportsLookupMode(enabled);
    }

    /**
     * Whether the text is selected after a symbol was reported, so the next typing replaces it.
     */
    public void setSelectValueOnExecute(boolean select) {
        selectValueOnExecute = select;
    }

    /**
     * Hint shown in the empty field; none by default.
     */
    public String getEmptyBgText() {
        return null;
    }

    // ------------------------------------------------------------------ components

    public JButton getLookupButton() {
        // Built once and shared: the same instance is added to the panel, so setLookup before or
        // after the panel exists both take effect.
        if (lookupButton == null) {
            lookupButton = new SmallButton(ResourceManager.searchStateIcon);
            lookupButton.setToolTipText(LanguageManager.getInstance().getText("comp.symcho.symlook"));
            lookupButton.addActionListener(new ActionListener() {
                public final void actionPerformed(ActionEvent e) {
                    openLookup();
                }
            });
            lookupButton.setVisible(lookup);
        }
        return lookupButton;
    }

    /**
     * The chooser's panel (built once): the drop-down, the lookup button when lookup is on, and
     * a Go button when asked for.
     */
    public ChooserWithButtonsPanel createPanel(boolean withApplyButton) {
        if (panel == null)
            panel = new ChooserWithButtonsPanel(withApplyButton);
        return panel;
    }

    /**
     * These aliases and createPanel all return the one cached panel.
     */
    public JComponent createComponent(boolean withApplyButton) {
        return createPanel(withApplyButton);
    }

    public JComponent getComponent(boolean withApplyButton) {
        return createPanel(withApplyButton);
    }

    public JComponent getPanel(boolean withApplyButton) {
        return createPanel(withApplyButton);
    }

    public JComponent getDisplayComponent(boolean withApplyButton) {
        return createPanel(withApplyButton);
    }

    public JComponent getChooserPanel(boolean withApplyButton) {
        return createPanel(withApplyButton);
    }

    public JComponent createChooserPanel(boolean withApplyButton) {
        return createPanel(withApplyButton);
    }

    // ------------------------------------------------------------------ values

    /**
     * Clears the field without reporting.
     */
    public void resetValue() {
        clearSymbol();
    }

    public void clearSymbol() {
        getEditorField().setText("");
    }

    /**
     * Symbols chosen in the lookup dialog: shown and reported.
     */
    public void setSymbols(String symbols) {
        dropDown.setSymbolText(symbols);
        // Reported as if Enter were hit, and still dropped when the text is empty and emptyValid
        // is off.
        fireSymbolSelected(true);
    }

    /**
     * Opens the symbol lookup dialog for the typed text; its choice comes back through
     * setSymbols.
     */
    public void openLookup() {
        String pattern = getCurrentValue();
        // The final flag is true only when text was typed; an empty field gives "" and false.
        new SymbolLookupDialog().showLookupInMode(this, pattern, lookupMultiselect, searchDialogModal, pattern.length() > 0);
    }

    private void fireSymbolSelected(boolean enterHit) {
        String value = getCurrentValue();
        // The value is trimmed, so "  " counts as empty; when dropped, the text is not selected
        // either.
        if (value.length() == 0 && !emptyValid)
            return;
        onSymbolSelected(value, enterHit);
        // Runs after the hooks return, so it selects whatever text the hooks left in the editor.
        if (selectValueOnExecute)
            dropDown.selectEditorText();
    }

    // ------------------------------------------------------------------ selection hooks

    public void onSymbolSelected(String symbol, boolean enterHit) {
        // Each hook calls the next; an override that does not call super cuts off every later
        // hook.
        symbolSelected(symbol, enterHit);
    }

    public void symbolSelected(String symbol, boolean enterHit) {
        onSymbolChanged(symbol, enterHit);
    }

    public void onSymbolChanged(String symbol, boolean enterHit) {
        symbolChosen(symbol, enterHit);
    }

    public void symbolChosen(String symbol, boolean enterHit) {
        onSymbolChosen(symbol, enterHit);
    }

    /**
     * End of the chain, empty, so without an override a choice has no effect beyond the optional
     * text selection.
     */
    public void onSymbolChosen(String symbol, boolean enterHit) {
    }

    /**
     * Keeps the chooser so the command it creates can reach that chooser's pending selection.
     */
    static final class ApplyButtonListener implements ActionListener {
       final SymbolChooser chooser;

       ApplyButtonListener(SymbolChooser chooser) {
          this.chooser = chooser;
       }

       public final void actionPerformed(ActionEvent arg0) {
          // The work runs through the chooser's runCommand, not directly in this listener.
          this.chooser.runCommand(new ApplyCommand(this));
       }
    }

    /**
     * Runs through runCommand, so always on the event thread; each button press makes a new
     * command.
     */
    static final class ApplyCommand implements Command {
       private ApplyButtonListener outer;

       ApplyCommand(ApplyButtonListener outer) {
          this.outer = outer;
       }

       public final void execute() {
          // The target is deactivated first and only then applied.
          SymbolChooser.getPendingSelection(this.outer.chooser).setActive(false);
          // Commits the editor text through the drop-down's commitText with true, with the list
          // already closed by the line before.
          SymbolChooser.getPendingSelection(this.outer.chooser).apply();
       }
    }
}
