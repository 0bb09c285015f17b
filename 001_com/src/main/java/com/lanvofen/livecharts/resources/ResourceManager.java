/*
 * Loads and holds the icons, images, cursors, sound-clip names and flag images the user interface
 * draws from, all resolved as classpath resources next to this class. Static field initializers
 * and static blocks run top to bottom, so each block only reads fields declared above it, and
 * every plain loadIcon path must exist or class initialization fails. Two maps, stateIconRegistry
 * and padIconCache, are filled once here and then read by getIconByKey and getStateIconInfo.
 * StateIconInfo, StateImageInfo and ColoredImageInfo wrap theme variants and tinted copies of one
 * resource, and smaller helpers read script text, the about page URL, audio clips and flag images
 * on demand, caching what they load.
 */
package com.lanvofen.livecharts.resources;

import com.lanvofen.livecharts.applets.LCPadType;
import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.logging.Logger;
import com.lanvofen.util.Debug;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.i18n.LanguageManager;
import com.lanvofen.util.struct.LCSessionProperties;

import java.applet.Applet;
import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * This class holds globally accessible resources used by LiveCharts.
 *
 */
public class ResourceManager {
    /**
     * Only ColoredImageInfo uses this logger: it logs here when its image fails to load instead of
     * throwing out of class initialization.
     */
    private static final Logger logger = Logger.getLogger(ResourceManager.class);
    /**
     * Relative names passed to getResource resolve against this class's package directory, so
     * "icons/open_in.gif" is looked up under com/lanvofen/livecharts/resources/. This field
     * must be declared before the first loadIcon call, because static fields initialize in textual
     * order.
     */
    private static final Class resourceClass = ResourceManager.class;
    /**
     * Each loadIcon field is filled once during class initialization. loadIcon wraps getResource's
     * URL in an ImageIcon, and getResource returns null for a missing file, so a wrong path here
     * throws and the whole class fails to initialize. loadImage fields behave differently and
     * simply become null when their file is absent.
     */
    public static Icon openLeftIcon             = loadIcon("icons/open_left.gif");
    public static Icon openLeftDarkIcon         = loadIcon("icons/open_left_dark.gif");
    public static Icon openRightIcon            = loadIcon("icons/open_right.gif");
    public static Icon openRightDarkIcon        = loadIcon("icons/open_right_dark.gif");
    public static Icon openTopIcon              = loadIcon("icons/open_top.gif");
    public static Icon openTopDarkIcon          = loadIcon("icons/open_top_dark.gif");
    public static Icon openBottomIcon           = loadIcon("icons/open_bottom.gif");
    public static Icon openBottomDarkIcon       = loadIcon("icons/open_bottom_dark.gif");
    public static Icon openInIcon               = loadIcon("icons/open_in.gif");
    public static Icon openInDarkIcon           = loadIcon("icons/open_in_dark.gif");
    public static Icon openOutIcon              = loadIcon("icons/open_out.gif");
    public static Icon openOutDarkIcon          = loadIcon("icons/open_out_dark.gif");
    static {
        // loaded but not kept
        loadIcon("icons/window_minimize.gif");
    }
    public static Icon maximizeIcon             = loadIcon("icons/window_maximize.gif");
    public static Icon maximizeDarkIcon         = loadIcon("icons/window_maximize_dark.gif");
    public static Icon restoreIcon              = loadIcon("icons/window_restore.gif");
    public static Icon restoreDarkIcon          = loadIcon("icons/window_restore_dark.gif");
    public static Icon lookupIcon               = loadIcon("icons/lookup.gif");
    public static Icon filterIcon               = loadIcon("icons/filter.gif");
    /**
     * printIcon is private and reaches callers only through getPrintIcon, which withholds it when
     * a session setting turns popup icons off.
     */
    private static Icon printIcon               = loadIcon("icons/print.gif");
    public static Icon printDarkIcon            = loadIcon("icons/print_dark.gif");
    public static Icon starIcon                 = loadIcon("icons/star.png");
    public static Icon flameIcon                = loadIcon("icons/flame.png");
    public static Icon starFlameIcon            = loadIcon("icons/star_flame.png");
    /**
     * A StateIconInfo field loads several variants from one base name. "icons/close" has no
     * extension, so ".gif" is appended, giving icons/close.gif and icons/close_dark.gif. Unlike a
     * plain loadIcon field, a missing variant is caught inside the constructor and does not stop
     * initialization.
     */
    public static StateIconInfo closeStateIcon  = new StateIconInfo("icons/close");
    public static StateIconInfo minusStateIcon  = new StateIconInfo("icons/minus");
    public static StateIconInfo plusStateIcon   = new StateIconInfo("icons/plus");
    public static Icon previousIcon             = loadIcon("icons/previous.gif");
    public static Icon nextIcon                 = loadIcon("icons/next.gif");
    public static Icon statusOkIcon             = loadIcon("icons/status_ok.gif");
    public static Icon statusErrorIcon          = loadIcon("icons/status_error.gif");
    public static Icon statusConnectingIcon     = loadIcon("icons/status_connecting.gif");
    public static Icon optionInMoneyIcon        = loadIcon("icons/optioninmoney.gif");
    public static Icon optionNearMoneyIcon      = loadIcon("icons/optionnearmoney.gif");
    public static Icon optionOutMoneyIcon       = loadIcon("icons/optionoutmoney.gif");
    public static Icon optionAllIcon            = loadIcon("icons/optionall.gif");
    /**
     * loadImage goes through Toolkit.getImage, which returns an Image at once and may decode it
     * later. Until loading completes, the width and height of these images can read as -1.
     */
    public static Image yellowTranImage         = loadImage("icons/yellow_tran.png");
    public static Image redTranImage            = loadImage("icons/red_tran.png");
    static {
        // loaded but not kept
        loadIcon("icons/yellow_tran.png");
    }
    public static Icon redTranIcon              = loadIcon("icons/red_tran.png");
    public static Icon searchingIcon            = loadIcon("icons/searching.gif");
    /**
     * These three private images feed only the custom cursors built at the end of the large static
     * block below, so they must stay declared above that block.
     */
    private static Image handImage              = loadImage("icons/hand.gif");
    private static Image zoomInImage            = loadImage("icons/zoomin.gif");
    private static Image zoomOutImage           = loadImage("icons/zoomout.gif");
    /**
     * The radio and checkbox icons come in four states, each with a bright and a dark file; the
     * uppercase CHECKBOX constants further down are second names for the checkbox set.
     */
    public static Icon radioUnselectedIcon           = loadIcon("icons/ui/radio_button_unselected.gif");
    public static Icon radioDisUnselectedIcon        = loadIcon("icons/ui/radio_button_dis_unselected.gif");
    public static Icon radioUnselectedDarkIcon       = loadIcon("icons/ui/radio_button_unselected_dark.gif");
    public static Icon radioDisUnselectedDarkIcon    = loadIcon("icons/ui/radio_button_dis_unselected_dark.gif");
    public static Icon radioSelectedIcon             = loadIcon("icons/ui/radio_button_selected.gif");
    public static Icon radioDisSelectedIcon          = loadIcon("icons/ui/radio_button_dis_selected.gif");
    public static Icon radioSelectedDarkIcon         = loadIcon("icons/ui/radio_button_selected_dark.gif");
    public static Icon radioDisSelectedDarkIcon      = loadIcon("icons/ui/radio_button_dis_selected_dark.gif");
    public static Icon checkboxUnselectedIcon        = loadIcon("icons/ui/checkbox_unselected.gif");
    public static Icon checkboxDisUnselectedIcon     = loadIcon("icons/ui/checkbox_dis_unselected.gif");
    public static Icon checkboxUnselectedDarkIcon    = loadIcon("icons/ui/checkbox_unselected_dark.gif");
    public static Icon checkboxDisUnselectedDarkIcon = loadIcon("icons/ui/checkbox_dis_unselected_dark.gif");
    public static Icon checkboxSelectedIcon          = loadIcon("icons/ui/checkbox_selected.gif");
    public static Icon checkboxDisSelectedIcon       = loadIcon("icons/ui/checkbox_dis_selected.gif");
    public static Icon checkboxSelectedDarkIcon      = loadIcon("icons/ui/checkbox_selected_dark.gif");
    public static Icon checkboxDisSelectedDarkIcon   = loadIcon("icons/ui/checkbox_dis_selected_dark.gif");
    public static Icon menuCheckboxIcon              = loadIcon("icons/ui/menu_checkbox.gif");
    public static Icon menuCheckboxDarkIcon          = loadIcon("icons/ui/menu_checkbox_dark.gif");
    public static Icon expandIcon                    = loadIcon("icons/ui/expand.gif");
    public static Icon collapseIcon                  = loadIcon("icons/ui/collapse.gif");
    public static Icon trashcanIcon                  = loadIcon("icons/ui/trashcan.gif");
    static {
        // loaded but not kept
        loadImage("icons/ui/status_ok_small.gif");
    }
    /**
     * The small status images go through loadImage, so a missing file leaves its field null
     * instead of stopping initialization.
     */
    public static Image statusErrorSmallImage      = loadImage("icons/ui/status_error_small.gif");
    public static Image statusDownloadSmallImage   = loadImage("icons/ui/status_download_small.gif");
    public static Image statusHibernatedSmallImage = loadImage("icons/ui/status_hibernated_small.gif");
    public static Image statusDownOkSmallImage     = loadImage("icons/ui/status_down_ok_small.gif");
    public static Image statusErrDownSmallImage    = loadImage("icons/ui/status_err_down_small.gif");
    public static Image statusErrOkSmallImage      = loadImage("icons/ui/status_err_ok_small.gif");
    public static Image statusAllSmallImage        = loadImage("icons/ui/status_all_small.gif");
    public static Icon loadingIcon                 = loadIcon("icons/ui/loading.gif");
  	/**
  	 * The pad images here and the private pad icons further down read the same files separately,
  	 * one as an Image and one as an Icon, so each of those files is loaded twice.
  	 */
  	public static Image chartPadImage              = loadImage("icons/pads/chart.gif");
  	public static Image timeSalesPadImage          = loadImage("icons/pads/timesales.gif");
  	public static Image newsPadImage               = loadImage("icons/pads/news.gif");
  	public static Image optionsPadImage            = loadImage("icons/pads/options.gif");
  	public static Image futOptPadImage             = loadImage("icons/pads/futopt.gif");
  	public static Image detailedQuotePadImage      = loadImage("icons/pads/detailedquote.gif");
  	public static Image marketDepthPadImage        = loadImage("icons/pads/marketdepth.gif");
    public static Image quotesPadImage             = loadImage("icons/pads/quotes.gif");
  	public static Image quoteGridPadImage          = loadImage("icons/pads/quotegrid.gif");
  	public static Image hotListPadImage            = loadImage("icons/pads/hotlist.gif");
  	public static Image forexPadImage              = loadImage("icons/pads/forex.gif");
  	public static Image webFeedPadImage            = loadImage("icons/pads/webfeed.gif");
  	public static Image detailedQuoteRtsPadImage   = loadImage("icons/pads/detailedquoterts.gif");
  	public static Image stripCalculatorPadImage    = loadImage("icons/pads/stripcalculator.gif");
  	public static Image brokerHistoryPadImage      = loadImage("icons/pads/brokerhistory.gif");
  	public static Image fundamentalsPadImage       = loadImage("icons/pads/fundamentals.gif");
  	public static Image alertPadImage              = loadImage("icons/pads/alert.gif");
  	public static Image cobrandSmallPadImage       = loadImage("icons/pads/bamlsmall.png");
  	public static Image cobrandLargePadImage       = loadImage("icons/pads/bamllarge.png");
  	public static Image weatherPadImage            = loadImage("icons/pads/weather.gif");
  	public static Image waterfallPadImage          = loadImage("icons/pads/waterfall.gif");
    /**
     * linkIcon and unlinkIcon are public fields; the "link" key in padIconCache loads a different
     * file, icons/pads/sendtolinked.gif.
     */
    public static Icon linkIcon                    = loadIcon("icons/pads/link.gif");
    public static Icon unlinkIcon                  = loadIcon("icons/pads/unlink.gif");
    /**
     * These private pad icons reach callers only as values in padIconCache, which the large static
     * block below fills.
     */
    private static Icon chartPadIcon               = loadIcon("icons/pads/chart.gif");
  	private static Icon timeSalesPadIcon           = loadIcon("icons/pads/timesales.gif");
  	private static Icon newsPadIcon                = loadIcon("icons/pads/news.gif");
  	private static Icon optionsPadIcon             = loadIcon("icons/pads/options.gif");
  	private static Icon detailedQuotePadIcon       = loadIcon("icons/pads/detailedquote.gif");
  	private static Icon marketDepthPadIcon         = loadIcon("icons/pads/marketdepth.gif");
    public static Icon quotesPadIcon               = loadIcon("icons/pads/quotes.gif");
  	private static Icon quoteGridPadIcon           = loadIcon("icons/pads/quotegrid.gif");
  	private static Icon forexPadIcon               = loadIcon("icons/pads/forex.gif");
  	private static Icon webFeedPadIcon             = loadIcon("icons/pads/webfeed.gif");
  	private static Icon detailedQuoteRtsPadIcon    = loadIcon("icons/pads/detailedquoterts.gif");
  	private static Icon stripCalculatorPadIcon     = loadIcon("icons/pads/stripcalculator.gif");
  	private static Icon brokerHistoryPadIcon       = loadIcon("icons/pads/brokerhistory.gif");
  	private static Icon cobrandPadIcon             = loadIcon("icons/pads/bamlpad.gif");
  	/**
  	 * Unlike the others, this path lies outside icons/, but it still resolves relative to this
  	 * class's package.
  	 */
  	public static Icon balancesSettingsIcon        = loadIcon("cobrand/baml/img/icon_balances_settings.png");
  	public static Icon alertActiveIcon             = loadIcon("icons/alertactive.gif");
    public static Icon alertDismissedIcon          = loadIcon("icons/alertdismissed.gif");
    public static Icon balloonCloseDefaultIcon     = loadIcon("icons/ui/baloon_close_default.png");
    public static Icon balloonClosePressedIcon     = loadIcon("icons/ui/baloon_close_pressed.png");
    public static Icon balloonCloseRolloverIcon    = loadIcon("icons/ui/baloon_close_rollover.png");
  	public static Image clockImage                 = loadImage("icons/clock.gif");
  	public static Image clockHourPointerImage      = loadImage("icons/clockhourpointer.gif");
  	public static Image clockMinutePointerImage    = loadImage("icons/clockminutepointer.gif");
  	public static Image clockSecondPointerImage    = loadImage("icons/clocksecondpointer.gif");
  	/**
  	 * Both strings are padIconCache keys, mapped in the static block to icons/value.gif and
  	 * icons/arrow.gif. No registry entry uses these names, so getIconByKey finds them in the
  	 * cache.
  	 */
  	public static String scaleValueKey      = "scale_value";
  	public static String scaleArrowKey      = "scale_arrow";
  	/**
  	 * These two strings build keys like "EMPTY_16_12" (see buildEmptyIconKey), which getIconByKey
  	 * splits on the separator to recover the size. The prefix itself ends with the separator, so
  	 * the split yields three parts, the first being "EMPTY".
  	 */
  	private static String emptyKeyPrefix    = "EMPTY_";
  	private static String keySeparator      = "_";
  	/**
  	 * Each drawing tool has both a StateIconInfo, which already loads the _dark variant, and a
  	 * separately loaded dark Icon for that same _dark file, so that file is read twice.
  	 */
  	public static StateIconInfo ellipseStateIcon  = new StateIconInfo("icons/tools/ellipse");
  	public static Icon          ellipseDarkIcon   = loadIcon("icons/tools/ellipse_dark.gif");
  	public static StateIconInfo fibArcStateIcon   = new StateIconInfo("icons/tools/fibarc");
  	public static Icon          fibArcDarkIcon    = loadIcon("icons/tools/fibarc_dark.gif");
  	public static StateIconInfo fibFanStateIcon   = new StateIconInfo("icons/tools/fibfan");
  	public static Icon          fibFanDarkIcon    = loadIcon("icons/tools/fibfan_dark.gif");
  	public static StateIconInfo fibRetStateIcon   = new StateIconInfo("icons/tools/fibret");
  	public static Icon          fibRetDarkIcon    = loadIcon("icons/tools/fibret_dark.gif");
  	public static StateIconInfo fibExtStateIcon   = new StateIconInfo("icons/tools/fibext");
    public static Icon          fibExtDarkIcon    = loadIcon("icons/tools/fibext_dark.gif");
    public static StateIconInfo gannFanStateIcon  = new StateIconInfo("icons/tools/gannfan");
    public static Icon          gannFanDarkIcon   = loadIcon("icons/tools/gannfan_dark.gif");
    public static StateIconInfo levelLineStateIcon = new StateIconInfo("icons/tools/levelline");
    public static Icon          levelLineDarkIcon = loadIcon("icons/tools/levelline_dark.gif");
    public static StateIconInfo lineStateIcon    = new StateIconInfo("icons/tools/line");
    public static Icon          lineDarkIcon     = loadIcon("icons/tools/line_dark.gif");
    public static StateIconInfo rayStateIcon     = new StateIconInfo("icons/tools/ray");
    public static Icon          rayDarkIcon      = loadIcon("icons/tools/ray_dark.gif");
    public static StateIconInfo rectangleStateIcon = new StateIconInfo("icons/tools/rectangle");
    public static Icon          rectangleDarkIcon = loadIcon("icons/tools/rectangle_dark.gif");
    public static StateIconInfo resArcStateIcon   = new StateIconInfo("icons/tools/resarc");
    public static Icon          resArcDarkIcon    = loadIcon("icons/tools/resarc_dark.gif");
    public static StateIconInfo resFanStateIcon   = new StateIconInfo("icons/tools/resfan");
    public static Icon          resFanDarkIcon    = loadIcon("icons/tools/resfan_dark.gif");
    public static StateIconInfo selectionStateIcon = new StateIconInfo("icons/tools/selection");
    public static Icon          selectionDarkIcon = loadIcon("icons/tools/selection_dark.gif");
    public static StateIconInfo textStateIcon     = new StateIconInfo("icons/tools/text");
    public static Icon          textDarkIcon      = loadIcon("icons/tools/text_dark.gif");
    public static StateIconInfo zoomInStateIcon   = new StateIconInfo("icons/tools/zin");
    public static Icon          zoomInDarkIcon    = loadIcon("icons/tools/zin_dark.gif");
    public static StateIconInfo zoomOutStateIcon  = new StateIconInfo("icons/tools/zout");
    public static Icon          zoomOutDarkIcon   = loadIcon("icons/tools/zout_dark.gif");
    public static StateIconInfo cycleStateIcon    = new StateIconInfo("icons/tools/cycle");
    public static Icon          cycleDarkIcon     = loadIcon("icons/tools/cycle_dark.gif");
    /**
     * A name that has an extension keeps it: "icons/dlgchart.png" splits at the last dot into base
     * icons/dlgchart and ".png", and the dark variant becomes icons/dlgchart_dark.png.
     */
    public static StateIconInfo dlgChartStateIcon  = new StateIconInfo("icons/dlgchart.png");
    public static StateIconInfo dlgSymbolStateIcon = new StateIconInfo("icons/dlgsymbol.png");
    public static StateIconInfo dlgStudyStateIcon  = new StateIconInfo("icons/dlgstudy.png");
    public static StateIconInfo dlgToolStateIcon   = new StateIconInfo("icons/dlgtool.png");
    static {
        // loaded but not kept
        new StateIconInfo("icons/dlgup.png");
        new StateIconInfo("icons/dlgdown.png");
        new StateIconInfo("icons/dlgsplit.png");
        new StateIconInfo("icons/dlgvisible.png");
        new StateIconInfo("icons/dlgdelete.png");
        new StateIconInfo("icons/pdf.gif");
        new StateIconInfo("icons/pdf_down.gif");
    }
    /**
     * The true argument also loads disabled variants, here icons/up_dis.gif and
     * icons/up_dis_dark.gif. Without it, getDisabledIcon returns null.
     */
    public static StateIconInfo upStateIcon        = new StateIconInfo("icons/up", true);
    public static StateIconInfo downStateIcon      = new StateIconInfo("icons/down", true);
    /**
     * Passing false behaves like the one-argument constructor: no disabled variants are loaded.
     */
    public static StateIconInfo smallDownArrowStateIcon = new StateIconInfo("icons/small_down_arrow", false);
    public static final StateIconInfo moreOptionsStateIcon = new StateIconInfo("icons/moreoptions");
    public static final StateIconInfo alertsStateIcon = new StateIconInfo("icons/alerts");
    public static final StateIconInfo alertsTbStateIcon = new StateIconInfo("icons/alertstb");
    static {
        // loaded but not kept
        new StateIconInfo("icons/ui/symext");
    }
    public static final StateIconInfo searchStateIcon = new StateIconInfo("icons/ui/search", true);
    public static final StateIconInfo goStateIcon = new StateIconInfo("icons/ui/go");
    public static final StateIconInfo filterStateIcon = new StateIconInfo("icons/filter");
    public static final StateIconInfo refreshStateIcon = new StateIconInfo("icons/refresh", true);
    public static final StateIconInfo fileStateIcon = new StateIconInfo("icons/ui/file");
    public static final StateIconInfo folderStateIcon = new StateIconInfo("icons/ui/folder");
    public static final StateIconInfo calendarStateIcon = new StateIconInfo("icons/calendar");
    public static final StateIconInfo refreshingStateIcon = new StateIconInfo("icons/ui/refreshing");
    public static final StateIconInfo informationStateIcon = new StateIconInfo("icons/ui/information");
    public static final StateIconInfo information12StateIcon = new StateIconInfo("icons/ui/information12");
    public static final StateIconInfo errorStateIcon = new StateIconInfo("icons/ui/error");
    public static final StateIconInfo error12StateIcon = new StateIconInfo("icons/ui/error12");
    public static final StateIconInfo warningStateIcon = new StateIconInfo("icons/ui/warning");
    public static final StateIconInfo warning12StateIcon = new StateIconInfo("icons/ui/warning12");
    public static final StateIconInfo questionStateIcon = new StateIconInfo("icons/ui/question");
    public static final StateIconInfo nextStateIcon = new StateIconInfo("icons/next", true);
    public static final StateIconInfo previousStateIcon = new StateIconInfo("icons/previous", true);
    public static final StateIconInfo homeStateIcon = new StateIconInfo("icons/home");
    public static final StateIconInfo homeClStateIcon = new StateIconInfo("icons/homecl");
    public static final StateIconInfo addDirStateIcon = new StateIconInfo("icons/adddir");
    public static final StateIconInfo addFeedStateIcon = new StateIconInfo("icons/addfeed");
    public static final StateIconInfo upLevelStateIcon = new StateIconInfo("icons/ui/uplevel");
    public static final StateIconInfo addFolderStateIcon = new StateIconInfo("icons/ui/addfolder");
    public static final StateIconInfo listViewStateIcon = new StateIconInfo("icons/ui/listview");
    public static final StateIconInfo detailViewStateIcon = new StateIconInfo("icons/ui/detailview");
    public static final StateIconInfo msgStateIcon = new StateIconInfo("icons/msg");
    public static final StateIconInfo msgAnimatedStateIcon = new StateIconInfo("icons/msganimated");
    public static final StateIconInfo crossStateIcon = new StateIconInfo("icons/cross");
    public static final StateIconInfo percentStateIcon = new StateIconInfo("icons/percent");
    public static final StateIconInfo symListStateIcon = new StateIconInfo("icons/ui/symlist");
    public static final StateIconInfo symListAnStateIcon = new StateIconInfo("icons/ui/symlistan");
    public static final StateIconInfo shrSymListStateIcon = new StateIconInfo("icons/ui/shrsymlist");
    public static final StateIconInfo shrSymListChStateIcon = new StateIconInfo("icons/ui/shrsymlistch");
    public static final StateIconInfo shrSymListDisStateIcon = new StateIconInfo("icons/ui/shrsymlistdis");
    public static final StateIconInfo pageStateIcon = new StateIconInfo("icons/ui/page");
    public static final StateIconInfo attachStateIcon = new StateIconInfo("icons/ui/attach");
    static {
        // loaded but not kept
        new StateIconInfo("icons/pads/research");
    }
    public static final StateIconInfo fundamentalsStateIcon = new StateIconInfo("icons/pads/fundamentals");
    public static final StateIconInfo histWsStateIcon = new StateIconInfo("icons/hist_ws");
    public static final StateIconInfo histSlStateIcon = new StateIconInfo("icons/hist_sl");
    public static final StateIconInfo editStateIcon = new StateIconInfo("icons/edit");
    public static final StateIconInfo playStateIcon = new StateIconInfo("icons/play");
    public static final StateIconInfo pauseStateIcon = new StateIconInfo("icons/pause");
    public static final StateIconInfo printFoliosStateIcon = new StateIconInfo("icons/printfolios.png");
    public static final StateIconInfo printFoliosGroupStateIcon = new StateIconInfo("icons/printfolios_group.png");
    public static final StateIconInfo menuCheckboxStateIcon = new StateIconInfo("icons/ui/menu_checkbox");
    /**
     * This instance and dlgToolAltStateIcon are built separately from the instances above that use
     * the same files, so each loads its own copies. deleteIcon further down is an alias for this
     * instance.
     */
    public static StateIconInfo dlgDeleteStateIcon = new StateIconInfo("icons/dlgdelete.png");
    /**
     * StateImageInfo holds Images rather than Icons and has no disabled variants.
     */
    public static final StateImageInfo chartStatusStateImage = new StateImageInfo("icons/chartstatus.gif");
    public static final StateIconInfo weatherStateIcon = new StateIconInfo("icons/pads/weather");
    public static StateIconInfo dlgToolAltStateIcon   = new StateIconInfo("icons/dlgtool.png");
    public static final StateIconInfo alert48StateIcon = new StateIconInfo("icons/alert48x48");
    public static final StateIconInfo cobrandLogoStateIcon = new StateIconInfo("icons/ml/edge.png");
    public static final StateIconInfo mqWidgetLogoStateIcon = new StateIconInfo("icons/mqWidgetLogo.gif");
    /**
     * padIconCache maps lookup keys to single Icons with no theme choice. getIconByKey checks it
     * last and also stores generated empty icons in it, so the map grows at run time. Both maps
     * must be declared above the static block that fills them, because static code runs in textual
     * order.
     */
    private static final Map padIconCache = new HashMap();
    /**
     * stateIconRegistry maps pad type strings and browser keys to StateIconInfo objects, so
     * getIconByKey can return the variant for the current theme. getIconByKey checks it before
     * padIconCache, so a key present in both resolves here.
     */
    private static final Map stateIconRegistry = new HashMap();
    /**
     * ColoredImageInfo reads through ImageIO, which decodes the file at once into a BufferedImage,
     * the only kind of image getTintedImage can recolor.
     */
    public static final ColoredImageInfo high52ColoredImage = new ColoredImageInfo("icons/52h.png");
    public static final ColoredImageInfo low52ColoredImage = new ColoredImageInfo("icons/52l.png");
    public static final ColoredImageInfo downArrowColoredImage = new ColoredImageInfo("icons/down_arrow.png");
    public static final ColoredImageInfo upArrowColoredImage = new ColoredImageInfo("icons/up_arrow.png");

