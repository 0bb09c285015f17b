/*
 * Abstract base for the data source behind one quote-table row. Subclasses supply values, titles,
 * types, precision, sorting and the subscribe, unsubscribe and refresh life cycle. The base keeps
 * the listener list, an optional field set, the row's portfolio position and snapshot,
 * auto-convert and Black-Scholes settings. Notifying listeners is left to overrides of
 * `notifyListeners`, which does nothing here.
 */
package com.lanvofen.livecharts.newquotes;

import com.lanvofen.jmaf.blackscholes.BlackScholesSettings;
import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.ActiveFieldFlag;
import com.lanvofen.jmaf.tuple.IPortfolioPosition;
import com.lanvofen.util.Disposable;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.i18n.LanguageManager;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public abstract class QuotesRowDataProvider implements Disposable
{

  protected static LanguageManager languageManager = LanguageManager.getInstance();

  protected int statusCode;
  /**
   * A `Vector`, so individual add and remove calls are synchronized.
   */
  protected List listeners;
  protected Set fieldSet;
  protected IPortfolioPosition portfolioPosition;
  protected boolean snapshotMode;
  protected boolean tryAutoConvert;
  protected BlackScholesSettings blackScholesSettings;

  protected QuotesRowDataProvider()
  {
    // No field set is given, so `fieldSet` stays null.
    this(null);
  }

  protected QuotesRowDataProvider(Set aFieldSet)
  {
    statusCode = 0;
    listeners = new Vector();
    fieldSet = null;
    portfolioPosition = null;
    snapshotMode = false;
    tryAutoConvert = false;

    // The set is stored as given, without copying, and may be null.
    fieldSet = aFieldSet;
  }

  public abstract String getId();

  public abstract Object getFieldValue(ActiveField activeField, QuoteTableProperties qtprops);

  public abstract String getTitle(QuoteTableProperties qtprops);

  protected abstract double getNumericValue(ActiveField activeField);

  public abstract int getFieldType(ActiveField activeField);

  public abstract int getFieldPrecision(ActiveField activeField);

  public abstract boolean isSortable();

  public abstract boolean isTreatedAsSymbol();

  public abstract void refresh();

  public abstract void subscribe();

  public abstract boolean isHibernated();

  public abstract void unsubscribe();

  /**
   * Only clears listeners; subclasses that override this should keep that step.
   */
  public void dispose()
  {
    listeners.clear();
  }

  /**
   * Final, so a provider's string form is always its id.
   */
  public final String toString()
  {
    return getId();
  }

  public int getStatus()
  {
    return statusCode;
  }

  public final void addListener(RowDataListener listener)
  {
    listeners.add(listener);
  }

  public final void removeListener(RowDataListener listener)
  {
    listeners.remove(listener);
  }

  protected void notifyListeners()
  {
  }

  public boolean needsRefresh()
  {
    return false;
  }

  public boolean isHighlighted(ActiveField activeField)
  {
    return false;
  }

  public String getStatusText()
  {
    return null;
  }

  public IPortfolioPosition getPortfolioPosition()
  {
    return portfolioPosition;
  }

  public void setPortfolioPosition(IPortfolioPosition portfolioPos)
  {
    portfolioPosition = portfolioPos;
  }

  public boolean isSnapshotMode()
  {
    return snapshotMode;
  }

  public void setSnapshotMode(boolean flag)
  {
    snapshotMode = flag;
  }

  public boolean isTryAutoConvert()
  {
    return tryAutoConvert;
  }

  public void setTryAutoConvert(boolean flag)
  {
    tryAutoConvert = flag;
  }

  public void setBlackScholesSettings(BlackScholesSettings blackScholesSettings)
  {
    this.blackScholesSettings = blackScholesSettings;
  }

  public boolean hasFlag(ActiveField activeField, ActiveFieldFlag activeFieldFlag)
  {
    return false;
  }

  public void setFlag(ActiveField activeField, ActiveFieldFlag activeFieldFlag)
  {
  }

  /**
   * Builds the id followed by one line per collapsed position. For example, id "X" with collapsed
   * positions "A" and "B" gives "X\nA\nB".
   */
  public final String getDisplayId()
  {
    StringBuilder builder = new StringBuilder(getId());
    List collapsedPositions;
    // The assignment inside the condition runs only when a position exists, and a null collapsed
    // list falls back to the bare id.
    if(portfolioPosition == null || (collapsedPositions = portfolioPosition.getCollapsedPositions()) == null)
    {
      return builder.toString();
    }
    for(Iterator iter = collapsedPositions.iterator(); iter.hasNext();)
    {
      IPortfolioPosition position = (IPortfolioPosition)iter.next();
      // Null entries in the collapsed list are skipped; a null position id goes through
      // `stringOrDefault` with "\n" as the fallback.
      if(position == null)
        continue;
      builder.append("\n").append(CommonUtils.stringOrDefault((Object)position.getId(), "\n"));
      
    }
    return builder.toString();
  }
}
