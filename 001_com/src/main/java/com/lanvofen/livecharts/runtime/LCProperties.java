/*
 * Holds the application's look-and-feel and preference settings as string key/value pairs, and
 * turns them into strings, ints, booleans, colors or fonts when they are read. One shared instance
 * is built in the static initializer and starts from built-in defaults. setProperties later merges
 * loaded values over those defaults and reapplies GUI defaults when the control font or text
 * antialiasing changes. Two static key sets steer the flow: appletParamKeys lists the keys an
 * applet may supply, and persistedKeys lists the subset that getProperties hands out for saving.
 * String and boolean reads try a language-suffixed key before the plain one, while color reads use
 * only the plain key.
 */
package com.lanvofen.livecharts.runtime;

import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.util.FontManager;
import com.lanvofen.util.StringToColor;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Font;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

public final class LCProperties {

    /**
     * Keys the Applet constructor copies from applet parameters; removeTransientKeys also walks
     * this set to find the keys that are absent from persistedKeys. It is a raw set holding String
     * keys.
     */
    private static final Set appletParamKeys = new HashSet();
    /**
     * Keys kept in the copy that getProperties returns; every other key is dropped from it,
     * including language-suffixed variants such as "ALERT_SOUND_NAME.en". PRINT_COMPONENT_WYSIWYG
     * and PRINT_CHART_IMAGE appear here but are neither applet keys nor defaults, so they exist
     * only after setProperties or setString puts them.
     */
    private static final Set persistedKeys = new HashSet();

    /**
     * Assigned once, at the end of the static block, from the private default constructor, so
     * getInstance returns the defaults-filled object as soon as the class is initialised.
     */
    private static LCProperties instance;
    /**
     * Backing store for every getter and setter; all values are kept as strings and converted only
     * on read.
     */
    private Properties properties = new Properties();
    /**
     * Suffix used by the localized lookups in getString and getBoolean. It stays "en" until
     * setProperties or refresh replaces it with the active locale's language code.
     */
    private String language = "en";

