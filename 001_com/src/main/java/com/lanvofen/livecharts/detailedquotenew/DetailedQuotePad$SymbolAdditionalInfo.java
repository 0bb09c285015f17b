package com.lanvofen.livecharts.detailedquotenew;

import com.lanvofen.jmaf.StatusSource;
import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.ActiveRecord;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.jmaf.util.CEFMapper;
import com.lanvofen.jmaf.util.ETFMapper;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.LCPopupMenu;
import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.runtime.SymbolRecord;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.util.SynchronizedTimer;
import com.lanvofen.util.SynchronizedTimerListener;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.border.LineBorder;

/**
 * Titlebar label that opens a popup of related symbols with their live last values, either on a
 * click or after a one-second hover.
 */
final class DetailedQuotePad$SymbolAdditionalInfo extends LCLabel implements SynchronizedTimerListener
{
	private LCPopupMenu popupMenu;
	private DetailedQuotePad$SymbolAdditionalInfo$MyPanel	popupPanel;
	MySymbolRecord records[];
	int	rowHeight;
	int ascent;
	int	symbolWidth;
	private int valueWidth;
	SynchronizedTimer	timer = new SynchronizedTimer(1000,1);
	private Color hoverColor;
	private Color titlebarColor;
	private int category;
	final DetailedQuotePad pad;

	private void updateSize()
	{
		DetailedQuoteProperties color = pad.detailPanel.getDetailedQuoteProperties();
		FontMetrics fm = getFontMetrics(color.font);
		symbolWidth = 0;
		valueWidth = 0;
		for (int i = 0; i < records.length; i++)
		{
			MySymbolRecord r = records[i];
			symbolWidth = Math.max(symbolWidth,fm.stringWidth(r.getSymbol()));
			valueWidth = Math.max(valueWidth,fm.stringWidth(r.formattedValue));
		}
		// With no values at all, the value column still keeps 8 pixels.
		if (valueWidth > 0)
		{
			valueWidth += fm.stringWidth(": ");
		}
		else
		{
			valueWidth = 8;
		}
		rowHeight = fm.getAscent() + fm.getDescent();	

		ascent = fm.getAscent();
		
		// Each row gets rowHeight plus a 2-pixel gap above it, with 2 more pixels below the last
		// row. For 3 rows of 15 that is 45 + 8 = 53. The width adds 2 pixels of margin on each
		// side.
		Dimension nd = new Dimension(4 + symbolWidth + valueWidth,records.length*rowHeight + ((records.length+1) << 1));
		if (!nd.equals(popupPanel.getSize()))
		{
			popupPanel.setPreferredSize(nd);
			popupPanel.setMinimumSize(nd);
			popupPanel.setMaximumSize(nd);
			popupPanel.setSize(nd);
		}
	}
	
	final class MySymbolRecord extends SymbolRecord
	{
		public String	formattedValue;
		private DetailedQuotePad$SymbolAdditionalInfo owner;
	
		public MySymbolRecord(String symbol)
		{
			super(symbol);
			this.owner = DetailedQuotePad$SymbolAdditionalInfo.this;
			// The feed starts on construction. activate restarts records after hibernate has
			// stopped them.
			start();
			updateFormattedValue();
		}
		
		private void updateFormattedValue()
		{
			double	last = activeRecord.readDoubleField(StandardActiveFields.last);
			DetailedQuotePad pad = owner.pad;
			DetailedQuoteProperties color = pad.detailPanel.getDetailedQuoteProperties();
			// A NaN last gives an empty string, which counts as zero width in updateSize.
			formattedValue = Double.isNaN(last)?
				"":
				getFormattedValueWithOptions(StandardActiveFields.last,color.showFullPrec,color.showFullPricePrec).trim();
		}
		
		@Override
		public final void onFieldsChanged(ActiveRecord r, ActiveField[] fields)
		{
			super.onFieldsChanged(r,fields);
			updateFormattedValue();
			// Every field or status change recomputes sizes and repacks the popup, because value
			// widths can change.
			owner.updateSize();
			owner.popupMenu.pack();
			owner.popupMenu.repaint();
		}

		@Override
		public final void onStatusChanged(StatusSource source, int status, int flags)
		{
			super.onStatusChanged(source,status,flags);
			owner.updateSize();
			owner.popupMenu.pack();
			owner.popupMenu.repaint();
		}
	}
	
	
	
