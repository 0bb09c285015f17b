/*
 * Shows a chart inside a pad: it builds a ChartPanel and an LCChartToolbar, wires up the context
 * menu, drag and drop, keyboard quick entry and printing, and maps pad actions onto panel calls.
 * Settings live in LCSessionProperties. setProperties restores them along one of two paths, chosen
 * by the int version. Version 1 applies saved keys one by one and parks studies, annotations and
 * price levels until a symbol exists. Version 2 turns the properties into a ChartModel that
 * activate loads. hibernate snapshots the model before the panels are disposed, and getProperties
 * and activate use that snapshot until the pad comes back.
 */
package com.lanvofen.livecharts.chart;

import com.lanvofen.jmaf.LiveFormatDef;
import com.lanvofen.jmaf.charts.Aggregation;
import com.lanvofen.jmaf.charts.BackgroundPainter;
import com.lanvofen.jmaf.charts.ChartObjectDefaultProperties;
import com.lanvofen.jmaf.charts.ChartObjectPropertiesInterface;
import com.lanvofen.jmaf.charts.ChartPermissions;
import com.lanvofen.jmaf.charts.ChartProperties;
import com.lanvofen.jmaf.charts.ChartSpace;
import com.lanvofen.jmaf.charts.DataView;
import com.lanvofen.jmaf.charts.Layer;
import com.lanvofen.jmaf.charts.LayerObject;
import com.lanvofen.jmaf.charts.MainObject;
import com.lanvofen.jmaf.charts.PriceLevel;
import com.lanvofen.jmaf.charts.RawDataLayerObject;
import com.lanvofen.jmaf.charts.Selectable;
import com.lanvofen.jmaf.charts.StretchPeriod;
import com.lanvofen.jmaf.charts.TimeScaleControl;
import com.lanvofen.jmaf.charts.VerticalScaleControl;
import com.lanvofen.jmaf.charts.annotation.JmafAnnotationFactoryRegistry;
import com.lanvofen.jmaf.charts.background.BlankBackground;
import com.lanvofen.jmaf.charts.background.BottomLeftImage;
import com.lanvofen.jmaf.charts.background.BottomLeftImageWithHorizontalShift;
import com.lanvofen.jmaf.charts.background.BottomRightImage;
import com.lanvofen.jmaf.charts.background.CenteredImage;
import com.lanvofen.jmaf.charts.background.GradientBackground;
import com.lanvofen.jmaf.charts.background.ProportionalImage;
import com.lanvofen.jmaf.charts.background.StretchedImage;
import com.lanvofen.jmaf.charts.background.TiledImage;
import com.lanvofen.jmaf.charts.study.JmafStudyFactoryRegistry;
import com.lanvofen.jmaf.charts.study.StudyFactory;
import com.lanvofen.jmaf.charts.tool.ChartTool;
import com.lanvofen.jmaf.charts.tool.ContextMenuCreator;
import com.lanvofen.jmaf.charts.tool.TextTool;
import com.lanvofen.jmaf.lang.expression.ExposeConstruction;
import com.lanvofen.jmaf.lang.expression.ExpressionInterpreter;
import com.lanvofen.jmaf.lang.expression.GetImageFunction;
import com.lanvofen.jmaf.lang.expression.InterpreterException;
import com.lanvofen.jmaf.lang.expression.LoadImageFunction;
import com.lanvofen.jmaf.lang.expression.StringLexer;
import com.lanvofen.jmaf.util.FormatDefinition;
import com.lanvofen.livecharts.applets.LCPad;
import com.lanvofen.livecharts.applets.LCPadInfo;
import com.lanvofen.livecharts.chart.morpheus.ChartDisplayProperties;
import com.lanvofen.livecharts.chart.morpheus.ChartModel;
import com.lanvofen.livecharts.chart.morpheus.ChartPanel;
import com.lanvofen.livecharts.chart.morpheus.PlotStyleDescription;
import com.lanvofen.livecharts.chart.morpheus.Restrictions;
import com.lanvofen.livecharts.common.EditableComboBox;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.LCPanel;
import com.lanvofen.livecharts.common.LCPopupMenu;
import com.lanvofen.livecharts.dialogs.CommonDialog;
import com.lanvofen.livecharts.dialogs.PrintChartSettingsDialog;
import com.lanvofen.livecharts.print.border.BorderAroundPrintable;
import com.lanvofen.livecharts.print.border.BorderPrintInfo;
import com.lanvofen.livecharts.print.startegy.AllInOnePagePrintStrategy;
import com.lanvofen.livecharts.print.startegy.PrintStrategy;
import com.lanvofen.livecharts.print.startegy.ScaleComponentToPagePrintStrategy;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.runtime.actions.ActionInfo;
import com.lanvofen.livecharts.runtime.symbolactions.SymbolActionType;
import com.lanvofen.livecharts.ui.LCLineStroke;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.livecharts.utils.PrintUtils;
import com.lanvofen.livecharts.utils.dnd.SymbolTransferable;
import com.lanvofen.logging.Logger;
import com.lanvofen.util.Command;
import com.lanvofen.util.Debug;
import com.lanvofen.util.FastVector;
import com.lanvofen.util.awt.ChameleonPanel;
import com.lanvofen.util.awt.ChameleonPanelUnderlayFactory;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.print.attribute.PrintRequestAttributeSet;
import javax.swing.FocusManager;
import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * Pad showing a chart.
 */
public class LCChartPad extends LCPad
{
    /**
     * Used only for errors: failures of the background script and printer exceptions.
     */
    private static final Logger logger = Logger.getLogger(LCChartPad.class);

    static
    {
        // Runs once when the class loads, so the underlay factory is in place before the first pad
        // builds its chart panel.
        ChameleonPanel.setUnderlayFactory(new ChameleonPanelUnderlayFactory());
    }

    /**
     * The chartPanel.
     */
    ChartPanel chartPanel;
    /**
     * The toolbar.
     */
    LCChartToolbar toolbar;
    /**
     * Symbol to show when the pad is next activated. It is read from the pad info in the
     * constructor or set by setHibernatedSymbol, and the model path of activate clears it once it
     * is applied.
     */
    private String initialSymbol;
    /**
     * The pending study, annotation and price-level strings are parked by the legacy restore path
     * while the chart has no main symbol. setSymbol or activate applies each one when a symbol
     * arrives and then nulls it, so it is not applied twice.
     */
    private String pendingStudies;
    private String pendingAnnotations;
    private String pendingPriceLevels;
    /**
     * Display properties waiting to be applied. Both restore paths set them, and activate, or
     * setSymbol when the previous symbol was empty, applies them and clears the field.
     */
    private ChartDisplayProperties pendingDisplayProperties;
    /**
     * Model parsed from saved properties in the version 2 branch of setProperties; activate loads
     * it into the panel and then drops it.
     */
    private ChartModel chartModel;
    // only used during hibernation
    private ChartModel pendingModel;
    /**
     * Comes from the "forceapply" key; when activate applies pendingDisplayProperties on the model
     * path it passes this flag as the second argument.
     */
    private boolean forceApply;
    /**
     * 1 selects the legacy restore and activation path, 2 the ChartModel path. setProperties reads
     * it from "version" (default 1), while hibernate and the model branch of setProperties set it
     * to 2.
     */
    private int version = 1;
    /*
* These static members ensure that we don't reload the background image twice.
*/
    private static BackgroundPainter lightBackground;
    private static BackgroundPainter darkBackground;
    /**
     * The painter this pad passed to its ChartPanel. setProperties compares it by reference before
     * and after reloading to decide whether the chart space needs the new one.
     */
    private BackgroundPainter backgroundPainter;

    /**
     * Registered on the time scale in the constructor and removed in dispose. Only a single left
     * click with Ctrl held opens the jump dialog; every other mouse event is ignored.
     */
    private MouseListener jumpListener = new MouseListener()
    {
        public final void mouseReleased(MouseEvent e)
        {
        }

        public final void mousePressed(MouseEvent e)
        {
        }

        public final void mouseExited(MouseEvent e)
        {
        }

        public final void mouseEntered(MouseEvent e)
        {
        }

        public final void mouseClicked(MouseEvent e)
        {
            if (e.getClickCount() == 1 && e.getButton() == MouseEvent.BUTTON1 && e.isControlDown())
            {
                showJumpDialog();
            }
        }
    };

    /**
     * Decides whether a symbol change on a linked pad is sent to its link group. It comes from the
     * plugin pad info's "changestate" key (default true), and is true when no plugin info exists.
     */
    private boolean changeStateAllowed;

