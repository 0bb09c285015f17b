/*
 * Gives announcement tooltips for the static slot 6 field and rating tooltips for slot 7, compared
 * by identity; other fields or null values return null.
 */
package com.lanvofen.jmaf.tuple;

import com.lanvofen.jmaf.ActiveFieldToolTipProvider;

final class CitiToolTipProvider implements ActiveFieldToolTipProvider {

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
