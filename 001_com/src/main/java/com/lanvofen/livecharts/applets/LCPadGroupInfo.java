/*
 * Describes one pad group from its session properties. The constructor registers the group's icon
 * with the resource manager when an "icon" property is set. The label comes from a language lookup
 * keyed by the group id, with the "label" property as fallback. The member pads are found on each
 * call by scanning every pad info in the live chart state's pad container for a matching "group"
 * property.
 */
package com.lanvofen.livecharts.applets;

import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.i18n.LanguageManager;
import com.lanvofen.util.struct.LCSessionProperties;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public final class LCPadGroupInfo {
    private static final LanguageManager languageManager = LanguageManager.getInstance();

    private LCSessionProperties properties;
    private String groupId;

    public LCPadGroupInfo(String id, LCSessionProperties props) {
        this.groupId = id;
        this.properties = props;

        String icon = props.getProperty("icon", "");

        if (!CommonUtils.isEmpty(icon)) {
            ResourceManager.registerStateIcon(id, icon);
        }
    }


    public final String getLabel() {
        String defaultLabel = properties.getProperty("label");
        String label =languageManager.lookup("padgroup." + groupId + ".label", defaultLabel);
        // When the lookup yields an empty string, the raw "label" property is returned instead.
        return CommonUtils.nonEmptyStringOrDefault(label, defaultLabel);
    }

    public final String getId() {
        return groupId;
    }

    public final String[] getPads() {
        List pads = new LinkedList();
        LCPadContainer padContainer = LiveChartState.getInstance().getLcPadContainer();

        // With no pad container yet, the result is an empty array, not null.
        if (padContainer != null) {
            Collection padInfos = padContainer.getPadInfos().values();

            for (Object padInfo : padInfos) {
                LCPadInfo padInfo1 = (LCPadInfo) padInfo;

                // The group is read from LCPadInfo.getProperties, which merges in the PadUtils
                // defaults for the pad's type, so a default group value takes part in the match.
                if (groupId.equals(padInfo1.getProperties().getProperty("group"))) {
                    pads.add(padInfo1.getType());
                }
            }
        }

        return (String[]) pads.toArray(new String[pads.size()]);
    }

    public final LCSessionProperties getProperties() {
        // Callers get a fresh properties object, so putting keys into it does not change this
        // group's own properties.
        LCSessionProperties props = new LCSessionProperties();
        props.putAll(properties);
        return props;
    }

    @Override
    public final String toString() {
        return getLabel();
    }
}