    static {
    	// registerPadIcon builds the path from the type string, so each pad type listed here needs
    	// icons/pads/<type>.gif, with an optional _dark variant.
    	registerPadIcon(LCPadType.chart);
		registerPadIcon(LCPadType.quotes);
		registerPadIcon(LCPadType.quotegrid);
		registerPadIcon(LCPadType.detailedquote);
		// This key is a plain string rather than an LCPadType. It gets its own StateIconInfo over
		// the same files as the detailed quote pad, so they are loaded again.
		stateIconRegistry.put("detailedquoteold",  new StateIconInfo("icons/pads/detailedquote"));
		registerPadIcon(LCPadType.timesales);
		registerPadIcon(LCPadType.news);
		registerPadIcon(LCPadType.hotlist);
		registerPadIcon(LCPadType.options);
		registerPadIcon(LCPadType.futopt);
		registerPadIcon(LCPadType.marketdepth);
		registerPadIcon(LCPadType.forex);
		registerPadIcon(LCPadType.webfeed);
		registerPadIcon(LCPadType.detailedquoterts);
		registerPadIcon(LCPadType.browser);
		registerPadIcon(LCPadType.stripcalculator);
		registerPadIcon(LCPadType.brokerhistory);
		registerPadIcon(LCPadType.jweather);
		registerPadIcon(LCPadType.alert);
		registerPadIcon(LCPadType.waterfall);
		// All co-brand pad types share one base name, but each key gets a separate StateIconInfo
		// instance that loads the files anew.
		stateIconRegistry.put(LCPadType.bamlportfoliosummary.getType(),   new StateIconInfo("icons/pads/bamlpad"));
		stateIconRegistry.put(LCPadType.bamlportfoliodetail.getType(),    new StateIconInfo("icons/pads/bamlpad"));
		stateIconRegistry.put(LCPadType.bamlactivity.getType(),           new StateIconInfo("icons/pads/bamlpad"));
		stateIconRegistry.put(LCPadType.bamlholding.getType(),            new StateIconInfo("icons/pads/bamlpad"));
		stateIconRegistry.put(LCPadType.bamlorders.getType(),             new StateIconInfo("icons/pads/bamlpad"));
		stateIconRegistry.put(LCPadType.bamlratings.getType(),             new StateIconInfo("icons/pads/bamlpad"));
		stateIconRegistry.put(LCPadType.bamltrade.getType(),              new StateIconInfo("icons/pads/bamlpad"));
		// Keys for browser-based pads are plain strings. If LCPadType.jweather's type string is
		// also "jweather", the put below replaces the entry registerPadIcon made above, since
		// HashMap.put keeps the last value.
		stateIconRegistry.put("jresearch"             , new StateIconInfo("icons/pads/fundamentals"));
		stateIconRegistry.put("jweather"              , new StateIconInfo("icons/pads/weather"));
		stateIconRegistry.put("browser.research",                new StateIconInfo("icons/pads/research"));
		stateIconRegistry.put("browser.wresearch",                new StateIconInfo("icons/pads/research"));
		stateIconRegistry.put("browser.weather",                new StateIconInfo("icons/pads/weather"));
		stateIconRegistry.put("browser.djnewsplus",                new StateIconInfo("icons/pads/djnewsplus"));
		stateIconRegistry.put("browser.djadviser",                new StateIconInfo("icons/pads/djadviser"));
		stateIconRegistry.put("browser.etfcenter",                new StateIconInfo("icons/pads/etfcenter"));
		stateIconRegistry.put("browser.sp",                new StateIconInfo("icons/pads/sp"));

    	//Portfolios use the quotes icon
		padIconCache.put("portfolios"         , quotesPadIcon);
		// Several keys share one Icon object: quotes, quoteboard and quotehotl all get
		// quotesPadIcon. These entries only matter for keys that getIconByKey does not first find
		// in stateIconRegistry.
		padIconCache.put("quotes"             , quotesPadIcon);
		padIconCache.put("quotegrid"          , quoteGridPadIcon);
		padIconCache.put("quoteboard"          , quotesPadIcon);
		padIconCache.put("chart"				  , chartPadIcon);
		padIconCache.put("options"				, optionsPadIcon);
		padIconCache.put("news"				  , newsPadIcon);
		padIconCache.put("webfeed"            , webFeedPadIcon);
		// Where no field holds the icon, it is loaded inline. weather.gif and futopt.gif are
		// loaded once per key that uses them.
		padIconCache.put("hotlist"            , loadIcon("icons/pads/hotlist.gif"));
		padIconCache.put("quotehotl"          , quotesPadIcon);
		padIconCache.put("forex"               , forexPadIcon);
		padIconCache.put("detailedquote"      , detailedQuotePadIcon);
		padIconCache.put("detailedquoteold"      , detailedQuotePadIcon);
		padIconCache.put("detailedquoterts"   , detailedQuoteRtsPadIcon);
		padIconCache.put("stripcalculator"    , stripCalculatorPadIcon);
		padIconCache.put("brokerhistory"      , brokerHistoryPadIcon);
		padIconCache.put("timesales"          , timeSalesPadIcon);
		padIconCache.put("marketdepth"        , marketDepthPadIcon);
		padIconCache.put("quotehotl"          , quotesPadIcon);
		padIconCache.put("jresearch"          , loadIcon("icons/pads/research.gif"));
		padIconCache.put("browser.research"  , loadIcon("icons/pads/webresearch.gif"));
		padIconCache.put("browser.weather"   , loadIcon("icons/pads/weather.gif"));
		padIconCache.put("jweather"           , loadIcon("icons/pads/weather.gif"));
		padIconCache.put("browser.futureoptions", loadIcon("icons/pads/futopt.gif"));
		padIconCache.put("futopt", loadIcon("icons/pads/futopt.gif"));
		padIconCache.put("browser.djnewsplus" , loadIcon("icons/pads/dj.gif"));
		padIconCache.put("browser.djadviser"  , loadIcon("icons/pads/dja.gif"));
		padIconCache.put("browser.sp"         , loadIcon("icons/pads/sp.gif"));
		padIconCache.put("browser.etfcenter", loadIcon("icons/pads/etf.gif"));
		padIconCache.put("browser", loadIcon("icons/pads/browser.gif"));
		padIconCache.put("link"               , loadIcon("icons/pads/sendtolinked.gif"));
		padIconCache.put("bamlportfoliosummary", cobrandPadIcon);
		padIconCache.put("bamlportfoliodetail", cobrandPadIcon);
		padIconCache.put("bamlactivity"        , cobrandPadIcon);
		padIconCache.put("bamlholding"        , cobrandPadIcon);
		padIconCache.put("bamlorders"         , cobrandPadIcon);
		padIconCache.put("bamlratings"         , cobrandPadIcon);
		padIconCache.put("bamltrade"           , cobrandPadIcon);
		// The scale entries use the public key constants, so callers pass those same constants to
		// getIconByKey.
		padIconCache.put(scaleValueKey        , loadIcon("icons/value.gif"));
		padIconCache.put(scaleArrowKey        , loadIcon("icons/arrow.gif"));
		// The cursor fields are declared after this block. Java allows a static initializer to
		// assign a later field by its simple name, and because those declarations carry no
		// initializer, the values set here survive. Adding "= null" to those declarations would
		// reset the cursors after this block runs.
		Toolkit toolkit = Toolkit.getDefaultToolkit();
		// The Point is the hotspot, the pixel in the image that marks the pointer position: the
		// hand uses its top-left corner, and the zoom cursors use a point four pixels in from each
		// edge.
		handCursor    = toolkit.createCustomCursor(handImage,    new Point(0,  0), "Hand");
		zoomInCursor  = toolkit.createCustomCursor(zoomInImage,  new Point(4,  4), "ZoomIn");
		zoomOutCursor = toolkit.createCustomCursor(zoomOutImage, new Point(4,  4), "ZoomOut");
    }

