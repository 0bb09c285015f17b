/*
 * Base for the application's undecorated dialogs, which start out modal. It draws its own root
 * pane and sends Escape and Enter through a global key dispatcher to onCancel and the subclass's
 * onConfirm. It also keeps a string-keyed registry of child components with typed lookups. Two
 * static collections are shared by every instance: openDialogs holds each constructed dialog until
 * dispose, and dialogStack orders dialogs that asked to stay on top so that its last entry keeps
 * always-on-top. Showing registers the dispatcher and reorders the stack before the blocking
 * super.setVisible; hiding unregisters it, disposes, and restores focus later on the event queue.
 */
package com.lanvofen.livecharts.dialogs;

import com.lanvofen.livecharts.audit.AuditManager;
import com.lanvofen.livecharts.audit.Auditable;
import com.lanvofen.livecharts.common.ColorPicker;
import com.lanvofen.livecharts.common.DialogTable;
import com.lanvofen.livecharts.common.FixedSizeButton;
import com.lanvofen.livecharts.common.FontChooser;
import com.lanvofen.livecharts.common.LCComboBox;
import com.lanvofen.livecharts.common.LCPanel;
import com.lanvofen.livecharts.common.LCPopupMenu;
import com.lanvofen.livecharts.quotes.FieldHighlightPolicy;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.ui.LCRootPaneUI;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.common.StringNameValuePair;
import com.lanvofen.util.i18n.LanguageManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.text.ParseException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JRadioButton;
import javax.swing.JRootPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * GUI dialog implementation
 */
public abstract class CommonDialog extends JDialog {


	private static final long serialVersionUID = 928560135282523167L;

	/**
	 * Every instance is added in the constructor and removed only in dispose, so this tracks
	 * dialogs that were built and not yet disposed, whether shown or not.
	 */
	private static Set openDialogs = new HashSet();

	/**
	 * The last entry is the dialog kept always-on-top. Only the no-argument setAlwaysOnTop appends
	 * entries, updateStackOrder just moves existing ones, and dispose removes them.
	 */
	private static LinkedList dialogStack = new LinkedList();
	
	
	/**
	 * Returns the live shared set itself, so callers see later additions and removals, and any
	 * change they make alters the registry.
	 */
	public static Set getAllOpenDialogs() {
		return openDialogs;
	}
	

	/**
	 * Each pair's display name equals its value; createFormatCombo matches a caller's saved format
	 * against the value.
	 */
	private static final StringNameValuePair[] dateFormats = {
		new StringNameValuePair("MM/DD/YY", "MM/DD/YY"),
		new StringNameValuePair("MM/DD/YYYY", "MM/DD/YYYY"),
		
		new StringNameValuePair("MM-DD-YY", "MM-DD-YY"),
		new StringNameValuePair("MM-DD-YYYY", "MM-DD-YYYY"),
		
		new StringNameValuePair("DD/MM/YY", "DD/MM/YY"),
		new StringNameValuePair("DD/MM/YYYY", "DD/MM/YYYY"),
		
		new StringNameValuePair("DD-MM-YY", "DD-MM-YY"),
		new StringNameValuePair("DD-MM-YYYY", "DD-MM-YYYY"),
		
		new StringNameValuePair("DD.MM.YY", "DD.MM.YY"),
		new StringNameValuePair("DD.MM.YYYY", "DD.MM.YYYY"),
		
		new StringNameValuePair("DD/MM", "DD/MM"),
		new StringNameValuePair("DD-MM", "DD-MM"),
		new StringNameValuePair("DD.MM", "DD.MM")
	};
	
	/**
	 * The AM/PM entries show "AM/PM" but store a value ending in "AM", so a saved "HH:MM AM"
	 * selects the "HH:MM AM/PM" entry.
	 */
	private static final StringNameValuePair[] timeFormats = {
		new StringNameValuePair("HH:MM:SS", "HH:MM:SS"),
		new StringNameValuePair("HH:MM", "HH:MM"),

		new StringNameValuePair("HH:MM:SS AM/PM", "HH:MM:SS AM"),
		new StringNameValuePair("HH:MM AM/PM", "HH:MM AM")
	};

	protected static final LanguageManager languageManager = LanguageManager.getInstance();

	private static AuditManager auditManager = AuditManager.getInstance();
	
