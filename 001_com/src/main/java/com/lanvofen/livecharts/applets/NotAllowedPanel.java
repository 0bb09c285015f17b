/*
 * Shows a pad that only displays a centered message naming a requested pad type, in default
 * colors. The constructor keeps the given session properties and derives the display name.
 * getProperties merges those kept properties back in, so the original type and settings are kept
 * when this pad's state is saved.
 */
package com.lanvofen.livecharts.applets;

import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class NotAllowedPanel extends LCPad {

    public NotAllowedPanel(LiveChartState state, LCSessionProperties props) {
        super(state, LocalizedMessages.getText("comp.lcpad.ne"), props);
        this.type = props.getProperty("type");
        this.properties = props;

        // The prefix up to the first dot is dropped only when the dot is neither first nor last.
        // For example, "x.chart" becomes "chart", while ".chart" and "chart." stay as they are.
        String padName = type != null ? type : "";
        int i;
        if ((i = padName.indexOf('.')) > 0 && i < padName.length() - 1) {
            padName = padName.substring(i + 1);
        }

        // The name defaults to upper case, so "chart" gives "CHART". If the initial properties
        // hold pads.chart.label, that label is used instead, wrapped in double quotes.
        String outputName = padName.toUpperCase();
        LCSessionProperties props2 = LiveChartState.getInstance().getLcPadContainer().getInitialProperties();
        if (props2.containsKey("pads." + padName + ".label")) {
            outputName = "\"".concat(props2.getProperty("pads." + padName + ".label")).concat("\"");
        }

        placeholderLabel = new JLabel(
            CommonUtils.isEmpty(type)
                ? LocalizedMessages.getText("comp.lcpad.ne")
                : LocalizedMessages.format("comp.lcpad.notenttmpl", new Object[]{outputName}),
            SwingConstants.CENTER
        );
        add(placeholderLabel, BorderLayout.CENTER);
        // This must come after the label is created, because setProperties colors
        // placeholderLabel.
        setProperties(new LCSessionProperties());
    }

    @Override
    public void setProperties(LCSessionProperties props) {
        super.setProperties(props);

        LCProperties properties = LCProperties.getInstance();
        setBackground(properties.getColor("DEFAULT_BGCOLOR"));
        placeholderLabel.setBackground(properties.getColor("DEFAULT_BGCOLOR"));
        placeholderLabel.setForeground(properties.getColor("DEFAULT_COLOR"));
    }

    @Override
    public LCSessionProperties getProperties() {
        // It starts from a copy of the construction-time properties, so the original keys survive
        // alongside the base pad's properties.
        LCSessionProperties props = properties.copy();
        props.addAll(super.getProperties());
        return props;
    }

    /**
     * This pad is closable.
     *
     * @return true
     */
    @Override
    public final boolean canClose() {
        return true;
    }

    // /////////////////////////////////////
    //
    // private stuff
    //
    // ////////////////////////////////////
    private JLabel placeholderLabel;
    private String type;
    private LCSessionProperties properties;

    // this pad cannot be linked
    @Override
    public boolean isLinkable() {
        return false;
    }

    @Override
    public String getType() {
        // A null or empty stored type falls back to the base pad's type.
        return CommonUtils.isEmpty(type) ? super.getType() : type;
    }

    protected final void applyPadState(boolean lock, String key) {
    }

    @Override
    public final void showProperties() {
    }
}
