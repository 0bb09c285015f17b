/*
 * Holds independent switches and no methods, so nothing ties one flag to another; code that relies
 * on a flag has to read that flag itself.
 */
package com.lanvofen.livecharts.newquotes;

/**
 * What a quote table lets its user do. The owning pad sets these public flags before it builds the
 * table; a new instance allows everything that a plain quotes pad offers and is not an options view.
 */
public class QuoteTablePermissions
{
  public boolean canSelect = true;
  public boolean canDrag = true;
  public boolean canResize = true;
  public boolean canHide = true;
  public boolean canAddFields = true;
  public boolean canRemoveFields = true;
  public boolean canCopy = true;
  public boolean canChangeDisplay = true;
  public boolean canSetProperties = true;
  public boolean canSave = true;
  public boolean canReorder = true;
  public boolean canSummarize = true;
  public boolean canOpenSymbol = true;
  public boolean canConfigure = true;
  public boolean canAutoFit = true;
  public boolean canSetDefaults = true;
  public boolean canEdit = true;
  public boolean canExport = true;
  public boolean canSort = true;
  public boolean canSaveHeadingChanges = true;
  public boolean canEditBlackScholes = true;
  public boolean canEditCellText = true;
  public boolean canEditClickActions = true;
  public boolean canEditComments = true;
  public boolean canEditFlags = true;
  /**
   * One of the only two flags that start false, together with optionsView; setting optionsView
   * does not turn this one on.
   */
  public boolean canEditPutCallHeaders = false;
  public boolean optionsView = false;
  public boolean portfolioEnabled = true;
  public boolean dragAndDropEnabled = true;
}
