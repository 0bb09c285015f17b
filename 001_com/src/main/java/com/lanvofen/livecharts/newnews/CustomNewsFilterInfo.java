/*
 * Holds a free-form news filter made of service, categories, keyword, symbols, fsn, a headline
 * count and an optional time range, plus a selection type and four selection values. Binding a
 * model opens CustomNewsFilterDialog, and the filter is applied only when the dialog is confirmed.
 * setupFilter then copies each non-empty setting into the model as a filter attribute. The same
 * settings feed the key and value arrays shown to the user, the equality check in isSameAs and the
 * session properties, where this class adds its own five entries to those of the parent.
 */
package com.lanvofen.livecharts.newnews;

import com.lanvofen.jmaf.news.SearchString;
import com.lanvofen.jmaf.news.StandardNewsAttributes;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.Component;

public class CustomNewsFilterInfo extends NewsFilterInfo {
  /**
   * Stored by setValues and session loading and returned by its getter; neither setupFilter nor
   * isSameAs reads it or the four values below.
   */
  private int selectionType=0;
  private String catValue;
  private String topicValue;
  private String industryValue;
  private String regionValue;

  public CustomNewsFilterInfo() {
  }

  @Override
  public String getName() {
    return languageManager.getText("comp.news.custom");
  }

  @Override
  public String getType() {
    return "CUSTOM";
  }

  @Override
  public Component getComponent() {
    // There is no inline component because editing happens in the dialog that bindModel opens.
    return null;
  }

  @Override
  public void bindModel(NewsTableModel model) {
    // For this type, binding means opening the dialog; NamedCustomNewsFilterInfo overrides this to
    // apply its stored values directly.
    this.showEditDialog(model);
  }

  @Override
  protected void setupFilter(NewsTableModel model) {
    long totalNumberOfStories;

    // An empty service or category list is skipped, so this method sets no attribute for it.
    if(!CommonUtils.isEmpty(service))
      model.setFilterAttribute(StandardNewsAttributes.serviceAttribute,service);

    if(!CommonUtils.isEmpty(categories))
      model.setFilterAttribute(StandardNewsAttributes.categoryAttribute,categories);

    // The category count comes from the comma-separated list and is used only for the headline
    // count below.
    String strings[]=CommonUtils.split(categories,",");
    int numberOfCategories=strings.length;

    // keywords
    if(!CommonUtils.isEmpty(keyword)) {
      // The search string is built from the trimmed keyword, while the stored keyword keeps its
      // surrounding spaces.
      SearchString searchString=new SearchString(keyword.trim());
      model.setFilterAttribute(StandardNewsAttributes.searchStringAttribute,searchString);
    }

    // symbols
    int numberOfSymbols=0;
    if(!CommonUtils.isEmpty(symbols)) {
      // Symbols are tokenized on commas. The assignment inside the test records their count for
      // the headline calculation, and an empty array sets no symbol attribute.
      String symbolStrings[]=CommonUtils.tokenize(symbols,",",true);
      if((numberOfSymbols=symbolStrings.length)>0)
        model.setFilterAttribute(StandardNewsAttributes.symbolAttribute,symbolStrings);
    }

    // fsns
    if(!CommonUtils.isEmpty(fsn))
      model.setFilterAttribute(StandardNewsAttributes.fsnAttribute,fsn.trim());

    // number of headlines
    totalNumberOfStories=Math.max(1,numberOfSymbols)*Math.max(1,numberOfCategories);
    // Each factor is at least 1, so an empty list never zeroes the count. For example, 3 symbols
    // and 4 categories give 12, and no symbols with 4 categories give 4. The product is then
    // passed through capNewsCount with 50, and the headline count chosen in the dialog is the
    // upper limit.
    totalNumberOfStories=Math.min(NewsTableModel.capNewsCount((int)totalNumberOfStories,50L),headlineCount);
    // The story count is set on every call, unlike the attributes above, so every custom filter
    // carries one.
    model.setFilterAttribute(StandardNewsAttributes.numberOfStoriesAttribute,Long.valueOf(totalNumberOfStories));

    // time range
    if(useTimeRange) {
      // Times apply only when the range is switched on; each end is optional, and a null end is
      // left out.
      if(fromTime!=null)
        model.setFilterAttribute(StandardNewsAttributes.beginTimeAttribute,fromTime);

      if(toTime!=null)
        model.setFilterAttribute(StandardNewsAttributes.endTimeAttribute,toTime);
    }
  }

  @Override
  public String[] getFilterKeys() {
    // The labels pair entry by entry with getFilterValues: service, category, keyword, symbols,
    // fsn, headline count and the two time bounds.
    return new String[]{
      languageManager.commonText("service"),
      languageManager.commonText("category"),
      languageManager.commonText("keyword"),
      languageManager.commonText("symsyms"),
      languageManager.getText("comp.newsnews.fsn"),
      languageManager.getText("comp.newsnews.numofh"),
      languageManager.getText("comp.newsnews.betmmddyy"),
      languageManager.getText("comp.newsnews.andmmddyy")
    };

  }

  @Override
  public String[] getFilterValues() {
    // When the time range is off, the last two entries are null.
    return new String[]{
      service,
      categories,
      keyword,
      symbols,
      fsn,
      Long.toString(headlineCount),
      useTimeRange?fromTime.toString():null,
      useTimeRange?toTime.toString():null
    };
  }