    /**
     * Adds or replaces a registry entry at run time; an existing key is overwritten. The name
     * follows the StateIconInfo rules, so "icons/pads/x" means icons/pads/x.gif plus its _dark
     * variant. getIconByKey sees the new entry on its next call.
     */
    public static void registerStateIcon(String type, String padIconName) {
    	stateIconRegistry.put(type,
    			new StateIconInfo(padIconName));
    }

    /**
     * For a pad type whose getType() returns t, this registers the base name icons/pads/t with the
     * default ".gif" extension. Only the static block above calls it.
     */
    private static void registerPadIcon(LCPadType padType) {
		stateIconRegistry.put(padType.getType(),
				new StateIconInfo("icons/pads/" + padType.getType()));
    }

	public static Cursor handCursor;
	public static Cursor zoomInCursor;
	public static Cursor zoomOutCursor;
	/**
	 * soundClipCache fills lazily in getAudioClip and is keyed by the display name, not by the
	 * file path.
	 */
	private static Map soundClipCache = new HashMap();
	/**
	 * soundFiles is a TreeMap, so getAvailableSounds lists the names alphabetically. Its keys are
	 * the display names passed to getAudioClip; its values are resource paths.
	 */
	private static Map soundFiles = new TreeMap();

	static {
		soundFiles.put("Bat Chirp", "sounds/bat_chirp.wav");
		soundFiles.put("Beep", "sounds/beep_1.wav");
		soundFiles.put("Bird", "sounds/bird_1.wav");
		soundFiles.put("Boing", "sounds/boing_1.wav");
		soundFiles.put("Can Crush", "sounds/can_crush.wav");
		soundFiles.put("Cat", "sounds/cat.wav");
		soundFiles.put("Claves", "sounds/claves.wav");
		soundFiles.put("Cork Pop", "sounds/cork_pop.wav");
	}

