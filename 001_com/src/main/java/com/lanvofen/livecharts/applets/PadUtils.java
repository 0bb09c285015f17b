package com.lanvofen.livecharts.applets;

import com.lanvofen.livecharts.common.Iconifiable;
import com.lanvofen.livecharts.common.LCActionLabel;
import com.lanvofen.livecharts.dialogs.PrintableHtmlViewerDialog;
import com.lanvofen.livecharts.research.ResearchManager;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.livecharts.utils.dnd.LCPadInfoTransferable;
import com.lanvofen.livecharts.utils.dnd.LCPadTransferable;
import com.lanvofen.util.Command;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.i18n.LanguageManager;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.Dimension;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DropTargetDragEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.Icon;

/**
 * Handy utility class for single pads.
 */
public final class PadUtils {

    /**
     * Returns the pad types which are to appear enabled
     * in the drop down toolbar menu for adding a pad for the user.
     * <p/>
     * If specified in the pads.toolbar property, then the order and list
     * of pads enabled will match that.
     * <p/>
     * If not specified, then it will return the types of all pad infos
     * except the empty one.
     *
     * @return String array
     */
    public static String[] getAvailableToolbarTypes() {
        String tb;
        LCPadContainer cont = LiveChartState.getInstance().getLcPadContainer();
        LCSessionProperties props = cont.getDefaultSessionProperties();

        if (!CommonUtils.isEmpty((tb = props.getProperty("pads.toolbar")))) {
            // The configured list is returned in its given order and is not checked against the
            // pad infos.
            return CommonUtils.splitByComma(tb);
        } else {
            List types = new ArrayList();

            // The order follows the iteration order of the pad info map.
            Iterator padIt = cont.getPadInfos().values().iterator();
            for (; padIt.hasNext();) {
                LCPadInfo p = (LCPadInfo) padIt.next();
                String type = p.getType();
                if (!"empty".equals(type)) {
                    types.add(type);
                }
            }
            return (String[]) types.toArray(new String[types.size()]);
        }
    }

    public static LCSessionProperties getUserDefinedDefaultProperties() {
        // Returns the shared instance itself, so changes made through it affect the defaults for
        // every pad type.
        return userDefinedDefaults;
    }

    /**
     * Replaces the user-defined default properties.
     *
     * @param userDefined properties
     */
    public static void setUserDefinedDefaultProperties(LCSessionProperties userDefined) {
        // The set is cleared and refilled in place, so an instance obtained earlier from
        // getUserDefinedDefaultProperties stays current.
        userDefinedDefaults.clear();
        userDefinedDefaults.addAll(userDefined);
    }

    /**
     * Checks if any user defaults other than the frame geometry were defined.
     *
     * @param type type of the pad to check
     * @return true if user defaults are defined
     */
    public static boolean hasUserDefinedDefaults(String type) {
        LCSessionProperties props = userDefinedDefaults.getSubProperties(type + ".");
        // Returns true only if some key for the type lies outside "frame.". For example,
        // chart.frame.x and chart.frame.y alone give 2 keys and 2 frame keys, so false. Adding
        // chart.color gives 3 keys against 2, so true.
        return props != null && props.size() > 0 && props.getSubProperties("frame.").size() < props.size();
    }


    /**
     * Sets default properties on basis of specified ones.
     * In case pad is not detached, the stored frame geometry is kept.
     *
     * @param pad pad
     */
    public static void setDefaults(LCPad pad) {
        String type = pad.getType();
        String typePrefix = type + ".";

        // first, save stored geometry properties
        Properties frameProps = new Properties();
        // The geometry must be saved before the prefix is wiped below, or it would be lost.
        if (!pad.isDetached()) {
            if (userDefinedDefaults.containsKey(typePrefix + "frame.x"))
                frameProps.put(typePrefix + "frame.x", userDefinedDefaults.get(typePrefix + "frame.x"));
            if (userDefinedDefaults.containsKey(typePrefix + "frame.y"))
                frameProps.put(typePrefix + "frame.y", userDefinedDefaults.get(typePrefix + "frame.y"));
            if (userDefinedDefaults.containsKey(typePrefix + "frame.width"))
                frameProps.put(typePrefix + "frame.width", userDefinedDefaults.get(typePrefix + "frame.width"));
            if (userDefinedDefaults.containsKey(typePrefix + "frame.height"))
                frameProps.put(typePrefix + "frame.height", userDefinedDefaults.get(typePrefix + "frame.height"));
        }

        // replace the stored properties of this pad type
        userDefinedDefaults.removeKeysWithPrefix(typePrefix);
        userDefinedDefaults.addAllWithPrefix(pad.getSavableProperties(), typePrefix);

        // restore default locations, if any
        if (!pad.isDetached()) {
            // The saved geometry is added after the pad's own properties. For detached pads, only
            // the pad's savable properties remain for the type.
            userDefinedDefaults.addAll(frameProps);
        }
    }

