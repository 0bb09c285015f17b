/*
 * Builds dialog layouts out of named sections on a GridBagLayout. addTitledPanel creates a
 * bordered section panel and records it in subpanels under its key. The row methods then look that
 * key up and drop a FlowLayout row of components into the section, falling back to this panel when
 * the key is null or unknown. The layout mode chosen at construction sets the title border style;
 * in mode 1 it also turns each section into a page of an LCCardList instead of a grid cell.
 * Placement reuses two shared constraint objects, one for sections and one for rows, setting their
 * grid fields before each add.
 */
package com.lanvofen.livecharts.dialogs;

import com.lanvofen.livecharts.common.HeadingBorder;
import com.lanvofen.livecharts.common.LCCardList;
import com.lanvofen.livecharts.common.LCCardListSelectionListener;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.LCPanel;
import com.lanvofen.livecharts.common.LCTitledBorder;
import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.utils.GuiUtil;

import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.AbstractBorder;
import javax.swing.border.EmptyBorder;

/**
 * Used by dialogs to build standardized layouts in a simplified fashion.
 * Sections are titled subpanels holding rows of components; the title style depends on the layout mode.
 *
 * By extending JPanel itself, clients can add custom components at the top level inconjunction with
 * the rowed labels panels we provide.
 *
 * In card mode, subpanels are preserved as Pages in the CardList
 */
public class GridPanel extends LCPanel {

    /**
     * Reused for every section placed directly on this panel, with only the grid fields and the
     * top inset changed per add. GridBagLayout copies the constraints on add, so changing them
     * later does not move sections already added.
     */
    private GridBagConstraints outerConstraints;
    /**
     * Reused for rows and components inside sections; the 2 and 3 pixel padding, horizontal fill
     * and left anchor are set once in the constructor.
     */
    private GridBagConstraints innerConstraints;
    // 0 = titled border sections, 1 = card list with heading borders, 2 = titled line sections
    private int layoutMode = 0;

    /**
     * Created only in mode 1 and null otherwise, so getCardList returns null for the other modes.
     */
    private LCCardList cardList = null;
    private boolean cardMode = false;
    /**
     * Maps a section key to the container that rows for that key go into: a titled panel, or the
     * nested GridPanel after addSubpanel. A repeated key replaces the earlier entry.
     */
    private Map subpanels = new HashMap();

    // Labels are broken up into lists by the section name they are in
    private Map labelLists;

    /**
     * Shared by every GridPanel. It maps a dialog class name to the card title to preselect when
     * that dialog opens, and registering the same class again replaces its title.
     */
    private static Map cardTitles = new HashMap();

    /**
     * The lookup later uses the exact runtime class name of the enclosing CommonDialog, so a title
     * registered for a superclass does not apply to its subclasses.
     */
    public static void registerCardTitle( Class dialogClass, String title )
    {
        cardTitles.put( dialogClass.getName(), title );
    }

    /**
     * Creates a mode 0 panel. Both constraint sets give weight 1.0 in both directions, so sections
     * and rows share spare space evenly.
     */
    public GridPanel() {
        super();
        setLayout( new GridBagLayout() );
        outerConstraints = new GridBagConstraints();
        outerConstraints.fill = GridBagConstraints.BOTH;
        outerConstraints.insets = new Insets( 0,0,0,0 );
        outerConstraints.anchor = GridBagConstraints.FIRST_LINE_START;
        outerConstraints.weightx = 1.0;
        outerConstraints.weighty = 1.0;

        innerConstraints = new GridBagConstraints();
        innerConstraints.fill = GridBagConstraints.HORIZONTAL;
        innerConstraints.insets = new Insets( 2,3,2,3 );
        innerConstraints.anchor = GridBagConstraints.LINE_START;
        innerConstraints.weightx = 1.0;
        innerConstraints.weighty = 1.0;
    }

    /**
     * Card titles are preselected by default.
     */
    public GridPanel( int layout ) {
        this( layout, true );
    }

