/*
 * Shows a detailed quote for one symbol in a DetailedQuotePanel and, when the pad has a title bar,
 * a clickable title-bar label listing related symbols with their live last prices. activate
 * registers the pad as a listener on the panel's record model, restores the symbol saved at
 * hibernation and restarts any popup feeds. hibernate saves the current symbol, clears it and
 * stops those feeds. dispose closes the popup. Category updates from the model reach
 * onFieldsChanged, which shows or hides the label. The label builds its popup lazily, on a click
 * or after hovering for one timer tick, creating one live SymbolRecord per related symbol that
 * resizes and repaints the popup as values arrive.
 */
package com.lanvofen.livecharts.detailedquotenew;

import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.ActiveRecord;
import com.lanvofen.jmaf.tuple.ActiveRecordListener;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.jmaf.util.CEFMapper;
import com.lanvofen.jmaf.util.ETFMapper;
import com.lanvofen.livecharts.applets.LCPad;
import com.lanvofen.livecharts.applets.TitlebarPanel;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.print.border.BorderPrintInfo;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.util.ArrayUtil;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.BorderLayout;
import java.awt.Image;
import com.lanvofen.jmaf.StatusSource;
import com.lanvofen.livecharts.common.LCPopupMenu;
import com.lanvofen.livecharts.runtime.LCProperties;
import com.lanvofen.livecharts.runtime.SymbolRecord;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.util.SynchronizedTimer;
import com.lanvofen.util.SynchronizedTimerListener;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import javax.swing.border.LineBorder;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.ImageObserver;
import javax.swing.JPanel;

public class DetailedQuotePad extends LCPad implements ActiveRecordListener
{
	/**
	 * Its model is the record source the pad listens to; its fieldsPanel supplies saved fields and
	 * the image flushed on hibernate.
	 */
	DetailedQuotePanel detailPanel;
	/**
	 * Symbol kept while hibernated; read from the "symbol" property at construction and restored
	 * by activate.
	 */
	private String hibernatedSymbol; 
	/**
	 * Null when the pad is built without a title bar, so every use is guarded.
	 */
	private SymbolAdditionalInfo additionalInfo;

	public DetailedQuotePad(LiveChartState state,LCSessionProperties props)
	{
		this(state,Messages2.getString("comp.detquote.title"),props,true);
	}

	public DetailedQuotePad(LiveChartState state,String caption,LCSessionProperties props, boolean makeTitlebar)
	{
		super(state,caption,props);
		// Subclasses may override createDetailPanel to supply a differently configured panel.
		detailPanel = createDetailPanel();
		add(detailPanel,BorderLayout.CENTER);
		if (makeTitlebar)
		{
			TitlebarPanel tb = getTitlebarPanel();
			// Starts with empty text and hidden; onFieldsChanged reveals it once a matching
			// category arrives.
			additionalInfo = new SymbolAdditionalInfo(this,"");
			tb.add(new LCLabel("  "));
			tb.add(additionalInfo);
		}
		hibernatedSymbol = props.getProperty("symbol");
		setProperties(props);
		addSelfDropTarget();
	}
	
	protected DetailedQuotePanel createDetailPanel()
	{
		DetailedQuotePanel panel = new DetailedQuotePanel(true);
		panel.setHeaderChartEnabled(true);
		return panel;
	}
	
	@Override
	public final boolean activate()
	{
		if (!super.activate())
			return false;

		// Registered before the symbol is restored, so the category the model pushes out at once
		// reaches the pad.
		detailPanel.model.addRecordListener(this);
		if (!CommonUtils.isEmpty(hibernatedSymbol))
			setSymbol(hibernatedSymbol);

		// records is non-null only after a popup was built and not yet hidden; this restarts the
		// feeds that hibernate stopped.
		if (additionalInfo != null && additionalInfo.records != null)
		{
			for (SymbolAdditionalInfo.MySymbolRecord r : additionalInfo.records)
			{
				r.start();
			}
		}
		return true;
	}
	
