/*
 * Holds one shared research tree model, built from the session's "global.research." properties,
 * and turns two configured id lists into ordered maps of tree path to node name. The popup list is
 * for symbol popups and the click list is for symbol clicks.
 */
package com.lanvofen.livecharts.research;

import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.struct.LCSessionProperties;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds the research tree model and the symbol popup and click lists.
 */
public final class ResearchManager {
    /**
     * Created eagerly when the class loads, so LiveChartState's pad container must already hold
     * its initial properties.
     */
    private static ResearchManager instance = new ResearchManager();
    private ResearchTreeModel treeModel;
    private String[] popupSymbols = new String[0];
    private String[] clickSymbols = new String[0];

    public static ResearchManager getInstance() {
        return instance;
    }

    private ResearchManager() {
        LCSessionProperties props = LiveChartState.getInstance().getLcPadContainer().getInitialProperties().getSubProperties("global.research.");
        this.treeModel = new ResearchTreeModel(props);
        this.popupSymbols = CommonUtils.split(props.getProperty("sympopuplist"), ",");
        this.clickSymbols = CommonUtils.split(props.getProperty("symclicklist"), ",");
    }

    public final void applyProperties(LCSessionProperties initProp) {
        treeModel.reloadFromProperties(initProp);
    }

    public final void reload() {
        treeModel.refreshNodeNames();
    }

    public final LCSessionProperties getProperties() {
        return treeModel.getProperties();
    }

    public final ResearchTreeModel getResearchTreeModel() {
        return treeModel;
    }

    /**
     * Each "-" entry adds a key such as "__separator_0" with a null value. Ids that have no node
     * are skipped, and LinkedHashMap keeps the list order.
     */
    public final Map getPopupSymbolInfos() {
        Map symTypes = new LinkedHashMap();
        if (treeModel != null) {
            int sep = 0;
            for (String symType : popupSymbols) {
                if ("-".equals(symType)) {
                    symTypes.put("__separator_" + (sep++), null);
                    continue;
                }
                ResearchTreeNode node = treeModel.getNodeById(symType);
                if (node != null)
                    symTypes.put(treeModel.getPathById(symType), node.getName());
            }
        }
        return symTypes;
    }

    /**
     * Unlike the popup map, this returns null rather than an empty map when there is no tree
     * model, and it has no separators.
     */
    public final Map getClickSymbolTypes() {
        Map symTypes = null;
        if (treeModel != null) {
            symTypes = new LinkedHashMap();
            for (String symType : clickSymbols) {
                ResearchTreeNode node = treeModel.getNodeById(symType);
                if (node != null)
                    symTypes.put(treeModel.getPathById(symType), node.getName());
            }
        }
        return symTypes;
    }
}
