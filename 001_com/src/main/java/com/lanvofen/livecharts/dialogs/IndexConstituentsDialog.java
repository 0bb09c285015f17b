/*
 * Shows the constituents of one stock index in a non-modal dialog that exists as a single shared
 * instance. A static IndexConstituentsSession, opened by initSession, supplies both the list of
 * supported indices and, for each index, a provider of constituent rows. The index combo is filled
 * from the popularindices session property when that is set, otherwise from the session's
 * supported indices. Choosing an item calls setIndex, which swaps the provider this dialog listens
 * to and refreshes the table. The table model reads rows straight from the current provider, and
 * the listener callbacks update the table and status line as data arrives or fails.
 */
package com.lanvofen.livecharts.dialogs;

import com.lanvofen.jmaf.indexconstituents.IndexConstituentsInfo;
import com.lanvofen.jmaf.indexconstituents.IndexConstituentsListener;
import com.lanvofen.jmaf.indexconstituents.IndexConstituentsProvider;
import com.lanvofen.jmaf.indexconstituents.IndexConstituentsSession;
import com.lanvofen.jmaf.indexconstituents.SupportedIndicesProvider;
import com.lanvofen.jmaf.session.Session;
import com.lanvofen.jmaf.session.manager.JmafSessionManager;
import com.lanvofen.jmafkit.idms.SymbolContainer;
import com.lanvofen.livecharts.audit.Auditable;
import com.lanvofen.livecharts.common.FixedSizeButton;
import com.lanvofen.livecharts.common.LCComboBox;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.LCPanel;
import com.lanvofen.livecharts.common.LCScrollPane;
import com.lanvofen.livecharts.common.ScrollingLine;
import com.lanvofen.livecharts.common.SmallButton;
import com.lanvofen.livecharts.common.SymbolBasedDialogTable;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.logging.Logger;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.common.StringNameValuePair;
import com.lanvofen.util.i18n.LanguageManager;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;

/**
 * Non-modal dialog listing the constituents of an index
 */
public class IndexConstituentsDialog extends CommonDialog implements IndexConstituentsListener, Auditable {

    private static final Logger log = Logger.getLogger( IndexConstituentsDialog.class );

    private static final LanguageManager languageManager = LanguageManager.getInstance();

    /**
     * A placeholder entry with a null value, shown first in the combo; its label is looked up
     * again on each getName call. Selecting it calls setIndex with null, which empties the table.
     */
    private static StringNameValuePair placeholderItem = new StringNameValuePair( null,null ) {
        public String getName() {
            return "< " + languageManager.getCommonText( "select" ) + " >";
        }
    };

    // Session...
    private static IndexConstituentsSession session;

    private SymbolsTableModel tableModel;
    private SymbolBasedDialogTable table;
    /**
     * Symbol of the index currently shown, or null while the placeholder is selected.
     */
    private String index;
    private LCComboBox indexCombo;
    private LCLabel statusLabel;

    /**
     * Constituent source for index. This dialog is registered as its listener while it is set and
     * is removed from it before it is replaced.
     */
    private IndexConstituentsProvider provider = null;
    /**
     * Cached value of the popularindices property, read at most once until the refresh button
     * clears it.
     */
    private String popularIndices;

    /**
     * The one dialog created by showDialog and kept hidden between uses; only close() disposes it
     * and clears this field.
     */
    private static IndexConstituentsDialog instance = null;

    /**
     * Opens the session by class name through JmafSessionManager and keeps its
     * IndexConstituentsSession facet in the shared field. If no session comes back, the field
     * keeps its previous value; a missing class is logged and also leaves the field unchanged.
     */
    public static void initSession() {
        log.info( "initializing Index Constituents Session" );

        try {
            Session icSession = JmafSessionManager.openSession( Class.forName( "com.lanvofen.jmafkit.idms.IdmsSession" ), new Object[0] );
            if( icSession != null )
                session = (IndexConstituentsSession)icSession.getFacet( IndexConstituentsSession.class );
            log.info( "Index Constituents Session " + ( session != null ? "" : "not ") + "initialized" );
        } catch( ClassNotFoundException e ) {
            log.error( "Exception while initializing Index Constituents Session", e );
        }
    }

    /**
     * Returns false when there is no session or the session offers no supported-indices provider.
     */
    public static boolean isSupportedIndex( String indexSymbol ) {
        if( session != null ) {
            SupportedIndicesProvider indicesProvider = session.getSupportedIndices();
            if( indicesProvider != null )
                return indicesProvider.containsIndex( indexSymbol );
        }
        return false;
    }

