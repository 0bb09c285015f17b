/*
 * A tabbed container that shows one component at a time through a CardLayout, with a strip of tab
 * buttons in a scrolling line below the content (vertical orientation) or above it (horizontal).
 * The tabs list holds Tab objects, each pairing a button, an optional component and a card name;
 * index-based methods look tabs up in that list and keep the button panel in the same order. A
 * button press or setSelectedIndex deselects the old button, shows the new card and calls the
 * onSelectionChanged hook. Tab buttons show thumbnail tooltips and support drag and drop: a move
 * drop reorders through moveTab, while a copy drop is only reported to listeners. Drag state lives
 * in pane fields shared by every Tab, and a glass pane marks the insertion point.
 */
package com.lanvofen.livecharts.common;

import com.lanvofen.livecharts.applets.HighlightGlassPane;
import com.lanvofen.livecharts.applets.LCPadContainer;
import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.livecharts.utils.dnd.StringTransferable;
import com.lanvofen.util.i18n.LanguageManager;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolTip;
import javax.swing.JViewport;
import javax.swing.RootPaneContainer;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicToolTipUI;

public class AdvancedTabbedPane extends JPanel {

	/**
	 * Decides where tabsPanel sits: VERTICAL puts the buttons at SOUTH, HORIZONTAL at NORTH. The
	 * thumbnail tooltip position follows the same value.
	 */
	int orientation = SwingConstants.VERTICAL;

	/**
	 * Static, so every Tab in every pane draws from one counter. Card names are therefore unique
	 * across panes and can serve as CardLayout keys and as ids for indexOfId.
	 */
	private static int nextTabId = 0;
	private ScrollingLine tabButtonsScrollingLine;
	private ScrollingLine additionalScrollingLine;
	private JPanel cardPanel; 
	private JPanel tabsPanel;
	private JPanel tabArea;
	private JPanel tabButtonsPanel;
	private Component additionalButtonComponent;
	private CardLayout cardLayout = new CardLayout(0,0);
	/**
	 * -1 means no tab is selected; otherwise it indexes tabs.
	 */
	int selectedIndex = -1;
	/**
	 * Tab objects in display order; the matching buttons are kept at the same positions in
	 * tabButtonsPanel.
	 */
	List tabs = new ArrayList();
	private Collection listeners = new ArrayList();
	/**
	 * Drag state shared by all Tab instances of this pane: the tab being dragged, the current
	 * action, and the hovered tab and half. It is set by dragGestureRecognized and dragOver, and
	 * cleared by resetDragState.
	 */
	private Tab dragSourceTab = null;
	private int dragAction = DnDConstants.ACTION_MOVE;
	private Tab dropTargetTab = null;
	private boolean dropOnLeftSide = false;
	private boolean buttonsVisible = true;
	boolean pageTooltipsVisible = true;

	ImageCreator screenShotCreator;
	
	public interface TabOrientationComponent {
		void setTabOrientation(int orientation);
	}
	
	public AdvancedTabbedPane() {
		this(350);
	}
	
	public AdvancedTabbedPane(final int width) {
		this(width, SwingConstants.VERTICAL);
	}

	public AdvancedTabbedPane(final int width, int orientation) {
		setLayout(new BorderLayout(0,0));
		this.orientation = orientation;
		setOpaque(true);
		cardPanel = new JPanel(cardLayout);
		tabsPanel = new JPanel(new BorderLayout());
		tabsPanel.setOpaque(false);
		tabsPanel.setBorder(new EmptyBorder(0,4,0,0));
		tabButtonsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		tabButtonsPanel.setOpaque(false);

		tabArea = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
		tabArea.setOpaque(false);

		super.add(cardPanel, BorderLayout.CENTER);
		super.add(tabsPanel, orientation == SwingConstants.VERTICAL ? BorderLayout.SOUTH : BorderLayout.NORTH);

		tabButtonsScrollingLine = new ScrollingLine(tabButtonsPanel);
		tabsPanel.add(tabButtonsScrollingLine, BorderLayout.CENTER);
		
		// The right-hand scrolling line for tabArea exists only for a positive width. Its
		// preferred width is fixed at that value, while its height is taken from the normal
		// layout.
		if ( width != -1 && width > 0 ) {
			additionalScrollingLine = new ScrollingLine(tabArea) {
				public final Dimension getPreferredSize() {
					final Dimension d = super.getPreferredSize();
					if ( width >= 0 )
						return new Dimension(width, d.height);
					return d;
				}
			};
			tabsPanel.add(additionalScrollingLine, BorderLayout.EAST);
		}
	}

