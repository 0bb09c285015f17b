/*
 * Wraps a real AWT Container, made by a static ChameleonPanelUnderlayFactory at construction, and
 * forwards component calls to it; the panel is not itself a Component. The same container, cast to
 * PanelImpl, receives the painting, preferred and minimum size, refresh and dispose calls. The
 * factory must be installed with setUnderlayFactory before any panel is built. Child panels are
 * nested by adding their real containers.
 */
package com.lanvofen.util.awt;

import com.lanvofen.util.Debug;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ComponentListener;
import java.awt.event.ContainerListener;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;
import java.awt.image.ColorModel;
import java.awt.image.ImageObserver;
import java.io.Serializable;
import java.util.Locale;

/**
 * Panel wrapper that forwards its component calls to a real container
 * created by the underlay factory.
 */

public class ChameleonPanel implements ImageObserver, Serializable
     {               
	/**
	 * Container created by the underlay factory; it also implements PanelImpl.
	 */
  private Container realPanel;
  
  /**
   * The same object as realPanel, seen through PanelImpl for painting, sizing, refresh and
   * dispose.
   */
  private PanelImpl impl;
  
  
  /**
   * Each constructor asks the static factory for a container and casts it to PanelImpl. If no
   * factory is set, a NullPointerException is thrown; if the container does not implement
   * PanelImpl, a ClassCastException is thrown.
   */
  public ChameleonPanel() {
  	realPanel = underlayFactory.createContainer(this);
  	impl = (PanelImpl) realPanel;
  }
  
  /**
   * Like the default constructor, but the container comes from createScaledContainer with
   * sizeFactor passed through.
   */
  public ChameleonPanel(float sizeFactor) {
  	realPanel = underlayFactory.createScaledContainer(this,sizeFactor);
  	impl = (PanelImpl) realPanel;
  }
  
  /**
   * Like the default constructor, but the container comes from createOpaqueContainer with
   * isGlassPane passed through.
   */
  public ChameleonPanel(boolean isGlassPane) {
  	realPanel = underlayFactory.createOpaqueContainer(this,isGlassPane);
  	impl = (PanelImpl) realPanel;
  }
   
  /**
   * Gives the AWT container to place in real component trees; addPanel and its related methods use
   * it for child panels.
   */
  public final Container getRealPanel() {
  	return realPanel;
  }

  /**
   * Shared by every panel constructed after it is set.
   */
  private static ChameleonPanelUnderlayFactory underlayFactory = null;

	/**
	 * With Debug.requireEnabled, checks that uf is non-null. With Debug.assertionEnabled, checks
	 * that no factory was installed before.
	 */
	public static void setUnderlayFactory(ChameleonPanelUnderlayFactory uf) {
		if (Debug.requireEnabled) {
			Debug.requireTrue(uf != null);
		}
		if (Debug.assertionEnabled) {
			Debug.assertTrue(underlayFactory == null);
		}
		underlayFactory = uf;		
	}

  /**
   * Disposes through PanelImpl, not through any AWT call on realPanel.
   */
  public void dispose2() {
    impl.dispose();
  }
  
	public final String getName() {
    return this.realPanel.getName();
  }
  
	public final void setName(String name) {
    this.realPanel.setName(name);
  }
  
  /**
   * The result is the real container's AWT parent, a Container, not a ChameleonPanel.
   */
  public final Container getParent() {
    return this.realPanel.getParent();
  }

  public final Toolkit getToolkit() {
    return this.realPanel.getToolkit();
  }

  public final boolean isValid() {
    return this.realPanel.isValid();
  }

  public final boolean isVisible() {
    return this.realPanel.isVisible(); 
  }

  public final boolean isShowing() {
    return this.realPanel.isShowing();
  }

  public final boolean isEnabled() {    
    return this.realPanel.isEnabled();
  }

  public final void setEnabled(boolean enabled) {
    this.realPanel.setEnabled(enabled);
  }

  public final void setVisible(boolean visible) {
    this.realPanel.setVisible(visible);
  }

  public final Color getForeground() {
    return this.realPanel.getForeground();
  }

  public final void setForeground(Color color) {
    this.realPanel.setForeground(color);
  }

  public final Color getBackground() {
    return this.realPanel.getBackground();
  }

  public final void setBackground(Color color) {
    this.realPanel.setBackground(color);
  }

  public final Font getFont() {
    return this.realPanel.getFont();
  }

  public final void setFont(Font font) {
    this.realPanel.setFont(font);
  }

  public final Locale getLocale() {
    return this.realPanel.getLocale();
  }

  public final void setLocale(Locale l) {
    this.realPanel.setLocale(l);
  }

  public final ColorModel getColorModel() {
    return this.realPanel.getColorModel();
  }

  public final Point getLocation() {
    return this.realPanel.getLocation();
  }

  public final Point getLocationOnScreen() {
    return this.realPanel.getLocationOnScreen();
  }

  /**
   * Unlike most forwarders here, the setLocation(int,int), setSize, setBounds2 and setBounds
   * methods are not final, so subclasses may override them.
   */
  public void setLocation(int x, int y) {
    this.realPanel.setLocation(x, y);
  }

  public final void setLocation(Point p) {
    this.realPanel.setLocation(p);
  }

  public final Dimension getSize() {
    return this.realPanel.getSize();
  }

  public void setSize(int x, int y) {
    this.realPanel.setSize(x, y);
  }

  public void setSize(Dimension d) {
    this.realPanel.setSize(d);
  }

  public final Rectangle getBounds() {
    return this.realPanel.getBounds();
  }

  public void setBounds2(int x, int y, int width, int height) {
    this.realPanel.setBounds(x, y, width, height);
  }

  public void setBounds(Rectangle r) {
    this.realPanel.setBounds(r);
  }

  /**
   * Both sizes come from PanelImpl's own methods, not from the container's getPreferredSize or
   * getMinimumSize.
   */
  public Dimension getPreferredSize() {
    return this.impl.getPreferredSizeImpl();
  }

  public Dimension getMinimumSize() {
    return this.impl.getMinimumSizeImpl();
  }
  
  public final float getAlignmentX() {
    return this.realPanel.getAlignmentX();
  }

  public final float getAlignmentY() {
    return this.realPanel.getAlignmentY();
  }

  public void refresh() {
    this.impl.refresh();
  }
  
  public final void validate2() {
    this.realPanel.validate();
  }

  public final void invalidate() {
    this.realPanel.invalidate();
  }

  public final Graphics getGraphics() {
    return this.realPanel.getGraphics();
  }

  public final FontMetrics getFontMetrics2(Font font) {
    return this.realPanel.getFontMetrics(font);
  }

  public final void setCursor(Cursor c) {
    this.realPanel.setCursor(c);
  }

  public final Cursor getCursor() {
    return this.realPanel.getCursor();
  }

  /**
   * Painting goes to impl.paint2. The paintBackground method below does nothing here and is not
   * final.
   */
  public void paint(Graphics g) {
    this.impl.paint2(g);
  }

  public void repaint2() {
    this.realPanel.repaint();
  }
  
  public void paintBackground(Graphics g) {}
  
  /**
   * Meets ImageObserver by handing image updates to the real container.
   */
  public final boolean imageUpdate(Image img, int infoflags, int x, int y, int w, int h) {
    return this.realPanel.imageUpdate(img, infoflags, x, y, w, h);
  }
  
	public final void addComponentListener(ComponentListener l) {
    this.realPanel.addComponentListener(l);
  }

  public final void addContainerListener(ContainerListener l) {	  
    this.realPanel.addContainerListener(l);
  }

  public final void removeContainerListener(ContainerListener l) {
    this.realPanel.removeContainerListener(l);
  }

	public final void addKeyListener(KeyListener l) {
    this.realPanel.addKeyListener(l);
  }

  public final void removeKeyListener(KeyListener l) {
    this.realPanel.removeKeyListener(l);
  }

  public final void addMouseListener2(MouseListener l) {
    this.realPanel.addMouseListener(l);
  }

  /**
   * Delegates to addMouseListener2, so both names register the listener on the real container in
   * the same way.
   */
  public final void addMouseListener(MouseListener l) {
    addMouseListener2(l);
  }

  public final void removeMouseListener(MouseListener l) {
    this.realPanel.removeMouseListener(l);
  }

  public final void addMouseWheelListener(MouseWheelListener l) {
    this.realPanel.addMouseWheelListener(l);
  }

  public final void addMouseMotionListener(MouseMotionListener l) {
    this.realPanel.addMouseMotionListener(l);
  }

  public final void removeMouseMotionListener(MouseMotionListener l) {
    this.realPanel.removeMouseMotionListener(l);
  }

  public final boolean isFocusTraversable() {
    return this.realPanel.isFocusTraversable();
  }

  public final void requestFocus() {
    this.realPanel.requestFocus();
  }
  
  @Override
  public final String toString() { 
    return this.realPanel.toString();
  }

  public final int getComponentCount() {
    return this.realPanel.getComponentCount();
  }

  public final Component getComponent(int n) {
    return this.realPanel.getComponent(n);
  }

  public final Component[] getComponents() {
    return this.realPanel.getComponents();
  }

  public final Insets getInsets() {
    return this.realPanel.getInsets();
  }

  /**
   * Children are added as their real containers, so the AWT tree holds containers and never
   * ChameleonPanel objects.
   */
  public final void addPanel(ChameleonPanel comp) {
    this.realPanel.add(comp.getRealPanel());
  }

  public final void removePanel(ChameleonPanel comp) {
    this.realPanel.remove(comp.getRealPanel());
  }
  
  /**
   * The index follows Container.add: -1 appends, and other values must lie within the current
   * component count.
   */
  public final void addPanelAt(ChameleonPanel comp, int index) {
    this.realPanel.add(comp.getRealPanel(), index);
  } 
  
  /**
   * isAncestorOf is true for a descendant at any depth, not only for a direct child.
   */
  public final boolean containsPanel(ChameleonPanel comp) {
    return this.realPanel.isAncestorOf(comp.getRealPanel()); 
  }
}
