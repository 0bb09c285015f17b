/*
 * Wraps a tree button that lets the user pick an account or account group from the portfolio
 * account data held by BamlAccountManager, and reports each pick to the abstract
 * onAccountSelected. The constructor shows a disabled downloading state, then loadAccounts either
 * builds and enables the tree or shows the error. If no data is available yet, the button stays as
 * it was. The tree's root and its single top child both carry the first account group, and every
 * other accepted group hangs below that child with its accepted accounts. selectAccount,
 * findAccount and getAccountItem all read this same tree.
 */
package com.lanvofen.livecharts.cobrand.baml.common;

import com.lanvofen.jmaf.baml.portfolioaccount.BamlAccount;
import com.lanvofen.jmaf.baml.portfolioaccount.BamlAccountBaseItem;
import com.lanvofen.jmaf.baml.portfolioaccount.BamlAccountFilter;
import com.lanvofen.jmaf.baml.portfolioaccount.BamlAccountGroup;
import com.lanvofen.jmaf.baml.portfolioaccount.BamlPortfolioAccountData;
import com.lanvofen.livecharts.cobrand.baml.accounts.BamlAccountManager;
import com.lanvofen.livecharts.common.LCToolTip;
import com.lanvofen.livecharts.common.LCTreeButton;
import com.lanvofen.util.i18n.LanguageManager;

import java.util.Enumeration;
import java.util.Iterator;

import javax.swing.JToolTip;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Supplies a tree button allowing you to select an account to which you are allowed access. The list of accounts
 * available is determined by <code>BamlAccountManager</code>
 */
public abstract class BamlAccountChooser
{

    protected static LanguageManager languageManager = LanguageManager.getInstance();

    private LCTreeButton treeButton;
    /**
     * When false, groups can be neither picked in the tree nor selected through selectAccount.
     */
    private boolean canSelectGroups = false;


    public BamlAccountChooser()
    {
        treeButton = new LCTreeButton()
        {

            @Override
            public final void onValueSelected(Object value)
            {
                // Values that are not account items are ignored, so neither the callback nor the
                // tooltip changes for them.
                if (value instanceof BamlAccountBaseItem)
                {
                    BamlAccountBaseItem item = (BamlAccountBaseItem) value;
                    onAccountSelected(item);
                    setToolTipText(item.getName());
                }
            }


            @Override
            public final void selectNode(DefaultMutableTreeNode node, boolean post)
            {
                super.selectNode(node, post);
                // Clearing the selection with a null node puts the prompt text back. selectAccount
                // does this when the item is not found.
                if (node == null)
                {
                    treeButton.setText(languageManager.getText("common.selectaccount"));
                }
            }


            @Override
            public final JToolTip createToolTip()
            {
                return new LCToolTip();
            }
        };
        treeButton.setText(languageManager.getText("common.downloading") + "...");
        treeButton.setEnabled(false);
        treeButton.setFullPathString(false);
        setCanSelectGroups(true);

        // Uses no filter and keeps empty groups. If the manager has no data yet, the downloading
        // text and disabled state stay.
        loadAccounts(null, true);
    }


    // Listen here for an account change event
    public abstract void onAccountSelected(BamlAccountBaseItem item);


    public void setCanSelectGroups(boolean canSelectGroups)
    {
        this.canSelectGroups = canSelectGroups;
        treeButton.setNonLeafSelectionEnabled(this.canSelectGroups);
    }


    public LCTreeButton getTreeButton()
    {
        return treeButton;
    }


    public final void loadAccounts(BamlAccountFilter filter, boolean showEmptyGroups)
    {
        BamlPortfolioAccountData portfolioAccountData = BamlAccountManager.getInstance().getBamlPortfolioAccountData();
        if (portfolioAccountData != null)
        {
            if (!portfolioAccountData.isErrorResponse())
            {
                treeButton.setEnabled(true);
                treeButton.setText(languageManager.getCommonText("selectaccount"));
                treeButton.setRootTreeNode(getAccountsTree(portfolioAccountData, showEmptyGroups, filter));
                treeButton.expandAll();
                treeButton.setToolTipText(null);
            }
            else
            {
                treeButton.setEnabled(false);
                treeButton.setText(languageManager.getText("common.error"));
                // Here the previous tree is left in place, but the button is disabled and the
                // data's HTML error message becomes its tooltip.
                treeButton.setToolTipText(portfolioAccountData.getHtmlErrorMessage());
            }
        }
    }