	@Override
	public final void hibernate()
	{
		super.hibernate();	
		// Saved before clearSymbol, which sets the panel's symbol to null.
		hibernatedSymbol = detailPanel.getSymbol();
		clearSymbol();
		// Removed after clearSymbol, so the pad still hears the cleared record and hides its label.
		detailPanel.model.removeRecordListener(this);
		detailPanel.fieldsPanel.flushImage();
		if (additionalInfo != null)
		{
			// Stops the feeds but keeps the array, so activate can start the same records again.
			additionalInfo.disposeRecords();
		}
	}

	protected void clearSymbol()
	{
		// Goes through setSymbol, so a banned pad keeps its symbol.
		setSymbol(null);
	}
	
	@Override
	public final void dispose()
	{
		super.dispose();
		detailPanel.model.removeRecordListener(this);
		detailPanel.release();
		// hidePopup also stops the popup's records and drops the array.
		if (additionalInfo != null)
			additionalInfo.hidePopup();
	}
	
	@Override
	public LCSessionProperties getProperties()
	{
		LCSessionProperties props = super.getProperties();
		String features;
		// Falls back to the hibernated symbol only while hibernated, e.g. hibernated with "XYZ"
		// stored and the panel cleared saves "XYZ"; otherwise an empty symbol is saved as "".
		if (CommonUtils.isEmpty(features = detailPanel.getSymbol()))
		{
			features = isHibernated() ?
				CommonUtils.stringOrDefault(hibernatedSymbol,""):
				"";
		}
		props.setProperty("symbol",features);
		// The panel writes its own settings into the same property set.
		detailPanel.storeProperties(props);
		return props;
	}
	
	@Override
	public final LCSessionProperties getSavableProperties()
	{
		LCSessionProperties result = super.getSavableProperties();
		detailPanel.fieldsPanel.saveFieldsTo(result);
		// The "instrument" key is removed after the fields are saved, so it never reaches the
		// savable set.
		result.remove("instrument");
		return result;
	}

	@Override
	public void setProperties(LCSessionProperties properties)
	{
		super.setProperties(properties);
		detailPanel.setProperties(properties);
		if (additionalInfo != null)
		{
			// The label takes its "fg" and "over" colours from the entries under the "etfinfo."
			// prefix.
			additionalInfo.setProperties(properties.getSubProperties("etfinfo."));
		}
	}

	@Override
	public Image getImage()
	{
		return ResourceManager.detailedQuotePadImage;
	}


	public final boolean hasHeaderChart()
	{
		return true;
	}

	@Override
	public void setSymbol(String symbol)
	{
		// A banned pad ignores every symbol change, including the null from clearSymbol.
		if (isBanned())
			return;
		super.setSymbol(symbol);
		detailPanel.setSymbol(symbol);
	}
	
	@Override
	protected void setHibernatedSymbol(String symbol)
	{
		// Keeps the local copy in step with the base class so activate restores the same symbol.
		this.hibernatedSymbol = symbol;
		super.setHibernatedSymbol(symbol);
	}

	@Override
	public boolean isLinkable()
	{
		return true;
	}
	
	@Override
	public void onTimeZoneChange(LiveChartState state)
	{
		super.onTimeZoneChange(state);
		detailPanel.refresh();
	}
	
	@Override
	public final void showProperties()
	{
		detailPanel.onAction();
	}
	
	@Override
	public final void printPad()
	{
		BorderPrintInfo info = new BorderPrintInfo();
		info.setHeaderTitle(getPadInfo().getLabel());
		printWithInfo(detailPanel,info);
	}

