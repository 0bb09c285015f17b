package com.lanvofen.livecharts.detailedquote;

import com.lanvofen.livecharts.utils.GuiUtil;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.ImageObserver;

import javax.swing.JPanel;

/**
 * Draws one line per related symbol in the popup. Each line is the symbol, then either a status
 * icon or ": value".
 */
final class LCDetailedQuotePad$SymbolAdditionalInfo$MyPanel extends JPanel implements ImageObserver {

    private LCDetailedQuotePad$SymbolAdditionalInfo owner;

    LCDetailedQuotePad$SymbolAdditionalInfo$MyPanel(LCDetailedQuotePad$SymbolAdditionalInfo info) {
        this.owner = info;
    }

    @Override
    public final void paint(Graphics graphics) {
        DetailedQuoteProperties properties = this.owner.pad.detailedQuotePanel.getDetailedQuoteProperties();
        Graphics2D graphics2D = (Graphics2D) graphics;
        graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        graphics2D.setColor(properties.backgroundColor);
        graphics2D.fillRect(0, 0, this.getWidth(), this.getHeight());
        graphics2D.setFont(properties.font);
        // The first baseline sits 2 px below the top edge.
        int yPos = 2 + this.owner.ascent;
        // Assumes records is non-null, which holds while the popup built by showPopup is open.
        LCDetailedQuotePad$SymbolAdditionalInfo.MySymbolRecord[] records = this.owner.records;
        int count = records.length;
        int index = 0;
        while (index < count) {
            LCDetailedQuotePad$SymbolAdditionalInfo.MySymbolRecord record = records[index];
            graphics2D.setColor(properties.symbolColor);
            graphics2D.drawString(record.getSymbol(), 2, yPos);
            // The value column starts 2 px past the widest symbol, so the values line up.
            int j = 2 + this.owner.symbolWidth;
            int status = record.getRecordStatus();
            // A non-zero status replaces the value with its status icon.
            if (status != 0) {
                GuiUtil.drawStatusIcon(graphics2D, j + 2, yPos - this.owner.ascent, status, this);
            } else {
                if (record.formattedValue != null) {
                    graphics2D.setColor(properties.foregroundColor);
                    graphics2D.drawString(": " + record.formattedValue, j, yPos);
                }
            }
            // Lines are lineHeight + 2 apart, matching the height computed in updateSize.
            yPos += this.owner.lineHeight + 2;
            ++index;
        }
    }


}