    static {
        // Static field initializers run before this block, so both sets already exist when they
        // are filled here. The instance is created only after every key has been added.
        appletParamKeys.add("UI_ISDARK");
        appletParamKeys.add("UI_FG");
        appletParamKeys.add("UI_DIS_FG");
        appletParamKeys.add("UI_ERROR_FG");
        appletParamKeys.add("UI_EMPH_FG");
        appletParamKeys.add("UI_SRCHEMPH_FG");
        appletParamKeys.add("UI_DIALOG_BG");
        appletParamKeys.add("UI_EDIT_BG");
        appletParamKeys.add("UI_EDITOVER_BG");
        appletParamKeys.add("UI_EDITBORDER");
        appletParamKeys.add("UI_SELECT_BG");
        appletParamKeys.add("UI_SELECT_FG");
        appletParamKeys.add("UI_BUTT_BG1");
        appletParamKeys.add("UI_BUTT_BG2");
        appletParamKeys.add("UI_BUTT_BORDER");
        appletParamKeys.add("UI_GRID_COLOR");
        appletParamKeys.add("UI_TITLEBAR_OVER_BUTTON");
        appletParamKeys.add("UI_SPLITTER_BG");

        appletParamKeys.add("WINDOW_OPEN_PLACE");
        appletParamKeys.add("APP_EXIT_PROMPT");
        appletParamKeys.add("APP_INACTVE_EXIT_SAVE");
        appletParamKeys.add("SNAP_TO_GRID");
        appletParamKeys.add("STARTUP_ON_FIRST_PAGE");
        appletParamKeys.add("SAVE_SHARED_SYM_LIST_WITH_WS");
        appletParamKeys.add("REUSE_EXTERNAL_WINDOW");
        appletParamKeys.add("SAVE_SYMBOL_AS_DEFAULT");
        appletParamKeys.add("USE_SYMBOL_AUTOCOMPLETE");
        appletParamKeys.add("HIDE_INACTIVE_SCROLL_BARS");
        appletParamKeys.add("ALERT_MESSAGE_BOX");
        appletParamKeys.add("ALERT_TRAY_ICON");
        appletParamKeys.add("ALERT_TRAY_BALOON");
        appletParamKeys.add("ALERT_SOUND");
        appletParamKeys.add("ALERT_EMAIL");
        appletParamKeys.add("ALERT_SOUND_NAME");
        appletParamKeys.add("ALERT_EMAIL_FROM");
        appletParamKeys.add("ALERT_EMAIL_TO");
        appletParamKeys.add("ALERT_EMAIL_SERVER");
        appletParamKeys.add("ALERT_EMAIL_PORT");
        appletParamKeys.add("ALERT_COLOR_ABOVE");
        appletParamKeys.add("ALERT_COLOR_BELOW");
        appletParamKeys.add("ALERT_COLOR_NEWS");
        appletParamKeys.add("ALERT_SAVE_LOGS_LOCALLY");
        appletParamKeys.add("ALERT_AUTOREACTIVATE_NEWS");
        appletParamKeys.add("HISTORY_LIMIT");
        appletParamKeys.add("HISTORY_SAVE_ON_CLOSE");
        appletParamKeys.add("HISTORY_SAVE_ON_SAVE");

        appletParamKeys.add("IS_ROUNDED_BORDER");
        appletParamKeys.add("FILL_BORDER_BOTTOM");
        appletParamKeys.add("BORDER_COLOR");
        appletParamKeys.add("BORDER_FOCUSED_COLOR");
        appletParamKeys.add("APPLET_BACKGROUND");
        appletParamKeys.add("CONTROL_FONT");
        appletParamKeys.add("HEADING_FONT");
        appletParamKeys.add("DEFAULT_FONT");
        appletParamKeys.add("LANGUAGE_COMBO_FONT");
        appletParamKeys.add("TEXT_ANTIALIASING");
        appletParamKeys.add("DEFAULT_COLOR");
        appletParamKeys.add("DEFAULT_BGCOLOR");
        appletParamKeys.add("TABLE_HEADER_BACKGROUND");
        appletParamKeys.add("TABLE_HEADER_BACKGROUND2");
        appletParamKeys.add("TABLE_HEADER_FOREGROUND");
        appletParamKeys.add("TABLE_HEADER_BORDER_COLOR");
        appletParamKeys.add("TABLE_HEADER_FONT");
        appletParamKeys.add("SPLITTER_ENABLED_SLIDER_COLOR");
        appletParamKeys.add("SPLITTER_DISABLED_SLIDER_COLOR");
        appletParamKeys.add("TOOLBAR_BACKGROUND");
        appletParamKeys.add("TOOLBAR_BACKGROUND2");
        appletParamKeys.add("TOOLBAR_COLOR");
        appletParamKeys.add("TOOLBAR_TOPLINE_COLOR");
        appletParamKeys.add("TITLEBAR_BACKGROUND");
        appletParamKeys.add("TITLEBAR_BACKGROUND2");
        appletParamKeys.add("TITLEBAR_FOCUSED_BACKGROUND");
        appletParamKeys.add("TITLEBAR_FOCUSED_BACKGROUND2");
        appletParamKeys.add("TITLEBAR_COLOR");
        appletParamKeys.add("TITLEBAR_FONT");
        appletParamKeys.add("TITLEBAR_DROP_HIGHLIGHT_COLOR");
        appletParamKeys.add("TRADE_TITLEBAR_BORDER");
        appletParamKeys.add("TRADE_TITLEBAR_FG");
        appletParamKeys.add("SCROLLBAR_TRACK_BG1");
        appletParamKeys.add("SCROLLBAR_TRACK_BG2");
        appletParamKeys.add("SCROLLBAR_THUMB_BG1");
        appletParamKeys.add("SCROLLBAR_THUMB_BG2");
        appletParamKeys.add("SCROLLBAR_THUMB_BORDER_COLOR");
        appletParamKeys.add("SCROLLBAR_THUMB_GRABLINE_COLOR");
        appletParamKeys.add("SCROLLBAR_ARROW_COLOR");
        appletParamKeys.add("CHART_WATERMARK");
        appletParamKeys.add("CHART_WATERMARK_DARK");
        appletParamKeys.add("CHART_WATERMARK_LIGHT");
        appletParamKeys.add("DEFAULT_POPUP_BROWSER_OPTIONS");
        appletParamKeys.add("WRKSPC_TAB_BG1");
        appletParamKeys.add("WRKSPC_TAB_BG2");
        appletParamKeys.add("WRKSPC_TAB_FG");
        appletParamKeys.add("WRKSPC_TAB_BORDER");
        appletParamKeys.add("WRKSPC_TAB_SEL_BG1");
        appletParamKeys.add("WRKSPC_TAB_SEL_BG2");
        appletParamKeys.add("WRKSPC_TAB_SEL_FG");
        appletParamKeys.add("WRKSPC_TAB_SEL_BORDER");
        appletParamKeys.add("WRKSPC_TAB_MO_BG1");
        appletParamKeys.add("WRKSPC_TAB_MO_BG2");
        appletParamKeys.add("WRKSPC_TAB_MO_FG");
        appletParamKeys.add("WRKSPC_TAB_MO_BORDER");
        appletParamKeys.add("WRKSPC_TAB_PREV");
        appletParamKeys.add("WRKSPC_TAB_LOCATION");
        appletParamKeys.add("WRKSPC_EMPTY_FGCOLOR");
        appletParamKeys.add("WRKSPC_EMPTY_GRAD_1");
        appletParamKeys.add("WRKSPC_EMPTY_GRAD_2");

        appletParamKeys.add("DRAW_BUTTON_BORDER");
        appletParamKeys.add("BUTTON_BORDER");
        appletParamKeys.add("BUTTON_GRAD_1");
        appletParamKeys.add("BUTTON_GRAD_2");
        appletParamKeys.add("BUTTON_FG");
        appletParamKeys.add("BUTTON_HIGHLIGHTED_BORDER");
        appletParamKeys.add("BUTTON_HIGHLIGHTED_GRAD_1");
        appletParamKeys.add("BUTTON_HIGHLIGHTED_GRAD_2");
        appletParamKeys.add("BUTTON_HIGHLIGHTED_FG");

        appletParamKeys.add("MENUBAR_BACKGROUND");
        appletParamKeys.add("MENUBAR_FOREGROUND");
        appletParamKeys.add("MENUBAR_FONT");
        appletParamKeys.add("MENUBAR_SELECTION_FOREGROUND");
        appletParamKeys.add("MENUBAR_SELECTION_BACKGROUND");
        appletParamKeys.add("MENU_BG_1");
        appletParamKeys.add("MENU_BG_2");
        appletParamKeys.add("MENU_BORDER_COLOR");
        appletParamKeys.add("MENU_SEP_SHADOW");
        appletParamKeys.add("MENU_SEP_HIGHLIGHT");
        appletParamKeys.add("MENU_SEL_ITEM_BG_1");
        appletParamKeys.add("MENU_SEL_ITEM_BG_2");
        appletParamKeys.add("MENU_ITEM_FG");
        appletParamKeys.add("MENU_SEL_ITEM_FG");
        appletParamKeys.add("MENU_DIS_ITEM_FG");
        appletParamKeys.add("MENU_GROUP_PADS");
        appletParamKeys.add("CONTROLS_BORDER_COLOR");
        appletParamKeys.add("INFO_WINDOW_BACKGROUND");
        appletParamKeys.add("INFO_WINDOW_BACKGROUND2");
        appletParamKeys.add("INFO_WINDOW_FOREGROUND");
        appletParamKeys.add("INFO_WINDOW_FONT");
        appletParamKeys.add("INFO_WINDOW_BORER_COLOR");
        appletParamKeys.add("INFO_WINDOW_BORER_WIDTH");
        appletParamKeys.add("PRINT_SHOW_BEFORE_PRINT");
        appletParamKeys.add("PRINT_SHRINK_TO_FIT_PAGE");
        appletParamKeys.add("PRINT_FRIENDLY_COLORS");
        appletParamKeys.add("AUTO_HIDE_TITLEBARS");
        appletParamKeys.add("BAML_ACCSEL_BG");
        appletParamKeys.add("BAML_ACCSEL_BORDER");
        appletParamKeys.add("BAML_ACCSEL_LABEL_COL");
        appletParamKeys.add("BAML_ACCSEL_VALUE_COL");

        // The persisted keys are mostly behaviour switches (window placement, exit prompts,
        // alerts, printing and tab options) plus the three alert colors. The UI_*, font and other
        // theme keys are left out, so the filtered copy from getProperties does not carry them.
        persistedKeys.add("WINDOW_OPEN_PLACE");
        persistedKeys.add("APP_EXIT_PROMPT");
        persistedKeys.add("APP_INACTVE_EXIT_SAVE");
        persistedKeys.add("SNAP_TO_GRID");
        persistedKeys.add("STARTUP_ON_FIRST_PAGE");
        persistedKeys.add("SAVE_SHARED_SYM_LIST_WITH_WS");
        persistedKeys.add("REUSE_EXTERNAL_WINDOW");
        persistedKeys.add("SAVE_SYMBOL_AS_DEFAULT");
        persistedKeys.add("USE_SYMBOL_AUTOCOMPLETE");
        persistedKeys.add("HIDE_INACTIVE_SCROLL_BARS");
        persistedKeys.add("ALERT_MESSAGE_BOX");
        persistedKeys.add("ALERT_TRAY_ICON");
        persistedKeys.add("ALERT_TRAY_BALOON");
        persistedKeys.add("ALERT_SOUND");
        persistedKeys.add("ALERT_SOUND_NAME");
        persistedKeys.add("ALERT_EMAIL");
        persistedKeys.add("ALERT_EMAIL_FROM");
        persistedKeys.add("ALERT_EMAIL_TO");
        persistedKeys.add("ALERT_EMAIL_SERVER");
        persistedKeys.add("ALERT_EMAIL_PORT");
        persistedKeys.add("ALERT_COLOR_ABOVE");
        persistedKeys.add("ALERT_COLOR_BELOW");
        persistedKeys.add("ALERT_COLOR_NEWS");
        persistedKeys.add("ALERT_SAVE_LOGS_LOCALLY");
        persistedKeys.add("ALERT_AUTOREACTIVATE_NEWS");
        persistedKeys.add("PRINT_COMPONENT_WYSIWYG");
        persistedKeys.add("PRINT_CHART_IMAGE");
        persistedKeys.add("PRINT_SHOW_BEFORE_PRINT");
        persistedKeys.add("PRINT_SHRINK_TO_FIT_PAGE");
        persistedKeys.add("PRINT_FRIENDLY_COLORS");
        persistedKeys.add("AUTO_HIDE_TITLEBARS");

        persistedKeys.add("WRKSPC_TAB_PREV");
        persistedKeys.add("WRKSPC_TAB_LOCATION");

        persistedKeys.add("MENU_GROUP_PADS");

        // Runs last, after both key sets are complete, so nothing sees a half-built instance
        // through getInstance.
        instance = new LCProperties();
    }

