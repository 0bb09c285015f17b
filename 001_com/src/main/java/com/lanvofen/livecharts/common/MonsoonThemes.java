/*
 * Defines the selectable color themes and keeps a static list of the offered themes plus a
 * default. Each MonsoonTheme pairs an id, a LanguageManager key for its display name and a
 * properties file path. The static initializer calls loadThemes with no arguments, which gives the
 * fixed six-theme list and WHITE as the default. Later calls can restrict the list with a
 * comma-separated string and pick the default by id. Lookups by id or by file name search only the
 * current list and fall back to the default.
 */
package com.lanvofen.livecharts.common;

import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.i18n.LanguageManager;

import java.util.ArrayList;
import java.util.List;

public final class MonsoonThemes {
    public enum MonsoonTheme {
        /**
         * Only the first six entries form the fallback list; EDGEWHITE, EDGEBLACK, LIGHTBLUE and
         * RJ are offered only when they are named in the themeList passed to loadThemes.
         */
        WHITE("white", "comp.mmbar.white", "data/white.properties"), BLACK(
                "black", "comp.mmbar.black", "data/black.properties"), GREEN(
                "green", "comp.mmbar.green", "data/green.properties"), GRAY(
                "gray", "comp.mmbar.gray", "data/gray.properties"), BLUE(
                "blue", "comp.mmbar.blue", "data/blue.properties"), GRAPHITE(
                "graphite", "comp.mmbar.graphite", "data/blackprof.properties"), EDGEWHITE(
                "edgewhite", "comp.mmbar.edgewhite", "data/edgewhite.properties"), EDGEBLACK(
                "edgeblack", "comp.mmbar.edgeblack", "data/edgeblack.properties"), LIGHTBLUE(
                "lightblue", "Light Blue", "data/lightblue.properties"), RJ(
                "rj", "Example Partners", "data/rj.properties");

        private String id;
        private String nameKey;
        private String fileName;

        private MonsoonTheme(String id, String nameKey, String fileName) {
            this.id = id;
            this.nameKey = nameKey;
            this.fileName = fileName;
        }

        public final String getId() {
            return id;
        }

        /**
         * The name is resolved on each call, so it follows the current language; toString returns
         * it, so Swing's default list renderers show the localized name.
         */
        public final String getName() {
            return MonsoonThemes.languageManager.getText(nameKey);
        }

        public final String getFileName() {
            return fileName;
        }

        public final String toString() {
            return getName();
        }
    }

    private static final LanguageManager languageManager = LanguageManager
            .getInstance();
    /**
     * Public and mutable, and replaced as a whole by each loadThemes call.
     */
    public static MonsoonTheme[] themes;
    public static MonsoonTheme defaultTheme;

    static {
        loadThemes(null, null);
    }

    /**
     * Tokens are upper-cased but not trimmed: "blue, Black,foo" yields only BLUE, because " BLACK"
     * keeps its leading space and fails, and "foo" also fails. Repeated tokens add the theme
     * again.
     */
    public static void loadThemes(String selTheme, String themeList) {
        List<MonsoonTheme> l = new ArrayList<MonsoonTheme>();
        if (!CommonUtils.isEmpty(themeList)) {
            String[] toks = themeList.split(",");
            for (String s : toks) {
                try {
                    // valueOf throws IllegalArgumentException for unknown names, and the catch
                    // drops that token.
                    MonsoonTheme mt = MonsoonTheme.valueOf(s.toUpperCase());
                    if (mt != null)
                        l.add(mt);
                } catch (Exception e) {
                    // ignore invalid theme
                }
            }
        }

        // An empty, null or entirely invalid list falls back to the fixed six themes.
        if (l.size() > 0) {
            themes = l.toArray(new MonsoonTheme[0]);
        } else {
            themes = new MonsoonTheme[] { MonsoonTheme.WHITE,
                    MonsoonTheme.BLACK, MonsoonTheme.GREEN, MonsoonTheme.GRAY,
                    MonsoonTheme.BLUE, MonsoonTheme.GRAPHITE };
        }
        // The default is searched only among the themes just loaded; an unknown, unlisted or empty
        // id yields WHITE, even when WHITE itself was left out of the list.
        MonsoonTheme mt = findTheme(selTheme, null);
        defaultTheme = mt != null ? mt : MonsoonTheme.WHITE;
    }

    private static MonsoonTheme findTheme(String id, MonsoonTheme dflt) {
        if (!CommonUtils.isEmpty(id)) {
            // Theme ids are all lower case, so lowering the input makes the match ignore its case.
            id = id.toLowerCase();
            for (MonsoonTheme mt : themes) {
                if (id.equals(mt.getId())) {
                    return mt;
                }
            }
        }
        return dflt;
    }

    public static MonsoonTheme getTheme(String id) {
        return findTheme(id, defaultTheme);
    }

    /**
     * Matches the path exactly and case-sensitively; an empty name or no match returns the
     * default.
     */
    public static MonsoonTheme getThemeByFileName(String fileName) {
        MonsoonTheme mt = defaultTheme;
        if (!CommonUtils.isEmpty(fileName)) {
            for (MonsoonTheme mtheme : themes) {
                if (fileName.equals(mtheme.getFileName())) {
                    mt = mtheme;
                    break;
                }
            }
        }
        return mt;
    }
}
