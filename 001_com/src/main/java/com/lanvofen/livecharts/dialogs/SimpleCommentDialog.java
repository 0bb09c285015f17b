/*
 * Collects a free-text comment in a dialog. The constructor puts the default comment (or an empty
 * string) in a scrollable text area inside a titled grid section, with OK and Cancel buttons below
 * it. The confirm and cancel handlers record the outcome in the public fields and hide the dialog.
 * Callers read accepted and comment once it is hidden, and comment keeps the default unless OK was
 * pressed.
 */
package com.lanvofen.livecharts.dialogs;

import com.lanvofen.livecharts.common.LCPanel;
import com.lanvofen.livecharts.common.LCScrollPane;
import com.lanvofen.livecharts.common.LCTextArea;
import com.lanvofen.util.common.CommonUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public final class SimpleCommentDialog extends CommonDialog {
    public LCTextArea commentArea;
    public boolean accepted = false;
    public String comment;
    public String title;
    public SimpleCommentDialog(String title, String defaultComment) {
        // Passes a null header, so the section title falls back to the localized "comment" text.
        this(title, null, defaultComment);
    }
    public SimpleCommentDialog(String title, String headerText, String defaultComment) {
        super(title);
        this.title = title;
        this.comment = defaultComment;
        // A null default shows as an empty text area, but the comment field itself stays null.
        commentArea = new LCTextArea(CommonUtils.stringOrDefault((Object) defaultComment, ""));
        LCScrollPane scrollPane = new LCScrollPane(commentArea);
        // Selecting the whole default text lets the user overwrite it in one step.
        commentArea.selectAll();
        scrollPane.setPreferredSize(new Dimension(350, 120));
        GridPanel gridPanel = new GridPanel();
        gridPanel.setBorder(new EmptyBorder(2, 2, 2, 2));
        // A null or empty headerText falls back to the localized "comment" string.
        gridPanel.addTitledPanel("comment", CommonUtils.isEmpty((Object) headerText) ?
            DialogMessages.getString("comment") : headerText, 0, 0, 1, 1);
        gridPanel.addComponentRowAligned("comment", new Component[] {scrollPane},
                0, 0, 1, 1, 0);
        JPanel buttonPanel = new LCPanel(new FlowLayout(FlowLayout.CENTER, 3, 4));
        buttonPanel.add(createOkButton());
        buttonPanel.add(createCancelButton());
        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());
        contentPane.add(gridPanel, "Center");
        contentPane.add(buttonPanel, "South");
        pack();
    }
    @Override
    protected final void onConfirm() {
        accepted = true;
        // The text is copied only on confirm; on cancel, comment keeps its earlier value.
        comment = commentArea.getText();
        setVisible(false);
    }
    @Override
    protected final void onCancel() {
        accepted = false;
        setVisible(false);
    }
}
