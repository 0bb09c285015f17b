/*
 * A news filter with no restriction: it only sets the story count to
 * NewsTableModel.defaultNewsCount, is applied as soon as a model is bound, has no control or keys
 * to show, and saves and loads no session properties.
 */
package com.lanvofen.livecharts.newnews;

import com.lanvofen.jmaf.news.StandardNewsAttributes;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.Component;

public class AllNewsFilterInfo extends NewsFilterInfo {
  @Override
  public String getName() {
    return NewsStrings.getString("comp.news.filtall");
  }

  @Override
  public String getType() {
    return "ALL";
  }

  @Override
  public Component getComponent() {
    // Null means the filter has no control of its own.
    return null;
  }

  @Override
  public final void bindModel(NewsTableModel model) {
    applyFilter(model);
  }

  @Override
  protected void setupFilter(NewsTableModel model) {
    model.setFilterAttribute(StandardNewsAttributes.numberOfStoriesAttribute, Long.valueOf(NewsTableModel.defaultNewsCount));
  }

  @Override
  public String[] getFilterKeys() {
    return new String[0];
  }

  @Override
  public String[] getFilterValues() {
    return new String[0];
  }

  @Override
  public final LCSessionProperties toSessionProperties() {
    LCSessionProperties properties = new LCSessionProperties();
    return properties;
  }

  @Override
  public final void loadSessionProperties(LCSessionProperties sessionProperties) {
  }
}
