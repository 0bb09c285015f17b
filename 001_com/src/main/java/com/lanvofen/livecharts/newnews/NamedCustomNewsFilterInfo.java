/*
 * A custom filter with a caller-given name and the type NAMED: followed by that name; binding
 * applies the stored settings without opening the edit dialog.
 */
package com.lanvofen.livecharts.newnews;

public final class NamedCustomNewsFilterInfo extends CustomNewsFilterInfo {
  private String name;

  public NamedCustomNewsFilterInfo(String name) {
    this.name=name;
  }

  @Override
  public final String getName() {
    return name;
  }

  @Override
  public final String getType() {
    return "NAMED:"+getName();
  }

  @Override
  public final void bindModel(NewsTableModel model) {
    this.applyFilter(model);
  }

}