	public DetailedQuotePad$SymbolAdditionalInfo(final DetailedQuotePad pad, String name)
	{
		super(name);
		this.pad = pad;
		// Calls super to skip this class's override. The label stays hidden until a related-symbol
		// category is set.
		super.setVisible(false);
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		titlebarColor = LCProperties.getInstance().getColor("TITLEBAR_COLOR");
		hoverColor = GuiUtil.shiftColor(titlebarColor,128);
		addMouseListener(new MouseAdapter()
		{
			@Override
			public final void mouseEntered(MouseEvent e)
			{
				// Calls super because this class's own setForeground ignores every call.
				DetailedQuotePad$SymbolAdditionalInfo.super.setForeground(hoverColor);
				// A one-second hover opens the popup through onTimerTick. Leaving or clicking
				// first cancels the timer.
				timer.addListener(DetailedQuotePad$SymbolAdditionalInfo.this,1000);
			}
			
			@Override
			public final void mouseExited(MouseEvent e)
			{
				timer.removeListener(DetailedQuotePad$SymbolAdditionalInfo.this);
				DetailedQuotePad$SymbolAdditionalInfo.super.setForeground(titlebarColor);
			}
			
			@Override
			public final void mouseClicked(MouseEvent e)
			{
				timer.removeListener(DetailedQuotePad$SymbolAdditionalInfo.this);
				showPopup();
			}
		});
	}

	public final void disposeRecords()
	{
		if (records != null)
		{
			for (MySymbolRecord r : records)
			{
				r.stop();
			}
		}
	}
	
	void showPopup()
	{
		DetailedQuoteProperties color = pad.detailPanel.getDetailedQuoteProperties();
		
		// The panel and records are built once per popup, and later shows only resize it. A
		// category other than 34 or 37 yields an empty popup.
		if (popupMenu == null)
		{
			popupMenu = new LCPopupMenu();
			popupMenu.removeAll();
			popupPanel = new DetailedQuotePad$SymbolAdditionalInfo$MyPanel(this);
			popupPanel.setLayout(null);
			popupPanel.setOpaque(false);
			popupMenu.add(popupPanel);

			List<String>	symbols = null;

			// 34: ETF records, 37: closed-end fund records
			if (category == 34)
				symbols = ETFMapper.getRelatedSymbols(pad.getSymbol());
			else if (category == 37)
				symbols = CEFMapper.expandCefs(pad.getSymbol());

			records = new MySymbolRecord[symbols != null?symbols.size():0];

			for (int i=0; i<records.length; ++i)
			{
				records[i] = new MySymbolRecord(symbols.get(i));
			}
		}

		updateSize();
		popupMenu.setBorder(new LineBorder(color.symbolColor,1));
		// Opens directly below the label.
		popupMenu.show(this,0,getHeight());
	}	

	void hidePopup()
	{
		// Drops the popup and stops its records, so the next showPopup rebuilds both from the
		// current symbol.
		if (popupMenu != null)
		{
			popupMenu.setVisible(false);
			popupMenu = null;
			
			disposeRecords();
			records = null;
			
			symbolWidth = 0;
			valueWidth = 0;
			rowHeight = 0;
			ascent = 0;
		}

	}

	@Override
	public final void setVisible(boolean flag)
	{
		// Hiding the label also closes its popup and stops the popup's records.
		if (isVisible() && !flag)
		{
			hidePopup();
		}
		super.setVisible(flag);
	}

	public final void onTimerTick()
	{
		// Removes itself so that one hover opens the popup only once.
		timer.removeListener(this);
		showPopup();
	}

	public final void setProperties(LCSessionProperties props)
	{
		if (props.containsKey("fg") || props.containsKey("over"))
		{
			Color prevColor = titlebarColor;
			titlebarColor = props.getColor("fg",titlebarColor);
			hoverColor = props.getColor("over",hoverColor);
			// If the label was showing the old normal color, it takes the new normal color.
			// Otherwise it is in hover state and takes the new hover color.
			if (GuiUtil.isCloseTo(getForeground(),prevColor,0))
			{
				super.setForeground(titlebarColor);
			}
			else
				super.setForeground(hoverColor);
		}
	}
	
	/**
	 * The label's color changes only through the hover handlers and setProperties, which call
	 * super.
	 */
	@Override
	public final void setForeground(final Color color)
	{
		// reject this call
	}

	public final void setCategory(final int category)
	{
		this.category = category;
	}

}
