/*
 * Lazily creates one shared registry that groups the ActionInfo constants into labelled categories
 * and filters them through the pad container's allowsAction check. The constructor builds the
 * category list once. General and the selected-window category come first, then one category per
 * padTypes entry that the container has pad info for, in array order. It also indexes every
 * ActionInfo by id in enum order, and getActionsForCategory walks that index, so results keep
 * declaration order. Because categories are captured at construction, pads the container learns
 * about later get no category here.
 */
package com.lanvofen.livecharts.runtime.actions;

import com.lanvofen.livecharts.applets.LCPadContainer;
import com.lanvofen.livecharts.applets.LCPadInfo;
import com.lanvofen.livecharts.applets.LCPadType;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.i18n.LanguageManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public final class ActionManager {
    private static LanguageManager languageManager = LanguageManager.getInstance();
    private static ActionManager instance = null;

    /**
     * The order of this array sets the order of pad categories after general and pad; types
     * without pad info in the container are skipped.
     */
    private static LCPadType[] padTypes =
            {LCPadType.quotes, LCPadType.quotegrid, LCPadType.options, LCPadType.news, LCPadType.chart, LCPadType.hotlist, LCPadType.detailedquote,
                    LCPadType.timesales, LCPadType.marketdepth, LCPadType.quotehotl, LCPadType.futopt, LCPadType.forex, LCPadType.webfeed, LCPadType.detailedquoterts,
                    LCPadType.jresearch, LCPadType.stripcalculator, LCPadType.brokerhistory, LCPadType.jweather, LCPadType.alert, LCPadType.waterfall,
                    LCPadType.bamlportfoliosummary, LCPadType.bamlactivity
            };

    /**
     * Holds ActionCategoryInfo objects in insertion order; getActionCategoryInfos and
     * getCategoryLabel read it.
     */
    private Collection categoryInfos = new ArrayList();
    /**
     * Maps id strings to ActionInfo; LinkedHashMap keeps enum declaration order for category
     * listings.
     */
    private Map actionsById = new LinkedHashMap();

    /**
     * Synchronized so concurrent first calls cannot build two instances. The constructor
     * dereferences LiveChartState's pad container, so the first call needs that container in
     * place.
     */
    public static synchronized ActionManager getInstance() {
        if (instance == null) {
            instance = new ActionManager();
        }

        return instance;
    }

    private ActionManager() {
        // An anonymous subclass, so the label is read from the language manager on each toString
        // call and not fixed at construction.
        ActionCategoryInfo generalCategory = new ActionCategoryInfo("general") {
            @Override
            public final String toString() {
                return languageManager.getText("common.general");
            }
        };
        categoryInfos.add(generalCategory);

        ActionCategoryInfo padCategory = new ActionCategoryInfo("pad") {
            @Override
            public final String toString() {
                return languageManager.getText("common.selectedwin");
            }
        };
        categoryInfos.add(padCategory);

        LCPadContainer lcPadContainer = LiveChartState.getInstance().getLcPadContainer();
        for (LCPadType type : padTypes) {
            final LCPadInfo padInfo = lcPadContainer.getPadInfo(type.getType());
            if (padInfo != null) {
                // padInfo is final so the anonymous class can capture it; the category id is the
                // pad's type, and the label is read whenever toString runs.
                ActionCategoryInfo category = new ActionCategoryInfo(padInfo.getType()) {
                    @Override
                    public final String toString() {
                        return padInfo.getLabel();
                    }
                };
                categoryInfos.add(category);
            }
        }
        ActionInfo[] actionInfos = ActionInfo.values();
        for (ActionInfo info : actionInfos) {
            actionsById.put(info.getId(), info);
        }
    }

    public final ActionCategoryInfo[] getActionCategoryInfos() {
        return (ActionCategoryInfo[]) categoryInfos.toArray(new ActionCategoryInfo[categoryInfos.size()]);
    }

    /**
     * Linear search that returns the label through the category's overridden toString, or null
     * when no category has that id.
     */
    public final String getCategoryLabel(String categoryId) {
        for (Object categoryInfo : categoryInfos) {
            ActionCategoryInfo info = (ActionCategoryInfo) categoryInfo;
            if (info.getId().equals(categoryId)) {
                return info.toString();
            }
        }
        return null;
    }

    /**
     * Gets actions for category.
     *
     * @param categoryId the category id
     * @return on success returns valid array of action infos. Never returns null.
     */
    public final ActionInfo[] getActionsForCategory(String categoryId) {
        LCPadContainer lcPadContainer = LiveChartState.getInstance().getLcPadContainer();
        List list = new LinkedList();

        // When CommonUtils.isEmpty reports the id empty, the loop is skipped and an empty array is
        // returned, never null.
        if (!CommonUtils.isEmpty((Object) categoryId)) {
            Collection infos = actionsById.values();
            for (Object info1 : infos) {
                ActionInfo info = (ActionInfo) info1;
                // An action is listed only if its id prefix equals the category and the container
                // allows it. For category pad, pad.paste.top qualifies by prefix while
                // general.paste does not.
                if ((categoryId.equals(info.getCategoryId())) && (isActionAllowed(info.getId())) && (lcPadContainer.allowsAction(info))) {
                    list.add(info);
                }
            }
        }

        return (ActionInfo[]) list.toArray(new ActionInfo[list.size()]);
    }

    /**
     * Checks whether an action is known and allowed by the pad container.
     *
     * @param actionId the action id
     * @return true if the action exists and is allowed, false otherwise.
     */
    public final boolean isActionAllowed(String actionId) {
        // Unknown ids return false before the container is consulted.
        ActionInfo info = (ActionInfo) actionsById.get(actionId);

        if (info != null) {
            if (LiveChartState.getInstance().getLcPadContainer().allowsAction(info)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Gets action by id.
     *
     * @param actionId the action id
     * @return the action info, or null if no action has that id.
     */
    public final ActionInfo getActionById(String actionId) {
        // A plain map lookup with no allowsAction filter, so it also returns actions the container
        // disallows.
        return (ActionInfo) actionsById.get(actionId);
    }
}