	/**
	 * Its null value makes buildHighlightPolicy return no policy, and selectHighlightOption falls
	 * back to it for a null policy or an unrecognised field name.
	 */
	protected final StringNameValuePair noneOption = new StringNameValuePair("(" + languageManager.getCommonText("none") + ")", null);
	
	/**
	 * Chosen by selectHighlightOption whenever CommonUtils.isEmpty reports the policy's field name
	 * empty, ahead of any other match.
	 */
	protected final StringNameValuePair allCellsOption = new StringNameValuePair(languageManager.getCommonText("allcells"), "");
	/**
	 * These values are compared case-insensitively with a policy's field name in
	 * selectHighlightOption and become that name in buildHighlightPolicy; each dialog builds its
	 * own option objects from localized text.
	 */
	protected final StringNameValuePair wholeCellOption = new StringNameValuePair(languageManager.getText("common.wholecell"), "WHOLECELL");
	protected final StringNameValuePair symbolOption = new StringNameValuePair(languageManager.getCommonText("sym"), "SYMBOL");
	protected final StringNameValuePair lastOption = new StringNameValuePair(languageManager.getCommonText("last"), "LAST");
	protected final StringNameValuePair changeOption = new StringNameValuePair(languageManager.getCommonText("change"), "CHANGE");
	protected final StringNameValuePair lastWithChangeOption = new StringNameValuePair(languageManager.getCommonText("lastwithchange"), "LASTCHANGE");
	protected final StringNameValuePair lastOrSettleOption = new StringNameValuePair(languageManager.getCommonText("lastorsettle"), "LASTLS");
	
	/**
	 * Filled by addComponent; null keys are skipped, and a repeated key replaces the earlier
	 * component.
	 */
	private Map components = new HashMap();

	private KeyEventDispatcher keyDispatcher;

	/**
	 * Whatever held keyboard focus when the dialog was constructed; focus goes back to it after
	 * the dialog hides.
	 */
	private Component focusOwner;
	
	private ResourceManager.StateIconInfo stateIconInfo = null;

	/**
	 * Set to null by dispose after uninstalling, so repeated dispose calls uninstall only once.
	 */
	private LCRootPaneUI rootPaneUI;
	

	/**
	 * Passing a null frame makes the main constructor choose GuiUtil.getActiveFrame() as owner.
	 */
	public CommonDialog() {
		this((Frame)null);
	}
	
