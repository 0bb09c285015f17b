/*
 * Builds the waterfall view: a WaterfallTable backed by a WaterfallTableModel inside a scroll
 * pane. One shared mouse listener opens a context menu from the table, its header or the viewport.
 * The menu covers column selection, default columns, clearing the selection, symbol actions for
 * the clicked trade, the filter and block-trade toggles, pad items, print, defaults and display
 * properties. Both column commands save the first selected row index and restore it after the
 * model changes. applyProperties pushes grid, row height and background settings to the table, and
 * scrollByRows moves the viewport by whole rows.
 */
package com.lanvofen.livecharts.waterfall;

import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.waterfall.TradeTick;
import com.lanvofen.livecharts.common.LCPopupMenu;
import com.lanvofen.livecharts.common.LCScrollPane;
import com.lanvofen.livecharts.dialogs.ColumnSelectionDialog;
import com.lanvofen.livecharts.runtime.actions.ActionInfo;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.util.Command;
import com.lanvofen.util.i18n.LanguageManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Arrays;
import java.util.Collection;
import java.util.Set;

import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JViewport;

public final class WaterfallPanel extends JPanel
{
	private static final LanguageManager languageManager = LanguageManager.getInstance();

	private WaterfallPad pad;
	private WaterfallProperties properties;

	private LCScrollPane scrollPane;
	private JViewport viewport;

	/**
	 * The actual table.
	 */
	private WaterfallTable table;

	/**
	 * Table model containing data.
	 */
	private WaterfallTableModel tableModel;

	private MouseListener popupListener;

	/**
	 * Creates a new instance of WaterfallPanel
	 */
	public WaterfallPanel( final WaterfallPad pad, final WaterfallProperties properties )
	{
		this.pad = pad;
		this.properties = properties;

		setLayout( new BorderLayout( 0, 0 ) );
		// The model is created with this panel and must exist before the table, which is built
		// from both the pad and the model.
		tableModel = new WaterfallTableModel( this );
		table = new WaterfallTable( pad, tableModel );

		scrollPane = new LCScrollPane( table );
		add( scrollPane, BorderLayout.CENTER );

		popupListener = new MouseAdapter()
		{
			public final void mouseReleased( final MouseEvent e )
			{
				// A right-button release also opens the menu, which covers platforms that report
				// the popup trigger on press instead of release.
				if ( e.isPopupTrigger() || (e.getButton() == MouseEvent.BUTTON3) )
				{
					final Object src = e.getSource();
					if ( !(src instanceof Component) )
					{
						e.consume();
						return;
					}
	
					WaterfallField field = null;
					TradeTick trade = null;

					// Only clicks on the table body select a row and pick a trade and field.
					// Header and viewport clicks leave both null, so the symbol menu is left out.
					if ( src == table )
					{
						final Point pt = e.getPoint();
						final int row = table.rowAtPoint( pt );
						table.setRowSelectionInterval( row, row );
						final int col = table.columnAtPoint( pt );
						if ( col >= 0 )
						{
							trade = tableModel.getTick( row );
							// The field is picked only when the model returns a tick for the row.
							// Otherwise trade and field both stay null.
							if ( trade != null )
								field = tableModel.getField( col );
						}
					}

					final LCPopupMenu popup = new LCPopupMenu();
					final Command columnsCommand = new Command()
					{
						public final void execute()
						{
							final ColumnSelectionDialog dialog = new ColumnSelectionDialog( 
									languageManager.getText( "comp.waterfall.columnselection" ),
									Arrays.asList( WaterfallTableModel.allFields ),
									tableModel.getActiveFields() );
							final Collection selectedFields = 
									dialog.showAndGetSelection( WaterfallPanel.this );
							// A null result or an empty selection leaves the columns unchanged.
							if ( selectedFields != null && selectedFields.size() > 0 )
							{
								// The first selected row is read before the columns change so it
								// can be selected again afterwards.
								final int selectedRow = table.getSelectionModel().getMinSelectionIndex();
								tableModel.setActiveFields( selectedFields );
								table.refreshHeaderAligns();
								if ( selectedRow != -1 )
								{
									table.getSelectionModel().setSelectionInterval( 
											selectedRow, selectedRow );
								}
							}
						}
					};
					popup.addMenuItem( languageManager.getText( "common.columns" ) + "...", 
							null, -1, columnsCommand );

					final Command defaultsCommand = new Command()
					{
						public final void execute()
						{
							final int selectedRow = table.getSelectionModel().getMinSelectionIndex();
							tableModel.setFields( null );
							// Refreshes header alignment and restores the saved row selection, the
							// same way the column command does.
							table.refreshHeaderAligns();
							if ( selectedRow != -1 )
							{
								table.getSelectionModel().setSelectionInterval( 
										selectedRow, selectedRow );
							}
						}
					};
					popup.addMenuItem( languageManager.getText( "common.defcolumns" ), 
							null, -1, defaultsCommand );
					popup.addSeparator();

					final Command selectExchangesCommand = new Command()
					{
						public final void execute()
						{
							table.getSelectionModel().clearSelection();
						}
					};
					final JMenuItem selectExchangesItem = popup.addMenuItem(
							languageManager.getText( "common.clearselection" ) + "...", 
							null, -1, selectExchangesCommand );
					// This reads the selection after the right-click may have changed it. The item
					// is enabled only when a row is selected and the first selected row is not an
					// info row.
					final int selectedRow = table.getSelectionModel().getMinSelectionIndex();
					selectExchangesItem.setEnabled( selectedRow != -1 && !tableModel.isInfoRow( selectedRow ) );

					popup.addSeparator();

					if ( trade != null )
					{
						popup.populateSymbolMenu(
								(Set)null, trade.getSymbol(), (ActiveField)null );
						popup.addSeparator();
					}

					popup.addActionCheckboxMenuItem(
							ActionInfo.WATERFALL_SHOWFILTER,
							pad.isFilterVisible(), 
							pad.getAction( ActionInfo.WATERFALL_SHOWFILTER ) );
					popup.addActionCheckboxMenuItem(
							ActionInfo.WATERFALL_BLOCKTRADE,
							pad.isBlockTrades(), 
							pad.getAction( ActionInfo.WATERFALL_BLOCKTRADE ) );
					popup.addSeparator();

					// The pad adds its own items. It receives the clicked field and trade, either
					// of which may be null.
					pad.addContextMenuItems( popup, field, trade );
					popup.addSeparator();

					popup.addPrintMenu( pad );
					popup.addDefaultsMenu( pad );
					popup.addSeparator();
					popup.addDisplayPropsMenu( pad );

					popup.show( (Component)src, e.getX(), e.getY() );
					e.consume();
				}
			}
		};
		// The same listener is attached to the table, its header and the viewport, so a
		// right-click anywhere in the view opens the menu.
		table.addMouseListener( popupListener );
		table.getTableHeader().addMouseListener( popupListener );
		viewport = scrollPane.getViewport();
		viewport.addMouseListener( popupListener );
	}

