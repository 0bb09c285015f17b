/*
 * Builds the research pad's page panel, with its viewer pane and right-click menu. initWithPad
 * stores the pad in pad2 before delegating to the superclass, and both createViewerPane and
 * createPopupMenu read that stored pad. The menu offers history and refresh actions, page lock, a
 * tree toggle, copying the selected leaf to favorites or a printfolio, a nested menu that mirrors
 * the research tree, PDF and print entries, and debug source views.
 */
package com.lanvofen.livecharts.research;

import com.lanvofen.livecharts.applets.LCPad;
import com.lanvofen.livecharts.common.LCPopupMenu;
import com.lanvofen.livecharts.common.InnerMenu;
import com.lanvofen.livecharts.jtemplate.JTemplatePanel;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.runtime.actions.ActionInfo;
import com.lanvofen.livecharts.utils.LCUtil;
import com.lanvofen.util.Command;
import com.lanvofen.util.i18n.LanguageManager;

import java.util.Enumeration;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/** Template panel of the research pad, with its own viewer pane and popup menu. */
public final class ResearchPanel extends JTemplatePanel {
    /**
     * The same shared model instance that ResearchPad uses.
     */
    private static final ResearchTreeModel treeModel = ResearchManager.getInstance().getResearchTreeModel();
    private static final LanguageManager messages = LanguageManager.getInstance();
    private ResearchPad pad2;


    public ResearchPanel(ResearchPad pad) {
        super(pad);
    }


    /**
     * Assigned first, so any override reached from super.initWithPad already sees the pad.
     */
    @Override
    public final void initWithPad(LCPad pad) {
        pad2 = (ResearchPad) pad;
        super.initWithPad(pad);
    }


    @Override
    protected final void createViewerPane() {
        viewerPane = new ResearchViewerPane(pad2);
    }


    /**
     * Every enabled state is read from the pad when the menu is built.
     */
    @Override
    protected final JPopupMenu createPopupMenu() {
        final LCPopupMenu menu = new LCPopupMenu();
        final JMenuItem backItem = menu.addActionMenuItem(ActionInfo.RESEARCH_BACK, pad2.createCommand(ActionInfo.RESEARCH_BACK));
        backItem.setEnabled(pad2.hasPrevious());

        JMenuItem forwardItem = menu.addActionMenuItem(ActionInfo.RESEARCH_FORWARD, pad2.createCommand(ActionInfo.RESEARCH_FORWARD));
        forwardItem.setEnabled(pad2.hasNext());

        menu.addActionMenuItem(ActionInfo.RESEARCH_REFRESH, pad2.createCommand(ActionInfo.RESEARCH_REFRESH));
        menu.addSeparator();

        menu.addActionCheckboxMenuItem(ActionInfo.RESEARCH_LOCKPAGE, pad2.isPageLocked(), pad2.createCommand(ActionInfo.RESEARCH_LOCKPAGE));

        menu.addMenuItem(pad2.isTreeVisible() ? messages.getString("comp.research.hidetree") : messages.getString("comp.research.showtree"), null, -1, new Command() {
            public final void execute() {
                pad2.setTreeVisible(!pad2.isTreeVisible());
            }
        });
        menu.addSeparator();

        final ResearchTreeNode selected;

        // Favorite and printfolio actions appear only when a leaf is selected.
        if (((selected = pad2.getSelectedNode()) != null) && selected.isLeaf()) {
            final String id = selected.getId();
            final ResearchTree tree = pad2.getResearchTree();
            final TreePath selPath = new TreePath(selected.getPath());
            boolean canAdd;

            // The favorites item is left out when the selection is already under favorites, and
            // disabled when favorites already holds a leaf with the same id.
            if (!tree.isUnderFavorites(selPath)) {
                JMenuItem favItem = menu.addMenuItem(messages.getString("comp.research.addtofav"), null, -1, new Command() {
                    public final void execute() {
                        tree.copyToFavorites(selected);
                    }
                });
                favItem.setEnabled(!treeModel.getFavoritesNode().hasLeafId(id));
            }

            // One item per printfolio, each disabled if that printfolio already holds the id; the
            // whole submenu is disabled when there are no printfolios.
            if (!tree.isUnderPrintfolios(selPath)) {
                InnerMenu printfoliosMenu = menu.addSubmenu("addtoprfol", messages.getString("comp.research.addtoprfol"), (Icon) null);

                for (Enumeration enumeration = treeModel.getPrintfoliosNode().children(); enumeration.hasMoreElements();) {
                    final ResearchTreeNode printfolio = (ResearchTreeNode) enumeration.nextElement();
                    JMenuItem printfolioItem = menu.addSubmenuItem("addtoprfol", printfolio.getName(), null, -1, new Command() {
                        public final void execute() {
                            tree.copyToPrintfolio(selected, printfolio);
                        }
                    });
                    canAdd = !printfolio.hasLeafId(id);
                    printfolioItem.setEnabled(canAdd);
                }
                printfoliosMenu.setEnabled(treeModel.getPrintfoliosNode().getChildCount() > 0);
            }
            menu.addSeparator();
        }

        // Paths start with "root", so they can be compared with the pad's current path.
        addTreeMenuItems(menu, menu, treeModel.getRootNode(), "root");
        menu.addSeparator();

        // All three PDF items share one enabled state.
        boolean canExport = pad2.isSelectedItemOrPrinfolio();
        JMenuItem pdfItem = menu.addMenuItem(messages.getCommonString("pdf"), null, -1, new Command() {
            public final void execute() {
                pad2.exportPdf(false, true, false);
            }
        });
        pdfItem.setEnabled(canExport);
        JMenuItem pdfDownloadItem = menu.addMenuItem(messages.getCommonString("pdfdl"), null, -1, new Command() {
            public final void execute() {
                pad2.exportPdf(true, false, false);
            }
        });
        pdfDownloadItem.setEnabled(canExport);
        JMenuItem pdfMailItem = menu.addMenuItem(messages.getCommonString("pdfmail"), null, -1, new Command() {
            public final void execute() {
                pad2.exportPdf(false, false, true);
            }
        });
        pdfMailItem.setEnabled(canExport);

        menu.addPrintMenu(pad2);
        menu.addDefaultsMenu(pad2);
        menu.addSeparator();
        menu.addDisplayPropsMenu(pad2);

        // Source and browser views are added only in debug mode.
        if (LCUtil.isDebugMode()) {
            menu.addSeparator();
            menu.addMenuItem("View Source", null, -1, new Command() {
                public final void execute() {
                    viewerPane.viewSource();
                }
            });
            menu.addMenuItem("View Adjusted Source", null, -1, new Command() {
                public final void execute() {
                    viewerPane.viewRenderedSource();
                }
            });
            menu.addMenuItem("Open In Browser", null, -1, new Command() {
                public final void execute() {
                    viewerPane.openInBrowser();
                }
            });
        }
        return menu;
    }


