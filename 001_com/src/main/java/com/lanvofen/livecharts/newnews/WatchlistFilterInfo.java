/*
 * Restricts a news table to stories for the symbols in one chosen watchlist, picked from a tree
 * button of portfolios. A pick goes through onValueSelected, which stores selectedPortfolio and
 * calls applyFilter. setupFilter turns the list's position ids into symbol and story-count filter
 * attributes and remembers the applied set in filteredSymbols. While active, the object listens to
 * PortfolioManager: it is registered in onActivate and removed in onDeactivate and onDispose. As a
 * listener it rebuilds the tree when lists change, drops the selection when its list is removed
 * and refilters when positions change. Session state holds only the list's UID; a UID that cannot
 * be resolved yet is parked in pendingPortfolioKey and retried on the next portfolio-type change.
 */
package com.lanvofen.livecharts.newnews;

import com.lanvofen.jmaf.news.StandardNewsAttributes;
import com.lanvofen.jmaf.portfolio.PortfolioType;
import com.lanvofen.jmaf.tuple.IPortfolio;
import com.lanvofen.jmaf.tuple.IPortfolioPosition;
import com.lanvofen.livecharts.common.LCTreeButton;
import com.lanvofen.livecharts.newquotes.QuoteUtils;
import com.lanvofen.livecharts.portfolio.PortfolioManager;
import com.lanvofen.livecharts.portfolio.PortfolioManagerListener;
import com.lanvofen.livecharts.portfolio.TreeButtonPortfolioSelector;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.Component;
import java.awt.Dimension;
import java.util.HashSet;
import java.util.Set;

import javax.swing.SwingConstants;
import javax.swing.tree.DefaultMutableTreeNode;

public final class WatchlistFilterInfo extends NewsFilterInfo implements PortfolioManagerListener
{
    /**
     * The button's value is the tree node's selected object, and its text shows either the chosen
     * list's name or the "select watchlist" prompt.
     */
    LCTreeButton      watchlistButton;
    private NewsTableModel newsModel;
    /**
     * A null value means no list is chosen, so setupFilter finds no symbols and installs the "-"
     * symbol filter.
     */
    IPortfolio selectedPortfolio = null;
    /**
     * Holds a UID from restored session properties that PortfolioManager could not resolve yet. It
     * is cleared when the UID resolves in onPortfolioTypeChanged or when the user picks a list.
     */
    String pendingPortfolioKey = null;
    /**
     * This is the set most recently written by setupFilter. onPortfolioUpdated and onActivate
     * compare a freshly built set against it so they can skip refiltering when the positions have
     * not changed.
     */
    private Set filteredSymbols = new HashSet();

    protected WatchlistFilterInfo(final NewsTableModel model)
    {
        this.newsModel = model;
        // The tree is built by the same buildPortfolioTree(null, true) call that refreshTree uses,
        // so the initial tree and a rebuilt tree have the same shape.
        watchlistButton = new LCTreeButton(QuoteUtils.buildPortfolioTree(null, true))
        {
            @Override
            public final void onValueSelected(Object value)
            {
                // Any value that is not an IPortfolio clears the selection. The filter is
                // reapplied either way, so clearing it falls back to the empty-symbol filter.
                // A list whose positions stay on the server is loaded first and comes back here.
                if (value instanceof IPortfolio && !((IPortfolio) value).isLoaded()
                        && ((IPortfolio) value).getPortfolioType().isExportable()) {
                    PortfolioManager.getInstance().loadPortfolio((IPortfolio) value, new TreeButtonPortfolioSelector(this));
                    return;
                }
                selectedPortfolio = value instanceof IPortfolio ? (IPortfolio) value: null;
                // The label and the pending key are only updated for a real list. After a non-list
                // pick the filter is cleared, but the button keeps its previous text.
                if (selectedPortfolio != null) {
                    watchlistButton.setText(selectedPortfolio.getName());
                    pendingPortfolioKey = null;
                }
                applyFilter(newsModel);
            }

            @Override
            public final void initialize()
            {
                // Expanding every node when the tree opens shows all lists without extra clicks.
                expandAll();
            }

            @Override
            public final Dimension getPreferredSize()
            {
                Dimension dimension = super.getPreferredSize();
                // Enforces a minimum width of 120 while keeping the height, so a preferred size of
                // 90x22 becomes 120x22.
                if (dimension.width < 120) {
                    return new Dimension(120, dimension.height);
                }
                return dimension;
            }
        };
        watchlistButton.setHorizontalAlignment(SwingConstants.LEFT);
        // The prompt is set after the button exists. onPortfolioRemoved and onActivate restore
        // this same text when the selection is dropped.
        watchlistButton.setText(languageManager.getText("comp.news.selectwl"));
    }

