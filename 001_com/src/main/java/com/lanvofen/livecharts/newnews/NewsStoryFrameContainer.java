/*
 * Creates and reuses NewsStoryFrame windows for stories shown from an owner component. showStory
 * first looks for a frame already showing the same story object and, failing that and if
 * showDetails is set, reuses the first open frame. Otherwise it builds a new viewer and frame and
 * places it either at the saved location or centred on the owner's window. Every frame's viewer
 * shares one NewsViewerProperties, so applyProperties updates that object and refreshes each open
 * frame.
 */
package com.lanvofen.livecharts.newnews;

import com.lanvofen.jmaf.news.NewsStory;
import com.lanvofen.livecharts.utils.GuiUtil;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class NewsStoryFrameContainer {
    /**
     * Package-visible so NewsStoryFrame.dispose can remove itself; the list order decides which
     * frame is first in line for reuse.
     */
    List frames = new ArrayList();
    /**
     * Passed by reference to each new NewsViewerPanel, so changes made through setProperties reach
     * all viewers after a refresh.
     */
    public NewsViewerProperties viewerProperties = new NewsViewerProperties();
    private Component owner;

    public NewsStoryFrameContainer(Component owner) {
        this.owner = owner;
    }

    public final void showStory(NewsStory story) {
        NewsStoryFrame useFrame = null;

        for (Iterator i = frames.iterator(); i.hasNext(); ) {
            NewsStoryFrame frame = (NewsStoryFrame)i.next();
            // Matching uses identity, so only the same NewsStory object counts as already shown.
            if (frame.getNewsViewerPanel().getNewsStory() == story) {
                useFrame = frame;

                break;
            }
        }

        // Otherwise reuse the first open frame when configured to
        if (useFrame == null && viewerProperties.showDetails && !frames.isEmpty()) {
            useFrame = (NewsStoryFrame)frames.get(0);
        }

        NewsViewerPanel viewer;
        if (useFrame != null) {
            viewer = useFrame.getNewsViewerPanel();
            viewer.setNewsStory(story);
        } else {
            viewer = new NewsViewerPanel(story, viewerProperties);
            viewer.setOwner(owner);

            useFrame = new NewsStoryFrame(this, viewer);
            // When no frame has been closed yet, the new frame is centred on the owner's visible
            // window; otherwise it reopens at the last saved position.
            if (NewsStoryFrame.isDefaultBounds()) {
                GuiUtil.centerComponentOn(useFrame, GuiUtil.getVisibleAncestorWindow(owner));
            } else {
                useFrame.setLocation(NewsStoryFrame.savedX, NewsStoryFrame.savedY);
            }

            frames.add(useFrame);
        }

        useFrame.setVisible(true);
        // Whichever path was taken, the frame is shown and the story pane gets focus.
        viewer.getStoryPane().requestFocus();
    }

    public final void applyProperties(NewsProperties newsProperties) {
        viewerProperties.setProperties(newsProperties);

        refreshAllFrames();
    }

    public final void refreshAllFrames() {
        for (Iterator i = frames.iterator(); i.hasNext(); ) {
            NewsStoryFrame frame = (NewsStoryFrame)i.next();
            frame.refreshStory();
        }
    }

    public final Component getOwner() {
        return owner;
    }
}
