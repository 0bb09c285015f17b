package com.lanvofen.livecharts.dialogs;

import com.lanvofen.livecharts.LCWorkspace;
import com.lanvofen.livecharts.LCWorkspaceManager;
import com.lanvofen.livecharts.applets.MonsoonApplet;
import com.lanvofen.livecharts.common.LCCheckBox;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.LCList;
import com.lanvofen.livecharts.common.LCPanel;
import com.lanvofen.livecharts.common.LCScrollPane;
import com.lanvofen.livecharts.common.LCTextField;
import com.lanvofen.livecharts.common.LCTitledBorder;
import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.i18n.LanguageManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.DefaultListModel;
import javax.swing.JEditorPane;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.ListCellRenderer;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.html.HTMLEditorKit;

/**
 * Dialog for creating a new workspace based on one of the layout templates.
 */

public final class WorkspaceTemplateDialog extends CommonDialog {
	/********************************************************************************************
	 * Constants
	 ********************************************************************************************/

	/** The singleton instance of the language manager for all text field translations. */
	private static final LanguageManager lang = LanguageManager.getInstance();

	/********************************************************************************************
	 * Member variables
	 ********************************************************************************************/

	/** The reference to the main app. */
	private MonsoonApplet app;

	/** The text field for inputting the new workspace name. */
	private LCTextField nameField;

	/** The list control for browsing between layout templates. */
	private JList layoutList;

	/** The checkbox for toggling default setting of currently selected layout. */
	private LCCheckBox defaultCheckBox;

	/** The action listener for the default checkbox action. */
	private ActionListener defaultAction;

	/********************************************************************************************
	 * Helper classes
	 ********************************************************************************************/

	/**
	 * The model for layout information for the layout list control.
	 */
	final class LayoutInfo {
		/** The number of vertical cells in the layout grid. */
		int height;
		/** The number of horizontal cells in the layout grid. */
		int width;
		/** The LC node expression string for the layout itself. */
		String expression;
		/** The dimensions and positions of the cells in the layout grid. */
		Rectangle[] cells;

		/**
		 * Creates a new instance of LayoutInfo with specified contents.
		 *
		 * @param newHeight     the number of vertical cells in the layout grid
		 * @param newWidth      the number of horizontal cells in the layout grid
		 * @param newExpression the LC node expression string for the layout itself
		 * @param newCells      the dimensions and positions of the cells in the layout
		 */
		private LayoutInfo(int newHeight, int newWidth, String newExpression, Rectangle[] newCells) {
			// Cells are in grid units: x is the column, y is the row, and width and height are
			// spans. They must lie within width columns and height rows, or the preview draws
			// outside its frame. The expression is matched against the default layout by exact
			// string equality.
			this.height = newHeight;
			this.width = newWidth;
			this.expression = newExpression;
			this.cells = newCells;
		}
	}

