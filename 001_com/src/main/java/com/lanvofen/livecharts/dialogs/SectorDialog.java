/*
 * Shows one shared, non-modal window for picking an industry from a sector tree and listing that
 * industry's symbols in a table. showDialog creates the instance or shows it again, and the
 * constructor registers it as a listener on SectorsDataProvider. Picking a tree node clears the
 * table and asks the provider for symbols; the refresh button reloads the whole sector list. The
 * provider's loaded and error callbacks then fill the tree or table, set the status text and
 * re-enable the controls. Because dispose() is empty, closing only hides the window; hideDialog is
 * what unregisters and releases it.
 */
package com.lanvofen.livecharts.dialogs;

import com.lanvofen.livecharts.audit.Auditable;
import com.lanvofen.livecharts.common.FixedSizeButton;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.LCPanel;
import com.lanvofen.livecharts.common.LCScrollPane;
import com.lanvofen.livecharts.common.LCTreeButton;
import com.lanvofen.livecharts.common.ScrollingLine;
import com.lanvofen.livecharts.common.SmallButton;
import com.lanvofen.livecharts.common.SymbolBasedDialogTable;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.sectors.SectorsDataProvider;
import com.lanvofen.livecharts.sectors.SectorsListener;
import com.lanvofen.livecharts.sectors.model.Industry;
import com.lanvofen.livecharts.sectors.model.Symbol;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.util.i18n.LanguageManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Sector Lookup Window
 * 
 */