    public static void setDefaultProperty(String type, String key, String value) {
        // The key is stored as "<type>.<key>". For example, type chart with key color gives
        // chart.color.
        userDefinedDefaults.setProperty(type + "." + key, value);
    }

    /**
     * Clears the defaults previously stored for the given pad type.
     */
    public static void clearDefaults(String type) {
        userDefinedDefaults.removeKeysWithPrefix(type + ".");
    }

    public static LCSessionProperties getDefaultProperties(String type) {
        return userDefinedDefaults.getSubProperties(type + ".");
    }

    /**
     * Returns collection of PadInfos being able to display symbols.
     *
     * @return collection of PadInfos being able to display symbols
     */
    public static Collection getSymbolRelatedPadInfos() {
        return collectSymbolPadInfos(false);
    }

    private static Collection collectSymbolPadInfos(boolean includeMultiPads) {
        // The result is empty when there is no pad container. Multi-symbol pads are included only
        // when includeMultiPads is set.
        Collection infos = new LinkedList();

        LCPadContainer cont;
        if ((cont = LiveChartState.getInstance().getLcPadContainer()) != null) {
            for (Iterator it = cont.getPadInfos(true).values().iterator(); it.hasNext();) {
                LCPadInfo info = (LCPadInfo) it.next();
                if (info.getBooleanProperty("canacceptsymbol") || (includeMultiPads && info.getBooleanProperty("canacceptmultisymbol"))) {
                    infos.add(info);
                }
            }

        }

        return infos;
    }

    /**
     * Returns true if padInfo for specified type exists or false otherwise.
     *
     * @param type pad type
     * @return true if padInfo for specified type exists or false otherwise
     */
    public static boolean hasPadInfo(String type) {
        LCPadContainer cont;
        // Returns false while there is no pad container.
        return (cont = LiveChartState.getInstance().getLcPadContainer()) != null && cont.getPadInfo(type) != null;
    }

    // HANDLE SYMBOL ACTIONS

    public static ActionInfo[] getSymbolActionInfos() {
        return toSymbolActionInfoArray(false);
    }

    /**
     * Returns an array of {@link ActionInfo} objects
     * which may be leveraged to create a JMenuItem from.
     *
     * @param includeMultiPads arg
     * @return at least the link entry, followed by the entries of symbol pads, if available
     */
    public static ActionInfo[] toSymbolActionInfoArray(boolean includeMultiPads) {
        List infoList;
        return (ActionInfo[]) (infoList = buildSymbolActionInfoList(includeMultiPads)).toArray(new ActionInfo[infoList.size()]);
    }

    /**
     * @return a List
     */
    public static List getSymbolActionInfoList() {
        return buildSymbolActionInfoList(false);
    }

    private static List buildSymbolActionInfoList(boolean includeMultiPads) {
        LanguageManager manager = LanguageManager.getInstance();
        String format;
        List actionInfos = new ArrayList();

        // The link entry always comes first, even when popup pads are not allowed.
        actionInfos.add(new ActionInfo("link", manager.getText("common.sendtolw")));
        LCPadContainer cont;
        if ((cont = LiveChartState.getInstance().getLcPadContainer()) != null && cont.allowsPopupPads()) {
            Iterator padIt = collectSymbolPadInfos(includeMultiPads).iterator();

            String jresType = LCPadType.jresearch.getType();
            while (padIt.hasNext()) {
                LCPadInfo infoPanel = (LCPadInfo) padIt.next();
                String label = infoPanel.getLabel();
                // A research pad yields one entry per click symbol type, with that type's key
                // URL-encoded into a selpath query on the id. With no types, it yields a single
                // plain entry like any other pad.
                if (jresType.equals(infoPanel.getType())) {
                    Map clickActionTypes;
                    if ((clickActionTypes = ResearchManager.getInstance().getClickSymbolTypes()) != null && clickActionTypes.size() > 0) {
                        for (Iterator it = clickActionTypes.entrySet().iterator(); it.hasNext();) {
                            Map.Entry entry = (Map.Entry) it.next();
                            String jresArgs = (String) entry.getKey();
                            String jresLabel = (String) entry.getValue();
                            format = manager.format3("common.openin", new Object[]{label + ": " + jresLabel});
                            // getIcon strips this query to find the pad icon.
                            actionInfos.add(new ActionInfo(infoPanel.getType() + "?selpath=" + CommonUtils.urlEncode(jresArgs), format));
                        }
                    } else { // fallback to single jresearch pad
                        format = manager.format3("common.openin", new Object[]{label});
                        actionInfos.add(new ActionInfo(infoPanel.getType(), format));
                    }
                } else {
                    format = manager.format3("common.openin", new Object[]{label});
                    actionInfos.add(new ActionInfo(infoPanel.getType(), format));
                }
            }
        }
        return actionInfos;
    }