    /**
     * Instantiates a new LC chart pad.
     *
     * @param state   the state
     * @param padInfo the pad info attributes
     */
    public LCChartPad(LiveChartState state, LCSessionProperties padInfo)
    {
        super(state, Messages2.getString("comp.chart.title"), padInfo);

        // Pad info registered for this pad type configures the static ChartPermissions fields,
        // which are shared by every chart pad, so a later constructor overwrites what an earlier
        // one set. An empty allowed list leaves the field as it was.
        LCPadInfo plugin_lcPadInfo = getLCPadContainer().getPadInfo(getType());
        if (plugin_lcPadInfo != null)
        {
            LCSessionProperties lcPadInfoProperties = plugin_lcPadInfo.getProperties();
            ChartPermissions.scrollable = lcPadInfoProperties.getBoolean("scrollable", false);
            changeStateAllowed = lcPadInfoProperties.getBoolean("changestate", true);

            String allowedStudies = lcPadInfoProperties.getProperty("allowedstudies", "");
            // Only a non-empty, comma-separated list replaces the allowed studies; "A,B" allows
            // just those two, while "" keeps the previous value.
            if (!"".equals(allowedStudies))
            {
                ChartPermissions.allowedStudies = CommonUtils.split(allowedStudies, ",");
            }
            String allowedAnnotations = lcPadInfoProperties.getProperty("allowedannotations", "");
            if (!"".equals(allowedAnnotations))
            {
                ChartPermissions.allowedAnnotations = CommonUtils.split(allowedAnnotations, ",");
            }
        }
        else
        {
            ChartPermissions.scrollable = false;
            // With no plugin pad info, every registered study and annotation is allowed and
            // scrolling is off.
            ChartPermissions.allowedStudies = JmafStudyFactoryRegistry.getInstance().getAllStudies();
            ChartPermissions.allowedAnnotations = JmafAnnotationFactoryRegistry.getInstance().getAllAnnotations();
            changeStateAllowed = true;
        }

        // The painter has to exist before the ChartPanel is built, because it is passed into the
        // panel's constructor.
        loadBackgroundPainter();

        // The panel receives the permissions set just above, wrapped in a Restrictions object.
        chartPanel = new ChartPanel(
                Aggregation.intraday,
                10,
                this.state.getSession(),
                backgroundPainter,
                true,
                new Restrictions(
                        new String[]{"10"},
                        ChartPermissions.allowedStudies,
                        ChartPermissions.allowedAnnotations),
                false, false,
                0,
                null);

        chartPanel.getTimeScale().setRightMargin(6);

        // The menu is rebuilt on every request, so the available tools and the clicked price
        // reflect the moment of the click. toolbar is read here only when a menu is built, which
        // is after the constructor has assigned it further down.
        chartPanel.setContextMenuCreator(new ContextMenuCreator(chartPanel.getRealPanel())
        {
            @Override
            public final LCPopupMenu createContextMenu(Selectable focusSpace, ChartSpace chartSpace, Point p)
            {
                // The selected layer object is captured before the base menu is built, and it
                // decides whether the symbol and price entries are added further down.
                LayerObject lay = chartSpace.getSelectedLayerObject();

                LCPopupMenu menu = super.createContextMenu(focusSpace, chartSpace, p);
                menu.addSeparator();

                // Toolbar entries go in three blocks (top, middle and bottom) around the studies
                // action, the tool submenu and the symbol entries.
                toolbar.addToolbarTopItems(menu);

                menu.addActionItem(ActionInfo.CHART_STUDIES_OPEN, LCChartPad.this.createCommand(ActionInfo.CHART_STUDIES_OPEN));

// tools
                menu.addSubmenu("tool", Messages2.getString("comp.chart.charttool"), (Icon) null);
                ChartTool[] tools = chartPanel.getChartTools();
                if (tools != null)
                {
                    for (final ChartTool tool : tools)
                    {
                        // With StretchPeriod.none every tool is listed; on a stretch chart only
                        // tools that report isAvailableInStretchCharts appear. The radio item is
                        // checked for the active tool.
                        if (chartPanel.getChartProperties().getStretchPeriod() == StretchPeriod.none || tool.isAvailableInStretchCharts())
                        {
                            Command command = new Command()
                            {
                                public final void execute()
                                {
                                    // Choosing a tool sets it on the panel and tells the toolbar,
                                    // so the toolbar selection matches the context menu choice.
                                    chartPanel.setChartTool(tool);
                                    toolbar.onToolSelected(tool);
                                }
                            };
                            JRadioButtonMenuItem subItem = (JRadioButtonMenuItem) menu.addSubmenuRadioItem("tool",
                                    tool.getName(),
                                    tool.getIcon(),
                                    -1,
                                    chartPanel.getCurrentChartTool() == tool,
                                    command);
                            subItem.setSelectedIcon(tool.getSelectedIcon());
                        }
                    }
                }

                toolbar.addToolbarMiddleItems(menu);

// quote symbol in context menu
                if (lay instanceof RawDataLayerObject)
                {
                    // For a raw data object, the symbol's own entries are added first. Then the
                    // click's y coordinate is turned into a price through the layer's vertical
                    // scale; with no scale the price stays null.
                    RawDataLayerObject rlo = (RawDataLayerObject) lay;
                    menu.addSymbolContextItems(LCChartPad.this, rlo.getSymbol(), null);

                    Double dValue;
                    VerticalScaleControl vs = rlo.getLayer().getVerticalScale();
                    if (vs != null)
                    {
                        double dPrice = vs.getPriceAtY(p.y);
                        dValue = dPrice;
                    }
                    else
                    {
                        dValue = null;
                    }

                    // sValue starts as the plain number text and is replaced by
                    // FormatDefinition.format when the scale has a format definition. A null price
                    // yields empty strings for both bindings.
                    String sValue = dValue != null ? String.valueOf(dValue) : "";
                    if (vs != null && dValue != null)
                    {
                        LiveFormatDef liveFormatDef = vs.getFormatDefinition();
                        if (liveFormatDef != null)
                        {
                            FormatDefinition formatDefinition = liveFormatDef.getFormatDefinition();
                            if (formatDefinition != null)
                            {
                                sValue = formatDefinition.format(dValue);
                            }
                        }
                    }

                    // symbol, price and formatprice are the variables handed to addContextMenu for
                    // this click; "price" always holds the String.valueOf text, such as "101.5",
                    // and "formatprice" holds the formatted form.
                    Map localBindings = new HashMap();
                    localBindings.put("symbol", rlo.getSymbol());
                    localBindings.put("price", dValue != null ? String.valueOf(dValue) : "");
                    localBindings.put("formatprice", sValue);
                    menu.addContextMenu(LCChartPad.this, localBindings);
                }

                menu.addSeparator();

                toolbar.addToolbarBottomItems(menu);

                return menu;
            }
        });

        // The data view and footer start hidden; setProperties, called at the end of the
        // constructor, may turn them on from saved keys.
        chartPanel.setTimeZoneSetting(state.getTimeZone());
        chartPanel.setDataViewVisible(false);
        chartPanel.setChartFooterVisible(false);

// set default colors
        setChartDefaults(chartPanel.getProperties());

        // The toolbar needs the finished chart panel. It listens to pad container events until
        // dispose removes it.
        toolbar = new LCChartToolbar(chartPanel, state, this);

        state.getLcPadContainer().addPadListener(toolbar);

        add(toolbar, BorderLayout.NORTH);
        add(chartPanel.getRealPanel(), BorderLayout.CENTER);

        // The symbol is only remembered here; activate applies it.
        initialSymbol = padInfo.getProperty("symbol");

        // setProperties runs last because it reads and writes both chartPanel and toolbar, which
        // exist only from this point.
        addSelfDropTarget();
        setProperties(padInfo);
        chartPanel.getTimeScale().addMouseListener(jumpListener);
    }

    @Override
    protected final void addDropTarget(Component c)
    {
        // A dropped list of studies is added to the object under the cursor, and a dropped symbol
        // is applied to the object at the drop point. Any other drop, and all drag feedback, is
        // forwarded to the pad through GuiUtil.
        DropTargetListener dndListener = new DropTargetListener()
        {
            public final void dragOver(DropTargetDragEvent e)
            {
                GuiUtil.forwardDragOver(LCChartPad.this, e);
            }

            public final void drop(DropTargetDropEvent e)
            {
                // The drop location is shifted by the offset from GuiUtil.getOffsetBetween before
                // hit-testing; a drop at (250,140) with offset (0,30) becomes (250,110).
                Point offset = GuiUtil.getOffsetBetween(chartPanel.getRealPanel(), LCChartPad.this);
                Point p = new Point(e.getLocation());
                p.x -= offset.x;
                p.y -= offset.y;
                Transferable t = e.getTransferable();
                // Each dropped factory is added only if a factory with the same name, ignoring
                // case, is offered for the data source under the cursor. The inner loop stops at
                // the first match, so each dropped study is added at most once.
                if (t.isDataFlavorSupported(StudiesTransferable.localObjectFlavor))
                {
                    List studies;
                    try
                    {
                        studies = (List) t.getTransferData(StudiesTransferable.localObjectFlavor);
                    }
                    catch (Exception e2)
                    {
                        // If the transfer data cannot be read, the list is empty and nothing is
                        // added, but the drop is still consumed here rather than forwarded.
                        studies = Collections.emptyList();
                    }
                    ChartSpace chartSpace = getChartPanel().getChartSpace();
                    Selectable selectable = getChartPanel().getSelectableAt(p);
                    LayerObject layerObject = chartSpace.findFirstLayerObject(selectable);
                    StudyFactory[] availableStudies = chartPanel.getStudyFactories(true, chartSpace.findProxiableDataSource(selectable));
                    for (Object study : studies)
                    {
                        StudyFactory factory1 = (StudyFactory) study;
                        for (StudyFactory factory2 : availableStudies)
                        {
                            if (factory1.getName().equalsIgnoreCase(factory2.getName()))
                            {
                                getChartPanel().addStudyToObject(factory1, null, layerObject);
                                break;
                            }
                        }
                    }
                    return;
                }
                // Anything that is neither a study list nor a symbol goes to the pad's general
                // drop handling.
                SymbolTransferable st = SymbolTransferable.fromTransferable(t);
                if (st == null)
                {
                    GuiUtil.forwardDrop(LCChartPad.this, e);
                }
                else
                {
                    String symbol = st.getSymbol();
                    // Empty symbols, and symbols the application state rejects for this pad type,
                    // are ignored without feedback.
                    if (!CommonUtils.isEmpty(symbol) && LiveChartState.getInstance().acceptsSymbolForPad(symbol, getType()))
                    {
                        getChartPanel().applyToObjectAt(symbol, p);
                    }
                }
            }

            public final void dragEnter(DropTargetDragEvent e)
            {
                GuiUtil.forwardDragEnter(LCChartPad.this, e);
            }

            public final void dragExit(DropTargetEvent e)
            {
                GuiUtil.forwardDragExit(LCChartPad.this, e);
            }

            public final void dropActionChanged(DropTargetDragEvent e)
            {
                GuiUtil.forwardDropActionChanged(LCChartPad.this, e);
            }
        };
        // The target takes move drags on the given component with the listener above and is active
        // from the start.
        new DropTarget(c, DnDConstants.ACTION_MOVE, dndListener, true);
    }

