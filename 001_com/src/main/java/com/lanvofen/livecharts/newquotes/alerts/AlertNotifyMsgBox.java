/*
 * Builds a dialog for one fired alert and shows the alert's message, its optional description and
 * comments, and buttons to reactivate, edit, dismiss or close it. A static stack holds the boxes
 * currently shown: setVisible(true) pushes a box, and setVisible(false) removes it and asks
 * AlertManager to show pending messages. If another box is already on the stack when a box is
 * built, its buttons become multi-buttons. Their extra option applies the action to every box on
 * the stack by confirming the top box until the stack is empty. positionAndShow places each new
 * box 10 pixels down and right of the top box. onConfirm hides the box and stops the tray icon
 * flashing once no price alert is still fired.
 */
package com.lanvofen.livecharts.newquotes.alerts;

import com.lanvofen.livecharts.applets.LCPadContainer;
import com.lanvofen.livecharts.common.CommonButton;
import com.lanvofen.livecharts.common.FixedSizeButton;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.LCMultiButton;
import com.lanvofen.livecharts.common.LCPanel;
import com.lanvofen.livecharts.common.LCScrollPane;
import com.lanvofen.livecharts.dialogs.CommonDialog;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.runtime.TrayIconManager;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.util.common.CommonUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.Stack;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public final class AlertNotifyMsgBox extends CommonDialog
{
	/**
	 * Shared by all boxes, with the most recently shown box on top; its size decides both the
	 * button kind at construction and where positionAndShow places a new box.
	 */
	static Stack messageDialogStack = new Stack();
	
	/**
	 * Other boxes read this field through the stack when they apply an action to every fired
	 * alert.
	 */
	BaseAlert alert;

	
	public AlertNotifyMsgBox(BaseAlert alert)
	{
		super(AlertManager.getInstance().getActiveFrame());
		setAlwaysOnTop();

		this.alert = alert;

		// Dialog title
		//
		setTitle(alert.getAlertMessageTitle());
		
		// WEST panel - holds icon
		//
		LCPanel iconPanel = new LCPanel(new BorderLayout(0, 0));
		iconPanel.add(new LCLabel(ResourceManager.alert48StateIcon), BorderLayout.NORTH);

		// Alert message
		//
		String alertMessage = alert.getActiveAlertString();
		String alertDesc = alert.getFiredAlertDesc();
		String alertComments = alert.getComment();
		
		LCLabel descStringLabel = null;
		// The description is wrapped in an html body and added only when it is non-empty.
		if (!CommonUtils.isEmpty((Object) alertDesc))
			descStringLabel = new LCLabel("<html><body>" + alertDesc + "</body></html>");
		
		LCScrollPane commentsPanel = null;
		// The comments label sits in a scroll pane, and the reference is kept so its border can be
		// removed after sizing.
		if (!CommonUtils.isEmpty((Object) alertComments))
			commentsPanel = new LCScrollPane(buildTextPanel(alert.getComment(), null));
		
		JPanel northCenterPanel = new LCPanel(new BorderLayout(5, 5));
		Color emphColor = LCProperties.getInstance().getColor("UI_EMPH_FG");
		// The main message gets one label per line, all in the emphasis colour.
		northCenterPanel.add(buildTextPanel(alertMessage, emphColor), BorderLayout.NORTH);
		if (descStringLabel != null)
			northCenterPanel.add(descStringLabel, BorderLayout.SOUTH);
		
		
		JPanel centerPanel = new LCPanel(new BorderLayout(5, 5));
		centerPanel.add(northCenterPanel, BorderLayout.NORTH);
		if (commentsPanel != null)
			centerPanel.add(commentsPanel);		

		JPanel mainPanel = new LCPanel(new BorderLayout(5, 5));
		mainPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
		mainPanel.add(iconPanel, BorderLayout.WEST);
		mainPanel.add(centerPanel, BorderLayout.CENTER);

		Container contentPane = getContentPane();
		contentPane.add(mainPanel, BorderLayout.CENTER);

		CommonButton reactivateButton = null;
		// The stack is checked only here, at construction, so a box keeps its multi-buttons even
		// after the other boxes are closed.
		if (messageDialogStack.size() == 0)
		{
			reactivateButton = new FixedSizeButton(Messages.getString("common.reactivate"), 70, 20);
			reactivateButton.addActionListener(new ActionListener(){
				public final void actionPerformed(ActionEvent e)
				{
					// Price alerts are always reactivated; other alerts are reactivated only when
					// news auto-reactivation is switched off.
					if (alert instanceof PriceAlert || !LCProperties.getInstance().getBoolean("ALERT_AUTOREACTIVATE_NEWS"))
						alert.activate();
					
					onConfirm();
				}
			});
		}
		else
		{
			reactivateButton = new LCMultiButton(Messages.getString("common.reactivate"))
			{
				@Override
				public final void init()
				{
					if (alert instanceof PriceAlert || !LCProperties.getInstance().getBoolean("ALERT_AUTOREACTIVATE_NEWS"))
						alert.activate();
					
					onConfirm();
				}
				
				public final Collection getAdditionalOptions()
				{
					return Arrays.asList(new String[]
					{
						Messages.getString("comp.alert.reactivateallfired")
					});
				}
				
				@Override
				public final void onOptionSelected(Object option)
				{
					// peek does not pop; each onConfirm calls setVisible(false), which removes
					// that box, so the loop ends once every shown box, this one included, has been
					// confirmed.
					while (messageDialogStack.size() > 0)
					{
						AlertNotifyMsgBox const_dialog = (AlertNotifyMsgBox)messageDialogStack.peek(); 
					
						if (const_dialog.alert instanceof PriceAlert || !LCProperties.getInstance().getBoolean("ALERT_AUTOREACTIVATE_NEWS"))
							const_dialog.alert.activate();
						
						const_dialog.onConfirm();
					}
				}
				
				public final Dimension getPreferredSize()
				{
					// Width is at least 70 to match the fixed-size buttons, and height is fixed at
					// 20.
					return new Dimension(Math.max(70, super.getPreferredSize().width), 20);
				}
			};
		}

		CommonButton editButton = new FixedSizeButton(Messages.getString("common.edit"), 70, 20);
		editButton.addActionListener(new ActionListener()
		{
			public final void actionPerformed(ActionEvent e)
			{
				// The box is hidden before the edit runs, which also removes it from the stack;
				// the later onConfirm hides it again, and removing an absent entry leaves the
				// stack unchanged.
				setVisible(false);

				// Listeners are notified only when editAlert reports that the alert changed.
				boolean alertChanged = AlertManager.getInstance().editAlert(alert);
				if (alertChanged)
					AlertManager.getInstance().notifyAlertChanged(alert);

				onConfirm();
			}
		});

		CommonButton dismissButton = null;
		if (messageDialogStack.size() == 0)
		{
			dismissButton = new FixedSizeButton(Messages.getString("common.dismiss"), 70, 20);
			dismissButton.addActionListener(new ActionListener()
			{
				public final void actionPerformed(ActionEvent e)
				{
					alert.dismiss();
					onConfirm();
				}
			});
		}
		else
		{
			dismissButton = new LCMultiButton(Messages.getString("common.dismiss"))
			{
				@Override
				public final void init()
				{
					alert.dismiss();
					onConfirm();
				}

				public final Collection getAdditionalOptions()
				{
					return Arrays.asList(new String[]{Messages.getString("comp.alert.dismissallfired")});
				}

				@Override
				public final void onOptionSelected(Object option)
				{
					// This uses the same drain-the-stack loop as reactivate-all, but dismisses
					// each alert before confirming its box.
					while (messageDialogStack.size() > 0)
					{
						AlertNotifyMsgBox const_dialog = (AlertNotifyMsgBox)messageDialogStack.peek();
						const_dialog.alert.dismiss();
						const_dialog.onConfirm();
					}

					alert.dismiss();
					onConfirm();
				}

				public final Dimension getPreferredSize()
				{
					return new Dimension(Math.max(70, super.getPreferredSize().width), 20);
				}
			};
		}

		JButton closeButton = null;
		if (messageDialogStack.size() == 0)
		{
			closeButton = createOkButton();
		}
		else
		{
			closeButton = new LCMultiButton(Messages.getString("common.ok"))
			{
				@Override
				public final void init()
				{
					onConfirm();
				}

				public final Collection getAdditionalOptions()
				{
					return Arrays.asList(new String[]
					{
						Messages.getString("comp.alert.closeallfired")
					});
				}

				@Override
				public final void onOptionSelected(Object option)
				{
					while (messageDialogStack.size() > 0)
					{
						AlertNotifyMsgBox const_dialog = (AlertNotifyMsgBox)messageDialogStack.peek();
						const_dialog.onConfirm();
					}
				}

				public final Dimension getPreferredSize()
				{
					return new Dimension(Math.max(70, super.getPreferredSize().width), 20);
				}
			};
		}

		// News alerts get a split button row: a view-story button on the left and the action
		// buttons on the right.
		if (alert instanceof NewsAlert)
		{
			JPanel westPanel = new LCPanel(new FlowLayout(FlowLayout.LEFT, 3, 4));
			JPanel eastPanel = new LCPanel(new FlowLayout(FlowLayout.RIGHT, 3, 4));

			// The reactivate button is left out while news auto-reactivation is on.
			if (!LCProperties.getInstance().getBoolean("ALERT_AUTOREACTIVATE_NEWS"))
				eastPanel.add(reactivateButton);

			eastPanel.add(editButton);
			eastPanel.add(dismissButton);
			eastPanel.add(closeButton);


			JPanel southPanel = new LCPanel(new BorderLayout(0, 0));
			southPanel.add(westPanel, BorderLayout.WEST);
			southPanel.add(eastPanel, BorderLayout.EAST);

			final NewsAlert newsAlert = (NewsAlert)alert;
			Long newsId = newsAlert.getTriggeredNewsId();
			// The view-story button appears only when the alert recorded which news item triggered
			// it.
			if (newsId != null)
			{
				westPanel.add(new LCMultiButton(Messages.getString("comp.newsticker.viewstory"))
				{
					// The two option objects are compared by identity in onOptionSelected, and
					// their toString supplies the localised label.
					private final Object dismissOption = new Object()
					{
						public final String toString()
						{
							return Messages.getString("comp.alert.viewstorydismiss");
						}
					};

					private final Object reactivateOption = new Object()
					{
						public final String toString()
						{
							return Messages.getString("comp.alert.viewstoryreactivate");
						}
					};

					@Override
					public final void init()
					{
						// The box closes first, and the story opens in a later event-queue task,
						// after the current event has finished.
						onConfirm();
						SwingUtilities.invokeLater(new Runnable() 
						{
							public final void run()
							{
								newsAlert.openTriggeredStory();
							}
						});
					}

					public final Collection getAdditionalOptions()
					{
						LinkedList options = new LinkedList();
						
						// The reactivate option is offered under the same setting as the
						// reactivate button.
						if (!LCProperties.getInstance().getBoolean("ALERT_AUTOREACTIVATE_NEWS"))
							options.add(reactivateOption);
						
						options.add(dismissOption);
						return options;
					}

					@Override
					public final void onOptionSelected(Object option)
					{
						if (option == reactivateOption)
						{
							// The order is: close the box, change the alert's state, then open the
							// story later.
							onConfirm();
							alert.activate();

							SwingUtilities.invokeLater(new Runnable() 
							{
								public final void run()
								{
									newsAlert.openTriggeredStory();
								}
							});
						}
						else if (option == dismissOption)
						{
							onConfirm();
							alert.dismiss();

							SwingUtilities.invokeLater(new Runnable() 
							{
								public final void run()
								{
									newsAlert.openTriggeredStory();
								}
							});
						}
					}

					public final Dimension getPreferredSize()
					{
						return new Dimension(super.getPreferredSize().width, 20);
					}
				});
			}
			contentPane.add(southPanel, BorderLayout.SOUTH);
		}
		else
		{					
			JPanel buttonsPanel = new LCPanel(new FlowLayout(FlowLayout.CENTER, 3, 4));
			buttonsPanel.add(reactivateButton);
			buttonsPanel.add(editButton);
			buttonsPanel.add(dismissButton);
			buttonsPanel.add(closeButton);
	
			contentPane.add(buttonsPanel, BorderLayout.SOUTH);
		}

		// The first pack gives the natural size before any clamping.
		pack();
		
		// For example, a natural size of 700x300 exceeds the width limit, so the width is clamped
		// to 600, the height stays 300, and the dialog is packed again at 600x300.
		int maxWidth = 600;
		int maxHeight = 400;

		Dimension prefSize = super.getPreferredSize();
		if (prefSize.width > maxWidth || prefSize.height > maxHeight)
		{
			prefSize.width = Math.min(prefSize.width, maxWidth);
			prefSize.height = Math.min(prefSize.height, 600);
			setPreferredSize(prefSize);
			pack();			
		}
		else if (commentsPanel != null)
		{
			// When the box fits, the comments scroll pane loses its border.
			commentsPanel.setBorder(BorderFactory.createEmptyBorder());
		}
	}

	private static LCPanel buildTextPanel(String alertMessage, Color color)
	{
		// Each piece gets one grid row, so every line is a separate label of equal height.
		String[] lines = CommonUtils.split(alertMessage, "\n\r");

		LCPanel panel = new LCPanel(new GridLayout(lines.length, 1));

		for (String line : lines)
		{
			LCLabel label = new LCLabel(line);
			panel.add(label);

			// A null colour keeps the label's default foreground.
			if (color != null)
				label.setForeground(color);
		}

		return panel;
	}

	/**
	 * Hiding the box also removes it from the stack and lets AlertManager show queued messages. The tray icon
	 * stops flashing only when no price alert is still fired.
	 */
	@Override
	protected final void onConfirm()
	{
		setVisible(false);

		// if no price alert is still fired, stop the tray icon flashing
		//
		boolean noFiredAlerts = true;
		// Only price alerts are scanned, and the scan stops at the first fired one.
		for (PriceAlert alert : AlertManager.getInstance().getPriceAlerts())
		{
			if (alert.isFired())
			{
				noFiredAlerts = false;
				break;
			}
		}

		if (noFiredAlerts)
		{
			TrayIconManager tim = TrayIconManager.getInstance();
			// When the tray manager instance is null, the flashing step is skipped.
			if (tim != null)
				tim.stopFlashing();
		}
	}

	
	public final void positionAndShow()
	{
		KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
		Window activeWindow = kfm.getActiveWindow();

		// Offset this window from the last shown dialog, unless that would leave the screen.
		if (messageDialogStack.size() > 0)
		{
			AlertNotifyMsgBox last = (AlertNotifyMsgBox)messageDialogStack.peek();

			Point location = last.getLocation();
			Rectangle screenBounds = GuiUtil.getTotalScreenBounds();

			// This cascades from the top box. For example, a top box at (100,100) puts this box at
			// (110,110). On a 1920x1080 screen, a top box at y=880 meets 880 >= 870, so this box
			// lands exactly on top of it.
			if (location.x > screenBounds.getWidth() - 110.0 || location.y >= screenBounds.getHeight() - 210.0)
			{
				setLocation(location.x, location.y);
			}
			else
			{
				setLocation(location.x + 10, location.y + 10);
			}		
		}
		else if (activeWindow == null || !activeWindow.isVisible())
		{
			// With no visible active window, the box is centred on the open organize-alerts frame,
			// or else on the main component when the pad container is a Component; otherwise its
			// location is left as it is.
			if (OrganizeAlertsFrame.getOpenInstance() != null)
			{
				GuiUtil.centerComponentOn(this, OrganizeAlertsFrame.getOpenInstance());
			}
			else
			{
				LiveChartState state = LiveChartState.getInstance();
				LCPadContainer padContainer = state.getLcPadContainer();

				if (padContainer instanceof Component)
					GuiUtil.centerComponentOn(this, GuiUtil.getMainComponent());
			}
		}
		else
		{
			GuiUtil.centerComponentOn(this, activeWindow);
		}

		setVisible(true);
	}

	
	/**
	 * A box is pushed only once, however often it is shown. Hiding removes this box's entry, then lets
	 * pending messages be shown. The stack is updated before the window itself changes state.
	 */
	public final void setVisible(boolean b)
	{
		if (b)
		{
			// The contains check keeps a box that is shown again from being pushed twice.
			if (!messageDialogStack.contains(this))
				messageDialogStack.push(this);
		}
		else
		{
			messageDialogStack.remove(this);

			// Every hide asks the manager for pending messages, even when the box was already off
			// the stack.
			AlertManager.getInstance().showPendingMessages();
		}
		super.setVisible(b);
	}

	
	/**
	 * Returns the number of boxes currently on the stack.
	 */
	public static int getMessageDialogCount()
	{
		return messageDialogStack.size();
	}
}