	public final WaterfallTableModel getTableModel() 
	{
		return tableModel;
	}

	/**
	 * Scrolls only when the vertical scroll bar is visible and the view is not already at the top,
	 * so from y=0 nothing moves even for a positive delta. For example, with 16-pixel rows at
	 * y=160, a delta of -2 moves to y=128.
	 */
	public final void scrollByRows( final int delta )
	{
		final JScrollBar vsb = scrollPane.getVerticalScrollBar();
		boolean needScroll = vsb.isVisible();
		if ( needScroll )
		{
			final Point pt = viewport.getViewPosition();
			needScroll = (pt.y > 0);
			if ( needScroll )
			{
				final int y = pt.y + (delta * table.getRowHeight());
				viewport.setViewPosition( new Point( 0, y ) );
			}
		}
	}

	public final MouseListener getPopupMouseListener()
	{
		return popupListener;
	}

	public final WaterfallTable getWaterfallTable()
	{
		return table;
	}

	public final WaterfallProperties getProperties()
	{
		return properties;
	}

	public final void applyProperties()
	{
		viewport.setBackground( properties.background );
		table.setRowHeight( GuiUtil.getRowHeight( table.properties.font ) );
		// Each spacing is 1 pixel in the direction whose grid lines are shown and 0 where they are
		// hidden.
		table.setIntercellSpacing( new Dimension( table.properties.showVerticalLines ? 1 : 0,
				table.properties.showHorizontalLines ? 1 : 0 ) );
		table.setShowHorizontalLines( table.properties.showHorizontalLines );
		table.setShowVerticalLines( table.properties.showVerticalLines );
		table.setGridColor( table.properties.gridColor );
		table.validate();
		table.getTableHeader().invalidate();
	}

	/**
	 * Delegates to the pad's refresher.
	 */
	public final void refreshPad()
	{
		pad.refresher.refresh();
	}
}