    /**
     * The dialog is built and centred only on first use. Every call reloads the index list and
     * moves focus to the combo.
     */
    public static IndexConstituentsDialog showDialog() {
        if( instance == null ) {
            instance = new IndexConstituentsDialog();
            GuiUtil.centerComponentOn( instance, GuiUtil.getMainComponent() );
        }

        instance.requestFocus();
        instance.setVisible( true );
        instance.loadIndexList();
        instance.indexCombo.requestFocus();

        return instance;
    }

    /**
     * Selects the combo entry whose value matches the symbol, skipping the placeholder because its
     * value is null. A symbol not in the list is appended as an entry with the symbol as both name
     * and value.
     */
    public static IndexConstituentsDialog showForIndex( String symbol ) {
        showDialog();
        instance.setIndex( symbol );

        StringNameValuePair item = null;
        for( int i=0; i<instance.indexCombo.getItemCount() && item == null; i++ ) {
            Object o = instance.indexCombo.getItemAt( i );
            if( o != placeholderItem && ((StringNameValuePair)o).getValue().equals( symbol ) )
                item = (StringNameValuePair)o;
        }

        // If the index doesn't exist in our list, user specified index from ticker command
        // so - add it to the list of supported indices.
        if( item == null ) {
            item = new StringNameValuePair( symbol,symbol );
            instance.indexCombo.addItem( item );
        }
        instance.indexCombo.setSelectedItem( item );

        return instance;
    }

    /**
     * Hides the dialog, detaches it from the supported-indices listeners, then disposes it through
     * superDispose, because dispose() itself does nothing.
     */
    public static void close() {
        // NOTE: Since we have a static varibale, only dispose it once
        if( instance != null ) {
            instance.setVisible( false );
            IndexConstituentsDialog dialog = instance;
            if( session != null )
                session.getSupportedIndices().removeListener( dialog );
            dialog.superDispose();
            instance = null;
        }
    }

    /**
     * Puts the combo, refresh button and status in a scrolling line at the top, the table in the
     * centre and a close button at the bottom. pack() sizes the dialog from the fixed 400 by 400
     * preferred size.
     */
    private IndexConstituentsDialog() {
        super( languageManager.getText( "comp.icd.title" ) );

        setResizable( true );
        setModal( false );
        setAlwaysOnTop( false );

        Container c = getContentPane();
        c.setLayout( new BorderLayout() );

        tableModel = new SymbolsTableModel();

        table = new SymbolBasedDialogTable( tableModel ) {
            // Column 1 holds the symbol; column 0 is the row number.
            protected int getSymbolColumnIndex() {
                return 1;
            }

            protected void initAppearance() {
                TableColumnModel columns = getColumnModel();
                // The row number column is fixed at 30 pixels and the symbol column is capped at
                // 100.
                columns.getColumn( 0 ).setPreferredWidth( 30 );
                columns.getColumn( 0 ).setMinWidth( 30 );
                columns.getColumn( 0 ).setMaxWidth( 30 );

                columns.getColumn( 1 ).setPreferredWidth( 100 );
                columns.getColumn( 1 ).setMinWidth( 30 );
                columns.getColumn( 1 ).setMaxWidth( 100 );
            }
        };

        indexCombo = new LCComboBox( true ) {
            public void onSelectionChanged() {
                super.onSelectionChanged();
                StringNameValuePair item;
                // Any selection, including the placeholder, is passed to setIndex. Once a real
                // index is chosen, the placeholder is removed from position 0, so it cannot be
                // picked again until the list is rebuilt.
                if( (item = (StringNameValuePair)indexCombo.getSelectedItem()) != null ) {
                    setIndex( (String)item.getValue() );
                    if( item != placeholderItem ) {
                        // If the placeholder is in the list, remove it
                        if( indexCombo.getItemCount() > 0 && placeholderItem == indexCombo.getItemAt( 0 ) )
                            indexCombo.removeItemAt( 0 );
                    }
                }
            }
        };

        indexCombo.addItem( placeholderItem );

        SmallButton refreshButton = new SmallButton( ResourceManager.refreshStateIcon );
        refreshButton.addActionListener( new ActionListener() {
            public void actionPerformed( ActionEvent ev ) {
                IndexConstituentsDialog dlg = IndexConstituentsDialog.this;
                // Detaches this dialog from the old provider and session before dropping them, and
                // clears the cached property so it is read again. It then reopens the session,
                // asks it to refresh and rebuilds the combo.
                log.info( "refreshing Index Constituents" );
                dlg.setStatus( languageManager.getCommonText( "downloading" ) + "...", false );
                if( dlg.provider != null ) {
                    dlg.provider.removeListener( dlg );
                    dlg.provider = null;
                }
                if( session != null ) {
                    session.getSupportedIndices().removeListener( dlg );
                    session = null;
                }

                dlg.popularIndices = null;

                initSession();

                if( session != null )
                    session.refresh();
                dlg.loadIndexList();
            }
        });
        refreshButton.setToolTipText( languageManager.getCommonText( "refresh" ) );

        statusLabel = new LCLabel( "" );

        LCPanel comboPanel = new LCPanel( new FlowLayout( FlowLayout.LEFT, 2, 0 ) );
        comboPanel.setBorder( new EmptyBorder( 2,0,2,0 ) );
        comboPanel.add( new LCLabel( languageManager.getCommonText( "index" ).concat( ":" ) ) );
        comboPanel.add( indexCombo );
        comboPanel.add( refreshButton );
        comboPanel.add( new LCLabel( "  " ) );
        comboPanel.add( statusLabel );
        c.add( new ScrollingLine( comboPanel ), BorderLayout.NORTH );

        LCScrollPane scrollPane = new LCScrollPane( table );
        c.add( scrollPane, BorderLayout.CENTER );
        scrollPane.getViewport().setBackground( LCProperties.getInstance().getColor( "UI_EDIT_BG" ) );

        LCPanel buttonsPanel = new LCPanel( new FlowLayout( FlowLayout.CENTER, 3, 4 ) );
        FixedSizeButton closeButton = new FixedSizeButton( languageManager.getCommonText( "close" ), 60, 20 );
        closeButton.addActionListener(new ActionListener() {
            public void actionPerformed( ActionEvent ev ) {
                // dispose() is overridden to do nothing, so this only hides the dialog and the
                // instance is reused on the next showDialog.
                setVisible( false );
                dispose();
            }
        });
        buttonsPanel.add( closeButton );
        c.add( buttonsPanel, BorderLayout.SOUTH );

        pack();
    }