	/**
	 * The list model for the list and storing individual layout information.
	 */
	final class LayoutListModel extends DefaultListModel {
		/**
		 * Creates and populates the model with layout information.
		 */
		private LayoutListModel() {
			// Elements are listed in display order; index 0 is the template selected by default.
			super();

			// 1x1 empty layout
			addElement(new LayoutInfo(1, 1, "empty", new Rectangle[] { // NON-NLS
					new Rectangle(0, 0, 1, 1) }));

			// 1x2 row split
			addElement(new LayoutInfo(1, 2, "(h,1,empty,empty)", // NON-NLS
					new Rectangle[] { new Rectangle(0, 0, 1, 1), new Rectangle(1, 0, 1, 1) }));

			// 2x2 column splits
			// L-shape split
			addElement(new LayoutInfo(2, 2, "(h,1,empty,(v,1,empty,empty))", // NOI18N
					new Rectangle[] {
							new Rectangle(0, 0, 1, 2),
							new Rectangle(1, 0, 1, 1),
							new Rectangle(1, 1, 1, 1) }));
			// reversed L-shape split
			addElement(new LayoutInfo(2, 2, "(h,1,(v,1,empty,empty),empty)", // NOI18N
					new Rectangle[] {
							new Rectangle(0, 0, 1, 1),
							new Rectangle(0, 1, 1, 1),
							new Rectangle(1, 0, 1, 2) }));
			// T-shape split
			addElement(new LayoutInfo(2, 2, "(v,1,empty,(h,1,empty,empty))", // NOI18N
					new Rectangle[] {
							new Rectangle(0, 0, 2, 1),
							new Rectangle(0, 1, 1, 1),
							new Rectangle(1, 1, 1, 1) }));
			// upside down T-shape split
			addElement(new LayoutInfo(2, 2, "(v,1,(h,1,empty,empty),empty)", // NOI18N
					new Rectangle[] {
							new Rectangle(0, 0, 1, 1),
							new Rectangle(1, 0, 1, 1),
							new Rectangle(0, 1, 2, 1) }));
			// 4x split
			addElement(new LayoutInfo(2, 2, "(h,1,(v,1,empty,empty),(v,1,empty,empty))", // NOI18N
					new Rectangle[] {
							new Rectangle(0, 0, 1, 1),
							new Rectangle(1, 0, 1, 1),
							new Rectangle(0, 1, 1, 1),
							new Rectangle(1, 1, 1, 1) }));

			// 3 cell left split
			addElement(new LayoutInfo(3, 2, "(h,1,(v,2,(v,1,empty,empty),empty),empty)", // NOI18N
					new Rectangle[] {
							new Rectangle(0, 0, 1, 1),
							new Rectangle(0, 1, 1, 1),
							new Rectangle(0, 2, 1, 1),
							new Rectangle(1, 0, 1, 3) }));
			// 3 cell right split
			addElement(new LayoutInfo(3, 2, "(h,1,empty,(v,2,(v,1,empty,empty),empty))", // NOI18N
					new Rectangle[] {
							new Rectangle(1, 0, 1, 1),
							new Rectangle(1, 1, 1, 1),
							new Rectangle(1, 2, 1, 1),
							new Rectangle(0, 0, 1, 3) }));

			// 3 cell top split
			addElement(new LayoutInfo(2, 3, "(v,1,(h,2,(h,1,empty,empty),empty),empty)", // NOI18N
					new Rectangle[] {
							new Rectangle(0, 0, 1, 1),
							new Rectangle(1, 0, 1, 1),
							new Rectangle(2, 0, 1, 1),
							new Rectangle(0, 1, 3, 1) }));
			// 3 cell bottom split
			addElement(new LayoutInfo(2, 3, "(v,1,empty,(h,2,(h,1,empty,empty),empty))", // NOI18N
					new Rectangle[] {
							new Rectangle(0, 0, 3, 1),
							new Rectangle(0, 1, 1, 1),
							new Rectangle(1, 1, 1, 1),
							new Rectangle(2, 1, 1, 1) }));

			// 5 cell split, three cells on the left and two on the right
			addElement(new LayoutInfo(6, 2, "(h,1,(v,2,(v,1,empty,empty),empty),(v,1,empty,empty))", // NOI18N
					new Rectangle[] {
							new Rectangle(0, 0, 1, 2),
							new Rectangle(0, 2, 1, 2),
							new Rectangle(0, 4, 1, 2),
							new Rectangle(1, 0, 1, 3),
							new Rectangle(1, 3, 1, 3) }));
			// 5 cell split, two cells on the left and three on the right
			addElement(new LayoutInfo(6, 2, "(h,1,(v,1,empty,empty),(v,2,(v,1,empty,empty),empty))", // NOI18N
					new Rectangle[] {
							new Rectangle(1, 0, 1, 2),
							new Rectangle(1, 2, 1, 2),
							new Rectangle(1, 4, 1, 2),
							new Rectangle(0, 0, 1, 3),
							new Rectangle(0, 3, 1, 3) }));

			// 5 cell split, three cells on top and two at the bottom
			addElement(new LayoutInfo(2, 6, "(v,1,(h,2,(h,1,empty,empty),empty),(h,1,empty,empty))", // NOI18N
					new Rectangle[] {
							new Rectangle(0, 0, 2, 1),
							new Rectangle(2, 0, 2, 1),
							new Rectangle(4, 0, 2, 1),
							new Rectangle(0, 1, 3, 1),
							new Rectangle(3, 1, 3, 1) }));
			// 5 cell split, two cells on top and three at the bottom
			addElement(new LayoutInfo(2, 6, "(v,1,(h,1,empty,empty),(h,2,(h,1,empty,empty),empty))", // NOI18N
					new Rectangle[] {
							new Rectangle(0, 1, 2, 1),
							new Rectangle(2, 1, 2, 1),
							new Rectangle(4, 1, 2, 1),
							new Rectangle(0, 0, 3, 1),
							new Rectangle(3, 0, 3, 1) }));

			// 2x3 grid
			addElement(new LayoutInfo(2, 3, "(v,1,(h,2,(h,1,empty,empty),empty),(h,2,(h,1,empty,empty),empty))", // NOI18N
					new Rectangle[] {
							new Rectangle(0, 0, 1, 1),
							new Rectangle(1, 0, 1, 1),
							new Rectangle(2, 0, 1, 1),
							new Rectangle(0, 1, 1, 1),
							new Rectangle(1, 1, 1, 1),
							new Rectangle(2, 1, 1, 1) }));

			// 3x3 grid
			addElement(new LayoutInfo(3, 3, "(h,2,(h,1,(v,2,(v,1,empty,empty),empty),(v,2,(v,1,empty,empty),empty)),(v,2,(v,1,empty,empty),empty))", // NOI18N
					new Rectangle[] {
							new Rectangle(0, 0, 1, 1),
							new Rectangle(0, 1, 1, 1),
							new Rectangle(0, 2, 1, 1),
							new Rectangle(1, 0, 1, 1),
							new Rectangle(1, 1, 1, 1),
							new Rectangle(1, 2, 1, 1),
							new Rectangle(2, 0, 1, 1),
							new Rectangle(2, 1, 1, 1),
							new Rectangle(2, 2, 1, 1) }));

			// 16 cell (4x4) grid
			addElement(new LayoutInfo(4, 4, "(h,1,(h,1,(v,1,(v,1,empty,empty),(v,1,empty,empty)),(v,1,(v,1,empty,empty),(v,1,empty,empty))),(h,1,(v,1,(v,1,empty,empty),(v,1,empty,empty)),(v,1,(v,1,empty,empty),(v,1,empty,empty))))", // NOI18N
					new Rectangle[] {
							new Rectangle(0, 0, 1, 1),
							new Rectangle(0, 1, 1, 1),
							new Rectangle(0, 2, 1, 1),
							new Rectangle(0, 3, 1, 1),
							new Rectangle(1, 0, 1, 1),
							new Rectangle(1, 1, 1, 1),
							new Rectangle(1, 2, 1, 1),
							new Rectangle(1, 3, 1, 1),
							new Rectangle(2, 0, 1, 1),
							new Rectangle(2, 1, 1, 1),
							new Rectangle(2, 2, 1, 1),
							new Rectangle(2, 3, 1, 1),
							new Rectangle(3, 0, 1, 1),
							new Rectangle(3, 1, 1, 1),
							new Rectangle(3, 2, 1, 1),
							new Rectangle(3, 3, 1, 1) }));
		}
	}