    /**
     * No lazy creation or locking is needed, because the JVM completes class initialisation,
     * including the static block, before any thread can call this.
     */
    public static LCProperties getInstance() {
        return instance;
    }

    /**
     * Creates default properties.
     */
    private LCProperties() {
        // Colors are stored as "(r,g,b)" strings or color names such as "white", and are parsed by
        // StringToColor only when read. A few keys in appletParamKeys get no default here, such as
        // SAVE_SYMBOL_AS_DEFAULT. For those keys getString throws, getColor
        // returns null and getBoolean returns false.
        properties.setProperty("UI_ISDARK", "false");
        // This "(r,g,b)" form is also what setColor writes, so a color stored by setColor reads
        // back through getColor in the same way as these defaults.
        properties.setProperty("UI_FG", "(0,0,0)");
        properties.setProperty("UI_DIS_FG", "(128,128,128)");
        properties.setProperty("UI_ERROR_FG", "(255,0,0)");
        properties.setProperty("UI_EMPH_FG", "(0,0,255)");
        properties.setProperty("UI_SRCHEMPH_FG", "(0,0,255)");
        properties.setProperty("UI_DIALOG_BG", "(212,208,200)");
        properties.setProperty("UI_EDIT_BG", "(255,255,255)");
        properties.setProperty("UI_EDITOVER_BG", "(230,230,230)");
        properties.setProperty("UI_EDITBORDER", "(210,210,210)");
        properties.setProperty("UI_SELECT_BG", "(128,128,128)");
        properties.setProperty("UI_SELECT_FG", "(255,255,255)");
        properties.setProperty("UI_BUTT_BG1", "(238,237,234)");
        properties.setProperty("UI_BUTT_BG2", "(192,189,182)");
        properties.setProperty("UI_BUTT_BORDER", "(85,83,79)");
        properties.setProperty("UI_GRID_COLOR", "(192,192,192)");
        properties.setProperty("UI_TITLEBAR_OVER_BUTTON", "(100,250,205)");
        properties.setProperty("UI_SPLITTER_BG", "(100,100,100)");

        // String.valueOf(2) stores "2", so getInt("WINDOW_OPEN_PLACE") returns 2; APP_EXIT_PROMPT
        // and APP_INACTVE_EXIT_SAVE likewise read back as 0.
        properties.setProperty("WINDOW_OPEN_PLACE", String.valueOf(2));
        properties.setProperty("APP_EXIT_PROMPT", String.valueOf(0));
        properties.setProperty("APP_INACTVE_EXIT_SAVE", String.valueOf(0));
        properties.setProperty("SNAP_TO_GRID", "true");
        properties.setProperty("STARTUP_ON_FIRST_PAGE", "true");
        properties.setProperty("SAVE_SHARED_SYM_LIST_WITH_WS", "true");
        properties.setProperty("REUSE_EXTERNAL_WINDOW", "false");
        properties.setProperty("USE_SYMBOL_AUTOCOMPLETE", "true");
        properties.setProperty("HIDE_INACTIVE_SCROLL_BARS", "false");
        properties.setProperty("ALERT_MESSAGE_BOX", "true");
        properties.setProperty("ALERT_TRAY_ICON", "true");
        properties.setProperty("ALERT_TRAY_BALOON", "false");
        properties.setProperty("ALERT_SOUND", "false");
        properties.setProperty("ALERT_EMAIL", "false");
        properties.setProperty("ALERT_SOUND_NAME", "Sound 1");
        // These empty strings make getString return "" instead of throwing for the e-mail fields.
        // ALERT_EMAIL_PORT reads back as 25 through getInt.
        properties.setProperty("ALERT_EMAIL_FROM", "");
        properties.setProperty("ALERT_EMAIL_TO", "");
        properties.setProperty("ALERT_EMAIL_SERVER", "");
        properties.setProperty("ALERT_EMAIL_PORT", "25");
        properties.setProperty("ALERT_COLOR_ABOVE", "(0,85,0)");
        properties.setProperty("ALERT_COLOR_BELOW", "(220,110,0)");
        properties.setProperty("ALERT_COLOR_NEWS", "(85,0,85)");
        properties.setProperty("ALERT_SAVE_LOGS_LOCALLY", "true");
        properties.setProperty("ALERT_AUTOREACTIVATE_NEWS", "false");
        // getInt turns this into 100. If an applet parameter replaces it with non-numeric text,
        // getInt throws NumberFormatException.
        properties.setProperty("HISTORY_LIMIT", "100");
        properties.setProperty("HISTORY_SAVE_ON_CLOSE", "true");
        properties.setProperty("HISTORY_SAVE_ON_SAVE", "true");

        properties.setProperty("IS_ROUNDED_BORDER", "true");
        properties.setProperty("FILL_BORDER_BOTTOM", "false");
        properties.setProperty("APPLET_BACKGROUND", "white");
        // Font values are "(name, style, size)" strings that getFont hands to
        // FontManager.parseFont. The spacing varies between entries, for example
        // "(Tahoma,BOLD,11)" further down, and is passed on unchanged.
        properties.setProperty("CONTROL_FONT", "(Tahoma, PLAIN, 11)");
        properties.setProperty("HEADING_FONT", "(Tahoma, BOLD, 12)");
        properties.setProperty("DEFAULT_FONT", "(Tahoma, PLAIN, 11)");
        properties.setProperty("LANGUAGE_COMBO_FONT", "(SansSerif, PLAIN, 11)");
        properties.setProperty("TEXT_ANTIALIASING", "true");
        properties.setProperty("DEFAULT_COLOR", "black");
        properties.setProperty("DEFAULT_BGCOLOR", "white");

        properties.setProperty("TABLE_HEADER_BACKGROUND", "white");
        properties.setProperty("TABLE_HEADER_BACKGROUND2", "white");
        properties.setProperty("TABLE_HEADER_FOREGROUND", "black");
        properties.setProperty("TABLE_HEADER_BORDER_COLOR", "gray");
        properties.setProperty("TABLE_HEADER_FONT", "(Tahoma,BOLD,11)");
        // TABLE_FOOTER_*, UI_EDIT_ERROR_BG, UI_HIGHLIGHT_BG and UI_HIGHLIGHT_ALL_BG are not in
        // appletParamKeys, so applet parameters cannot override them; only setProperties or
        // setString can.
        properties.setProperty("TABLE_FOOTER_BACKGROUND", "white");
        properties.setProperty("TABLE_FOOTER_BACKGROUND2", "white");
        properties.setProperty("TABLE_FOOTER_FOREGROUND", "black");
        properties.setProperty("TABLE_FOOTER_BORDER_COLOR", "gray");
        properties.setProperty("BORDER_COLOR", "(128,128,128)");
        properties.setProperty("UI_EDIT_ERROR_BG", "(255,200,200)");
        properties.setProperty("UI_HIGHLIGHT_BG", "(255,255,0)");
        properties.setProperty("UI_HIGHLIGHT_ALL_BG", "(255,255,160)");

        properties.setProperty("SPLITTER_ENABLED_SLIDER_COLOR", "(0,0,0)");
        properties.setProperty("SPLITTER_DISABLED_SLIDER_COLOR", "(169,169,169)");

        // The spaces inside these color strings go to StringToColor.parseColor as written.
        // getColor trims only to test whether the value is blank.
        properties.setProperty("TOOLBAR_BACKGROUND", "(220, 220, 220)");
        properties.setProperty("TOOLBAR_BACKGROUND2", "(220, 220, 220)");
        properties.setProperty("TOOLBAR_COLOR", "(0, 0, 0)");
        properties.setProperty("TOOLBAR_TOPLINE_COLOR", "(220, 220, 220)");

        properties.setProperty("TITLEBAR_BACKGROUND", "(35, 62, 142)");
        // The second colour of the title bar gradient; the painters read it without a fallback.
        properties.setProperty("TITLEBAR_BACKGROUND2", "(80,110,200)");
        // TITLEBAR_CLOSE_MASK is also absent from appletParamKeys, so it keeps this default unless
        // setProperties or setString replaces it.
        properties.setProperty("TITLEBAR_CLOSE_MASK", "(255,0,0)");
        properties.setProperty("TITLEBAR_FOCUSED_BACKGROUND", "(0,0,128)");
        properties.setProperty("TITLEBAR_FOCUSED_BACKGROUND2", "(0,0,255)");
        properties.setProperty("TITLEBAR_COLOR", "(255, 255, 255)");
        properties.setProperty("TITLEBAR_FONT", "(Arial,BOLD,16)");
        properties.setProperty("TITLEBAR_DROP_HIGHLIGHT_COLOR", "(255,0,0)");
        properties.setProperty("TRADE_TITLEBAR_BORDER", "(59,136,198)");
        properties.setProperty("TRADE_TITLEBAR_FG", "(255,255,255)");

        properties.setProperty("SCROLLBAR_TRACK_BG1", "(215, 212, 207)");
        properties.setProperty("SCROLLBAR_TRACK_BG2", "(234, 232, 228)");
        properties.setProperty("SCROLLBAR_THUMB_BG1", "(212, 208, 200)");
        properties.setProperty("SCROLLBAR_THUMB_BG2", "(187, 182, 171)");
        properties.setProperty("SCROLLBAR_THUMB_BORDER_COLOR", "(126, 124, 120)");
        properties.setProperty("SCROLLBAR_THUMB_GRABLINE_COLOR", "(182, 179, 171)");

        properties.setProperty("SCROLLBAR_ARROW_COLOR", "(0, 0, 0)");

        // The empty watermark values make getColor return null, while getString returns "" for
        // them without throwing.
        properties.setProperty("CHART_WATERMARK", "");
        properties.setProperty("CHART_WATERMARK_DARK", "");
        properties.setProperty("CHART_WATERMARK_LIGHT", "");
        // A single comma-separated option string that getString returns unchanged; nothing in this
        // class splits it.
        properties.setProperty("DEFAULT_POPUP_BROWSER_OPTIONS", "width=640,height=480,location=yes,menubar=yes,resizable=yes,scrollbars=yes,status=yes,titlebar=yes,toolbar=yes");

        properties.setProperty("WRKSPC_TAB_BG1", "(255,255,255)");
        properties.setProperty("WRKSPC_TAB_BG2", "(169,169,169)");
        properties.setProperty("WRKSPC_TAB_FG", "(0, 0, 0)");
        properties.setProperty("WRKSPC_TAB_BORDER", "(128,128,128)");
        properties.setProperty("WRKSPC_TAB_SEL_BG1", "(255,255,255)");
        properties.setProperty("WRKSPC_TAB_SEL_BG2", "(255,255,255)");
        properties.setProperty("WRKSPC_TAB_SEL_FG", "(0, 0, 0)");
        properties.setProperty("WRKSPC_TAB_SEL_BORDER", "(0,0,0)");
        properties.setProperty("WRKSPC_TAB_MO_BG1", "(255,255,255)");
        properties.setProperty("WRKSPC_TAB_MO_BG2", "(169,169,169)");
        properties.setProperty("WRKSPC_TAB_MO_FG", "(0,0,0)");
        properties.setProperty("WRKSPC_TAB_MO_BORDER", "(0,0,0)");
        properties.setProperty("WRKSPC_TAB_PREV", "true");
        // getInt reads this as 1. The key is persisted, so a saved value reaches it again through
        // setProperties.
        properties.setProperty("WRKSPC_TAB_LOCATION", "1");
        properties.setProperty("WRKSPC_EMPTY_FGCOLOR", "(0, 0, 0)");
        properties.setProperty("WRKSPC_EMPTY_GRAD_1", "(240, 240, 240)");
        properties.setProperty("WRKSPC_EMPTY_GRAD_2", "(220, 220, 220)");

        properties.setProperty("DRAW_BUTTON_BORDER", "true");
        properties.setProperty("BUTTON_BORDER", "(140, 140, 140)");
        properties.setProperty("BUTTON_GRAD_1", "(255, 255, 255)");
        properties.setProperty("BUTTON_GRAD_2", "(200, 200, 200)");
        properties.setProperty("BUTTON_FG", "(0,0,0)");
        properties.setProperty("BUTTON_HIGHLIGHTED_BORDER", "(140, 180, 130)");
        properties.setProperty("BUTTON_HIGHLIGHTED_GRAD_1", "(180, 180, 180)");
        properties.setProperty("BUTTON_HIGHLIGHTED_GRAD_2", "(255, 255, 255)");
        properties.setProperty("BUTTON_HIGHLIGHTED_FG", "(0,0,0)");

        properties.setProperty("MENUBAR_BACKGROUND", "(255, 255, 255)");
        properties.setProperty("MENUBAR_FOREGROUND", "(0, 0, 0)");
        properties.setProperty("MENUBAR_FONT", "(Tahoma,PLAIN,11)");
        properties.setProperty("MENUBAR_SELECTION_FOREGROUND", "(255, 255, 255)");
        properties.setProperty("MENUBAR_SELECTION_BACKGROUND", "(0,57,114)");

        properties.setProperty("MENU_BG_1", "(225, 222, 216)");
        properties.setProperty("MENU_BG_2", "(235, 232, 226)");
        properties.setProperty("MENU_BORDER_COLOR", "(85, 83, 79)");
        properties.setProperty("MENU_SEP_SHADOW", "(160, 158, 153)");
        properties.setProperty("MENU_SEP_HIGHLIGHT", "(235, 234, 230)");
        properties.setProperty("MENU_SEL_ITEM_BG_1", "(53,89,131)");
        properties.setProperty("MENU_SEL_ITEM_BG_2", "(33,69,111)");
        properties.setProperty("MENU_ITEM_FG", "(0, 0, 0)");
        properties.setProperty("MENU_SEL_ITEM_FG", "(255, 255, 255)");
        properties.setProperty("MENU_DIS_ITEM_FG", "(130, 130, 130)");
        properties.setProperty("MENU_GROUP_PADS", "false");

        properties.setProperty("CONTROLS_BORDER_COLOR", "(103,101,97)");

        properties.setProperty("INFO_WINDOW_BACKGROUND", "(240,240,240)");
        properties.setProperty("INFO_WINDOW_BACKGROUND2", "(200,200,200)");
        properties.setProperty("INFO_WINDOW_FOREGROUND", "(0, 0, 0)");
        properties.setProperty("INFO_WINDOW_FONT", "(Tahome,PLAIN,11)");
        properties.setProperty("INFO_WINDOW_BORER_COLOR", "(90,90,90)");
        // getInt reads the width as 1, while the matching border color key is parsed by getColor.
        properties.setProperty("INFO_WINDOW_BORER_WIDTH", "1");

        properties.setProperty("PRINT_SHOW_BEFORE_PRINT", "true");
        properties.setProperty("PRINT_SHRINK_TO_FIT_PAGE", "true");
        properties.setProperty("PRINT_FRIENDLY_COLORS", "true");
    }