    /**
     * With no popularindices value, the combo is built at once from the session's supported
     * indices, and this dialog also listens so that a later load rebuilds it. With a value, its
     * comma separated symbols fill the combo and the session's list is not consulted.
     */
    private void loadIndexList() {
        if( popularIndices == null ) {
            popularIndices = LiveChartState.getInstance().getLcPadContainer().getDefaultSessionProperties().getProperty( "popularindices", null );
        }
        if( CommonUtils.isEmpty( (Object)popularIndices ) ) {
            if( session != null )
                session.getSupportedIndices().addListener( this );
            onConstituentsLoaded();
        } else {
            log.info( "Using popular indices" );
            populateIndices( CommonUtils.splitByComma( popularIndices ) );
        }
    }

    /**
     * Rebuilds the combo as the placeholder followed by one entry per symbol. If the current index
     * is among them it stays selected and the placeholder is dropped; otherwise the placeholder is
     * selected and setIndex(null) clears the table. For example, index B with symbols A and B
     * leaves the combo as A, B with B selected.
     */
    private void populateIndices( String[] popularIndices ) {
        indexCombo.removeAllItems();
        indexCombo.addItem( placeholderItem );
        StringNameValuePair item = placeholderItem;
        for( String s : popularIndices ) {
            StringNameValuePair pair = new StringNameValuePair( s,s );
            indexCombo.addItem( pair );

            if( s.equals( index ) )
                item = pair;
        }

        indexCombo.setSelectedItem( item );
        if( item != placeholderItem )
            indexCombo.removeItemAt( 0 );
        setIndex( (String)item.getValue() );
    }

    /**
     * Switching index first drops the listener on the old provider, so its callbacks no longer
     * reach this dialog.
     */
    private void setIndex( String symbol ) {
        if( provider != null ) {
            provider.removeListener( this );
            provider = null;
        }
        log.info( "Setting index..." );

        index = symbol;

        setStatus( languageManager.format3( "comp.icd.dlsymtmpl", new Object[] { index } ), false );

        // Without a session or an index there is nothing to fetch. onConstituentsChanged then
        // empties the table and clears the status, since no description matches.
        if( session == null || index == null ) {
            onConstituentsChanged();
            return;
        }

        provider = session.getConstituents( index );
        // The count is read before listening. Zero means the data is still coming, so the table is
        // emptied and the downloading status stays until a callback arrives. Otherwise the rows
        // are already there, and the table and status update at once.
        int count = provider.getCount();
        provider.addListener( this );

        if( count == 0 ) {
            tableModel.fireTableDataChanged();
        } else {
            onConstituentsChanged();
        }
    }

