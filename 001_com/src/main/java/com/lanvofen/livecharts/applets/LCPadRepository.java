/*
 * Maps pad type names to pad implementation classes and builds pad instances by reflection. A
 * static block fills two lookup maps from the LCPadType constants. createPadFromSpec parses a type
 * and property string, merges in container sub-properties and passes the result to createPad.
 * createPad replaces unknown or deprecated types with substitutes, layers default, caller and
 * replacement properties, and calls the pad class's (LiveChartState, LCSessionProperties)
 * constructor. Instance types such as "chart.intraday" use the class of their root type, the part
 * before the first dot.
 */
package com.lanvofen.livecharts.applets;

import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.util.Debug;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.struct.LCSessionProperties;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class LCPadRepository {
    /**
     * Keyed by root type name as given by LCPadType.getType. typeByPadClass is the reverse map; if
     * two constants ever shared a pad class, the later one would win there.
     */
    private static Map padClassByType = new HashMap();
    private static Map typeByPadClass = new HashMap();
    private static Map sessionNameByPad = new HashMap();

    static {  // register each pad type
        LCPadType[] types;
        LCPadType padType;
        int length = (types = LCPadType.values()).length;
        for (int i = 0; i < length; i++) {
            padType = types[i];
            padClassByType.put(padType.getType(), padType.getPadClass());
            typeByPadClass.put(padType.getPadClass(), padType.getType());
        }
    }

    /**
     * Returns the text before the first '.', so "chart.intraday" gives "chart". A type with no
     * dot, a leading dot (pos 0) or null is returned unchanged.
     */
    public static String getRootType(String padType) {
        int pos;
        if ((padType != null) && ((pos = padType.indexOf('.')) > 0)) {
            return padType.substring(0, pos);
        } else {
            return padType;
        }
    }

    /**
     * Matches the exact class only, so a subclass of a registered pad class gives null.
     */
    public static String getTypeForClass(Class padClass) {
        return (String) typeByPadClass.get(padClass);
    }

    /**
     Return <code>true</code> if the pad instance type is registered.
     */
    public static boolean isRegistered(String padType) {
        // Only the root is checked, so "chart.anything" counts as registered whatever follows the
        // dot.
        return padClassByType.containsKey(getRootType(padType));
    }

    /**
     Get all registered pad types.
     */
    public static String[] getRegisteredTypes() {
        String[] types = new String[padClassByType.size()];
        Iterator iter = padClassByType.keySet().iterator();
        for (int i = 0; iter.hasNext(); i++) {
            types[i] = (String) iter.next();
        }
        return (types);
    }

    /**
     * Later keys override earlier ones. For an instance type with inheritprops, the parent's
     * defaults (prefix "chart." for "chart.intraday") go in first, then the type's own (prefix
     * "chart.intraday."). A root type such as "chart" gets only its own prefix.
     */
    public static LCSessionProperties getPadProperties(String padType) {
        String sessionName = (String) sessionNameByPad.get(padType);
        LCSessionProperties sessionProperties = new LCSessionProperties(sessionName);
        LCPadContainer padContainer = LiveChartState.getInstance().getLcPadContainer();
        LCSessionProperties globalProperties = padContainer.getDefaultSessionProperties();
        LCPadInfo padInfo;
        if (padType.indexOf('.') != -1) {
            // instance type: may inherit the properties of its parent type
            padInfo = padContainer.getPadInfo(padType);
            if (padInfo.getBooleanProperty("inheritprops")) {
                // Copy subproperties for parent
                sessionProperties.putAll(
                        globalProperties.getSubProperties(padType.substring(0, padType.indexOf('.') + 1))
                );
            }
        }
        // Copy global pad properties
        sessionProperties.putAll(
                globalProperties.getSubProperties(padType + '.')
        );
        return sessionProperties;
    }

    /**
     Returns an instance of the pad class registered to the specified pad type.
     */
    public static LCPad createPad(String padType, LCSessionProperties sessionProperties) {
        LiveChartState state = LiveChartState.getInstance();
        // actualType keeps the requested name for the "type" property, even when padType is
        // swapped for a substitute below.
        String actualType = padType;
        LCPadInfo padInfo = state.getLcPadContainer().getPadInfo(padType);
        LCSessionProperties sessionProperties2 = new LCSessionProperties();

        if (padInfo == null) { // unregistered padtype
            padType = LCPadType.notallowed.getType();
        } else if (padInfo.isDeprecated()) {
            LCPadInfo[] deprecatedPads = padInfo.getDeprecatedAlternatives();
            // Exactly one alternative: build that pad instead, carrying the current symbol if the
            // pad accepts one and forcing a title bar and linked state.
            if (deprecatedPads.length == 1) { // Replace with 1 alternative
                actualType = padType = deprecatedPads[0].getType();
                LCPadInfo newPadInfo = state.getLcPadContainer().getPadInfo(padType);
                if (newPadInfo.getBooleanProperty("canacceptsymbol")) { // Use symbol
                    if (!CommonUtils.isEmpty((Object) state.getSymbol())) {
                        sessionProperties2.put("symbol", state.getSymbol());
                    }
                }
                sessionProperties2.put("titlebar", true);
                sessionProperties2.put("unlinked", false);
            } else { // Choice of alternatives, or none
                // Zero or several alternatives: build the deprecated pad and write the choices
                // into the caller's properties. For example, two alternatives give
                // alternative.count=2, alternative0 and alternative1.
                padType = LCPadType.deprecated.getType();
                sessionProperties.setInt("alternative.count", deprecatedPads.length);
                for (int i = 0; i < deprecatedPads.length; i++) {
                    sessionProperties.setProperty("alternative" + i, deprecatedPads[i].getType());
                }
            }
        }
        // Looked up by root type, so an instance type gets its family's class.
        Class padClass = (Class) padClassByType.get(getRootType(padType));
        if (padClass != null) {
            try {
                // Each step overrides the one before: type defaults, then the caller's properties,
                // then "type", then the replacement settings.
                LCSessionProperties padProperties = LCPadRepository.getPadProperties(padType);
                padProperties.putAll(sessionProperties);
                padProperties.setProperty("type", actualType);  // set to actual type
                padProperties.putAll(sessionProperties2);  // replacement settings override defaults
                // Every pad class needs a public constructor taking exactly these two parameter
                // types.
                Constructor cons = padClass.getConstructor(
                        new Class[]{LiveChartState.class, LCSessionProperties.class}
                );
                return (LCPad) cons.newInstance(new Object[]{LiveChartState.getInstance(), padProperties});
            } catch (Exception err) {
                Debug.logUnwrapped(err);
                throw new RuntimeException("Error creating component of type " + padType, err);
            }
        } else {
            throw new RuntimeException("No registered component of type " + padType);
        }
    }

    /**
     * Creates an LCPad instance from the pad specification.
     *
     * @param padSpec           a string in the format &lt;padtype&gt;[:&lt;properties&gt;].
     * @param containerProperties properties whose sub-properties for the pad type and id
     *                            are added to the properties of the created pad
     */
    public static LCPad createPadFromSpec(String padSpec, LCSessionProperties containerProperties) {
        String padType;
        // The type is lowercased to match LCPadType names. The property text after ':' comes from
        // the original spec, so its case is kept.
        int delimIdx = padSpec.indexOf(':');
        if (delimIdx < 0) {
            padType = padSpec.toLowerCase();
        } else {
            padType = padSpec.toLowerCase().substring(0, delimIdx);
        }
        LCPadInfo padInfo = LiveChartState.getInstance().getLcPadContainer().getPadInfo(padType);

        // family type: the part before the first '.'
        String padFamilyType = (padType.indexOf('.') != -1) ? padType.substring(0, padType.indexOf('.')) : padType;

        LCSessionProperties sessionProperties;
        // Only a type that neither the container nor LCPadType knows becomes "empty", and the
        // spec's properties are then dropped. A known family with an unknown instance, such as
        // "chart.custom", passes through here, and createPad turns it into notallowed.
        if ((padInfo == null) && (LCPadType.findByType(padFamilyType) == null)) {
            // Unrecognized type, substitute with "empty"
            padType = LCPadType.empty.getType();
            sessionProperties = new LCSessionProperties();
        } else if (delimIdx < 0) {
            sessionProperties = new LCSessionProperties();
        } else {
            sessionProperties = new LCSessionProperties(padSpec.substring(delimIdx + 1));
        }
        // Container sub-properties are added in rising precedence, each step overriding earlier
        // values and the spec's own. The family prefix comes first, for instance types only when
        // padInfo is null or allows inheriting. Then come the exact type prefix and the pad's id
        // prefix.
        if (containerProperties != null) {
            if (!padFamilyType.equals(padType) && ((padInfo == null) || padInfo.getBooleanProperty("inheritprops"))) {
                sessionProperties.putAll(containerProperties.getSubProperties(padFamilyType + '.'));
            }
            sessionProperties.putAll(containerProperties.getSubProperties(padType + '.'));
        }
        String id = sessionProperties.getProperty("id");
        if (!CommonUtils.isEmpty((Object) id) && (containerProperties != null)) {
            sessionProperties.putAll(containerProperties.getSubProperties(id + '.'));
        }
        return createPad(padType, sessionProperties);
    }
}
