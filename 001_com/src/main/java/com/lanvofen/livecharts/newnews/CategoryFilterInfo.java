/*
 * A news filter by category, driven by a category control whose change callback reapplies the
 * filter to the model given at construction. With all categories selected, only the default story
 * count is set. Otherwise the count is capped from the number of categories, and the categories
 * are passed as comma-separated text. The control's text is saved under "category" together with
 * the type; loading it rebuilds the category info and reapplies the filter.
 */
package com.lanvofen.livecharts.newnews;

import com.lanvofen.jmaf.news.StandardNewsAttributes;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.Component;

public final class CategoryFilterInfo extends NewsFilterInfo {
  private NewsServiceAndCategoryControl categoryControl;

  protected CategoryFilterInfo(final NewsTableModel model) {
    // Category changes always reapply the filter to the constructor's model, not to a model passed
    // later to bindModel.
    categoryControl = new NewsServiceAndCategoryControl() {
      @Override
      public final void onCategoryChanged() {
        applyFilter(model);
      }
    };
  }

  @Override
  public final String getName() {
    return NewsStrings.getCommonString("category");
  }

  @Override
  public final String getType() {
    return "CATEGORY";
  }

  @Override
  public final Component getComponent() {
    final NewsCategoryTreeTextField newsCategoryTreeTextField = categoryControl.getNewsCategoryTreeTextField();
    return newsCategoryTreeTextField.getPanelWithFieldAndButton();
  }

  @Override
  public final void bindModel(NewsTableModel model) {
    final NewsCategoryTreeTextField newsCategoryTreeTextField = categoryControl.getNewsCategoryTreeTextField();
    // Selects and focuses the field before applying, so the user can type a new category straight
    // away.
    newsCategoryTreeTextField.selectAll();
    newsCategoryTreeTextField.requestFocus();
    applyFilter(model);
  }

  @Override
  protected final void setupFilter(NewsTableModel model) {
    // Returns without setting anything until the constructor has assigned categoryControl.
    if (null == categoryControl) return;

    final NewsCategoryInfo mycategroyInfo = categoryControl.getNewsCategoryInfo();

    if (mycategroyInfo.isAllCategories()) {
      model.setFilterAttribute(StandardNewsAttributes.numberOfStoriesAttribute, Long.valueOf(NewsTableModel.defaultNewsCount));
    }
    else {
      // The story count comes from capNewsCount applied to the number of selected categories and
      // 50.
      model.setFilterAttribute(StandardNewsAttributes.numberOfStoriesAttribute, Long.valueOf(NewsTableModel.capNewsCount(mycategroyInfo.getNewsCategories().size(), 50L)));
      model.setFilterAttribute(StandardNewsAttributes.categoryAttribute, mycategroyInfo.getNewsCategoriesAsCsv());
    }
  }

  @Override
  public final String[] getFilterKeys() {
    return new String[]{getName()};
  }

  @Override
  public final String[] getFilterValues() {
    // The value shown is the category info's own string form, paired with the single key from
    // getFilterKeys.
    return new String[]{categoryControl.getNewsCategoryInfo().toString()};
  }

  @Override
  public final LCSessionProperties toSessionProperties() {
    LCSessionProperties properties = new LCSessionProperties();
    properties.setProperty("category", categoryControl.getNewsCategoryTreeTextField().getText());
    properties.setProperty("type", getType());
    return properties;
  }

  @Override
  public final void loadSessionProperties(LCSessionProperties sessionProperties) {
    if (sessionProperties.containsKey("category")) {
      // Without a saved "category" entry the current selection is kept; with one, the rebuilt info
      // is applied through the same change callback a user edit triggers.
      categoryControl.setNewsCategoryInfo(new NewsCategoryInfo(sessionProperties.getProperty("category")));
      categoryControl.onCategoryChanged();
    }
  }

}
