/*
 * Supplies a quote table with row data providers, cell renderers, a cell editor, column-span
 * rules, a right-click menu and a keyboard dispatcher. getRowDataProvider picks a provider from
 * the first character of the expanded symbol text and hands it the shared Black-Scholes settings.
 * Both menu entry points go through buildContextMenu. It reads the table's permissions, its
 * selection and the field-set catalogue in fieldSetUtil, and wires each item to a Command that
 * calls back into the QuoteTable. The key dispatcher runs the same table calls as the menu
 * accelerators, so a change to one should be matched in the other.
 */
package com.lanvofen.livecharts.newquotes;

import com.lanvofen.jmaf.blackscholes.BlackScholesSettings;
import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.ActiveFieldFlag;
import com.lanvofen.jmaf.tuple.IPortfolio;
import com.lanvofen.jmaf.tuple.IPortfolioPosition;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.livecharts.applets.LCPad;
import com.lanvofen.livecharts.applets.LCPadContainer;
import com.lanvofen.livecharts.applets.MonsoonFactory;
import com.lanvofen.livecharts.common.LCPopupMenu;
import com.lanvofen.livecharts.common.LCTextField;
import com.lanvofen.livecharts.common.SpanCellInfoProvider;
import com.lanvofen.livecharts.expressionshortcuts.ExpressionShortcutsManager;
import com.lanvofen.livecharts.runtime.DDEManager;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.runtime.RTDManager;
import com.lanvofen.livecharts.runtime.actions.ActionInfo;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.livecharts.utils.LCUtil;
import com.lanvofen.livecharts.utils.fieldset.FieldSet;
import com.lanvofen.livecharts.utils.fieldset.FieldSetConstants;
import com.lanvofen.livecharts.utils.fieldset.FieldSetManager;
import com.lanvofen.livecharts.utils.fieldset.FieldSetUtil;
import com.lanvofen.util.Command;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.i18n.LanguageManager;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.KeyEventDispatcher;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.DefaultCellEditor;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.border.EmptyBorder;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public class DefaultQuoteFactory implements QuoteFactory
{
	/**
	 * One localisation lookup shared by all instances; every menu label and formatted caption is
	 * resolved through it.
	 */
	private final static LanguageManager messages = LanguageManager.getInstance();
	/**
	 * Passed to every provider that getRowDataProvider creates. It stays null until
	 * setBlackScholesSettings is called, and providers created before that call receive null.
	 */
	protected BlackScholesSettings blackScholesSettings;
	/**
	 * Starts with only the symbol field. It is exposed through getFixedFields and setFixedFields
	 * and is not read anywhere else in this class.
	 */
	private ActiveField[] fixedFields = {
		StandardActiveFields.symbol };
	/**
	 * Field-set catalogue for the quotes context. The default set, the Columns and Save Heading As
	 * submenus, and the match checks in buildContextMenu all read from it.
	 */
	private FieldSetUtil fieldSetUtil = FieldSetManager.getFieldSetUtil(FieldSetConstants.QUOTES);
	/**
	 * Singleton state that supplies the pad container, the RTD and DDE permission parameters, and
	 * the state given to expression rows.
	 */
	private LiveChartState liveChartState = LiveChartState.getInstance();

	/**
	 * Expands shortcuts first, then tests the expanded text in order. A leading "#" gives a
	 * comment row. A leading "=", or a name that is a shortcut once upper-cased, gives an
	 * expression row. Anything else, null included, gives a symbol row that subscribes to the last
	 * price. For example, "=a+b " becomes ExpressionRowDataProvider("=A+B"), while null becomes a
	 * symbol row with an empty symbol.
	 */
	public QuotesRowDataProvider getRowDataProvider(String unsplitSymbol)
	{
		QuotesRowDataProvider rowDataProvider;
		String symbol = ExpressionShortcutsManager.expandShortcut(unsplitSymbol);
		// The comment test comes first and is case-sensitive, so text such as "#=X" is treated as
		// a comment row, not an expression.
		if (symbol != null && symbol.startsWith("#"))
			rowDataProvider = new CommentRowDataProvider(symbol);
		else if (symbol != null && (symbol.startsWith("=") || ExpressionShortcutsManager.getInstance().isShortcutName(symbol.toUpperCase())))
		{
			// Only the expression branch trims. Comment text keeps its spacing, and the symbol
			// branch upper-cases without trimming.
			rowDataProvider = new ExpressionRowDataProvider(liveChartState, symbol.toUpperCase().trim());
		}
		else
			rowDataProvider = new SymbolRowDataProvider(CommonUtils.stringOrDefault(symbol, "").toUpperCase(), CommonUtils.singletonSet(StandardActiveFields.last));

		// Every provider type receives the settings, including comment rows.
		rowDataProvider.setBlackScholesSettings(blackScholesSettings);
		return rowDataProvider;
	}

	/**
	 * Picks a renderer by field identity (==), not equals, and builds a new renderer on each call.
	 * It is final, so subclasses cannot change which fields get the special renderers.
	 */
	public final TableCellRenderer getFieldRenderer(ActiveField field)
	{
		if (field == StandardActiveFields.statusFlags)
			return (TableCellRenderer)new StatusFlagsCellRenderer();
		if (field == StandardActiveFields.lastChange)
			return (TableCellRenderer)new LastWithChangeQuoteCellRenderer();
		return (TableCellRenderer)new DefaultQuoteCellRenderer();
	}

	/**
	 * Per-cell override that applies only to comment rows, which get a renderer bound to that
	 * row's provider. For every other row type it returns null.
	 */
	public TableCellRenderer getCellRenderer(QuotesRowDataProvider rowDataProvider, ActiveField field)
	{
		if (rowDataProvider instanceof CommentRowDataProvider)
			return (TableCellRenderer)new CommentCellRenderer((CommentRowDataProvider)rowDataProvider);
		return null;
	}

	/**
	 * No table-wide default renderer is supplied by this factory.
	 */
	public TableCellRenderer getDefaultRenderer()
	{
		return null;
	}

	/**
	 * No footer is provided, so this factory never supplies a footer controller.
	 */
	public FooterController getFooterController()
	{
		return null;
	}

	/**
	 * Builds a fresh editor on each call: a text field with a 2-pixel left inset and no other
	 * border.
	 */
	public final TableCellEditor getCellEditor()
	{
		LCTextField textField = new LCTextField();
		textField.setBorder(new EmptyBorder(0, 2, 0, 0));
		return new DefaultCellEditor(textField);
	}

	/**
	 * The cell menu passes the clicked row provider and its view indices, which enable the
	 * row-specific sections of buildContextMenu.
	 */
	public JPopupMenu getContextMenu(QuoteTable table, ActiveField column, QuotesRowDataProvider row, int rowIndex, int columnIndex)
	{
		return buildContextMenu(table, column, row, rowIndex, columnIndex);
	}

	public JPopupMenu getHeaderContextMenu(QuoteTable table, int columnIndex, ActiveField column)
	{
		// The header menu passes a null row and indices of -1. As a result, the indicator-clearing
		// and position-editing sections are skipped, and the sort submenu is left out because the
		// column index is negative.
		return buildContextMenu(table, column, null, -1, -1);
	}

	/**
	 * Hook run by the Clear Selection menu command right after the table clears its selection. It
	 * does nothing here, and subclasses may override it.
	 */
	public void onSelectionCleared()
	{
	}

	/**
	 * Builds the menu top to bottom: symbol actions, trade, indicator clearing, Columns, Save
	 * Heading, Insert, Delete, Edit, position editing, Sort, RTD/DDE export, then display
	 * properties. Every enabled state is computed once while the menu is built, so items reflect
	 * the selection at the moment the menu opened. Commands that read the table again when
	 * executed see the state at click time.
	 */
	private JPopupMenu buildContextMenu(final QuoteTable table, ActiveField field, final QuotesRowDataProvider rowProvider, final int row, final int col)
	{
		final boolean isDefaultSet;
		// Called before any selection or model state is read below.
		table.prepareContextMenu();
		QuoteTablePermissions p = table.getPermissions();
		QuoteTableProperties props = table.getQuoteTableProperties();
		LCPad pad = (table != null) ? (LCPad)GuiUtil.findAncestorOfClassOrSubclass(table, LCPad.class, true) : null;
		final LCPopupMenu menu = new LCPopupMenu(pad);
		final LCPadContainer parent = this.liveChartState.getLcPadContainer();
		final QuoteTableModel quotesModel = table.getQuotesModel();
		ActiveField[] activeFields = quotesModel.getFields();
		// A null name means no named set matches the current columns. Default is checked only in
		// that case and when the columns equal the default set exactly. If a named set also
		// matches, that set is checked and Default is not.
		String currentSetName = this.fieldSetUtil.findFieldSetName(activeFields);
		if (currentSetName == null && CommonUtils.arraysEqual(activeFields, getDefaultFieldSet().getActiveFields()))
		{
			isDefaultSet = true;
		}
		else
		{
			isDefaultSet = false;
		}
		// The symbol text covers the whole selection. selSymbolAsString is only the clicked row's
		// id, and only when that row is treated as a symbol. The symbol section appears if either
		// is non-empty.
		final String symbol = table.getSelectedSymbolsAsString();
		final String selSymbolAsString = (rowProvider != null && rowProvider.isTreatedAsSymbol()) ? rowProvider.getId() : null;
		if (!CommonUtils.isEmpty(symbol) || !CommonUtils.isEmpty(selSymbolAsString))
		{
			menu.populateSymbolMenuWithSymbols(getAllowedContextMenuPads(), symbol, selSymbolAsString, field);

		}
		menu.addSeparator();
		// The trade menu is shown by default. It is hidden only when a Monsoon factory exists, its
		// context reports "tradeaccountrequired" as true, and no account value is found. A missing
		// flag converts to false.
		boolean showTradeMenu = true;
		String accountSign = null;
		MonsoonFactory factory;
		if ((factory = parent.getMonsoonFactory()) != null)
		{
			String accountSelectionValue = factory.findValueInContext(table, "tradeaccountrequired");
			boolean selectionRequired = CommonUtils.toBoolean(accountSelectionValue, false);
			accountSign = factory.findValueInContext(table, "account");
			if (selectionRequired)
				showTradeMenu = (accountSign != null);
		}
		if (showTradeMenu)
		{
			// Either property may be null: the symbol when the clicked row is not treated as a
			// symbol, and the account when no factory or value exists.
			LCSessionProperties sessionProperties = new LCSessionProperties();
			sessionProperties.setProperty("symbol", selSymbolAsString);
			sessionProperties.setProperty("account", accountSign);
			menu.addTradeMenu(sessionProperties);
		}
		// Applies only to a clicked symbol-column cell while icons are shown. The separator at the
		// end of this block is added even when neither flag is set.
		if (rowProvider != null && field == StandardActiveFields.symbol && props.showIcons)
		{
			if (rowProvider.hasFlag(StandardActiveFields.fiftyTwoWeekHigh, ActiveFieldFlag.MAXIMUM_REACHED))
			{
				// Calls setFlag with the 52-week-high field and MAXIMUM_REACHED, then repaints the
				// whole table.
				Command clearHighIndicator = new Command()
				{
					public final void execute()
					{
						rowProvider.setFlag(StandardActiveFields.fiftyTwoWeekHigh, ActiveFieldFlag.MAXIMUM_REACHED);
						table.repaint();
					}
				};
				menu.addMenuItem(messages.format("common.clearxindicator", new Object[]
					{ StandardActiveFields.fiftyTwoWeekHigh.getDisplayName() }), null, -1, clearHighIndicator);
			}
			if (rowProvider.hasFlag(StandardActiveFields.fiftyTwoWeekLow, ActiveFieldFlag.MINIMUM_REACHED))
			{
				// Same as the high variant, except it also fires a row update for the clicked view
				// row before repainting.
				Command clearLowIndicator = new Command()
				{
					public final void execute()
					{
						rowProvider.setFlag(StandardActiveFields.fiftyTwoWeekLow, ActiveFieldFlag.MINIMUM_REACHED);
						quotesModel.fireTableRowsUpdated(row, row);
						table.repaint();
					}
				};
				menu.addMenuItem(messages.format("common.clearxindicator", new Object[]
					{ StandardActiveFields.fiftyTwoWeekLow.getDisplayName() }), null, -1, clearLowIndicator);
			}
			menu.addSeparator();
		}
		// Submenus are addressed later by this string key. "columns", "saveheadingas", "insert",
		// "delete", "edit", "sort", "rtd" and "dde" must match their addSubmenu keys exactly.
		menu.addSubmenu("columns", messages.getCommonText("heading"), null);
		// Reads the default set when the command runs, not when the menu is built, so a catalogue
		// change made in between is picked up.
		Command applyDefSet = new Command()
			{
				public final void execute()
				{
					table.setFields(DefaultQuoteFactory.this.getDefaultFieldSet().getActiveFields());
				}
			};
		menu.addSubmenuRadioItem("columns", messages.getCommonText("default"), null, -1, isDefaultSet, applyDefSet);

		menu.addSubmenuSeparator("columns");
		// getNamedFieldSets lists predefined sets before user-defined ones, so the first
		// numPredefinedSets entries get localised labels and the rest show raw names. For example,
		// with 3 predefined and 2 user sets, entries 0 to 2 are localised, a separator follows the
		// third, and entries 3 and 4 show their keys.
		int numSoFar = 0;
		int numPredefinedSets = this.fieldSetUtil.getPredefinedFieldSets().size();
		Map userDefinedFieldSets = this.fieldSetUtil.getUserDefinedFieldSets();
		int numUserDefinedSets = this.fieldSetUtil.getUserDefinedFieldSets().size();

		Map namedFieldSets = getNamedFieldSets();
		for (Map.Entry entry : (Set<Map.Entry>)namedFieldSets.entrySet())
		{
			String name = (String)entry.getKey();
			// Each command captures its own field array. An entry whose set returns null fields
			// does nothing when chosen.
			final ActiveField[] fields = ((FieldSet)entry.getValue()).getActiveFields();
			boolean isChecked = name.equals(currentSetName);
			Command applySet = new Command()
				{
					public final void execute()
					{
						if (fields != null)
						{
							table.setFields(fields);
						}
					}
				};
			menu.addSubmenuRadioItem("columns", (numSoFar < numPredefinedSets) ? messages.getText(this.fieldSetUtil.getI18Key(name)) : name, null, -1, isChecked, applySet);
			numSoFar++;
			if (numSoFar == numPredefinedSets && numUserDefinedSets > 0)
				menu.addSubmenuSeparator("columns");
		}

		Command customizeCommand = new Command()
			{
				public final void execute()
				{
					table.customizeColumns();
				}
			};
		menu.addSubmenuSeparator("columns");
		menu.addSubmenuItem("columns", messages.getCommonText("customize").concat("..."), null, -1, customizeCommand);

		// True when findMatchingFieldSet returns a set for the current model columns. Save Heading
		// As is disabled exactly when Save Changes is enabled, so only one of the two is active.
		boolean matchesPredefined = (this.fieldSetUtil.findMatchingFieldSet(quotesModel.createFieldSet(false), getDefaultFieldSet(), true, true) != null);
		JMenu saveQuotesAs = menu.addSubmenu("saveheadingas", messages.getText("comp.newquotes.savehas"), null);
		// One entry per user-defined set. Choosing it saves the current columns under that
		// existing key.
		for (Map.Entry entry : (Set<Map.Entry>)userDefinedFieldSets.entrySet())
		{
			final String key = (String)entry.getKey();
			Command saveAsCommand = new Command()
				{
					public final void execute()
					{
						table.saveFieldSetAs(key);
					}
				};
			menu.addSubmenuItem("saveheadingas", key, null, -1, saveAsCommand);
		}
		// The separator before New Heading appears only when at least one user set is listed.
		if (userDefinedFieldSets.size() > 0)
			menu.addSubmenuSeparator("saveheadingas");
		Command newHeadingCommand = new Command()
			{
				public final void execute()
				{
					table.saveNewFieldSet();
				}
			};
		menu.addSubmenuItem("saveheadingas", messages.getText("comp.newquotes.newh").concat("..."), null, -1, newHeadingCommand);
		saveQuotesAs.setEnabled(!matchesPredefined);

		// Save Changes is added only when the permissions allow it. When present, it is enabled
		// only if the current columns match a known set.
		if (p.canSaveHeadingChanges)
		{
			Command saveChangesCommand = new Command()
				{
					public final void execute()
					{
						table.saveFieldSetChanges(false);
					}
				};
			JMenuItem saveChangesItem = menu.addMenuItem(messages.getText("comp.newquotes.savehcw"), null, -1, saveChangesCommand);
			saveChangesItem.setEnabled(matchesPredefined);
		}
		menu.addSeparator();

		// Inserting above and below is allowed by default. Restrictions are consulted only once
		// the table properties are initialised: element 0 blocks inserting above and element 1
		// blocks inserting below.
		boolean singleRowSelected = table.isSingleQuoteRowSelected();
		boolean canInsertAbove = true;
		boolean canInsertBelow = true;
		boolean isInInsertRange = false;
		boolean hasSummaryRow = false;
		if (props.initialized)
		{
			boolean[] trueElements = table.getInsertRestrictions(row, col);
			canInsertAbove = !trueElements[0];
			canInsertBelow = !trueElements[1];
			isInInsertRange = table.isSelectedRowInInsertBlock();
		}
		// This editable-portfolio test (edit permission and a portfolio type that is not
		// read-only) also gates the editable Delete, Cut and Paste sections. Otherwise a reduced
		// column-only variant is offered.
		if (p.canEdit && !quotesModel.getPortfolio().getPortfolioType().isReadOnly())
		{
			final int lastSelRow = table.getLastSelectedRow();
			final int lastSelCol = table.getLastSelectedColumn();
			// In summary mode, marks the selection as being on or past the last quote row. For
			// example, with 10 quote rows, a last selected cell that maps to quote row 9 gives 9
			// <= 9, so both insert items are disabled.
			if (table.isSummaryMode() && quotesModel.getQuoteRowCount() - 1 <= quotesModel.getQuoteCoords(lastSelRow, lastSelCol).row)
			{
				hasSummaryRow = true;
			}
			menu.addSubmenu("insert", messages.getCommonText("insert"), null);
			Command emptyRowCommandAbove = new Command()
				{
					public final void execute()
					{
						// Reads the selected row and column when the command runs, so it inserts
						// above whatever is selected at click time.
						table.insertRow(null, table.getSelectedRow(), table.getSelectedColumn());
					}
				};
			JMenuItem item = menu.addSubmenuItem("insert", messages.getText("comp.newquotes.emptyra"), null, KeyEvent.VK_A, emptyRowCommandAbove);
			// No modifier, Shift and Ctrl, the same keys the
			// dispatcher handles.
			item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, 0));
			item.setEnabled((singleRowSelected && !hasSummaryRow && canInsertAbove));
			Command emptyRowCommandBelow = new Command()
				{
					public final void execute()
					{
						// Unlike the Above command, this uses the last selected row captured when
						// the menu was built. It does nothing when that row is the last row in
						// unwrapped summary mode.
						if (!quotesModel.isLastRowInSummaryUnwrappedMode(lastSelRow))
							table.insertRow(null, lastSelRow + 1, table.getSelectedColumn());
					}
				};
			item = menu.addSubmenuItem("insert", messages.getText("comp.newquotes.emptyrb"), null, KeyEvent.VK_B, emptyRowCommandBelow);
			item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, InputEvent.SHIFT_MASK));
			// Outside summary mode, inserting below the table's last row is blocked. For example,
			// with 5 rows and a last selected row of 4, getRowCount() equals 4 + 1, so the item is
			// disabled. In unwrapped summary mode, a last selected row equal to getRowsPerColumn()
			// is also blocked.
			item.setEnabled(singleRowSelected && (table.isSummaryMode() || quotesModel.getRowCount() != lastSelRow + 1) && !hasSummaryRow && (!table.isSummaryUnwrappedMode() || lastSelRow != quotesModel.getRowsPerColumn()) && canInsertBelow);
			Command insertColsCommand = new Command()
				{
					public final void execute()
					{
						table.insertColumns();
					}
				};
			item = menu.addSubmenuItem("insert", messages.getText("comp.newquotes.colcols"), null, KeyEvent.VK_C, insertColsCommand);
			item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, InputEvent.CTRL_MASK));
		}
		else
		{
			// Non-editable tables still offer Insert Columns, but as a top-level item rather than
			// inside an Insert submenu.
			Command insertColsCommand = new Command()
				{
					public final void execute()
					{
						table.insertColumns();
					}
				};
			JMenuItem item = menu.addMenuItem(messages.getText("comp.newquotes.insertcolcols"), null, KeyEvent.VK_C, insertColsCommand);
			item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, InputEvent.CTRL_MASK));
		}
		final boolean anySel = table.isAnyCellSelected();
		boolean hasSymbol = (table.getSymbolArray()).length > 0;
		final boolean symbolColSelected = table.isSymbolColumnSelected();
		boolean onlySymbolColSelected = table.isOnlySymbolColumnSelected();
		final boolean fixedColSelected = table.isFixedColumnSelected();
		boolean symInfo = false;
		boolean rowSelected = false;
		// rowSelected becomes true at the first selected quote row whose model column 0 holds a
		// non-empty value. symInfo additionally requires the symbol column to be part of the
		// selection.
		int[] selRows = table.getSelectedQuoteRows();
		for (int i = 0; i < selRows.length; i++)
		{
			int selRow = selRows[i];
			Object symbolValue = quotesModel.getValueAt(selRow, 0);
			if (!CommonUtils.isEmpty(symbolValue))
			{
				rowSelected = true;
				break;
			}
		}
		if (symbolColSelected)
		{
			symInfo = rowSelected;
		}
		if (p.canEdit && !quotesModel.getPortfolio().getPortfolioType().isReadOnly())
		{
			// The whole Delete submenu is disabled when nothing is selected, whatever the state of
			// its items.
			JMenu deleteRelatedMenu = menu.addSubmenu("delete", messages.getCommonText("delete"), null);
			deleteRelatedMenu.setEnabled(anySel);
			Command deleteSymbolsCommand = new Command()
				{
					public final void execute()
					{
						table.clearRows(table.getSelectedQuoteRows());
					}
				};
			JMenuItem item = menu.addSubmenuItem("delete", messages.getText("comp.newquotes.selrc"), null, -1, deleteSymbolsCommand);
			// The accelerators mirror the Delete, Shift+Delete and Ctrl+Delete
			// handling in the key dispatcher.
			item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
			// Clearing and deleting rows both require that only the symbol column is selected and
			// that the selected row is outside an insert block.
			item.setEnabled(onlySymbolColSelected && !isInInsertRange);
			Command deleteRowsCommand = new Command()
				{
					public final void execute()
					{
						table.deleteRows(table.getSelectedQuoteRows());
					}
				};
			item = menu.addSubmenuItem("delete", messages.getText("comp.newquotes.selrows"), null, -1, deleteRowsCommand);
			item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, InputEvent.SHIFT_MASK));
			item.setEnabled(onlySymbolColSelected && !isInInsertRange);
			Command deleteAllRowsCommand = new Command()
				{
					public final void execute()
					{
						table.deleteAllEmptyRows();
					}
				};
			// Always enabled, subject only to the submenu's own enabled state.
			item = menu.addSubmenuItem("delete", messages.getText("comp.newquotes.aller"), null, -1, deleteAllRowsCommand);
			Command deleteColsCommand = new Command()
				{
					public final void execute()
					{
						table.deleteSelectedColumns();
					}
				};
			item = menu.addSubmenuItem("delete", messages.getText("comp.newquotes.selcols"), null, -1, deleteColsCommand);
			item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, InputEvent.CTRL_MASK));
			item.setEnabled(!fixedColSelected);
		}
		else
		{
			// In the non-editable variant, plain Delete is the accelerator for deleting columns,
			// matching the dispatcher's handling of Delete when editing is not allowed.
			Command deleteColsCommand = new Command()
				{
					public final void execute()
					{
						table.deleteSelectedColumns();
					}
				};
			JMenuItem item = menu.addMenuItem(messages.getText("comp.newquotes.deleteselcols"), null, -1, deleteColsCommand);
			item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
			item.setEnabled((!fixedColSelected && anySel));
		}
		// The Edit submenu is disabled without a selection, even though Select All inside it needs
		// none.
		JMenu editMenu = menu.addSubmenu("edit", messages.getCommonText("edit"), null);
		editMenu.setEnabled(anySel);
		if (p.canEdit && !quotesModel.getPortfolio().getPortfolioType().isReadOnly())
		{
			Command cutCommand = new Command()
				{
					public final void execute()
					{
						table.cutSelectedSymbols();
					}
				};
			JMenuItem item = menu.addSubmenuItem("edit", messages.getText("comp.newquotes.cutsels"), null, -1, cutCommand);
			item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, InputEvent.CTRL_MASK));
			item.setEnabled(symInfo && !isInInsertRange);
		}
		Command copySymbolsCommand = new Command()
			{
				public final void execute()
				{
					table.copySelectedSymbols();
				}
			};
		// Copying symbols needs the symbol column in the selection and at least one selected row
		// with a symbol.
		JMenuItem cutSymbolsItem = menu.addSubmenuItem("edit", messages.getText("comp.newquotes.cpsels"), null, -1, copySymbolsCommand);
		cutSymbolsItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK));
		cutSymbolsItem.setEnabled(symInfo);
		Command copyTextCommand = new Command()
			{
				public final void execute()
				{
					table.copySelectedCellText();
				}
			};
		JMenuItem copyDisplayedTextItem = menu.addSubmenuItem("edit", messages.getText("comp.newquotes.cpselctxt"), null, -1, copyTextCommand);
		// Copying displayed text also requires that the selected rows are not all empty.
		copyDisplayedTextItem.setEnabled(anySel && !table.isSelectedRowsEmpty());
		if (p.canEdit && !quotesModel.getPortfolio().getPortfolioType().isReadOnly())
		{
			boolean containsSymbolOnly = false;
			// Probes the system clipboard when the menu is built. Paste is enabled only if it
			// holds a non-empty string, which is not checked to be a symbol. Any exception while
			// reading it leaves Paste disabled.
			Clipboard cb = Toolkit.getDefaultToolkit().getSystemClipboard();
			try
			{
				if (cb.isDataFlavorAvailable(DataFlavor.stringFlavor))
				{
					String string = (String)cb.getContents(this)
							.getTransferData(DataFlavor.stringFlavor);
					containsSymbolOnly = !CommonUtils.isEmpty(string);
				}
			}
			catch (Exception exception)
			{
			}
			Command pasteCommand = new Command()
				{
					public final void execute()
					{
						table.pasteSymbols();
					}
				};
			JMenuItem pasteSymbolsItem = menu.addSubmenuItem("edit", messages.getText("comp.newquotes.psyms"), null, -1, pasteCommand);
			pasteSymbolsItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, InputEvent.CTRL_MASK));
			pasteSymbolsItem.setEnabled(onlySymbolColSelected && containsSymbolOnly && !isInInsertRange);
		}
		menu.addSubmenuSeparator("edit");
		Command selectAllCommand = new Command()
			{
				public final void execute()
				{
					table.selectAll();
				}
			};
		JMenuItem selectAllItem = menu.addSubmenuItem("edit", messages.getCommonText("selectall"), null, KeyEvent.VK_A, selectAllCommand);
		selectAllItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.CTRL_MASK));
		Command clearSelCommand = new Command()
			{
				public final void execute()
				{
					table.clearSelection();
					DefaultQuoteFactory.this.onSelectionCleared();
				}
			};
		JMenuItem clearSelItem = menu.addSubmenuItem("edit", messages.getCommonText("clearselection"), null, KeyEvent.VK_S, clearSelCommand);
		clearSelItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0));
		menu.addSubmenuSeparator("edit");
		final int selectedColumn = table.getSelectedColumn();
		String columnName = quotesModel.getColumnName(selectedColumn);
		// Best Fit for a single column is offered only when a column is selected and that column
		// has a non-empty name, which is shown in the label.
		if (selectedColumn >= 0 && !CommonUtils.isEmpty(columnName))
		{
			Command bestFitCommand = new Command()
				{
					public final void execute()
					{
						table.bestFitColumn(selectedColumn);
					}
				};
			JMenuItem bestFitItem = menu.addSubmenuItem("edit", messages.formatCommon("bestfitcolumn", new Object[]
				{ columnName }), null, -1, bestFitCommand);
			bestFitItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_B, InputEvent.CTRL_MASK));
		}
		Command bestFitAllCommand = new Command()
			{
				public final void execute()
				{
					table.bestFitAllColumns();
				}
			};
		JMenuItem bestFitAllItem = menu.addSubmenuItem("edit", messages.getCommonText("bestfitallcolumns"), null, -1, bestFitAllCommand);
		bestFitAllItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_B, InputEvent.CTRL_MASK | InputEvent.SHIFT_MASK));
		menu.addSeparator();
		IPortfolio portfolio = quotesModel.getPortfolio();
		// Position editing requires a portfolio that is null or allows positions, a clicked symbol
		// row, edit and portfolio permissions, and a portfolio type that is not read-only.
		if ((portfolio == null || portfolio.allowsPositions()) &&
			rowProvider instanceof SymbolRowDataProvider && p.canEdit && p.portfolioEnabled && !quotesModel.getPortfolio().getPortfolioType().isReadOnly())
		{

			// Converts the clicked view cell to a quote index. Both the position lookup and the
			// command use that index, not the view row.
			final int viewIndex = quotesModel.getQuoteCoords(row, col).row;
			IPortfolioPosition position = quotesModel.getPortfolioPosition(viewIndex);
			if (position != null)
			{
				Command editPositionCommand = new Command()
					{
						public final void execute()
						{
							table.editPosition(viewIndex);
						}
					};
				menu.addActionMenuItem(ActionInfo.QUOTES_EDITPOS, editPositionCommand);
				menu.addSeparator();
			}
		}
		if (p.canSort)
		{
			String columnName2 = quotesModel.getColumnName(col);
			// Sorting requires a real column and a non-blank column name. Both sort commands pass
			// true as the third argument and differ only in the ascending flag.
			if (col >= 0 && columnName2 != null && !"".equals(columnName2.trim()))
			{
				menu.addSubmenu("sort", messages.getCommonText("sort"), null);

				Command sortByAscCommand = new Command()
					{
						public final void execute()
						{
							table.sortByColumn(col, true, true);
						}
					};
				menu.addSubmenuItem("sort", messages.getText("comp.newquotes.ascby").concat(" ") + columnName2, null, -1, sortByAscCommand);
				Command sortDescCommand = new Command()
					{
						public final void execute()
						{
							table.sortByColumn(col, false, true);
						}
					};
				menu.addSubmenuItem("sort", messages.getText("comp.newquotes.descby").concat(" ") + columnName2, null, -1, sortDescCommand);
			}
		}
		menu.addSeparator();
		// Tracks whether an RTD or DDE submenu was added, so the separator after them appears only
		// when one was.
		boolean externalActionAdded = false;
		final RTDManager rtdManager = RTDManager.getInstance();
		// RTD needs the PERMISSION_RTD parameter (false when absent), export permission and a
		// manager instance.
		if (this.liveChartState.getBooleanParameterOrDefault("PERMISSION_RTD", false) && p.canExport && rtdManager != null)
		{
			externalActionAdded = true;
			menu.addSubmenu("rtd", messages.getCommonText("rtd"), null);
			LCSessionProperties defaults = parent.getDefaultSessionProperties();

			// The help page comes from the session property "rtd.url", with a built-in fallback
			// when the property is not set.
			final String url = defaults.getProperty("rtd.url", "http://support.example/article.asp?article=4259&p=67");
			Command launchUrlCommand = new Command()
				{
					public final void execute()
					{
						parent.openIndependentBrowserWindow(LCUtil.buildUrl(url, null), "width=850,height=600,location=no,menubar=no,resizable=yes,scrollbars=yes,status=no,titlebar=yes,toolbar=yes");
					}
				};
			// Both versions default to 0. With a started, compatible server, an upgrade link
			// appears only when the server is older than the available version, followed by the
			// four copy items. Otherwise the submenu offers only the configuration link.
			int minVersion = defaults.getInt("rtd.minversion", 0);
			int availableVersion = defaults.getInt("rtd.availableversion", 0);
			if (rtdManager.isRTDServerStarted() && rtdManager.isCompatible(minVersion))
			{
				if (rtdManager.isOlderThan(availableVersion))
				{
					menu.addSubmenuItem("rtd", defaults.getProperty("rtd.upgradename", messages.getCommonText("rtd.ua")), null, -1, launchUrlCommand);
					menu.addSubmenuSeparator("rtd");
				}

				// The four copy variants differ in their inputs: all symbols with all fields,
				// selected symbols with all fields, and selected symbols with selected fields
				// twice. Only copySelectedCellsCommand passes false as the last argument.
				Command rtdCopyAllSymbolsCommand = new Command()
					{
						public final void execute()
						{
							String[] symbols = table.getSymbolArray();
							ActiveField[] fields = table.getAllFields();
							rtdManager.copyFormulasToClipboard(symbols, fields, true);
						}
					};
				JMenuItem subItem = menu.addSubmenuItem("rtd", messages.getText("comp.newquotes.allsyms"), null, -1, rtdCopyAllSymbolsCommand);
				subItem.setEnabled(hasSymbol);
				Command rtdCopySelectedSymbolsCommand = new Command()
					{
						public final void execute()
						{
							String[] symbols = table.getSelectedSymbolArray();
							ActiveField[] fields = table.getAllFields();
							rtdManager.copyFormulasToClipboard(symbols, fields, true);
						}
					};
				subItem = menu.addSubmenuItem("rtd", messages.getText("comp.newquotes.selrows"), null, -1, rtdCopySelectedSymbolsCommand);
				subItem.setEnabled((anySel && rowSelected));

				Command copySelectedCellsCommand = new Command()
					{
						public final void execute()
						{
							String[] symbols = table.getSelectedSymbolArray();
							ActiveField[] fields = table.getSelectedFields();
							rtdManager.copyFormulasToClipboard(symbols, fields, false);
						}
					};
				subItem = menu.addSubmenuItem("rtd", messages.getCommonText("selcells"), null, -1, copySelectedCellsCommand);
				subItem.setEnabled((anySel && rowSelected));
				Command copySelectedCellsAndHeaderCommand = new Command()
					{
						public final void execute()
						{
							String[] symbols = table.getSelectedSymbolArray();
							ActiveField[] fields = table.getSelectedFields();
							rtdManager.copyFormulasToClipboard(symbols, fields, true);
						}
					};
				subItem = menu.addSubmenuItem("rtd", messages.getCommonText("selcellswh"), null, -1, copySelectedCellsAndHeaderCommand);
				subItem.setEnabled((anySel && rowSelected));
			}
			else
			{
				menu.addSubmenuItem("rtd", defaults.getProperty("rtd.name", messages.getCommonText("rtd.conf")), null, -1, launchUrlCommand);
			}
		}
		DDEManager ddeManager = DDEManager.getInstance();
		// DDE follows the RTD pattern with the PERMISSION_DDE parameter, but copies through a
		// static method and offers only the all-symbols and selected-symbols items.
		if (this.liveChartState.getBooleanParameterOrDefault("PERMISSION_DDE", false) && p.canExport && ddeManager != null)
		{
			externalActionAdded = true;
			menu.addSubmenu("dde", messages.getCommonText("dde"), null);

			Command ddeCopyAllSymbolsCommand = new Command()
				{
					public final void execute()
					{
						DDEManager.copyToClipboard(table.getSymbolArray(), table.getAllFields());
					}
				};
			JMenuItem subItem = menu.addSubmenuItem("dde", messages.getText("comp.newquotes.allsyms"), null, -1, ddeCopyAllSymbolsCommand);
			subItem.setEnabled(hasSymbol);

			Command ddeCopySelectedSymbolsCommand = new Command()
				{
					public final void execute()
					{
						DDEManager.copyToClipboard(table.getSelectedSymbolArray(), table.getAllFields());
					}
				};
			subItem = menu.addSubmenuItem("dde", messages.getText("comp.newquotes.selsynms"), null, -1, ddeCopySelectedSymbolsCommand);
			subItem.setEnabled((anySel && rowSelected));
		}
		if (externalActionAdded)
			menu.addSeparator();
		// Looks up the enclosing pad again for the display-properties section.
		pad = (LCPad)GuiUtil.findAncestorOfClassOrSubclass(table, LCPad.class, true);
		menu.addDisplayPropsMenu(pad);
		return menu;
	}

	/**
	 * In summary mode, quote columns repeat in blocks of getQuoteColumnCount() across the view. A
	 * comment row covers its whole block. For example, with qc = 4, a comment cell at column 0
	 * spans 4, and a click at column 5 resolves to span start (5 / 4) * 4 = 4.
	 */
	public final SpanCellInfoProvider getSpanCellInfoProvider(final QuoteTable table)
	{
		final QuoteTableModel model = table.getQuotesModel();
		return new SpanCellInfoProvider()
			{
				public final int getColumnSpan(int rowIndex, int columnIndex)
				{
					// The extra row at index getRowsPerColumn() in unwrapped summary mode never
					// spans, and it starts at its own column.
					if (table.isSummaryUnwrappedMode() && rowIndex == model.getRowsPerColumn())
						return 1;
					QuotesRowDataProvider dataProvider = model.getDataProvider(model.getQuoteCoords(rowIndex, columnIndex).row);
					int qc = model.getQuoteColumnCount();
					int sc = columnIndex % qc;
					// comment rows span every column of their quote block
					if (sc == 0 && dataProvider instanceof CommentRowDataProvider)
						return qc;
					return 1;
				}

				public final int getSpanStartColumn(int rowIndex, int columnIndex)
				{
					if (table.isSummaryUnwrappedMode() && rowIndex == model.getRowsPerColumn())
						return columnIndex;
					QuotesRowDataProvider dataProvider = model.getDataProvider(model.getQuoteCoords(rowIndex, columnIndex).row);
					if (dataProvider instanceof CommentRowDataProvider)
					{
						int qc = model.getQuoteColumnCount();
						int steps = columnIndex / qc;
						return steps * qc;
					}
					return columnIndex;
				}
			};
	}

	/**
	 * Returns the fields that can be added as columns: every available field, plus the portfolio
	 * fields when the portfolio is enabled, minus symbol. List.remove drops only the first symbol
	 * entry.
	 */
	public Collection getRowFields(QuoteTable table)
	{
		List list = new ArrayList(Arrays.asList(StandardActiveFields.getAvailableFields()));
		if ((table.getPermissions()).portfolioEnabled)
			list.addAll(Arrays.asList(StandardActiveFields.getPortfolioFields()));
		list.remove(StandardActiveFields.symbol);
		return list;
	}

	public FieldSet getDefaultFieldSet()
	{
		return this.fieldSetUtil.getDefaultFieldSet();
	}

	public FieldSet getSummaryFieldSet()
	{
		return this.fieldSetUtil.getSummaryFieldSet();
	}

	/**
	 * Builds a new map on each call, with predefined sets inserted before user-defined ones. A
	 * user set whose name equals a predefined name replaces that value but keeps the predefined
	 * position.
	 */
	public Map getNamedFieldSets()
	{
		Map map = new LinkedHashMap();
		map.putAll(this.fieldSetUtil.getPredefinedFieldSets());
		map.putAll(this.fieldSetUtil.getUserDefinedFieldSets());
		return map;
	}

	/**
	 * Returns null. buildContextMenu passes it straight into populateSymbolMenuWithSymbols.
	 */
	public Set getAllowedContextMenuPads()
	{
		return null;
	}

	/**
	 * Returning true consumes the event, so AWT stops dispatching it further, while false lets
	 * normal handling continue. The dispatcher acts only while the table or its header has focus.
	 */
	public final KeyEventDispatcher getKeyEventDispatcher(final QuoteTable table)
	{
		return new KeyEventDispatcher()
			{
				public final boolean dispatchKeyEvent(KeyEvent event)
				{
					// Typed and released events pass through untouched.
					if (event.getID() != KeyEvent.KEY_PRESSED)
						return false;
					JTableHeader tableHeader = table.getTableHeader();
					if (!table.hasFocus() && (tableHeader == null || !tableHeader.hasFocus()))
						return false;
					int keyCode = event.getKeyCode();
					QuoteTableModel model = table.getQuotesModel();
					switch (keyCode)
					{
					case KeyEvent.VK_B:
						// Ctrl+B fits the selected column and Ctrl+Shift+B fits all columns.
						// Combinations that include Alt pass through.
						if (event.isControlDown() && !event.isAltDown())
						{
							if (event.isShiftDown())
								table.bestFitAllColumns();
							else
							{
								int col = table.getSelectedColumn();
								if (col >= 0)
									table.bestFitColumn(col);
							}
							return true;
						}
						return false;
					case KeyEvent.VK_ENTER:
						// Ctrl+Enter edits the position when the portfolio is enabled and the
						// selection maps to a quote index of 0 or more. In that case the summary
						// navigation below is never tried, even when no index is found.
						if (event.isControlDown() && table.getPermissions().portfolioEnabled)
						{
							int mi = model.getQuoteCoords(table.getSelectedRow(), table.getSelectedColumn()).row;
							if (mi >= 0)
							{
								table.editPosition(mi);
								return true;
							}
						}
						else if (table.isSummaryMode())
						{
							// In summary mode, plain Enter on the last row of a block jumps to the
							// first row of the next block. For example, with 10 rows and 3 quote
							// columns, Enter at row 9, column 1 selects (0, 4) if the table has
							// more than 4 columns. While editing, it instead selects (9, 3) and
							// returns false.
							if (!event.isShiftDown())
							{
								if ((table.getSelectedRow() + 1) % model.getRowCount() == 0)
								{
									int x = table.getSelectedColumn() + model.getQuoteColumnCount();
									if (x < model.getColumnCount())
									{
										if (table.isEditing())
										{
											table.selectCell(model.getRowCount() - 1, x - 1, true);
											return false;
										}
										table.selectCell(0, x, true);
										return true;
									}
								}
							}
							else
							{
								// Shift+Enter mirrors this: at row 0 it jumps to the last row of
								// the previous block, or while editing selects (0, x + 1) and
								// returns false.
								int nRows = model.getRowCount();
								if (table.getSelectedRow() % nRows == 0)
								{
									int x = table.getSelectedColumn() - model.getQuoteColumnCount();
									if (x >= 0)
									{
										if (table.isEditing())
										{
											table.selectCell(0, x + 1, true);
											return false;
										}
										table.selectCell(nRows - 1, x, true);
										return true;
									}
								}
							}
						}
						return false;
					case KeyEvent.VK_UP:
						// Up at the top of a summary block wraps to the last row of the previous
						// block. !isShiftDown() is passed as the third argument.
						if (table.isSummaryMode())
						{
							int nRows = model.getRowCount();
							if (table.getSelectedRow() % nRows == 0)
							{
								int x = table.getSelectedColumn() - model.getQuoteColumnCount();
								if (x >= 0)
								{
									table.selectCell(nRows - 1, x, !event.isShiftDown());
									return true;
								}
							}
						}
						return false;
					case KeyEvent.VK_DOWN:
						// Down at the bottom of a summary block wraps to the first row of the next
						// block, as long as that block exists.
						if (table.isSummaryMode() &&
							(table.getSelectedRow() + 1) % model.getRowCount() == 0)
						{
							int x = table.getSelectedColumn() + model.getQuoteColumnCount();
							if (x < model.getColumnCount())
							{
								table.selectCell(0, x, !event.isShiftDown());
								return true;
							}
						}
						return false;
					case KeyEvent.VK_DELETE:
						// Every path through the Delete case consumes the key, including when
						// nothing is selected or nothing is done.
						if (!table.isAnyCellSelected())
							return true;
						if (tableHeader != null && tableHeader.hasFocus())
						{
							if (!table.isFixedColumnSelected())
							{
								table.deleteSelectedColumns();
								return true;
							}
						}
						else
						{
							QuoteTablePermissions permissions = table.getPermissions();
							QuoteTableModel quotesModel = table.getQuotesModel();
							// Without edit rights, Delete can only remove non-fixed columns,
							// matching the non-editable menu variant.
							if (!permissions.canEdit || quotesModel.getPortfolio().getPortfolioType().isReadOnly())
							{
								if (!table.isFixedColumnSelected())
								{
									table.deleteSelectedColumns();
									return true;
								}
								return true;
							}
							if (table.isOnlySymbolColumnSelected())
							{
								// Shift forces row deletion. Otherwise rows are deleted only when
								// every selected row's column 0 is null, and are cleared if any
								// holds a value. An empty string counts as a value here, unlike
								// the menu's isEmpty test.
								boolean symbolDeleteEnabled = event.isShiftDown();
								if (!symbolDeleteEnabled)
								{
									// rows are deleted outright only when all selected rows are empty
									symbolDeleteEnabled = true;
									int[] selectedRows = table.getSelectedQuoteRows();
									for (int i = 0; i < selectedRows.length; i++)
									{
										int selRow = selectedRows[i];
										Object value = table.getValueAt(selRow, 0);
										if (value != null)
										{
											symbolDeleteEnabled = false;
											break;
										}
									}
								}
								if (symbolDeleteEnabled)
								{
									table.deleteRows(table.getSelectedQuoteRows());
									return true;
								}
								table.clearRows(table.getSelectedQuoteRows());
								return true;
							}
							// Ctrl+Delete removes columns when no fixed column is selected and the
							// selection is not limited to the symbol column.
							if (event.isControlDown() && !table.isFixedColumnSelected())
							{
								table.deleteSelectedColumns();
								return true;
							}
						}
						return true;
					case KeyEvent.VK_INSERT:
						// Ctrl+Insert adds columns. Shift+Insert inserts below the last selected
						// row unless it is the last row in unwrapped summary mode, and plain
						// Insert inserts at the selected row. Insert is consumed even when no
						// single row is selected.
						if (event.isControlDown())
						{
							table.insertColumns();
							return true;
						}
						boolean singleRowSelected = table.isSingleQuoteRowSelected();
						if (singleRowSelected)
						{
							if (event.isShiftDown())
							{
								int lastSelRow = table.getLastSelectedRow();
								if (!model.isLastRowInSummaryUnwrappedMode(lastSelRow))
									table.insertRow(null, lastSelRow + 1, table.getSelectedColumn());
							}
							else
							{
								table.insertRow(null, table.getSelectedRow(), table.getSelectedColumn());
							}

							return true;
						}
						return true;
					case KeyEvent.VK_C:
						// Ctrl+C, Ctrl+V and Ctrl+X call the same table methods as the Edit
						// submenu items. Without Ctrl, these letters pass through to normal
						// typing.
						if (event.isControlDown())
						{
							table.copySelectedSymbols();
							return true;
						}
						return false;
					case KeyEvent.VK_V:
						if (event.isControlDown())
						{
							table.pasteSymbols();
							return true;
						}
						return false;
					case KeyEvent.VK_X:
						if (event.isControlDown())
						{
							table.cutSelectedSymbols();
							return true;
						}
						return false;
					}
					// Keys not listed above pass through unhandled.
					return false;
				}
			};
	}

	/**
	 * Only providers created after this call receive the new settings. Existing rows keep whatever
	 * settings they were given.
	 */
	public void setBlackScholesSettings(BlackScholesSettings blackScholesSettings)
	{
		this.blackScholesSettings = blackScholesSettings;
	}

	public ActiveField[] getFixedFields()
	{
		return this.fixedFields;
	}

	/**
	 * Stores the given array reference as is, and getFixedFields returns that same reference.
	 */
	public void setFixedFields(ActiveField[] fixedFields)
	{
		this.fixedFields = fixedFields;
	}

	public FieldSetUtil getFieldSetUtil()
	{
		return this.fieldSetUtil;
	}

	/**
	 * The replacement catalogue is used by later getDefaultFieldSet, getNamedFieldSets and menu
	 * builds. Menus already built keep the sets they captured.
	 */
	public void setFieldSetUtil(FieldSetUtil fieldSetUtil)
	{
		this.fieldSetUtil = fieldSetUtil;
	}
}
