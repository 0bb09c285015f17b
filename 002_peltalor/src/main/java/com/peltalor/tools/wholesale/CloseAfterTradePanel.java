/*
 * Adds a close-after-trade checkbox to the inherited Mifid2FieldsPanel, labelled from the ticket
 * bundle's "CAT" entry. The ticket reads the checkbox through isCloseAfterTrade. Its state is
 * stored under the "CloseAfterTrade" preference key.
 */
package com.peltalor.tools.wholesale;

import com.peltalor.generalgui.ui.mifid2.Mifid2FieldsPanel;
import com.peltalor.generalgui.ui.orders.OrderHandler;

import java.util.ResourceBundle;
import java.util.prefs.Preferences;

import javax.swing.JCheckBox;

public class CloseAfterTradePanel extends Mifid2FieldsPanel {

    protected final static ResourceBundle  ticketBundle = ResourceBundle.getBundle("com.peltalor.eetrader.ui.ticket.ticket_ui_resources");
    
    private JCheckBox closeAfterCheckBox = new JCheckBox();
	private String catLabel;

    
	
    public CloseAfterTradePanel(OrderHandler orderHandler, boolean editable, boolean stateLoaded) {

    	super(orderHandler, editable,stateLoaded);
    	// Ticked by default, so a new ticket closes itself after a placed order unless preferences
    	// say otherwise.
    	closeAfterCheckBox.setSelected(true);
        catLabel = ticketBundle.getString("CAT");
        components.add(closeAfterCheckBox);
        loadFromModel();
        
    }
    
    
    private void loadFromModel() {

        // Takes the checkbox out of the inherited layout before adding it again with its label.
        layout.removeLayoutComponent(closeAfterCheckBox );
		add(catLabel, closeAfterCheckBox);
        revalidate();
    }

    
    /** 
     * @return  Whether the tickt should be closed after a trade is posted. 
     */
    public boolean isCloseAfterTrade() {
    	return closeAfterCheckBox.isSelected();
    }// of CloseAfterTrade
    
    
    
    public void loadPreferences(Preferences p) {
    	// A missing key gives true, matching the constructor default.
    	closeAfterCheckBox.setSelected(p.getBoolean("CloseAfterTrade", true));
    	refreshFromOrder();
    }

    public void savePreferences(Preferences p) {
    	p.putBoolean("CloseAfterTrade", closeAfterCheckBox.isSelected());
    	
    }    


}// of the class