    /**
     * Runs modally with the intervals the toolbar currently offers; the Ctrl+click listener on the
     * time scale calls it.
     */
    public final void showJumpDialog()
    {
        new JumpToDialog(this, toolbar.getAvailableIntervals()).runModal();
    }


    /**
     * Sets chart defaults.
     *
     * @param displayProperties the display properties
     */
    public void setChartDefaults(ChartDisplayProperties displayProperties)
    {
        // Overwrites eleven colour fields of the given properties in place. The constructor calls
        // it on the panel's own properties, and colours restored later by setProperties replace
        // these values.
        displayProperties.primaryPlotColor = Color.black;
        displayProperties.secondaryPlotColor = new Color(145, 159, 196);
        displayProperties.positiveColor = Color.white;
        displayProperties.negativeColor = Color.red;
        displayProperties.increaseColor = Color.black;
        displayProperties.decreaseColor = Color.black;
        displayProperties.backgroundColor = new Color(249, 249, 222);
        displayProperties.highlightColor = new Color(193, 210, 238);
        displayProperties.tickColor = Color.black;
        displayProperties.crosshairColor = Color.green;
        displayProperties.selectionColor = Color.red;
    }

    private void loadBackgroundPainter()
    {
        // Returns the cached painter for the current light or dark theme when one exists.
        // Otherwise it evaluates a script from the theme-specific key and caches the result for
        // that theme.
        LCProperties properties = LCProperties.getInstance();

        if (properties.isDark() && darkBackground != null)
        {
            backgroundPainter = darkBackground;
            return;
        }
        else if (!properties.isDark() && lightBackground != null)
        {
            backgroundPainter = lightBackground;
            return;
        }

        // If the theme key is empty, the generic CHART_WATERMARK key is tried. If both are empty,
        // a blank background is used.
        String loaderScript = properties.isDark() ?
                properties.getString("CHART_WATERMARK_DARK") : properties.getString("CHART_WATERMARK_LIGHT");
        if (CommonUtils.isEmpty(loaderScript))
        {
            loaderScript = properties.getString("CHART_WATERMARK");
        }

        try
        {
            if (CommonUtils.isEmpty(loaderScript))
            {
                backgroundPainter = new BlankBackground();
            }
            else
            {
                if (Debug.parametersChecked)
                {
                    Debug.requireTrue(loaderScript != null);
                }
                // The script is an expression run by ExpressionInterpreter. Only the two image
                // functions, Color and the listed painter constructors are exposed to it, and the
                // whole expression must evaluate to a BackgroundPainter.
                StringLexer input = new StringLexer(loaderScript);
                ExpressionInterpreter interpreter = new ExpressionInterpreter();
                GetImageFunction getImageFunction = new GetImageFunction();
                interpreter.addFunction(getImageFunction);

                LoadImageFunction fImage = new LoadImageFunction();
                interpreter.addFunction(fImage);

                ExposeConstruction.exposeConstructors(Color.class, "Color", interpreter);

// exposing background painters
                ExposeConstruction.exposeConstructors(BlankBackground.class, "BlankBackground", interpreter);
                ExposeConstruction.exposeConstructors(BottomLeftImage.class, "BottomLeftImage", interpreter);
                ExposeConstruction.exposeConstructors(BottomLeftImageWithHorizontalShift.class, "BottomLeftImageWithHorizontalShift", interpreter);
                ExposeConstruction.exposeConstructors(BottomRightImage.class, "BottomRightImage", interpreter);
                ExposeConstruction.exposeConstructors(CenteredImage.class, "CenteredImage", interpreter);
                ExposeConstruction.exposeConstructors(GradientBackground.class, "GradientBackground", interpreter);
                ExposeConstruction.exposeConstructors(ProportionalImage.class, "ProportionalImage", interpreter);
                ExposeConstruction.exposeConstructors(StretchedImage.class, "StretchedImage", interpreter);
                ExposeConstruction.exposeConstructors(TiledImage.class, "TiledImage", interpreter);

                Object result = interpreter.parseExpression(input);

                // A result of any other type is disposed before the exception is thrown; the catch
                // below then logs it and uses a BlankBackground.
                if (!(result instanceof BackgroundPainter))
                {
                    ExpressionInterpreter.dispose(result);
                    InterpreterException ex = new InterpreterException("The object returned is not a BackgroundPainter.", input);
                    throw ex;
                }

                backgroundPainter = (BackgroundPainter) result;
            }
        }
        catch (Exception e)
        {
            logger.error("Error while getting background painter: " + e.getMessage());
            backgroundPainter = new BlankBackground();
        }

        // Whatever was chosen, including the blank fallback, becomes the shared cache for the
        // current theme.
        if (properties.isDark())
        {
            darkBackground = backgroundPainter;
        }
        else
        {
            lightBackground = backgroundPainter;
        }
    }

    /**
     * Create interval combo box editable combo box.
     *
     * @param sel    the sel
     * @param action the action
     * @return the editable combo box
     */
    public final EditableComboBox createIntervalComboBox(boolean sel, final Command action)
    {
        // Typed values are accepted only when they are non-empty and pass
        // StretchPeriod.isValidPeriod. Selecting a value runs the given command if there is one,
        // and sel is passed straight to the combo box constructor.
        EditableComboBox topintervalBox = new EditableComboBox
                (8, false, true, sel)
        {
            @Override
            protected final boolean isAcceptedValue(Object value)
            {
                return !CommonUtils.isEmpty(value) && StretchPeriod.isValidPeriod((String) value);
            }

            @Override
            protected final void onSelected(Object value)
            {
                if (action != null)
                {
                    action.execute();
                }
            }
        };
        topintervalBox.setDropDownLimit(32);
        topintervalBox.setFixedItemsSize(28);
        // The "allowtick" pad info flag, default true, decides whether TICK heads the list; with
        // it the list has 28 entries, without it 27.
        boolean allowTick = getPadInfo().getProperties().getBoolean("allowtick", true);
        if (allowTick)
        {
            topintervalBox.addItem("TICK");
        }
        topintervalBox.addItem("1");
        topintervalBox.addItem("5");
        topintervalBox.addItem("10");
        topintervalBox.addItem("15");
        topintervalBox.addItem("30");
        topintervalBox.addItem("60");
        topintervalBox.addItem("D");
        topintervalBox.addItem("W");
        topintervalBox.addItem("M");
        topintervalBox.addItem("1Y/D");
        topintervalBox.addItem("1Y/W");
        topintervalBox.addItem("1Y/M");
        topintervalBox.addItem("2Y/D");
        topintervalBox.addItem("2Y/W");
        topintervalBox.addItem("2Y/M");
        topintervalBox.addItem("5Y/W");
        topintervalBox.addItem("5Y/M");
        topintervalBox.addItem("10Y/W");
        topintervalBox.addItem("10Y/M");

        topintervalBox.addItem("1D(T)/1");
        topintervalBox.addItem("1D(T)/5");
        topintervalBox.addItem("1D(Y)/1");
        topintervalBox.addItem("1D(Y)/5");

        topintervalBox.addItem("2D/1");
        topintervalBox.addItem("2D/5");

        topintervalBox.addItem("3D/1");
        topintervalBox.addItem("3D/5");

        return topintervalBox;
    }

    @Override
    public final void hibernate()
    {
        // The model is captured while the panels still exist, and only then are the panels
        // disposed. Setting version to 2 makes activate take the model path, and getProperties
        // serves pendingModel while the pad is hibernated.
        super.hibernate();
        version = 2;

        pendingModel = chartPanel.createChartModel();
        chartPanel.refreshProxies();
        chartPanel.disposePanels();
    }

    protected final boolean supportsHibernation()
    {
        return true;
    }

