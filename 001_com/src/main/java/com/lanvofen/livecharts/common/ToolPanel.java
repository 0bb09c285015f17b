/*
 * A vertical stack of LineToolHolder components whose order and visibility save to a
 * comma-separated string and load back from one. getContent writes id,flag pairs in child order.
 * setContent clears the panel and re-adds holders looked up by id from the LCPadContainer, setting
 * each one's visibility from its flag.
 */
package com.lanvofen.livecharts.common;

import com.lanvofen.livecharts.applets.LCPadContainer;
import com.lanvofen.livecharts.runtime.LiveChartState;

import java.awt.Component;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

public final class ToolPanel extends JPanel {
  boolean editable;

  public ToolPanel(boolean editable) {
    super();
    this.editable = editable;
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
  }

  public final String getContent() {
    StringBuilder store = new StringBuilder();
    Component[] components = getComponents();
    for (int i = 0; i < components.length; i++) {
      // Children that are not LineToolHolders are left out of the saved string.
      if (components[i] instanceof LineToolHolder) {
        LineToolHolder holder = (LineToolHolder) components[i];
        store.append(holder.getToolId()).append(",");
        store.append(holder.isVisible() ? "1" : "0").append(",");
      }
    }

    if (store.length() > 0) {
      // Removes the trailing comma. A visible holder "a" and a hidden holder "b" give "a,1,b,0";
      // an empty panel gives "".
      store.deleteCharAt(store.length() - 1);
    }

    return store.toString();
  }

  public final void setContent(String toolPanelStore) {
    removeAll();
    LineToolHolder toolHolder;
    String[] arr = toolPanelStore.split(",");
    LCPadContainer lcPadContainer = LiveChartState.getInstance().getLcPadContainer();
    // Reads id,flag pairs. A last id without a flag is ignored, and ids the container cannot
    // resolve are skipped. Any flag other than "1" hides the holder.
    for (int i = 0; i < arr.length - 1; i += 2) {
      toolHolder = lcPadContainer.getToolHolder(arr[i]);
      if (toolHolder != null) {
        add(toolHolder);
        toolHolder.setVisible("1".equals(arr[i + 1]));
      }
    }
  }

  /**
   * True only if the component is the first visible child. Returns false when no child is visible
   * or when the component itself is hidden.
   */
  public final boolean isFirstVisible(Component component) {
    Component[] components = getComponents();
    for (int i = 0; i < components.length; i++) {
      if (components[i].isVisible()) {
        return component == components[i];
      }
    }
    return false;
  }

  /**
   * Same test, scanning from the last child.
   */
  public final boolean isLastVisible(Component component) {
    Component[] components = getComponents();
    for (int i = components.length - 1; i >= 0; i--) {
      if (components[i].isVisible()) {
        return component == components[i];
      }
    }
    return false;
  }
}