	public void setAdditionalButtonComponent(final Component c) {
		additionalButtonComponent = c;
		// The component is added to tabButtonsPanel, the same panel that holds the tab buttons, so
		// removeAll adds it back after clearing.
		tabButtonsPanel.add(c);
	}
	
	public void paint(final Graphics g) {
		// Fills the whole pane with the theme background before the children paint over it.
		g.setColor(LCProperties.getInstance().getColor("APPLET_BACKGROUND"));
		g.fillRect(0,0,getWidth(),getHeight());
		super.paint(g);
	}
	
	public int getTabCount() {
		return tabs.size();
	}
	
	public int getOrientation() {
		return orientation;
	}

	public final int indexOfId(final String id) {
		for ( int i=0;i<tabs.size();i++ ) {
			final Tab t = (Tab)tabs.get(i);
			if ( id.equals(t.cardName) )
				return i;
		}
		return -1;
	}

	/**
	 * Calling setToolTipText(null) goes through the button's override, which registers a one-space
	 * tooltip when thumbnails and page tooltips are on, or null otherwise. This refreshes every
	 * button to the new flag.
	 */
	public void setPageTooltipsVisible(final boolean v)  {
		pageTooltipsVisible = v;
		final Iterator it = tabs.iterator();
		while ( it.hasNext() ) {
		    final Tab t = (Tab)it.next();
		    t.tabButton.setToolTipText(null);
		}
	}
	
	public boolean getPageTooltipsVisible() {
	    return pageTooltipsVisible;
	}
	
	public int getSelectedIndex() {
		return selectedIndex;
	}

	/**
	 * The old button is deselected before selectedIndex changes, and onSelectionChanged runs
	 * before the field is updated, so a subclass sees both the old and new index. An index outside
	 * the list throws from tabs.get; reselecting the current index does nothing.
	 */
	public void setSelectedIndex(final int index) {
		if ( selectedIndex != index ) {
			if ( selectedIndex >= 0 && selectedIndex < getTabCount() ) {
				final Tab tab = (Tab)tabs.get(selectedIndex);
				tab.tabButton.setSelected(false);
			}
			final Tab tab = (Tab)tabs.get(index);
			tab.tabButton.setSelected(true);
			cardLayout.show(cardPanel, tab.cardName);
			onSelectionChanged(selectedIndex, index);
			selectedIndex = index;

			validate();
			tabButtonsPanel.validate();
			tabButtonsPanel.repaint();
			
			if ( tab.component != null )
				tab.component.requestFocus();	
		}
	}

	/**
	 * Hook for subclasses, called from setSelectedIndex after the new card is shown; the base
	 * version does nothing.
	 */
	protected void onSelectionChanged(int oldIndex, int newIndex) {
		
	}
	
	public final void clearSelection() {
		final Iterator it = tabs.iterator();
		while ( it.hasNext() ) {
			final Tab tab = (Tab)it.next();
			tab.tabButton.setSelected(false);
			tab.tabButton.setMouseOver(false);
			tab.tabButton.repaint();
			selectedIndex = -1;
		}
	}
	
	public String getTitleAt(final int index) {
		final Tab tab = (Tab)tabs.get(index);
		return tab.tabButton.getText();
	}

	public void setScreenshotAt(final int index, final Image img) {
		final Tab tab = (Tab)tabs.get(index);
		tab.screenshot = img;
	}
	
	public void setTitleAt(final int index, final String s) {
		final Tab tab = (Tab)tabs.get(index);
		tab.tabButton.setText(s);
	}

	public final void addTab(final String title, final Component comp) {
		addTab(title, comp, getTabCount());
	}