    @Override
    public final boolean activate()
    {
        // Saved or pending settings are applied only when the base activation succeeds, and
        // version chooses the path.
        boolean result = super.activate();
        if (result)
        {
            if (version == 1)
            {
                // When a symbol is known, setSymbol runs first and applies pending items itself if
                // the chart had no symbol. The checks below apply anything still left, in the
                // order studies, display properties, annotations, price levels. Without an initial
                // symbol, everything stays pending until setSymbol is called.
                if (!CommonUtils.isEmpty(initialSymbol))
                {
                    setSymbol(initialSymbol);
                    if (!CommonUtils.isEmpty(pendingStudies))
                    {
                        chartPanel.refreshPlotStyles();
                        chartPanel.addStudiesFromString(pendingStudies, false);
                        pendingStudies = null;
                    }
                    if (pendingDisplayProperties != null)
                    {
                        chartPanel.applyProperties(pendingDisplayProperties, false);
                        pendingDisplayProperties = null;
                    }
                    if (!CommonUtils.isEmpty(pendingAnnotations))
                    {
                        chartPanel.loadAnnotations(pendingAnnotations);
                        pendingAnnotations = null;
                    }
                    if (!CommonUtils.isEmpty(pendingPriceLevels))
                    {
                        chartPanel.addPriceLevels(pendingPriceLevels);
                        pendingPriceLevels = null;
                    }
                }
            }
            else if (version == 2)
            {
                // The model from setProperties is loaded and applied, then its annotations and
                // price levels are restored, in that order, before it is dropped. An initial
                // symbol then replaces the main object, and the selection is cleared.
                if (chartModel != null)
                {
                    chartPanel.loadChartModel(chartModel);
                    chartPanel.applyChartModel(chartModel);
                    chartPanel.restoreAnnotationsAndPriceLevels(chartModel);
                    chartModel = null;
                    if (initialSymbol != null)
                    {
                        chartPanel.setMainObject(initialSymbol);
                        initialSymbol = null;
                        chartPanel.getChartSpace().selectObject(null);
                    }
                    String mainSymbol = chartPanel.getMainObject();
                    // super.setSymbol tells the pad and toolbar the symbol without going through
                    // this class's override. The override would set the main object again, apply
                    // pending items and push the symbol to the link group.
                    super.setSymbol(mainSymbol);
                    toolbar.setSymbolDropdownValue(mainSymbol);
                }
                if (pendingDisplayProperties != null)
                {
                    // forceApply comes from the most recent setProperties call.
                    chartPanel.applyProperties(pendingDisplayProperties, forceApply);
                    pendingDisplayProperties = null;
                }
                // A snapshot left by hibernate leads to refreshLayers. The snapshot is then
                // dropped, so getProperties reads the live panel again, and the pad symbol is
                // synced the same way as above.
                if (pendingModel != null)
                {
                    chartPanel.refreshLayers();
                    pendingModel = null;
                    String mainSymbol = chartPanel.getMainObject();
                    super.setSymbol(mainSymbol);
                    toolbar.setSymbolDropdownValue(mainSymbol);
                }
            }
        }

        return result;
    }

    /**
     * Removes refs to this instance if it was instantiated.
     */
    @Override
    public final void dispose()
    {
        // Removes the toolbar from the pad container and the jump listener from the time scale,
        // undoing the registrations made in the constructor.
        super.dispose();
        if (chartPanel != null)
        {
            chartPanel.dispose2();
        }

        state.getLcPadContainer().removePadListener(toolbar);
        chartPanel.getTimeScale().removeMouseListener(jumpListener);
    }

    /**
     * Sets chart interval.
     *
     * @param interval      the interval
     * @param aggregation   the aggregation
     * @param stretch       the stretch period
     * @param stretchOffset the stretch offset
     */
    public final void setChartInterval(String interval, Aggregation aggregation, StretchPeriod stretch, int stretchOffset)
    {
        // The pad keeps no interval of its own; getProperties and the tooltip read it back from
        // the toolbar.
        toolbar.setChartInterval(interval, aggregation, stretch, stretchOffset);
    }

    /**
     * Gets properties.
     */
    @Override
    public LCSessionProperties getProperties()
    {
        // Every save is tagged version 2, so the next setProperties takes the model path. While
        // hibernated, the snapshot is used because the panels have been disposed.
        LCSessionProperties padInfo = super.getProperties();

        padInfo.setInt("version", 2);
        ChartModel chartModel = pendingModel != null ? pendingModel : chartPanel.createChartModel();
        // The model's properties are merged first, and the explicit keys below are set on top of
        // them.
        padInfo.addAll(chartModel.getProperties());

        // Display fields are written under keys that do not follow the field names; for example,
        // crosshairColor goes under "bidcol" and selectionColor under "askcol".
        // setCommonProperties reads the same keys back into the same fields, so renaming one side
        // means changing both.
        ChartProperties properties = chartPanel.getChartProperties();
        ChartDisplayProperties displayProperties = chartPanel.getProperties();
        DataView dataView = chartPanel.getDataView();
        padInfo.setBoolean("toolbar", toolbar.isToolbarVisible());
        padInfo.setProperty("agg", Aggregation.toDisplayName(properties.getAggregation()));
        padInfo.setProperty("bartype", chartPanel.getMainPlotStyle());
        if (chartPanel.getTimeScale() != null)
        {
            // The bar width is saved only when a time scale exists.
            padInfo.setInt("timescale", chartPanel.getTimeScale().getAverageBarWidth());
        }
        padInfo.setInt("curtrack", chartPanel.getCursorTracking());
        padInfo.setBoolean("issnap", chartPanel.isSnapEnabled());
        padInfo.setProperty("snappoints", chartPanel.getSnapPoints());
        padInfo.setBoolean("allsess", properties.getShowAllSessions());
        padInfo.setBoolean("gapless", properties.getGaplessIntraday());
        padInfo.setInt("tickfilter", properties.getTickFilterType());

        padInfo.setBoolean("dataview", chartPanel.isDataViewVisible());
        padInfo.setFloat("dataviewtransparency", chartPanel.getDataViewTransparency());
        padInfo.setBoolean("dataviewlinemode", chartPanel.isDataViewInLineMode());
        padInfo.setPoint("dataviewposition", chartPanel.getDataViewPosition());

        padInfo.setBoolean("chartfooter", chartPanel.isChartFooterVisible());


        padInfo.setBoolean("showhgrid", displayProperties.showAxes);
        padInfo.setBoolean("showvgrid", displayProperties.showValues);
        padInfo.setColor("gridcol", displayProperties.borderColor);
        padInfo.setProperty("gridstyle", displayProperties.gridStroke.getDashes());

        padInfo.setColor("bgcol", displayProperties.backgroundColor);
        padInfo.setColor("fgcol", displayProperties.foregroundColor);
        padInfo.setFont("font", displayProperties.font);
        padInfo.setColor("axcol", displayProperties.axisColor);
        padInfo.setColor("selcol", displayProperties.highlightColor);
        padInfo.setColor("crosscol", displayProperties.labelColor);
        padInfo.setColor("sepcol", displayProperties.gridColor);
        padInfo.setColor("plotcol", displayProperties.primaryPlotColor);
        padInfo.setColor("areaplotcol", displayProperties.secondaryPlotColor);

        // Plot colours 2 to 7 are saved as "plotcol2" to "plotcol7"; the primary and secondary
        // plot colours are saved above as "plotcol" and "areaplotcol".
        for (int i = 2; i < 8; i++)
        {
            padInfo.setColor("plotcol" + i, displayProperties.plotColors[i]);
        }

        padInfo.setColor("holcancol", displayProperties.positiveColor);
        padInfo.setColor("fillcancol", displayProperties.negativeColor);
        padInfo.setColor("holcanocol", displayProperties.increaseColor);
        padInfo.setColor("fillcanocol", displayProperties.decreaseColor);

        padInfo.setFont("dviewfont", displayProperties.labelFont);
        padInfo.setColor("dviewbg", dataView.getBg());
        padInfo.setColor("dviewfg", dataView.getFg());
        padInfo.setColor("dviewborder", dataView.getBorderColor());
        padInfo.setBoolean("dviewtitles", dataView.isUseTitles());

        padInfo.setColor("tradecol", displayProperties.tickColor);
        padInfo.setColor("bidcol", displayProperties.crosshairColor);
        padInfo.setColor("askcol", displayProperties.selectionColor);
        padInfo.setBoolean("fullprec", displayProperties.showLabels);
        padInfo.setInt("symbolmarker", displayProperties.lineWidth);
        padInfo.setInt("studymarker", displayProperties.pointWidth);
        padInfo.setBoolean("markeronoverlay", displayProperties.showLegend);
        padInfo.setInt("defaultaddoption", displayProperties.rotationAngle);
        padInfo.setInt("defaultsymbolplotstyle", displayProperties.marginTop);
        padInfo.setInt("defaultexpressionplotstyle", displayProperties.marginLeft);

        padInfo.setBoolean("usespc", displayProperties.autoScale);
        padInfo.setBoolean("showdescriptioninheader", displayProperties.showMarkers);
        // metadata plots
        for (ChartDisplayProperties.MetadataPlotDisplayProperties meta : displayProperties.metadataPlots)
        {
            // Each metadata plot stores three keys built from its name: for a plot named "vol"
            // they are "volbcol", "volfcol" and "vol" itself.
            padInfo.setColor(meta.plotName + "bcol", meta.barColor);
            padInfo.setColor(meta.plotName + "fcol", meta.textColor);
            padInfo.setBoolean(meta.plotName, meta.highlighted);
        }
        // pane sizes
        StringBuffer buffer = new StringBuffer();
        // Heights are joined with a trailing comma, so two panes of 120 and 80 pixels give
        // "120,80,", which setProperties splits back into preferred heights.
        int paneCount = chartPanel.getPaneCount();
        for (int i = 0; i < paneCount; i++)
        {
            int paneHeight = chartPanel.getLayerGroup(i).getRealPanel().getHeight();
            buffer.append(String.valueOf(paneHeight)).append(",");
        }
        padInfo.setObject("prefpaneheights", buffer);

        padInfo.setProperty("interval", toolbar.getInterval());

        return padInfo;
    }

    /*
      * LCPads may override this in order to exclude certain properties from storage in file
      */
    @Override
    public final LCSessionProperties getSavableProperties()
    {
        // Annotations are never written to a file. The main symbol is written only when the
        // application property SAVE_SYMBOL_AS_DEFAULT is set.
        LCSessionProperties properties = super.getSavableProperties();
        properties.remove("annot");
        if (!LCProperties.getInstance().getBoolean("SAVE_SYMBOL_AS_DEFAULT"))
        {
            properties.remove("mainobj-0.name");
        }
        return properties;
    }