    public GridPanel( int layout, boolean selectTitles ) {
        this();

        layoutMode = layout;

        // In card mode the card list fills the single cell 0,0, and every later section becomes
        // one of its pages rather than a grid cell.
        if( layout == 1 ) {
            cardMode = true;
            cardList = new LCCardList( 250 );
            outerConstraints.gridx = 0;
            outerConstraints.gridy = 0;
            outerConstraints.gridwidth  = 1;
            outerConstraints.gridheight = 1;
            add( cardList, outerConstraints );

            // When selectTitles is false, no preselection or selection listener is wired up.
            if( !selectTitles )
                return;

            // Wire in a listener to preselect the cardlist item to display (card mode only)
            // Have to postpone it until we are attached to a parent dialog
            SwingUtilities.invokeLater( new Runnable() {
                public void run() {
                    // Looks for an enclosing CommonDialog. If the panel is not yet inside one when
                    // this runs, nothing is selected and no listener is added.
                    Component parent = GuiUtil.findAncestorOfClassOrSubclass( GridPanel.this, CommonDialog.class, true );
                    if( parent != null ) {
                        CommonDialog dialog = (CommonDialog)parent;
                        String title;
                        // The title registered for this dialog's class, if any, picks the page
                        // shown first.
                        if( (title = (String)cardTitles.get( dialog.getClass().getName() )) != null )
                            cardList.selectPage( title );
                        cardList.listeners.add( new LCCardListSelectionListener( this, dialog ) );
                    }
                }
            });
        }
    }

    /**
     * Nests a mode 2 GridPanel inside a new titled section, so sections later added through
     * addTitledPanelIn with this key as parent get TitledLineBorder titles. The section goes at
     * column 0, row oy, width ow and height 1. Replacing the map entry with the nested grid makes
     * later rows for sectionKey land inside that grid.
     */
    public final GridPanel addSubpanel( String sectionKey, String title, int ox, int oy, int ow, int oh ) {
        GridPanel grid = new GridPanel( 2 );
        addTitledPanel( sectionKey, title, 0, oy, ow, 1 );
        // Runs before the put below, so the lookup still finds the titled panel and the nested
        // grid goes into it.
        addComponent( sectionKey, grid, 0, 0, 1, 1 );
        subpanels.put( sectionKey, grid );

        return grid;
    }

    /**
     * Creates a section panel with its own GridBagLayout, ready for rows from addFlowRow. A null
     * title gives plain 4 and 2 pixel padding instead of a title. Otherwise mode 0 uses
     * LCTitledBorder, mode 1 HeadingBorder and mode 2 TitledLineBorder, and any other mode sets no
     * border.
     */
    public final JPanel addTitledPanel( String sectionKey, String title, int ox, int oy, int ow, int oh ) {
        JPanel panel = new LCPanel( new GridBagLayout() );
        panel.setOpaque( false );

        if( title == null ) {
            panel.setBorder( new EmptyBorder( 4,2,4,2 ) );
        } else {
            if( layoutMode == 0 ) {
                panel.setBorder( new LCTitledBorder( title ) );
            } else if( layoutMode == 1 ) {
                panel.setBorder( new HeadingBorder( title ) );
            } else if( layoutMode == 2 ) {
                panel.setBorder( new TitledLineBorder( title ) );
            }
        }

        // Registered before placement, so the key is usable at once in both card and grid mode.
        subpanels.put( sectionKey, panel );

        if( cardMode ) {
            // In card mode the grid position arguments play no part; the page is keyed by
            // sectionKey and labelled with title.
            cardList.addPage( sectionKey, title, panel, false );
        } else {
            outerConstraints.gridx      = ox;
            outerConstraints.gridy      = oy;
            outerConstraints.gridwidth  = ow;
            outerConstraints.gridheight = oh;
            // Only mode 0 adds a 4 pixel gap above the section. The insets object is shared, so
            // once set, the top inset stays 4 for every later section on this panel.
            if( layoutMode == 0 )
                outerConstraints.insets.top = 4;
            add( panel, outerConstraints );
        }

        return panel;
    }

