/*
 * A news filter that limits stories to the symbols held by the session's active record monitor.
 * The refresh button serves as the filter's component, and both clicking it and binding a model
 * reapply the filter, which reads the current symbol list each time. The saved session properties
 * hold only the type, and loading them does nothing.
 */
package com.lanvofen.livecharts.newnews;

import com.lanvofen.jmaf.news.StandardNewsAttributes;
import com.lanvofen.jmaf.tuple.ActiveRecordMonitor;
import com.lanvofen.jmaf.tuple.ActiveRecordMonitorSession;
import com.lanvofen.livecharts.common.SmallButton;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public final class ActiveSymbolsFilterInfo extends NewsFilterInfo {
  private SmallButton button = new SmallButton("", ResourceManager.refreshStateIcon);

  protected ActiveSymbolsFilterInfo(final NewsTableModel model) {
    button.setToolTipText(NewsStrings.getString("comp.news.refnewstt"));
    button.addActionListener(new ActionListener() {
      public final void actionPerformed(ActionEvent e) {
        applyFilter(model);
      }
    });
  }

  @Override
  public final String getName() {
    return NewsStrings.getString("comp.news.actsyms");
  }

  @Override
  public final String getType() {
    return "ACTIVESYM";
  }

  @Override
  public final Component getComponent() {
    return button;
  }

  @Override
  public final void bindModel(NewsTableModel model) {
    applyFilter(model);
  }

  @Override
  protected final void setupFilter(NewsTableModel model) {
    int size = 0;
    final LiveChartState state = LiveChartState.getInstance();
    // When the session has no such facet, no symbol filter is set and only the story count is
    // written below.
    final ActiveRecordMonitorSession activeRecordMonitorSession = (ActiveRecordMonitorSession) state.getSession().getFacet(ActiveRecordMonitorSession.class);

    if (null != activeRecordMonitorSession) {
      final ActiveRecordMonitor recordMonitor = activeRecordMonitorSession.getActiveRecordMonitor();
      Object[] symbols = recordMonitor.getSymbols();

      // Counts only the real symbols, before the placeholder is substituted, so an empty list
      // passes zero to capNewsCount.
      size = null == symbols ? 0 : symbols.length;

      if (null == symbols || 0 == symbols.length) {
        // An empty or missing list becomes a single "-" entry, so the symbol filter is still set
        // instead of being left unset.
        symbols = new Object[]{"-"};
      }

      model.setFilterAttribute(StandardNewsAttributes.symbolAttribute, symbols);
    }

    // The story count comes from NewsTableModel.capNewsCount applied to the symbol count and 5,
    // including when no monitor session exists and the count is zero.
    model.setFilterAttribute(StandardNewsAttributes.numberOfStoriesAttribute, Long.valueOf(NewsTableModel.capNewsCount(size, 5L)));
  }

  @Override
  public final String[] getFilterKeys() {
    return new String[0];
  }

  @Override
  public final String[] getFilterValues() {
    return new String[0];
  }

  @Override
  public final LCSessionProperties toSessionProperties() {
    LCSessionProperties properties = new LCSessionProperties();
    properties.setProperty("type", getType());
    return properties;
  }

  @Override
  public final void loadSessionProperties(LCSessionProperties sessionProperties) {
  }
}