    /**
     * Sets properties.
     */
    @Override
    public void setProperties(LCSessionProperties sessionProperties)
    {
        super.setProperties(sessionProperties);

        // A missing key means version 1; that is the legacy key-by-key branch below, unless
        // "forceapply" is present.
        version = sessionProperties.getInt("version", 1);

        String mainSymbol = chartPanel.getMainObject();
        // A forced reset clears the chart. The current symbol, read before clearing, is written
        // into the properties if they have no first main object, and version 1 sets that symbol on
        // the panel again after clearing.
        boolean forcereset = sessionProperties.getBoolean("forcereset", false);
        if (forcereset)
        {
            if (!sessionProperties.containsKey("mainobj-0.name"))
            {
                sessionProperties.setProperty("mainobj-0.name", chartPanel.getMainObject());
            }
            {
// a state without main objects takes the current symbol as its main object
                if (sessionProperties.containsKey("numMainObjects"))
                {
                    int numMainObjects = sessionProperties.getInt("numMainObjects", 0);
                    if (numMainObjects == 0 && !"".equals(mainSymbol))
                    {
                        sessionProperties.setInt("numMainObjects", 1);
                        sessionProperties.setProperty("mainobj-0.name", mainSymbol);
                        sessionProperties.setInt("mainobj-0.pane", 0);
                        sessionProperties.setInt("mainobj-0.layer", 0);
                    }
                }
            }
            chartPanel.clearChart();
            if (version == 1)
            {
                if (!"".equals(mainSymbol))
                {
                    chartPanel.setMainObject(mainSymbol);
                }
            }
        }

        // Each key is applied only when present, so omitted keys keep the panel's current values.
        // Studies, annotations and price levels are applied at once when the chart has a main
        // symbol, and are parked in the pending fields otherwise.
        if (version < 2 && !sessionProperties.containsKey("forceapply"))
        {
            LCSessionProperties properties = sessionProperties;
            LCChartPad comp = this;

            comp.toolbar.setToolbarVisible(properties.getBoolean("toolbar", true));
            ChartDisplayProperties displayProperties = comp.chartPanel.getProperties();

            comp.setCommonProperties(properties);
            String mainSymb = comp.chartPanel.getMainObject();
            boolean isNonEmptyChart = !CommonUtils.isEmpty(mainSymb);

            if (properties.containsKey("autoscale"))
            {
                comp.chartPanel.setVerticalAutoscale(properties.getBoolean("autoscale"));
            }

            if (properties.containsKey("studies"))
            {
                // Existing studies are cleared in both cases, so a chart without a symbol shows
                // none until the pending string is applied.
                comp.chartPanel.clearStudies();
                if (isNonEmptyChart)
                {
                    comp.chartPanel.addStudiesFromString(properties.getProperty("studies"), false);
                }
                else
                {
                    comp.pendingStudies = properties.getProperty("studies");
                }
            }

            if (properties.containsKey("annot"))
            {
                comp.chartPanel.removeAnnotations();
                if (isNonEmptyChart)
                {
                    comp.chartPanel.loadAnnotations(properties.getProperty("annot"));
                }
                else
                {
                    comp.pendingAnnotations = properties.getProperty("annot");
                }
            }

            if (properties.containsKey("issnap"))
            {
                comp.chartPanel.setSnapEnabled(properties.getBoolean("issnap"));
            }

            if (properties.containsKey("snappoints"))
            {
                comp.chartPanel.setSnapPoints(properties.getProperty("snappoints"));
            }

            if (properties.containsKey("allsess"))
            {
                comp.chartPanel.setShowAllSessions(properties.getBoolean("allsess"));
            }

            if (properties.containsKey("gapless"))
            {
                comp.chartPanel.setGaplessIntraday(properties.getBoolean("gapless"));
            }

            if (properties.containsKey("dataview"))
            {
                comp.chartPanel.setDataViewVisible(properties.getBoolean("dataview"));
            }

            if (properties.containsKey("dataviewtransparency"))
            {
                comp.chartPanel.setDataViewTransparency(properties.getFloat("dataviewtransparency", DataView.defaultTransparency));
            }

            if (properties.containsKey("dataviewlinemode"))
            {
                comp.chartPanel.setDataViewLineMode(properties.getBoolean("dataviewlinemode"));
            }

            if (properties.containsKey("headers"))
            {
                boolean flag = properties.getBoolean("headers");
                comp.chartPanel.setChartSymbolHeaderVisibility(flag);
                comp.chartPanel.setChartStudyHeaderVisibility(flag);
            }

            if (properties.containsKey("chartfooter"))
            {
                comp.chartPanel.setChartFooterVisible(properties.getBoolean("chartfooter"));
            }

            if (properties.containsKey("plotcol") && properties.containsKey("areaplotcol"))
            {
                Color plotcol = properties.getColor("plotcol", displayProperties.primaryPlotColor);
                Color areaplotcol = properties.getColor("areaplotcol", displayProperties.secondaryPlotColor);
                displayProperties.setPrimaryPlotColor(plotcol);
            }

            if (properties.containsKey("showdescriptioninheader"))
            {
                displayProperties.showMarkers = properties.getBoolean("showdescriptioninheader");
            }
            // In this branch the display properties are only parked; activate or setSymbol applies
            // them.
            comp.pendingDisplayProperties = displayProperties;

            if (properties.containsKey("timescale"))
            {
                int averageBarWidth = properties.getInt("timescale", 0);
                if (averageBarWidth > 0)
                {
                    // A width of 0 or less leaves the bar width unchanged.
                    comp.chartPanel.getTimeScale().setBarWidth(averageBarWidth);
                }
            }

            comp.chartPanel.setPlotColors(displayProperties);
            // A saved plot style is recorded as the desired style and also applied; without one,
            // the current main style is set again after setPlotColors.
            if (properties.containsKey("bartype"))
            {
                String plotStyleName = properties.getProperty("bartype");
                comp.chartPanel.setDesiredPlotStyle(plotStyleName);
                comp.chartPanel.setMainPlotStyle(plotStyleName);
            }
            else
            {
                comp.chartPanel.setMainPlotStyle(comp.chartPanel.getMainPlotStyle());
            }


            if (properties.containsKey("curtrack"))
            {
                comp.chartPanel.setCursorTracking(properties.getInt("curtrack", 0));
            }

            if (properties.containsKey("interval"))
            {
                comp.toolbar.setInterval(properties.getProperty("interval"));
            }

// restore price levels
            if (properties.containsKey("pricelevels"))
            {
                // Vertical scales are refreshed before the price levels are either added or
                // parked.
                comp.chartPanel.refreshVerticalScales();
                if (isNonEmptyChart)
                {
                    comp.chartPanel.addPriceLevels(properties.getProperty("pricelevels"));
                }
                else
                {
                    comp.pendingPriceLevels = properties.getProperty("pricelevels");
                }
            }

            if (properties.containsKey("prefpaneheights"))
            {
                // "120,80" gives preferred heights 120 and 80; any part toInt cannot read gets 1,
                // the fallback passed to it.
                String[] parts = CommonUtils.splitByComma(properties.getProperty("prefpaneheights"));
                if (parts.length > 0)
                {
                    int[] heights = new int[parts.length];
                    for (int i = 0; i < parts.length; i++)
                    {
                        heights[i] = CommonUtils.toInt(parts[i], 1);
                    }
                    comp.chartPanel.setPreferredPaneHeights(heights);
                }
                displayProperties.selectionColor = properties.getColor("askcol", displayProperties.selectionColor);
            }

        }
        else
        {
            LCSessionProperties properties = sessionProperties;
            LCChartPad comp = this;
            // The whole property set becomes a ChartModel kept for activate. The settings below
            // are applied directly, each only when its key is present, and the pad ends on version
            // 2.
            comp.chartModel = new ChartModel(sessionProperties);

            if (properties.containsKey("toolbar"))
            {
                comp.toolbar.setToolbarVisible(properties.getBoolean("toolbar", true));
            }

            ChartDisplayProperties displayProperties = comp.chartPanel.getProperties();

            comp.setCommonProperties(properties);

            if (properties.containsKey("issnap"))
            {
                comp.chartPanel.setSnapEnabled(properties.getBoolean("issnap"));
            }

            if (properties.containsKey("snappoints"))
            {
                comp.chartPanel.setSnapPoints(properties.getProperty("snappoints"));
            }

            if (properties.containsKey("allsess"))
            {
                comp.chartPanel.setShowAllSessions(properties.getBoolean("allsess"));
            }

            if (properties.containsKey("gapless"))
            {
                comp.chartPanel.setGaplessIntraday(properties.getBoolean("gapless"));
            }

// filter for ticks
            if (properties.containsKey("tickfilter"))
            {
                // The tick filter and the data view position below are restored only in this
                // branch; the legacy branch does not read them.
                int type = properties.getInt("tickfilter", 0);
                comp.chartPanel.setTickFilterType(type);
            }

            if (properties.containsKey("dataview"))
            {
                comp.chartPanel.setDataViewVisible(properties.getBoolean("dataview"));
            }

            if (properties.containsKey("dataviewtransparency"))
            {
                comp.chartPanel.setDataViewTransparency(properties.getFloat("dataviewtransparency", DataView.defaultTransparency));
            }

            if (properties.containsKey("dataviewlinemode"))
            {
                comp.chartPanel.setDataViewLineMode(properties.getBoolean("dataviewlinemode"));
            }

// position of dataview
            if (properties.containsKey("dataviewposition"))
            {
                comp.chartPanel.setDataViewPosition(properties.getPoint("dataviewposition"));
            }

            if (properties.containsKey("headers"))
            {
                boolean flag = properties.getBoolean("headers");
                comp.chartPanel.setChartSymbolHeaderVisibility(flag);
                comp.chartPanel.setChartStudyHeaderVisibility(flag);
            }

            if (properties.containsKey("chartfooter"))
            {
                comp.chartPanel.setChartFooterVisible(properties.getBoolean("chartfooter"));
            }

            if (properties.containsKey("plotcol") && properties.containsKey("areaplotcol"))
            {
                Color plotcol = properties.getColor("plotcol", displayProperties.primaryPlotColor);
                Color areaplotcol = properties.getColor("areaplotcol", displayProperties.secondaryPlotColor);
// check new plot colors
                if (properties.containsKey("plotcol2"))
                {
                    Color plotcol2 = properties.getColor("plotcol2", Color.black);
                    Color plotcol3 = properties.getColor("plotcol3", Color.black);
                    Color plotcol4 = properties.getColor("plotcol4", Color.black);
                    Color plotcol5 = properties.getColor("plotcol5", Color.black);
                    Color plotcol6 = properties.getColor("plotcol6", Color.black);
                    Color plotcol7 = properties.getColor("plotcol7", Color.black);

                    displayProperties.setPlotColorList(plotcol,
                            areaplotcol,
                            plotcol2,
                            plotcol3,
                            plotcol4,
                            plotcol5,
                            plotcol6,
                            plotcol7);
                }
                else
                {
                    displayProperties.setPrimaryPlotColor(plotcol);
                }
            }

// plot display defaults
            if (properties.containsKey("defaultaddoption"))
            {
                // "defaultaddoption", "defaultsymbolplotstyle" and "defaultexpressionplotstyle" go
                // into the int fields rotationAngle, marginTop and marginLeft, matching how
                // getProperties writes them, so both sides must change together.
                displayProperties.rotationAngle = properties.getInt("defaultaddoption", 0);
            }

            if (properties.containsKey("defaultsymbolplotstyle"))
            {
                displayProperties.marginTop = properties.getInt("defaultsymbolplotstyle", 0);
            }

            if (properties.containsKey("defaultexpressionplotstyle"))
            {
                displayProperties.marginLeft = properties.getInt("defaultexpressionplotstyle", 0);
            }

            if (properties.containsKey("usespc"))
            {
                displayProperties.autoScale = properties.getBoolean("usespc", false);
            }
            if (properties.containsKey("showdescriptioninheader"))
            {
                displayProperties.showMarkers = properties.getBoolean("showdescriptioninheader", displayProperties.showMarkers);
            }

            comp.pendingDisplayProperties = displayProperties;
            // With "forceapply" true the properties are applied at once; "preventcolorchange" true
            // makes the second argument false. For example, forceapply=true and
            // preventcolorchange=true call applyProperties(..., false). The properties also stay
            // pending for activate.
            comp.forceApply = properties.getBoolean("forceapply", false);
            if (comp.forceApply)
            {
                comp.chartPanel.applyProperties(comp.pendingDisplayProperties, comp.forceApply && !properties.getBoolean("preventcolorchange", false));
            }

            if (properties.containsKey("timescale"))
            {
                int averageBarWidth = properties.getInt("timescale", 0);
                if (averageBarWidth > 0)
                {
                    comp.chartPanel.getTimeScale().setBarWidth(averageBarWidth);
                }
            }

            comp.chartPanel.setPlotColors(displayProperties);
            // Only the case without "bartype" is handled here: the current main style is set again
            // after setPlotColors.
            if (!properties.containsKey("bartype"))
            {
                comp.chartPanel.setMainPlotStyle
                        (comp.chartPanel.getMainPlotStyle());
            }

            if (properties.containsKey("curtrack"))
            {
                comp.chartPanel.setCursorTracking(properties.getInt("curtrack", 0));
            }

            if (properties.containsKey("interval"))
            {
                comp.toolbar.setInterval(properties.getProperty("interval"));
            }

            if (properties.containsKey("prefpaneheights"))
            {
                String[] parts = CommonUtils.splitByComma(properties.getProperty("prefpaneheights"));
                if (parts.length > 0)
                {
                    int[] heights = new int[parts.length];
                    for (int i = 0; i < parts.length; i++)
                    {
                        heights[i] = CommonUtils.toInt(parts[i], 1);
                    }
                    comp.chartPanel.setPreferredPaneHeights(heights);
                }
                displayProperties.selectionColor = properties.getColor("askcol", displayProperties.selectionColor);
            }
            // The toolbar is refreshed after the visibility and interval changes above.
            comp.toolbar.refreshToolbar();
            comp.version = 2;
        }
        // Reloading lets a theme switch take effect, because the cached painter of the other theme
        // may come back; only a different object is pushed to the chart space.
        BackgroundPainter oldPainter = backgroundPainter;
        loadBackgroundPainter();
        if (oldPainter != backgroundPainter)
        {
            chartPanel.getChartSpace().setBackgroundPainter(backgroundPainter);
        }
        // When sub-properties under "pobject." exist, they become the object themes. Each object
        // on every pane's top layer that implements ChartObjectPropertiesInterface, and each price
        // level on that layer's vertical scale, then reloads its defaults.
        LCSessionProperties defaultProperties = sessionProperties.getSubProperties("pobject.");
        if (!defaultProperties.isEmpty())
        {
            ChartObjectDefaultProperties.getInstance().setThemes(defaultProperties);
            for (int index = 0; index < chartPanel.getPaneCount(); index++)
            {
                Layer topLayer = chartPanel.getLayerGroup(index).getTopLayer();
                Enumeration objects = topLayer.getLayerObjects();
                while (objects.hasMoreElements())
                {
                    Object object = objects.nextElement();
                    if (object instanceof ChartObjectPropertiesInterface)
                    {
                        ((ChartObjectPropertiesInterface) object).loadDefaults();
                    }
                }
                FastVector vector = topLayer.getVerticalScale().getPriceLevels();
                for (int i = 0; i < vector.size(); i++)
                {
                    ((PriceLevel) vector.elementAt(i)).loadDefaults();
                }
            }
        }

    }

