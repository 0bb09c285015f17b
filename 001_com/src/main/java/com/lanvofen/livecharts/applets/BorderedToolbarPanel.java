/*
 * Builds a toolbar whose buttons sit in a left-aligned flow panel wrapped by a scrolling line,
 * with a three-pixel strip above it where a left click in the top band hides or shows that line.
 * The add overloads send every child into the button panel, so the constructor uses super.add to
 * place the strip and the scrolling line itself. Showing and hiding is animated only inside an
 * LCPad ancestor that is not hibernated. print sets a printing flag that the strip's paint reads,
 * swaps colors to black and white in printer-friendly mode and restores them afterwards, while
 * printComponent replaces the gradient with a flat fill.
 */
package com.lanvofen.livecharts.applets;

import com.lanvofen.livecharts.common.ScrollingLine;
import com.lanvofen.livecharts.print.component.PrinterFriendlyComponent;
import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.ui.GradientPanelUI;
import com.lanvofen.livecharts.utils.AnimatedComponent;
import com.lanvofen.livecharts.utils.AnimationUtil;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.livecharts.utils.PrintUtils;
import com.lanvofen.util.i18n.LanguageManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.plaf.PanelUI;

public final class BorderedToolbarPanel extends JPanel implements PrinterFriendlyComponent {

	/**
	 * Cursors shared by every strip: the hand marks the clickable top band, and the default cursor
	 * is put back when the pointer leaves it or the strip.
	 */
	final static Cursor handCursor = new Cursor(Cursor.HAND_CURSOR);
	final static Cursor defaultCursor = new Cursor(Cursor.DEFAULT_CURSOR);
	final static LanguageManager languageManager = LanguageManager.getInstance();
	
	private LiveChartState chartState;
    private JPanel buttonPanel;    
    /**
     * Holds buttonPanel; its isVisible state is what the strip toggles and what isToolbarVisible
     * reports.
     */
    MyScrollingLine scrollingLine;
    /**
     * True only while print runs; UpPanel.paint checks it together with printerFriendly to pick
     * print colors.
     */
    boolean printing = false;
    
    boolean printerFriendly = false;
    
	/**
	 * Scrolling line that reports heights for animation: the full height is the content height
	 * plus the 2-pixel spacer added at the bottom, so a 24-pixel button row gives 26.
	 */
	final class MyScrollingLine extends ScrollingLine implements AnimatedComponent {
		private int visibleHeight;
		public MyScrollingLine(JComponent internalComponent) {
			super(internalComponent);
			JPanel p = new JPanel();
			p.setPreferredSize(new Dimension(0, 2)); // for bottom bevel
			p.setOpaque(false);
			add(p, BorderLayout.SOUTH);
			// -1 marks the visible height as not yet known, so getVisibleHeight computes it on its
			// first call.
			visibleHeight = -1;
		}

		public final int getPreferredHeight() {
			return content.getHeight() + 2;
		}

		/**
		 * The first computed height is cached; after that only setHeight changes it, so a later
		 * change in content height is not picked up here.
		 */
		public final int getVisibleHeight() {
			if (visibleHeight < 0) {
				visibleHeight = content.getHeight() + 2;
			}
			return visibleHeight;
		}

		/**
		 * Pins preferred, minimum and maximum size to the same height so the BorderLayout parent
		 * gives the line exactly h pixels, keeping the current width.
		 */
		public final void setHeight(int h) {
			visibleHeight = h;
			Dimension d =new Dimension(getWidth(), h);
			setPreferredSize(d);
			setMinimumSize(d);
			setMaximumSize(d);
			setSize(d);
		}
	}
	
	/**
	 * Top strip of the toolbar: paints the background with a one-pixel top line and acts as the
	 * handle that toggles the scrolling line.
	 */
	final class UpPanel extends JPanel {
		final BorderedToolbarPanel toolbar;