	/**
	 * Called from the constructor before subclass field initializers run, so an override must not
	 * depend on its own instance fields.
	 */
	protected LCRootPaneUI getRootPaneUI() {
		return new LCRootPaneUI();
	}
	
	
	/*
	 * Constructor
	 */
	public CommonDialog(Frame frame) {
		super(frame == null ? GuiUtil.getActiveFrame() : frame);
		
		/*
		 * When created without specified parent we take the most active frame as parent
		 */
		setUndecorated(true);
		// With native decorations off, the window's title bar and edges come from the installed
		// LCRootPaneUI and LCWindowBorder.
		JRootPane rootPane = getRootPane();
		rootPaneUI = getRootPaneUI(); 
		rootPane.setUI(rootPaneUI);
		rootPane.setWindowDecorationStyle(JRootPane.PLAIN_DIALOG);
		rootPane.setBorder(new LCWindowBorder());
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setContentPane(new LCPanel(new BorderLayout(0, 0)));
		focusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
		setResizable(false);
		// This goes through the overridden setModal, which calls updateStackOrder while the dialog
		// is still hidden; if another dialog is on top of dialogStack, that one is set
		// always-on-top again.
		setModal(true);
		
		// Registered with the global KeyboardFocusManager while shown, so it sees key presses for
		// every window; the isActive check below limits cancel and confirm to this dialog.
		// Returning true consumes the event, false lets normal delivery continue.
		keyDispatcher =	new KeyEventDispatcher() {
			
			public final boolean dispatchKeyEvent(KeyEvent e) {
				if (e.getID() == KeyEvent.KEY_PRESSED) {
					int code = e.getKeyCode();
					Object source = e.getSource();
					// A subclass that returns false from interceptEscape or interceptEnter makes
					// that key pass through untouched.
					boolean escape = code == KeyEvent.VK_ESCAPE && interceptEscape();
					boolean enter = code == KeyEvent.VK_ENTER && interceptEnter();
					
					if (escape || enter) {					
						if (enter && source instanceof JButton) {
							/*
							 * For button click we leave Enter-key processing to normal keyboard
							 * event chain.
							 */
							enter = false;
						}					
						
						if (escape || enter) {
							
							// Enter stays with a text area, where it inserts a line, or with an
							// open LCPopupMenu, and the dialog does not confirm.
							if ((source instanceof JTextArea || LCPopupMenu.getOpenPopup() != null) && enter) {
								return false;
							}
							
							/*
							 * If the source is inside a spinner, then we commit the typed-in value.
							 */
							if (enter && source instanceof Component) {
								// If GuiUtil finds an enclosing JSpinner, its typed text is
								// committed before onConfirm reads it. A ParseException is
								// ignored, which leaves the spinner's previous value and still
								// confirms.
								JSpinner spinner = (JSpinner)GuiUtil.findAncestorOfClassOrSubclass((Component)source, JSpinner.class, true);
								if (spinner != null) {
									try {
										spinner.commitEdit();
									}
									catch (ParseException pe) {
									}
								}
							}
							
							DialogTable dialogTable = null;
							if (source instanceof DialogTable) { 
								dialogTable = (DialogTable)source;
							}
							
							// Applies only when the key came from a DialogTable that owns focus
							// and passes GuiUtil.isAncestorOf with this dialog; both branches
							// consume the key. Example: a table of 3 rows and 4 columns with all
							// 12 cells selected loses its selection, while one selected cell leads
							// to onCancel.
							if (escape && dialogTable != null && dialogTable.isFocusOwner() && GuiUtil.isAncestorOf(CommonDialog.this, dialogTable)) {
								if (dialogTable.getSelectedColumnCount() == dialogTable.getColumnCount() &&
										dialogTable.getSelectedRowCount() == dialogTable.getRowCount())  {
									/*
									 * When Escape is pressed and all the cells are highlighted
									 * we clear the selection. Otherwise, Escape works by usual
									 * means: cancels the dialog.
									 */
									dialogTable.clearSelection();
								}
								else {
									onCancel();
								}
								
								return true;
							}
							
							JComboBox comboWithOpenPopup = null; 
							Component c;
							
							// Walks up from the source through its parents to the nearest
							// JComboBox.
							if (source instanceof Component) {
								c = (Component)source;
								do {
									if (c instanceof JComboBox) {
										comboWithOpenPopup = (JComboBox)c;
										break;
									}
								}
								while ((c = c.getParent()) != null);
							}
							
							// While that combo's list is open, Escape or Enter is left to the
							// combo to close the list or pick an item.
							if (comboWithOpenPopup != null && comboWithOpenPopup.isPopupVisible()) {
								return false;
							}
							
							// An inactive dialog ignores the key. Escape cancels and consumes it;
							// Enter calls onConfirm but still returns false, so the focused
							// component also receives the key.
							if (isActive()) {
								if (escape) {
									onCancel();
									return true;
								}
								
								onConfirm();
							}
						}
						return false;
					}
				}

				return false;
			}			
		};		
		
		openDialogs.add(this);
	}