    /**
     * Settings properties common for old and new versions.
     */
    public void setCommonProperties(LCSessionProperties properties)
    {
        // Both restore branches call this. Each key overwrites its field only when present, so a
        // partial property set changes just the named settings. Data view colours and titles go to
        // the DataView, and everything else goes to the display properties.
        ChartDisplayProperties displayProperties = this.chartPanel.getProperties();
        DataView dataView = chartPanel.getDataView();
        if (properties.containsKey("showhgrid"))
        {
            displayProperties.showAxes = properties.getBoolean("showhgrid");
        }

        if (properties.containsKey("showvgrid"))
        {
            displayProperties.showValues = properties.getBoolean("showvgrid");
        }

        if (properties.containsKey("gridcol"))
        {
            displayProperties.borderColor = properties.getColor("gridcol", displayProperties.borderColor);
        }

        if (properties.containsKey("gridstyle"))
        {
            displayProperties.gridStroke = new LCLineStroke(properties.getProperty("gridstyle", displayProperties.gridStroke.getDashes()));
        }

        if (properties.containsKey("bgcol"))
        {
            displayProperties.backgroundColor = properties.getColor("bgcol", displayProperties.backgroundColor);
        }

        if (properties.containsKey("fgcol"))
        {
            displayProperties.foregroundColor = properties.getColor("fgcol", displayProperties.foregroundColor);
        }

        if (properties.containsKey("font"))
        {
            displayProperties.font = properties.getFont("font", displayProperties.font);
        }

        if (properties.containsKey("axcol"))
        {
            displayProperties.axisColor = properties.getColor("axcol", displayProperties.axisColor);
        }

        if (properties.containsKey("selcol"))
        {
            displayProperties.highlightColor = properties.getColor("selcol", displayProperties.highlightColor);
        }

        if (properties.containsKey("crosscol"))
        {
            displayProperties.labelColor = properties.getColor("crosscol", displayProperties.labelColor);
        }

        if (properties.containsKey("sepcol"))
        {
            displayProperties.gridColor = properties.getColor("sepcol", displayProperties.gridColor);
        }

        if (properties.containsKey("holcancol"))
        {
            displayProperties.positiveColor = properties.getColor("holcancol", displayProperties.positiveColor);
        }

        if (properties.containsKey("fillcancol"))
        {
            displayProperties.negativeColor = properties.getColor("fillcancol", displayProperties.negativeColor);
        }

        if (properties.containsKey("holcanocol"))
        {
            displayProperties.increaseColor = properties.getColor("holcanocol", displayProperties.increaseColor);
        }

        if (properties.containsKey("fillcanocol"))
        {
            displayProperties.decreaseColor = properties.getColor("fillcanocol", displayProperties.decreaseColor);
        }

        if (properties.containsKey("dviewfont"))
        {
            displayProperties.labelFont = properties.getFont("dviewfont", displayProperties.labelFont);
        }

        if (properties.containsKey("dviewbg"))
        {
            dataView.setBg(properties.getColor("dviewbg", dataView.getBg()));
        }

        if (properties.containsKey("dviewfg"))
        {
            dataView.setFg(properties.getColor("dviewfg", dataView.getFg()));
        }

// dataview border color
        if (properties.containsKey("dviewborder"))
        {
            dataView.setBorderColor(properties.getColor("dviewborder", dataView.getBorderColor()));
        }

// dataview titles
        if (properties.containsKey("dviewtitles"))
        {
            dataView.setUseTitles(properties.getBoolean("dviewtitles", dataView.isUseTitles()));
        }

        if (properties.containsKey("tradecol"))
        {
            displayProperties.tickColor = properties.getColor("tradecol", displayProperties.tickColor);
        }

        if (properties.containsKey("bidcol"))
        {
            displayProperties.crosshairColor = properties.getColor("bidcol", displayProperties.crosshairColor);
        }

        if (properties.containsKey("askcol"))
        {
            displayProperties.selectionColor = properties.getColor("askcol", displayProperties.selectionColor);
        }

        if (properties.containsKey("fullprec"))
        {
            displayProperties.showLabels = properties.getBoolean("fullprec", displayProperties.showLabels);
        }

        if (properties.containsKey("symbolmarker"))
        {
            displayProperties.lineWidth = properties.getInt("symbolmarker", displayProperties.lineWidth);
        }

        if (properties.containsKey("studymarker"))
        {
            displayProperties.pointWidth = properties.getInt("studymarker", displayProperties.pointWidth);
        }

        if (properties.containsKey("markeronoverlay"))
        {
            displayProperties.showLegend = properties.getBoolean("markeronoverlay", displayProperties.showLegend);
        }
        // Metadata plot keys are built from each plot's name in the same way getProperties writes
        // them.
        for (ChartDisplayProperties.MetadataPlotDisplayProperties meta : displayProperties.metadataPlots)
        {
            if (properties.containsKey(meta.plotName + "bcol"))
            {
                meta.barColor = properties.getColor(meta.plotName + "bcol", meta.barColor);
            }

            if (properties.containsKey(meta.plotName + "fcol"))
            {
                meta.textColor = properties.getColor(meta.plotName + "fcol", meta.textColor);
            }
            if (properties.containsKey(meta.plotName))
            {
                meta.highlighted = properties.getBoolean(meta.plotName, meta.highlighted);
            }
        }

        // "markerfont" sets titleFont.
        if (properties.containsKey("markerfont"))
        {
            displayProperties.titleFont = properties.getFont("markerfont", displayProperties.titleFont);
        }
    }