  /**
   * Returns whether the user confirmed the dialog, which is built around this object, and applies
   * the filter to the model only in that case.
   */
  public final boolean showEditDialog(NewsTableModel model) {
    CustomNewsFilterDialog newsFilterDialog=new CustomNewsFilterDialog(this);
    boolean ok=newsFilterDialog.showDialog(null);
    if(ok)
      this.applyFilter(model);

    return ok;
  }


  /**
   * Replaces every setting at once with no checks; cv, tv, iv and rv become the category, topic,
   * industry and region values, in that order.
   */
  public final void setValues(
      String service,
      String categories,
      int selectionType,
      String cv,
      String tv,
      String iv,
      String rv,
      String keyword,
      String symbols,
      String fsn,
      int headlineCount,
      boolean useTimeRange,
      DateTime fromTime,
      DateTime toTime) {

    this.service=service;
    this.categories=categories;
    this.selectionType=selectionType;
    this.catValue=cv;
    this.topicValue=tv;
    this.industryValue=iv;
    this.regionValue=rv;
    this.keyword=keyword;
    this.symbols=symbols;
    this.fsn=fsn;
    this.headlineCount=headlineCount;
    this.useTimeRange=useTimeRange;
    this.fromTime=fromTime;
    this.toTime=toTime;

  }


  @Override
  public final boolean isSameAs(NewsFilterInfo newsFilterInfo) {
    // Any other type, including null, gives false; a NamedCustomNewsFilterInfo passes this test.
    if (newsFilterInfo instanceof CustomNewsFilterInfo) {
      CustomNewsFilterInfo customNewsFilterInfo = (CustomNewsFilterInfo) newsFilterInfo;

      // Each text setting goes through stringOrDefault with an empty default before the two sides
      // are compared.
      if (!CommonUtils.stringOrDefault(service, "").equals(CommonUtils.stringOrDefault(customNewsFilterInfo.service, ""))) {
        return false;
      }
      if (!CommonUtils.stringOrDefault(categories, "").equals(CommonUtils.stringOrDefault(customNewsFilterInfo.categories, ""))) {
        return false;
      }
      if (!CommonUtils.stringOrDefault(keyword, "").equals(CommonUtils.stringOrDefault(customNewsFilterInfo.keyword, ""))) {
        return false;
      }
      if (!CommonUtils.stringOrDefault(symbols, "").equals(CommonUtils.stringOrDefault(customNewsFilterInfo.symbols, ""))) {
        return false;
      }
      if (!CommonUtils.stringOrDefault(fsn, "").equals(CommonUtils.stringOrDefault(customNewsFilterInfo.fsn, ""))) {
        return false;
      }
      if (headlineCount != customNewsFilterInfo.headlineCount) {
        return false;
      }
      if (useTimeRange != customNewsFilterInfo.useTimeRange) {
        return false;
      }
      // Two times match when both are null or both hold the same millis; one null and one set is a
      // mismatch. The selection type and its four values are not compared.
      if ((this.fromTime != null && customNewsFilterInfo.fromTime != null && this.fromTime.millis == customNewsFilterInfo.fromTime.millis) || (this.fromTime == null && customNewsFilterInfo.fromTime == null)) {

      }
      else {
        return false;
      }
      if ((this.toTime != null && customNewsFilterInfo.toTime != null && this.toTime.millis == customNewsFilterInfo.toTime.millis) || (this.toTime == null && customNewsFilterInfo.toTime == null)) {

      }
      else {
        return false;
      }

      return true;
    } else {
      return false;
    }
  }

  public int getSelectionType() {return selectionType;}
  public String getCatValue() {return this.catValue;}
  public String getTopicValue() {return this.topicValue;}
  public String getIndustryValue() {return this.industryValue;}
  public String getRegionValue() {return this.regionValue;}

  @Override
  public LCSessionProperties toSessionProperties() {
    // Starts from the parent's properties and adds the selection settings under the keys that
    // loadSessionProperties reads back.
    LCSessionProperties props=super.toSessionProperties();
    props.setInt("selectiontype",this.selectionType);
    props.setProperty("catvalue",this.catValue);
    props.setProperty("topicvalue",this.topicValue);
    props.setProperty("industryvalue",this.industryValue);
    props.setProperty("regionvalue",this.regionValue);
    return props;
  }

  @Override
  public final void loadSessionProperties(LCSessionProperties props) {
    super.loadSessionProperties(props);
    // Each key is read only when it is present, so properties saved without selection settings
    // leave the current values in place.
    if(props.containsKey("selectiontype"))
      this.selectionType=props.getInt("selectiontype",this.selectionType);

    if(props.containsKey("catvalue"))
      this.catValue=props.getProperty("catvalue",this.catValue);

    if(props.containsKey("topicvalue"))
      this.topicValue=props.getProperty("topicvalue",this.topicValue);

    if(props.containsKey("industryvalue"))
      this.industryValue=props.getProperty("industryvalue",this.industryValue);

    if(props.containsKey("regionvalue"))
      this.regionValue=props.getProperty("regionvalue",this.regionValue);

  }

}