    /**
     * Mirrors the tree into menus recursively. Leaves and printfolio branches become items that
     * navigate to their path and are disabled when it is already the current path; other branches
     * become submenus only if hasLeaf is true, otherwise they are skipped. Paths grow as prefix
     * plus '/' plus id: under "root", child x then y gives "root/x/y".
     */
    private void addTreeMenuItems(final LCPopupMenu menu, final JComponent component, final TreeNode node, final String prefix) {
        for (Enumeration enumeration = node.children(); enumeration.hasMoreElements();) {
            final ResearchTreeNode child = (ResearchTreeNode) enumeration.nextElement();
            final String childPath = prefix + '/' + child.getId();

            if (child.isLeaf()) {
                final JMenuItem menuItem = menu.createMenuItem(child.getName(), ResourceManager.fundamentalsStateIcon.getIcon(), -1, new Command() {
                    public final void execute() {
                        // A null symbol keeps the current one and changes only the path.
                        pad2.navigateTo(null, childPath);
                    }
                });
                menuItem.setEnabled(!childPath.equals(pad2.getCurrentPath()));
                component.add(menuItem);
            } else if (treeModel.isInPrintfolios(child)) {
                final JMenuItem menuItem = menu.createMenuItem(child.getName(), ResourceManager.shrSymListStateIcon.getIcon(), -1, new Command() {
                    public final void execute() {
                        pad2.navigateTo(null, childPath);
                    }
                });
                menuItem.setEnabled(!childPath.equals(pad2.getCurrentPath()));
                component.add(menuItem);
            } else if (child.hasLeaf()) {
                InnerMenu subMenu = LCPopupMenu.createInnerMenu(child.getName(), (Icon) null);
                component.add(subMenu);
                addTreeMenuItems(menu, subMenu, child, childPath);
            }
        }
    }

}
