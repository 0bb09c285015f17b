/*
 * Describes one kind of portfolio. It holds an id, a title key that is translated through a shared
 * LanguageManager, flags for which edits are allowed (create, delete, rename, reorder, copy,
 * export), and limits on lists and symbols per list. All of these are fixed by the constructor;
 * after that, only the downloading flag can change, and only for types that are not deletable.
 * Subclasses supply getDisplayName. isAvailable can tie the type to a boolean LiveChartState
 * parameter, so availability can change at run time.
 */
package com.lanvofen.jmaf.portfolio;

import com.lanvofen.jmaf.tuple.IPortfolio;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.i18n.LanguageManager;

public abstract class PortfolioType
{
  /**
   * Shared by all instances to translate title and warning keys.
   */
  private static LanguageManager languageManager = LanguageManager.getInstance();

  private String id;
  private String title;
  private boolean sortedByName = false;
  /**
   * Name of a boolean LiveChartState parameter; null means the type is always available.
   */
  private String liveChartKey = null;
  private boolean external = false;
  private boolean readOnly = false;
  private boolean creatable = true;
  private boolean deletable = true;
  private boolean renamable = true;
  private boolean movable = true;
  private boolean copyable = false;
  private boolean exportable = false;
  private boolean hasCustomLists = false;
  private boolean userDefinedNames = false;
  private boolean isVisible = true;
  private int maxLists = 0;
  private int maxSymbolsPerList = 0;
  private boolean isDownloading = false;
  /**
   * The argument order differs from the field order: the two limits come between copyable and
   * exportable, so positional calls must follow this list.
   */
  public PortfolioType(String id, String title,
                       boolean sortedByName,
                       String liveChartKey,
                       boolean external,
                       boolean readOnly,
                       boolean creatable,
                       boolean deletable,
                       boolean renamable,
                       boolean movable,
                       boolean copyable,
                       int maxLists,
                       int maxSymbolsPerList,
                       boolean exportable,
                       boolean hasCustomLists,
                       boolean userDefinedNames,
                       boolean isVisible
                       )
    {
    this.id = id;
    this.title = title;
    this.sortedByName = sortedByName;
    this.liveChartKey = liveChartKey;
    this.external = external;
    this.readOnly = readOnly;
    this.creatable = creatable;
    this.deletable = deletable;
    this.renamable = renamable;
    this.movable = movable;
    this.maxLists = maxLists;
    this.maxSymbolsPerList = maxSymbolsPerList;
    this.copyable = copyable;
    this.exportable = exportable;
    this.hasCustomLists = hasCustomLists;
    this.userDefinedNames = userDefinedNames;
    // Every type starts out not downloading, whatever arguments are passed.
    this.isDownloading = false;
    this.isVisible = isVisible;
  }

  public String getId()
  {
    return id;
  }

  public String getTitle()
  {
    // A title that CommonUtils.isEmpty reports as empty gives an empty string with no lookup; any
    // other title is used as a text key.
    if (CommonUtils.isEmpty((Object) title)) return "";
    return languageManager.getText(title);
  }

  public boolean isSortedByName()
  {
    return sortedByName;
  }

  public final boolean isAvailable()
  {
    if (liveChartKey == null) return true;
    // The parameter is read on every call, so a change to it shows up at once.
    return LiveChartState.getInstance().getBooleanParameter(liveChartKey);
  }

  public boolean isExternal() /** check for external type */
  {
    return external;
  }

  public boolean isReadOnly() /** check if it's read only or can add/remove symbols */
  {
    return readOnly;
  }

  public final boolean isCreatable()/** check if we can add/remove portfolios  */
  {
    return creatable;
  }

  public final boolean isDeletable() /** can we delete the portfolios */
  {
    return deletable;
  }

  public final boolean isRenamable()/** can we rename the portfolios */
  {
    return renamable;
  }

  public final boolean isMovable() /** can we re arrange the portfolio order */
  {
    return movable;
  }

  public final boolean isCopyable() /** can we move symbols from this portfolio to another one */
  {
    return copyable;
  }

  public int getMaxLists() /** number of lists */
  {
    return maxLists;
  }

  public int getMaxSymbolsPerList() /** number of symbols per list */
  {
    return maxSymbolsPerList;
  }

  public abstract String getDisplayName(IPortfolio currentlySelectedPortfolio);

  /**
   * Checks if a portfolio name is valid.
   *
   * @return true, every name is currently accepted
   */
  public static boolean isPortfolioNameValid()
  {
    return true;
  }

  public final boolean isVisible() /** should this portfolio be visible to users */
  {
    return isVisible;
  }

  public String getLocalizedText(String emptyListWarning, Object... args)
  {
    // The first argument is a text key, and an empty key gives "".
    if (CommonUtils.isEmpty((Object) emptyListWarning)) {
      return "";
    }

    // Calling with no extra arguments passes an empty array, not null, so such calls still go
    // through format3; only an explicit null array takes the plain lookup.
    if (args == null) {
      return languageManager.getText(emptyListWarning);
    }

    return languageManager.format3(emptyListWarning, args);
  }

  public final boolean isExportable()
  {
    return exportable;
  }

  public boolean isDownlaoding()
  {
    return this.isDownloading;
  }

  public void setIsDownlaoding(boolean isDownlaoding)
  {
    // Only non-deletable types record the downloading state; for a deletable type the call does
    // nothing and isDownlaoding stays false.
    if(!deletable){
      this.isDownloading = isDownlaoding;
    }
  }

  public final boolean hasCustomLists()
  {
    return hasCustomLists;
  }

  public boolean isUserDefinedPortfolioNames()
  {
    return userDefinedNames;
  }
}