	/**
	 * The index is clamped into 0..count. For example, -5 becomes 0, and 10 with 3 tabs becomes 3
	 * (append). A null component adds no card, so isTabComponentLoaded reports false until
	 * setComponentAt supplies one.
	 */
	public final void addTab(final String title, final Component comp, int index) {
		final Tab tab = new Tab();
		final int count = getTabCount();
		if ( index < 0 )
			index = 0;
		else if ( index >= count )
			index = count;
		tabs.add(index, tab);
		tab.tabButton.setText(title);
		tab.component = comp;
		if ( comp != null )
			cardPanel.add(tab.component, tab.cardName);
		tabButtonsPanel.add(tab.tabButton, index);
	}
	
	public boolean isTabComponentLoaded(final int index) {
	    final Component c = getComponentAt(index);
	    if ( c != null )
	        return true;
	    return false;
	}
	
	/**
	 * selectedIndex is reset to -1 first so setSelectedIndex's change check always passes. The
	 * left neighbour is then selected: removing index 3 selects 2, and removing 0 selects the tab
	 * that moved into position 0.
	 */
	public final void removeTabAt(final int index) {
		final Tab tab = (Tab)tabs.get(index);
		cardPanel.remove(tab.component);
		tabButtonsPanel.remove(tab.tabButton);
		tabs.remove(index);
		selectedIndex = -1;
		setSelectedIndex(index > 0 ? index-1 : index);
		validate();
	}
	
	/**
	 * Overrides JPanel.removeAll to clear only tabs and cards; the pane's own child panels stay.
	 * The additional button is added back because it lives in tabButtonsPanel.
	 */
	public void removeAll() {
		tabs.clear();
		selectedIndex = -1;
		cardPanel.removeAll();
		tabButtonsPanel.removeAll();
		if ( additionalButtonComponent != null )
			tabButtonsPanel.add(additionalButtonComponent);
	}

	public Component getComponentAt(final int index) {
		final Tab tab = (Tab)tabs.get(index);
		return tab.component;
	}
	
	/**
	 * The old component is swapped out of the card panel and the new one is registered under the
	 * same card name. The card is re-shown only if this tab is the selected one.
	 */
	public void setComponentAt(final int index, final Component component) {
		final Tab tab = (Tab)tabs.get(index);
		if ( tab.component != null ) {
			cardPanel.remove(tab.component);
		}
		tab.component = component;
		cardPanel.add(component, tab.cardName);
		if ( index == getSelectedIndex() ) {
			cardLayout.show(cardPanel, tab.cardName);
			validate();	
		}
	}
	
	public final int indexOfComponent(final Component comp) {
		for ( int i=0;i<tabs.size();i++ ) {
			final Tab t = (Tab)tabs.get(i);
			if ( t.component == comp )
				return i;
		}
		return -1;
	}
	
	public String getId(int index) {
		Tab tab;
		if ((tab = (Tab) tabs.get(index)) != null)
			return tab.cardName;
		return null;
	}
	
	/**
	 * One tab entry. It is also the drag source and drop target for its own button, which lets
	 * tabs be dragged onto one another.
	 */
	public class Tab implements DragGestureListener, DragSourceListener, DropTargetListener  {
		MonsoonTabButton tabButton;
		Component component;
		String cardName;
		Image screenshot = null;

