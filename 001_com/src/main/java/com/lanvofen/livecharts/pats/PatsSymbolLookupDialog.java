/*
 * Shows a dialog where the user picks an exchange and an instrument offered by a SymbolTranslator
 * and types an expiry; the parts are joined into one symbol and written into a target component.
 * The constructor builds the form and registers the fields as exchange, instrument and expiry,
 * which lookup and onConfirm fetch back with getComboBox and getTextField. lookup sets the target
 * and the modality, fills the fields from an existing symbol and shows the dialog; OK then calls
 * onConfirm. A static openInstance makes each new dialog hide and dispose the one created before
 * it.
 */
package com.lanvofen.livecharts.pats;

import com.lanvofen.imaf.widget.extintegration.Instrument;
import com.lanvofen.imaf.widget.extintegration.InstrumentExpiry;
import com.lanvofen.jmafkit.pats.SymbolTranslator;
import com.lanvofen.livecharts.common.FixedSizeButton;
import com.lanvofen.livecharts.common.LCComboBox;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.LCPanel;
import com.lanvofen.livecharts.common.LCUppercaseTextField;
import com.lanvofen.livecharts.dialogs.CommonDialog;
import com.lanvofen.livecharts.dialogs.GridPanel;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.search.SymbolLookupListener;
import com.lanvofen.livecharts.ui.LCTextFieldUI;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.util.i18n.LanguageManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.text.JTextComponent;

public class PatsSymbolLookupDialog extends CommonDialog
{
    /**
     * Exposes a list of the translator's exchange names taken once at construction. getSize and
     * getElementAt are overridden so the items come from this list, while the selected item is
     * kept by DefaultComboBoxModel.
     */
    final class ExchangeComboBoxModel extends DefaultComboBoxModel
    {

        private ArrayList exchangeNames;

        @Override
        public final int getSize()
        {
            return exchangeNames.size();
        }

        @Override
        public final Object getElementAt(int i)
        {
            return exchangeNames.get(i);
        }


        /**
         * Reads the outer symbolTranslator, so that field must be assigned before this model is
         * built.
         */
        ExchangeComboBoxModel()
        {
            exchangeNames = new ArrayList();
            Iterator iterator = symbolTranslator.getExchanges().iterator();
            do
            {
                if(!iterator.hasNext())
                    break;
                String s = (String)iterator.next();
                exchangeNames.add(s);
            } while(true);
        }
    }

    /**
     * Lists the instrument names of one exchange; a new instance replaces it whenever the exchange
     * selection changes.
     */
    final class InstrumentComboBoxModel extends DefaultComboBoxModel
    {
        private ArrayList instrumentNames;

        @Override
        public final int getSize()
        {
            return instrumentNames.size();
        }

        @Override
        public final Object getElementAt(int i)
        {
            return instrumentNames.get(i);
        }


        /**
         * s is the exchange name; only each Instrument's name is kept, in the order the translator
         * returns them.
         */
        InstrumentComboBoxModel(String s)
        {
            instrumentNames = new ArrayList();
            Iterator iterator = symbolTranslator.getInstruments(s).iterator();
            do
            {
                if(!iterator.hasNext())
                    break;
                Instrument instrument = (Instrument)iterator.next();
                instrumentNames.add(instrument.getInstrumentName());
            } while(true);
        }
    }


    private static final LanguageManager languageManager = LanguageManager.getInstance();
    /**
     * Refers to the most recently constructed dialog so the next constructor or
     * closeOpenedInstance can close it.
     */
    private static PatsSymbolLookupDialog openInstance = null;
    private Component target;
    SymbolTranslator symbolTranslator;

    public static void closeOpenedInstance()
    {
        if(openInstance != null)
        {
            openInstance.setVisible(false);
            openInstance.dispose();
            openInstance = null;
        }
    }

