/*
 * Shows a modal prompt when a cross order's limit price is blocked by a better bid or offer in the
 * market, and reports which of four buttons the user pressed. showModal returns OK at once when
 * the handler holds no better price. Otherwise it presets a static result to CANCEL, builds the
 * dialog from that price, and blocks until a button action stores its code in the same static and
 * disposes the window.
 */
package com.peltalor.tools.wholesale;

import com.peltalor.api.Price;
import com.peltalor.generalgui.ui.settings.GUIDisplaySettings;
import com.peltalor.generalgui.ui.settings.GUISettings;
import com.peltalor.swingext.BasicAction;
import com.peltalor.swingext.desktop.DesktopDialog;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class CrossCheckDialog extends DesktopDialog {
	/**
	 * CrossOrderHandler acts on these codes. OK places the order, RETRY checks the price again,
	 * CANCEL stops, and NOTIFY starts a price listener without placing the order.
	 */
	public static final int OK = 0;
	public static final int RETRY = 1;
	public static final int CANCEL = 2;
	public static final int NOTIFY = 3;


	private static ResourceBundle bundle = ResourceBundle
			.getBundle("com.peltalor.generalgui.ui.ui_resources");

	/**
	 * Shared by every instance and read only after the modal setVisible returns. A close that
	 * presses no button therefore returns the preset CANCEL.
	 */
	private static int result;

	protected CrossCheckDialog(Frame parentFrame,
			CrossOrderHandler crossHandler) throws HeadlessException {
		super(parentFrame, bundle.getString("CrossOptionsDialogTitle"), true);
		// Not null here, because showModal returns before constructing when the better price is
		// null.
		Price betterPrice = crossHandler.getBetterPrice();
		JLabel couldNot = new JLabel(bundle.getString("CrossCouldNotBeExe"));

		// The message gets the better price's volume as its first argument and the price formatted
		// with the user's display settings as its second.
		GUIDisplaySettings settings = GUISettings.getDisplaySettings();
		// Price type 0 is the bid side.
		String exists = MessageFormat
				.format(
						bundle
								.getString(betterPrice.getPriceType() == 0 ? "CrossBidExistsInMarket"
										: "CrossOfferExistsInMarket"),
						new Object[] {
								Integer.valueOf(betterPrice.getVolume()),
								betterPrice.format(settings
										.getPriceFormat(),
										settings.getPriceFormatOptions()) });
		JLabel existsText = new JLabel(exists);

		// Two rows with the column count derived, so the two labels stack one per row.
		JPanel textPanel = new JPanel(new GridLayout(2, 0));

		textPanel.add(couldNot);
		textPanel.add(existsText);

		// Create main panel layout
		JPanel mainPanel = new JPanel(new BorderLayout(3, 3));
		mainPanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		mainPanel.add(textPanel, BorderLayout.CENTER);
		mainPanel.add(createButtonPanel(), BorderLayout.SOUTH);

		// Add main panel to pane
		getContentPane().add(mainPanel, BorderLayout.CENTER);

		// Packing before setLocationRelativeTo lets the centring use the final size.
		pack();

		setResizable(false);
		setLocationRelativeTo(parentFrame);
	}

	public static int showModal(Frame parentFrame,
			CrossOrderHandler crossHandler) {

		// The handler records a better price only when a crossability check fails, so null means
		// nothing blocks the cross.
		if (crossHandler.getBetterPrice() == null)
			return OK;

		result = CANCEL;
		CrossCheckDialog dlg = new CrossCheckDialog(parentFrame, crossHandler);
		// The dialog is modal, so this blocks until an action disposes it.
		dlg.setVisible(true);
		return result;
	}


	/**
	 * Creates a panel containing all of the buttons.
	 */
	private JPanel createButtonPanel() {
		// One row, so the four buttons share equal widths in the order they are added.
		JPanel buttonPanel = new JPanel(new GridLayout(1, 4, 2, 2));
		new RetryAction()
				.addTo(buttonPanel);
		new OverrideAction()
				.addTo(buttonPanel);
		new CancelAction()
				.addTo(buttonPanel);
		new NotifyWhenToCross()
				.addTo(buttonPanel);
		return buttonPanel;
	}



	private final class RetryAction extends BasicAction {

		public RetryAction() {
			super("Retry");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			result = RETRY;
			CrossCheckDialog.this.dispose();
		}

	}

	private final class OverrideAction extends BasicAction {

		public OverrideAction() {
			super("Override");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// Override maps to OK, so the handler places the order despite the better price.
			result = OK;
			CrossCheckDialog.this.dispose();
		}

	}

	private final class CancelAction extends BasicAction {

		public CancelAction() {
			super("Cancel");
			putValue(Action.SHORT_DESCRIPTION, "Notify when ready to Cross.");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			result = CANCEL;
			CrossCheckDialog.this.dispose();
		}

	}


	private final class NotifyWhenToCross extends BasicAction {

		public NotifyWhenToCross() {
			super("Notify when ready");
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// NOTIFY makes the handler replace any earlier price listener and return null instead
			// of an order.
			result = NOTIFY;
			CrossCheckDialog.this.dispose();
		}

	}

}