		/**
		 * Reads the session flag tabarea.showthumbs once (default true). Later changes to it do
		 * not affect buttons that already exist.
		 */
		private Tab() {
			final LCSessionProperties props = LiveChartState.getInstance().getLcPadContainer().getDefaultSessionProperties();
			final boolean showThumbs = props.getBoolean("tabarea.showthumbs", true);
			tabButton = new MonsoonTabButton("", AdvancedTabbedPane.this) {

				public final JToolTip createToolTip() {
				    if ( showThumbs && pageTooltipsVisible ) {
				        // A screenshot is captured lazily, and only while this tab is the selected
				        // one. It is cached in the Tab and shown on later hovers; tabs never
				        // captured get the not-opened placeholder.
				        if ( screenshot == null && selectedIndex >= 0 && tabs.get(selectedIndex) == Tab.this && screenShotCreator != null ) {
				            screenshot = screenShotCreator.createImage();
				        }
				        
				        final JToolTip toolTip = new JToolTip() {
				            
				            protected final void setUI(final ComponentUI ui) {
				                super.setUI(new BasicToolTipUI() {
				                    
				                    {
				                        // Instance initializer of the anonymous UI, so the font is
				                        // set when the tooltip UI is created.
				                        setFont(new Font("Arial", Font.PLAIN, 11));
				                    }
				                    
				                    public void paint(final Graphics g1, final JComponent c) {
				                        final Graphics2D g2 = (Graphics2D)g1;
				                        final LCProperties props = LCProperties.getInstance();
				                        GuiUtil.setActiveTextAntialiasing(g2);
				                        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
				                        
				                        g2.setColor(props.getColor("UI_DIALOG_BG"));
				                        g2.fillRect(0,0, getWidth(),getHeight());
				                        
				                        g2.setColor(props.getColor("UI_FG"));
				                        g2.drawString(tabButton.getText(), 5, 14);
				                        // The title sits at y=14 and the image at (3,18). With no
				                        // image, a framed box starting at y=21 is filled and the
				                        // localized notopened text is centred: x=(w-sw)/2,
				                        // y=12+h/2.
				                        if ( screenshot != null ) {
				                            g2.drawImage(screenshot, 3, 18, null);
				                        }
				                        else {
					                        g2.setColor(props.getColor("UI_EDITBORDER"));
					                        final int h = c.getHeight();
					                        final int w = c.getWidth();
					                        g2.drawRect(3,21,c.getWidth()-7, h-25);
					                        g2.setColor(props.getColor("UI_EDIT_BG"));
					                        g2.fillRect(4,22,c.getWidth()-8, h-26);
					                        
					                        g2.setColor(props.getColor("UI_DIS_FG"));
					                        g2.setFont(g2.getFont().deriveFont(Font.ITALIC));
					                        
					         		        final LanguageManager lm = LanguageManager.getInstance();
					                        final String notOpened = lm.getCommonText("notopened");
					                        final FontMetrics fm = g2.getFontMetrics();
					                        final int sw = SwingUtilities.computeStringWidth(fm, notOpened);
					                        g2.drawString(notOpened, (w-sw) / 2, 12+h/2);
				                        }
				                    }	
				                    
				    		        // With a screenshot, the size is the image size plus 6 wide
				    		        // and 21 high for the title. Otherwise the width is 256 and
				    		        // the height follows the panel's aspect ratio scaled to 250.
				    		        // For example, a 1000x600 panel gives h=150 and a size of
				    		        // 256x171. If the panel width is 0, h stays 200.
				    		        public Dimension getPreferredSize(final JComponent c) {
				                        final int ys = 21;
				                        final int xs = 6;
				                        if ( screenshot != null ) {
				                            return new Dimension(screenshot.getWidth(null) + xs, screenshot.getHeight(null) + ys); 
				                        }
				                        int h = 200;
				                        final Dimension s = LiveChartState.getInstance().getLcPadContainer().getLCPadLayout().getPanel().getSize();
				                        if ( s.width > 0 )
				                            h = s.height * 250 / s.width;
				                        
				                        return new Dimension(256, h + ys); 
				                    }
				                    
				      
				                });
				                setBorder(new LCControlsBorder());
				                
				            }
				            
				        };
				        toolTip.setComponent(tabButton);
				        return toolTip;
				    }
				    else 
				        return super.createToolTip();
				}
				
				// HORIZONTAL places the tooltip just below the button. VERTICAL places it above,
				// offset by the image height or the computed placeholder height plus 25. A
				// 1000x600 panel with no screenshot gives y=-175.
				public final Point getToolTipLocation(final MouseEvent event) {
				    if ( showThumbs && pageTooltipsVisible ) {
				        if ( screenshot != null ) {
				            return new Point(0, orientation == SwingConstants.HORIZONTAL ? tabButton.getHeight() : -screenshot.getHeight(null) - 25);
				        }
				        else {
				            if ( orientation == SwingConstants.HORIZONTAL )
				                return new Point(0, tabButton.getHeight());
				            else {
			                    int h = 200;
			                    final Dimension s = LiveChartState.getInstance().getLcPadContainer().getLCPadLayout().getPanel().getSize();
			                    if ( s.width > 0 )
			                        h = s.height * 250 / s.width;
				            	
				                return new Point(0, -h - 25);
				            }
				        }
				    }
				    else
				        return super.getToolTipLocation(event);
				}
				
				// Any text is replaced by a single space when thumbnails are on, so Swing still
				// registers a tooltip whose content the custom UI paints. When they are off, null
				// removes the tooltip.
				public final void setToolTipText(final String s) {
				    super.setToolTipText(showThumbs && pageTooltipsVisible ? " " : null);
				}

			};
			// Visibility is read once here, so setButtonsVisible affects only buttons created
			// afterwards.
			tabButton.setVisible(getButtonsVisible());
			tabButton.addMouseListener( new MouseAdapter() {
				public void mousePressed(MouseEvent e) {
					final int index = indexOfTab(Tab.this);
					if ( index >= 0 )
						setSelectedIndex(index);
				}
			});
			tabButton.setToolTipText( null);
			// Mouse listeners added to the pane are forwarded to tabButtonsPanel. Copying them
			// here makes them fire on this button too, but only for listeners present when the tab
			// is created.
			final MouseListener[] ml = tabButtonsPanel.getMouseListeners();
			for(int i=0;i<ml.length;i++)
				tabButton.addMouseListener(ml[i]);
			
			cardName = String.valueOf(nextTabId++);
	        
	        final DragSource dragSource = DragSource.getDefaultDragSource();
	        dragSource.createDefaultDragGestureRecognizer(tabButton,
	            	DnDConstants.ACTION_COPY_OR_MOVE, this);
	        
	        new DropTarget(tabButton, DnDConstants.ACTION_COPY_OR_MOVE, this, true );
		}
		