	/*
	* Retrieves list of related symbols and displays them in TB.
	*/
	public void onFieldsChanged(ActiveRecord record, ActiveField[] fields)
	{
		// Pads without a title bar have no label to update.
		if (additionalInfo == null)
			return;

		// A null record means the symbol was cleared: the category is reset so a later showPopup
		// builds no list, and hiding the label also closes its popup.
		if (record == null)
		{
			additionalInfo.setCategory(Integer.MIN_VALUE);
			additionalInfo.setText("");
			additionalInfo.setVisible(false);
			return;
		}

		// Only updates that include the category field change the label; other field updates leave
		// it as is.
		if (ArrayUtil.indexOfIdentical(fields,StandardActiveFields.category) != -1)
		{
			int category = record.readIntField(StandardActiveFields.category);
			if (category != Integer.MIN_VALUE)
			{
				String	label = null;
				String	symbol = detailPanel.getSymbol();

				// 34: ETF records, 37: closed-end fund records
				if (category == 34 && ETFMapper.hasRelatedSymbols(symbol))
					label = Messages2.getString("comp.detquote.etfsymbols");
				if (category == 37 && CEFMapper.hasFormat(symbol))
					label = Messages2.getString("comp.detquote.cefsymbols");
				// The label is shown only when the category matches and the mapper knows related
				// symbols for the current symbol.
				if (label != null)
				{
					additionalInfo.setCategory(category);
					additionalInfo.setText(label);
					additionalInfo.setVisible(true);
				}
			}
		}
	}

	/**
	 * Title-bar label that opens a popup of related symbols; hovering for one timer tick or
	 * clicking opens it.
	 */
	static final class SymbolAdditionalInfo extends LCLabel implements SynchronizedTimerListener
	{
		private LCPopupMenu popupMenu;
		private MyPanel	popupPanel;
		/**
		 * Created by the first showPopup and set to null by hidePopup; MyPanel paints one row per
		 * entry.
		 */
		MySymbolRecord records[];
		int	rowHeight;
		int ascent;
		int	symbolWidth;
		private int valueWidth;
		/**
		 * Has the label as a listener only while the mouse hovers over it.
		 */
		SynchronizedTimer	timer = new SynchronizedTimer(1000,1);
		private Color hoverColor;
		private Color titlebarColor;
		/**
		 * Selects which mapper supplies the symbols when the popup is built.
		 */
		private int category;
		final DetailedQuotePad pad;

		/**
		 * Needs popupPanel and records to exist, so it runs only after showPopup has built them.
		 * Width is a 4-pixel margin plus the widest symbol plus the widest value and ": ", or 8
		 * when every value is empty. Height adds 2 pixels above each row and below the last: 3
		 * rows of height 14 give 42 + 8 = 50.
		 */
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

			Dimension nd = new Dimension(4 + symbolWidth + valueWidth,records.length*rowHeight + ((records.length+1) << 1));
			if (!nd.equals(popupPanel.getSize()))
			{
				popupPanel.setPreferredSize(nd);
				popupPanel.setMinimumSize(nd);
				popupPanel.setMaximumSize(nd);
				popupPanel.setSize(nd);
			}
		}

		/**
		 * Each record subscribes on construction and reformats its value, resizes and repaints the
		 * popup on every update.
		 */
		final class MySymbolRecord extends SymbolRecord
		{
			public String	formattedValue;
			private SymbolAdditionalInfo owner;

			public MySymbolRecord(String symbol)
			{
				super(symbol);
				this.owner = SymbolAdditionalInfo.this;
				start();
				updateFormattedValue();
			}

			private void updateFormattedValue()
			{
				double	last = activeRecord.readDoubleField(StandardActiveFields.last);
				DetailedQuotePad pad = owner.pad;
				DetailedQuoteProperties color = pad.detailPanel.getDetailedQuoteProperties();
				// A NaN last price becomes empty text, which updateSize measures as zero width.
				formattedValue = Double.isNaN(last)?
					"":
					getFormattedValueWithOptions(StandardActiveFields.last,color.showFullPrec,color.showFullPricePrec).trim();
			}

