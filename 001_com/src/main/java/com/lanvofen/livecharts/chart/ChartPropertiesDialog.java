/*
 * Builds a modal-style editor for a chart panel's display properties and its data view. The
 * constructor creates one control per setting and seeds it from the panel's ChartDisplayProperties
 * or DataView. Each control is registered under a string key with the base dialog, and the layout
 * rows and the apply step fetch it again by that key. A GridPanel arranges the controls into
 * titled groups, and a shared listener keeps dependent controls enabled or disabled. On OK,
 * applyProperties copies every control value into a clone of the properties and into the DataView,
 * then passes the clone to the chart panel. Registration must come before layout, because layout
 * looks controls up by key.
 */
package com.lanvofen.livecharts.chart;

import com.lanvofen.jmaf.charts.DataView;
import com.lanvofen.jmaf.charts.plot.metadata.MetadataPlotFactory;
import com.lanvofen.livecharts.applets.PadUtils;
import com.lanvofen.livecharts.chart.morpheus.ChartDisplayProperties;
import com.lanvofen.livecharts.chart.morpheus.ChartPanel;
import com.lanvofen.livecharts.common.ColorPicker;
import com.lanvofen.livecharts.common.FontChooser;
import com.lanvofen.livecharts.common.LCCheckBox;
import com.lanvofen.livecharts.common.LCComboBox;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.LCMultiButton;
import com.lanvofen.livecharts.common.LCPanel;
import com.lanvofen.livecharts.common.LCRadioButton;
import com.lanvofen.livecharts.common.LCSpinner;
import com.lanvofen.livecharts.common.LineStyleComboBox;
import com.lanvofen.livecharts.dialogs.CommonDialog;
import com.lanvofen.livecharts.dialogs.GridPanel;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.ui.LCLineStroke;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.util.i18n.LanguageManager;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EmptyBorder;

/**
 * Dialog whose controls are stored by key in CommonDialog and read back through typed getters such
 * as getColorPicker, getComboBox and getBooleanValue.
 */
public class ChartPropertiesDialog extends CommonDialog
{
    /**
     * Shared source of localized labels, used by the constructor and by the OK button's option
     * labels.
     */
    private static final LanguageManager languageManager = LanguageManager.getInstance();

    /**
     * Chart whose properties are shown on construction and replaced on apply; also used to place
     * the dialog on screen.
     */
    private ChartPanel chartPanel;
    /**
     * Names of the available metadata plots, or null when the factory reports none; null hides the
     * markers section and skips every per-plot step.
     */
    private java.util.List metadataPlots = null;

