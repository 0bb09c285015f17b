/*
 * Shows one news story in its own window, wrapping a NewsViewerPanel and titling the window from
 * the story's service, story number, date and time fields. Four static fields hold the last window
 * bounds, written in removeNotify, and every later frame uses them for its size. dispose detaches
 * the story and drops the frame from its container's list.
 */
package com.lanvofen.livecharts.newnews;

import com.lanvofen.jmaf.news.StandardNewsFields;
import com.lanvofen.livecharts.applets.LCPadType;
import com.lanvofen.livecharts.common.SmallButton;
import com.lanvofen.livecharts.dialogs.CommonFrame;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.runtime.actions.ActionInfo;
import com.lanvofen.livecharts.runtime.actions.StandaloneActionExecutor;
import com.lanvofen.util.Command;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.i18n.LanguageManager;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public final class NewsStoryFrame extends CommonFrame implements StandaloneActionExecutor {
    private static final LanguageManager languageManager = LanguageManager.getInstance();

    // Bounds of the last closed story frame, shared by all story frames
    public static int savedY;
    public static int savedWidth;
    public static int savedHeight;
    public static int savedX;
    /**
     * May be null; dispose checks it before removing this frame from the container's frame list.
     */
    private NewsStoryFrameContainer container;
    private NewsViewerPanel viewerPanel;

    public NewsStoryFrame(NewsStoryFrameContainer container, NewsViewerPanel viewerPanel) {
        this.container = container;
        this.viewerPanel = viewerPanel;
        setStateIconInfo(ResourceManager.getStateIconInfo(LCPadType.news.getType()));
        setIconImage(ResourceManager.newsPadImage);
        updateTitle();

        // The close button only hides the frame, so the frame and its panel stay available.
        SmallButton closeButton = new SmallButton(languageManager.getCommonText("close"));
        closeButton.setToolTipText(languageManager.getText("comp.newsnews.closensw"));
        closeButton.addActionListener(new ActionListener() {
            public final void actionPerformed(ActionEvent e) {
                hideIfVisible();
            }
        });
        viewerPanel.addHeaderButton(closeButton);

        Container c = getContentPane();
        c.setBackground(viewerPanel.getNewsViewerProperties().backgroundColor);
        c.setLayout(new BorderLayout(0, 0));
        c.add(viewerPanel, "Center");

        pack();
    }

    private void updateTitle() {
        String storyNum = viewerPanel.getFieldText(StandardNewsFields.storyNumField);
        String date = viewerPanel.getFieldText(StandardNewsFields.dateField);
        String time = viewerPanel.getFieldText(StandardNewsFields.timeField);
        String service = viewerPanel.getFieldText(StandardNewsFields.serviceField);
        // Missing fields become empty strings through stringOrDefault, so the title never shows
        // "null" for them.
        setTitle(languageManager.getCommonText("news").concat(": ") +
            CommonUtils.stringOrDefault((Object) service, "") + " " +
            CommonUtils.stringOrDefault((Object) storyNum, "") + " " +
            CommonUtils.stringOrDefault((Object) date, "") + " " +
            CommonUtils.stringOrDefault((Object) time, ""));
    }

    @Override
    public final Dimension getPreferredSize() {
        // A saved size of zero means no frame has been closed yet; for example, savedWidth 0 and
        // savedHeight 600 gives 800x600.
        return new Dimension(savedWidth == 0 ? 800 : savedWidth, savedHeight == 0 ? 480 : savedHeight);
    }

    public final NewsViewerPanel getNewsViewerPanel() {
        return viewerPanel;
    }

    public final void hideIfVisible() {
        if (isVisible()) {
            setVisible(false);
        }
    }

    @Override
    public final void dispose() {
        // The story is detached from the viewer before the frame leaves the container's list, so a
        // later showStory cannot pick up this frame.
        viewerPanel.detachStory();

        if (container != null) {
            container.frames.remove(this);
        }

        super.dispose();
    }

    public final void refreshStory() {
        viewerPanel.applyStyle();
        updateTitle();
    }

    /**
     * Confirm and cancel are overridden to do nothing, so the frame closes only through hiding or
     * dispose.
     */
    @Override
    protected final void onConfirm() {
    }

    @Override
    protected final void onCancel() {
    }

    /**
     * Commands for actions are built by the viewer panel, which holds the story and its state.
     */
    public final Command createCommand(ActionInfo ai) {
        return viewerPanel.getActionCommand(ai);
    }

    /**
     * True only when all four saved values are zero, which is the case until removeNotify first
     * records a window.
     */
    public static boolean isDefaultBounds() {
        if (savedX == 0 && savedY == 0 && savedWidth == 0 && savedHeight == 0) {
            return true;
        }

        return false;
    }

    /**
     * Runs when the native window is released, as during dispose; the bounds it records set the
     * next frame's size and the container's placement.
     */
    @Override
    public final void removeNotify() {
        super.removeNotify();

        savedX = getX();
        savedY = getY();
        savedWidth = getWidth();
        savedHeight = getHeight();
    }
}
