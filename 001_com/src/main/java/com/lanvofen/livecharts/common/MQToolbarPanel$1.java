package com.lanvofen.livecharts.common;

import java.awt.Component;
import java.awt.LayoutManager;
import java.awt.Rectangle;

import javax.swing.JPanel;

final class MQToolbarPanel$1 extends JPanel {
  private MQToolbarPanel toolbar;

    MQToolbarPanel$1(MQToolbarPanel panel, LayoutManager flowlayout) {
        super(flowlayout);
        toolbar = panel;
    }

  /**
   * After normal flow layout, the first component placed below y 10 counts as wrapped, and the
   * arrow shows only when one did. With 8 components and the sixth wrapped, overflowCount is 3.
   */
  @Override
  public final void doLayout() {
    super.doLayout();

    int componentCount = getComponentCount();
    int rightButton = -1;
    for (int i = 0; i < componentCount; i++) {
      Component comp = getComponent(i);
      Rectangle bounds = comp.getBounds();
      if(bounds.y > 10) {
        rightButton = i;
        break;
      }
    }

    toolbar.seeMoreButton.setVisible(rightButton >= 0);
    toolbar.overflowCount  = componentCount - rightButton;
  }
}