			@Override
			public final void onFieldsChanged(ActiveRecord r, ActiveField[] fields)
			{
				super.onFieldsChanged(r,fields);
				updateFormattedValue();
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



		/**
		 * Hidden through super.setVisible, bypassing the override that would close a popup; the
		 * hover colour is the title-bar colour shifted by 128.
		 */
		public SymbolAdditionalInfo(final DetailedQuotePad pad, String name)
		{
			super(name);
			this.pad = pad;
			super.setVisible(false);
			setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			titlebarColor = LCProperties.getInstance().getColor("TITLEBAR_COLOR");
			hoverColor = GuiUtil.shiftColor(titlebarColor,128);
			addMouseListener(new MouseAdapter()
			{
				@Override
				public final void mouseEntered(MouseEvent e)
				{
					// super.setForeground is used because this class's own override discards its
					// argument.
					SymbolAdditionalInfo.super.setForeground(hoverColor);
					timer.addListener(SymbolAdditionalInfo.this,1000);
				}

				@Override
				public final void mouseExited(MouseEvent e)
				{
					timer.removeListener(SymbolAdditionalInfo.this);
					SymbolAdditionalInfo.super.setForeground(titlebarColor);
				}

				@Override
				public final void mouseClicked(MouseEvent e)
				{
					// Cancels the pending hover tick so the popup is not shown a second time.
					timer.removeListener(SymbolAdditionalInfo.this);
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

			// The menu and its records are built once and reused until hidePopup; a later category
			// or symbol change takes effect only after a hide.
			if (popupMenu == null)
			{
				popupMenu = new LCPopupMenu();
				popupMenu.removeAll();
				popupPanel = new MyPanel(this);
				popupPanel.setLayout(null);
				popupPanel.setOpaque(false);
				popupMenu.add(popupPanel);

				List<String>	symbols = null;

				// 34: ETF records, 37: closed-end fund records
				if (category == 34)
					symbols = ETFMapper.getRelatedSymbols(pad.getSymbol());
				else if (category == 37)
					symbols = CEFMapper.expandCefs(pad.getSymbol());

				// Any category other than the two above gives an empty array and a popup with no
				// rows.
				records = new MySymbolRecord[symbols != null?symbols.size():0];

				for (int i=0; i<records.length; ++i)
				{
					records[i] = new MySymbolRecord(symbols.get(i));
				}
			}

			// Recomputed on every show because the quote font or values may have changed since the
			// build.
			updateSize();
			popupMenu.setBorder(new LineBorder(color.symbolColor,1));
			// Opens directly below the label.
			popupMenu.show(this,0,getHeight());
		}	

		void hidePopup()
		{
			if (popupMenu != null)
			{
				popupMenu.setVisible(false);
				// Dropping the menu forces the next showPopup to rebuild it from the current
				// category and symbol.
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
			// Hiding a visible label also closes its popup and stops its feeds.
			if (isVisible() && !flag)
			{
				hidePopup();
			}
			super.setVisible(flag);
		}

		public final void onTimerTick()
		{
			// Removing itself makes the hover timer fire only once per hover.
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
				// If the label still shows the old title-bar colour it was not hovered, so it gets
				// the new title-bar colour; otherwise the new hover colour.
				if (GuiUtil.isCloseTo(getForeground(),prevColor,0))
				{
					super.setForeground(titlebarColor);
				}
				else
					super.setForeground(hoverColor);
			}
		}

		/**
		 * Colour changes in this class all call super.setForeground directly, since this override
		 * discards its argument.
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

		/**
		 * Paints the popup rows and serves as the ImageObserver for status icons.
		 */
		static final class MyPanel extends JPanel implements ImageObserver
		{
			private SymbolAdditionalInfo owner;

			MyPanel(SymbolAdditionalInfo owner)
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
				// The first baseline is 2 pixels below the top plus the ascent, and each row
				// advances rowHeight + 2, matching the height from updateSize.
				int y = 2 + owner.ascent;
				for (SymbolAdditionalInfo.MySymbolRecord r : owner.records)
				{
					g2.setColor(color.symbolColor);
					g2.drawString(r.getSymbol(),2,y);
					// The value column starts after the widest symbol, so values line up across
					// rows.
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
	}
}