        /**
         * Starts dragging this tab, as a copy or a move depending on the drag action.
         */
        public void dragGestureRecognized(DragGestureEvent event) {
            if (! GuiUtil.isDragEventAllowed(event))
                return;
            
            // The transferable carries an empty string. The dragged tab is identified through
            // dragSourceTab instead, so only drop targets in this pane react to it.
            dragAction = event.getDragAction();
            dragSourceTab = this;

            StringTransferable t = new StringTransferable( "" );

            event.startDrag(
                    dragAction == DnDConstants.ACTION_COPY ?
                            DragSource.DefaultCopyDrop : DragSource.DefaultMoveDrop,
                    t, this);
            
        }
        
        public void dragEnter(DragSourceDragEvent dsde) {
        }

        public void dragOver(DragSourceDragEvent dsde) {
        }

        /**
         * Tracks a copy/move switch made during the drag, such as a modifier key, and swaps the
         * cursor to match. If the custom cursor cannot be loaded, the AWTException is ignored and
         * the cursor is left as it was.
         */
        public void dropActionChanged(DragSourceDragEvent dsde) {
            dragAction = dsde.getUserAction();            
            if ( dragAction == DnDConstants.ACTION_COPY ) {
            	try {
					dsde.getDragSourceContext().setCursor(Cursor.getSystemCustomCursor("CopyDrop32x32"));
				} catch (final AWTException e) {
				}
            }
            else {
            	try {
					dsde.getDragSourceContext().setCursor(Cursor.getSystemCustomCursor("Drop32x32"));
				} catch (final AWTException e) {
				}
            }
        }

        public void dragExit(DragSourceEvent dse) {
        }

        /**
         * Hides the glass pane used for the insertion marker and clears the shared drag fields. It
         * runs at drop and again at dragDropEnd, so it must tolerate running twice.
         */
        private void resetDragState() {
            final LCPadContainer parent = LiveChartState.getInstance().getLcPadContainer();
            if ( parent instanceof RootPaneContainer ) {
                final RootPaneContainer rpc = (RootPaneContainer)parent;
                final Component gp = rpc.getGlassPane();
                gp.setVisible(false);
            }

            dropTargetTab = null;
            dragSourceTab = null;
            
        }
        
