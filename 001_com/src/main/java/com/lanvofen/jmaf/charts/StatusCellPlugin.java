/*
 * Sets a component's tooltip from a status source when the mouse enters it, and clears the tooltip
 * when the mouse leaves. Only JComponents get a tooltip. Status 3 shows the localized
 * "disconnected" text, and any other status shows the status description's toString.
 */
package com.lanvofen.jmaf.charts;

import com.lanvofen.jmaf.StatusSource;
import com.lanvofen.jmaf.opinioninfo.OpinionInfoListener;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.i18n.LanguageManager;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

/**
 * Shows the status of a StatusSource as the tool tip of a component.
 * Depends on StatusSource to obtain status and status text
 *
 */
public final class StatusCellPlugin {
  final LanguageManager languageManager = LanguageManager.getInstance();

  public StatusCellPlugin(final Component component, final StatusSource statusSource) {
    component.addMouseListener(new MouseAdapter() {
      @Override
      public final void mouseEntered(MouseEvent event) {
        if (component instanceof JComponent && statusSource != null) {
          final int status = statusSource.getStatus();
          String statusText = null;

          // status 3: disconnected
          if (status == 3) {
            statusText = languageManager.getCommonText("disconnected");
          }
          else {
            // need detailed information
            final OpinionInfoListener statusDescription = statusSource.getStatusDescription();
            if (statusDescription != null) {
              statusText = statusDescription.toString();
            }
          }

          // Null or empty text leaves whatever tooltip was already set.
          if (!CommonUtils.isEmpty(statusText)) {
            ((JComponent)component).setToolTipText(statusText);
          }
        }
      }

      @Override
      public final void mouseExited(MouseEvent event) {
        // Clearing the tooltip on exit makes the next entry recompute it from the current status.
        if (component instanceof JComponent) {
          ((JComponent)component).setToolTipText(null);
        }
      }
    });
  }
}
