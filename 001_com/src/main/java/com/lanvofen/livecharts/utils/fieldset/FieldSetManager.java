package com.lanvofen.livecharts.utils.fieldset;

import com.lanvofen.livecharts.applets.MonsoonFactory;
import com.lanvofen.livecharts.runtime.LiveChartState;

/**
 * Field set manager.
 *
 */
public final class FieldSetManager {

    /**
     * Looked up on the first call and then reused. If the lookup returns null, the next call tries
     * again.
     */
    private static FieldSetUtilManager cachedManager = null;

    /**
     * Gets the field set manager.
     *
     * @return the field set manager
     */
    public static FieldSetUtilManager getManager() {
        if (cachedManager == null) {
            final MonsoonFactory monsoonFactory = LiveChartState.getInstance().getLcPadContainer().getMonsoonFactory();
            cachedManager = monsoonFactory.getFieldSetUtilManager();
        }

        return cachedManager;
    }

    /**
     * Gets the field set util.
     *
     * @param propertyName property name
     * @return field set util
     */
    public static FieldSetUtil getFieldSetUtil(final String propertyName) {
        final FieldSetUtilManager manager = getManager();
        final FieldSetUtil fieldSetUtil = (FieldSetUtil) manager.utils.get(propertyName);
        // An unknown property name is an error here rather than a null result. The exception
        // carries no message.
        if (fieldSetUtil == null) {
            throw new IllegalArgumentException();
        }

        return fieldSetUtil;
    }
}