    private void refreshTree()
    {
        // The current label is read before the fresh tree is swapped in and written back
        // afterwards, so the button still shows the chosen name or the prompt.
        final String selectedName = watchlistButton.getText();
        watchlistButton.setRootTreeNode(QuoteUtils.buildPortfolioTree(null, true));
        watchlistButton.setText(selectedName);
    }

    @Override
    public final String getName()
    {
        return languageManager.getText("comp.news.wl"); // wl=watchlist
    }

    @Override
    public final String getType()
    {
        return "WATCHLIST";
    }

    @Override
    public final Component getComponent()
    {
        return watchlistButton;
    }

    @Override
    public final void bindModel(NewsTableModel model)
    {
        // Filters the model passed in, not the newsModel field captured by the constructor.
        applyFilter(model);
    }

    private Set getSymbolSetToFilter()
    {
        // Returns a new set on every call and an empty set when no list is chosen. Null positions
        // and empty ids are skipped, and the HashSet drops duplicates, so ids A, B, A and "" give
        // {A, B}.
        Set foundSymbols = new HashSet();
        if (selectedPortfolio != null) {
            IPortfolioPosition position;
            String id;
            int positionCount = selectedPortfolio.getPositionCount();
            for (int i = 0; i < positionCount; ++i) {
                position = selectedPortfolio.getPosition(i);
                if (position != null && !CommonUtils.isEmpty((Object) (id = position.getId()))) {
                    foundSymbols.add(id);
                }
            }
        }
        return foundSymbols;
    }

    @Override
    protected final void setupFilter(NewsTableModel model)
    {
        // The set is stored before conversion, so later change checks compare against exactly what
        // was applied.
        filteredSymbols = getSymbolSetToFilter();
        String[] symbols = (String[]) filteredSymbols.toArray(new String[filteredSymbols.size()]);
        // An empty symbol list is never written; an array holding only "-" is written instead.
        model.setFilterAttribute(StandardNewsAttributes.symbolAttribute, symbols.length > 0 ? symbols : new Object[] {"-" });
        model.setFilterAttribute(StandardNewsAttributes.numberOfStoriesAttribute,
                        NewsTableModel.capNewsCount(symbols.length, 5L));
    }

    @Override
    public final String[] getFilterKeys()
    {
        // No keys or values are reported here; the selection is persisted only through
        // toSessionProperties.
        return new String[0];
    }

    @Override
    public final String[] getFilterValues()
    {
        return new String[0];
    }

    @Override
    public final LCSessionProperties toSessionProperties()
    {
        LCSessionProperties properties = new LCSessionProperties();
        properties.setProperty("type", getType());
        if (selectedPortfolio != null) {
            // The "type" key is always written, and "portfolio" is written only while a list is
            // selected.
            properties.setProperty("portfolio", selectedPortfolio.getUID());
        }
        return properties;
    }

    @Override
    public final void loadSessionProperties(LCSessionProperties properties)
    {
        if (properties.containsKey("portfolio")) {
            String key = properties.getProperty("portfolio");
            if (!CommonUtils.isEmpty((Object) key)) {
                // The UID is resolved through PortfolioManager. If a list is found, the tree is
                // searched for its node, and the label changes only when that node exists.
                IPortfolio portfolio = PortfolioManager.getInstance().getPortfolioByUid(key);
                if (portfolio != null) {
                    DefaultMutableTreeNode root = (DefaultMutableTreeNode) watchlistButton.getTree().getModel().getRoot();
                    if (selectPortfolioNode(root, portfolio)) {
                        watchlistButton.setText(portfolio.getName());
                    }
                } else {
                    // portfolios may not be loaded yet; select it once they are
                    pendingPortfolioKey = key;
                }
            }
        }
    }