    public final boolean selectAccount(BamlAccountBaseItem item)
    {
        // Groups are refused when group selection is off. A null item passes this check, but
        // findNode returns null for it, so the selection is cleared and false is returned.
        if (canSelectGroups || !(item instanceof BamlAccountGroup))
        {
            DefaultMutableTreeNode selectedNode = findNode(item);
            if ((treeButton.getTree() != null))
            {
                treeButton.selectNode(selectedNode, false);
            }
            if ((item != null) && (selectedNode != null))
            {
                treeButton.setText(item.toString());
                return true;
            }
        }
        return false;
    }


    public BamlAccountBaseItem getAccountItem()
    {
        DefaultMutableTreeNode selectedNode = treeButton.getActiveTreeNode();
        if (selectedNode == null)
        {
            return null;
        }
        // The cast assumes every node's user object is an account item or null. The root's object
        // is the first account group.
        return (BamlAccountBaseItem) (selectedNode.getUserObject());
    }


    public final BamlAccountBaseItem findAccount(BamlAccountFilter filter)
    {
        if (treeButton.getTree() != null)
        {
            DefaultMutableTreeNode root = (DefaultMutableTreeNode) treeButton.getTree().getModel().getRoot();
            // Preorder visits the root first. With a null filter, the result is therefore the
            // first account group held by the root, not an account.
            Enumeration enumeration = root.preorderEnumeration();
            while (enumeration.hasMoreElements())
            {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) enumeration.nextElement();
                if (node.getUserObject() instanceof BamlAccountBaseItem)
                {
                    BamlAccountBaseItem item = (BamlAccountBaseItem) node.getUserObject();
                    // A null filter accepts every item. Rejected items are skipped, and null is
                    // returned when none is accepted.
                    if ((filter != null) && (!filter.accept(item)))
                    {
                        continue;
                    }
                    return item;
                }
            }
        }
        return null;
    }


    private DefaultMutableTreeNode findNode(BamlAccountBaseItem item)
    {
        if (item != null)
        {
            if (treeButton.getTree() != null)
            {
                DefaultMutableTreeNode root = (DefaultMutableTreeNode) treeButton.getTree().getModel().getRoot();
                // Matching uses equals. Because the root and its first child hold the same first
                // group, a search for that group returns the root.
                Enumeration enumeration = root.preorderEnumeration();
                while (enumeration.hasMoreElements())
                {
                    DefaultMutableTreeNode node = (DefaultMutableTreeNode) enumeration.nextElement();
                    if (node.getUserObject() instanceof BamlAccountBaseItem)
                    {
                        BamlAccountBaseItem nodeItem = (BamlAccountBaseItem) node.getUserObject();
                        if (nodeItem.equals(item))
                        {
                            return node;
                        }
                    }
                }
            }
        }
        return null;
    }


    private DefaultMutableTreeNode getAccountsTree(BamlPortfolioAccountData portfolioAccountData, boolean allowEmptyGroups, BamlAccountFilter filter)
    {
        DefaultMutableTreeNode root = new DefaultMutableTreeNode();
        // With null or empty groups, the result is a bare root that has no user object and no
        // children.
        if ((portfolioAccountData.accountGroups != null) && (portfolioAccountData.accountGroups.length > 0))
        {
            root.setUserObject(portfolioAccountData.accountGroups[0]);

            // The first group appears twice, as the root's object and as its only direct child.
            // The filter is not applied to it, and its own accounts are not added.
            DefaultMutableTreeNode pcAccountsNode = new DefaultMutableTreeNode(portfolioAccountData.accountGroups[0]);
            root.add(pcAccountsNode);

            // Example: groups [A, B, C] where the filter rejects B, and C holds accounts x and y
            // with y rejected, give root(A) > A > C > x.
            for (int i = 1; i < portfolioAccountData.accountGroups.length; i++)
            {
                BamlAccountGroup group = portfolioAccountData.accountGroups[i];
                if ((filter != null) && (!filter.accept(group)))
                {
                    continue;
                }

                DefaultMutableTreeNode groupNode = new DefaultMutableTreeNode(group);

                for (Iterator iterator = group.getAccounts().iterator(); iterator.hasNext();)
                {
                    BamlAccount acct = (BamlAccount) iterator.next();
                    if ((filter != null) && (!filter.accept(acct)))
                    {
                        continue;
                    }

                    DefaultMutableTreeNode treeAcct = new DefaultMutableTreeNode(acct);
                    groupNode.add(treeAcct);
                }

                // Groups left with no accepted accounts are dropped unless allowEmptyGroups is
                // true.
                if ((groupNode.getChildCount() > 0) || (allowEmptyGroups))
                {
                    pcAccountsNode.add(groupNode);
                }
            }
        }


        return root;
    }

}
