package com.lanvofen.livecharts.dialogs;

import com.lanvofen.livecharts.applets.LCPad;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.LCPanel;
import com.lanvofen.livecharts.common.UppercaseTextField;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.runtime.symext.SymbolExtensionConverter;
import com.lanvofen.livecharts.ui.LCTextFieldUI;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.util.common.CommonUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.border.EmptyBorder;

/**
 * This is a quick window that can be easily displayed on-screen to allow the user to type in a symbol to look up. It is used a condensed, easy to
 * display window that is shown on-screen at a location of the user's choice. Used to display a temporary window for the user's immediate gratification.
 * 
 */
public final class QuickSymbolWindow extends CommonDialog {
	/** Text field that collects the symbol input. */
	public UppercaseTextField symbolField;
	/** Pad that displayed this window. */
	public LCPad pad = null;
	/** The component that should return focus to if the user hits the cancel button. */
	public Component returnComponent = null;

	public QuickSymbolWindow() {
		getRootPane().setWindowDecorationStyle(JRootPane.NONE);
		setUndecorated(true);
		setAlwaysOnTop();
		symbolField = new UppercaseTextField(10);

		symbolField.addKeyListener(new KeyAdapter() {
			public final void keyTyped(final KeyEvent e) {
				// Enter is handled here rather than by the dialog (interceptEnter returns false),
				// so the Ctrl state of the key event can be read.
				if (e.getKeyChar() == '\n')
					submit(e);
			}
		});
		symbolField.setUI(new LCTextFieldUI());
		JPanel middle = new LCPanel(new FlowLayout(FlowLayout.CENTER, 4, 0));
		middle.add(new LCLabel(DialogMessages.getMessage("common.sym").concat(":")));
		middle.setOpaque(false);
		middle.add(symbolField);
		middle.setBorder(new EmptyBorder(10, 10, 10, 10));

		JPanel c = new LCPanel(new BorderLayout(0, 0));
		setContentPane(c);
		c.add(middle, BorderLayout.CENTER);
	}

	/**
	 * Called by the user when they submit this text field for execution.
	 * 
	 * @param e
	 *            The event associated with this execution.
	 */
	protected final void submit(final KeyEvent e) {
		// A null event, as passed from onConfirm, is treated as Ctrl not held.
		boolean ctrlDown = e != null && e.isControlDown();

		final String symbolName = symbolField.getText().toUpperCase().trim();
		// Input is upper-cased and trimmed first. Blank input, or no owning pad, only closes the
		// window.
		if (null != pad && !CommonUtils.isEmpty((Object) symbolName)) {
			final LCTextFieldUI ui = (LCTextFieldUI) symbolField.getUI();
			// If convertSymbol returns true, opening is left to onConverted with the converted
			// symbol. If it returns false, the symbol as typed is opened directly below.
			boolean extensionFound = new SymbolExtensionConverter() {
				public void onStart() {
					ui.setStatus(1);
				}

				public void onConverted(String newSymbol) {
					ui.setStatus(0);
					// The field is updated to show the converted symbol before that symbol is
					// opened.
					symbolField.setText(newSymbol);
					openSymbol(newSymbol, ctrlDown);
				}
			}.convertSymbol(symbolName);

			if (!extensionFound)
				openSymbol(symbolName, ctrlDown);
		} else {
			onCancel();
		}
	}

	/**
	 * Opens the symbol that was input by using some default policies for obtaining the symbol.
	 * 
	 * @param symbolName
	 *            The symbol name.
	 * @param ctrlDown
	 *            <code>true</code> if the control key is down for this event (this affects whether we link the symbol or set it as ourself).
	 */
	void openSymbol(String symbolName, boolean ctrlDown) {
		// With Ctrl held, the symbol goes to every pad in this pad's link group; otherwise only
		// this pad changes.
		if (ctrlDown)
			LiveChartState.getInstance().linkSymbol(symbolName, pad.getLinkGroup());
		else
			pad.setSymbolFromString(symbolName);
		// Opening always closes the window, and closing also clears pad.
		onCancel();
	}

	/**
	 * Called when the dialog is confirmed; submits the typed symbol.
	 */
	@Override
	protected final void onConfirm() {
		submit(null);
	}

	public final boolean interceptEnter() {
		return false;
	}

	/**
	 * Closes this window and returns focus to the originating component or to the pad.
	 */
	protected final void onCancel() {
		super.onCancel();
		if (returnComponent == null) {
			if (pad != null)
				pad.focusContent();
		} else {
			// Focus goes back to returnComponent only when its nearest LCPad ancestor is the pad
			// that opened this window. In every other case the pad's content takes focus.
			Component focused = GuiUtil.findAncestorOfClassOrSubclass(returnComponent, LCPad.class, true);
			if (focused == pad)
				returnComponent.requestFocus();
			else {
				if (pad != null)
					pad.focusContent();
			}
		}
		// Clearing pad means a later submit without a newly assigned pad just cancels.
		pad = null;
	}
}
