/*
 * Edits a NewsTicker's NewsTickerProperties in a dialog whose panels are "text" and "colors"
 * (grouped together), "scrolling", "story" and "format". The constructor copies each property into
 * a widget and lays the widgets out by panel name. onConfirm writes every widget value back into
 * the same properties object. It then clears the cached formatter, rebuilds the field list, hides
 * the dialog and refreshes the ticker. spacing, borderColor and borderBackground have no widget
 * and are left as they are.
 */
package com.lanvofen.livecharts.ticker.news;

import com.lanvofen.livecharts.common.ColorPicker;
import com.lanvofen.livecharts.common.FontChooser;
import com.lanvofen.livecharts.common.LCCheckBox;
import com.lanvofen.livecharts.common.LCComboBox;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.LCPanel;
import com.lanvofen.livecharts.common.LCSlider;
import com.lanvofen.livecharts.dialogs.CommonDialog;
import com.lanvofen.livecharts.dialogs.GridPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public final class NewsTickerPropertiesDialog extends CommonDialog
{
    /**
     * Source of the properties when the dialog is built, and again when it is confirmed; refresh
     * is called on it after the values are stored.
     */
    private NewsTicker ticker;

    private ColorPicker backgroundPicker;

    /**
     * Enabled only while gradientCheck is ticked, both at start and through the listener below.
     */
    ColorPicker gradientPicker;

    LCCheckBox gradientCheck;

    private FontChooser unvisitedFontChooser;

    private ColorPicker unvisitedColorPicker;

    private FontChooser visitedFontChooser;

    private ColorPicker visitedColorPicker;

    private LCSlider speedSlider;

    private ColorPicker separatorPicker;

    private LCComboBox dateFormatBox;

    private LCCheckBox showDateCheck;

    private LCComboBox timeFormatBox;

    private LCCheckBox showTimeCheck;

    private FontChooser headlineFontChooser;

    private ColorPicker headlineBackgroundPicker;

    private ColorPicker headlineColorPicker;

    private FontChooser textFontChooser;

    private ColorPicker textBackgroundPicker;

    private ColorPicker textColorPicker;

    private LCCheckBox reuseCheck;

    /**
     * Opens with no named tab selected.
     */
    public NewsTickerPropertiesDialog(final NewsTicker ticker)
    {
        this(ticker, null);
    }

    /**
     * When currentTabName is non-null, the GridPanel gets false as its second argument and that
     * card is shown just before packing.
     */
    public NewsTickerPropertiesDialog(final NewsTicker ticker, final String currentTabName)
    {
        super(Messages.getMessage("comp.newsticker.ntdp.title"));

        this.ticker = ticker;
        final NewsTickerProperties ntp = ticker.getNewsTickerProperties();

        // GENERAL TAB
        final GridPanel mainPanel = new GridPanel(1, currentTabName == null);
        mainPanel.setBorder(new EmptyBorder(2, 2, 2, 2));
        // These group and panel names are the keys that the addRow calls below use, so they must
        // match exactly. "text" and "colors" sit inside the "textandcolors" group, and the other
        // three panels stack beneath it.
        mainPanel.addGroup("textandcolors", Messages.getLabel("txtandcolors"),
                0, 0, 1, 1);
        mainPanel.addSubPanel("textandcolors", "text", null, 0, 0, 1, 1);
        mainPanel.addSubPanel("textandcolors", "colors", Messages.getLabel("colors"),
                0, 1, 1, 1);

        mainPanel.addPanel("scrolling", Messages.getLabel("scrolling"), 0, 1, 1, 1);
        mainPanel.addPanel("story", Messages.getMessage("comp.newsticker.ntdp.story"),
                0, 2, 1, 1);
        mainPanel.addPanel("format", Messages.getLabel("formatting"), 0, 3, 1, 1);

        backgroundPicker = new ColorPicker(ntp.backgroundColor);
        gradientPicker = new ColorPicker(ntp.gradientColor);
        // Matches the checkbox's starting state, since the listener only reacts to later changes.
        gradientPicker.setEnabled(ntp.useGradient);

        gradientCheck = new LCCheckBox(Messages.getLabel("usegradient"),
                ntp.useGradient);
        gradientCheck.addChangeListener(new ChangeListener()
        {
            public final void stateChanged(ChangeEvent e)
            {
                // Reads the current selection on every change event, so the picker's enabled state
                // always follows the box.
                gradientPicker.setEnabled(gradientCheck.isSelected());
            }
        });

        // TEXT TAB
        unvisitedFontChooser = new FontChooser(ntp.unvisitedFont, true, true,
                FontChooser.fontSizes);
        unvisitedFontChooser.setWidth(250);
        unvisitedColorPicker = new ColorPicker(ntp.unvisitedColor);

        visitedFontChooser = new FontChooser(ntp.visitedFont, true, true,
                FontChooser.fontSizes);
        visitedFontChooser.setWidth(250);
        visitedColorPicker = new ColorPicker(ntp.visitedColor);

        // SCROLLING TAB
        speedSlider = new LCSlider(0, 10, 160, ntp.scrollSpeed);
        speedSlider.setPreferredSize(new Dimension(200, 18));
        // Tick settings go on the underlying JSlider, because onConfirm reads the value from that
        // same bar.
        JSlider slider = speedSlider.getSliderBar();
        slider.setMajorTickSpacing(30);
        slider.setMinorTickSpacing(10);
        // Snapping moves the thumb to the nearest minor tick, 10 units apart, so a stored speed is
        // normally one of those tick values.
        slider.setSnapToTicks(true);
        slider.setPaintTicks(true);
        slider.setPaintLabels(false);

        // COLORS TAB
        separatorPicker = new ColorPicker(ntp.separatorColor);

        // FORMAT TAB
        dateFormatBox = createDateFormatCombo(ntp.dateFormatPattern);
        showDateCheck = new LCCheckBox(Messages.getMessage("comp.newsticker.ntdp.showdate"),
                ntp.showDate);

        timeFormatBox = createTimeFormatCombo(ntp.timeFormatPattern);
        showTimeCheck = new LCCheckBox(Messages.getMessage("comp.newsticker.ntdp.showtime"),
                ntp.showTime);

        // STORY TAB
        headlineFontChooser = new FontChooser(ntp.headlineFont);
        headlineFontChooser.setWidth(240);
        // The story pickers are built empty and then given their starting colour through setColor.
        headlineBackgroundPicker = new ColorPicker();
        headlineBackgroundPicker.setColor(ntp.headlineBackground);
        headlineColorPicker = new ColorPicker();
        headlineColorPicker.setColor(ntp.headlineColor);

        textFontChooser = new FontChooser(ntp.textFont, false, false);
        textFontChooser.setWidth(140);
        textBackgroundPicker = new ColorPicker();
        textBackgroundPicker.setColor(ntp.textBackground);
        textColorPicker = new ColorPicker();
        textColorPicker.setColor(ntp.textColor);

        reuseCheck = new LCCheckBox(Messages.getMessage("comp.newsnews.reusesw"),
                ntp.reuseWindow);

        // Label text is the localized string plus a colon; the separator and speed labels add a
        // trailing space as well.
        final LCLabel backgroundLabel = new LCLabel(Messages.getLabel("background").concat(":"));
        final LCLabel sepLabel = new LCLabel(Messages.getMessage("comp.newsticker.ntdp.sepcolor").concat(": "));
        final LCLabel speedLabel = new LCLabel(Messages.getMessage("comp.newsticker.ntdp.speed").concat(": "));
        final LCLabel unvFontLabel = new LCLabel(Messages.getMessage("comp.newsticker.ntdp.unvfont").concat(":"));
        final LCLabel unvColorLabel = new LCLabel(Messages.getMessage("comp.newsticker.ntdp.unvcolor").concat(":"));
        final LCLabel vFontLabel = new LCLabel(Messages.getMessage("comp.newsticker.ntdp.vfont").concat(":"));
        final LCLabel vColorLabel = new LCLabel(Messages.getMessage("comp.newsticker.ntdp.vcolor").concat(":"));
        final LCLabel dformatLabel = new LCLabel(Messages.getLabel("dateformat").concat(":"));
        final LCLabel tformatLabel = new LCLabel(Messages.getLabel("timeformat").concat(":"));

        mainPanel.addRow("text", new Component[]{unvFontLabel, unvisitedFontChooser},
                0, 0, 1, 1, true);
        mainPanel.addRow("text", new Component[]{unvColorLabel, unvisitedColorPicker},
                0, 1, 1, 1, true);
        mainPanel.addRow("text", new Component[]{vFontLabel, visitedFontChooser},
                0, 2, 1, 1, true);
        mainPanel.addRow("text", new Component[]{vColorLabel, visitedColorPicker},
                0, 3, 1, 1, true);

        // Keeps the gradient checkbox and picker on the same row as the background picker, with a
        // blank label as a gap.
        mainPanel.addRow("colors", new Component[]{backgroundLabel,
                backgroundPicker, gradientCheck, new LCLabel("  "),
                gradientPicker}, 0, 0, 1, 1, true);
        mainPanel.addRow("colors", new Component[]{sepLabel, separatorPicker},
                0, 1, 1, 1, true);

        mainPanel.addRow("scrolling", new Component[]{speedLabel, speedSlider},
                0, 2, 1, 1, true);

        mainPanel.addRow("format", new Component[]{dformatLabel, dateFormatBox},
                0, 0, 1, 1, true);
        mainPanel.addRow("format", new Component[]{showDateCheck}, 1, 0, 1, 1, 2);
        mainPanel.addRow("format", new Component[]{tformatLabel, timeFormatBox},
                0, 1, 1, 1, true);
        mainPanel.addRow("format", new Component[]{showTimeCheck}, 1, 1, 1, 1, 2);

        mainPanel.addRow("story", new Component[]{new LCLabel(Messages.getMessage("comp.newsnews.hfont")),
                headlineFontChooser}, 0, 0, 1, 1, true);
        mainPanel.addRow("story", new Component[]{new LCLabel(Messages.getMessage("comp.newsnews.hcolor")),
                headlineColorPicker}, 0, 1, 1, 1, true);
        mainPanel.addRow("story", new Component[]{new LCLabel(Messages.getMessage("comp.newsnews.hbackgrnd")),
                headlineBackgroundPicker}, 0, 2, 1, 1, true);
        // A 5x5 spacer row separates the headline settings from the story text settings.
        mainPanel.addRow("story", new Component[]{Box.createRigidArea(new Dimension(5, 5))},
                0, 3, 2, 1);
        mainPanel.addRow("story", new Component[]{new LCLabel(Messages.getLabel("textfont").concat(":")),
                textFontChooser}, 0, 4, 1, 1, true);
        mainPanel.addRow("story", new Component[]{new LCLabel(Messages.getLabel("textcolor").concat(":")),
                textColorPicker}, 0, 5, 1, 1, true);
        mainPanel.addRow("story", new Component[]{new LCLabel(Messages.getLabel("textbackground").concat(":")),
                textBackgroundPicker}, 0, 6, 1, 1, true);
        mainPanel.addRow("story", new Component[]{reuseCheck}, 0, 7, 1, 1, true);

        Container content = getContentPane();
        content.setLayout(new BorderLayout());
        content.add(mainPanel, BorderLayout.CENTER);

        JPanel bottom = new LCPanel(new FlowLayout(FlowLayout.CENTER, 3, 4));
        bottom.add(createOkButton());
        bottom.add(createCancelButton());
        content.add(bottom, BorderLayout.SOUTH);

        // Done before pack so the requested card is the one showing when the dialog is sized.
        if (currentTabName != null)
        {
            mainPanel.getCardList().showCard(currentTabName);
        }
        // Sizes the window from the preferred sizes set above, such as the slider's 200x18.
        pack();
    }

    /**
     * Stores into the live properties object in place rather than into a copy, so the ticker sees
     * the new values on refresh.
     */
    @Override
    protected final void onConfirm()
    {
        NewsTickerProperties ntp = ticker.getNewsTickerProperties();
        ntp.backgroundColor = backgroundPicker.getColor();
        ntp.gradientColor = gradientPicker.getColor();
        ntp.useGradient = gradientCheck.isSelected();

        ntp.unvisitedFont = unvisitedFontChooser.getFontValue();
        ntp.unvisitedColor = unvisitedColorPicker.getColor();
        ntp.visitedFont = visitedFontChooser.getFontValue();
        ntp.visitedColor = visitedColorPicker.getColor();
        // Reads the raw JSlider value, which the snap setting keeps on tick marks.
        JSlider slider = speedSlider.getSliderBar();
        ntp.scrollSpeed = slider.getValue();

        ntp.separatorColor = separatorPicker.getColor();

        // The date pattern comes from getPairValue and the time pattern from getOptionValue,
        // matching the two helpers that built the combos.
        ntp.dateFormatPattern = getPairValue(dateFormatBox.getSelectedItem());
        ntp.timeFormatPattern = getOptionValue(timeFormatBox.getSelectedItem());
        // Drops the cached formatter so the next getDateTimeFormat call builds one from the new
        // patterns; otherwise the old formatter would stay in use.
        ntp.dateTimeFormat = null;
        // Both flags must be set before updateFields, because it reads them to size and fill the
        // fields array.
        ntp.showDate = showDateCheck.isSelected();
        ntp.showTime = showTimeCheck.isSelected();
        // rebuild the displayed field list
        ntp.updateFields();
        ntp.headlineFont = headlineFontChooser.getFontValue();
        ntp.headlineColor = headlineColorPicker.getColor();
        ntp.headlineBackground = headlineBackgroundPicker.getColor();

        ntp.textFont = textFontChooser.getFontValue();
        ntp.textColor = textColorPicker.getColor();
        ntp.textBackground = textBackgroundPicker.getColor();

        ntp.reuseWindow = reuseCheck.isSelected();

        // Hides the dialog first, then asks the ticker to redraw with the stored values.
        setVisible(false);
        ticker.refresh();
    }
}