	/**
	 * The cell renderer drawing a preview of each layout in the layout list control.
	 */
	final class LayoutListCellRenderer extends JPanel implements ListCellRenderer {
		/** The layout object corresponding to the current cell being drawn. */
		private LayoutInfo layout;
		/** The selection state of the layout object corresponding to the current cell being drawn. */
		private boolean selected;

		/**
		 * Creates a new instance of LayoutListCellRenderer with basic setting up.
		 */
		private LayoutListCellRenderer() {
			super();
		}

		/*
		 * {@inheritDoc}
		 */
		public final Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			// One panel is reused for every list cell; the state stored here is what the next
			// paint call draws.
			if (value instanceof LayoutInfo) {
				layout = (LayoutInfo) value;
				selected = isSelected;
			}

			return this;
		}

		/*
		 * {@inheritDoc}
		 */
		@Override
		public final void paint(Graphics g) {
			int w = getWidth(), h = getHeight();
			int ww = w - 10, hh = h - 10;
			// Each grid unit takes cellW (or cellH) pixels plus 2 pixels of spacing; the 10-pixel
			// inset and the extra (width + 1) pixels are taken off first so the whole grid fits.
			// At the preferred 80x55 size with a 2-column, 1-row layout: ww = 70, cellW = (70 - 2
			// - 1) / 2 = 33, hh = 45, cellH = (45 - 1 - 1) / 1 = 43.
			int cellW = (ww - layout.width - 1) / layout.width;
			int cellH = (hh - layout.height - 1) / layout.height;

			LCProperties props = LCProperties.getInstance();
			g.setColor(selected ? props.getColor("UI_SELECT_BG") : props.getColor("UI_EDIT_BG"));
			g.fillRect(0, 0, w, h);

			String defaultLayout = app.getWorkspaceManager().getDefaultLayout();
			// The default layout is marked with the emphasis colour when it is not selected, so
			// the list has to be repainted whenever the default changes.
			Color fgColor = props.getColor(layout.expression.equals(defaultLayout) ? "UI_EMPH_FG" : "UI_FG");
			g.setColor(selected ? props.getColor("UI_SELECT_FG") : fgColor);

			// The outer frame starts at (3, 3). In the 2x1 example it is 4 + 2 + 66 = 72 pixels
			// wide and 4 + 0 + 43 = 47 pixels high.
			g.drawRect(3, 3, 4 + 2 * (layout.width - 1) + cellW * layout.width, 4 + 2 * (layout.height - 1) + cellH * layout.height);
			for (int index = 0, count = layout.cells.length; index < count; index++) {
				Rectangle rect = layout.cells[index];
				// A cell at grid column x starts 5 + (cellW + 2) * x pixels in, so cells are drawn
				// 5..38 and 40..73 in the 2x1 example. A cell spanning n units is cellW * n + 2 *
				// (n - 1) wide, so spanning cells line up with the single cells beside them.
				g.drawRect(4 + 2 * rect.x + 1 + cellW * rect.x, 4 + 2 * rect.y + 1 + cellH * rect.y, 2 * (rect.width - 1) + cellW * rect.width, 2 * (rect.height - 1) + cellH * rect.height);
			}
		}