	/**
	 * The cache is seeded with the FOREX image before any lookup, because getFlagImage falls back
	 * to this entry for unknown codes.
	 */
	private static Map flagImageCache = new HashMap();
	static {
		flagImageCache.put("FOREX", loadImage("flags/FOREX.png"));
	}

	/**
	 * utility method used to load a static image
	 */
	public static Image loadImage(String iconName) {
		// Returns null, without throwing, when the resource is absent. A non-null Image can still
		// fail later, since Toolkit.getImage decodes lazily.
		URL iconUrl = null;
		if ((iconUrl = resourceClass.getResource(iconName)) != null) {
			return Toolkit.getDefaultToolkit().getImage(iconUrl);
		} else {
			return null;
		}
	}

	/**
	 * utility method used to load a static icon
	 */
	public static Icon loadIcon(String iconName) {
		// There is no null check here: when getResource finds nothing, the ImageIcon constructor
		// receives null and throws. StateIconInfo relies on that exception to try loadRemoteIcon
		// instead.
		return new ImageIcon(resourceClass.getResource(iconName));
	}

	public static Icon loadRemoteIcon(String iconName) {
		// A null or empty name returns null at once, before any URL work.
		if(CommonUtils.isEmpty((Object)iconName)) {
			return null;
		}
		// Without a LiveChartState instance there is nothing to resolve the name against, so null
		// is returned.
		LiveChartState lcState = LiveChartState.getInstance();
		if(lcState == null) {
			return null;
		}

		try {
			// The string returned by resolveUrl is parsed as a URL. A malformed result is logged
			// and turned into null, so callers such as StateIconInfo get the same null as for a
			// missing file.
			return new ImageIcon(new URL(lcState.resolveUrl(iconName)));
		}
		catch(MalformedURLException e) {
			Debug.logUnwrapped(e);
			return null;
		}
	}

