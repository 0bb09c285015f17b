/*
 * Lets the user edit the trade ticket panel's two fonts and eight colors in a single grid
 * subpanel, then writes them back. The constructor seeds each FontChooser and ColorPicker from the
 * panel's BamlTradeTicketProperties and lays them out one per row with OK and Cancel buttons.
 * onConfirm copies every picker's value into that same properties object, hides the dialog, and
 * has the panel apply the new look. The pairing between each picker and its property field is set
 * both in the constructor and in onConfirm, so the two lists must be changed together.
 */
package com.lanvofen.livecharts.cobrand.baml.trade;

import com.lanvofen.livecharts.common.ColorPicker;
import com.lanvofen.livecharts.common.FontChooser;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.LCPanel;
import com.lanvofen.livecharts.dialogs.CommonDialog;
import com.lanvofen.livecharts.dialogs.GridPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;

import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public final class BamlTradeTicketPropertiesDialog extends CommonDialog
{
    /**
     * Panel whose properties object is both the source of the initial values and the target of
     * onConfirm; package-private, so same-package code can reach it.
     */
    BamlTradeTicketPanel ticketPanel;

    private FontChooser accountFont;
    private FontChooser quoteFont;

    private ColorPicker accountBackground;
    private ColorPicker quoteBackground;
    private ColorPicker accountLabelColor;
    private ColorPicker accountValueColor;
    private ColorPicker quoteLabelColor;
    private ColorPicker quoteValueColor;
    private ColorPicker quotePositiveColor;
    private ColorPicker quoteNegativeColor;


    public BamlTradeTicketPropertiesDialog(BamlTradeTicketPanel pbamlTradeTicketPanel)
    {
        super();

        ticketPanel = pbamlTradeTicketPanel;

        setTitle(Messages2.getText("comp.baml.trade.dispprops"));

        // Only read here, so nothing in this class changes the properties until onConfirm runs.
        BamlTradeTicketProperties bamlTradeTicketProperties = ticketPanel.getBamlTradeTicketProperties();

        GridPanel dialogContainer = new GridPanel(1);
        dialogContainer.setBorder(new EmptyBorder(2, 2, 2, 2));

        // Every later row is added under this same "textandcolors" key, in column 0, at rows 0
        // through 11.
        dialogContainer.addSubpanel("textandcolors", Messages2.getDialogText("txtandcolors"), 0, 0, 1, 1);

        accountFont = new FontChooser(bamlTradeTicketProperties.labelFont);
        quoteFont = new FontChooser(bamlTradeTicketProperties.valueFont);

        // The pickers map to fields whose names differ from their own, for example
        // accountBackground edits darkTextColor and quoteValueColor edits backgroundColor;
        // onConfirm writes to the same fields in the same pairing.
        accountBackground = new ColorPicker(bamlTradeTicketProperties.darkTextColor);
        quoteBackground = new ColorPicker(bamlTradeTicketProperties.borderColor);
        accountLabelColor = new ColorPicker(bamlTradeTicketProperties.disabledColor);
        accountValueColor = new ColorPicker(bamlTradeTicketProperties.whiteColor);
        quoteLabelColor = new ColorPicker(bamlTradeTicketProperties.separatorColor);
        quoteValueColor = new ColorPicker(bamlTradeTicketProperties.backgroundColor);
        quotePositiveColor = new ColorPicker(bamlTradeTicketProperties.buyColor);
        quoteNegativeColor = new ColorPicker(bamlTradeTicketProperties.sellColor);

        dialogContainer.addLabelRow("textandcolors",
                                    new Component[]{new LCLabel(Messages2.getText("comp.baml.trade.accfont").concat(":")),
                                                    accountFont}, 0, 0, 1, 1, true);
        dialogContainer.addLabelRow("textandcolors",
                                    new Component[]{new LCLabel(Messages2.getText("comp.baml.trade.quotefont").concat(":")),
                                                    quoteFont}, 0, 1, 1, 1, true);


        // A 1x5 rigid area fills row 2, and another fills row 5, to put a small vertical gap
        // between the font rows, the two background rows and the text color rows.
        dialogContainer.addLabelRow("textandcolors",
                                    new Component[]{Box.createRigidArea(new Dimension(1, 5))}, 0, 2, 1, 1, true);

        dialogContainer.addLabelRow("textandcolors",
                                    new Component[]{new LCLabel(Messages2.getText("comp.baml.trade.accbg").concat(":")),
                                                    accountBackground}, 0, 3, 1, 1, true);
        dialogContainer.addLabelRow("textandcolors",
                                    new Component[]{new LCLabel(Messages2.getText("comp.baml.trade.quotebg").concat(":")),
                                                    quoteBackground}, 0, 4, 1, 1, true);


        dialogContainer.addLabelRow("textandcolors",
                                    new Component[]{Box.createRigidArea(new Dimension(1, 5))}, 0, 5, 1, 1, true);
        dialogContainer.addLabelRow("textandcolors",
                                    new Component[]{new LCLabel(Messages2.getText("comp.baml.trade.acclabelcol")
                                            .concat(":")), accountLabelColor}, 0, 6, 1, 1, true);
        dialogContainer.addLabelRow("textandcolors",
                                    new Component[]{new LCLabel(Messages2.getText("comp.baml.trade.accvaluecol")
                                            .concat(":")), accountValueColor}, 0, 7, 1, 1, true);

        dialogContainer.addLabelRow("textandcolors",
                                    new Component[]{new LCLabel(Messages2.getText("comp.baml.trade.quotelabelcol")
                                            .concat(":")), quoteLabelColor}, 0, 8, 1, 1, true);
        dialogContainer.addLabelRow("textandcolors",
                                    new Component[]{new LCLabel(Messages2.getText("comp.baml.trade.quotevaluecol")
                                            .concat(":")), quoteValueColor}, 0, 9, 1, 1, true);
        dialogContainer.addLabelRow("textandcolors",
                                    new Component[]{new LCLabel(Messages2.getText("comp.baml.trade.quoteposcol")
                                            .concat(":")), quotePositiveColor}, 0, 10, 1, 1, true);
        dialogContainer.addLabelRow("textandcolors",
                                    new Component[]{new LCLabel(Messages2.getText("comp.baml.trade.quotenegcol")
                                            .concat(":")), quoteNegativeColor}, 0, 11, 1, 1, true);

        // The grid fills the center and the button row sits below it in the south region.
        Container dialogContentPanel = getContentPane();
        dialogContentPanel.setLayout(new BorderLayout());
        dialogContentPanel.add(dialogContainer, BorderLayout.CENTER);

        JPanel dialogButtonPanel = new LCPanel(new FlowLayout(FlowLayout.CENTER, 3, 4));
        dialogButtonPanel.add(createOkButton());
        dialogButtonPanel.add(createCancelButton());

        dialogContentPanel.add(dialogButtonPanel, BorderLayout.SOUTH);
        // Sizes the dialog to the preferred size of all rows, so it must come after every row and
        // button has been added.
        pack();
    }

    /**
     * Writes straight into the shared properties object, so the new values are visible to anything
     * holding that object even before applyTheme runs.
     */
    @Override
    protected final void onConfirm()
    {
        // Fetched again instead of kept from the constructor, so the values go to whatever object
        // the panel returns at confirm time.
        BamlTradeTicketProperties bamlTradeTicketProperties = ticketPanel.getBamlTradeTicketProperties();

        bamlTradeTicketProperties.labelFont = accountFont.getFontValue();
        bamlTradeTicketProperties.valueFont = quoteFont.getFontValue();

        bamlTradeTicketProperties.darkTextColor = accountBackground.getColor();
        bamlTradeTicketProperties.borderColor = quoteBackground.getColor();
        bamlTradeTicketProperties.disabledColor = accountLabelColor.getColor();
        bamlTradeTicketProperties.whiteColor = accountValueColor.getColor();
        bamlTradeTicketProperties.separatorColor = quoteLabelColor.getColor();
        bamlTradeTicketProperties.backgroundColor = quoteValueColor.getColor();
        bamlTradeTicketProperties.buyColor = quotePositiveColor.getColor();
        bamlTradeTicketProperties.sellColor = quoteNegativeColor.getColor();

        setVisible(false);

        // Runs after the fields are written so the panel applies the values just stored.
        ticketPanel.applyTheme();
    }
}
