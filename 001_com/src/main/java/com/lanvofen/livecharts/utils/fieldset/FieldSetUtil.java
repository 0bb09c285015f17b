/*
 * Keeps the named column sets for one kind of quote pad: a default set, a summary set, predefined
 * sets that a subclass registers in initFieldSets, and user sets kept in a name-sorted map, plus
 * column widths for each set keyed by set id. loadProperties and saveProperties move all of this
 * to and from session properties under "global.fs." plus the subclass type, using numbered keys
 * such as userfieldset0.name. Every change to user sets calls refreshChoosers, which asks each
 * open pad that is a FieldSetChooser to choose again. The instance initializer runs initFieldSets
 * as each object is built, which is how subclasses fill the maps.
 */
package com.lanvofen.livecharts.utils.fieldset;

import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.livecharts.applets.LCPad;
import com.lanvofen.livecharts.applets.LCPadContainer;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.struct.LCSessionProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public abstract class FieldSetUtil {

    /**
     * Both flags start true and nothing in this class changes them; being protected, a subclass
     * can clear them to report that it has no default or summary set.
     */
    protected boolean defaultFieldSetDefined = true;
    protected boolean summaryFieldSetDefined = true;
    
    /**
     * Walks every pad in the shared container, of any type, and calls choose on each
     * FieldSetChooser, so open pads pick up added, renamed, changed or removed sets.
     */
    private static void refreshChoosers() {
        LCPadContainer cont = LiveChartState.getInstance().getLcPadContainer();
        LCPad[] pads = cont.getAllPads();
        for (LCPad pad : pads) {
            if (pad instanceof FieldSetChooser) {
                FieldSetChooser ch = (FieldSetChooser) pad;
                ch.choose();
            }
        }
    }

    /**
     * Kept as one object for the life of the util: setDefaultFieldSet replaces its fields in
     * place, so references obtained from getDefaultFieldSet stay current.
     */
    private FieldSet defaultFieldSet = new FieldSet("dflt", new ActiveField[0]);
    /**
     * Updated in place like the default; the hotlist and quote utils register this very object as
     * "Basic", so setting summary fields changes that predefined set too.
     */
    protected FieldSet summaryFieldSet = new FieldSet("predef_summ", new ActiveField[0]);
    /**
     * Name to FieldSet in the order the subclass inserts them, which is also the order
     * getNamedFieldSets lists them.
     */
    protected Map predefinedFieldSets = new LinkedHashMap();
    /**
     * Name to FieldSet; the TreeMap keeps names in string order, so saving numbers them and
     * getUserDefinedFieldSetNames lists them in that order.
     */
    private Map userFieldSets = new TreeMap();

    /**
     * Called from the instance initializer, before any subclass field initializer or constructor
     * body runs, so implementations may use only statics and inherited state.
     */
    protected abstract void initFieldSets();

    //gets the properties type for fieldset util
    protected abstract String getType();

    /**
     * Every key this util reads or writes starts with this, e.g.
     * "global.fs.<type>.defaultfieldset".
     */
    protected String getPropertiesPrefix() {
        return "global.fs." + getType();
    }

    /**
     * Middle part of the quote width keys, giving <prefix>.quotewidths.count and
     * <prefix>.quotewidths0.widths.
     */
    protected String getWidthsPrefix() {
        return "quotewidths";
    }

    protected String getSummaryWidthsPrefix() {
        return "quotesummwidths";
    }

    /**
     * Loads in a fixed order: default set, user sets, then quote and summary widths. User sets and
     * widths are cleared first, so a load replaces them; the default is replaced only if the
     * stored list names at least one known field.
     */
    public void loadProperties(LCSessionProperties props) {
        String pfx = getPropertiesPrefix();

        loadDefaultFieldSet(pfx, props);
        loadUserFieldSets(pfx, props);
        loadQuoteWidths(pfx, props);
        // and now the summary widths
        loadSummaryWidths(pfx,  props);

    }

    /**
     * Splits a comma list and maps each name through StandardActiveFields.findField, keeping order
     * and dropping names it cannot resolve, so a three-name list with one unknown name gives two
     * fields; a list with no known names gives an empty array.
     */
    protected ActiveField[] parseFields(String fieldsStr) {
        String[] fieldsB = CommonUtils.split(fieldsStr, ",");
        List fldsF = new ArrayList();
        String fld;
        ActiveField activeField;
        for (String s : fieldsB) {
            fld = s;
            activeField = StandardActiveFields.findField(fld);
            if (activeField != null) {
                fldsF.add(activeField);
            }
        }
        return (ActiveField[])fldsF.toArray(new ActiveField[0]);
    }

    /**
     * Leaves the default set as initFieldSets built it when the key is absent or no listed name
     * resolves.
     */
    protected void loadDefaultFieldSet(String pfx, LCSessionProperties props) {
        // default field set
        if (props.containsKey(pfx + ".defaultfieldset")) {
            String str = props.getProperty(pfx + ".defaultfieldset");
            ActiveField[] fields = parseFields(str);
            if (fields != null && fields.length > 0) {
                setDefaultFieldSet(fields);
            }
        }
    }

    /**
     * Final, so every subclass reads user sets with the same layout: <pfx>.userfieldset.count,
     * then <pfx>.userfieldset<i>.id, .name and .fields for i from 0.
     */
    protected final void loadUserFieldSets(String pfx, LCSessionProperties props) {
        // clear user def sets
        userFieldSets.clear();

        // user defined field sets
        int count = props.getInt(pfx + ".userfieldset.count", 0);
        for (int i = 0; i < count; i++) {
            String baseKey = pfx + ".userfieldset" + i;
            String id = props.getProperty(baseKey + ".id");
            String flds;
            ActiveField[] fields;
            String name = props.getProperty(baseKey + ".name");
            // The name becomes the map key, so entries without one are skipped.
            if (CommonUtils.isEmpty((Object) name)) {
                continue;
            }
            flds = props.getProperty(baseKey + ".fields");
            fields = parseFields(flds);
            // A set whose fields all fail to resolve is dropped as well.
            if (fields != null && fields.length > 0) {
                // An entry saved without an id gets the lowest free usrflds_ number among the sets
                // loaded so far.
                if (CommonUtils.isEmpty((Object) id)) {
                    id = getNextUserDefinedFieldsetId();
                }
                // A repeated name replaces the earlier entry; putUserFieldSet refreshes the
                // choosers once for each loaded set.
                putUserFieldSet(name, id, fields);
            }
        }
    }

    /**
     * Reads <pfx>.quotewidths<i>.fieldsetid and .widths pairs into quoteWidths. They are keyed by
     * set id rather than by name, so widths follow a set through renames.
     */
    protected void loadQuoteWidths(String pfx, LCSessionProperties props) {
        quoteWidths.clear();
        String wdths_prefix = getWidthsPrefix();
        int count = props.getInt(pfx + '.' + wdths_prefix + ".count", 0);
        for (int i = 0; i < count; i++) {
            String baseKey = pfx + '.' + wdths_prefix +i;
            String id = props.getProperty(baseKey + ".fieldsetid");
            if (CommonUtils.isEmpty((Object) id)) {
                continue;
            }
            String wdths = props.getProperty(baseKey + ".widths");
            String[] widthsStrArr = CommonUtils.splitByComma(wdths);
            // Only entries that split into at least one width are stored.
            if (widthsStrArr.length > 0) {
                int[] widths = new int[widthsStrArr.length];
                for (int j = 0; j < widths.length; j++) {
                    // A width that is not a number falls back to -1, so "80,x,60" gives {80, -1,
                    // 60}.
                    widths[j] = CommonUtils.toInt((Object) widthsStrArr[j], -1);
                }
                quoteWidths.put(id, widths);
            }

        }
    }

    /**
     * Same layout as loadQuoteWidths under the summary prefix, but final, so no subclass can
     * redirect where summary widths come from.
     */
    protected final void loadSummaryWidths(String pfx, LCSessionProperties props) {
        summaryWidths.clear();
        String wdths_prefix = getSummaryWidthsPrefix();
        int count = props.getInt(pfx + '.' + wdths_prefix + ".count", 0);
        for (int i = 0; i < count; i++) {
            String baseKey = pfx + '.' + wdths_prefix + i;
            String id = props.getProperty(baseKey + ".fieldsetid");
            if (CommonUtils.isEmpty((Object) id)) {
                continue;
            }
            String wdths = props.getProperty(baseKey + ".widths");
            String[] widthsStrArr = CommonUtils.splitByComma(wdths);
            if (widthsStrArr.length > 0) {
                int[] widths = new int[widthsStrArr.length];
                for (int j = 0; j < widths.length; j++) {
                    widths[j] = CommonUtils.toInt((Object) widthsStrArr[j], -1);
                }
                summaryWidths.put(id, widths);
            }
        }
    }

    /**
     * Writes the keys loadProperties reads; final, so every subclass saves under its "global.fs."
     * prefix even when it loads from older keys.
     */
    public final void saveProperties(LCSessionProperties props) {
        String pfx = getPropertiesPrefix();
        saveDefaultFieldSet(pfx, props);
        saveUserFieldSets(pfx, props);
        saveQuoteWidths(pfx, props);
        saveSummaryWidths(pfx,  props);
    }

    private void saveDefaultFieldSet(String pfx, LCSessionProperties props) {
        // Written on every save, even for subclasses that ignore it on load.
        props.setProperty(pfx + ".defaultfieldset", formatFields(getDefaultFieldSet().getActiveFields()));
    }

    /**
     * Each name is followed by a comma, the last one included, so {last, change} becomes
     * "last,change,".
     */
    protected String formatFields(ActiveField[] fields) {
        StringBuffer sb = new StringBuffer();
        for (ActiveField field : fields) {
            sb.append(field.getName()).append(",");
        }
        return sb.toString();
    }

    /**
     * Numbers sets 0 to size-1 in name order, so a set's index can shift after any add or remove;
     * its stored id stays with the set.
     */
    private void saveUserFieldSets(String pfx, LCSessionProperties props) {
        props.setInt(pfx + ".userfieldset.count", userFieldSets.size());
        int i = 0;
        Map.Entry entry;
        FieldSet fs;
        for (Object o : userFieldSets.entrySet()) {
            entry = (Map.Entry)o;
            fs = (FieldSet)entry.getValue();
            String baseKey = pfx + ".userfieldset" + i;
            props.setProperty(baseKey + ".id", fs.getId());
            props.setProperty(baseKey + ".name", (String)entry.getKey());
            props.setProperty(baseKey + ".fields", formatFields(fs.getActiveFields()));
            i++;
        }
    }

    /**
     * Iterates a HashMap, so the index each width entry gets can differ between saves; loading
     * uses only the id stored inside each entry.
     */
    private void saveQuoteWidths(String pfx, LCSessionProperties props) {
        String wdths_prefix = getWidthsPrefix();
        props.setInt(pfx + '.' + wdths_prefix + ".count", quoteWidths.size());
        int i = 0;
        Map.Entry entry;
        for (Object o : quoteWidths.entrySet()) {
            entry = (Map.Entry)o;
            String baseKey = pfx + '.' + wdths_prefix + i;
            props.setProperty(baseKey + ".fieldsetid", (String)entry.getKey());
            props.setProperty(baseKey + ".widths", CommonUtils.join((int[])entry.getValue(), ','));
            i++;
        }
    }

    private void saveSummaryWidths(String pfx, LCSessionProperties props) {
        String wdths_prefix = getSummaryWidthsPrefix();
        props.setInt(pfx + '.' + wdths_prefix + ".count", summaryWidths.size());
        int i = 0;
        Map.Entry entry;
        for (Object o : summaryWidths.entrySet()) {
            entry = (Map.Entry) o;
            String baseKey = pfx + '.' + wdths_prefix + i;
            props.setProperty(baseKey + ".fieldsetid", (String) entry.getKey());
            props.setProperty(baseKey + ".widths", CommonUtils.join((int[]) entry.getValue(), ','));
            i++;
        }
    }

    /**
     * Returns the live map, so a caller that changes it changes this util's predefined sets.
     */
    public Map getPredefinedFieldSets() {
        return predefinedFieldSets;
    }

    /**
     * Tries usrflds_1, usrflds_2 and so on, scanning all user sets for each one, and returns the
     * first id no set has; with usrflds_1 and usrflds_3 in use it returns usrflds_2.
     */
    private String getNextUserDefinedFieldsetId() {
        int i = 0;
        String s;
        boolean nextFree;
        while (true) {
            i++;
            s = "usrflds_" + i;
            nextFree = true;
            // search for free
            for (Object o : userFieldSets.values()) {
                FieldSet fs = (FieldSet) o;
                if (s.equals(fs.getId())) {
                    nextFree = false;
                    break;
                }
            }
            if (nextFree) {
                break;
            }
        }
        return s;
    }

    /**
     * Searches predefined sets, user sets and the given defaultFieldSet for one whose fields are
     * the same objects in the same order, compared with !=. An empty fields array matches the
     * first set with no fields. The map is a HashMap, so when several sets match, which one comes
     * back is not fixed; null means none matched.
     */
    public final FieldSet findMatchingFieldSet(Object[] fields, FieldSet defaultFieldSet, boolean findExactMatch, boolean shortenFields) {
        if (fields == null) {
            return null;
        }
        Map fieldsets = new HashMap();
        fieldsets.putAll(predefinedFieldSets);
        fieldsets.putAll(userFieldSets);
        // The caller's set is searched here, not this util's own default, and its key Default
        // replaces any predefined or user set of that name, just as user sets hide predefined sets
        // with their name.
        fieldsets.put("Default", defaultFieldSet);
        Map.Entry entry;
        FieldSet fs;
        ActiveField[] ffs;
        int len = fields.length;
        int i;
        for (Object o : fieldsets.entrySet()) {
            entry = (Map.Entry)o;
            fs = (FieldSet)entry.getValue();
            ffs = fs.getActiveFields();
            // Lengths must agree before elements are compared; sets with null field arrays are
            // skipped.
            if (ffs == null || ffs.length != len) {
                continue;
            }
            if (len == 0) {
                return (FieldSet)entry.getValue();
            }
            for (i = 0; i < len; i++) {
                if (fields[i] != ffs[i]) {
                    break;
                }
                // Reaching the last index without a break means every position matched.
                if (i == len - 1) {
                    return (FieldSet)entry.getValue();
                }
            }
        }
        return null;
    }

    /**
     * Searches predefined and user sets but not the default, compares with CommonUtils.arraysEqual
     * and returns the set's name rather than the set.
     */
    public final String findFieldSetName(ActiveField[] fields) {
        if (fields != null) {
            Map fieldsets = new HashMap();
            fieldsets.putAll(predefinedFieldSets);
            fieldsets.putAll(userFieldSets);
            Map.Entry entry;
            FieldSet fs;
            for (Object o : fieldsets.entrySet()) {
                entry = (Map.Entry)o;
                fs = (FieldSet)entry.getValue();
                ActiveField[] afs = fs.getActiveFields();
                if (CommonUtils.arraysEqual(afs, fields)) {
                    return (String)entry.getKey();
                }
            }
        }
        return null;
    }

    /**
     * Default matches in any letter case; other predefined names must match exactly.
     */
    public final boolean isPredefinedFieldSet(String name) {
        if ("Default".equalsIgnoreCase(name) || predefinedFieldSets.containsKey(name)) {
            return true;
        }
        return false;
    }

    public final boolean isUserFieldSet(String name) {
        return userFieldSets.containsKey(name);
    }

    /**
     * The new set gets a fresh id. A set already under that name is replaced, and widths stored
     * under the replaced set's id stay in the maps.
     */
    public final void addUserFieldSet(String fieldsetName, ActiveField[] fields) {
        String id = getNextUserDefinedFieldsetId();
        putUserFieldSet(fieldsetName, id, fields);
        refreshChoosers();
    }

    private void putUserFieldSet(String fieldsetName, String id, ActiveField[] fields) {
        FieldSet fs = new FieldSet(id, fields);
        userFieldSets.put(fieldsetName, fs);
        refreshChoosers();
    }

    /**
     * Moves the same set object, and so its id and widths, to the new name. A set already holding
     * newName is removed first along with its widths, without its own refresh, since one refresh
     * runs at the end; that refresh runs even when oldName is unknown.
     */
    public final void renameUserFieldSet(String oldName, String newName) {
        FieldSet fs = (FieldSet) userFieldSets.get(oldName);
        if (fs != null) {
            if (userFieldSets.containsKey(newName)) {
                removeFieldSet(newName, false);
            }
            userFieldSets.remove(oldName);
            userFieldSets.put(newName, fs);
        }
        refreshChoosers();
    }

    public final void removeUserFieldSet(String fieldSetName) {
        removeFieldSet(fieldSetName, true);
    }

    /**
     * Drops the set's quote and summary widths by its id; an unknown name changes nothing and
     * triggers no refresh.
     */
    private void removeFieldSet(String fieldSetName, boolean refresh) {
        FieldSet fs = (FieldSet) userFieldSets.get(fieldSetName);

        if (fs != null) {
            userFieldSets.remove(fieldSetName);
            String id = fs.getId();
            if (id != null) {
                quoteWidths.remove(id);
                summaryWidths.remove(id);
            }
            if (refresh) {
                refreshChoosers();
            }
        }
    }

    public final boolean hasUserFieldSet(String fieldSetName) {
        FieldSet fs = (FieldSet) userFieldSets.get(fieldSetName);
        if (fs != null) {
            return true;
        }
        return false;
    }

    /**
     * Replaces the fields in place, so the set keeps its id and the widths stored under it.
     */
    public final void updateUserFieldSet(String fieldSetName, ActiveField[] fields) {
        FieldSet fs = (FieldSet) userFieldSets.get(fieldSetName);
        if (fs != null) {
            fs.setActiveFields(fields);
            refreshChoosers();
        }
    }

    // Names the callers use for the methods above.

    public String[] getUserDefinedFieldSetNames() {
        // Filled in the TreeMap's key order.
        String[] fieldSetNames = new String[userFieldSets.size()];
        int i=0;
        for (Object o : userFieldSets.keySet()) {
            fieldSetNames[i++] = (String)o;
        }
        return fieldSetNames;
    }

    /**
     * Live map, as with getPredefinedFieldSets.
     */
    public Map getUserDefinedFieldSets() {
        return userFieldSets;
    }

    public void setDefaultFieldSet(ActiveField[] defaultFieldSet) {
        this.defaultFieldSet.setActiveFields(defaultFieldSet);
    }

    public FieldSet getDefaultFieldSet() {
        return defaultFieldSet;
    }

    public void setSummaryFieldSet(ActiveField[] summaryFields) {
        this.summaryFieldSet.setActiveFields(summaryFields);
    }

    public FieldSet getSummaryFieldSet() {
        return summaryFieldSet;
    }

    /**
     * Set id to column widths for the normal view; OptionsFieldSetUtil fills it directly from its
     * older key layout.
     */
    protected Map quoteWidths = new HashMap();
    private Map summaryWidths = new HashMap();

    /**
     * Stores the array as given under the set id; summaryFieldSet selects the summary map instead
     * of the quote map.
     */
    public final void setWidths(String fieldsetId, int[] widths, boolean summaryFieldSet) {
        if (!summaryFieldSet) {
            quoteWidths.put(fieldsetId, widths);
        } else {
            summaryWidths.put(fieldsetId, widths);
        }
    }

    public final int[] getQuoteWidths(String fieldsetId) {
        return getWidths(fieldsetId, false);
    }

    /**
     * Returns null when no widths are stored for the id.
     */
    public final int[] getWidths(String fieldsetId, boolean getSummaryWidths) {
        if (!getSummaryWidths) {
            return (int[])quoteWidths.get(fieldsetId);
        } else {
            return (int[])summaryWidths.get(fieldsetId);
        }
    }

    protected Map i18nKeys = new LinkedHashMap();

    // runs after all field initializers, so subclasses can fill the maps
    {
        initFieldSets();
    }

    /**
     * Returns the mapped message key, or the name itself when none is mapped: "Stock" gives
     * "fieldset.stock" in the shown subclasses, a user set name comes back unchanged and null
     * stays null.
     */
    public final String getI18Key(String fieldsetName) {
        String v = fieldsetName;
        if (v != null && i18nKeys.containsKey(fieldsetName)) {
            v = (String)i18nKeys.get(fieldsetName);
        }
        return v;
    }

    public String getI18KeyForName() {
        return null;
    }

    /**
     * Predefined sets come first in insertion order, then user sets in name order; a user set
     * named like a predefined one takes that entry's value but keeps its earlier place.
     */
    public Map getNamedFieldSets() {
        Map m = new LinkedHashMap();
        m.putAll(getPredefinedFieldSets());
        m.putAll(getUserDefinedFieldSets());

        return m;
    }

    public boolean isDefaultFieldSetDefined() {
        return defaultFieldSetDefined;
    }

    public boolean isSummaryFieldSetDefined() {
        return summaryFieldSetDefined;
    }
}