	/*
	 * Constructor
	 */
	public CommonDialog(String title) {
		this();
		setTitle(title);
	}

	
	/**
	 * Showing counts an audit launch for Auditable dialogs, registers the key dispatcher and hides
	 * any open LCPopupMenu. Hiding unregisters the dispatcher and always disposes, so a hidden
	 * dialog also leaves openDialogs and dialogStack.
	 */
	public void setVisible(boolean isVisible) {
		
		KeyboardFocusManager keyboardFocusManager =
			KeyboardFocusManager.getCurrentKeyboardFocusManager();
		
		if (isVisible) {
			if (this instanceof Auditable) {
				// The counter name is built from the auditable name; a name of "print" gives
				// "dialog.print.launches".
				auditManager.incrementCounter("dialog." + ((Auditable)this).getAuditableName() + ".launches"); //$NON-NLS-1$ //$NON-NLS-2$
			}
				
			keyboardFocusManager.addKeyEventDispatcher(keyDispatcher);
			LCPopupMenu.hideOpenPopup();
		}
		else {
			keyboardFocusManager.removeKeyEventDispatcher(keyDispatcher);
		}
		
		// Stack order is settled before super.setVisible because for a modal dialog that call does
		// not return until the dialog is hidden.
		updateStackOrder(isModal(), isVisible);
		super.setVisible(isVisible);

		if (!isVisible) {
			final Window owner = getOwner();			
			if (owner != null) {
				// Focus is restored later on the event queue, after the hide and the dispose below
				// complete: first the owner window, then the component focused at construction.
				SwingUtilities.invokeLater(new Runnable() {

					public final void run() {
						owner.requestFocus();
						if (focusOwner != null) {
							focusOwner.requestFocusInWindow();
						}
					}
				});
			}
			
			dispose();
		}
	}
	
	
	/**
	 * Fixed 60 by 20 button whose click calls onConfirm, the same method Enter reaches through the
	 * key dispatcher.
	 */
	protected JButton createOkButton() {
		JButton okButton = new FixedSizeButton(languageManager.getText("common.ok"), 60, 20); //$NON-NLS-1$
		okButton.addActionListener(new ActionListener() {

			public final void actionPerformed(ActionEvent e) {
				onConfirm();
			}
		});
		
		return okButton;
	}
	
	
	/**
	 * Cancel goes through onCancel, the same path as Escape, so an override of onCancel covers
	 * both.
	 */
	protected final JButton createCancelButton() {
		JButton cancelButton = new FixedSizeButton(languageManager.getText("common.cancel"), 60, 20); //$NON-NLS-1$
		cancelButton.addActionListener(new ActionListener() {

			public final void actionPerformed(ActionEvent e) {
				onCancel();
			}
		});

		return cancelButton;		
	}
	
	
	/*
	 * Perform dialog co-operations according cancel-thing
	 */
	protected void onCancel() {
		// The default cancel only hides, which through setVisible also disposes the dialog.
		setVisible(false);
	}
	
	
	/*
	 * Perform different things according to confirm/ok-thing
	 */
	protected abstract void onConfirm();

	
	public void addComponent(String key, Component component) {
		if (key != null) {
			components.put(key, component);
		}
	}
	
	
	public Component getComponent(String key) {
		if (key != null) {
			return (Component)components.get(key);
		}
		
		return null;
	}
	
	
	/**
	 * Returns the text of a registered text component or the selected item of a combo; a missing
	 * key or any other component type gives null.
	 */
	public Object getComponentValue(String key) {
	
		Object thatComponent = components.get(key);
		
		if (thatComponent != null) {				
			if (thatComponent instanceof JTextComponent) {
				return ((JTextComponent)thatComponent).getText();
			}
			else if (thatComponent instanceof JComboBox) {
				return ((JComboBox)thatComponent).getSelectedItem();
			}
		}
		
		return null;
	}
	
	
	/**
	 * Reports isSelected for a registered radio button or check box; a missing key or another type
	 * gives false, the same as unselected.
	 */
	public boolean getBooleanValue(String key) {
		Object thatComponent = components.get(key);
		
		if (thatComponent != null) {				
			if (thatComponent instanceof JRadioButton) {
				return ((JRadioButton)thatComponent).isSelected();
			}
			else if (thatComponent instanceof JCheckBox) {
				return ((JCheckBox)thatComponent).isSelected();
			}
		}
		
		return false;
	}
	
	
	public boolean interceptEscape() {
		return true;
	}
	
	
	public boolean interceptEnter() {
		return true;
	}
	

	/**
	 * Each typed getter returns null when the key is unknown or the registered component is not of
	 * that type, e.g. getTextField on a key holding a JTextArea.
	 */
	public JTextField getTextField(String key) {
		Object thatComponent = components.get(key);
		
		if (thatComponent instanceof JTextField) {
			return (JTextField)thatComponent;
		}

		return null;
	}
	

	public JTextArea getTextArea(String key) {
		Object thatComponent = components.get(key);
		
		if (thatComponent instanceof JTextArea) {
			return (JTextArea)thatComponent;
		}

		return null;
	}


	public JComboBox getComboBox(String key) {
		Object thatComponent = components.get(key);
		
		if (thatComponent instanceof JComboBox) {
			return (JComboBox)thatComponent;
		}

		return null;
	}
	
	
	public JList getList(String key) {
		Object thatComponent = components.get(key);
		
		if (thatComponent instanceof JList) {
			return (JList)thatComponent;
		}

		return null;
	}
	
	
	
