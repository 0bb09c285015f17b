/*
 * Builds a form for a web feed's name, URL, history and refresh settings and, on confirmation,
 * either creates a new feed or updates the one being edited. The mode depends only on whether
 * setEditedNodePath was called first: without it editedNode stays null and the dialog inserts
 * under the tree's current selection. onConfirm validates the name and URL, writes the result
 * through the shared WebFeedManager and the tree's model, and hides the dialog only when every
 * check passes. A rejected entry leaves the form open with focus on the field at fault.
 */
package com.lanvofen.livecharts.webfeed;

import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.LCPanel;
import com.lanvofen.livecharts.common.LCSpinner;
import com.lanvofen.livecharts.common.LCTextField;
import com.lanvofen.livecharts.dialogs.CommonDialog;
import com.lanvofen.livecharts.dialogs.GridPanel;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.i18n.LanguageManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;

import javax.swing.JPanel;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EmptyBorder;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public final class FeedDialog extends CommonDialog {
    private static final LanguageManager languageManager = LanguageManager.getInstance();
    private static final WebFeedManager feedManager = WebFeedManager.getInstance();

    /**
     * Tree the dialog works on; its selection decides where an inserted feed goes, and its model
     * is told about in-place edits.
     */
    private FeedTree feedTree;
    /**
     * Path and node of the feed under edit, both set only by setEditedNodePath; the parent of
     * editedPath is where a re-created feed is added.
     */
    private TreePath editedPath;
    private FeedTreeNode editedNode;
    private LCTextField nameField;
    private LCTextField urlField;
    private LCSpinner historySpinner;
    private LCSpinner refreshSpinner;

    public FeedDialog(final FeedTree feedTree) {
        super();

        this.feedTree = feedTree;

        setTitle(languageManager.getText("comp.webfeed.cnf"));

        nameField = new LCTextField(30);
        urlField = new LCTextField(30);

        // History is counted in days, since refreshFeed in FeedThread multiplies it by 24 * 60 *
        // 60 * 1000; it starts at 10 and ranges from 0 to 30.
        SpinnerNumberModel historySpinnerNumModel = new SpinnerNumberModel(10, 0, 30, 1);
        historySpinner = new LCSpinner(historySpinnerNumModel);

        // The refresh value starts at 5 and is held between 1 and 60.
        SpinnerNumberModel refreshSpinnerNumModel = new SpinnerNumberModel(5, 1, 60, 1);
        refreshSpinner = new LCSpinner(refreshSpinnerNumModel);

        final GridPanel mainPane = new GridPanel();
        mainPane.setBorder(new EmptyBorder(2, 2, 2, 2));//top, left, bottom, right
        mainPane.addTitledPanel("main", "", 0, 0, 1, 1);

        mainPane.addComponentRowAligned("main", new Component[] {new LCLabel(languageManager.getCommonText("name") + ":")}, 0, 0, 1, 1, 0);
        mainPane.addComponentRowAligned("main", new Component[] {nameField}, 1, 0, 1, 1, 0);

        mainPane.addComponentRowAligned("main", new Component[] {new LCLabel(languageManager.getText("comp.webfeed.faddr") + ":")}, 0, 1, 1, 1, 0);
        mainPane.addComponentRowAligned("main", new Component[] {urlField}, 1, 1, 1, 1, 0);

        mainPane.addComponentRowAligned("main", new Component[] {new LCLabel(languageManager.getText("comp.webfeed.hist") + ":")}, 0, 2, 1, 1, 0);
        mainPane.addComponentRowAligned("main", new Component[] {historySpinner}, 1, 2, 1, 1, 0);

        mainPane.addComponentRowAligned("main", new Component[] {new LCLabel(languageManager.getText("comp.webfeed.refresh") + ":")}, 0, 3, 1, 1, 0);
        mainPane.addComponentRowAligned("main", new Component[] {refreshSpinner}, 1, 3, 1, 1, 0);

        final Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());
        contentPane.add(mainPane, BorderLayout.CENTER);

        JPanel pane = new LCPanel(new FlowLayout(FlowLayout.CENTER, 3, 4));
        pane.add(createOkButton());
        pane.add(createCancelButton());

        contentPane.add(pane, BorderLayout.SOUTH);

        pack();
    }

    @Override
    protected final void onConfirm() {
        // Checks run in order, name first and then URL; each failure shows an error, moves focus
        // to the field and returns without touching any feed.
        String name = nameField.getText();
        if (CommonUtils.isEmpty(name)) {
            GuiUtil.showErrorDialog(this, languageManager.getText("comp.webfeed.namenotvalidmsg"));
            nameField.requestFocus();
            return;
        }

        String url = urlField.getText();
        boolean empty = CommonUtils.isEmpty(url);
        boolean insertMode = isInsertMode();
        // An empty URL, or one already held by feedManager, is rejected; in edit mode the edited
        // feed may keep its own URL.
        if (empty || ((insertMode || !((WebFeed) editedNode.getUserObject()).getUrl().equals(url)) && feedManager.hasFeed(url))) {
            GuiUtil.showErrorDialog(this, languageManager.getText(empty ? "comp.webfeed.urlnotvalidmsg" : "comp.webfeed.feedexistsmsg"));
            urlField.requestFocus();
            return;
        }

        int history = ((Integer) historySpinner.getValue()).intValue();
        int refresh = ((Integer) refreshSpinner.getValue()).intValue();

        if (insertMode) {
            WebFeed feed = new WebFeed();
            feed.setName(name);
            feed.setUrl(url);
            feed.setRefreshRate(refresh);
            feed.setHistory(history);

            feedManager.addFeed(feed, feedTree, feedTree.getSelectionPath());
        } else {
            WebFeed feed = (WebFeed) editedNode.getUserObject();
            // When the URL is unchanged, the existing WebFeed object is updated in place and
            // nodeChanged makes the tree redraw its label.
            if (feed.getUrl().equals(url)) {
                feed.setName(name);
                feed.setRefreshRate(refresh);
                feed.setHistory(history);

                ((DefaultTreeModel) feedTree.getModel()).nodeChanged(editedNode);
            } else {
                // A changed URL is treated as a different feed, so a fresh WebFeed is added under
                // the old node's parent before the old node is removed.
                WebFeed newFeed = new WebFeed();
                newFeed.setName(name);
                newFeed.setUrl(url);
                newFeed.setRefreshRate(refresh);
                newFeed.setHistory(history);

                feedManager.addFeed(newFeed, feedTree, editedPath.getParentPath());
                feedManager.removeNode(editedNode);
            }
        }

        // syncTreeButton is called only when the panel reports its tree as not visible.
        WebFeedPanel webFeedPanel = feedTree.getWebFeedPad().getWebFeedPanel();
        if (!webFeedPanel.isTreeVisible()) {
            webFeedPanel.syncTreeButton();
        }

        // Reached only after every check has passed and the feed was written.
        setVisible(false);
    }

    public final void showCentered(Component parent) {
        // Centres on the visible window that contains parent, not on parent itself.
        GuiUtil.centerComponentOn(this, GuiUtil.getVisibleAncestorWindow(parent));

        setVisible(true);
    }

    /**
     * True until setEditedNodePath supplies a node; onConfirm uses it to choose between adding and
     * editing.
     */
    public final boolean isInsertMode() {
        if (editedNode == null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Call before showing the dialog to edit a feed. The path's last component has to be a
     * FeedTreeNode holding a WebFeed, or the casts throw ClassCastException. The title switches to
     * the edit text and every field is filled from the feed.
     */
    public final void setEditedNodePath(TreePath path) {
        editedPath = path;
        editedNode = (FeedTreeNode) path.getLastPathComponent();

        setTitle(languageManager.getText("comp.webfeed.ef"));

        WebFeed feed = (WebFeed) editedNode.getUserObject();

        nameField.setText(feed.getName());
        urlField.setText(feed.getUrl());
        historySpinner.setValue(feed.getHistory());
        refreshSpinner.setValue(feed.getRefreshRate());
    }
}