        public void dragDropEnd(DragSourceDropEvent dsde) {
            resetDragState();
        }
        
        
        public void dragEnter(DropTargetDragEvent dtde) {
        }
    
        /**
         * Ignores drags not started from this pane's tabs. The work is redone only when the
         * hovered tab or half changes, which avoids repeating it on every mouse move.
         */
        public void dragOver(DropTargetDragEvent dtde) {
        	
            if ( dragSourceTab != null ) {
                final boolean onLeft = dtde.getLocation().x <= tabButton.getWidth()/2;
                if ( this != dropTargetTab || onLeft != dropOnLeftSide ) {
                    dropTargetTab = this;
                    
                    final JViewport vp = (JViewport)GuiUtil.findAncestorOfClass(tabButton, JViewport.class);
                    if ( vp != null ) {
                        // Scrolls the button strip so the hovered button is brought into view,
                        // letting the user drag toward tabs that are scrolled off.
                        final Rectangle r = new Rectangle(tabButton.getX() -  vp.getViewPosition().x, 0, tabButton.getWidth(), 1);
                        tabButton.scrollRectToVisible(r); 
                    }
                    
                    dropOnLeftSide = onLeft;
                    // The marker point is in main-component coordinates: the left edge of the
                    // button, or its right edge when hovering the right half.
                    final Point p = GuiUtil.getOffsetBetween(tabButton, GuiUtil.getMainComponent());
                    if ( ! onLeft ) 
                        p.x+=tabButton.getWidth();
                    
                    final LCPadContainer parent = LiveChartState.getInstance().getLcPadContainer();
                    if ( parent instanceof RootPaneContainer ) {
                        final RootPaneContainer rpc = (RootPaneContainer)parent;
                        final Component gp = rpc.getGlassPane();
                        gp.setVisible(true);
                        if ( gp instanceof HighlightGlassPane ) {
                            final HighlightGlassPane hgp = (HighlightGlassPane)gp;
                            hgp.setTabMovePoint(p);
                        }
                    }

                }
                
            }
        }
        
        public void dropActionChanged(DropTargetDragEvent dtde) {
        }
    
        public void dragExit(DropTargetEvent dte) {
        }
    
        public void drop(DropTargetDropEvent dtde) {
            if ( dragSourceTab != null ) {
                // A copy drop does not change the tabs. Each listener gets tabClosed with the
                // source index and the target position, which is one past the hovered tab when the
                // drop lands on its right half.
                if (dtde.getDropAction() == DnDConstants.ACTION_COPY) {
                    final int from = indexOfTab(dragSourceTab);
                    int to = indexOfTab(this);
                    if (!dropOnLeftSide)
                        to++;
                    final Iterator it = listeners.iterator();
                    while (it.hasNext()) {
                        final AdvancedTabbedPaneListener f = (AdvancedTabbedPaneListener) it.next();
                        f.tabClosed(from, to);
                    }
                }
                else {
                    final int from = indexOfTab(dragSourceTab);
                    int to = indexOfTab(this);
                    // The target is adjusted because moveTab removes before inserting. For tabs A
                    // B C D: dragging A onto C's right half keeps to=2, giving B C A D; onto C's
                    // left half gives to=1, giving B A C D. Dragging D onto A's right half gives
                    // to=1, giving A D B C.
                    if ( from > to && ! dropOnLeftSide )
                        to++;
                    else if ( from < to && dropOnLeftSide )
                        to--;
                    
                    moveTab(from, to);
                    final Iterator i = tabs.iterator();
                    while ( i.hasNext() ) {
                        Tab t = (Tab)i.next();
                        t.tabButton.setMouseOver(false);
                    }
                }
                dragSourceTab = null;
            }
            resetDragState();
        }
        
    }

