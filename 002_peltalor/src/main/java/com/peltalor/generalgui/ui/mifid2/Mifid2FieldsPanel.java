/*
 * Swing panel for the MiFID II order fields: an editable, digit-only combo for the investment
 * decision code and two check boxes. User edits go straight to the OrderHandler through action
 * listeners. The initial values come from the selected order when loaded is true, otherwise from
 * the shared Mifid2FieldsModel, whose flags are then pushed to the handler. A change in the
 * handler's selected orders or in the model's codes rebuilds the combo from the model's code set.
 * It then re-selects the handler's current code. The decisionItems vector is shared with the
 * ComboListener and refilled in place on each rebuild.
 */
package com.peltalor.generalgui.ui.mifid2;

import com.peltalor.generalgui.ui.orders.OrderHandler;
import com.peltalor.swingext.LabelEditLayout;
import com.peltalor.util.Disposable;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class Mifid2FieldsPanel extends JPanel implements Disposable, PropertyChangeListener {

	private static final long serialVersionUID = 1L;

	private static final ResourceBundle bundle = ResourceBundle.getBundle("com.peltalor.generalgui.ui.ui_resources");

	private OrderHandler orderHandler = null;
	private Mifid2FieldsModel model = null;

	protected boolean enabledFlag;

	protected LabelEditLayout layout;
	protected List<Component> components = new ArrayList<Component>();

	private JCheckBox ancillaryCheckBox;
	private JCheckBox commodityCheckBox;

	private JComboBox<String> decisionComboBox;

	/**
	 * Passed by reference to the ComboListener, so it is cleared and refilled rather than
	 * replaced. A new vector would leave the listener filtering a stale list.
	 */
	private Vector<String> decisionItems = new Vector<String>();

	private String ancillaryText;
	private String commodityText;
	private String decisionText;

	private InvestmentDecisionComboBoxActionListner decisionListener = new InvestmentDecisionComboBoxActionListner();

	/**
	 * Chooses the source of the initial values: true reads the selected order, false reads the
	 * shared model.
	 */
	private final boolean loaded;

	public Mifid2FieldsPanel(OrderHandler orderHandler, boolean enabledFlag, boolean loaded) {

		// Must be set before initComponents, because the refresh and listener code there uses this
		// field.
		this.orderHandler = orderHandler;
		model = Mifid2FieldsModel.getInstance();
		layout = new LabelEditLayout();

		this.enabledFlag = enabledFlag;
		this.loaded = loaded;

		// Initialise the component layout built into the panel
		initComponents(orderHandler);
	}

	/**
	 * Sends the combo's selected item to the order handler on every combo action event, including
	 * programmatic selections. The item may be null when nothing is selected.
	 */
	private class InvestmentDecisionComboBoxActionListner implements ActionListener {

		@Override
		public void actionPerformed(final ActionEvent evt) {

			String s = (String) ((JComboBox) evt.getSource()).getSelectedItem();
			orderHandler.setInvestmentDecisionShortCode(s);
		}
	}

	private void initComponents(final OrderHandler orderHandler) {
		ancillaryCheckBox = new JCheckBox();
		commodityCheckBox = new JCheckBox();
		decisionComboBox = new JComboBox<String>();

		// The cast relies on the combo's default editor component being a JTextField.
		final JTextField editor = (JTextField) decisionComboBox.getEditor().getEditorComponent();

		editor.setText("");
		// The key listener goes on the editor component because typed keys reach the text field,
		// not the combo itself.
		editor.addKeyListener(new ComboListener(decisionComboBox, decisionItems, Mifid2FieldsModel.INVEST_DECISION_CODE_LENGTH));
		decisionComboBox.addActionListener(decisionListener);

		decisionText = bundle.getString("InvestmentDecisionShortCodeText");
		ancillaryText = bundle.getString("AncillaryTradingText");
		commodityText = bundle.getString("CommodityDerivativeIndicatorText");

		// Each toggle is forwarded at once, so the handler always holds the check box state.
		ancillaryCheckBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				orderHandler.setAncillaryTrading(ancillaryCheckBox.isSelected());
			}
		});

		commodityCheckBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				orderHandler.setCommodityDerivativeIndicator(commodityCheckBox.isSelected());
			}
		});

		components.add(decisionComboBox);
		components.add(commodityCheckBox);
		components.add(ancillaryCheckBox);

		setLayout(layout);
		setBorder(BorderFactory.createEmptyBorder(0, 3, 0, 3));
		// The layout is built and the listeners are registered before the initial values are
		// filled in.
		rebuildLayout();
		addListeners();

		if (loaded) {
			refreshFromOrder();
		} else {
			loadFromModel();
		}
	}

	private void loadFromModel() {
		resetComboModel();

		final String currentDecision = model.getInvestmentDecision();

		// The stored decision is selected only if it is non-blank and still among the known codes.
		// JComboBox.setSelectedItem notifies decisionListener, which passes the code on to the
		// handler.
		if (currentDecision != null && !currentDecision.trim().isEmpty() && model.getInvestmentDecisionCodes().contains(currentDecision)) {
			decisionComboBox.setSelectedItem(model.getInvestmentDecision());
		}

		commodityCheckBox.setSelected(model.isCommodityDerivative());
		ancillaryCheckBox.setSelected(model.isAncillaryTrading());

		// The flags are pushed to the handler here because setSelected does not fire the check
		// boxes' action listeners.
		orderHandler.setCommodityDerivativeIndicator(commodityCheckBox.isSelected());
		orderHandler.setAncillaryTrading(ancillaryCheckBox.isSelected());
	}

	private void resetComboModel() {
		final String[] codeArray = new String[model.getInvestmentDecisionCodes().size() + 1];
		decisionComboBox.setModel(new DefaultComboBoxModel<String>(model.getInvestmentDecisionCodes().toArray(codeArray)));
		decisionComboBox.setSelectedIndex(-1);
		// Set on every reset so that a code not in the list can still be typed.
		decisionComboBox.setEditable(true);

		refreshDecisionItems();
	}

	private void refreshDecisionItems() {
		decisionItems.clear();

		for (String code : model.getInvestmentDecisionCodes()) {
			decisionItems.add(code);
		}

	}

	/**
	 * Enables or disables the panel.
	 * 
	 * @param enabled a boolean indicating if the panel should be enabled or not
	 */
	@Override
	public void setEnabled(boolean enabled) {

		// Only the label colour is handled here; the child components are set by
		// setComponentsEnabled.
		layout.setLabelColor(enabled ? Color.BLACK : Color.GRAY);
		super.setEnabled(enabled);
	}

	/**
	 * Adds all the listeners necessary.
	 */
	private void addListeners() {
		// Both registrations are undone in removeListeners, reached through dispose.
		orderHandler.addPropertyChangeListener("selectedOrders", this);
		model.addPropertyChangeListener(Mifid2FieldsModel.MIFID2_FIELDS, this);
	}

	/**
	 * Removes all the listeners necessary.
	 */
	private void removeListeners() {
		orderHandler.removePropertyChangeListener("selectedOrders", this);
		model.removePropertyChangeListener(Mifid2FieldsModel.MIFID2_FIELDS, this);
	}

	/**
	 * @see com.peltalor.util.Disposable#dispose()
	 */
	public void dispose() {
		// Without this, the singleton model keeps a reference to the panel and keeps sending it
		// events.
		removeListeners();

	}

	/**
	 * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		// Both events lead to the same refresh. A newly added code appears in the list, and the
		// handler's code is selected again.
		if(evt.getPropertyName().equals(Mifid2FieldsModel.MIFID2_FIELDS)) {
			refreshFromOrder();
		}
		else if (evt.getPropertyName().equals("selectedOrders")) {
			refreshFromOrder();
		}
	}

	protected void refreshFromOrder() {

		commodityCheckBox.setSelected(orderHandler.isCommodityDerivativeIndicator());
		ancillaryCheckBox.setSelected(orderHandler.isAncillaryTrading());

		// The code is read before resetComboModel. That method clears the selection, which
		// notifies decisionListener and can send null to the handler.
		final String newDecisionCode = orderHandler.getInvestmentDecisionShortCode();

		resetComboModel();
		// On an editable combo, setSelectedItem accepts a value that is not in the list, so the
		// handler's code is shown even when the model lacks it.
		decisionComboBox.setSelectedItem(newDecisionCode);
	}

	protected void rebuildLayout() {

		removeAll();

		// The layout's own record of each component is dropped before re-adding, so repeated
		// rebuilds do not pile up entries.
		layout.removeLayoutComponent(decisionComboBox);
		layout.removeLayoutComponent(commodityCheckBox);
		layout.removeLayoutComponent(ancillaryCheckBox);

		// Container.add(String, Component) hands the label text to the layout manager as the
		// component's constraint name.
		add(decisionText, decisionComboBox);
		add(commodityText, commodityCheckBox);
		add(ancillaryText, ancillaryCheckBox);

		revalidate();

		setComponentsEnabled(enabledFlag);
	}

	/**
	 * Sets the components of panel into the enabled state.
	 * 
	 * @param enabled A boolean indicating the state to set the components into.
	 */
	protected void setComponentsEnabled(boolean enabled) {

		// getComponents returns only the direct children, here the combo and the two check boxes.
		final Component[] cs = getComponents();

		for(final Component c : cs) {
			c.setEnabled(enabled);
		}

		// Calls the overridden setEnabled, so the label colour follows the components' state.
		setEnabled(enabled);
	}

}
