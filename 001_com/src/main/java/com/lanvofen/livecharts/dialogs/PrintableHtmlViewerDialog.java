package com.lanvofen.livecharts.dialogs;

import com.lanvofen.jmaf.contentmanagement.ContentManagementSession;
import com.lanvofen.jmaf.contentmanagement.ContentProvider;
import com.lanvofen.jmaf.opinioninfo.OpinionInfoEvent;
import com.lanvofen.jmaf.opinioninfo.OpinionInfoListener;
import com.lanvofen.livecharts.common.FixedSizeButton;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.LCPanel;
import com.lanvofen.livecharts.common.LCPopupMenu;
import com.lanvofen.livecharts.common.LCScrollPane;
import com.lanvofen.livecharts.html.HtmlViewerPane;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.livecharts.utils.LCUtil;
import com.lanvofen.util.Command;
import com.lanvofen.util.common.CommonUtils;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Simple dialog that is capable of displaying some HTML text. The dialog is also capable of downloading its text through the content
 * management session. This dialog also includes a print button that submits the dialog contents for rendering and printing to a printer.
 * 
 */
public final class PrintableHtmlViewerDialog extends CommonDialog implements
		OpinionInfoListener {
	/** Default size of the dialog. */
	private Dimension size = new Dimension(500, 350);
	/** The HTML text display component. */
	HtmlViewerPane viewerPane;
	/** Label that either displays our download status or some error message. */
	private JLabel statusLabel;
	/** The content provider used access remote HTML documented. */
	private ContentProvider contentProvider;

	/**
	 * Uses the same 500 by 350 size as the field's initial value, so every constructor sets a size
	 * explicitly.
	 */
	public PrintableHtmlViewerDialog(String title, String text) {
		this(title, text, new Dimension(500, 350));
	}

	/**
	 * Creates a new Viewer dialog.
	 * 
	 * @param title
	 *            Title of the dialog
	 * @param text
	 *            Starting HTML text
	 * @param size
	 *            The size of the dialog.
	 */
	public PrintableHtmlViewerDialog(String title, String text, Dimension size) {
		this(title, text, null, size);
	}

	/**
	 * Creates a new viewer dialog.
	 * 
	 * @param title
	 *            Title of the dialog
	 * @param text
	 *            Starting HTML text
	 * @param downloadId The download system id of the opinion that must be downloaded.
	 * @param size
	 *            The size of the dialog.
	 */
	public PrintableHtmlViewerDialog(String title, String text,
			String downloadId, Dimension size) {
		super(title);
		// getPreferredSize returns this value, so the pack() at the end of the constructor sizes
		// the dialog to it.
		this.size = size;
		Container c = getContentPane();
		c.setLayout(new BorderLayout());

		viewerPane = new HtmlViewerPane();
		viewerPane.setBorder(new EmptyBorder(4, 4, 4, 4));
		viewerPane.setText(text);

		// Both click and release are checked because platforms differ on which mouse event counts
		// as the popup trigger. GuiUtil.isPopupTrigger makes the final decision.
		viewerPane.addMouseListener(new MouseAdapter() {
			public final void mouseClicked(MouseEvent e) {
				showDebugMenu(e);
			}

			public final void mouseReleased(MouseEvent e) {
				showDebugMenu(e);
			}

			/**
			 * Displays the debug version of the right-click popup menu for debugging.
			 * 
			 * @param e
			 *            The mouse event that contains some details about the popup trigger.
			 */
			private void showDebugMenu(MouseEvent e) {
				// The source-view menu exists only in debug mode. In normal mode, right-clicking
				// the viewer does nothing.
				if (LCUtil.isDebugMode() && GuiUtil.isPopupTrigger(e)) {
					LCPopupMenu menu = new LCPopupMenu();
					menu.addMenuItem("View Source", null, -1, new Command() {
						public final void execute() {
							viewerPane.viewSource();
						}
					});
					menu.addMenuItem("View Adjusted Source", null, -1,
							new Command() {
								public final void execute() {
									viewerPane.viewRenderedSource();
								}
							});
					menu.show(e.getComponent(), e.getX(), e.getY());
				}
			}
		});
		statusLabel = new LCLabel();
		statusLabel.setOpaque(false);
		statusLabel.setVisible(false);
		statusLabel.setHorizontalTextPosition(SwingConstants.LEFT);
		statusLabel.setBorder(new EmptyBorder(5, 5, 0, 0));
		statusLabel.setMinimumSize(new Dimension(0, 0));
		// Non-empty text is shown as given and no content provider is opened. Only empty text
		// opens one for downloadId, and only then does dispose() have a provider to release.
		if (!CommonUtils.isEmpty((Object) text))
			hideStatus();
		else {
			contentProvider = ((ContentManagementSession)LiveChartState.getInstance().getSession().getFacet(ContentManagementSession.class)).openContentProvider(downloadId, this);
			showContentStatus();
		}

		LCScrollPane sp = new LCScrollPane(viewerPane);
		sp.getViewport().setOpaque(false);

		c.add(statusLabel, BorderLayout.NORTH);
		c.add(sp, BorderLayout.CENTER);

		JPanel bottom = new LCPanel(new FlowLayout(FlowLayout.RIGHT, 3, 4));
		FixedSizeButton printButton = new FixedSizeButton(DialogMessages.getMessage("common.print"),60,20);
		printButton.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
				viewerPane.renderDocument(true, getTitle());
			}
		});
		bottom.add(printButton);
		bottom.add(createOkButton());

		c.add(bottom, BorderLayout.SOUTH);

		// The theme is applied before pack() so that layout uses the final colors and page style.
		applyTheme();
		pack();
	}

	/**
	 * Displays our current status message using the components in the status area. This entails making the label visible so the user can read some
	 * useful status text.
	 * 
	 * @param status
	 *            The status text that should be displayed.
	 * @param error
	 *            <code>true</code> if the status text represents an error condition.
	 * @param loading
	 *            <code>true</code> if the status text represents a loading status condition and the loading icon should be displayed.
	 */
	private void showStatus(String status, boolean error, boolean loading) {
		// An error clears the icon but leaves the text position as it was. The other two branches
		// also reset the position to LEFT.
		if (error)
			statusLabel.setIcon(null);
		else if (loading) {
			statusLabel.setHorizontalTextPosition(SwingConstants.LEFT);
			statusLabel.setIcon(ResourceManager.loadingIcon);
		} else {
			statusLabel.setHorizontalTextPosition(SwingConstants.LEFT);
			statusLabel.setIcon(null);
		}
		statusLabel.setText(status);
		statusLabel.setVisible(true);
	}

	/**
	 * Statuses 1 and 3 show the downloading text with the loading icon. Status 2 shows the
	 * provider's description with no icon. Status 0 shows the downloaded content. Any other
	 * status leaves the label and the viewer as they are.
	 */
	private void showContentStatus() {
		if (contentProvider.getStatus() == 1
				|| contentProvider.getStatus() == 3)
			showStatus(DialogMessages.getMessage("common.downloading"),
					false, true);
		else if (contentProvider.getStatus() == 2)
			showStatus(contentProvider.getStatusDescription().toString(),
					true, false);
		else if (contentProvider.getStatus() == 0) {
			hideStatus();
			viewerPane.setText(contentProvider.getContent());
		}
	}

	/**
	 * Called by the content provider when its download ends; the status and content are shown
	 * again on the event thread.
	 */
	public final void opinionInfoReceived(OpinionInfoEvent event) {
		SwingUtilities.invokeLater(new Runnable() {
			public final void run() {
				if (contentProvider != null)
					showContentStatus();
			}
		});
	}

	/**
	 * Erases the status message so it cannot be seen by the user.
	 */
	private void hideStatus() {
		statusLabel.setVisible(false);
		statusLabel.setIcon(null);
	}

	public final void applyTheme() {
		LCProperties properties = LCProperties.getInstance();
		viewerPane.setBackground(properties.getColor("UI_EDIT_BG"));
		viewerPane.setForeground(properties.getColor("UI_FG"));
		// This runs after both colors are set, so the page style is rebuilt from the current theme
		// values.
		viewerPane.refreshPageStyle();
	}

	public final Dimension getPreferredSize() {
		return size;
	}

	@Override
	protected final void onConfirm() {
		setVisible(false);
	}

	public final void setVisible(boolean visible) {
		if (visible)
			GuiUtil.centerComponentOn(this, GuiUtil.getMainComponent());
		super.setVisible(visible);
		// Focus is requested only after the dialog is shown, because a hidden component cannot
		// take focus.
		if (visible) {
			viewerPane.requestFocus();
		}
	}

	public final void dispose() {
		super.dispose();
		// The provider is released after the window and then nulled, so a second dispose() does
		// not release it again.
		if (contentProvider != null) {
			contentProvider.dispose();
			contentProvider = null;
		}
	}
}