    /**
     * Builds and lays out every control from the panel's current state, wires the enable listener,
     * applies the initial enable states and packs the dialog.
     */
    public ChartPropertiesDialog(ChartPanel chartPanel)
    {
        super();
        this.chartPanel = chartPanel;
        DataView dataView = chartPanel.getDataView();
        ChartDisplayProperties cdp = chartPanel.getProperties();

        setTitle(languageManager.getText("comp.chart.propdialtitle"));

        // Single-column grid; groups hold sub-panels, and plain panels hold rows of controls.
        GridPanel gp = new GridPanel(1);
        gp.setBorder(new EmptyBorder(2, 2, 2, 2));
        gp.addGroup("textandcolors", languageManager.getCommonText("txtandcolors"), 0, 0, 1, 1);
        gp.addSubPanel("textandcolors", "color", null, 0, 0, 2, 1);
        gp.addSubPanel("textandcolors", "scale", languageManager.getText("comp.chart.scandh"), 0, 1, 2, 1);
        gp.addPanel("plot", languageManager.getText("comp.chart.plotcols"), 0, 1, 2, 1);
        gp.addPanel("data", languageManager.getText("comp.chart.dv"), 0, 2, 2, 1);
        gp.addGroup("datainfo", languageManager.getText("comp.chart.di"), 0, 3, 2, 1);
        gp.addSubPanel("datainfo", "scalemarkers", null, 0, 0, 2, 1);
        // The markers sub-panel and the metadataPlots list exist only when the factory reports
        // metadata plots, so later code checks metadataPlots for null.
        if (MetadataPlotFactory.isMetadataPlotsAvailable())
        {
            metadataPlots = MetadataPlotFactory.getAvailableMetadataPlots();
            gp.addSubPanel("datainfo", "markers", languageManager.getText("comp.chart.markers"), 0, 1, 2, 1);
        }
        gp.addPanel("grid", languageManager.getCommonText("gridlines"), 0, 4, 2, 1);
        gp.addPanel("format", languageManager.getCommonText("formatting"), 0, 5, 1, 1);
        gp.addPanel("defaults", languageManager.getCommonText("defaults"), 0, 6, 2, 2);

        // Each picker starts from the matching ChartDisplayProperties field, and applyProperties
        // writes the same field back under the same key.
        ColorPicker cp = new ColorPicker();
        cp.setColor(cdp.backgroundColor);
        addComponent("bgcol", cp);

        cp = new ColorPicker();
        cp.setColor(cdp.highlightColor);
        addComponent("selcol", cp);

        cp = new ColorPicker();
        cp.setColor(cdp.axisColor);
        addComponent("axiscol", cp);

        cp = new ColorPicker();
        cp.setColor(cdp.gridColor);
        addComponent("sepcol", cp);

        FontChooser fc = new FontChooser();
        fc.setFontValue(cdp.font);
        addComponent("headerfont", fc);

        cp = new ColorPicker();
        cp.setColor(cdp.foregroundColor);
        addComponent("textcol", cp);

        // Exactly eight plot colour pickers, keyed "plotcol0" to "plotcol7" and seeded from
        // plotColors[0..7]; applyProperties reads those eight keys in the same order.
        ColorPicker plotCols[] = new ColorPicker[8];
        for (int i = 0; i < 8; i++)
        {
            plotCols[i] = new ColorPicker();
            plotCols[i].setColor(cdp.plotColors[i]);
            addComponent("plotcol"+i, plotCols[i]);
        }

        // The keys here do not follow the property names; "tickbidcol" holds crosshairColor and
        // "fillcol" holds negativeColor. The same key-to-field pairing is repeated in
        // applyProperties, so both places must change together.
        cp = new ColorPicker();
        cp.setColor(cdp.tickColor);
        addComponent("ticktradecol", cp);

        cp = new ColorPicker();
        cp.setColor(cdp.crosshairColor);
        addComponent("tickbidcol", cp);

        cp = new ColorPicker();
        cp.setColor(cdp.selectionColor);
        addComponent("tickaskcol", cp);

        cp = new ColorPicker();
        cp.setColor(cdp.negativeColor);
        addComponent("fillcol", cp);

        cp = new ColorPicker();
        cp.setColor(cdp.positiveColor);
        addComponent("hollcol", cp);

        cp = new ColorPicker();
        cp.setColor(cdp.decreaseColor);
        addComponent("filloutcol", cp);

        cp = new ColorPicker();
        cp.setColor(cdp.increaseColor);
        addComponent("holloutcol", cp);

        FontChooser dvfc = new FontChooser();
        dvfc.setFontValue(cdp.labelFont);
        addComponent("dataviewfont", dvfc);

        // Index 0 is box mode and index 1 is line mode; both applyProperties and
        // updateControlStates treat index 1 as line mode.
        LCComboBox lccb = new LCComboBox(new String[]
        {
            languageManager.getText("comp.chart.dataview.box"),
            languageManager.getText("comp.chart.dataview.line")
        });
        lccb.setSelectedIndex(dataView.isLineMode() ? 1 : 0);
        addComponent("dvtype", lccb);

        LCCheckBox lccbx = new LCCheckBox(languageManager.getText(
                        "comp.chart.dataview.showtitles"), dataView.isUseTitles());
        addComponent("dvtitles", lccbx);

        cp = new ColorPicker();
        cp.setColor(dataView.getFg());
        addComponent("dvfg", cp);

        cp = new ColorPicker();
        cp.setColor(dataView.getBg());
        addComponent("dvbg", cp);

        // The spinner shows opacity as a percentage, from 0 to 100 in steps of 10. For example, a
        // transparency of 0.25 gives Math.round(0.75 * 100) = 75. Math.round of a float yields an
        // int, so the model holds Integer values, which the cast in applyProperties relies on.
        LCSpinner lcsp = new LCSpinner(new SpinnerNumberModel(
            Math.round( (1f - dataView.getTransparency()) * 100), 0, 100, 10));
        addComponent("dvtran", lcsp);

        cp = new ColorPicker();
        cp.setColor(dataView.getBorderColor());
        addComponent("dvborder", cp);

        cp = new ColorPicker();
        cp.setColor(cdp.labelColor);
        addComponent("crosscol", cp);

        // Three entries: none, value and arrow. Both combos below list these same entries, so
        // lineWidth and pointWidth are stored as indices 0 to 2 into this list.
        Vector valuesSymbols = new Vector();
        valuesSymbols.add(new PadUtils.ActionInfo(
                ResourceManager.buildEmptyIconKey(16, 13), languageManager.getCommonText("none")));
        valuesSymbols.add(new PadUtils.ActionInfo(
                ResourceManager.scaleValueKey, languageManager.getCommonText("value")));
        valuesSymbols.add(new PadUtils.ActionInfo(
                ResourceManager.scaleArrowKey, languageManager.getCommonText("arrow")));

        LCComboBox lcar = new LCComboBox(valuesSymbols);
        lcar.setExpectIcons(true);
        // The combo selection comes from cdp.lineWidth, which is written back from this combo's
        // selected index.
        lcar.setSelectedIndex(cdp.lineWidth);
        addComponent("symbolvaluecombo", lcar);

        LCComboBox lcar1 = new LCComboBox(valuesSymbols);
        lcar1.setExpectIcons(true);
        // The selection is likewise tied to cdp.pointWidth.
        lcar1.setSelectedIndex(cdp.pointWidth);
        addComponent("studyvaluecombo", lcar1);

        ChartDisplayProperties.MetadataPlotDisplayProperties mpdp;
        // Table for the markers grid: row 0 is the header, and row i+1 belongs to metadataPlots
        // entry i. Stays null when no metadata plots exist.
        Object [][] data = null;
        if (metadataPlots != null)
        {
            data = new Object[metadataPlots.size()+1][4];
            data[0] = new Component[]{new LCLabel(""), new LCLabel(languageManager.getCommonText("show")),
                                      new LCLabel(languageManager.getText("common.textcolor")), new LCLabel(languageManager.getText("common.bgcol"))};

            for (int i = 0; i < metadataPlots.size(); i++)
            {
                // Only plots that the properties know about get controls and a filled row.
                mpdp = cdp.findMetadataPlot((String)metadataPlots.get(i));
                if (mpdp != null)
                {
                    LCLabel label = new LCLabel(languageManager.getText("comp.chart.markers."+mpdp.plotName));
                    LCCheckBox checkBox = new LCCheckBox(null, mpdp.highlighted);
                    ColorPicker bgPicker = new ColorPicker(mpdp.barColor);
                    ColorPicker fgPicker = new ColorPicker(mpdp.textColor);

                    // The check box is keyed by the bare plot name, and the pickers by the name
                    // plus "bgcol" or "fgcol". applyProperties and updateControlStates build the
                    // same keys.
                    addComponent(mpdp.plotName, checkBox);
                    addComponent(mpdp.plotName+"bgcol", bgPicker);
                    addComponent(mpdp.plotName+"fgcol", fgPicker);

                    // Column order matches the header row: label, show box, text colour,
                    // background colour. Note that bgPicker holds barColor.
                    data[i+1] = new Object[]{label, checkBox, fgPicker, bgPicker};
                }
            }
        }

        // The "showhorgrid" box is bound to cdp.showAxes, and "showvergrid" below to
        // cdp.showValues.
        LCCheckBox lccbz = new LCCheckBox(languageManager.getText("comp.chart.shg"),
                                            cdp.showAxes);
        addComponent("showhorgrid", lccbz);

        lccbz = new LCCheckBox(languageManager.getText("comp.chart.svg"),
                                            cdp.showValues);
        addComponent("showvergrid", lccbz);

        cp = new ColorPicker();
        cp.setColor(cdp.borderColor);
        addComponent("gridcol", cp);

        LineStyleComboBox lsco = new LineStyleComboBox();
        lsco.setSelectedItem(cdp.gridStroke);
        addComponent("gridstyle", lsco);

        // The full-precision box reads and writes cdp.showLabels.
        lccbz = new LCCheckBox(languageManager.getText("common.showfullprec"), cdp.showLabels);
        addComponent("showfullprec", lccbz);

        lccb = new LCComboBox(new Object[]
        {
            languageManager.getText("comp.chart.defaultaddoption.0"),
            languageManager.getText("comp.chart.defaultaddoption.1"),
            languageManager.getText("comp.chart.defaultaddoption.2")
        });
        // The three-option selection index is kept in cdp.rotationAngle.
        lccb.setSelectedIndex(cdp.rotationAngle);
        addComponent("defaultaddoption", lccb);

        lccb = new LCComboBox(chartPanel.getSymbolPlotStyles());
        // The selected style index is kept in cdp.marginTop; the expression style below uses
        // cdp.marginLeft.
        lccb.setSelectedIndex(cdp.marginTop);
        addComponent("defaultsymbolplotstyle", lccb);

        lccb = new LCComboBox(chartPanel.getExpressionPlotStyles());
        lccb.setSelectedIndex(cdp.marginLeft);
        addComponent("defaultexpressionplotstyle", lccb);

        // The "usepc" box is bound to cdp.autoScale.
        LCCheckBox usePCBox = new LCCheckBox(languageManager.getText("comp.chart.pd.usepc"), cdp.autoScale);
        addComponent("usepc", usePCBox);

        // The two radio buttons start in opposite states, so exactly one is selected. Only
        // "showdescription" is read back, into showMarkers.
        ButtonGroup bg = new ButtonGroup();
        LCRadioButton rb = new LCRadioButton(languageManager.getText("comp.chart.shsym"), !cdp.showMarkers);
        bg.add(rb);
        addComponent("showsymbol", rb);

        rb = new LCRadioButton(languageManager.getText("comp.chart.shdes"), cdp.showMarkers);
        bg.add(rb);
        addComponent("showdescription", rb);

        // Layout starts here. Every getter below looks up a key registered above, so these rows
        // must follow the addComponent calls.
        gp.addLabelRow("color", new Component[]{new LCLabel(languageManager.getText("comp.chart.bc")), getColorPicker("bgcol")}, 0, 0, 1, 1, true);
        gp.addLabelRow("color", new Component[]{new LCLabel(languageManager.getText("comp.chart.ac")), getColorPicker("axiscol")}, 0, 1, 1, 1, true);
        gp.addLabelRow("color", new Component[]{new LCLabel(languageManager.getText("comp.chart.soc")), getColorPicker("selcol")}, 0, 2, 1, 1, true);
        gp.addLabelRow("color", new Component[]{new LCLabel(languageManager.getText("comp.chart.csc")), getColorPicker("sepcol")}, 0, 3, 1, 1, true);

        gp.addLabelRow("scale", new Component[]{new LCLabel(languageManager.getCommonText("font").concat(":")), getFontChooser("headerfont")}, 0, 0, 1, 1, true);
        gp.addLabelRow("scale", new Component[]{new LCLabel(languageManager.getText("comp.chart.tc")), getColorPicker("textcol")}, 0, 1, 1, 1, true);
        gp.addComponentRowAligned("scale", new Component[]{getComponent("showsymbol")}, 0, 2, 1, 1, 0);
        gp.addComponentRowAligned("scale", new Component[]{getComponent("showdescription")}, 0, 3, 1, 1, 0);

        // Row label is the localized text plus " ", the 1-based index and ":"; for example, i = 0
        // gives "<text> 1:".
        for (int i = 0; i < 8; i++)
        {
            String s = languageManager.getText("comp.chart.pc0").concat(" ");
            s = s.concat(String.valueOf(i + 1));
            s = s.concat(":");
            gp.addLabelRow("plot", new Component[]{new LCLabel(s), plotCols[i]}, 0, i, 1, 1, true);
        }
        gp.removeLabelList("plot");
        gp.addLabelRow("plot", new Component[]{new LCLabel(languageManager.getText("comp.chart.fcc").concat(":")), getColorPicker("fillcol")}, 1, 0, 1, 1, true);
        gp.addLabelRow("plot", new Component[]{new LCLabel(languageManager.getText("comp.chart.hcc").concat(":")), getColorPicker("hollcol")}, 1, 1, 1, 1, true);
        gp.addLabelRow("plot", new Component[]{new LCLabel(languageManager.getText("comp.chart.fco").concat(":")), getColorPicker("filloutcol")}, 1, 2, 1, 1, true);
        gp.addLabelRow("plot", new Component[]{new LCLabel(languageManager.getText("comp.chart.hco").concat(":")), getColorPicker("holloutcol")}, 1, 3, 1, 1, true);
        gp.addLabelRow("plot", new Component[]{new LCLabel(languageManager.getText("comp.chart.ttc")), getColorPicker("ticktradecol")}, 1, 4, 1, 1, true);
        gp.addLabelRow("plot", new Component[]{new LCLabel(languageManager.getText("comp.chart.tbc")), getColorPicker("tickbidcol")}, 1, 5, 1, 1, true);
        gp.addLabelRow("plot", new Component[]{new LCLabel(languageManager.getText("comp.chart.tac")), getColorPicker("tickaskcol")}, 1, 6, 1, 1, true);

        // Labels for the data view rows. All but the type label are made the same size so their
        // controls line up.
        LCLabel type = new LCLabel(languageManager.getText("common.type").concat(":"));
        LCLabel bgc = new LCLabel(languageManager.getText("common.bgcol").concat(":"));
        LCLabel ts = new LCLabel(languageManager.getText("common.titlescolor").concat(":"));
        LCLabel bc = new LCLabel(languageManager.getText("common.bordercolor").concat(":"));
        LCLabel ch = new LCLabel(languageManager.getText("comp.chart.cc"));
        GuiUtil.alignComponents(new Component[]{bgc, ts, bc, ch});

        gp.addComponentRowAligned("data", new Component[]{new LCLabel(languageManager.getCommonText("font").concat(":")), getFontChooser("dataviewfont")}, 0, 0, 1, 1, 0);
        gp.addComponentRowAligned("data", new Component[]{type, getComponent("dvtype"), getComponent("dvtitles")}, 0, 1, 1, 1, 0);
        gp.addComponentRowAligned("data", new Component[]{bgc, getColorPicker("dvbg"), new LCLabel(", ".concat(languageManager.getText("common.transparency").concat(":"))), getSpinner("dvtran")}, 0, 2, 1, 1, 0);
        gp.addComponentRowAligned("data", new Component[]{ts, getColorPicker("dvfg")}, 0, 3, 1, 1, 0);
        gp.addComponentRowAligned("data", new Component[]{bc, getColorPicker("dvborder")}, 0, 4, 1, 1, 0);
        gp.addComponentRowAligned("data", new Component[]{ch, getColorPicker("crosscol")}, 0, 5, 1, 1, 0);

        gp.addLabelRow("scalemarkers", new Component[]{new LCLabel(languageManager.getText("comp.chart.syvm")), lcar}, 0, 0, 1, 1, true);
        gp.addLabelRow("scalemarkers", new Component[]{new LCLabel(languageManager.getText("comp.chart.stvm")), lcar1}, 0, 1, 1, 1, true);

        //markers
        if (data != null)
        {
            // Seeded from cdp.showLegend, which is written back from this box.
            LCCheckBox shoc = new LCCheckBox(languageManager.getText("comp.chart.markers.showonoverlays"), cdp.showLegend);
            gp.addGrid("markers", data, 0, 0, 1, 1, 0);
            gp.addComponentRowAligned("markers", new Component[]{shoc}, 0, 1, 1, 1, 0);
            addComponent("showonoverlays", shoc);
        }

        LCLabel gc = new LCLabel(languageManager.getCommonText("gridcol").concat(":"));
        LCLabel gs = new LCLabel(languageManager.getText("comp.chart.gs"));
        GuiUtil.alignComponents(new Component[]{gc, gs});

        gp.addComponentRowAligned("grid", new Component[]{getComponent("showhorgrid")}, 0, 0, 1, 1, 0);
        gp.addComponentRowAligned("grid", new Component[]{getComponent("showvergrid")}, 0, 1, 1, 1, 0);
        gp.addComponentRowAligned("grid", new Component[]{gc, getColorPicker("gridcol")}, 0, 2, 1, 1, 0);
        gp.addComponentRowAligned("grid", new Component[]{gs, getComponent("gridstyle")}, 0, 3, 1, 1, 0);

        gp.addComponentRowAligned("format", new Component[]{getComponent("showfullprec")}, 0, 0, 1, 1, 0);

        // Gives both plot-style combos the larger of their preferred widths and heights, so they
        // line up. For example, widths of 120 and 150 both become 150.
        lccb = (LCComboBox)getComponent("defaultsymbolplotstyle");
        LCComboBox lccb1 = (LCComboBox)getComponent("defaultexpressionplotstyle");
        int width = (int)Math.max(lccb.getPreferredSize().getWidth(), lccb1.getPreferredSize().getWidth());
        int height = (int)Math.max(lccb.getPreferredSize().getHeight(), lccb1.getPreferredSize().getHeight());
        lccb.setPreferredSize(new Dimension(width, height));
        lccb1.setPreferredSize(new Dimension(width, height));
        gp.addLabelRow("defaults", new Component[]{new LCLabel(languageManager.getText("comp.chart.defaultsymbolplotstyle")), getComponent("defaultsymbolplotstyle")}, 0, 0, 1, 1, true);
        gp.addLabelRow("defaults", new Component[]{new LCLabel(languageManager.getText("comp.chart.defaultexpressionplotstyle")), getComponent("defaultexpressionplotstyle")}, 0, 1, 1, 1, true);
        gp.addLabelRow("defaults", new Component[]{new LCLabel(languageManager.getText("comp.chart.defaultaddoption")), getComponent("defaultaddoption")}, 0, 2, 1, 1, true);
        gp.addComponentRowAligned("defaults", new Component[]{getCheckBox("usepc")}, 0, 3, 1, 1, 0);

        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());
        contentPane.add(gp, BorderLayout.CENTER);

