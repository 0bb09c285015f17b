package com.lanvofen.jmaf.charts.study;

import com.lanvofen.util.beans.LiveProperty;
import com.lanvofen.util.beans.LivePropertyListener;

/**
 * Recomputes the header color whenever any registered plot's color changes.
 */
final class SingleLayerStudy$MyPlotColorListener
  implements LivePropertyListener
{
  private SingleLayerStudy study;

  SingleLayerStudy$MyPlotColorListener(SingleLayerStudy study)
  {
    this.study = study;
  }

  public final void onPropertyChanged(LiveProperty prop) {
    this.study.updateHeaderColor();
  }
}