public final class SectorDialog extends CommonDialog implements Auditable,
		SectorsListener {
	private static final LanguageManager languageManager = LanguageManager
			.getInstance();

	/**
	 * The single shared dialog: null until showDialog first builds it, and null again after
	 * hideDialog releases it.
	 */
	private static SectorDialog instance = null;

	// table model
	private SymbolsTableModel symbolsModel;
	// table
	private SymbolBasedDialogTable symbolTable;
	// sector tree
	private LCTreeButton sectorTree;
	// refresh sector list button
	private SmallButton refreshButton;
	// status label
	private LCLabel statusLabel;
	// data provider
	private SectorsDataProvider sectorsProvider = SectorsDataProvider
			.getInstance();
	// selected industry
	private Industry selectedIndustry;

	/**
	 * Shows the sector dialog
	 * 
	 * @return the dialog's instance
	 */
	public static SectorDialog showDialog() {
		// The first call builds and centers the dialog. Later calls show the existing one again,
		// with its tree, table and listener registration unchanged.
		if (instance == null) {
			instance = new SectorDialog();
			GuiUtil.centerComponentOn(instance, GuiUtil.getMainComponent());
			instance.setVisible(true);
		} else {
			instance.setVisible(true);
			instance.requestFocus();
		}
		return instance;
	}

	/**
	 * Hides the sector dialog
	 */
	public static void hideDialog() {
		// Order matters: hide, unregister so provider callbacks stop reaching this dialog, then
		// release it through superDispose because dispose() is empty. Clearing the field last
		// makes the next showDialog build a fresh dialog.
		if (instance != null) {
			instance.setVisible(false);
			if (instance.sectorsProvider != null)
				instance.sectorsProvider.removeSectorsListener(instance);
			instance.superDispose();
			instance = null;
		}
	}

	/**
	 * Default constructor
	 */
	private SectorDialog() {
		super(languageManager.getText("comp.sector.title"));

		setResizable(true);
		setModal(false);
		setAlwaysOnTop(false);
		Container c = getContentPane();
		c.setLayout(new BorderLayout());

		symbolsModel = new SymbolsTableModel();
		// Column 0 (row number) is fixed at 30 pixels, and the symbol and exchange columns are
		// capped at 100, so the company name column gets the remaining width. The table is told
		// that column 1 holds the symbol.
		symbolTable = new SymbolBasedDialogTable(symbolsModel) {
			protected final void initAppearance() {
				TableColumnModel cMod = getColumnModel();
				cMod.getColumn(0).setPreferredWidth(30);
				cMod.getColumn(0).setMinWidth(30);
				cMod.getColumn(0).setMaxWidth(30);
				cMod.getColumn(1).setPreferredWidth(100);
				cMod.getColumn(1).setMaxWidth(100);
				cMod.getColumn(2).setPreferredWidth(100);
				cMod.getColumn(2).setMaxWidth(100);
			}

			protected final int getSymbolColumnIndex() {
				return 1;
			}
		};

		JPanel header = new LCPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
		header.setBorder(new EmptyBorder(2, 0, 2, 0));

		header.add(new LCLabel(languageManager.getCommonText("sector").concat(":")));

		sectorTree = new LCTreeButton() {
			public final void onValueSelected(Object node) {
				// Refresh stays disabled until onSymbolsLoaded or onSymbolsError re-enables it.
				// The table is emptied so the previous industry's symbols don't show while this
				// one downloads.
				refreshButton.setEnabled(false);
				setStatus(
						languageManager.getCommonText("downloading").concat("..."),
						LCProperties.getInstance().getColor("UI_FG"));
				symbolsModel.setSymbols(new ArrayList());
				Industry i = (Industry) node;
				setText(i.getDesc());
				sectorsProvider.requestSymbols(SectorDialog.this, i.getId());
			}
		};
		sectorTree.setForceActionOnSameValue(true);
		sectorTree.setText(languageManager.getCommonText("downloading").concat("..."));
		// The tree stays disabled until onSectorsLoaded fills it.
		sectorTree.setEnabled(false);
		header.add(sectorTree);

		refreshButton = new SmallButton(ResourceManager.refreshStateIcon);
		refreshButton.setEnabled(false); // disabled initially until sectors are
											// loaded
		refreshButton.setToolTipText(languageManager.getCommonText("refresh"));
		refreshButton.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
				// Saves the current industry before the reload so onSectorsLoaded can select it
				// again in the rebuilt tree.
				selectedIndustry = (Industry) sectorTree.getValue();
				refreshButton.setEnabled(false);
				sectorTree.setEnabled(false);
				sectorTree.setText(languageManager.getText("comp.sector.selsect"));
				symbolsModel.setSymbols(new ArrayList());
				setStatus(
						languageManager.getCommonText("downloading").concat("..."),
						LCProperties.getInstance().getColor("UI_FG"));
				sectorsProvider.loadSectors();
			}
		});
		header.add(refreshButton);

		statusLabel = new LCLabel("");
		header.add(statusLabel);

		// Registering before checking the provider's state means a load that finishes later still
		// reaches this dialog. A list that is already loaded, or a load that already failed, is
		// handled right away through the same callbacks.
		sectorsProvider.addSectorsListener(this);
		if (sectorsProvider.isLoaded())
			onSectorsLoaded();
		else if (sectorsProvider.isRequestSectorsError())
			onSectorsError();

		c.add(new ScrollingLine(header), BorderLayout.NORTH);

		// add the actual table w/ the data
		LCScrollPane sp = new LCScrollPane(symbolTable);
		c.add(sp, BorderLayout.CENTER);
		sp.getViewport().setBackground(
				LCProperties.getInstance().getColor("UI_EDIT_BG"));

		// add close button
		JPanel bottom = new LCPanel(new FlowLayout(FlowLayout.CENTER, 3, 4));
		FixedSizeButton closeButton = new FixedSizeButton(languageManager.getCommonText("close"), 60, 20);
		closeButton.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
				// Because dispose() is an empty override, this only hides the window; the instance
				// and its contents come back on the next showDialog.
				setVisible(false);
				dispose();
			}
		});
		bottom.add(closeButton);
		c.add(bottom, BorderLayout.SOUTH);

		pack();
	}

	public final Dimension getPreferredSize() {
		return new Dimension(500, 400);
	}

	/**
	 * Does nothing, and must be overriden
	 */
	@Override
	protected final void onConfirm() {
	}

	/**
	 * Does nothing; the dialog is only released by hideDialog().
	 */
	public final void dispose() {
	}

	/**
	 * Called when the sectors list has been loaded.
	 */
	public final void onSectorsLoaded() {
		DefaultMutableTreeNode rootNode = SectorsDataProvider.buildTree();
		sectorTree.setRootTreeNode(rootNode);
		sectorTree.setText(languageManager.getText("comp.sector.selsect"));
		showDefaultStatus();
		refreshButton.setEnabled(true);
		sectorTree.setEnabled(true);
		// After a refresh, the remembered industry is looked up by id in the new tree. If it no
		// longer exists, nothing is selected.
		if (selectedIndustry != null) {
			DefaultMutableTreeNode node = SectorsDataProvider
					.findIndustryNode(rootNode, selectedIndustry.getId());
			if (node != null)
				sectorTree.setActiveTreeNode(node);
		}
		// Cleared so a later sector load does not select the old industry again.
		selectedIndustry = null;
	}

	/**
	 * Called when the list of symbols has been loaded.
	 * 
	 * @param l
	 *            list with symbols o nthe selected sector
	 */
	public final void onSymbolsLoaded(List l) {
		symbolsModel.setSymbols(l);
		showDefaultStatus();
		refreshButton.setEnabled(true);
	}

	/**
	 * Called when loading the list of sectors has failed.
	 */
	public final void onSectorsError() {
		// Refresh is enabled so the user can retry. The tree stays disabled because only
		// onSectorsLoaded enables it.
		sectorTree.setText(languageManager.getText("comp.sector.nosec"));
		showErrorStatus();
		refreshButton.setEnabled(true);
	}

	/**
	 * Called when retrieving the list of symbols has failed.
	 */
	public final void onSymbolsError() {
		// The table stays empty here, since it was cleared when the industry was selected.
		showErrorStatus();
		refreshButton.setEnabled(true);
	}

	/**
	 * Sets the default status of the sector dialog
	 */
	private void showDefaultStatus() {
		setStatus("", LCProperties.getInstance().getColor("UI_FG"));
	}

	/**
	 * Sets the error status of the sector dialog
	 */
	private void showErrorStatus() {
		setStatus(languageManager.getCommonText("errdling"), LCProperties.getInstance().getColor("UI_ERROR_FG"));
	}

	/**
	 * Sets the sector dialog status.
	 * 
	 * @param status
	 *            status text
	 * @param color
	 *            status color
	 */
	private void setStatus(final String status, final Color color) {
		if (statusLabel != null) {
			statusLabel.setForeground(color);
			// The leading space separates the text from the refresh button. invalidate and
			// validate lay the label out again because its width changes with the text.
			statusLabel.setText(" " + status);
			statusLabel.invalidate();
			statusLabel.validate();
		}
	}

	public final String getAuditableName() {
		return "sector";
	}

	/**
	 * Releases the dialog through the inherited dispose, bypassing the empty override.
	 */
	private void superDispose() {
		super.dispose();
	}

	/**
	 * Table model for the sector's table. Displays the symbol, exchange, and company names
	 */
	final class SymbolsTableModel extends DefaultTableModel {
		/**
		 * Four columns; column 0 has a blank header and shows the row number.
		 */
		private String[] columnNames = {
				" ",
				languageManager.getCommonText("sym"),
				languageManager.getCommonText("exchange"),
				languageManager.getText("comp.sector.cn")
				};
		private List symbols = new ArrayList();

		public final int getColumnCount() {
			return columnNames.length;
		}

		public final String getColumnName(int column) {
			return columnNames[column];
		}

		public final boolean isCellEditable(int nRow, int nCol) {
			return false;
		}

		public final int getRowCount() {
			// A null list is shown as zero rows.
			return (symbols != null ? symbols.size() : 0);
		}

		public final Object getValueAt(int nRow, int nCol) {
			switch (nCol) {
			case 0:
				// Row numbers are 1-based, so row index 0 shows "1".
				return String.valueOf(nRow + 1);
			case 1:
				return ((Symbol) symbols.get(nRow)).getSymbol();
			case 2:
				return ((Symbol) symbols.get(nRow)).getExchange();
			case 3:
				return ((Symbol) symbols.get(nRow)).getCompName();
			}
			// A column index outside 0 to 3 shows as an empty string.
			return "";
		}

		/**
		 * Sets the symbols to be shown
		 * 
		 * @param l
		 *            the new list with symbols
		 */
		public final void setSymbols(List l) {
			// The caller's list is stored as given. fireTableDataChanged makes the table redraw
			// every row from it.
			symbols = l;
			fireTableDataChanged();
		}
	}
}