    /**
     * If the parent key names a nested GridPanel from addSubpanel, the new section is created
     * inside that grid at column 0 with height 1. Otherwise it is created on this panel, and a
     * parent key naming an ordinary titled panel also falls back to this panel.
     */
    public final JPanel addTitledPanelIn( String parentSectionKey, String sectionKey, String title, int ox, int oy, int ow, int oh ) {
        Container parentContainer = null;
        if( parentSectionKey != null )
            parentContainer = (Container)subpanels.get( parentSectionKey );
        if( parentContainer == null || !(parentContainer instanceof GridPanel) )
            parentContainer = this;

        GridPanel parent = (GridPanel)parentContainer;
        JPanel panel = parent.addTitledPanel( sectionKey, title, 0, oy, ow, 1 );
        // Recorded here as well, so row methods called on this outer panel can reach a section
        // that lives in a nested grid.
        subpanels.put( sectionKey, panel );

        return panel;
    }

    // Names the callers use for the methods below.

    public final JPanel addPanel( String sectionKey, String title, int ox, int oy, int ow, int oh ) {
        // The methods from here to the last addRow only forward to the builders below. The addRow
        // overloads differ by their last argument: none gives a component row, a boolean a label
        // row and an int an aligned row.
        return addTitledPanel( sectionKey, title, ox, oy, ow, oh );
    }

    public final JPanel addSubPanel( String parentSectionKey, String sectionKey, String title, int ox, int oy, int ow, int oh ) {
        return addTitledPanelIn( parentSectionKey, sectionKey, title, ox, oy, ow, oh );
    }

    public final JPanel addSubSection( String parentSectionKey, String sectionKey, String title, int ox, int oy, int ow, int oh ) {
        return addTitledPanelIn( parentSectionKey, sectionKey, title, ox, oy, ow, oh );
    }

    public final JPanel addCells( String sectionKey, Component[] components, int ox, int oy, int ow, int oh, int align ) {
        return addComponentRowAligned( sectionKey, components, ox, oy, ow, oh, align );
    }

    public final JPanel addComponents( String sectionKey, Component[] components, int ox, int oy, int ow, int oh, boolean isLabel ) {
        return addFlowRow( sectionKey, components, ox, oy, ow, oh, FlowLayout.LEFT, isLabel );
    }

    public final JPanel addComponentRow( String sectionKey, Component[] components, int ox, int oy, int ow, int oh, int align ) {
        return addComponentRowAligned( sectionKey, components, ox, oy, ow, oh, align );
    }

    public final JPanel addFlowRow( String sectionKey, Component[] components, int ox, int oy, int ow, int oh, boolean isLabel ) {
        return addFlowRow( sectionKey, components, ox, oy, ow, oh, FlowLayout.LEFT, isLabel );
    }

    public final JPanel addGroup( String sectionKey, String title, int ox, int oy, int ow, int oh ) {
        return addTitledPanel( sectionKey, title, ox, oy, ow, oh );
    }

    public final JPanel addSection( String sectionKey, String title, int ox, int oy, int ow, int oh ) {
        return addTitledPanel( sectionKey, title, ox, oy, ow, oh );
    }

    public final JPanel addComponents( String sectionKey, Component[] components, int ox, int oy, int ow, int oh, int align ) {
        return addComponentRowAligned( sectionKey, components, ox, oy, ow, oh, align );
    }

    public final JPanel addRow( String sectionKey, Component[] components, int ox, int oy, int ow, int oh ) {
        return addComponentRow( sectionKey, components, ox, oy, ow, oh );
    }

    public final JPanel addRow( String sectionKey, Component[] components, int ox, int oy, int ow, int oh, boolean allowResize ) {
        return addLabelRow( sectionKey, components, ox, oy, ow, oh, allowResize );
    }

    public final JPanel addRow( String sectionKey, Component[] components, int ox, int oy, int ow, int oh, int align ) {
        return addComponentRowAligned( sectionKey, components, ox, oy, ow, oh, align );
    }

    /**
     * Forgets the labels recorded for a section, so later label rows there are aligned without
     * them. It returns at once if no label row was ever added.
     */
    public final void removeLabelList( String sectionKey ) {
        if( labelLists == null )
            return;
        labelLists.remove( sectionKey );
    }

    /**
     * A left aligned row, always one grid row high whatever oh is, with no label tracking.
     */
    public final JPanel addComponentRow( String sectionKey, Component[] components, int ox, int oy, int ow, int oh ) {
        return addFlowRow( sectionKey, components, ox, oy, ow, 1, FlowLayout.LEFT, false );
    }

