/*
 * Base for the application's undecorated top-level frames, with a custom root pane, Escape and
 * Enter handling and a component registry like CommonDialog's, but without modality, the
 * open-dialog set or the on-top stack. While the frame is shown, a global key dispatcher turns
 * Escape into onCancel and Enter into the subclass's onConfirm for the active frame, and passes
 * keys to the onKeyEvent hook. Hiding unregisters the dispatcher and disposes the frame.
 */
package com.lanvofen.livecharts.dialogs;

import com.lanvofen.livecharts.audit.AuditManager;
import com.lanvofen.livecharts.audit.Auditable;
import com.lanvofen.livecharts.common.FixedSizeButton;
import com.lanvofen.livecharts.common.LCPanel;
import com.lanvofen.livecharts.common.LCPopupMenu;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.ui.LCRootPaneUI;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.util.i18n.LanguageManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JRootPane;
import javax.swing.JTextArea;

/**
 * GUI frame implementation
 */
public abstract class CommonFrame extends JFrame {

	public static final LanguageManager languageManager = LanguageManager.getInstance();

	private static AuditManager auditManager = AuditManager.getInstance();
	
	private Map components = new HashMap();

	private KeyEventDispatcher keyDispatcher;

	private Component focusOwner;
	
	private ResourceManager.StateIconInfo stateIconInfo = null;

	protected LCRootPaneUI rootPaneUI;
	
	/*
	 * Constructor
	 */
	public CommonFrame() {
		super();
		
		setUndecorated(true);
		JRootPane rootPane = getRootPane();
		rootPaneUI = new LCRootPaneUI(); 
		rootPane.setUI(rootPaneUI);
		rootPane.setWindowDecorationStyle(JRootPane.FRAME);
		rootPane.setBorder(new LCWindowBorder(false));
		setContentPane(new LCPanel(new BorderLayout(0, 0)));
		focusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
		
		// There are no intercept hooks and no button, spinner or table cases here. Enter in a text
		// area, or Escape or Enter to a combo with an open list, returns false directly. Escape on
		// an active frame cancels and consumes the key. Every other path, including Enter after
		// onConfirm, returns whatever onKeyEvent reports.
		keyDispatcher =	new KeyEventDispatcher() {
			
			public final boolean dispatchKeyEvent(KeyEvent e) {
				if (e.getID() == KeyEvent.KEY_PRESSED) {
					int code = e.getKeyCode();
					Object source = e.getSource();
					boolean escape = code == KeyEvent.VK_ESCAPE;
					boolean enter = code == KeyEvent.VK_ENTER;
					
					if (escape || enter) {					
						if (enter && source instanceof JTextArea) {
							return false;
						}
						
						JComboBox comboWithOpenPopup = null; 
						Component c;
						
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
						
						if (comboWithOpenPopup != null && comboWithOpenPopup.isPopupVisible()) {
							return false;
						}
						
						if (isActive()) {
							if (escape) {
								onCancel();
								return true;
							}
							
							onConfirm();
						}
					}
				}

				return onKeyEvent(e);
			}			
		};		
	}


	/**
	 * Subclasses handle keys here while the frame is shown; returning true consumes the event. The
	 * default lets every key through.
	 */
	protected boolean onKeyEvent(KeyEvent e) {
		return false;
	}
	
	
	/*
	 * Constructor
	 */
	public CommonFrame(String title) {
		this();
		setTitle(title);
	}

	
	/**
	 * Refocusing the owner and the remembered focus owner runs immediately, on show as well as on
	 * hide, and hiding always disposes the frame.
	 */
	public void setVisible(boolean isVisible) {
		
		KeyboardFocusManager keyboardFocusManager =
			KeyboardFocusManager.getCurrentKeyboardFocusManager();
		
		if (isVisible) {
			if (this instanceof Auditable) {
				auditManager.incrementCounter("frame." + ((Auditable)this).getAuditableName() + ".launches"); //$NON-NLS-1$ //$NON-NLS-2$
			}
				
			keyboardFocusManager.addKeyEventDispatcher(keyDispatcher);
			LCPopupMenu.hideOpenPopup();
		}
		else {
			keyboardFocusManager.removeKeyEventDispatcher(keyDispatcher);
		}
		
		super.setVisible(isVisible);

		Window owner = getOwner();			
		if (owner != null) {
			owner.requestFocus();
			if (focusOwner != null) {
				focusOwner.requestFocusInWindow();
			}
		}
		
		if (!isVisible) {
			dispose();
		}
	}
	
	
	protected final JButton createOkButton() {
		JButton okButton = new FixedSizeButton(languageManager.getText("common.ok"), 60, 20); //$NON-NLS-1$
		okButton.addActionListener(new ActionListener() {

			public final void actionPerformed(ActionEvent e) {
				onConfirm();
			}
		});
		
		return okButton;
	}
	
	
	protected void onCancel() {
		setVisible(false);
	}
	
	
	/*
	 * Perform different things according to confirm/ok-thing
	 */
	protected abstract void onConfirm();

	
	/**
	 * A null key is ignored, and a repeated key replaces the earlier component.
	 */
	public final void addComponent(String key, Component component) {
		if (key != null) {
			components.put(key, component);
		}
	}
	
	
	public final Component getComponent(String key) {
		if (key != null) {
			return (Component)components.get(key);
		}
		
		return null;
	}
	
	
	public ResourceManager.StateIconInfo getStateIconInfo() {
		return stateIconInfo;
	}

	
	public void setStateIconInfo(ResourceManager.StateIconInfo stateIconInfo) {
		this.stateIconInfo = stateIconInfo;
	}
		
	
	public void applyTheme() {
	}
	

	/**
	 * A fixed floor of 100 by 50 pixels, regardless of content.
	 */
	public Dimension getMinimumSize() {
		return new Dimension(100, 50);
	}
	
	
	public final void openDialog(Component component) {

		if (component == null) {
			component = GuiUtil.getMainComponent();
		}
		
		GuiUtil.centerComponentOn(this, GuiUtil.getParentWindow(component));
		setVisible(true);
	}
	

	/**
	 * Only the root pane UI is released here, and it is set to null so a second dispose skips it;
	 * the key dispatcher is removed in setVisible(false).
	 */
	public void dispose() {
		super.dispose();
		if (rootPaneUI != null) {
			rootPaneUI.uninstallUI(this.getRootPane());
			rootPaneUI = null;
			
		}
	}
}