		/*
		 * {@inheritDoc}
		 */
		@Override
		public final Dimension getPreferredSize() {
			// Every list cell is sized from this, and the paint arithmetic is based on it.
			return new Dimension(80, 55);
		}
	}

	/********************************************************************************************
	 * Constructors
	 ********************************************************************************************/

	/**
	 * Creates a new instance of WorkspaceTemplateDialog for creating a new workspace based on one of the layout templates.
	 *
	 * @param mainApp the reference to the main app
	 */
	public WorkspaceTemplateDialog(MonsoonApplet mainApp) {
		super(lang.getText("comp.npt.title")); // NON-NLS

		app = mainApp;
		// Kept as a final local so the mouse listener can call onConfirm on this dialog.
		final WorkspaceTemplateDialog dialog = this;
		final LCProperties props = LCProperties.getInstance();

		setFont(props.getFont("DEFAULT_FONT")); // NON-NLS

		JPanel cp = new LCPanel(new BorderLayout());
		setContentPane(cp);

		/*** Info ***/

		JEditorPane infoPane = new JEditorPane();
		infoPane.setEditable(false);
		infoPane.setContentType("text/html"); // NON-NLS
		infoPane.setEditorKit(new HTMLEditorKit());
		infoPane.setBackground(props.getColor("UI_EDIT_BG")); // NON-NLS
		// The font size is fixed in points here and does not follow DEFAULT_FONT.
		infoPane.setText("<html><body><div style='font-family:Tahoma,Verdana,Arial;font-size:" // NON-NLS
				+ 11 + "pt;padding:2px;'>" + lang.getText("comp.npt.info") + "</div></body></html>");
		// Disabled so the pane takes no focus or text selection; the disabled text colour below
		// keeps it readable as plain text.
		infoPane.setEnabled(false);
		infoPane.setDisabledTextColor(props.getColor("UI_FG")); // NON-NLS
		cp.add(infoPane, BorderLayout.NORTH);

		/*** Content ***/

		final JPanel contentPane = new LCPanel(new BorderLayout());
		contentPane.setBorder(new EmptyBorder(4, 2, 4, 2));

		/*** Name field ***/

		JPanel nameFlow = new LCPanel(new FlowLayout(FlowLayout.LEFT, 4, 8));
		nameFlow.add(new LCLabel(lang.getText("comp.npt.pname"))); // NON-NLS
		nameField = new LCTextField(20, 50);
		nameFlow.add(nameField);
		contentPane.add(nameFlow, BorderLayout.NORTH);

		/*** Predefined layout list ***/

		final JPanel layListOuterPane = new LCPanel(new BorderLayout());
		layListOuterPane.setBorder(new LCTitledBorder(lang.getText("comp.npt.ilay"))); // NON-NLS

		layoutList = new LCList();
		layoutList.setModel(new LayoutListModel());
		layoutList.setCellRenderer(new LayoutListCellRenderer());
		layoutList.setLayoutOrientation(JList.HORIZONTAL_WRAP);
		// With HORIZONTAL_WRAP, a row count of -1 fits as many cells per row as the viewport width
		// allows and wraps the rest.
		layoutList.setVisibleRowCount(-1);
		layoutList.addMouseListener(new MouseAdapter() {
			@Override
			public final void mouseClicked(MouseEvent e) {
				super.mouseClicked(e);
				// A left double-click confirms with the clicked layout, which the first click has
				// already selected.
				if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1) {
					dialog.onConfirm();
				}
			}
		});

		defaultCheckBox = new LCCheckBox(lang.getText("common.default"));

		defaultAction = new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
				Object item = layoutList.getSelectedValue();
				if (item instanceof LayoutInfo) {
					LCWorkspaceManager wsManager = app.getWorkspaceManager();
					LayoutInfo layout = (LayoutInfo) item;

					// This runs on every checkbox action, whatever the box's state. Disabling the
					// box afterwards stops the default from being cleared from here, since a
					// checked box can no longer be clicked.
					wsManager.setDefaultLayout(layout.expression);

					if (defaultCheckBox.isSelected()) {
						defaultCheckBox.setEnabled(false);
					}
					layoutList.repaint();
				}
			}
		};
		defaultCheckBox.addActionListener(defaultAction);

		layoutList.addListSelectionListener(new ListSelectionListener() {
			public final void valueChanged(ListSelectionEvent e) {
				Object item = layoutList.getSelectedValue();
				if (item instanceof LayoutInfo) {
					LayoutInfo layout = (LayoutInfo) item;
					String defaultLayout = app.getWorkspaceManager().getDefaultLayout();
					boolean isDefault = layout.expression.equals(defaultLayout);

					// update the checkbox without triggering the default action
					defaultCheckBox.removeActionListener(defaultAction);
					defaultCheckBox.setSelected(isDefault);
					// The current default's box stays checked and disabled; only picking another
					// layout and checking its box changes the default.
					defaultCheckBox.setEnabled(!isDefault);
					defaultCheckBox.addActionListener(defaultAction);
				}
			}
		});

		LCScrollPane listScroll = new LCScrollPane(layoutList);
		listScroll.setBackground(props.getColor("UI_EDIT_BG")); // NON-NLS
		JViewport viewport = listScroll.getViewport();
		viewport.setBackground(props.getColor("UI_EDIT_BG")); // NON-NLS

		JPanel listInnerPane = new LCPanel(new BorderLayout());
		listInnerPane.setBorder(new EmptyBorder(6, 8, 6, 8));
		listInnerPane.add(listScroll, BorderLayout.CENTER);
		listInnerPane.add(defaultCheckBox, BorderLayout.SOUTH);
		layListOuterPane.add(listInnerPane, BorderLayout.CENTER);
		contentPane.add(layListOuterPane, BorderLayout.CENTER);

		/*** Buttons ***/

		JPanel buttonPane = new LCPanel(new FlowLayout(FlowLayout.CENTER, 4, 4));
		buttonPane.add(createOkButton());
		buttonPane.add(createCancelButton());
		contentPane.add(buttonPane, BorderLayout.SOUTH);

		cp.add(contentPane, BorderLayout.CENTER);

		/*** Final packing ***/

		pack();
	}

	/********************************************************************************************
	 * Implementation of methods in CommonDialog
	 ********************************************************************************************/

	/*
	 * {@inheritDoc}
	 */
	@Override
	protected final void onConfirm() {
		Object item = layoutList.getSelectedValue();
		// Focus moves to the name field before the checks, so it is already there if the name is
		// rejected.
		nameField.requestFocus();

		// With no layout selected, confirming does nothing and the dialog stays open.
		if (item instanceof LayoutInfo) {
			LCWorkspaceManager wsManager = app.getWorkspaceManager();
			LayoutInfo layout = (LayoutInfo) item;

			// The workspace is created before the name is checked. If the name is already taken,
			// the method returns without inserting it, and the dialog stays open so the name can
			// be changed.
			LCWorkspace ws = wsManager.createWorkspaceWithLayout(layout.expression);
			String name = nameField.getText();

			// An empty name keeps whatever name the new workspace was given at creation. The cast
			// selects the Object overload of isEmpty.
			if (!CommonUtils.isEmpty((Object) name)) {
				if (wsManager.hasWorkspaceNamed(name)) {
					GuiUtil.showErrorDialog(this, lang.format3("comp.npt.msgdialogtmpl", new Object[] { name })); // NON-NLS
					return;
				}
				ws.setName(name);
			}

			wsManager.insertWorkspaceAfterCurrent(ws);

			setVisible(false);
		}
	}

	/*
	 * {@inheritDoc}
	 */
	@Override
	public final void setVisible(boolean show) {
		if (show) {
			GuiUtil.centerComponentOn(this, app);
			// The name is cleared each time the dialog is shown, so no earlier entry carries over.
			nameField.setText("");

			// Selects the first template, the 1x1 empty layout, if nothing is selected, so
			// confirming always has a layout to use.
			if (layoutList.getSelectedIndex() < 0) {
				layoutList.setSelectedIndex(0);
			}
		}

		super.setVisible(show);

		// Hiding, whether by confirm or cancel, always disposes the dialog's window resources.
		if (!show) {
			dispose();
		}
	}

	/*
	 * {@inheritDoc}
	 */
	@Override
	public final Dimension getPreferredSize() {
		// A fixed size; the list wraps its cells to the width that is left.
		return new Dimension(310, 410);
	}
}