	public JCheckBox getCheckBox(String key) {
		Object thatComponent = components.get(key);
		
		if (thatComponent instanceof JCheckBox) {
			return (JCheckBox)thatComponent;
		}

		return null;
	}
	
	
	public JRadioButton getRadioButton(String key) {
		Object thatComponent = components.get(key);
		
		if (thatComponent instanceof JRadioButton) {
			return (JRadioButton)thatComponent;
		}

		return null;
	}
	
	
	public JLabel getLabel(String key) {
		Object thatComponent = components.get(key);
		
		if (thatComponent instanceof JLabel) {
			return (JLabel)thatComponent;
		}

		return null;
	}
	
	
	public JButton getButton(String key) {
		Object thatComponent = components.get(key);
		
		if (thatComponent instanceof JButton) {
			return (JButton)thatComponent;
		}

		return null;
	}	
	
	
	public JSlider getSlider(String key) {
		Object thatComponent = components.get(key);
		if (thatComponent instanceof JSlider) {
			return (JSlider)thatComponent;
		}
		return null;
	}
	

	public JSpinner getSpinner(String key) {
		Object thatComponent = components.get(key);
		if (thatComponent instanceof JSpinner) {
			return (JSpinner)thatComponent;
		}
		return null;
	}
	
	
	public ColorPicker getColorPicker(String key) {
		Object thatComponent = components.get(key);
		if (thatComponent instanceof ColorPicker) {
			return (ColorPicker)thatComponent;
		}
		return null;
	}
	
	
	public FontChooser getFontChooser(String key) {
		Object thatComponent = components.get(key);
		if (thatComponent instanceof FontChooser) {
			return (FontChooser)thatComponent;
		}
		return null;
	}

	
	protected static void alignLabels(JLabel[] labels) {
		GuiUtil.alignLabels(labels);
	}
	

	protected static void alignComponents(Component[] components) {
		GuiUtil.alignComponents(components);
	}
	
	
	public ResourceManager.StateIconInfo getStateIconInfo() {
		return stateIconInfo;
	}

	
	public void setStateIconInfo(ResourceManager.StateIconInfo stateIconInfo) {
		this.stateIconInfo = stateIconInfo;
	}
		
	/**
	 * The default implementation does nothing. Dialogs that must be updated
	 * dynamically on a theme change override this method.
	 */
	public void applyTheme() {
	}
	
	
	/**
	 * A null component falls back to GuiUtil.getMainComponent(), and the dialog is centered on
	 * that component's parent window before showing; for a modal dialog this call returns only
	 * once the dialog is hidden.
	 */
	public void openDialog(Component component) {

		if (component == null) {
			component = GuiUtil.getMainComponent();
		}
		
		GuiUtil.centerComponentOn(this, GuiUtil.getParentWindow(component));
		setVisible(true);
	}
	

