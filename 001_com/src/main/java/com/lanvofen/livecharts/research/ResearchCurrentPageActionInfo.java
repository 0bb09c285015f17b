/*
 * Defines the "openInPage" action, labelled with localized text and shown with the "jresearch"
 * icon.
 */
package com.lanvofen.livecharts.research;

import com.lanvofen.livecharts.applets.PadUtils;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.util.i18n.LanguageManager;

import javax.swing.Icon;

/**
 * Action for opening research in the current page.
 */
public final class ResearchCurrentPageActionInfo extends PadUtils.ActionInfo {

    private static final LanguageManager languageManager = LanguageManager.getInstance();

    public ResearchCurrentPageActionInfo() {
        super("openInPage", languageManager.getText("comp.research.pd.openinpage"));
    }

    @Override
    public final Icon getIcon() {
        return ResourceManager.getIconByKey("jresearch");
    }
}