    public static void refreshPadIcons() {
        LCPadContainer cont = LiveChartState.getInstance().getLcPadContainer();
        if (cont != null) {
            for (Iterator it = cont.getPadInfos().values().iterator(); it.hasNext();) {
                LCPadInfo info = (LCPadInfo) it.next();
                String iconUrl;
                // icon.v2 is preferred, then icon. Pads with neither property are skipped.
                if (!CommonUtils.isEmpty((iconUrl = info.getProperties().getProperty("icon.v2", info.getProperties().getProperty("icon", ""))))) {
                    ResourceManager.registerStateIcon(info.getType(), iconUrl);
                }
            }
        }
    }

    /**
     * Convenience for checking if a given DropTargetDragEvent is attempting
     * to drag an LCPad or PadInfo.
     */
    public static boolean isPadDragEvent(DropTargetDragEvent evt) {
        return evt.isDataFlavorSupported(LCPadTransferable.FLAVOR) ||
                evt.isDataFlavorSupported(LCPadInfoTransferable.FLAVOR);
    }

    /**
     * Convenience for grabbing a human-readable description of the dragged pad or pad info.
     *
     * @param evt drag event
     * @return description or null
     */
    public static String getPadDragDescription(final DropTargetDragEvent evt) {
        try {
            // The pad flavor is checked first. An unknown flavor or a failed transfer yields null.
            if (evt.isDataFlavorSupported(LCPadTransferable.FLAVOR)) {
                return ((LCPadTransferable) evt.getTransferable().getTransferData(LCPadTransferable.FLAVOR)).getDescription();
            } else if (evt.isDataFlavorSupported(LCPadInfoTransferable.FLAVOR)) {
                return ((LCPadInfoTransferable) evt.getTransferable().getTransferData(LCPadInfoTransferable.FLAVOR)).getDescription();
            }
            return null;
        } catch (UnsupportedFlavorException e) {
            return null;
        } catch (IOException e) {
            return null;
        }
    }

    public static LCActionLabel createLegalPadLabel(final LCPad pad) {
        LCActionLabel disclosureLabel = new LCActionLabel(PadUtils.languageManager.lookup("disclosure." + pad.getType(), PadUtils.languageManager.getText("common.disclosure")),
                                                          new Command() {
            public final void execute() {
                PrintableHtmlViewerDialog dialog;
                String desc;
                // With a pad description, the dialog shows the disclaimer.<description> resource.
                // Otherwise it shows the generic legal info text.
                if (!CommonUtils.isEmpty(desc = pad.getPadDescription())) {
                    dialog = new PrintableHtmlViewerDialog(PadUtils.languageManager.format3("common.legalpad", new Object[]{pad.getTitlebarPanel().getTitle()}), null, "disclaimer." + desc, new Dimension(650, 450));
                } else {
                    dialog = new PrintableHtmlViewerDialog(PadUtils.languageManager.format3("common.legalpad", new Object[]{pad.getTitlebarPanel().getTitle()}), PadUtils.languageManager.getText("app.legalinfo"), new Dimension(650, 450));
                }
                dialog.setVisible(true);
                GuiUtil.centerComponentOn(dialog, GuiUtil.getVisibleAncestorWindow(pad));
            }
        });
        // The label uses the default font at 10 points.
        disclosureLabel.setFont(LCProperties.getInstance().getFont("DEFAULT_FONT").deriveFont(10F));

        return disclosureLabel;
    }

    // ////////////////////////////////////
    //
    // inner classes
    //
    // ////////////////////////////////////

    /**
     * Immutable holder of info needed to launch a symbol action:
     * the id and the label of a pad config menu combo item,
     * with the pad icon derived from the id.
     */
    public static class ActionInfo implements Iconifiable {
        public ActionInfo(String id, String label) {
            this.id = id;
            this.label = label;
        }

        public String getId() {
            return id;
        }

        public String getLabel() {
            return label;
        }

        @Override
        public final String toString() {
            return label;
        }

        // ICONIFIABLE IMPLEMENTATION
        public Icon getIcon() {
            // Only a '?' after the first character counts. For example, "jresearch?selpath=x"
            // looks up the icon for "jresearch", while an id that starts with '?' is used whole.
            String ActiveId;
            int idx;

            // strip query arguments from the id
            if ((idx = (ActiveId = id).indexOf('?')) > 0) {
                ActiveId = id.substring(0, idx);
            }

            return ResourceManager.getIconByKey(ActiveId);
        }

        public Icon getSelectedIcon() {
            return getIcon();
        }

        @Override
        public final boolean equals(Object obj) {
            // Two entries are equal only when both id and label match. toString shows just the
            // label, so entries with different ids can look identical.
            if (obj instanceof ActionInfo) {
                ActionInfo info = (ActionInfo) obj;
                if (id.equals(info.id) && label.equals(info.label)) {
                    return true;
                }
            }
            return false;
        }

        private String id;
        private String label;
    }

    // ////////////////////////////////////
    //
    // private stuff
    //
    // ////////////////////////////////////
    private static final LanguageManager languageManager = LanguageManager.getInstance();

    /**
     * Holds user-defined default properties, keyed with the pad type prefix.
     */
    private static LCSessionProperties userDefinedDefaults = new LCSessionProperties();

}