    /**
     * Reads properties from applet parameters.
     *
     * @param applet      the applet
     */
    protected LCProperties(Applet applet) {
        // A null applet leaves the property set empty, so every getString call on such an instance
        // throws.
        if (applet != null) {
            for (Iterator iter = appletParamKeys.iterator(); iter.hasNext();) {
                String key = (String) iter.next();
                // Applet.getParameter returns null for a missing parameter, so only supplied keys
                // are stored. An empty parameter is still stored, and getColor then returns null
                // for that key.
                String value = applet.getParameter(key);
                if (value != null)
                    properties.setProperty(key, value);
            }
        }
    }

    /**
     * Gets property string value.
     *
     * @param key the key
     * @return    the string
     */
    public final String getString(String key) {
        // Localized lookup: with language "de", "HEADING_FONT" first tries "HEADING_FONT.de" and
        // then falls back to the plain "HEADING_FONT".
        String value = properties.getProperty(key + "." + language);
        if (value == null)
            value = properties.getProperty(key);
        // The unchecked exception reaches callers of getInt and getFont as well, because both read
        // through this method.
        if (value != null)
            return value;
        else
            throw new RuntimeException("Property " + key + " is not supported!");
    }

    /**
     * Gets property int value.
     *
     * @param key the key
     * @return    the int
     */
    public final int getInt(String key) {
        // Parses the string from getString, for example "100" gives 100. Text such as "" or "1.5"
        // throws NumberFormatException, and a missing key throws the RuntimeException from
        // getString.
        return Integer.parseInt(getString(key));
    }

