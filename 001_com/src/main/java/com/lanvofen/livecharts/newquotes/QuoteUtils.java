/*
 * Static helpers for quote views. One picks a column alignment from a field's value type. The
 * others build a Swing tree of portfolios grouped by `PortfolioType`, taken from
 * `PortfolioManager`'s non-empty groups. When the hibernation flag is on, portfolios that are not
 * loaded are wrapped in `PortfolioWrapper`, which gives them a "not loaded" label and a disabled
 * state.
 */
package com.lanvofen.livecharts.newquotes;

import com.lanvofen.jmaf.portfolio.PortfolioType;
import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.IPortfolio;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.util.Price;
import com.lanvofen.jmaf.util.RString;
import com.lanvofen.livecharts.common.Iconifiable;
import com.lanvofen.livecharts.portfolio.PortfolioManager;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.util.common.Disabable;
import com.lanvofen.util.i18n.LanguageManager;

import java.util.Iterator;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.SwingConstants;
import javax.swing.tree.DefaultMutableTreeNode;

public final class QuoteUtils
{

  private static LanguageManager languageManager = LanguageManager.getInstance();

  /**
   * Right-aligns `Double`, `Integer`, `Long`, `Price`, `DateTime` and `RString` fields and
   * left-aligns everything else, including a null field; for example a `Double` field gives RIGHT
   * and a `String` field gives LEFT.
   */
  public static int getFieldAlignment(ActiveField field)
  {
    int alignment = SwingConstants.LEFT;

    if (field != null)
    {
      Class type = field.getType();

      if (type == Double.class || type == Integer.class || type == Long.class
          || type == Price.class || type == DateTime.class || type == RString.class)
      {
        alignment = SwingConstants.RIGHT;
      }
    }
    return alignment;
  }

  // read-only portfolio groups are always included
  public static DefaultMutableTreeNode buildPortfolioTree(IPortfolio includePortfolio, boolean includeEditable)
  {
    // Delegates with `includeEditable` fixed at true and `hibernationFeature` false, whatever
    // argument is passed, so no group is skipped and no portfolio is wrapped.
    return buildPortfolioTreeFull(includePortfolio, true, false);
  }

  // builds a tree of the non-empty portfolio groups, preceded by the given portfolio if any
  public static DefaultMutableTreeNode buildPortfolioTreeFull(IPortfolio includePortfolio, boolean includeEditable, boolean hibernationFeature)
  {
    // The root's user object is an empty string; its children are the optional given portfolio,
    // then one node per group.
    DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode("");

    if (includePortfolio != null)
    {
      rootNode.add(new DefaultMutableTreeNode(includePortfolio));
    }

    PortfolioManager portMngr = PortfolioManager.getInstance();

    // Group order follows the iteration order of the map returned by `getNonEmptyPortfolioGroups`.
    for (Iterator iter = portMngr.getNonEmptyPortfolioGroups().entrySet().iterator(); iter.hasNext();)
    {
      final Map.Entry entry = (Map.Entry)iter.next();
      final PortfolioType type = (PortfolioType)entry.getKey();

      // When `includeEditable` is false, read-only groups are skipped.
      if(!includeEditable && type.isReadOnly())
        continue;

      String typeTitle = type.getTitle();
      // A group that is downloading gets the localized downloading text appended in parentheses
      // after its title.
      if (type.isDownlaoding())
        typeTitle += " (" + languageManager.getCommonText("tooltip.downloading") + ")";

      // A final copy is needed because the anonymous `Iconifiable` below captures it.
      final String title = typeTitle;
      // The tree shows a node's user object through `toString`, so this wrapper displays the group
      // title with the folder icon and no selected icon.
      DefaultMutableTreeNode portfolioGroupNode = new DefaultMutableTreeNode(new Iconifiable() {
        public String toString()
        {
          return title;
        }

        public Icon getIcon()
        {
          return ResourceManager.folderStateIcon.getIcon();
        }

        public Icon getSelectedIcon()
        {
          return null;
        }
      });

      IPortfolio[] portfolios = (IPortfolio[]) entry.getValue();

      for(int i = 0; i < portfolios.length; i++)
      {
        IPortfolio port = portfolios[i];
        Object portfolioOrWrapped = null;

        // A portfolio is wrapped only when hibernation is on and it is not loaded; its label
        // becomes its name, a space and the localized "not loaded" text.
        if(hibernationFeature && !port.isLoaded())
        {
          portfolioOrWrapped = new PortfolioWrapper(port, port.getName() + " " + languageManager.getText("comp.newquotes.notloaded"));
        }
        else
        {
          portfolioOrWrapped = port;
        }

        portfolioGroupNode.add(new DefaultMutableTreeNode(portfolioOrWrapped));
      }
      rootNode.add(portfolioGroupNode);
    }

    // If no portfolio was given and every group was skipped or none exist, a single localized text
    // node is added so the tree is never empty.
    if (rootNode.getChildCount() == 0){
      rootNode.add(new DefaultMutableTreeNode(LanguageManager.getInstance().getText("comp.newquotes.nosl")));
    }

    return rootNode;
  }

  /**
   * Wraps a portfolio with its own label and disabled flag, and passes icon requests to the
   * portfolio when it is `Iconifiable`, otherwise returns null.
   */
  public static final class PortfolioWrapper implements Iconifiable, Disabable
  {
    private IPortfolio portfolio;
    private boolean disabled;
    private String label;

    public PortfolioWrapper(IPortfolio portfolio, String label)
    {
      this.portfolio = portfolio;
      this.label = label;
      // Disabled when the portfolio is disabled or not loaded; the value is fixed here and changes
      // afterwards only through `setDisabled`.
      this.disabled = portfolio.isDisabled() ? true : !portfolio.isLoaded();
    }

    public IPortfolio getPortfolio()
    {
      return portfolio;
    }

    public Icon getIcon()
    {
      if (portfolio instanceof Iconifiable)
        return ((Iconifiable)portfolio).getIcon();
      return null;
    }

    public Icon getSelectedIcon()
    {
      if (portfolio instanceof Iconifiable)
        return ((Iconifiable)portfolio).getSelectedIcon();
      return null;
    }

    public boolean isDisabled()
    {
      return disabled;
    }

    public void setDisabled(boolean disabled)
    {
      this.disabled = disabled;
    }

    public String toString()
    {
      return label;
    }
  }

}