    /**
     * A depth-first search that compares user objects by identity, marks the first matching node
     * active and stops there.
     */
    private boolean selectPortfolioNode(DefaultMutableTreeNode parent, IPortfolio portfolio)
    {
        if (parent.getUserObject() == portfolio) {
            watchlistButton.setActiveTreeNode(parent);
            return true;
        } else {
            int children = parent.getChildCount();
            DefaultMutableTreeNode node;
            for (int i = 0; i < children; ++i) {
                node = (DefaultMutableTreeNode) parent.getChildAt(i);
                if (selectPortfolioNode(node, portfolio)) {
                    return true;
                }
            }
        }
        return false;
    }

    public final void onPortfolioRenamed(IPortfolio portfolio, String newName)
    {
        // Compares with equals against the button's current value rather than selectedPortfolio.
        if (portfolio.equals(watchlistButton.getValue()))
            watchlistButton.setText(newName);
    }

    public final void onListChanged()
    {
        refreshTree();
    }

    public final void onPortfolioAdded(IPortfolio portfolio)
    {
        refreshTree();
    }

    public final void onPortfolioRemoved(IPortfolio portfolio)
    {
        refreshTree();
        // The tree is rebuilt first. If the removed list was the shown one, the filter falls back
        // to the "-" symbol and the prompt returns.
        if (portfolio.equals(watchlistButton.getValue())) {
            selectedPortfolio = null;
            applyFilter(newsModel);
            watchlistButton.setText(languageManager.getText("comp.news.selectwl"));
        }
    }

    public final void onPortfolioUpdated(IPortfolio portfolio, Object infoType)
    {
        Set foundSymbols;
        // Identity check against the chosen list. An empty set always refilters; otherwise {A,B}
        // against a new {A,B,C} refilters, while an unchanged {A,B} does not.
        if (portfolio == selectedPortfolio) {
            foundSymbols = getSymbolSetToFilter();
            if (foundSymbols.isEmpty() || !foundSymbols.equals(filteredSymbols)) {
                applyFilter(newsModel);
            }
        }
    }

    /**
     * Changes to portfolio data other than positions do not affect the filter.
     */
    public final void onPortfolioDataChanged(IPortfolio portfolio, Object property) {}

    public final void onPortfolioTypeChanged(PortfolioManager manager, PortfolioType portfolioType)
    {
        // Rebuilding the tree first lets selectPortfolioNode search the fresh tree, which can now
        // hold the list that was still unresolved.
        refreshTree();
        IPortfolio portfolio;
        if (pendingPortfolioKey != null) {
            portfolio = PortfolioManager.getInstance().getPortfolioByUid(pendingPortfolioKey);
            if (portfolio != null) {
                pendingPortfolioKey = null;
                DefaultMutableTreeNode root = (DefaultMutableTreeNode) watchlistButton.getTree().getModel().getRoot();
                if (selectPortfolioNode(root, portfolio)) {
                    watchlistButton.setText(portfolio.getName());
                }
            }
        }
    }

    @Override
    public final void onActivate()
    {
        // Registration here is paired with the removal in onDeactivate and onDispose, so events
        // arrive only while active.
        PortfolioManager.getInstance().addListener(this);
        refreshTree();

        Set foundSymbols;
        // if the preselected portfolio went away, reset the view
        if (selectedPortfolio != null && PortfolioManager.getInstance().getPortfolioByUid(selectedPortfolio.getUID()) == null) {
            selectedPortfolio = null;
            applyFilter(newsModel);
            watchlistButton.setText(languageManager.getText("comp.news.selectwl"));
            return;
        }
        // update the view in case the position list changed
        foundSymbols = getSymbolSetToFilter();
        if (foundSymbols.isEmpty() || !foundSymbols.equals(filteredSymbols)) {
            applyFilter(newsModel);
        }
    }

    @Override
    public final void onDeactivate()
    {
        PortfolioManager.getInstance().removeListener(this);
    }

    @Override
    public final void onDispose()
    {
        PortfolioManager.getInstance().removeListener(this);
    }
}