	/**
	 * Returns null for unregistered types. The returned object is shared, so its public icon
	 * fields are the same for every caller.
	 */
	public static StateIconInfo getStateIconInfo(String type) {
		return (StateIconInfo) stateIconRegistry.get(type);
	}


	/**
	 * Resolves a key in three steps. An "EMPTY_w_h" key yields a transparent w-by-h icon, built
	 * once and then cached in padIconCache. Otherwise a stateIconRegistry hit returns the icon for
	 * the current theme, and failing that, padIconCache is read, which gives null for unknown
	 * keys. A null key skips the first step; HashMap accepts null keys in both lookups.
	 */
	public static Icon getIconByKey(String lookupKey) {
		if (lookupKey != null && lookupKey.startsWith(emptyKeyPrefix)) {
			Icon icon = (Icon)padIconCache.get(lookupKey);
			if (icon == null) {
				// For "EMPTY_16_12", the split gives ["EMPTY", "16", "12"], so the width is 16 and
				// the height 12. Keys not built by buildEmptyIconKey can throw here: "EMPTY_x" has
				// too few parts, non-numeric parts throw NumberFormatException, and a zero or
				// negative size makes BufferedImage throw.
				String[] arr = lookupKey.split(keySeparator);
				int width  = Integer.parseInt(arr[1]);
				int height = Integer.parseInt(arr[2]);
				BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
				for (int x = 0; x < width; x++) {
					for (int y = 0; y < height; y++) {
						// An ARGB value of 0 has alpha 0, so every pixel is fully transparent.
						bi.setRGB(x, y, 0);
					}
				}

				//Non-zero size, transparent image.
				icon = new ImageIcon(bi);
				// The icon is cached under the full key, so each distinct size is built only once.
				padIconCache.put(lookupKey, icon);
			}

			return icon;
		}

		// Registry entries take precedence over padIconCache, so a pad type key returns the
		// theme-aware icon rather than the plain one. getIcon falls back to the bright variant
		// when no dark one was loaded.
		StateIconInfo sii = (StateIconInfo)stateIconRegistry.get(lookupKey);
		if(sii != null) {
			return sii.getIcon();
		}
		else {
			return (Icon)padIconCache.get(lookupKey);
		}
	}