    /**
     * Gets property boolean value.
     *
     * @param key the key
     * @return    the boolean
     */
    public final boolean getBoolean(String key) {
        // Uses the same two-step lookup as getString, but a key missing under both names leaves
        // value null instead of throwing.
        String value = properties.getProperty(key + "." + language);
        if (value == null)
            value = properties.getProperty(key);
        // Case is ignored, so "TRUE" gives true, while "yes", "1" or a null value give false.
        return "true".equalsIgnoreCase(value);
    }

    /**
     * Gets property color value.
     *
     * @param key the key
     * @return    the color
     */
    public final Color getColor(String key) {
        // Reads only the plain key, so a language-suffixed entry such as "BORDER_COLOR.en" is
        // never consulted for colors.
        String colorString = properties.getProperty(key);
        // A missing, empty or whitespace-only value such as "  " yields null without calling the
        // parser.
        if (colorString != null && !"".equals(colorString.trim()))
            return StringToColor.parseColor(colorString);
        else
            return null;
    }

    public final boolean isDark() {
        // Only the text "true" (any case) makes this dark; a missing key counts as light.
        return getBoolean("UI_ISDARK");
    }

    /**
     * Gets property color value or default color if not available.
     *
     * @param key the key
     * @return    the or default color
     */
    public final Color getColorOrDefault(String key) {
        // The fallback is DEFAULT_BGCOLOR ("white" by default), not DEFAULT_COLOR. The result can
        // still be null if that key is also blank or missing.
        Color color = getColor(key);
        if (color == null)
            color = getColor("DEFAULT_BGCOLOR");
        return color;
    }