	/**
	 * Listeners attach to the button strip rather than the whole pane. New Tab buttons copy them
	 * at creation.
	 */
	public synchronized void addMouseListener(final MouseListener l) {
		tabButtonsPanel.addMouseListener(l);
	}
	
	public synchronized void removeMouseListener(final MouseListener l) {
		tabButtonsPanel.removeMouseListener(l);
	}

	public JPanel getTabArea() {
		return tabArea;
	}
	
	public JPanel getTabsPanel() {
		return tabsPanel;
	}
	
	public ScrollingLine getTabsPanelScrollingLine() {
		return tabButtonsScrollingLine;
	}

	/**
	 * Matches by identity, not equals; returns -1 if the tab was already removed.
	 */
	private int indexOfTab(Tab t) {
		final Tab tab = t;
		for ( int i=0;i<tabs.size();i++ )
			if ( tab == (Tab)tabs.get(i))
				return i;
		return -1;
	}

	/**
	 * The tab is removed by reference, then inserted at to within the shortened list. The moved
	 * tab becomes the recorded selection without calling setSelectedIndex, so no card switch or
	 * onSelectionChanged happens. Listeners then receive tabMoved(from, to).
	 */
	public final void moveTab(int from, int to) {
		if ( from != to ) {
			final Tab tab = (Tab)tabs.get(from);
			tabs.remove(tab);
			tabButtonsPanel.remove(tab.tabButton);
			tabs.add(to, tab);
			tabButtonsPanel.add(tab.tabButton, to);
			selectedIndex = to;
			final Iterator it = listeners.iterator();
			while (it.hasNext()) {
				final AdvancedTabbedPaneListener f = (AdvancedTabbedPaneListener) it.next();
				f.tabMoved(from, to);
			}
			tabButtonsPanel.validate();
			tab.tabButton.repaint();
		}
	}

	public final void updateTheme() {
		final LCProperties props = LCProperties.getInstance();
		final Color tabFG = props.getColor("WRKSPC_TAB_FG");
		// Only JLabel descendants of tabArea are recoloured; other components keep their
		// foreground.
		for (Component c : (Collection<Component>) GuiUtil.getAllDescendants(tabArea)) {
	        c = (c instanceof JLabel) ? (JLabel) c : null;
	        if (c != null)
	        	c.setForeground(tabFG);
		}
		setBackground(props.getColor("APPLET_BACKGROUND"));
		repaint();
		validate();
	}

	public final void clearTabs() {
		removeAll();
	}

	/**
	 * A listener already present, by equals, is not added a second time.
	 */
	public final void addListener(final AdvancedTabbedPaneListener f) {
		if ( ! listeners.contains(f) )
			listeners.add(f);
	}

	public ImageCreator getScreenShotCreator() {
		return screenShotCreator;
	}
	
	public void setScreenShotCreator(ImageCreator screenShotCreator) {
		this.screenShotCreator = screenShotCreator;
	}
	
	public final boolean getButtonsVisible() {
		return buttonsVisible;
	}
	
	public void setButtonsVisible(boolean buttonsVisible) {
		this.buttonsVisible = buttonsVisible;
	}
	
	public final void updateScrollingLines() {
		if (tabButtonsScrollingLine != null)
			tabButtonsScrollingLine.updateToolTips();
		if (additionalScrollingLine != null)
			additionalScrollingLine.updateToolTips();
	}
	
	/**
	 * Values other than VERTICAL or HORIZONTAL are ignored. On a change, tabsPanel moves between
	 * SOUTH and NORTH, and the additional button is told about it if it implements
	 * TabOrientationComponent.
	 */
	public void setTabOrientation(int orient) {
		if ( orient == SwingConstants.VERTICAL || orient == SwingConstants.HORIZONTAL ) {
			if ( orientation != orient ) {
				orientation = orient;
				super.remove(tabsPanel);
				super.add(tabsPanel, orientation == SwingConstants.VERTICAL ? BorderLayout.SOUTH : BorderLayout.NORTH);
				if ( additionalButtonComponent instanceof TabOrientationComponent )
					((TabOrientationComponent)additionalButtonComponent).setTabOrientation(orient);
			}
		}
	}
	
}