        // OK and Cancel come from the overridable factory methods, so the OK button here is the
        // multi-option button defined below.
        JPanel buttonbar = new LCPanel(new FlowLayout(FlowLayout.CENTER, 3, 4));
        buttonbar.add(createOkButton());
        buttonbar.add(createCancelButton());
        contentPane.add(buttonbar, BorderLayout.SOUTH);

        // One listener re-evaluates all enable rules whenever any watched control changes.
        ActionListener al = new ActionListener()
        {
            public final void actionPerformed(ActionEvent e)
            {
                updateControlStates();
            }
        };

        ((LCComboBox)getComponent("dvtype")).addActionListener(al);
        ((LCCheckBox)getComponent("showhorgrid")).addActionListener(al);
        ((LCCheckBox)getComponent("showvergrid")).addActionListener(al);
        // Each metadata plot's show box also triggers the update, so its pickers follow its state.
        if (metadataPlots != null)
            for (Iterator i = metadataPlots.iterator(); i.hasNext(); )
                ((LCCheckBox)getComponent((String)i.next())).addActionListener(al);

        // Sets enable states to match the initial values before the dialog is sized and shown.
        updateControlStates();
        pack();
    }

    /**
     * Returns an OK button with a drop-down of two choices. Clicking the button itself applies
     * without touching existing objects, and the "apply to existing objects" choice passes true to
     * applyProperties. The two inner classes carry no state; they serve as menu entries whose
     * toString gives the label and whose type is tested with instanceof.
     */
    @Override
    protected final JButton createOkButton()
    {
        return new LCMultiButton("OK", 60, 20)
        {
            @Override
            public final void init()
            {
                applyProperties(false);
            }

            @Override
            public final Collection getAdditionalOptions()
            {
                Collection c = new ArrayList();

                c.add(new OkWithoutApplyingToExistingObjects());
                c.add(new OkAndApplyToExistingObjects());

                return c;
            }

            @Override
            public final void onOptionSelected(Object o)
            {
                applyProperties((o instanceof OkAndApplyToExistingObjects));
            }

            // Marker class for the choice that passes changeExisting = true.
            final class OkAndApplyToExistingObjects
            {
                @Override
                public final String toString()
                {
                    return languageManager.getText("comp.chart.okcolexsym");
                }
            }

            // Marker class for the plain OK choice, which behaves like clicking the button.
            final class OkWithoutApplyingToExistingObjects
            {
                @Override
                public final String toString()
                {
                    return languageManager.getText("common.ok");
                }
            }
        };
    }

    /**
     * Collects every control value into the object returned by clone() of the panel's properties,
     * then hands it to chartPanel.applyProperties with changeExisting and hides the dialog.
     */
    private void applyProperties(boolean changeExisting)
    {
        ChartDisplayProperties cdp = (ChartDisplayProperties)chartPanel.getProperties().clone();
        cdp.backgroundColor = getColorPicker("bgcol").getColor();
        cdp.highlightColor = getColorPicker("selcol").getColor();
        cdp.axisColor = getColorPicker("axiscol").getColor();
        cdp.gridColor = getColorPicker("sepcol").getColor();
        cdp.font = getFontChooser("headerfont").getFontValue();
        cdp.foregroundColor = getColorPicker("textcol").getColor();

        // The eight plot colours are passed in picker order 0 to 7, matching the order in which
        // the constructor seeded them from plotColors.
        cdp.setPlotColorList(
                getColorPicker("plotcol0").getColor(),
                getColorPicker("plotcol1").getColor(),
                getColorPicker("plotcol2").getColor(),
                getColorPicker("plotcol3").getColor(),
                getColorPicker("plotcol4").getColor(),
                getColorPicker("plotcol5").getColor(),
                getColorPicker("plotcol6").getColor(),
                getColorPicker("plotcol7").getColor()
                );

        cdp.tickColor = getColorPicker("ticktradecol").getColor();
        cdp.crosshairColor = getColorPicker("tickbidcol").getColor();
        cdp.selectionColor = getColorPicker("tickaskcol").getColor();
        cdp.negativeColor = getColorPicker("fillcol").getColor();
        cdp.positiveColor = getColorPicker("hollcol").getColor();
        cdp.decreaseColor = getColorPicker("filloutcol").getColor();
        cdp.increaseColor = getColorPicker("holloutcol").getColor();
        cdp.labelFont = getFontChooser("dataviewfont").getFontValue();
        cdp.labelColor = getColorPicker("crosscol").getColor();

        // The data view settings are set directly on the panel's DataView, not on the cloned
        // properties, so they change before chartPanel.applyProperties runs.
        DataView dataView = chartPanel.getDataView();
        dataView.setBg(getColorPicker("dvbg").getColor());
        dataView.setFg(getColorPicker("dvfg").getColor());
        dataView.setBorderColor(getColorPicker("dvborder").getColor());
        // Converts the opacity percentage back to transparency; for example, 75 gives 1 - 0.75 =
        // 0.25. The Integer cast matches the int-valued spinner model.
        dataView.setTransparency(1f - ((Integer)getSpinner("dvtran").getValue()).intValue() / 100f);
        dataView.setLineMode(getComboBox("dvtype").getSelectedIndex() == 1); //0 - box, 1 - line
        dataView.setUseTitles(getBooleanValue("dvtitles"));

        cdp.showAxes = getBooleanValue("showhorgrid");
        cdp.showValues = getBooleanValue("showvergrid");
        cdp.borderColor = getColorPicker("gridcol").getColor();
        cdp.gridStroke = (LCLineStroke)getComboBox("gridstyle").getSelectedItem();
        cdp.showLabels  = getBooleanValue("showfullprec");
        cdp.lineWidth = getComboBox("symbolvaluecombo").getSelectedIndex();
        cdp.pointWidth = getComboBox("studyvaluecombo").getSelectedIndex();
        cdp.rotationAngle = getComboBox("defaultaddoption").getSelectedIndex();
        cdp.marginTop = getComboBox("defaultsymbolplotstyle").getSelectedIndex();
        cdp.marginLeft = getComboBox("defaultexpressionplotstyle").getSelectedIndex();
        cdp.autoScale = getCheckBox("usepc").isSelected();
        // The description radio maps to showMarkers = true, and the symbol radio to false.
        cdp.showMarkers = getBooleanValue("showdescription");

        ChartDisplayProperties.MetadataPlotDisplayProperties mpdp;
        // Per-plot values are read through the same name-based keys the constructor registered,
        // and only for plots the clone still finds.
        if (metadataPlots != null)
        {
            for (Iterator i = metadataPlots.iterator(); i.hasNext(); )
            {
                String name = (String)i.next();
                mpdp = cdp.findMetadataPlot(name);
                if (mpdp != null)
                {
                    mpdp.barColor = getColorPicker(name+"bgcol").getColor();
                    mpdp.textColor = getColorPicker(name+"fgcol").getColor();
                    mpdp.highlighted = getCheckBox(name).isSelected();
                }
            }
            // Without metadata plots, showLegend keeps the value that came with the clone.
            cdp.showLegend = getBooleanValue("showonoverlays");
        }

        chartPanel.applyProperties(cdp, changeExisting);
        setVisible(false);
    }

    /**
     * Confirming through the base dialog acts like the plain OK button.
     */
    @Override
    protected final void onConfirm()
    {
        applyProperties(false);
    }

    /**
     * Centres the dialog over the visible window that holds the chart's real panel, then shows it.
     */
    public final void showDialog()
    {
        GuiUtil.centerComponentOn(this, GuiUtil.getVisibleAncestorWindow(chartPanel.getRealPanel()));
        setVisible(true);
    }

    /**
     * Applies three enable rules. In line mode the titles box is disabled. Grid colour and style
     * are enabled only when either grid box is checked. Each metadata plot's two pickers are
     * enabled only when its show box is checked.
     */
    private void updateControlStates()
    {
        boolean b = getComboBox("dvtype").getSelectedIndex() == 1; //line mode
        getComponent("dvtitles").setEnabled(!b);

        // For example, with both grid boxes cleared, the grid colour picker and style combo are
        // disabled and keep their last values.
        b = getBooleanValue("showhorgrid") || getBooleanValue("showvergrid");
        getComponent("gridcol").setEnabled(b);
        getComponent("gridstyle").setEnabled(b);

        if (metadataPlots != null)
        {
            for (Iterator i = metadataPlots.iterator(); i.hasNext(); )
            {
                String name = (String)i.next();
                b = getBooleanValue(name);
                getComponent(name+"bgcol").setEnabled(b);
                getComponent(name+"fgcol").setEnabled(b);
            }
        }
    }
}
