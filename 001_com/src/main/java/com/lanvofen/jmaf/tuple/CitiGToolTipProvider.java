/*
 * Maps the static slot 6 and slot 7 fields, compared by identity, to the announcement and rating
 * tooltips built by CitiStatusFlags; any other field or a null value gives null.
 */
package com.lanvofen.jmaf.tuple;

import com.lanvofen.jmaf.ActiveFieldToolTipProvider;

final class CitiGToolTipProvider implements ActiveFieldToolTipProvider {
    CitiGToolTipProvider(CitiGStatusFlags flags) {}

    public final String getToolTip(ActiveField af, Object value) {
        if (af == StatusFlags.activeFields[6] && value != null) {
            return CitiStatusFlags.getAnnouncementTooltip(value.toString());
        }

        if (af == StatusFlags.activeFields[7] && value != null) {
            return CitiStatusFlags.getRatingTooltip(value.toString());
        }
        return null;
    }
}
