package com.lanvofen.livecharts.detailedquotenew;

import com.lanvofen.livecharts.utils.GuiUtil;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.ImageObserver;

import javax.swing.JPanel;

/**
 * Popup content: one row per related symbol, showing either its last value or a status icon.
 */
final class DetailedQuotePad$SymbolAdditionalInfo$MyPanel extends JPanel implements ImageObserver
{
	private DetailedQuotePad$SymbolAdditionalInfo owner;
	
	DetailedQuotePad$SymbolAdditionalInfo$MyPanel(DetailedQuotePad$SymbolAdditionalInfo owner)
	{
		super();
		this.owner = owner;
	}

	@Override
	public final void paint(Graphics g)
	{
		DetailedQuotePad pad = owner.pad;
		DetailedQuoteProperties color = pad.detailPanel.getDetailedQuoteProperties();
		Graphics2D g2 = (Graphics2D)g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setColor(color.background);
		g2.fillRect(0,0,getWidth(),getHeight());
		g2.setFont(color.font);
		// The first baseline is 2 pixels below the top, and each later row is rowHeight+2 lower,
		// matching the height set in updateSize. With ascent 12 and rowHeight 15, baselines fall
		// at 14, 31 and 48.
		int y = 2 + owner.ascent;
		for (DetailedQuotePad$SymbolAdditionalInfo.MySymbolRecord r : owner.records)
		{
			g2.setColor(color.symbolColor);
			g2.drawString(r.getSymbol(),2,y);
			// Values start after the widest symbol, so they line up in one column.
			int x = 2 + owner.symbolWidth;
			int status = r.getRecordStatus();
			// a non-zero status is drawn as an icon instead of the value
			if (status != 0)
			{
				GuiUtil.drawStatusIcon(g2,x + 2,y-owner.ascent,status,this);
			}
			else
			if (r.formattedValue != null)
			{
				g2.setColor(color.foreground);
				g2.drawString(": " + r.formattedValue,x,y);
			}
			y += owner.rowHeight+2;
		}
	}
}