    /**
     * finds out information for titlebar tooltip
     * redefined from LCPad
     */
    @Override
    protected String getTitlebarTooltipSymbolDescription()
    {
        // Joins the main symbol, the aggregation's display name and the toolbar interval, giving
        // for example "XYZ, <aggregation>, D".
        ChartProperties properties = this.chartPanel.getChartProperties();
        return this.chartPanel.getMainObject() + ", " +
                Aggregation.toDisplayName(properties.getAggregation()) + ", " + this.toolbar.getInterval();
    }

    /**
     * Overridden from LCPad.
     *
     * @see com.lanvofen.livecharts.applets.LCPad
     */
    @Override
    public Image getImage()
    {
        return ResourceManager.chartPadImage;
    }

    /**
     * Overridden from LCPad.
     */
    @Override
    public final String getSymbolForAction(SymbolActionType actionType)
    {
        // For trade actions, the selected main object's symbol is used when that object is raw
        // data. Every other case, including no selection, falls back to the main symbol.
        if (actionType == SymbolActionType.TRADE)
        {
            MainObject mainObject = chartPanel.getChartSpace().getSelectedMainObject();
            if (mainObject != null && mainObject instanceof RawDataLayerObject)
            {
                RawDataLayerObject raw = (RawDataLayerObject) mainObject;
                return raw.getSymbol();
            }
        }
        return getSymbol();
    }

    /**
     * Gets symbol.
     */
    @Override
    public String getSymbol()
    {
        // The pad symbol is always read from the chart's main object rather than stored
        // separately.
        return chartPanel.getMainObject();
    }

    /**
     * Sets symbol.
     */
    @Override
    public void setSymbol(final String symbol)
    {
        // A banned pad ignores symbol changes entirely.
        if (isBanned())
        {
            return;
        }

        // The previous symbol decides whether pending items are applied: only the first symbol on
        // an empty chart triggers them. Studies, annotations and price levels also need a
        // non-empty new symbol, while display properties do not.
        String lastSymbol = chartPanel.getMainObject();
        super.setSymbol(symbol);
        toolbar.setSymbolDropdownValue(symbol);

        chartPanel.setMainObject(symbol);
        // Clearing the selection means no object stays selected after the main symbol changes.
        this.chartPanel.getChartSpace().selectObject(null);

        if (CommonUtils.isEmpty(lastSymbol) &&
                pendingStudies != null && !CommonUtils.isEmpty(symbol))
        {
            chartPanel.refreshPlotStyles();
            chartPanel.addStudiesFromString(pendingStudies, false);
            pendingStudies = null;
        }

        if (CommonUtils.isEmpty(lastSymbol) && pendingDisplayProperties != null)
        {
            chartPanel.applyProperties(pendingDisplayProperties, false);
            pendingDisplayProperties = null;
        }

        if (CommonUtils.isEmpty(lastSymbol) &&
                pendingAnnotations != null && !CommonUtils.isEmpty(symbol))
        {
            chartPanel.loadAnnotations(pendingAnnotations);
            pendingAnnotations = null;
        }
        if (CommonUtils.isEmpty(lastSymbol) &&
                pendingPriceLevels != null && !CommonUtils.isEmpty(symbol))
        {
            chartPanel.addPriceLevels(pendingPriceLevels);
            pendingPriceLevels = null;
        }

        // Linked pads propagate a changed symbol to their link group only when the pad info allows
        // state changes ("changestate", default true). The pad gets its own symbol back from the
        // group, which then changes nothing.
        if (isLinked() && changeStateAllowed && !String.valueOf(symbol).equalsIgnoreCase(lastSymbol))
        {
            state.linkSymbol(symbol, getLinkGroup());
        }
    }

    /**
     * Sets hibernated symbol.
     */
    @Override
    public void setHibernatedSymbol(String symbol)
    {
        // Stores the symbol for activate. While a snapshot exists, the name of its first main
        // object is replaced as well, so a save made during hibernation records the new symbol.
        initialSymbol = symbol;
        if (pendingModel != null)
        {
            ChartModel.MainObjectModel mainObjectModel;
            if (pendingModel.mainObjectModels != null && pendingModel.mainObjectModels.size() > 0)
            {
                mainObjectModel = (ChartModel.MainObjectModel) pendingModel.mainObjectModels.get(0);
                mainObjectModel.name = symbol;
            }

            // keep the chart panel in sync with the hibernated model
            chartPanel.setPassiveMainSymbol(symbol);
        }
    }

    /**
     * Notify of timezone change.
     */
    @Override
    public void onTimeZoneChange(LiveChartState state)
    {
        // Does nothing if the panel is not set.
        if (chartPanel != null)
            chartPanel.setTimeZoneSetting(state.getTimeZone());
    }

    /**
     * Gets chart panel.
     */
    public ChartPanel getChartPanel()
    {
        return chartPanel;
    }

    /**
     * Is this pad linkable?
     */
    @Override
    public boolean isLinkable()
    {
        return true;
    }

    /**
     * Prints the chart after asking for print settings.
     * redefined from LCPad
     *
     * @see com.lanvofen.livecharts.applets.LCPad
     */
    @Override
    public final void printPad()
    {
        // Cancelling either the settings dialog or the printer dialog prints nothing. The
        // attributes come from PrintUtils for this pad type and title, and the title also heads
        // the border printed around the chart.
        String title = getPadInfo().getLabel();

        PrintChartSettingsDialog settingsDialog = new PrintChartSettingsDialog(Messages2.format("print.printwhat", new Object[]{title}));
        int value = settingsDialog.showAndGetResult(this);
        // Printer-friendly colors are set before the print
        // strategy is chosen. Image print scales the component to the page; otherwise everything
        // goes on one page. Printer errors are logged only.
        if (value == JOptionPane.OK_OPTION)
        {
            PrinterJob printerJob = PrinterJob.getPrinterJob();
            PrintRequestAttributeSet attrs = PrintUtils.createPrintAttributes(padType, title);
            if (printerJob.printDialog(attrs))
            {
                chartPanel.setPrinterFriendly(settingsDialog.isPrinterFriendlyColors());
                PrintStrategy printStrategy;
                if (settingsDialog.isImagePrint())
                {
                    printStrategy = new ScaleComponentToPagePrintStrategy(chartPanel);
                }
                else
                {
                    printStrategy = new AllInOnePagePrintStrategy(chartPanel);
                }
                BorderPrintInfo info = new BorderPrintInfo().setHeaderTitle(title);
                printerJob.setPrintable(new BorderAroundPrintable(printStrategy, info));
                try
                {
                    printerJob.print(attrs);
                }
                catch (PrinterException ex)
                {
                    logger.error("Error while printing " + padType + " [" + title + "]: " + ex.getMessage());
                }
            }
        }
    }

    /**
     * Overriden from LCPad.
     */
    @Override
    public final void refreshPad()
    {
        super.refreshPad();
        toolbar.repaint();
    }


    /**
     * Overridden from LCPad
     */
    @Override
    public boolean isQuickSymbolAllowed()
    {
        // While the text tool is active, quick symbol entry is refused, so typed characters are
        // not taken for a symbol; otherwise the base rule decides.
        ChartSpace chartSpace = chartPanel.getChartSpace();
        if (chartSpace != null)
        {
            ChartTool chartTool = chartSpace.getChartTool();
            if (chartTool instanceof TextTool)
            {
                return false;
            }
        }
        return super.isQuickSymbolAllowed();
    }

//**************************************************************************
//* Action Handling
//**************************************************************************