    /**
     * Keeps one base image and creates a recolored copy for each Color on first request. Each copy
     * is cached, so repeated requests return the same Image object.
     */
    public static final class ColoredImageInfo {
        private Image baseImage;
        private Map tintCache;

        public ColoredImageInfo(String resourceName) {
            try {
                // ImageIO.read decodes the file at once. If loading throws, the error is logged
                // and both fields stay null.
                baseImage = ImageIO.read(resourceClass.getResource(resourceName));
                tintCache = new HashMap();
                // Black maps to the untouched base image, so a request for Color.BLACK never
                // allocates a copy.
                tintCache.put(Color.BLACK, baseImage);
            } catch (Exception e) {
                logger.error("Error loading image: " + resourceName, e);
            }
        }

        /**
         * Same as getTintedImage.
         */
        public final Image getImage(Color tint) {
            return getTintedImage(tint);
        }

        /**
         * Returns the cached copy for this tint if there is one. Color equality compares the
         * packed RGBA value, so two Color objects with the same components share one cache entry.
         */
        public final Image getTintedImage(Color tint) {
            if (tintCache.containsKey(tint)) {
                return (Image)tintCache.get(tint);
            }

            if (baseImage instanceof BufferedImage) {
                int width = baseImage.getWidth(null);
                int height = baseImage.getHeight(null);
                // Reads all pixels as packed ARGB ints, row by row, with a scan width equal to the
                // image width.
                int[] pixels = ((BufferedImage)baseImage).getRGB(0, 0, width, height, null, 0, width);
                // Masks off the tint's alpha, so only its red, green and blue bits are ORed into
                // the pixels.
                int tintRGB = tint.getRGB() & 0xffffff;
                for (int i = 0; i < pixels.length; i++) {
                    // Pixels with zero alpha are left unchanged. Every other pixel keeps its alpha
                    // and has the tint bits ORed in. An opaque black pixel 0xFF000000 with tint
                    // 0x3366CC becomes 0xFF3366CC, the tint itself; lighter pixels come out
                    // lighter, and a white pixel stays white.
                    if ((pixels[i] & 0xff000000) != 0) {
                        pixels[i] |= tintRGB;
                    }
                }
                // The changed pixels go into a new image, so the base image stays unmodified for
                // later tints.
                BufferedImage tintedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
                tintedImage.setRGB(0, 0, width, height, pixels, 0, width);
                tintCache.put(tint, tintedImage);
                return tintedImage;
            } else {
                return baseImage;
            }
        }

        /**
         * Each call wraps the cached tinted image in a new ImageIcon: the Image is shared, but the
         * Icon is not.
         */
        public final ImageIcon getTintedIcon(Color tint) {
            return new ImageIcon(getTintedImage(tint));
        }
    }