		UpPanel(final BorderedToolbarPanel t) {
			toolbar = t;
			addMouseListener(new MouseAdapter(){
				@Override
				public final void mouseClicked(MouseEvent e) {
					// Only a left click with y below 3 toggles; this is the same band in which
					// mouseMoved shows the hand cursor, and the new state is the inverse of the
					// line's current visibility.
					if (e.getY() < 3 && e.getButton() == MouseEvent.BUTTON1) //usually it's when there is a pointer hand cursor
						toolbar.setToolbarVisible(!toolbar.scrollingLine.isVisible());
				}
				@Override
				public final void mouseExited(MouseEvent e) {
					setCursor(defaultCursor);					
				}
			});
			addMouseMotionListener(new MouseMotionListener() {
				public final void mouseDragged(MouseEvent e) {
				}
				public final void mouseMoved(MouseEvent e) {
					int y = e.getY();
					// The tooltip names the action a click would take, hide when the line is
					// visible and unhide otherwise; outside the band it is cleared with null.
					setCursor(y < 3 ? handCursor : defaultCursor);
					setToolTipText(y < 3 ? languageManager.getText(toolbar.scrollingLine.isVisible() ?
					"common.hidetoolbar" : "common.unhidetoolbar" ) : null);
				}
			});
			setPreferredSize(new Dimension(0,3));
		}
		@Override
		public final void paint(Graphics g) {
		    Graphics2D g2d = (Graphics2D) g;
	        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			LCProperties prop = LCProperties.getInstance();
			int w = getWidth();
			int h = getHeight();
			// Print colors are used only when printing and printerFriendly are both set; normal
			// painting and plain printing use the theme's toolbar colors.
			g2d.setColor(toolbar.printing && toolbar.printerFriendly ? PrintUtils.borderGray4 : prop.getColor("TOOLBAR_BACKGROUND"));
			g2d.fillRect(0, 0, w, h);
			g2d.setColor(toolbar.printing && toolbar.printerFriendly ? PrintUtils.black : prop.getColor("TOOLBAR_TOPLINE_COLOR"));
			g2d.drawLine(0,0, w - 1,0);
		}
	}

	public BorderedToolbarPanel(LiveChartState liveChartState) {		
		chartState = liveChartState;
	
		// The gradient runs from TOOLBAR_BACKGROUND to TOOLBAR_BACKGROUND2; updateColors rebuilds
		// the same UI when properties change.
		LCProperties prop = liveChartState.getProperties();
		Color c1, c2;
		c1 = prop.getColor("TOOLBAR_BACKGROUND");
		c2 = prop.getColor("TOOLBAR_BACKGROUND2");
		GradientPanelUI ui = new GradientPanelUI(c1, c2, 0,0);
		setUI(ui);
		
		buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		buttonPanel.setOpaque(false);
		buttonPanel.setForeground(prop.getColor("TOOLBAR_COLOR"));
		
		// Two-pixel gaps between buttons and no vertical gap; this replaces the layout given to
		// the JPanel constructor just above.
		FlowLayout f1 = new FlowLayout(FlowLayout.LEFT,2,0); //panels on the toolbar will be done in FlowLayout(FlowLayout.LEFT,2,0)		
		buttonPanel.setLayout(f1);
		
		scrollingLine = new MyScrollingLine(buttonPanel);
		
		this.setLayout(new BorderLayout());
		// super.add is required here because this class's own add overloads redirect into
		// buttonPanel.
		super.add(new UpPanel(this), BorderLayout.NORTH);
		super.add(scrollingLine, BorderLayout.CENTER);
	}
	
	/**
	 * Only JLabel children get the new foreground; other components keep their colors. A new
	 * GradientPanelUI is installed because its colors are fixed when it is constructed.
	 */
	public final void updateColors() {
		LCProperties prop = chartState.getProperties();
		Color c1, c2, c3;
		c1 = prop.getColor("TOOLBAR_BACKGROUND");
		c2 = prop.getColor("TOOLBAR_BACKGROUND2");
		c3 = prop.getColor("TOOLBAR_COLOR");
		
		int n = buttonPanel.getComponentCount();
		for (int i=0; i<n; i++) {
			Component c = buttonPanel.getComponent(i);
			if (c instanceof JLabel)
				c.setForeground(c3);
		}
		
		GradientPanelUI ui = new GradientPanelUI(c1, c2, 0,0);
		setUI(ui);
	}
	
