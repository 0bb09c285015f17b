/*
 * Scroll pane styled for the LC controls. Its scroll bars use LCScrollBarUI, and its background is
 * painted in the dialog colour. The two right-hand corners hold disabled scroll bars with no thumb
 * and zero-size arrows, so the corners look like bare track. It also installs a viewport that
 * stops blitting during tree searches, records the policies set through the single-axis setters,
 * and whitens the viewport background while printing in printer-friendly mode.
 */
package com.lanvofen.livecharts.common;

import com.lanvofen.livecharts.print.component.PrinterFriendlyComponent;
import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.ui.LCScrollBarUI;
import com.lanvofen.livecharts.utils.PrintUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.ScrollPaneConstants;
import javax.swing.plaf.basic.BasicScrollPaneUI;

public class LCScrollPane extends JScrollPane implements PrinterFriendlyComponent {

	/**
	 * These fields change only through the single-axis
	 * setters below.
	 */
	public int horizontalScrollBarPolicy = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED;

	public int verticalScrollBarPolicy = ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED;
	
	private boolean printerFriendly = false;

	public LCScrollPane() {
		initUi();
	}

	public LCScrollPane(final Component component) {
		super(component);
		initUi();
	}

	public LCScrollPane(final Component component, final int i, final int j) {
		super(component, i, j);
		initUi();
	}

	/**
	 * Only an LCTree whose getSearchMode() returns 2 gets the special viewport, which is installed
	 * with setViewport() with the tree set directly as its view. Any other component takes the
	 * standard JScrollPane path.
	 */
	public void setViewportView(final Component aView) {
		if ((aView instanceof LCTree) && (((LCTree) aView).getSearchMode() == 2)) {
			final LCTree view = (LCTree) aView;
			// blitting is disabled while a tree search is active
			setViewport(new JViewport() {
				protected final boolean computeBlit(final int i, final int j, final Point point, final Point point1,
						final Dimension dimension, final Rectangle rectangle) {
					// Returning false makes the viewport repaint the exposed area instead of
					// copying pixels while isSearchActive() is true; otherwise the normal blit
					// decision applies.
					if (view.isSearchActive()) {
						return false;
					} else {
						return super.computeBlit(i, j, point, point1, dimension, rectangle);
					}
				}
			});

			getViewport().setView(aView);
		} else {
			super.setViewportView(aView);
		}
	}

	private void initUi() {
		setBorder(new LCControlsBorder(1));
		setUI(new BasicScrollPaneUI() {
			public void update(final Graphics g, final JComponent c) {
				if (c.isOpaque()) {
					final LCProperties lcproperties = LCProperties.getInstance();

					g.setColor(lcproperties.getColor("UI_DIALOG_BG"));
					g.fillRect(0, 0, c.getWidth(), c.getHeight());
				}

				paint(g, c);
			}
		});
		// The upper-right corner gets a disabled vertical bar whose thumb is not painted and whose
		// arrow buttons have zero preferred size, so only its track shows.
		final JScrollBar dummyScrollBar = super.createVerticalScrollBar();
		setDummyScrollBarUI(dummyScrollBar);
		setCorner(LCScrollPane.UPPER_RIGHT_CORNER, dummyScrollBar);
		final JScrollBar dummyScrollBar1 = super.createVerticalScrollBar();
		setDummyScrollBarUI(dummyScrollBar1);
		if (dummyScrollBar1 != null) {
			dummyScrollBar1.setEnabled(false);
			// This UI replaces the one setDummyScrollBarUI() just installed. It keeps the empty
			// thumb and zero-size arrows but paints the lower-right corner's track as a gradient.
			dummyScrollBar1.setUI(new LCScrollBarUI(this) {
				protected void paintThumb(final Graphics graphics, final JComponent jcomponent, final Rectangle rectangle) {
				}

				public final JButton createArrowButton(final boolean flag) {
					final JButton jbutton = super.createArrowButton(flag);
					jbutton.setPreferredSize(new Dimension(0, 0));
					return jbutton;
				}

				protected void paintTrack(final Graphics g, final JComponent c, final Rectangle trackBounds) {
					final int w = c.getWidth();
					final int h = c.getHeight();
					final Graphics2D g2 = (Graphics2D) g;
					g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
					Color c1 = getTrackBg1();
					Color c2 = getTrackBg2();
					// The gradient runs from track colour 1 at the top-left to colour 2 at a point
					// shortened by the square root of two. For a 15 by 15 corner that point is
					// about (9.9, 9.9), and beyond it colour 2 is solid because the paint is not
					// cyclic.
					final double d = Math.sqrt(2D);
					final GradientPaint gradientpaint = new GradientPaint(0, 0, c1, (float) ((w - 1) / d),
							(float) ((h - 1) / d), c2, false);
					g2.setPaint(gradientpaint);
					g2.fillRect(0, 0, w, h);
					g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
				}
			});
		}

		setCorner(LCScrollPane.LOWER_RIGHT_CORNER, dummyScrollBar1);
	}

