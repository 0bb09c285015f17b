/*
 * Shows non-blocking admin messages in a single frame: a list of messages on top, an HTML view of
 * the selected one below, and a Delete/Close button bar. One instance is kept in a static field.
 * getInstance creates it on demand, showFrame centers and shows it, reload refills the list from
 * AdminMsgManager, and destroy hides it, really disposes it and clears the field so the next
 * getInstance builds a fresh frame. Selecting a message renders it, marks it read and, on its
 * first read, acknowledges it on a worker thread; deleting dismisses it on a worker thread.
 * Because dispose itself does nothing, destroy is the only path shown that releases the window.
 */
package com.lanvofen.livecharts.runtime.adminmsg;

import com.lanvofen.util.i18n.LanguageManager;
import com.lanvofen.livecharts.audit.Auditable;
import com.lanvofen.livecharts.common.FixedSizeButton;
import com.lanvofen.livecharts.common.LCList;
import com.lanvofen.livecharts.common.LCPanel;
import com.lanvofen.livecharts.common.LCScrollPane;
import com.lanvofen.livecharts.common.ProportionalSplitPane;
import com.lanvofen.livecharts.dialogs.CommonFrame;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.ui.LCListCellRenderer;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.util.Debug;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.plaf.basic.BasicEditorPaneUI;
import javax.swing.text.html.HTMLEditorKit;

