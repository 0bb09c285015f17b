/*
 * Shows one read-only text window with clear and close buttons, reused through a static instance.
 * getInstance creates the frame lazily and sends window closing to onCancel, which hides and
 * disposes it. dispose clears the static instance and records the current size, so the next
 * getInstance builds a fresh frame at that size. showFor opens the shared frame for the given
 * parent.
 */
package com.lanvofen.livecharts.chart;

import com.lanvofen.livecharts.common.FixedSizeButton;
import com.lanvofen.livecharts.common.LCPanel;
import com.lanvofen.livecharts.common.LCScrollPane;
import com.lanvofen.livecharts.common.LCTextArea;
import com.lanvofen.livecharts.dialogs.CommonFrame;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.runtime.LCProperties;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.border.EmptyBorder;

public final class FormulaOutputFrame extends CommonFrame
{
	private static final Dimension defaultSize = new Dimension(400, 400);
	/**
	 * The shared frame; null until first requested and again after each dispose.
	 */
	private static FormulaOutputFrame instance = null;
	/**
	 * Size carried over between frame instances; it starts at 400 by 400 and is overwritten on
	 * each dispose.
	 */
	private static Dimension lastSize = defaultSize;
	private LCTextArea outputArea;

	public static FormulaOutputFrame getInstance()
	{
		if (instance == null) {
			instance = new FormulaOutputFrame();
			// Only a frame obtained here gets this closing handler, which hides and disposes it
			// through onCancel.
			instance.addWindowListener(new WindowAdapter() {
				@Override
				public final void windowClosing(WindowEvent e)
				{
					FormulaOutputFrame.instance.onCancel();
				}
			});
		}

		return instance;
	}

	public static FormulaOutputFrame showFor(Component parent)
	{
		FormulaOutputFrame ofw;
		(ofw = getInstance()).openDialog(parent);
		return ofw;
	}

	public FormulaOutputFrame() {
		this.setTitle(languageManager.getString("comp.chart.formulaoutwin"));
		this.setStateIconInfo(ResourceManager.dlgToolAltStateIcon);
		this.setIconImage(ResourceManager.dlgToolAltStateIcon.pickImage(Color.WHITE));
		JPanel thisPanel = new LCPanel(new BorderLayout());
		thisPanel.setBorder(new EmptyBorder(2, 2, 2, 2));
		this.setContentPane(thisPanel);
		this.outputArea = new LCTextArea();
		// The area is read-only; its text is set from outside this class, and the clear button
		// empties it.
		this.outputArea.setEditable(false);
		this.outputArea.setHoverColorEnabled(false);
		this.outputArea.setBorder(new EmptyBorder(0, 2, 0, 0));
		JPanel toolPanel = new LCPanel(new BorderLayout(0, 0));
		JPanel leftToolPanel = new LCPanel(new FlowLayout(FlowLayout.LEFT, 1, 2));
		JPanel rightToolPanel = new LCPanel(new FlowLayout(FlowLayout.RIGHT, 10, 2));
		toolPanel.add(leftToolPanel, "West");
		toolPanel.add(rightToolPanel, "East");
		thisPanel.add(toolPanel, "North");
		LCScrollPane scrollPane;
		JViewport viewPort;
		(viewPort = (scrollPane = new LCScrollPane(this.outputArea)).getViewport()).setBackground(LCProperties.getInstance().getColor("UI_EDIT_BG"));
		thisPanel.add(scrollPane, "Center");
		JPanel buttonPanel = new LCPanel(new BorderLayout(0, 0));
		JPanel leftButtonPanel = new LCPanel(new FlowLayout(FlowLayout.LEFT, 3, 4));
		JPanel rightButtonPanel = new LCPanel(new FlowLayout(FlowLayout.RIGHT, 3, 4));
		buttonPanel.add(leftButtonPanel, "West");
		buttonPanel.add(rightButtonPanel, "Center");
		FixedSizeButton clearButton;
		(clearButton = new FixedSizeButton(languageManager.getString("comp.log.clear"), -1, 20, 60, 20)).addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent e)
			{
				FormulaOutputFrame.this.outputArea.setText("");
			}
		});
		FixedSizeButton closeButton;
		(closeButton = new FixedSizeButton(languageManager.getCommonString("close"), -1, 20, 60, 20)).addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent e)
			{
				FormulaOutputFrame.this.onCancel();
			}
		});
		leftButtonPanel.add(clearButton);
		rightButtonPanel.add(closeButton);
		thisPanel.add(buttonPanel, "South");
		// pack sizes the frame from getPreferredSize, which returns the remembered size instead of
		// one computed from the contents.
		this.pack();
	}

	@Override
	public final Dimension getPreferredSize() {
		return lastSize;
	}

	@Override
	public final void dispose() {
		// Clearing the instance before disposing makes the next getInstance call create a new
		// frame instead of returning the disposed one.
		instance = null;
		lastSize = this.getSize();
		super.dispose();
	}

	@Override
	protected final void onCancel() {
		this.setVisible(false);
		this.dispose();
	}

	/**
	 * Does nothing; the frame offers only clear and close actions.
	 */
	@Override
	protected final void onConfirm() {
	}
}