    /**
     * Holds the bright, dark and optional disabled variants of one icon, all derived from a single
     * base name. It picks among them by the current theme or by a background color.
     */
    // Names the callers use for the icons above; the selected variants are the dark ones, shown
    // on a highlighted menu item.
    public static final Icon CHECKBOX                        = checkboxUnselectedIcon;
    public static final Icon CHECKBOX_SELECTED               = checkboxSelectedIcon;
    public static final Icon CHECKBOX_DISABLED               = checkboxDisUnselectedIcon;
    public static final Icon CHECKBOX_DISABLED_SELECTED      = checkboxDisSelectedIcon;
    public static final Icon CHECKBOX_DARK                   = checkboxUnselectedDarkIcon;
    public static final Icon CHECKBOX_DARK_SELECTED          = checkboxSelectedDarkIcon;
    public static final Icon CHECKBOX_DARK_DISABLED          = checkboxDisUnselectedDarkIcon;
    public static final Icon CHECKBOX_DARK_DISABLED_SELECTED = checkboxDisSelectedDarkIcon;
    public static final Icon LEFT_ICON                       = openLeftIcon;
    public static final Icon LEFT_SELECTED_ICON              = openLeftDarkIcon;
    public static final Icon RIGHT_ICON                      = openRightIcon;
    public static final Icon RIGHT_SELECTED_ICON             = openRightDarkIcon;
    public static final Icon TOP_ICON                        = openTopIcon;
    public static final Icon TOP_SELECTED_ICON               = openTopDarkIcon;
    public static final Icon BOTTOM_ICON                     = openBottomIcon;
    public static final Icon BOTTOM_SELECTED_ICON            = openBottomDarkIcon;
    public static final Icon MAXIMIZE_ICON                   = maximizeIcon;
    public static final Icon MAXIMIZE_SELECTED_ICON          = maximizeDarkIcon;
    public static final Icon RESTORE_ICON                    = restoreIcon;
    public static final Icon RESTORE_SELECTED_ICON           = restoreDarkIcon;
    public static final Icon FILTER_ICON                     = filterIcon;
    // Loaded through StateIconInfo, which leaves a missing variant null instead of failing.
    private static final StateIconInfo openInsideStateIcon   = new StateIconInfo("icons/open_inside");
    private static final StateIconInfo openWindowStateIcon   = new StateIconInfo("icons/open_window");
    /**
     * INSIDE_ICON is null when the bright file is missing. INSIDE_SELECTED_ICON gets the bright
     * icon when no _dark file loaded, because getDarkIcon falls back to it. Both values are fixed
     * at class initialization, so later assignments to the StateIconInfo's public fields do not
     * reach them.
     */
    public static final Icon INSIDE_ICON                     = openInsideStateIcon.getBrightIcon();
    public static final Icon INSIDE_SELECTED_ICON            = openInsideStateIcon.getDarkIcon();
    public static final Icon SEPARATE_WINDOW_ICON            = openWindowStateIcon.getBrightIcon();
    public static final Icon SEPARATE_WINDOW_SELECTED_ICON   = openWindowStateIcon.getDarkIcon();
    public static final StateIconInfo CATEGORY_ICON          = new StateIconInfo("icons/category");
    public static final StateIconInfo errorIcon              = new StateIconInfo("icons/msg_error");
    public static final StateIconInfo warningIcon            = new StateIconInfo("icons/msg_warning");
    public static final StateIconInfo infoIcon               = new StateIconInfo("icons/msg_info");
    public static final StateIconInfo confirmIcon            = new StateIconInfo("icons/msg_question");
    public static final StateIconInfo unreadMsgsIcon         = new StateIconInfo("icons/msg_unread");
    /**
     * Each alias holds the same instance as the field it names, so both names see the same icons.
     */
    public static final StateIconInfo noUnreadMsgsIcon       = msgStateIcon;
    public static final Image bamlSmallPadImage              = cobrandSmallPadImage;
    public static final Image bamlLargePadImage              = cobrandLargePadImage;
    public static final Icon accountSelectorIcon             = balancesSettingsIcon;
    /**
     * A temporary StateIconInfo is built only to take its bright icon; its dark variant is loaded
     * and then discarded.
     */
    public static final Icon hotIcon                         = new StateIconInfo("icons/news_hot").getBrightIcon();
    public static final Icon markedIcon                      = new StateIconInfo("icons/news_marked").getBrightIcon();
    public static final Icon markedHotIcon                   = new StateIconInfo("icons/news_marked_hot").getBrightIcon();
    public static final Icon FAVORITES_ICON                  = new StateIconInfo("icons/favorites").getBrightIcon();
    public static final StateIconInfo RESEARCH_ITEM_ICON     = fundamentalsStateIcon;
    public static final StateIconInfo PRINTFOLIOS_ICON       = printFoliosGroupStateIcon;
    public static final StateIconInfo PRINTFOLIO_ICON        = printFoliosStateIcon;
    public static final StateIconInfo REFRESH_ANIMATION_ICON = refreshingStateIcon;
    public static final StateIconInfo refreshIcon            = refreshStateIcon;
    public static final StateIconInfo editIcon               = editStateIcon;
    public static final StateIconInfo deleteIcon             = dlgDeleteStateIcon;
    public static final StateIconInfo newCategoryIcon        = new StateIconInfo("icons/new_category");
    public static final StateIconInfo newFeedIcon            = new StateIconInfo("icons/new_feed");
    public static final StateIconInfo markReadIcon           = new StateIconInfo("icons/mark_read");
    public static final ColoredImageInfo HIGH52_IMAGE        = high52ColoredImage;
    public static final ColoredImageInfo LOW52_IMAGE         = low52ColoredImage;
    public static final ColoredImageInfo TREND_UP_IMAGE      = upArrowColoredImage;
    public static final ColoredImageInfo TREND_DOWN_IMAGE    = downArrowColoredImage;


    /**
     * The getters read the public fields directly, so code that assigns brightIcon or darkIcon
     * changes what every holder of this instance sees. The Image fields start empty and are filled
     * by pickImage on first use.
     */
    public static final class StateIconInfo {
        /**
         * baseName is the path without its extension. It stays null for instances built from two
         * Icons, and that null stops pickImage from loading images.
         */
        private String baseName;
        private String extension;
        public Icon brightIcon;
        public Icon darkIcon;
        private Image brightImage;
        private Image darkImage;
        public Icon disabledBrightIcon = null;
        public Icon disabledDarkIcon = null;

        public StateIconInfo(String iconName) {
            this(iconName, false);
        }

        public StateIconInfo(String iconName, boolean needsDisabled) {
            int dotIdx;
            // "icons/close" has no dot, giving base "icons/close" and extension ".gif";
            // "icons/dlgchart.png" gives base "icons/dlgchart" and extension ".png". The split
            // uses the last dot anywhere in the string.
            if ((dotIdx = iconName.lastIndexOf('.')) == -1) {
                baseName = iconName;
                extension = ".gif";
            } else {
                baseName = iconName.substring(0, dotIdx);
                extension = iconName.substring(dotIdx);
            }

            String brightFile = baseName + extension;
            try {
                // loadIcon throws when the classpath has no such file, and only then is a remote
                // load tried; if that also throws, the variant is null. loadRemoteIcon can also
                // return null without throwing, which likewise leaves the variant null.
                brightIcon = loadIcon(brightFile);
            } catch(Exception e) {
                try {
                    brightIcon = loadRemoteIcon(brightFile);
                } catch(Exception ee) {
                    brightIcon = null;
                }
            }
            // The dark file name inserts "_dark" before the extension, as in icons/close_dark.gif,
            // and is loaded in the same classpath-then-remote order.
            String darkFile = baseName + "_dark" + extension;
            try {
                darkIcon = loadIcon(darkFile);
            } catch(Exception e) {
            	try {
                    darkIcon = loadRemoteIcon(darkFile);
	            } catch(Exception ee) {
	                darkIcon = null;
	            }
            }

            // Disabled variants are only loaded on request
            String brightDisabledFile = baseName + "_dis" + extension;
            // With needsDisabled set, the names are base + "_dis" + extension and base +
            // "_dis_dark" + extension, as in icons/up_dis.gif and icons/up_dis_dark.gif. Otherwise
            // both disabled fields keep their null initializers.
            if(needsDisabled) {
	            try {
	                   disabledBrightIcon = loadIcon(brightDisabledFile);
	            } catch(Exception e) {
	            	try {
	            		disabledBrightIcon = loadRemoteIcon(brightDisabledFile);
		            } catch(Exception ee) {
		            	disabledBrightIcon = null;
		            }
	            }
            }

            String darkDisabledFile = baseName + "_dis" + "_dark" + extension;
            if(needsDisabled) {
	            try {
	                   disabledDarkIcon = loadIcon(darkDisabledFile);
	            } catch(Exception e) {
	            	try {
	            		disabledDarkIcon = loadRemoteIcon(darkDisabledFile);
		            } catch(Exception ee) {
		            	disabledDarkIcon = null;
		            }
	            }
            }
        }

        /**
         * Wraps two ready icons without loading anything. baseName and extension stay null and no
         * disabled variants exist, so pickImage returns null images and getDisabledIcon returns
         * null.
         */
        public StateIconInfo(Icon brightIcon, Icon darkIcon) {
            this.brightIcon = brightIcon;
            this.darkIcon = darkIcon;
        }

        public final Icon getBrightIcon() {
            return brightIcon;
        }

        public final Icon getDarkIcon() {
            // Falls back to the bright icon when no dark variant loaded, so it returns null only
            // when both variants are missing.
            return (darkIcon != null) ? darkIcon : brightIcon;
        }

        public final Icon getDisabledBrightIcon() {
            return disabledBrightIcon;
        }

        public final Icon getDisabledDarkIcon() {
            return disabledDarkIcon;
        }

        /**
         * Reads the theme from LCProperties on every call, so the result reflects the theme at the
         * time of the call. In a dark theme without a dark variant, the bright icon is returned.
         */
        public final Icon getIcon() {
            boolean isDark = LCProperties.getInstance().isDark();
            if (isDark && (darkIcon != null)) {
                return darkIcon;
            } else {
                return brightIcon;
            }
        }

        /**
         * Chooses by the given background rather than the global theme: the color is passed
         * through GuiUtil.darken with 40, and the result is tested with GuiUtil.isDarkColor.
         * Unlike getDarkIcon, this returns darkIcon even when it is null.
         */
        public final Icon pickIcon(Color bg) {
            Color shadedBg = GuiUtil.darken(bg, 40);
            boolean isDarkBG = GuiUtil.isDarkColor(shadedBg);
            return isDarkBG ? darkIcon : brightIcon;
        }

