/*
 * Holds one FieldSetUtil per pad type and passes each session property load and save on to all of
 * them. registerUtils must run first, since until then loadProperties and saveProperties have
 * nothing to visit; building each util also runs its initFieldSets.
 */
package com.lanvofen.livecharts.utils.fieldset;

import com.lanvofen.util.Debug;
import com.lanvofen.util.struct.LCSessionProperties;

import java.util.HashMap;
import java.util.Map;

public class FieldSetUtilManager {

    /**
     * Type to util in a HashMap, so the order in which utils load and save is not fixed.
     */
    Map utils = new HashMap();

    public void registerUtils() {
        registerUtil(FieldSetConstants.QUOTES, new QuoteFieldSetUtil());
        registerUtil(FieldSetConstants.OPTIONS, new OptionsFieldSetUtil());
        registerUtil(FieldSetConstants.HOTLIST, new HotlistFieldSetUtil());
        registerUtil(FieldSetConstants.DETAILED_QUOTE, new DetailedQuoteFieldSetUtil());
    }

    /**
     * Checks that neither argument is null; registering a type again replaces the earlier util.
     */
    protected final void registerUtil(String type, FieldSetUtil fsu) {
        Debug.requireTrueWithMessage(type != null, "Pad type for field set util can not be null");
        Debug.requireTrueWithMessage(fsu != null, "Field set util can not be null");
        utils.put(type, fsu);
    }

    public final void loadProperties(LCSessionProperties props) {
        for (Object o : utils.values()) {
            FieldSetUtil fsu = (FieldSetUtil)o;
            fsu.loadProperties(props);
        }
    }

    public final void saveProperties(LCSessionProperties props) {
        for (Object o : utils.values()) {
            FieldSetUtil fsu = (FieldSetUtil)o;
            fsu.saveProperties(props);
        }
    }
}