	/**
	 * Every add form forwards to buttonPanel, so callers place tools inside the scrolling area
	 * rather than beside the strip.
	 */
	@Override
	public final Component add(Component c) {
		return buttonPanel.add(c);
	}
	
	@Override
	public final void add(Component c, Object constraints) {
		buttonPanel.add(c, constraints);
	}
	
	@Override
	public final void add(Component c, Object constraints, int index) {
		buttonPanel.add(c, constraints, index);
	}
	
	@Override
	public final Component add(String name, Component c) {
		return buttonPanel.add(name, c);
	}
	

    /**
     * Animates through AnimationUtil only when an LCPad ancestor exists and is not hibernated;
     * otherwise, for example before the toolbar sits in a pad, visibility changes at once.
     */
    public final void setToolbarVisible(boolean visible) {
    	LCPad lcPad;
		if((lcPad = (LCPad)GuiUtil.findAncestorOfClassOrSubclass(this, LCPad.class, true)) != null && !lcPad.isHibernated())
			AnimationUtil.animate(scrollingLine, GuiUtil.findAncestorOfClassOrSubclass(this, LCPad.class, true), visible);
		else
			scrollingLine.setVisible(visible);
    }
    
    public final boolean isToolbarVisible(){
    	return scrollingLine.isVisible();
    }

    public final void setPrinterFriendly(boolean printerFriendly) {
       	this.printerFriendly = printerFriendly;	
    }

    public final boolean isPrinterFriendly() {
        return printerFriendly;
    }
    
    @Override
    public final void print(Graphics g) {
    	// Set before anything is painted so UpPanel.paint sees it; the finally block clears it
    	// even if printing throws.
    	printing = true;
    	Color bg, fg;
    	bg = this.getBackground();
    	fg = buttonPanel.getForeground();
    	// Sized from the current child count; restoring assumes the same children are still in
    	// place when printing ends.
    	Color[] childFg = new Color[buttonPanel.getComponentCount()];
    	if (printerFriendly) {
    		setBackground(PrintUtils.white);
    		buttonPanel.setForeground(PrintUtils.black);
    		// Each child's foreground is saved before it is set to black, so the finally block can
    		// put it back index by index.
    		for (int i=childFg.length - 1; i>=0; i--) {
    			childFg[i] = buttonPanel.getComponent(i).getForeground();
    			buttonPanel.getComponent(i).setForeground(PrintUtils.black);
    		}
    	}
    	
    	try {
    		super.print(g);
    	} finally {
    		printing = false;
    		if (printerFriendly) {
				setBackground(bg);
				buttonPanel.setForeground(fg);
    			for (int i=childFg.length - 1; i>=0; i--) {
    				buttonPanel.getComponent(i).setForeground(childFg[i]);
    			}
    		}
    	}
    }
   
    @Override
    protected final void printComponent(Graphics g) {
    	// Printer-friendly output uses a flat gray fill instead of the gradient and returns early.
    	if (printerFriendly) {
    		g.setColor(PrintUtils.borderGray4);
    		g.fillRect(0, 0, getWidth(), getHeight());
    		return;
    	}
		PanelUI uu = getUI();
		if (uu instanceof GradientPanelUI) {
			GradientPanelUI ui = (GradientPanelUI)uu;
			// The gradient is replaced by one flat color averaged from its two end colors.
			g.setColor(GuiUtil.averageColor(ui.getFromColor(), ui.getToColor()));
			g.fillRect(0, 0, getWidth(), getHeight());
		} else super.printComponent(g);
    }
}
