/*
 * Wraps the session properties that define one pad type and reads its settings from them. These
 * include instance limits, the comma-separated list of supported actions, the type and group, a
 * localized label and deprecation data. Alternatives for a deprecated pad are resolved by name
 * against the pad container held by the live chart state. getProperties merges the per-type
 * defaults from PadUtils over the stored entries.
 */
package com.lanvofen.livecharts.applets;

import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.i18n.LanguageManager;
import com.lanvofen.util.struct.LCSessionProperties;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class LCPadInfo {
    private static final LanguageManager languageManager = LanguageManager.getInstance();
    private LCSessionProperties properties;

    public LCPadInfo(LCSessionProperties props) {
        this.properties = props;
    }

    public int getMax() {
        return properties.getInt("max", 1);
    }
    /**
     * Without a "wrkspcmax" entry the per-workspace limit equals the overall "max", which itself
     * defaults to 1.
     */
    public int getMaxPerWorkspace() {
        return properties.getInt("wrkspcmax", getMax());
    }

    public String[] getSupportedActions() {
        return CommonUtils.tokenize(properties.getProperty("actions"), ",", true);
    }

    public final boolean isActionSupported(String action) {
        // The action list is re-read from the properties and turned into a new set on every call.
        Set actions = new HashSet(Arrays.asList(getSupportedActions()));

        return actions.contains(action);
    }

    public String getLabel() {
        String defaultLabel = properties.getProperty("label");
        String type = getType();

        if (type == null) {
            // With no type, the raw label is returned, or an empty string when that is absent too.
            return CommonUtils.stringOrDefault(defaultLabel, "");
        } else {
            // Only the part after the first dot names the label key, so type "chart.line" looks up
            // "pad.line.label". A type whose only dot is its last character, such as "chart.", is
            // used whole.
            int dotPos = type.indexOf('.');

            if (dotPos >= 0 && dotPos < type.length() - 1) {
                type = type.substring(dotPos + 1);
            }

            String label = languageManager.lookup("pad." + type + ".label", defaultLabel);

            return CommonUtils.nonEmptyStringOrDefault(label, defaultLabel);
        }
    }

    public String getType() {
        return properties.getProperty("type");
    }

    public String getGroup() {
        return properties.getProperty("group");
    }

    public LCSessionProperties getProperties() {
        LCSessionProperties props = new LCSessionProperties();
        props.putAll(properties);
        // Defaults are added after the pad's own entries, so for a key present in both, the
        // PadUtils default wins.
        props.putAll(PadUtils.getDefaultProperties(getType()));

        return props;
    }

    public final boolean getBooleanProperty(String string) {
        return properties.getBoolean(string, false);
    }

    public boolean isDeprecated() {
        return properties.getBoolean("deprecated", false);
    }

    public LCPadInfo[] getDeprecatedAlternatives() {
        String alternatives = properties.getProperty("alternatives");
        LCPadContainer padContainer = LiveChartState.getInstance().getLcPadContainer();

        if (padContainer != null) {
            List result = new LinkedList();
            // Type names that the container does not know are skipped, so the result can be
            // shorter than the "alternatives" list.
            String[] types = CommonUtils.split(alternatives, ",");
            int count = types.length;

            for(int index = 0; index < count; ++index) {
                String type = types[index];
                LCPadInfo padInfo = padContainer.getPadInfo(type);

                if (padInfo != null) {
                    result.add(padInfo);
                }
            }

            return
                    (LCPadInfo[])result.toArray(new LCPadInfo[result.size()]);
        } else {
            // With no pad container there is nothing to resolve against, and an empty array is
            // returned.
            return new LCPadInfo[0];
        }
    }

    public final String toString() {
        return getLabel();
    }
}