    public final JPanel addComponentRowAligned( String sectionKey, Component[] components, int ox, int oy, int ow, int oh, int align ) {
        return addFlowRow( sectionKey, components, ox, oy, ow, oh, align, false );
    }

    /**
     * A left aligned row, one grid row high, whose first label joins the section's label list.
     */
    public final JPanel addLabelRow( String sectionKey, Component[] components, int ox, int oy, int ow, int oh, boolean allowResize ) {
        return addFlowRow( sectionKey, components, ox, oy, ow, 1, FlowLayout.LEFT, true );
    }

    /**
     * Wraps the components, in order, in a transparent FlowLayout panel with 2 pixel horizontal
     * and no vertical gaps. That panel goes at ox, oy in the section's container, or in this panel
     * when the key is null or unregistered. The row panel is returned so callers can adjust it.
     */
    public final JPanel addFlowRow( String sectionKey, Component[] components, int ox, int oy, int ow, int oh, int align, boolean isLabel ) {
        JPanel panel = new LCPanel( new FlowLayout( align,2,0 ) );
        panel.setOpaque( false );
        for( int i=0; i<components.length; i++ )
            panel.add( components[ i ] );

        Container parentContainer = null;
        if( sectionKey != null )
            parentContainer = (Container)subpanels.get( sectionKey );
        if( parentContainer == null )
            parentContainer = this;

        // If the row contains labels, add to a label list in the section
        // NOTE: The section may be null
        if( isLabel && components[0] instanceof JLabel ) {
            if( labelLists == null )
                labelLists = new HashMap();
            if( sectionKey == null )
                sectionKey = "";
            List list = (List)labelLists.get( sectionKey );
            if( list == null ) {
                list = new ArrayList();
                labelLists.put( sectionKey, list );
            }
            list.add( (LCLabel)components[0] );
            GuiUtil.alignLabels( list );
        }

        innerConstraints.gridx = ox;
        innerConstraints.gridy = oy;
        innerConstraints.gridwidth  = ow;
        innerConstraints.gridheight = oh;
        parentContainer.add( panel, innerConstraints );

        return panel;
    }

    /**
     * Always uses cell 0,0 with a 1 by 1 span plus the inner padding and fill; addSubpanel relies
     * on this to fill its new section with the nested grid.
     */
    public final void addComponent( String sectionKey, Component component, int ox, int oy, int ow, int oh ) {
        Container parentContainer = null;
        if( sectionKey != null )
            parentContainer = (Container)subpanels.get( sectionKey );
        if( parentContainer == null )
            parentContainer = this;

        innerConstraints.gridx = 0;
        innerConstraints.gridy = 0;
        innerConstraints.gridwidth  = 1;
        innerConstraints.gridheight = 1;
        parentContainer.add( component, innerConstraints );
    }

    /**
     * Removes the component, then climbs: each container left empty is itself removed from its
     * parent, stopping at a container that still has children or when the parent is this panel.
     * For example, removing the only row of a section removes the row and then the empty section
     * from this panel. The section's subpanels entry stays in place.
     */
    public final void removeComponent( Component component ) {
        // Check if the direct parent of this component is us, or a section of us
        for( ;; ) {
            if( component.getParent() == this ) {
                remove( component );
                return;
            } else {
                Container c = component.getParent();
                c.remove( component );
                if( c.getComponentCount() == 0 ) {
                    component = c;
                    continue;
                }
                break;
            }
        }
    }

    /**
     * Returns the live shared constraints, so a caller's changes apply to every later section
     * added here.
     */
    public GridBagConstraints getOuterConstants() {
        return outerConstraints;
    }

    /**
     * Returns the live shared constraints, so a caller's changes apply to every later row added
     * here.
     */
    public GridBagConstraints getInnerConstants() {
        return innerConstraints;
    }

    public LCCardList getCardList() {
        return cardList;
    }

    /**
     * Returns the live map, not a copy, so entries changed through it affect later lookups.
     */
    public Map getSubpanels() {
        return subpanels;
    }

    /**
     * Returns null for an unknown key; a key registered by addSubpanel gives the nested GridPanel.
     */
    public final JPanel getSubpanel( String sectionKey ) {
        return (JPanel)subpanels.get( sectionKey );
    }

