/*
 * Collects a name for a new web feed category in one text field and checks it on OK with
 * WebFeedManager against the feed tree's current selection path. A rejected name shows an error,
 * puts focus back on the field and leaves the dialog open. An accepted name becomes a
 * WebFeedCategory that is added at that same path. The dialog then calls syncTreeButton if the web
 * feed panel's tree is hidden, and hides itself. showCentered centres the dialog over the visible
 * window holding the given component before showing it.
 */
package com.lanvofen.livecharts.webfeed;

import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.LCPanel;
import com.lanvofen.livecharts.common.LCTextField;
import com.lanvofen.livecharts.dialogs.CommonDialog;
import com.lanvofen.livecharts.dialogs.GridPanel;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.util.i18n.LanguageManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;

import javax.swing.border.EmptyBorder;

public final class NewCategoryDialog extends CommonDialog {

    private static final LanguageManager languageManager = LanguageManager.getInstance();
    private static final WebFeedManager feedManager = WebFeedManager.getInstance();

    private FeedTree feedTree;
    private LCTextField nameField;

    public NewCategoryDialog(FeedTree feedTree) {
        this.feedTree = feedTree;

        setTitle(languageManager.getText("comp.webfeed.cnc"));
        // Text field sized for about 15 columns.
        nameField = new LCTextField(15);

        GridPanel main = new GridPanel();
        main.setBorder(new EmptyBorder(2, 2, 2, 2));

        // The titled panel is registered under the key "main" with an empty title; the two rows
        // below are placed into it by that key.
        main.addTitledPanel("main", "", 0, 0, 1, 1);
        main.addComponentRowAligned("main", new Component[]{
                new LCLabel(languageManager.getText("comp.webfeed.cname").concat(":"))},
                0, 0, 1, 1, javax.swing.SwingConstants.CENTER);
        main.addComponentRowAligned("main", new Component[]{nameField},
                1, 0, 1, 1, javax.swing.SwingConstants.CENTER);

        Container c = getContentPane();
        c.setLayout(new BorderLayout());
        c.add(main, BorderLayout.CENTER);

        LCPanel bottom = new LCPanel(new FlowLayout(FlowLayout.CENTER, 3, 4));
        bottom.add(createOkButton());
        bottom.add(createCancelButton());
        c.add(bottom, BorderLayout.SOUTH);

        pack();
    }

    /**
     * The same selection path is used for the name check and as the place where the category is
     * added, so the check applies where the category will actually go.
     */
    @Override
    protected final void onConfirm() {
        final String name = nameField.getText();

        if (!WebFeedManager.isNameAvailable(name, feedTree.getSelectionPath())) {
            GuiUtil.showErrorDialog(this, languageManager.getText("comp.webfeed.cnamenotvalid"));
            nameField.requestFocus();
            return;
        }

        WebFeedCategory category = new WebFeedCategory();
        category.setName(name);

        WebFeedManager.addCategory(category, feedTree, feedTree.getSelectionPath());

        final WebFeedPanel webFeedPanel = feedTree.getWebFeedPad().getWebFeedPanel();
        // syncTreeButton is called only when the panel reports its tree as not visible.
        if (!webFeedPanel.isTreeVisible()) {
            webFeedPanel.syncTreeButton();
        }
        // Reached only on success; the error branch returns earlier and leaves the dialog on
        // screen.
        setVisible(false);
    }

    public final void showCentered(Component c) {
        GuiUtil.centerComponentOn(this, GuiUtil.getVisibleAncestorWindow(c));
        setVisible(true);
    }
}