    protected final void onConfirm() {
        // Nothing to confirm; the dialog only has a close button
    }

    /**
     * Fixed size that pack() uses whatever the contents.
     */
    public Dimension getPreferredSize() {
        return new Dimension( 400,400 );
    }

    /*****************************************************************************
    * IndexConstituentsListener
    *****************************************************************************/

    public final void onConstituentsLoaded() {
        // Called after the supported indices load and also directly by loadIndexList. With no
        // session it yields an empty list, which leaves only the placeholder.
        SymbolContainer[] indices = session != null ? session.getSupportedIndices().getIndices() : new SymbolContainer[0];
        String[] popularIndices = new String[ indices.length ];
        for( int i=0; i<popularIndices.length; i++ )
            popularIndices[ i ] = indices[ i ].getName();

        populateIndices( popularIndices );
    }

    /**
     * Redraws the table from the provider and shows the description of the current index, found by
     * name among the supported indices. The status is empty when no name matches.
     */
    public final void onConstituentsChanged() {
        tableModel.fireTableDataChanged();

        String desc = "";
        String indexName = index;
        if( session != null ) {
            SymbolContainer[] indices = session.getSupportedIndices().getIndices();
            for( SymbolContainer ifo : indices ) {
                if( ifo.getName().equals( indexName ) ) {
                    desc = ifo.getDesc();
                    break;
                }
            }
        }
        setStatus( desc, false );
    }

    /**
     * Shown in the error colour.
     */
    public final void onConstituentsFailed() {
        setStatus( languageManager.format3( "comp.icd.dlerr", new Object[] { index } ), true );
    }

    // The shared instance is only really disposed by close()
    public void dispose() {
    }

    /**
     * Fixed name this dialog is known by in auditing.
     */
    public String getAuditableName() {
        return "indexconst";
    }

    /**
     * A null foreground makes the label use its parent's colour again after an error.
     */
    private void setStatus( String text, boolean isError ) {
        statusLabel.setForeground( isError ? LCProperties.getInstance().getColor( "UI_ERROR_FG" ) : null );
        statusLabel.setText( text );
    }

    /**
     * Gives close() access to the real dispose, which the override above blocks.
     */
    private void superDispose() {
        super.dispose();
    }

    /*****************************************************************************
    * Local classes
    *****************************************************************************/

    final class SymbolsTableModel extends DefaultTableModel {

        /**
         * Three columns: the row number under a blank header, the symbol and the description.
         */
        private final String[] columnNames = new String[] { " ", languageManager.getCommonText( "sym" ), languageManager.getCommonText( "desc" ) };

        /**
         * Same object as the enclosing dialog, kept for getValueAt.
         */
        private IndexConstituentsDialog owner = IndexConstituentsDialog.this;

        private SymbolsTableModel() {
            super();
        }

        public int getColumnCount() {
            return columnNames.length;
        }

        public String getColumnName( int col ) {
            return columnNames[ col ];
        }

        public boolean isCellEditable( int row, int col ) {
            return false;
        }

        /**
         * The row count comes live from the provider, so fireTableDataChanged is all a data change
         * needs.
         */
        public int getRowCount() {
            // Called by the DefaultTableModel constructor too, before owner is assigned.
            if( CommonUtils.isEmpty( (Object)IndexConstituentsDialog.this.index ) || IndexConstituentsDialog.this.provider == null )
                return 0;

            return IndexConstituentsDialog.this.provider.getCount();
        }

        /**
         * Column 0 is a one-based row number, so row 0 shows 1. The other columns read the
         * constituent at that row and show an empty string when there is no index, no provider or
         * no entry.
         */
        public Object getValueAt( int row, int col ) {
            if( col == 0 )
                return String.valueOf( row + 1 );

            IndexConstituentsInfo info;

            if( CommonUtils.isEmpty( (Object)owner.index )
                || owner.provider == null
                || ((info = owner.provider.getIndexConstituent( row )) == null) )
                return "";

            if( col == 1 )
                return info.getSymbol();
            else
                return info.getDescription();
        }
    }
}