    /**
     * Lays out a two dimensional array with no fill, no weights and 2 pixel padding. The grid
     * always goes to cell 0,0 of the section as one row, with alignment 0, which is
     * FlowLayout.LEFT.
     */
    public JPanel addGrid( String sectionKey, Object[][] components, int ox, int oy, int ow, int oh, int rowHeight ) {
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.weightx = 0.0;
        constraints.weighty = 0.0;
        constraints.insets = new Insets( 2,2,2,2 );
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.fill = GridBagConstraints.NONE;
        return buildGrid( sectionKey, components, 0, 0, 1, 1, 0, constraints );
    }

    /**
     * Build a grid of constraints.  Since this could place a grid within a grid, create an
     * independent constraints to use internally
     */
    protected final JPanel buildGrid( String sectionKey, Object[][] components, int ox, int oy, int ow, int oh, int rowHeight, GridBagConstraints constraints ) {
        JPanel panel = new LCPanel( new GridBagLayout() );
        panel.setBorder( BorderFactory.createEmptyBorder() );
        panel.setOpaque( false );

        // Array row i becomes grid row i and array column j grid column j, so shorter rows leave
        // their trailing cells empty. A cell that is null, or neither a Component nor a
        // Component[], is skipped and leaves a gap.
        for( int i=0; i<components.length; i++ ) {
            constraints.gridy = i;
            for( int j=0; j<components[ i ].length; j++ ) {
                // Components can be either one Component or an array of 'flow' components
                Object o = components[ i ][ j ];
                Component item = null;
                if( o instanceof Component ) {
                    item = (Component)o;
                } else if( o instanceof Component[] ) {
                    Component[] af = (Component[])o;
                    // rowHeight is passed as the FlowLayout alignment here and in the final
                    // addComponentRowAligned call, so it takes FlowLayout values such as LEFT or
                    // CENTER.
                    JPanel subPanel = new LCPanel( new FlowLayout( rowHeight,2,0 ) );
                    subPanel.setBorder( BorderFactory.createEmptyBorder() );
                    subPanel.setOpaque( false );
                    for( int k=0; k<af.length; k++ )
                        subPanel.add( af[ k ] );
                    item = subPanel;
                }

                if( item != null ) {
                    constraints.gridx = j;
                    panel.add( item, constraints );
                }
            }
        }

        // The whole grid becomes a single row of the section, placed through the shared inner
        // constraints.
        return addComponentRowAligned( sectionKey, new Component[] { panel }, ox, oy, ow, oh, rowHeight );
    }

    /*****************************************************************************
    * Local classes
    *****************************************************************************/

    final class TitledLineBorder extends AbstractBorder {
        private String title;

        TitledLineBorder( String title ) {
            this.title = title;
        }

        /**
         * Reserves 16 pixels at the top for the title text and rule, plus small margins on the
         * other sides; both overloads give the same values.
         */
        public final Insets getBorderInsets( Component c ) {
            return new Insets( 16, 2, 4, 2 );
        }

        public final Insets getBorderInsets( Component c, Insets insets ) {
            insets.top = 16;
            insets.bottom = 4;
            insets.right = 2;
            insets.left = 2;
            return insets;
        }

        public final boolean isBorderOpaque() {
            return true;
        }

        /**
         * Draws the title at x 2 with its baseline at y 12, then a rule at y 8 from 4 pixels past
         * the text width to 5 pixels before the right edge. For example, a title 60 pixels wide on
         * a 300 pixel wide border gives a line from x 64 to x 295.
         */
        public final void paintBorder( Component c, Graphics g, int x, int y, int w, int h ) {
            g.translate( x, y );
            g.setColor( LCProperties.getInstance().getColor( "UI_FG" ) );
            g.setFont( GuiUtil.getControlFont() );
            GuiUtil.setActiveTextAntialiasing( (Graphics2D)g );
            g.drawString( title, 2, 12 );
            g.setColor( LCProperties.getInstance().getColor( "BORDER_COLOR" ) );
            g.drawLine( g.getFontMetrics().stringWidth( title )+4, 8, w-5, 8 );
        }
    }
}