	/**
	 * Also reached from setVisible(false). It clears the dialog's shared state: the open set, the
	 * key dispatcher, the root pane UI and its dialogStack entry.
	 */
	public void dispose() {
		super.dispose();
		openDialogs.remove(this);
		KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(keyDispatcher);
		
		if (rootPaneUI != null) {
			rootPaneUI.uninstallUI(this.getRootPane());
			rootPaneUI = null;
			
		}
		
		// After this dialog is removed, the new last entry, if any, regains always-on-top.
		dialogStack.remove(this);
		if (dialogStack.size() > 0) {
			((CommonDialog)dialogStack.getLast()).setAlwaysOnTop(true);
		}
	}
	
	
	/**
	 * Shows up to 20 rows, enough for all 13 date or 4 time formats without scrolling.
	 * selectedItem is matched exactly and case-sensitively against each pair's value; null or no
	 * match leaves the combo's default selection.
	 */
	private static LCComboBox createFormatCombo(StringNameValuePair[] pairs, String selectedItem) {
		LCComboBox comboBox = new LCComboBox(pairs);
		comboBox.setMaximumRowCount(20);
		StringNameValuePair pair;
		
		if (selectedItem != null) {
			for (StringNameValuePair formatPair : pairs) {
				pair = formatPair;
				
				if (((String)pair.getValue()).equals(selectedItem)) {
					comboBox.setSelectedItem(pair);
					break;
				}
			}
		}
		
		return comboBox;		
	}
	
	
	protected static LCComboBox createDateFormatCombo(String selectedItem) {
		return createFormatCombo(dateFormats, selectedItem);
	}

	
	protected static LCComboBox createTimeFormatCombo(String selectedItem) {
		return createFormatCombo(timeFormats, selectedItem);
	}
	
	
	/**
	 * Returns a StringNameValuePair's value as a String, or null for any other object, including
	 * null.
	 */
	protected final String getPairValue(Object pair) {
		String value = null;
		if (pair instanceof StringNameValuePair) {
			StringNameValuePair namePair = (StringNameValuePair)pair;
			if (namePair == null) {
				return null;
			}
				
			value = (String)namePair.getValue();
		}
		
		return value;
	}
	
	
	protected final String getOptionValue(Object selectedValue) {
		return getPairValue(selectedValue);
	}
	
	
	/**
	 * Maps the policy's affected field name back to one of this dialog's options, checking for
	 * empty first and then each value case-insensitively; e.g. "change" selects changeOption.
	 * Whether the combo's selection changes is decided by JComboBox.setSelectedItem against the
	 * combo's own items.
	 */
	protected final void selectHighlightOption(JComboBox comboBox, FieldHighlightPolicy fieldPolicy) {
		
		StringNameValuePair selectedOption = noneOption; 
		
		if (fieldPolicy != null) {
			String fieldName = fieldPolicy.getAffectedFieldName();
	
			if (CommonUtils.isEmpty((Object)fieldName)) {
				selectedOption = allCellsOption;
			}
			else if (((String)wholeCellOption.getValue()).equalsIgnoreCase(fieldName)) {
				selectedOption = wholeCellOption;
			}
			else if (((String)symbolOption.getValue()).equalsIgnoreCase(fieldName)) {
				selectedOption = symbolOption;
			}
			else if (((String)lastOption.getValue()).equalsIgnoreCase(fieldName)) {
				selectedOption = lastOption;
			}
			else if (((String)changeOption.getValue()).equalsIgnoreCase(fieldName)) {
				selectedOption = changeOption;
			}
			else if (((String)lastWithChangeOption.getValue()).equalsIgnoreCase(fieldName)) {
				selectedOption = lastWithChangeOption;
			}
			else if (((String)lastOrSettleOption.getValue()).equalsIgnoreCase(fieldName)) {
				selectedOption = lastOrSettleOption;
			}
		}
		
		comboBox.setSelectedItem(selectedOption);
	}
	
	
	/**
	 * Inverse of selectHighlightOption: the selected pair's value becomes the policy's field name,
	 * and noneOption's null value yields no policy. The selected item must be a non-null
	 * StringNameValuePair, or the cast or the getValue call fails.
	 */
	protected static FieldHighlightPolicy buildHighlightPolicy(JComboBox comboBox, String policyName) {
	
		StringNameValuePair selectedItem = (StringNameValuePair)comboBox.getSelectedItem();
		String selectedFieldName = (String)selectedItem.getValue();
		
		if (selectedFieldName == null) {
			return null;
		}
		
		return new FieldHighlightPolicy(policyName, selectedFieldName);
	}
	
	
	/**
	 * The previous top loses always-on-top, any earlier entry for this dialog is removed, and this
	 * dialog is appended last. When it is already on top, only always-on-top is set again.
	 */
	public void setAlwaysOnTop() {
		CommonDialog topDialog = dialogStack.size() > 0 ? (CommonDialog)dialogStack.getLast() : null;
		if (topDialog != this) {
			if (topDialog != null) {
				topDialog.setAlwaysOnTop(false);
				dialogStack.remove(this);
			}
			
			dialogStack.add(this);
		}
		
		super.setAlwaysOnTop(true);
	}
	
	
	/**
	 * The stack is reordered with the new modality and the current visibility before the modality
	 * is applied.
	 */
	public void setModal(boolean modal) {
		updateStackOrder(modal, isVisible());
		super.setModal(modal);
	}
	
	/**
	 * Shown modal: another top dialog loses always-on-top, and this dialog is moved to the end and
	 * set always-on-top only if it is already in the stack. Otherwise a different top dialog gets
	 * always-on-top again. Example: with [A, B] and A shown modal, B is demoted and the stack
	 * becomes [B, A].
	 */
	private void updateStackOrder(boolean modal, boolean visible) {
		CommonDialog topDialog = dialogStack.size() > 0 ? (CommonDialog)dialogStack.getLast() : null;
		if (topDialog != null) {
			if (modal && visible) {
				if (topDialog != this) {
					topDialog.setAlwaysOnTop(false);
					
					if (dialogStack.contains(this)) {
						dialogStack.remove(this);
						dialogStack.add(this);
						// This is Window.setAlwaysOnTop(boolean), not the no-argument stack
						// method, so nothing is appended again.
						setAlwaysOnTop(true);
					}
				}
			}
			else if (topDialog != this) {
				topDialog.setAlwaysOnTop(true);
			}
		}
	}
}