    /**
     * Gets font.
     *
     * @param key the key
     * @return    the font
     */
    public final Font getFont(String key) {
        // Goes through getString, so the lookup is language-aware and a missing key throws instead
        // of returning null.
        return FontManager.getInstance().parseFont(getString(key));
    }

    /**
     * Puts property string value.
     *
     * @param key    the key
     * @param value  the value
     */
    public final void setString(String key, String value) {
        // Properties inherits Hashtable.put, which throws NullPointerException for a null key or
        // value. The write takes effect at once and, unlike setProperties, does not reapply GUI
        // defaults.
        properties.put(key, value);
    }

    /**
     * Puts property color value.
     *
     * @param key    the key
     * @param color  the color
     */
    public final void setColor(String key, Color color) {
        // Alpha is dropped: new Color(10,20,30,128) is stored as "(10,20,30)". A null color throws
        // NullPointerException when getRed is called.
        properties.put(key, "("+ color.getRed() + ","+ color.getGreen() + "," + color.getBlue() + ")");
    }

    /**
     * Gets property set.
     *
     * @return the properties
     */
    public final Properties getProperties() {
        // Builds a copy that keeps only the keys in persistedKeys, so the caller can save it
        // without touching the live settings.
        try {
            Properties newProperties = (Properties)properties.clone();
            // Iterates the original's keys while removing them from the clone, so the removals
            // never disturb the running iterator.
            for (Iterator iter = properties.keySet().iterator(); iter.hasNext();) {
                Object key = iter.next();
                if (!persistedKeys.contains(key))
                    newProperties.remove(key);
            }
            return newProperties;
        } catch (Exception e) {
            // On failure the live internal object is returned unfiltered, so changes the caller
            // makes to it change this instance directly.
            return properties;
        }
    }

