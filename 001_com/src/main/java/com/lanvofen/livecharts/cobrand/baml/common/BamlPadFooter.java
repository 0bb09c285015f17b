/*
 * Extends the pad footer with a legal label on the east side and, on the west, a left-aligned
 * update-time panel. The panel holds a localized caption and a time label, both in the default
 * font at 10 points. It stays hidden until setUpdateTime first fills the label, and
 * setUpdatePanelVisible can hide or show it afterward.
 */
package com.lanvofen.livecharts.cobrand.baml.common;

import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.util.DateTimeFormat;
import com.lanvofen.livecharts.applets.LCPad;
import com.lanvofen.livecharts.applets.PadUtils;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.PadFooter;
import com.lanvofen.livecharts.runtime.LCProperties;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * Pad footer for BAML pages.
 */
public final class BamlPadFooter extends PadFooter {

    /**
     * Date and time patterns for the update label, shared by every footer; the suffix below is
     * appended to each formatted time.
     */
    private static DateTimeFormat dateFormat = new DateTimeFormat("MM/DD/YY", "HH:MM AM");
    private static String timeZoneSuffix = " ET";

    private JPanel updatePanel = null;

    private LCLabel updateLabel = null;

    public BamlPadFooter(LCPad pad) {
        super(pad);

        Component legalPadLabel = PadUtils.createLegalPadLabel(pad);
        add(legalPadLabel, BorderLayout.EAST);

        Font normalFont =
                LCProperties.getInstance().getFont("DEFAULT_FONT").deriveFont(10.0f);

        updateLabel = new LCLabel("", normalFont);

        updatePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        updatePanel.setVisible(false);
        updatePanel.setOpaque(false);
        updatePanel.setBorder(BorderFactory.createEmptyBorder());
        // The caption is the localized updatetime text followed by a colon and a space.
        updatePanel.add(new LCLabel(languageManager.getCommonText("updatetime").concat(": "), normalFont));
        updatePanel.add(updateLabel);
        add(updatePanel, BorderLayout.WEST);
    }

    /**
     * A null time, or one the formatter throws on, shows N/A. In every case the panel is then made
     * visible.
     */
    public final void setUpdateTime(DateTime time) {
        if (time == null) {
            updateLabel.setText("N/A");
        } else {
            String timeStr;
            try {
                timeStr = dateFormat.format(time) + timeZoneSuffix;
            } catch (Exception e) {
                timeStr = "N/A";
            }
            updateLabel.setText(timeStr);
        }
        updatePanel.setVisible(true);
    }

    public final void setUpdatePanelVisible(boolean visible) {
        updatePanel.setVisible(visible);
    }
}
