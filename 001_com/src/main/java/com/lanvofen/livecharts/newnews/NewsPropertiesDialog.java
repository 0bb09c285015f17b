/*
 * Builds a modal-style properties editor for a news pad and copies the edited values back into it
 * when confirmed. The constructor creates one control per setting and seeds each from the pad's
 * current NewsProperties. It lays the controls out in named subpanels of a GridPanel and registers
 * each control under a string key with addComponent. Later code finds the controls only through
 * those keys: onConfirm copies their values back, and updateEnabledStates plus the grid listener
 * switch dependent pickers on and off. Nothing is written to the pad until onConfirm runs, which
 * stores every field, hides the dialog and then calls newsPad.applyProperties().
 */
package com.lanvofen.livecharts.newnews;

import com.lanvofen.livecharts.common.ColorPicker;
import com.lanvofen.livecharts.common.FontChooser;
import com.lanvofen.livecharts.common.LCCheckBox;
import com.lanvofen.livecharts.common.LCComboBox;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.LCPanel;
import com.lanvofen.livecharts.dialogs.CommonDialog;
import com.lanvofen.livecharts.dialogs.GridPanel;
import com.lanvofen.livecharts.utils.GuiUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public final class NewsPropertiesDialog extends CommonDialog {
    /**
     * The pad is both the source of the initial values and the target that onConfirm writes to and
     * then asks to re-apply its properties.
     */
    NewsPad newsPad;

    public NewsPropertiesDialog(NewsPad newsPad) {
        this(newsPad, null);
    }

    /**
     * When defaultCard is null, the GridPanel opens on its own default card. Otherwise the card
     * with that name is selected just before pack(); the null check also feeds the second
     * GridPanel argument.
     */
    public NewsPropertiesDialog(NewsPad newsPad, String defaultCard) {
        setTitle(languageManager.getText("comp.newsnews.npdtitle"));
        this.newsPad = newsPad;

        // Read once to seed the controls; the edits live in the controls only, so this object is
        // not touched until onConfirm fetches the properties again.
        NewsProperties newsProps = newsPad.getNewsProperties();
        GridPanel card = new GridPanel(1, defaultCard == null);
        card.setBorder(new EmptyBorder(2, 2, 2, 2));

        // The "textandcolors" card holds three stacked subpanels, "text", "flash" and "hot", which
        // the addComponents calls below fill by name; "story", "grid" and "format" are separate
        // titled panels.
        card.addSubpanel("textandcolors", languageManager.getCommonText("txtandcolors"),
                              0, 0, 1, 1);
        card.addSubPanel("textandcolors", "text", null,
                              0, 0, 1, 1);
        card.addSubPanel("textandcolors", "flash", languageManager.getText("comp.newsnews.fnews"),
                              0, 1, 1, 1);
        card.addSubPanel("textandcolors", "hot", languageManager.getText("comp.newsnews.hotnews"),
                              0, 2, 1, 1);
        card.addTitledPanel("story", languageManager.getText("comp.newsnews.newsstory"),
                             0, 1, 1, 1);
        card.addTitledPanel("grid", languageManager.getCommonText("gridlines"),
                             0, 2, 1, 1);
        card.addTitledPanel("format", languageManager.getCommonText("formatting"),
                       0, 3, 1, 1);

        FontChooser fontChooser = new FontChooser(false, true);
        fontChooser.setFontValue(newsProps.font);

        ColorPicker bgColorPicker = new ColorPicker();
        bgColorPicker.setColor(newsProps.backgroundColor);

        LCCheckBox altBgOnBox = new LCCheckBox(languageManager.getText("common.alternate"),
                                        newsProps.useAlternateBackground);
        ColorPicker altBgColorPicker = new ColorPicker();
        altBgColorPicker.setColor(newsProps.alternateBackgroundColor);

        ColorPicker textColorPicker = new ColorPicker();
        textColorPicker.setColor(newsProps.foregroundColor);

        // The flash and hot groups reuse the same two label keys; they are told apart only by the
        // subpanel they are placed in.
        LCCheckBox flashOnBox = new LCCheckBox(languageManager.getText("comp.newsnews.hiflbg"),
                                        newsProps.highlightFlash);
        LCCheckBox flashTextOnBox = new LCCheckBox(languageManager.getText("comp.newsnews.hiflfg"),
                                        newsProps.highlightFlashText);

        ColorPicker flashBgColorPicker = new ColorPicker();
        flashBgColorPicker.setColor(newsProps.flashBackgroundColor);

        ColorPicker flashFgColorPicker = new ColorPicker();

        flashFgColorPicker.setColor(newsProps.flashForegroundColor);

        LCCheckBox hotOnBox = new LCCheckBox(languageManager.getText("comp.newsnews.hiflbg"),
                                      newsProps.highlightHot);
        LCCheckBox hotTextOnBox = new LCCheckBox(languageManager.getText("comp.newsnews.hiflfg"),
                                      newsProps.highlightHotText);
        ColorPicker hotBgColorPicker = new ColorPicker();
        hotBgColorPicker.setColor(newsProps.hotBackgroundColor);
        ColorPicker hotFgColorPicker = new ColorPicker();
        hotFgColorPicker.setColor(newsProps.hotForegroundColor);

        ColorPicker selectionInfoPicker = new ColorPicker();
        selectionInfoPicker.setColor(newsProps.selectionBackgroundColor);

        FontChooser headFontChooser = new FontChooser();
        headFontChooser.setFontValue(newsProps.headerFont);
        headFontChooser.setWidth(240);

        ColorPicker headBgColorPicker = new ColorPicker();
        headBgColorPicker.setColor(newsProps.headerBackgroundColor);

        ColorPicker headFgColorPicker = new ColorPicker();
        headFgColorPicker.setColor(newsProps.headerForegroundColor);

        FontChooser storyFontChooser = new FontChooser(newsProps.storyFont, false, false);
        storyFontChooser.setWidth(140);


        ColorPicker storyBgColorPicker = new ColorPicker();
        storyBgColorPicker.setColor(newsProps.storyBackgroundColor);

        ColorPicker storyFgColorPicker = new ColorPicker();
        storyFgColorPicker.setColor(newsProps.storyForegroundColor);

        // The grid color is only editable while at least one grid direction is shown
        final ChangeListener gridEnablerListener = new ChangeListener() {
            public final void stateChanged(ChangeEvent e) {
                // The null check covers change events that fire before the picker is registered
                // under "gridcolor" further down in the constructor.
                Component gridColorPicker = getComponent("gridcolor");
                if (gridColorPicker != null) {
                    // For example, horizontal off and vertical on leaves the picker enabled; only
                    // when both are off is it disabled.
                    gridColorPicker.setEnabled(getBooleanValue("showhgrid") || getBooleanValue("showvgrid"));
                }
            }
        };

        LCCheckBox hGridOnBox = new LCCheckBox(languageManager.getCommonText("shg"),
                                        newsProps.showHorizontalGrid);
        hGridOnBox.addChangeListener(gridEnablerListener);

        LCCheckBox vGridOnBox = new LCCheckBox(languageManager.getCommonText("svg"),
                                            newsProps.showVerticalGrid);
        vGridOnBox.addChangeListener(gridEnablerListener);

        ColorPicker gridColorPicker = new ColorPicker(newsProps.gridColor);

        // The combo boxes are pre-selected from the stored formats; onConfirm reads them back
        // through the "dateformat" and "timeformat" keys.
        LCComboBox dateFormatBox = createDateFormatCombo(newsProps.dateFormat);
        LCComboBox timeFormatBox = createTimeFormatCombo(newsProps.timeFormat);
        LCCheckBox fitToWidthBox = new LCCheckBox(languageManager.getText("comp.newsnews.fitnttoww"),
                                           newsProps.fitToWidth);

        LCCheckBox multiColumnBox = new LCCheckBox(languageManager.getCommonText("multicolumns"),
                                            newsProps.multiColumn);

        LCCheckBox showStoryInSeparateWindowBox = new LCCheckBox(languageManager.getText("comp.newsnews.snsinsw"),
                                                          newsProps.showStorySeparate);

        LCCheckBox reuseStoryWindowBox = new LCCheckBox(languageManager.getText("comp.newsnews.reusesw"),
                                                 newsProps.reuseStoryWindow);

        // The "text" subpanel holds the font, text colour, the two background colours with the
        // alternate toggle, and the selection background.
        card.addComponents("text",
               new Component[]{new LCLabel(languageManager.getCommonText("font").concat(":")),
                          fontChooser}
               , 0, 0, 2, 1, true);

        card.addComponents("text",
               new Component[]{new LCLabel(languageManager.getCommonText("textcolor").concat(":")),
                          textColorPicker}
               , 0, 1, 1, 1, true);

        card.addComponents("text", new Component[]{new LCLabel(languageManager.getCommonText("background").concat(" #1:")),
                      bgColorPicker}, 0, 2, 1, 1, true);

        card.addComponents("text", new Component[]{new LCLabel(languageManager.getCommonText("background").concat(" #2:")),
                      altBgColorPicker}, 0, 3, 1, 1, true);

        card.addComponents("text", new Component[]{altBgOnBox}, 1, 3, 1, 1, true);

        card.addComponents("text", new Component[]{new LCLabel(languageManager.getText("common.selectionbg").concat(":")),
                      selectionInfoPicker}, 0, 4, 1, 1, true);

        // Giving the two check boxes the same preferred width keeps the colour pickers on the two
        // rows after them aligned; the hot pair gets the same treatment below.
        GuiUtil.matchPreferredWidths(new Component[]{flashTextOnBox, flashOnBox});

        card.addComponents("flash", new Component[]{flashTextOnBox, flashFgColorPicker}, 0, 0, 1, 1, 0);

        card.addComponents("flash", new Component[]{flashOnBox, flashBgColorPicker}, 0, 1, 1, 1, 0);

        GuiUtil.matchPreferredWidths(new Component[]{hotTextOnBox, hotOnBox});

        card.addFlowRow("hot", new Component[]{hotTextOnBox, hotFgColorPicker}, 0, 0, 1, 1, 0, true);

        card.addFlowRow("hot", new Component[]{hotOnBox, hotBgColorPicker}, 0, 1, 1, 1, 0, true);

        card.addComponents("story",
               new Component[]{new LCLabel(languageManager.getText("comp.newsnews.hfont")),
                          headFontChooser}
               , 0, 0, 1, 1, true);

        card.addComponents("story",
               new Component[]{new LCLabel(languageManager.getText("comp.newsnews.hcolor")),
                          headFgColorPicker}
               , 0, 1, 1, 1, true);

        card.addComponents("story",
               new Component[]{new LCLabel(languageManager.getText("comp.newsnews.hbackgrnd")),
                          headBgColorPicker}
               , 0, 2, 1, 1, true);

        // The 5x5 rigid area only adds a gap between the header settings and the story body
        // settings.
        card.addComponents("story",
               new Component[]{Box.createRigidArea(new Dimension(5, 5))}
               , 0, 3, 2, 1, false);

        card.addComponents("story",
               new Component[]{new LCLabel(languageManager.getCommonText("textfont").concat(":")),
                          storyFontChooser}
               , 0, 4, 1, 1, true);

        card.addComponents("story",
               new Component[]{new LCLabel(languageManager.getCommonText("textcolor").concat(":")),
                          storyFgColorPicker}
               , 0, 5, 1, 1, true);

        card.addComponents("story",
               new Component[]{new LCLabel(languageManager.getCommonText("textbackground").concat(":")),
                          storyBgColorPicker}
               , 0, 6, 1, 1, true);

        // A second spacer separates the story text colours from the two window options that
        // follow.
        card.addComponents("story",
               new Component[]{Box.createRigidArea(new Dimension(5, 5))}
               , 0, 7, 2, 1, 0);


        card.addComponents("story", new Component[]{showStoryInSeparateWindowBox}, 0, 8, 2, 1, 0);

        // The reuse option only matters while the separate-window option is on;
        // updateEnabledStates disables it otherwise.
        card.addComponents("story", new Component[]{reuseStoryWindowBox}, 0, 9, 2, 1, 0);

        card.addComponents("grid", new Component[]{hGridOnBox}, 0, 0, 1, 1, 0);

        card.addComponents("grid", new Component[]{vGridOnBox}, 0, 1, 1, 1, 0);

        card.addComponents("grid",
               new Component[]{new LCLabel(languageManager.getCommonText("color").concat(":")),
                          gridColorPicker}
               , 0, 2, 1, 1, 0);

        card.addFlowRow("format",
               new Component[]{new LCLabel(languageManager.getCommonText("dateformat").concat(":")),
                          dateFormatBox}
               , 0, 0, 1, 1, 0, true);

        card.addFlowRow("format",
               new Component[]{new LCLabel(languageManager.getCommonText("timeformat").concat(":")),
                          timeFormatBox}
               , 0, 1, 1, 1, 0, true);

        card.addComponents("format", new Component[]{fitToWidthBox}, 0, 2, 2, 1, 0);
        card.addComponents("format", new Component[]{multiColumnBox}, 0, 3, 2, 1, 0);

        // These keys are the only link to the controls after the constructor returns: onConfirm,
        // updateEnabledStates and the grid listener look them up by the same strings, so renaming
        // a key here without changing those uses breaks the lookup.
        addComponent("font", fontChooser);
        addComponent("bg", bgColorPicker);
        addComponent("bg2", altBgColorPicker);
        addComponent("altbg", altBgOnBox);
        addComponent("fg", textColorPicker);
        addComponent("highlightflash", flashOnBox);
        addComponent("highlightflashtext", flashTextOnBox);
        addComponent("flashbg", flashBgColorPicker);
        addComponent("flashfg", flashFgColorPicker);
        addComponent("highlighthot", hotOnBox);
        addComponent("highlighthottext", hotTextOnBox);
        addComponent("hotbg", hotBgColorPicker);
        addComponent("hotfg", hotFgColorPicker);
        addComponent("selbg", selectionInfoPicker);

        addComponent("headfont", headFontChooser);
        addComponent("headbg", headBgColorPicker);
        addComponent("headfg", headFgColorPicker);

        addComponent("storyfont", storyFontChooser);
        addComponent("storybg", storyBgColorPicker);
        addComponent("storyfg", storyFgColorPicker);
        addComponent("showstoryseparate", showStoryInSeparateWindowBox);
        addComponent("reusestorywindow", reuseStoryWindowBox);

        addComponent("showhgrid", hGridOnBox);
        addComponent("showvgrid", vGridOnBox);
        addComponent("gridcolor", gridColorPicker);

        addComponent("dateformat", dateFormatBox);
        addComponent("timeformat", timeFormatBox);
        addComponent("fittowidth", fitToWidthBox);

        addComponent("multicolumn", multiColumnBox);

        // The card panel fills the centre of the dialog and the OK/Cancel row sits along the
        // bottom edge.
        Container container = getContentPane();
        container.setLayout(new BorderLayout());
        container.add(card, BorderLayout.CENTER);

        JPanel panel = new LCPanel(new FlowLayout(FlowLayout.CENTER, 3, 4));
        panel.add(createOkButton());
        panel.add(createCancelButton());
        container.add(panel, BorderLayout.SOUTH);

        // This selection happens after every component is added and before pack(), so the dialog
        // opens on the requested card.
        if (defaultCard != null) {
            card.getCardList().selectCard(defaultCard);
        }

        pack();

        // The enabled-state listeners are attached only after every key is registered, because
        // updateEnabledStates calls setEnabled on getComponent results for six keys.
        ActionListener enabledStateListener = new ActionListener() {
            public final void actionPerformed(ActionEvent e) {
                updateEnabledStates();
            }
        };

        altBgOnBox.addActionListener(enabledStateListener);
        flashOnBox.addActionListener(enabledStateListener);
        flashTextOnBox.addActionListener(enabledStateListener);
        hotOnBox.addActionListener(enabledStateListener);
        hotTextOnBox.addActionListener(enabledStateListener);
        showStoryInSeparateWindowBox.addActionListener(enabledStateListener);

        // Syncs the dependent pickers with the initial check box states; for example, with
        // useAlternateBackground false, the "bg2" picker starts disabled.
        updateEnabledStates();
    }


    @Override
    protected final void onConfirm() {
        // Fetches the pad's properties again and overwrites every field with the control read
        // through its key; each key must match the one used in the constructor.
        NewsProperties newsProperties = newsPad.getNewsProperties();
        newsProperties.font = getFontChooser("font").getFontValue();

        newsProperties.foregroundColor = getColorPicker("fg").getColor();
        newsProperties.backgroundColor = getColorPicker("bg").getColor();
        newsProperties.alternateBackgroundColor = getColorPicker("bg2").getColor();
        newsProperties.useAlternateBackground = getBooleanValue("altbg");
        newsProperties.highlightFlash = getBooleanValue("highlightflash");
        newsProperties.highlightFlashText = getBooleanValue("highlightflashtext");
        newsProperties.flashForegroundColor = getColorPicker("flashfg").getColor();
        newsProperties.flashBackgroundColor = getColorPicker("flashbg").getColor();
        newsProperties.highlightHot = getBooleanValue("highlighthot");
        newsProperties.highlightHotText = getBooleanValue("highlighthottext");
        newsProperties.hotForegroundColor = getColorPicker("hotfg").getColor();
        newsProperties.hotBackgroundColor = getColorPicker("hotbg").getColor();
        newsProperties.selectionBackgroundColor = getColorPicker("selbg").getColor();

        newsProperties.headerFont = getFontChooser("headfont").getFontValue();
        newsProperties.headerForegroundColor = getColorPicker("headfg").getColor();
        newsProperties.headerBackgroundColor = getColorPicker("headbg").getColor();
        newsProperties.storyFont = getFontChooser("storyfont").getFontValue();
        newsProperties.storyForegroundColor = getColorPicker("storyfg").getColor();
        newsProperties.storyBackgroundColor = getColorPicker("storybg").getColor();
        newsProperties.showHorizontalGrid = getBooleanValue("showhgrid");
        newsProperties.showVerticalGrid = getBooleanValue("showvgrid");
        newsProperties.gridColor = getColorPicker("gridcolor").getColor();
        newsProperties.showStorySeparate = getBooleanValue("showstoryseparate");
        newsProperties.reuseStoryWindow = getBooleanValue("reusestorywindow");
        newsProperties.fitToWidth = getBooleanValue("fittowidth");

        // The multi-column choice goes through a setter on the pad instead of into a
        // NewsProperties field.
        newsPad.setMultiColumnView(getBooleanValue("multicolumn"));

        // Date and time formats are pulled from their combo values by different helpers,
        // getPairValue and getOptionValue.
        newsProperties.dateFormat = getPairValue(getComponentValue("dateformat"));
        newsProperties.timeFormat = getOptionValue(getComponentValue("timeformat"));
        // The combined date-time format is cleared on every confirm, so it does not keep a value
        // set before these date and time choices.
        newsProperties.dateTimeFormat = null;

        // The dialog is hidden before the pad re-applies its properties, so the apply step runs
        // with the dialog already closed.
        setVisible(false);
        newsPad.applyProperties();
    }

    /**
     * Each dependent picker follows its own check box: bg2 follows altbg, flashfg and flashbg
     * follow the two flash boxes, hotfg and hotbg follow the two hot boxes, and reusestorywindow
     * follows showstoryseparate. The grid colour is handled by the change listener instead.
     */
    void updateEnabledStates() {
        boolean altBgOn = getBooleanValue("altbg");
        boolean flashTextOn = getBooleanValue("highlightflashtext");
        boolean flashOn = getBooleanValue("highlightflash");
        boolean hotTextOn = getBooleanValue("highlighthottext");
        boolean hotOn = getBooleanValue("highlighthot");
        boolean showStorySep = getBooleanValue("showstoryseparate");

        getComponent("bg2").setEnabled(altBgOn);
        getComponent("flashfg").setEnabled(flashTextOn);
        getComponent("flashbg").setEnabled(flashOn);
        getComponent("hotfg").setEnabled(hotTextOn);
        getComponent("hotbg").setEnabled(hotOn);
        getComponent("reusestorywindow").setEnabled(showStorySep);
    }
}