    /**
     * Sets property set.
     *
     * @param props  the properties
     */
    public final void setProperties(Properties props) {

        // Both values are captured before the merge so they can be compared with the merged
        // result. getFont throws here if CONTROL_FONT cannot be found.
        Font prevControlFont = getFont("CONTROL_FONT");
        boolean prevTextAntialiasing = getBoolean("TEXT_ANTIALIASING");
        // The language is switched before the merge, so the later reads use the new suffix while
        // the captured ones used the old one. This line needs LiveChartState to have an active
        // locale.
        language = LiveChartState.getInstance().getActiveLocale().getLanguage();
        // putAll overwrites matching keys and adds new ones; keys absent from props keep their
        // current values.
        if (props != null)
            properties.putAll(props);

        // Font.equals decides the font change. For example, a loaded CONTROL_FONT of "(Tahoma,
        // PLAIN, 12)" differs from the default size 11, so GuiUtil.applyUiDefaults runs; if
        // nothing relevant changed, the call is skipped.
        if (!prevControlFont.equals(getFont("CONTROL_FONT")) || (prevTextAntialiasing != getBoolean("TEXT_ANTIALIASING")))
            GuiUtil.applyUiDefaults();
    }

    /**
     * Remove transient keys.
     *
     * @param properties the properties to remove transient items from
     */
    public static void removeTransientKeys(Properties properties)
    {
    	// For each applet key outside persistedKeys this removes the name formed by a leading dot
    	// plus the key. For UI_FG it removes ".UI_FG", and entries named "UI_FG" or "UI_FG.en"
    	// stay in the given set.
    	for (Iterator iterator = appletParamKeys.iterator(); iterator.hasNext();) {
    		String key = (String)iterator.next();
    		if (!persistedKeys.contains(key))
    		    properties.remove("." + key);
        }
    }

    public final void refresh()
    {
    	// Passing null merges nothing, so the call only re-reads the active locale's language. GUI
    	// defaults are reapplied only if CONTROL_FONT or TEXT_ANTIALIASING resolve differently
    	// under that language.
    	setProperties(null);
    }

    public final boolean isRounded() {
    	// Reads IS_ROUNDED_BORDER, which defaults to "true"; a missing or non-"true" value gives
    	// false.
    	return getBoolean("IS_ROUNDED_BORDER");
    }
}