    public PatsSymbolLookupDialog(SymbolTranslator symboltranslator)
    {
        super(languageManager.getText("comp.sl.title"));
        setStateIconInfo(ResourceManager.searchStateIcon);
        // Closes the previous dialog before this one becomes openInstance, so two lookup dialogs
        // are never left open together.
        closeOpenedInstance();
        openInstance = this;
        setResizable(true);
        setModal(false);
        setAlwaysOnTop(false);
        // Must come before ExchangeComboBoxModel is built below, since that model reads this field
        // while it is being constructed.
        symbolTranslator = symboltranslator;
        JPanel jpanel = new LCPanel(new BorderLayout());
        jpanel.setBorder(new EmptyBorder(4, 4, 4, 4));
        GridPanel gridpanel = new GridPanel();
        gridpanel.addTitledPanel("search", "Choose symbol", 0, 0, 1, 1);
        final LCComboBox exchangeCombo = new LCComboBox(new ExchangeComboBoxModel());
        // Starts empty and is only filled when an exchange selection fires the listener below.
        final LCComboBox instrumentCombo = new LCComboBox();
        LCUppercaseTextField edtExpiry = new LCUppercaseTextField("", 20);
        edtExpiry.setUI(new LCTextFieldUI());
        LCLabel lblExchange = new LCLabel("Exchange:");
        LCLabel lblInstrument = new LCLabel("Instrument:");
        LCLabel lblExpiry = new LCLabel("Expiry:");
        exchangeCombo.addActionListener(new ActionListener() {

            public final void actionPerformed(ActionEvent actionevent)
            {
                int i;
                if((i = exchangeCombo.getSelectedIndex()) != -1)
                {
                    String s = (String)exchangeCombo.getSelectedItem();
                    // Installs a new model so the instrument list always matches the chosen
                    // exchange, then selects its first instrument.
                    instrumentCombo.setModel(new InstrumentComboBoxModel(s));
                    instrumentCombo.setSelectedIndex(0);
                }
            }

        });
        gridpanel.addComponentRowAligned("search", new Component[] {
            lblExchange
        }, 0, 0, 1, 1, 0);
        gridpanel.addComponentRowAligned("search", new Component[] {
            exchangeCombo
        }, 1, 0, 1, 1, 0);
        gridpanel.addComponentRowAligned("search", new Component[] {
            lblInstrument
        }, 0, 1, 1, 1, 0);
        gridpanel.addComponentRowAligned("search", new Component[] {
            instrumentCombo
        }, 1, 1, 1, 1, 0);
        gridpanel.addComponentRowAligned("search", new Component[] {
            lblExpiry
        }, 0, 2, 1, 1, 0);
        gridpanel.addComponentRowAligned("search", new Component[] {
            edtExpiry
        }, 1, 2, 1, 1, 0);
        // These names are the keys that lookup and onConfirm use to fetch the fields, so they must
        // stay in step with those calls.
        addComponent("exchange", exchangeCombo);
        addComponent("instrument", instrumentCombo);
        addComponent("expiry", edtExpiry);
        jpanel.add(gridpanel, "Center");
        JComponent jcomponent = (JComponent)getContentPane();
        jcomponent.setLayout(new BorderLayout());
        jcomponent.setBorder(new EmptyBorder(2, 2, 2, 2));
        jcomponent.add(jpanel, "Center");
        JPanel jpanel1 = new LCPanel(new FlowLayout(FlowLayout.CENTER, 3, 4));
        FixedSizeButton fsbutton = new FixedSizeButton(languageManager.getCommonText("ok"), 60, 20);
        fsbutton.addActionListener(new ActionListener() {

            public final void actionPerformed(ActionEvent actionevent)
            {
                onConfirm();
            }

        });
        jpanel1.add(fsbutton);
        jpanel1.add(createCancelButton());
        jcomponent.add(jpanel1, "South");
        pack();
    }

    /**
     * Does nothing while hidden. Needs a selected exchange and instrument, or the dialog stays
     * open. For example, exchange X, instrument Y and expiry Z give X/Y/Z, and an empty expiry
     * still passes, giving X/Y/. A target that is both a text component and a SymbolLookupListener
     * receives the symbol both ways.
     */
    @Override
    protected final void onConfirm()
    {
        if(!isVisible())
            return;
        JComboBox jcombobox = getComboBox("exchange");
        JComboBox jcombobox1 = getComboBox("instrument");
        JTextField jtextfield = getTextField("expiry");
        String s = (String)jcombobox.getSelectedItem();
        String s1 = (String)jcombobox1.getSelectedItem();
        String s2 = jtextfield.getText();
        if(s != null && s1 != null && s2 != null)
        {
            // symbol format: exchange/instrument/expiry
            String s3 = s.concat("/").concat(s1).concat("/").concat(s2);
            if(target instanceof JTextComponent)
                ((JTextComponent)target).setText(s3);
            if(target instanceof SymbolLookupListener)
                ((SymbolLookupListener)target).setSymbols(s3);
            setVisible(false);
        }
    }

    @Override
    public void setVisible(boolean flag)
    {
        // Centred on the main component each time it is shown, before the base class makes it
        // visible.
        if(flag)
            GuiUtil.centerComponentOn(this, GuiUtil.getMainComponent());
        super.setVisible(flag);
    }

    @Override
    public void dispose()
    {
        super.dispose();
    }

    /**
     * flag sets the modality before the dialog is shown. The exchange is selected before the
     * instrument because selecting an exchange fires the listener that replaces the instrument
     * model; the other order would lose the instrument choice.
     */
    public void lookup(Component component, String s, boolean flag)
    {
        setModal(flag);
        target = component;
        JComboBox jcombobox = getComboBox("exchange");
        JComboBox jcombobox1 = getComboBox("instrument");
        JTextField jtextfield = getTextField("expiry");
        try
        {
            InstrumentExpiry instrumentexpiry;
            // If the translator returns null or throws a RuntimeException for s, the fields keep
            // their current values and the dialog still opens.
            if((instrumentexpiry = symbolTranslator.getInstrumentExpiry(s)) != null)
            {
                jcombobox.setSelectedItem(instrumentexpiry.getExchange());
                jcombobox1.setSelectedItem(instrumentexpiry.getInstrumentName());
                jtextfield.setText(instrumentexpiry.getExpiryPart());
            }
        }
        catch(RuntimeException runtimeexception) { }
        setVisible(true);
    }

}