    @Override
    public final Command createCommand(ActionInfo action)
    {
        // Returns one command per chart action. Unlisted actions, and the studies dialog when
        // there is no chart space, fall through to the base class.
        switch (action)
        {
            case CHART_STUDIES_OPEN:
            {
                ChartSpace chartSpace = chartPanel.getChartSpace();
                if (chartSpace != null)
                    return new Command()
                    {
                        public final void execute()
                        {
                            AddStudyDialog.getInstance().showForChartPanel(chartPanel);
                        }
                    };
                break;
            }


            case CHART_TRACK_BAR:
                return new Command()
                {
                    public final void execute()
                    {
                        // Tracking modes are the ints 0 (none), 1 (bar) and 2 (cross), the same
                        // values saved under "curtrack".
                        chartPanel.setCursorTracking(1);
                    }
                };

            case CHART_TRACK_CROSS:
                return new Command()
                {
                    public final void execute()
                    {
                        chartPanel.setCursorTracking(2);
                    }
                };

            case CHART_TRACK_NONE:
                return new Command()
                {
                    public final void execute()
                    {
                        chartPanel.setCursorTracking(0);
                    }
                };

// open chart data table
            case CHART_DATATABLE_OPEN:
                return new Command()
                {
                    public final void execute()
                    {
                        // Each run opens a new data table window placed near the chart.
                        new ChartDataTableWindow(chartPanel).showNearChart();
                    }
                };

            case CHART_FOOTER_TOGGLE:
                return new Command()
                {
                    public final void execute()
                    {
                        // The toggles read the current state when the command executes, not when
                        // it is created, so a stored command still flips the right way.
                        chartPanel.setChartFooterVisible(!chartPanel.isChartFooterVisible());
                    }
                };

            case CHART_DATAVIEW_TOGGLE:
                return new Command()
                {
                    public final void execute()
                    {
                        chartPanel.setDataViewVisible(!chartPanel.isDataViewVisible());
                    }
                };

            case CHART_ALLSESS_TOGGLE:
                return new Command()
                {
                    public final void execute()
                    {
                        ChartProperties properties = chartPanel.getChartProperties();
                        chartPanel.setShowAllSessions(!properties.getShowAllSessions());
                    }
                };

            case CHART_GAPLESS_TOGGLE:
                return new Command()
                {
                    public final void execute()
                    {
                        ChartProperties properties = chartPanel.getChartProperties();
                        chartPanel.setGaplessIntraday(!properties.getGaplessIntraday());
                    }
                };

            case CHART_BARTYPE_BAR:
                return new Command()
                {
                    public final void execute()
                    {
                        // The plot style commands change the focused plot through
                        // setFocusedPlotStyle.
                        chartPanel.setFocusedPlotStyle(PlotStyleDescription.barPlot);
                    }
                };

            case CHART_BARTYPE_CANDLE:
                return new Command()
                {
                    public final void execute()
                    {
                        chartPanel.setFocusedPlotStyle(PlotStyleDescription.candlestickPlot);
                    }
                };

            case CHART_BARTYPE_LINE:
                return new Command()
                {
                    public final void execute()
                    {
                        chartPanel.setFocusedPlotStyle(PlotStyleDescription.linePlot);
                    }
                };

            case CHART_BARTYPE_AREA:
                return new Command()
                {
                    public final void execute()
                    {
                        chartPanel.setFocusedPlotStyle(PlotStyleDescription.areaPlot);
                    }
                };

            case CHART_BARTYPE_HISTOGRAM:
                return new Command()
                {
                    public final void execute()
                    {
                        chartPanel.setFocusedPlotStyle(PlotStyleDescription.histogramPlot);
                    }
                };

            case CHART_BARTYPE_LEVEL:
                return new Command()
                {
                    public final void execute()
                    {
                        chartPanel.setFocusedPlotStyle(PlotStyleDescription.levelPlot);
                    }
                };

            case CHART_ZOOM_IN:
                return new Command()
                {
                    public final void execute()
                    {
                        // Zoom in zooms at the centre of the time scale, and zoom out undoes the
                        // last zoom; both do nothing without a time scale.
                        TimeScaleControl tsc = chartPanel.getTimeScale();
                        if (tsc != null)
                        {
                            tsc.zoomAtCenter();
                        }
                    }
                };

            case CHART_ZOOM_OUT:
                return new Command()
                {
                    public final void execute()
                    {
                        TimeScaleControl tsc = chartPanel.getTimeScale();
                        if (tsc != null)
                        {
                            chartPanel.getTimeScale().undoLastZoom();
                        }
                    }
                };
        }


        return super.createCommand(action);
    }

    @Override
    public final void showProperties()
    {
        // Opens the chart properties dialog for this pad's panel.
        new ChartPropertiesDialog(getChartPanel()).showDialog();
    }

    private static boolean isAggregationKey(char chr)
    {
        // A comma, slash or backslash opens the quick aggregation window instead of the symbol
        // window.
        return
                chr == ',' ||
                        chr == '/' ||
                        chr == '\\';
    }

    @Override
    public final boolean isSymbolKey(char chr)
    {
        // Adds those three characters to the keys the base pad treats as the start of quick entry.
        return super.isSymbolKey(chr) || isAggregationKey(chr);
    }

    @Override
    public final void openQuickSymbol(char firstchar)
    {
        // A digit or an aggregation key opens an interval window centred on the pad, and the
        // current focus owner is saved for onCancel.
        if (isAggregationKey(firstchar) || Character.isDigit(firstchar))
        {
            QuickAggregationWindow window = new QuickAggregationWindow(firstchar);
            window.previousFocus = FocusManager.getCurrentManager().getFocusOwner();
            window.pack();
            GuiUtil.centerComponentOn(window, LCChartPad.this);

            JTextField tfield = (JTextField) window.intervalBox.getEditor().getEditorComponent();
            // Pressing 5 leaves "5" in the editor with the caret at position 1, so further typing
            // appends to it; a separator key instead selects the toolbar's current interval.
            if (Character.isDigit(window.typedChar))
            {
                tfield.setText(String.valueOf(window.typedChar));
                tfield.setCaretPosition(1);
            }
            else if (toolbar != null)
            {
                String interval = toolbar.getInterval();
                window.intervalBox.selectValue(interval);
            }

            tfield.requestFocus();

            window.setVisible(true);
        }
        else
        {
            super.openQuickSymbol(firstchar);
        }
    }

    /**
     * A borderless, always-on-top dialog with one editable interval box. Enter, confirm and
     * picking a list item all apply the text, then close the window through onCancel.
     */
    final class QuickAggregationWindow extends CommonDialog
    {
        EditableComboBox intervalBox;
        Component previousFocus = null;
        /**
         * The key that opened the window; a digit passes false as sel to the interval box.
         */
        char typedChar;

        public QuickAggregationWindow(char typedChar)
        {
            this.typedChar = typedChar;
            getRootPane().setWindowDecorationStyle(JRootPane.NONE);
            setUndecorated(true);
            setAlwaysOnTop();

            // Picking an item from the list applies it at once, through the same method Enter
            // uses.
            this.intervalBox = createIntervalComboBox(!Character.isDigit(typedChar), new Command()
            {
                public final void execute()
                {
                    applyTypedInterval();
                }
            });
            Component c = intervalBox.getEditor().getEditorComponent();
            // Enter typed in the editor applies the text.
            c.addKeyListener(new KeyAdapter()
            {
                @Override
                public final void keyTyped(KeyEvent e)
                {
                    if (e.getKeyChar() == '\n')
                    {
                        applyTypedInterval();
                    }
                }
            });

            JPanel main = new LCPanel(new FlowLayout(FlowLayout.CENTER, 4, 0));
            main.add(new LCLabel(Messages2.getString("comp.chart.jumpto.aggregation")));
            main.setOpaque(false);
            main.add(intervalBox);
            main.setBorder(new EmptyBorder(10, 10, 10, 10));

            JPanel contentPane = new LCPanel(new BorderLayout(0, 0));
            setContentPane(contentPane);
            contentPane.add(main, BorderLayout.CENTER);
        }

        protected final void applyTypedInterval()
        {
            JTextField tfield = (JTextField) intervalBox.getEditor().getEditorComponent();
            // The text is upper-cased before it is checked; "1y/w" becomes "1Y/W" and is sent to
            // the toolbar. Empty or invalid text is ignored, and the window closes either way.
            String typedInterval = tfield.getText().toUpperCase();
            if (!CommonUtils.isEmpty(typedInterval))
            {
                if (toolbar != null && StretchPeriod.isValidPeriod(typedInterval))
                {
                    toolbar.setInterval(typedInterval);
                }
            }
            onCancel();
        }

        @Override
        protected final void onConfirm()
        {
            applyTypedInterval();
        }

        @Override
        public final boolean interceptEnter()
        {
            return false;
        }

        @Override
        public final void onCancel()
        {
            // Focus goes back to the saved owner only if it lies inside this pad. Otherwise, or
            // when none was saved, the pad's content gets the focus.
            super.onCancel();
            Component focused = previousFocus;
            if (focused != null)
            {
                Component pad = GuiUtil.findAncestorOfClassOrSubclass(focused, LCPad.class, true);
                if (pad == LCChartPad.this)
                {
                    focused.requestFocus();
                }
                else
                {
                    LCChartPad.this.focusContent();
                }
            }
            else
            {
                LCChartPad.this.focusContent();
            }
        }
    }
}