public final class NonblockingAdminMsgFrame extends CommonFrame
	implements Auditable, HyperlinkListener, ListSelectionListener
{
	private static final LanguageManager language = LanguageManager.getInstance();

	/**
	 * Null until getInstance first runs, and null again after destroy.
	 */
	private static NonblockingAdminMsgFrame instance = null;

	/**
	 * Enabled only while valueChanged finds a selected message; disabled again when the selection
	 * is empty.
	 */
	private FixedSizeButton deleteButton;
	JEditorPane messageView;
	LCList messageList;

	/**
	 * The null check and assignment are not synchronized; the same frame is returned until destroy
	 * clears the field.
	 */
	public static NonblockingAdminMsgFrame getInstance()
	{
		if (instance == null)
			instance = new NonblockingAdminMsgFrame();

		return instance;
	}

	/**
	 * Does nothing when no frame exists yet, which is harmless because the constructor loads the
	 * current messages itself. The view is cleared because the old selection may no longer be in
	 * the refilled list.
	 */
	public static void reload()
	{
		if (instance != null)
		{
			instance.messageList.clearItems();
			instance.messageList.addItems(AdminMsgManager.getInstance().getUnblockingMessages());
			instance.messageView.setText("");
		}
	}

	/**
	 * Centers on the main component only when hidden, so a frame that is already open keeps its
	 * position; focus moves to the list either way.
	 */
	public static void showFrame()
	{
		NonblockingAdminMsgFrame frame = getInstance();

		if (!frame.isVisible())
		{
			GuiUtil.centerComponentOn(frame, GuiUtil.getMainComponent());
			frame.setVisible(true);
		}

		frame.messageList.requestFocus();
	}

	/**
	 * Goes through superDispose because this class's dispose is empty. Clearing the field
	 * afterwards makes the next getInstance construct a new frame.
	 */
	public static void destroy()
	{
		if (instance != null)
		{
			instance.setVisible(false);

			NonblockingAdminMsgFrame frame = instance;
			frame.superDispose();
			instance = null;
		}
	}

	private NonblockingAdminMsgFrame()
	{
		setTitle(language.getText("comp.adminmsg.adminmsgs"));
		setIconImage(ResourceManager.msgStateIcon.pickImage(Color.white));
		setStateIconInfo(ResourceManager.msgStateIcon);

		Container contentPane = getContentPane();

		if (contentPane instanceof JComponent)
			((JComponent) contentPane).setBorder(new EmptyBorder(4, 4, 4, 4));

		// The list starts with the manager's current non-blocking messages; later changes arrive
		// through reload.
		messageList = new LCList(AdminMsgManager.getInstance().getUnblockingMessages());

		messageList.setCellRenderer(new LCListCellRenderer()
		{
			@Override
			public final Component getListCellRendererComponent(JList l, Object context,
				int index, boolean isSelected, boolean cellHasFocus)
			{
				super.getListCellRendererComponent(l, context, index, isSelected, cellHasFocus);

				final AdminMsgBean msg = (AdminMsgBean) context;
				// Unread messages are bold and read ones plain. Every list item is cast to
				// AdminMsgBean, so the list must hold only those.
				setFont(getFont().deriveFont(msg.isRead() ? Font.PLAIN : Font.BOLD));

				return this;
			}
		});

		messageList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		LCScrollPane listScroll = new LCScrollPane(messageList);
		JViewport listPort = listScroll.getViewport();
		listPort.setBackground(LCProperties.getInstance().getColor("UI_EDIT_BG"));
		listScroll.setPreferredSize(new Dimension(450, 100));

		messageView = new JEditorPane();
		messageView.setEditable(false);
		messageView.setContentType("text/html");
		messageView.setEditorKit(new HTMLEditorKit());
		messageView.setBorder(new EmptyBorder(0, 0, 0, 0));
		messageView.addHyperlinkListener(this);
		messageView.setBackground(LCProperties.getInstance().getColor("UI_EDIT_BG"));
		// This custom UI draws a grey italic hint in the empty view while no list item is
		// selected.
		messageView.setUI(new BasicEditorPaneUI()
		{
			@Override
			protected void paintBackground(Graphics g)
			{
				super.paintBackground(g);

				if (messageList.getSelectedValue() == null)
				{
					g.setColor(LCProperties.getInstance().getColor("UI_DIS_FG"));

					Font font = messageView.getFont().deriveFont(Font.ITALIC);
					g.setFont(font);

					String message = NonblockingAdminMsgFrame.language.getText("comp.adminmsg.nomsgselected");

					FontMetrics metrics = g.getFontMetrics(font);
					int msgWidth = metrics.stringWidth(message);
					int msgHeight = metrics.getHeight();

					// Centers the hint. With a 450-wide view and 150-wide text, x = 150. For y,
					// height 250 and line height 16 give 117; a 10-high view gives max(-6, 16) / 2
					// = 8, so the baseline stays at least half a line down.
					g.drawString(message, Math.max(messageView.getWidth() - msgWidth, 0) / 2,
						Math.max(messageView.getHeight() - msgHeight, msgHeight) / 2);
				}
			}
		});

		LCScrollPane viewScroll = new LCScrollPane(messageView);

		contentPane.add(viewScroll, BorderLayout.CENTER);

		JViewport viewPort = viewScroll.getViewport();
		viewPort.setBackground(LCProperties.getInstance().getColor("UI_EDIT_BG"));
		viewScroll.setPreferredSize(new Dimension(450, 250));

		ProportionalSplitPane splitter = new ProportionalSplitPane(JSplitPane.VERTICAL_SPLIT,
			listScroll, viewScroll);
		splitter.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		splitter.setOpaque(false);

		// Lower button bar
		JPanel buttonBar = new LCPanel(new BorderLayout(0, 0));
		JPanel buttonBarL = new LCPanel(new FlowLayout(FlowLayout.LEFT, 3, 4));
		JPanel buttonBarR = new LCPanel(new FlowLayout(FlowLayout.RIGHT, 3, 4));

		buttonBar.add(buttonBarL, BorderLayout.WEST);
		buttonBar.add(buttonBarR, BorderLayout.CENTER);

		JButton button = createOkButton();
		button.setText(language.getText("common.close"));
		buttonBarR.add(button);

		// Fixed at 60 by 20 and starts disabled until a message is selected.
		deleteButton = new FixedSizeButton(language.getCommonText("delete"), 60, 20);
		deleteButton.addActionListener(new ActionListener()
		{
			public final void actionPerformed(ActionEvent e)
			{
				// Nothing happens unless the user answers YES, and the selection is read only
				// after the dialog closes.
				if (GuiUtil.showQuestionDialog(NonblockingAdminMsgFrame.this,
					NonblockingAdminMsgFrame.language.getText("comp.adminmsg.confirmdel"), false) == JOptionPane.YES_OPTION)
				{
					final AdminMsgBean selected =
						(AdminMsgBean) messageList.getSelectedValue();

					if (selected != null)
					{
						// The item leaves the list at once on the event thread, while
						// dismissMessage runs on a new thread so the manager call does not hold up
						// the UI. Failures are only logged, and the item stays out of the list.
						messageList.removeItem(selected);

						new Thread(new Runnable()
						{
							public final void run()
							{
								try
								{
									AdminMsgManager.getInstance().dismissMessage(selected);
									messageView.setText("");
								}
								catch (Exception ex)
								{
									Debug.logUnwrapped(ex);
								}
							}
						}).start();
					}
				}
			}
		});

		deleteButton.setEnabled(false);
		buttonBarL.add(deleteButton);

		button.setText(language.getCommonText("close"));

		messageList.addListSelectionListener(this);

		contentPane.add(splitter, BorderLayout.CENTER);
		contentPane.add(buttonBar, BorderLayout.SOUTH);

		pack();
	}

	/**
	 * The OK button is labelled Close, so confirming just closes the frame like cancel.
	 */
	@Override
	protected final void onConfirm()
	{
		onCancel();
	}

	/**
	 * Only clicks (ACTIVATED), not hover events, open the link's description text in a browser
	 * window via the pad container.
	 */
	public final void hyperlinkUpdate(HyperlinkEvent e)
	{
		if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
		{
			LiveChartState.getInstance().getLcPadContainer().openBrowserWindow(e.getDescription());
		}
	}

	public final void valueChanged(ListSelectionEvent e)
	{
		// The first index only gates the range; the message shown is whatever getSelectedValue
		// returns.
		int index = e.getFirstIndex();

		if (index >= 0 && index < messageList.getModelSize())
		{
			String fgColor = GuiUtil.toHexString(
				LCProperties.getInstance().getColor("UI_FG"));

			String bgColor = GuiUtil.toHexString(
				LCProperties.getInstance().getColor("UI_EDIT_BG"));

			final AdminMsgBean msg = (AdminMsgBean) messageList.getSelectedValue();

			if (msg != null)
			{
				// Captured before setRead so that acknowledgement is sent only on the first read.
				// The read flag and label refresh happen synchronously, and only the server call
				// is deferred.
				final boolean wasUnread = !msg.isRead();
				msg.setRead(true);

				// Theme colors are passed as "#"-prefixed hex so the HTML matches the current
				// foreground and edit background.
				String messageText = msg.buildHtml("#" + fgColor, "#" + bgColor);
				messageView.setText(messageText);
				AdminMsgManager.getInstance().refreshMsgLabel();

				if (wasUnread)
				{
					// Acknowledgement runs off the event thread; failures are only logged, and the
					// message stays marked read locally.
					new Thread(new Runnable()
					{
						public final void run()
						{
							try
							{
								AdminMsgManager.getInstance().acknowledgeMessage(msg);
							}
							catch (Exception ex)
							{
								Debug.logUnwrapped(ex);
							}
						}
					}).start();
				}

				deleteButton.setEnabled(true);
			}
			else
			{
				// The list reports a change but has no selection, for example after a delete, so
				// the view is cleared and Delete is disabled.
				messageView.setText("");
				deleteButton.setEnabled(false);
			}
		}
	}

	@Override
	public final void applyTheme()
	{
		messageView.setBackground(LCProperties.getInstance().getColor("UI_EDIT_BG"));
		// Re-running valueChanged with the current index rebuilds the HTML with the new colors.
		// With no selection the index is -1, the range check fails and the view is left as it is.
		int index = messageList.getSelectedIndex();
		valueChanged(new ListSelectionEvent(messageList, index, index, true));
	}

	public final String getAuditableName()
	{
		return "notif";
	}

	/**
	 * Leaves the window and the cached instance alive whenever dispose is called; destroy does the
	 * real release.
	 */
	@Override
	public final void dispose()
	{
	}

	// dispose() is a no-op for this frame; the real dispose goes through here
	private void superDispose()
	{
		super.dispose();
	}
}