	/**
	 * JScrollPane's constructors call these factory methods, so every real scroll bar gets an
	 * LCScrollBarUI bound to this pane.
	 */
	public JScrollBar createHorizontalScrollBar() {
		JScrollBar jscrollbar = super.createHorizontalScrollBar();
		setScrollBarUI(jscrollbar);
		return jscrollbar;
	}

	public JScrollBar createVerticalScrollBar() {
		JScrollBar jscrollbar = super.createVerticalScrollBar();
		setScrollBarUI(jscrollbar);
		return jscrollbar;
	}

	protected void setScrollBarUI(JScrollBar scrollBar) {
		if (scrollBar != null) {
			scrollBar.setUI(new LCScrollBarUI(this));
		}
	}

	/**
	 * Uses the superclass factory so setScrollBarUI() is skipped; the bar is then disabled and
	 * given a UI with no thumb and zero-size arrows.
	 */
	public final JScrollBar createDummyHorizontalScrollBar() {
		JScrollBar jscrollbar = super.createHorizontalScrollBar();
		setDummyScrollBarUI(jscrollbar);
		return jscrollbar;
	}

	protected void setDummyScrollBarUI(JScrollBar scrollBar) {
		if (scrollBar != null) {
			scrollBar.setEnabled(false);
			scrollBar.setUI(new LCScrollBarUI(this) {
				protected void paintThumb(final Graphics graphics, final JComponent jcomponent, final Rectangle rectangle) {
				}

				public final JButton createArrowButton(final boolean flag) {
					final JButton jbutton = super.createArrowButton(flag);
					jbutton.setPreferredSize(new Dimension(0, 0));
					return jbutton;
				}
			});
		}
	}

	public final JScrollBar createDummyVerticalScrollBar() {
		final JScrollBar localScrollBar = super.createVerticalScrollBar();
		setDummyScrollBarUI(localScrollBar);
		if (localScrollBar != null) {
			localScrollBar.setEnabled(false);
			// The UI set here replaces the one from setDummyScrollBarUI(), adding a track filled
			// with the single colour getTrackBg2() in place of a gradient.
			localScrollBar.setUI(new LCScrollBarUI(this) {
				protected void paintThumb(final Graphics graphics, final JComponent jcomponent, final Rectangle rectangle) {
				}

				public final JButton createArrowButton(final boolean flag) {
					final JButton jbutton = super.createArrowButton(flag);
					jbutton.setPreferredSize(new Dimension(0, 0));
					return jbutton;
				}

				protected void paintTrack(final Graphics g, final JComponent c, final Rectangle trackBounds) {
					final Graphics2D g2 = (Graphics2D) g;
					final int w = c.getWidth();
					final int h = c.getHeight();
					g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
					g2.setPaint(null);
					g2.setColor(getTrackBg2());
					g2.fillRect(0, 0, w, h);
					g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
				}
			});
		}
		return localScrollBar;
	}

	/**
	 * Calls the superclass setters directly, so the public policy fields keep their previous
	 * values.
	 */
	public void setScrollPolicy(final int i, final int j) {
		super.setHorizontalScrollBarPolicy(i);
		super.setVerticalScrollBarPolicy(j);
	}

	public void setHorizontalScrollBarPolicy(final int i) {
		horizontalScrollBarPolicy = i;
		super.setHorizontalScrollBarPolicy(i);
	}

	public void setVerticalScrollBarPolicy(final int i) {
		verticalScrollBarPolicy = i;
		super.setVerticalScrollBarPolicy(i);
	}
	
	public void setPrinterFriendly(boolean isPrinterFriendly) {
		this.printerFriendly = isPrinterFriendly;
	}
	
	public boolean isPrinterFriendly() {
		return printerFriendly;
	}

    /**
     * When a viewport exists and printer-friendly mode is on, the viewport background is white
     * only while super.print() runs. The finally block restores the saved colour even if printing
     * throws.
     */
    public void print(Graphics g) {
    	Color cbackground=null;
    	if(this.getViewport()!=null && printerFriendly) {
    		cbackground=this.getViewport().getBackground();
    		this.getViewport().setBackground(PrintUtils.white);
    	}
    	try {
    		super.print(g);    		
    	}
    	finally {
        	if(this.getViewport()!=null &&  printerFriendly) {	    		
        		this.getViewport().setBackground(cbackground);
        	}    		
    	}
    }	
}