        /**
         * Returns null when the instance was built without needsDisabled. In a dark theme with no
         * disabled dark file, it returns the disabled bright icon, which may itself be null.
         */
        public final Icon getDisabledIcon() {
            boolean isDark = LCProperties.getInstance().isDark();
            if (isDark && (disabledDarkIcon != null)) {
                return disabledDarkIcon;
            } else {
                return disabledBrightIcon;
            }
        }

        /**
         * The branch is chosen by comparing the picked Icon with brightIcon by reference, so with
         * a non-null brightIcon, a null darkIcon under a dark background still takes the dark
         * branch. Each image is loaded from the base name on first use and kept in the instance.
         * loadImage returns null for a missing file, and a null result is retried on the next
         * call.
         */
        public final Image pickImage(Color bg) {
            Icon icon = pickIcon(bg);
            if (icon == brightIcon) {
                if ((brightImage == null) && (baseName != null)) {
                    brightImage = loadImage(baseName + extension);
                }
                return brightImage;
            } else {
                if ((darkImage == null) && (baseName != null)) {
                    darkImage = loadImage(baseName + "_dark" + extension);
                }
                return darkImage;
            }
        }

        /**
         * Returns null for instances built with the two-Icon constructor.
         */
        public final String getBaseName() {
            return baseName;
        }
    }

    /**
     * Splits the name the same way as StateIconInfo, but loads both variants eagerly as Images
     * through loadImage and never tries a remote source.
     */
    public static final class StateImageInfo {
        private String baseName;
        private String extension;
        public Image brightImage;
        public Image darkImage;

        public StateImageInfo(String iconName) {
            int dotIdx;
            if ((dotIdx = iconName.lastIndexOf('.')) == -1) {
                baseName = iconName;
                extension = ".gif";
            } else {
                baseName = iconName.substring(0, dotIdx);
                extension = iconName.substring(dotIdx);
            }

            String brightFile = baseName + extension;
            try {
                // loadImage returns null for a missing file rather than throwing, so a missing
                // variant usually ends up null through that path; the catch covers anything else
                // that is thrown.
                brightImage = loadImage(brightFile);
            } catch(Exception e) {
                brightImage = null;
            }
            String darkFile = baseName + "_dark" + extension;
            try {
                darkImage = loadImage(darkFile);
            } catch(Exception e) {
                darkImage = null;
            }
        }

        /**
         * Chooses by the current global theme on each call, falling back to the bright image when
         * no dark file loaded.
         */
        public final Image getImage() {
        	boolean isDark = LCProperties.getInstance().isDark();
        	if (isDark && (darkImage != null)) {
        		return darkImage;
        	} else {
        		return brightImage;
        	}
        }
    }

    /**
     * Looks up a cached flag first. On a miss it loads flags/<code>.png, falls back to the FOREX
     * image when that file is absent, and caches whichever image it got. Each unknown code is
     * therefore tried on the classpath only once: for "XX" with no file, the cache ends up mapping
     * "XX" to the FOREX image.
     */
    public static Image getFlagImage(String countryCode) {
        Image image = (Image)flagImageCache.get(countryCode);
        if (image == null) {
            image = loadImage("flags/" + countryCode + ".png");
            if (image == null) image = (Image)flagImageCache.get("FOREX");
            flagImageCache.put(countryCode, image);
        }

        return image;
    }
	/**
	 * Reads data/page.js one character at a time and drops every CR and LF, so lines are joined
	 * with no separator: "a();\r\nb();" becomes "a();b();". The text is decoded with the platform
	 * default charset, and an IOException while reading yields null.
	 */
	public static String getPageJS() {
		InputStream stream = resourceClass.getResourceAsStream("data/page.js");
		LineNumberReader reader = new LineNumberReader(new InputStreamReader(stream));
		int c;
		try	{
			StringBuffer sb = new StringBuffer();
			while((c = reader.read()) != -1) {
				if(c == (int)'\n' || c == (int)'\r') {
					continue;
				}
				sb.append((char) c);
			}
			return sb.toString();
		}
		catch(IOException ioe) {
			return null;
		}
	}

	/**
	 * Works like getPageJS but for data/efs.js: line breaks are removed with nothing in their
	 * place, and a read error gives null.
	 */
	public static String getEfsJS() {
		InputStream stream = resourceClass.getResourceAsStream("data/efs.js");
		LineNumberReader reader = new LineNumberReader(new InputStreamReader(stream));
		int c;
		try	{
			StringBuffer sb = new StringBuffer();
			while((c = reader.read()) != -1) {
				if(c == (int)'\n' || c == (int)'\r') {
					continue;
				}
				sb.append((char) c);
			}
			return sb.toString();
		}
		catch(IOException ioe) {
			return null;
		}
	}

	/**
	 * utility method used to get common resource streams
	 */
	public static InputStream getResourceStream(String name) {
		// Names resolve relative to this class's package unless they start with "/". Returns null
		// when no such resource exists.
		return resourceClass.getResourceAsStream(name);
	}

	/**
	 * utility method used to get about URL
	 */
	public static URL getAboutUrl() {
		// Inserts "_" and the language code before the extension, so with a language of "en",
		// "data/about.html" becomes "data/about_en.html". Returns null when no page exists for
		// that language; there is no fallback to a default page.
		String url = "data/about.html";
		int idx = url.lastIndexOf('.');
		if (idx != -1)
			url = url.substring(0, idx).concat("_").concat(LanguageManager.getInstance().getLang()).concat(url.substring(idx));
		else
			url = url.concat("_".concat(LanguageManager.getInstance().getLang()));

		return resourceClass.getResource(url);
	}

	/**
	 * utility method used to get the given resource URL
	 */
	public static URL getResourceUrl(String name)
	{
		// Resolves against the same class as resourceClass, so the results match the getResource
		// calls elsewhere in this class.
		Class cls = com.lanvofen.livecharts.resources.ResourceManager.class;
		return cls.getResource(name);
	}

	/**
	 * utility method used to load the given audio clip
	 */
	public static AudioClip getAudioClip(String name) {
		// A clip is cached by its display name after the first successful lookup. An unknown name
		// returns null and is not cached, and any exception while creating the clip is swallowed,
		// which also gives null.
		AudioClip audioClip = null;
		audioClip = (AudioClip) soundClipCache.get(name);
		if (audioClip == null) {
			try {
				String file = (String) soundFiles.get(name);
				if (file != null) {
					URL srcUrl = resourceClass.getResource(file);
					// Applet.newAudioClip builds a clip from a URL without needing an applet
					// instance.
					audioClip = Applet.newAudioClip(srcUrl);
					soundClipCache.put(name, audioClip);
				}
			} catch (Exception e) {}
		}
		return audioClip;
	}

	/**
	 * utility method used to get the names of all available sound clips
	 */
	public static Set getAvailableSounds() {
		// Returns the TreeMap's live key view, sorted by name, which holds the eight names
		// registered above.
		return soundFiles.keySet();
	}


	/**
	 * buildEmptyIconKey(16, 12) returns "EMPTY_16_12", which is the key shape getIconByKey parses
	 * into a width and height.
	 */
	public static String buildEmptyIconKey(int width, int height) {
		return emptyKeyPrefix + width + keySeparator + height;
	}

	/**
	 * Reads the showpopupicons flag from the pad container's initial session properties on every
	 * call, defaulting to true; missing properties also count as true. When the flag is false, the
	 * print icon is withheld and null is returned.
	 */
	public static Icon getPrintIcon() {
		LiveChartState lc = LiveChartState.getInstance();
		LCSessionProperties props = lc.getLcPadContainer().getInitialProperties();
		boolean showPopupIcons = (props == null) || props.getBoolean("showpopupicons", true);
		if(showPopupIcons) {
			return printIcon;
		}
		else {
			return null;
		}
	}

}
