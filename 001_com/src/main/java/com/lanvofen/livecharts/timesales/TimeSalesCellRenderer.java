/*
 * Renders every cell of a time-and-sales table by reconfiguring one shared label component on each
 * call. A special marker row shows the current loading or status text, or a "more" prompt. Data
 * rows are coloured by record type and trade range, struck through when deleted, and given
 * tooltips. For price, bid and ask cells, the renderer stores the trend, the high/low class, the
 * colours and the printing flag in its fields, then installs PriceBorder. PriceBorder reads those
 * fields back while painting to draw 52-week markers and trend arrows. The fields are therefore
 * only valid for the cell most recently configured, so painting must follow that configure call.
 */
package com.lanvofen.livecharts.timesales;

import com.lanvofen.jmaf.timesales.FilteredTimeSalesProvider;
import com.lanvofen.jmaf.timesales.TimeSalesField;
import com.lanvofen.jmaf.timesales.TimeSalesFields;
import com.lanvofen.jmaf.timesales.TimeSalesInfo;
import com.lanvofen.jmaf.timesales.TimeSalesProvider;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.livecharts.utils.GuiUtil;
import com.lanvofen.livecharts.utils.PrintUtils;
import com.lanvofen.util.i18n.LanguageManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;
import com.lanvofen.livecharts.resources.ResourceManager;
import java.awt.Graphics;
import java.awt.Insets;
import javax.swing.border.AbstractBorder;

public final class TimeSalesCellRenderer extends DefaultTableCellRenderer
{
	/**
	 * Gives two pixels of left and right padding. It is reapplied on every call so a PriceBorder
	 * left from an earlier price cell does not carry over.
	 */
	private static final Border paddingBorder = new EmptyBorder(0, 2, 0, 2);
	// '#00C000'
	static final Color upColor = new Color(0, 192, 0);
	static final Color downColor = Color.RED;

	/**
	 * Properties and model are captured once in the constructor, so this renderer keeps using the
	 * model the table had at that moment.
	 */
	private TimeSalesTable table;
	LCTimeSalesProperties properties;
	private TimeSalesTableModel model;
	/**
	 * The fields from here down are per-cell scratch state that is written by
	 * getTableCellRendererComponent and read by PriceBorder during the paint that follows.
	 */
	TimeSalesProvider.HighLowPrice highLowPrice;
	Color foregroundColor;
	Color backgroundColor;
	/**
	 * PriceBorder treats 0 as no trend, 1 as up and any other nonzero value as down.
	 */
	byte trend;
	boolean printing;
	private Border priceBorder;

	public TimeSalesCellRenderer(TimeSalesTable table)
	{
		super();
		// Opaque so that the chosen background colour fills the whole cell.
		setOpaque(true);
		// Places the text to the left of the icon, so the down arrow on the more row appears after
		// the word.
		setHorizontalTextPosition(LEFT);
		this.table = table;
		properties = this.table.getProperties();
		// Requires the table's model to be a TimeSalesTableModel; any other model makes this cast
		// fail.
		model = (TimeSalesTableModel) this.table.getModel();
		// One border instance, bound to this renderer, is shared by all price, bid and ask cells.
		priceBorder = new PriceBorder(this);
	}

	public final Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
	{
		setBorder(paddingBorder);
		// True only when the table is printing with print-friendly colours enabled; otherwise
		// normal colours are used even while printing.
		printing = this.table.isPrinting() && this.table.isUsePrintFriendlyColors();

		backgroundColor = properties.backgroundColor;
		foregroundColor = properties.foregroundColor;
		if (printing)
		{
			backgroundColor = PrintUtils.BACKGROUND_COLOR;
			foregroundColor = PrintUtils.FOREGROUND_COLOR;
		}
		// The component is reused, so enabled state, icon and tooltip from the previous cell must
		// be cleared here.
		setEnabled(true);
		setIcon(null);
		setToolTipText(null);
		// Identity comparison against the model's marker object that stands for the extra row.
		if (value == TimeSalesTableModel.moreRowMarker)
		{
			LanguageManager lm = LanguageManager.getInstance();
			TimeSalesInfo firstData = model.getFirstDownloadedTimeSalesData();
			boolean isFiltering;
			TimeSalesProvider provider = model.getTimeSalesModel();
			// Filtering only counts when the provider is a FilteredTimeSalesProvider that reports
			// it is filtering.
			isFiltering = provider instanceof FilteredTimeSalesProvider && ((FilteredTimeSalesProvider) provider).isFiltering();
			setFont(properties.font.deriveFont(Font.ITALIC));
			setHorizontalAlignment(CENTER);
			if (isSelected)
				backgroundColor = GuiUtil.blendColors(backgroundColor, properties.selectionBackground, 0.75f);
			setBackground(backgroundColor);
			setForeground(foregroundColor);

			// Conditions are checked in order and the first match wins. For example, status 2
			// shows the no-data text even while filtering is in progress.
			if (provider.getStatus() == 2)
			{
				setEnabled(false);
				setText(lm.getText("comp.timesales.nodata"));
			}
			else if (provider.getStatus() == 3)
			{
				setEnabled(false);
				setText(lm.getText("comp.timesales.disconnected"));
			}
			else if (isFiltering)
			{
				setEnabled(false);
				setText(lm.formatText("comp.timesales.filtering", ((FilteredTimeSalesProvider) provider).getPercentDone()));
			}
			else if (this.table.isConnecting())
			{
				setEnabled(false);
				setText(lm.getText("comp.timesales.connecting"));
			}
			else if (this.table.isDownloading())
			{
				setEnabled(false);
				setText(lm.getText("common.downloading") + "...");
			}
			else if (model.isSorting())
			{
				setEnabled(false);
				setText(lm.formatText("comp.timesales.sorting", model.getSortingPercentDone()));
			}
			else if (model.isPaused())
			{
				setEnabled(false);
				setText(lm.getText("comp.timesales.paused"));
			}
			else if ((provider.isTotalTicsLimitReached() || provider.isHistoricalDataComplete()))
			{
				// When both the limit is reached and the history is complete, the
				// download-complete text takes priority.
				if (provider.isHistoricalDataComplete())
					setText(lm.getText("comp.timesales.downloadcomplete"));
				else
					setText(lm.getText("comp.timesales.limitreached"));
				setEnabled(false);
			}
			else
			{
				// Reached only when more data can still be loaded; the tooltip names the date and
				// time of the first downloaded record, if there is one.
				String extraText = "";
				if (firstData == null)
				{
					extraText = "";
				}
				else
				{
					extraText = " (" + lm.getText("common.beforesmall") + " "
							+ properties.getDateTimeFormat().formatDate(firstData.getDateTime()) + ", "
							+ properties.getDateTimeFormat().formatTime(firstData.getDateTime()) + ")";
				}
				setToolTipText(lm.getText("common.more") + extraText);

				setText(lm.getText("common.more"));
				// The arrow uses the configured foreground, not the print-adjusted
				// foregroundColor.
				setIcon(GuiUtil.createDownArrowIcon(properties.foregroundColor));
			}
		}
		else
		{
			String cellValue;
			if (value != null)
			{
				TimeSalesField field = model.getField(column);
				if (TimeSalesFields.TIME.equals(field))
				{
					// TIME and DATE values must be DateTime instances, or the cast fails.
					cellValue = properties.getDateTimeFormat().formatTime((DateTime) value);
				}
				else if (TimeSalesFields.DATE.equals(field))
				{
					cellValue = properties.getDateTimeFormat().formatDate((DateTime) value);
				}
				else
				{
					cellValue = value.toString();
				}

				TimeSalesInfo timeSalesInfo = model.getTimeSalesInfoAtRow(row);
				// Only non-empty text is struck through, and it is wrapped in HTML so the label
				// renders the STRIKE tag.
				if (cellValue.length() > 0 && timeSalesInfo != null && timeSalesInfo.isDeleted())
				{
					cellValue = "<HTML><STRIKE>" + cellValue + "</STRIKE></HTML>";
				}


				// Colours are recomputed only when not printing and a record exists. When
				// printing, the print colours stay and selection is not blended; a null record
				// keeps the colours set at the top.
				if (!printing && timeSalesInfo != null)
				{
					backgroundColor = properties.backgroundColor;
					foregroundColor = properties.foregroundColor;

					// Id 0 takes bid colours, ids 1 and 3 ask colours, and id 2 trade colours; any
					// other id keeps the defaults.
					switch (timeSalesInfo.getTypeId())
					{
						case 0:

							foregroundColor = properties.bidForeground;
							backgroundColor = properties.bidBackground;
							break;
						case 1:
						case 3:
							foregroundColor = properties.askForeground;
							backgroundColor = properties.askBackground;
							break;
						case 2:
							{
								// trade rows are coloured by where the price lies relative to bid and ask
								byte rangeType = timeSalesInfo.getRangeType();
								// A range type outside -2 to 2 leaves the default colours in
								// place.
								if (rangeType == 2)
								{
									foregroundColor = properties.tradeAboveAskForeground;
									backgroundColor = properties.tradeAboveAskBackground;
								}
								else if (rangeType == 1)
								{
									foregroundColor = properties.tradeAtAskForeground;
									backgroundColor = properties.tradeAtAskBackground;
								}
								else if (rangeType == 0)
								{
									foregroundColor = properties.tradeInsideForeground;
									backgroundColor = properties.tradeInsideBackground;
								}
								else if (rangeType == -1)
								{
									foregroundColor = properties.tradeAtBidForeground;
									backgroundColor = properties.tradeAtBidBackground;
								}
								else if (rangeType == -2)
								{
									foregroundColor = properties.tradeBelowBidForeground;
									backgroundColor = properties.tradeBelowBidBackground;
								}
							}
							break;
					}

					if (isSelected)
					{
						backgroundColor = GuiUtil.blendColors(backgroundColor, properties.selectionBackground);
					}

				}
				// These field-specific settings apply whether or not the table is printing.
				if (timeSalesInfo != null)
				{
					if (TimeSalesFields.CONDITION.equals(field))
					{
						setToolTipText(cellValue);
					}
					else if (TimeSalesFields.PRICE.equals(field))
					{
						// Installs the price border and stores the trend for it to read.
						setBorder(priceBorder);
						trend = timeSalesInfo.getTrend();

						// mode 1 shows the trend as a sign in front of the price
						if (properties.trend == 1)
						{
							switch (trend)
							{
								case -1:
									cellValue = "-" + cellValue;
									break;
								case 1:
									cellValue = '+' + cellValue;
									break;
							}
						}

						// High/low lookup is done only for regular-hours trades; all other rows
						// get null, so no highlight or 52-week marker is drawn.
						if (timeSalesInfo.getTypeId() == 2 && !timeSalesInfo.isExtHours())
						{
							highLowPrice = model.getHighLowPrice(timeSalesInfo.getDateTime(), timeSalesInfo.getPrice());
						}
						else
						{
							highLowPrice = null;
						}

						// HIGH and HIGH52 both blend in highBackground, and LOW and LOW52 both
						// blend in lowBackground.
						if (!printing && properties.highlightHighLow)
						{
							if ((highLowPrice != null))
							{
								if (highLowPrice == TimeSalesProvider.HighLowPrice.HIGH52)
								{
									backgroundColor = GuiUtil.blendColors(backgroundColor, properties.highBackground);
								}
								else if (highLowPrice == TimeSalesProvider.HighLowPrice.HIGH)
								{
									backgroundColor = GuiUtil.blendColors(backgroundColor, properties.highBackground);
								}

								else if (highLowPrice == TimeSalesProvider.HighLowPrice.LOW52)
								{
									backgroundColor = GuiUtil.blendColors(backgroundColor, properties.lowBackground);
								}
								else if (highLowPrice == TimeSalesProvider.HighLowPrice.LOW)
								{
									backgroundColor = GuiUtil.blendColors(backgroundColor, properties.lowBackground);
								}

							}
						}

					}
					else if (TimeSalesFields.BID.equals(field))
					{
						// The border and trend are set only when a quote is present; otherwise the
						// cell keeps the plain padding border and nothing is drawn.
						if (timeSalesInfo.getBid() != null)
						{
							trend = timeSalesInfo.getBid().getTrend();
							setBorder(priceBorder);
						}
					}
					else if (TimeSalesFields.ASK.equals(field))
					{
						if (timeSalesInfo.getAsk() != null)
						{
							trend = timeSalesInfo.getAsk().getTrend();
							setBorder(priceBorder);
						}
					}
					else if (TimeSalesFields.BUYER.equals(field))
					{
						setToolTipText(timeSalesInfo.getBuyerName());
					}
					else if (TimeSalesFields.SELLER.equals(field))
					{
						setToolTipText(timeSalesInfo.getSellerName());
					}
				}

			}
			else
			{
				// A null value renders as empty text with the colours chosen at the top.
				cellValue = "";
			}
			setFont(properties.font);
			// Alignment comes from the model for each column.
			setHorizontalAlignment(model.getAlignment(column));
			setForeground(foregroundColor);
			setBackground(backgroundColor);

			setText(cellValue);
		}
		return this;
	}

	static final class PriceBorder extends AbstractBorder
	{

	    private TimeSalesCellRenderer renderer;

	    PriceBorder(TimeSalesCellRenderer renderer)
	    {
	    	super();
	        this.renderer = renderer;
	    }

	    public final void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
	    {

	        // The 52-week marker is drawn only for HIGH52 or LOW52, and only when show52Ind is
	        // enabled.
	        boolean showHiLo =
	                (renderer.properties.show52Ind && ((renderer.highLowPrice == TimeSalesProvider.HighLowPrice.HIGH52) || (renderer.highLowPrice == TimeSalesProvider.HighLowPrice.LOW52)));
	        // mode 2 draws the trend as an arrow at the right edge of the cell
	        boolean showTrend = (renderer.properties.trend == 2 && renderer.trend != 0);

	        if (!showHiLo && !showTrend)
	        {
	            return;
	        }

	        // When printing, markers and arrows keep the print foreground colour.
	        Color highLoColor = renderer.foregroundColor;
	        if (showHiLo)
	        {
	            if (!renderer.printing)
	            {

	                if (renderer.highLowPrice == TimeSalesProvider.HighLowPrice.HIGH52)
	                {
	                    highLoColor = TimeSalesCellRenderer.upColor;
	                }
	                else
	                {
	                    highLoColor = TimeSalesCellRenderer.downColor;
	                }

	                if (renderer.properties.highlightHighLow)
	                {
	                    Color shadeColor;
	                    // Shifts the marker colour by 64 in the direction given by its comparison
	                    // with the current background.
	                    if (GuiUtil.isDarkerThan(highLoColor, renderer.backgroundColor))
	                    {
	                        shadeColor = GuiUtil.darken(highLoColor, 64);
	                    }
	                    else
	                    {
	                        shadeColor = GuiUtil.brighten(highLoColor, 64);
	                    }
	                    highLoColor = shadeColor;
	                }
	            }

	            if (renderer.highLowPrice == TimeSalesProvider.HighLowPrice.HIGH52)
	            {
	                // The HIGH52 marker is drawn at the top-left corner, and the LOW52 marker near
	                // the bottom-left at height minus 7.
	                g.drawImage(ResourceManager.HIGH52_IMAGE.getImage(highLoColor), 2, 2, null);
	            }
	            else if (renderer.highLowPrice == TimeSalesProvider.HighLowPrice.LOW52)
	            {
	                g.drawImage(ResourceManager.LOW52_IMAGE.getImage(highLoColor), 2,
	                        height - 7, null);
	            }
	        }

	        if (showTrend)
	        {
	            if (!renderer.printing)
	            {
	                if (renderer.trend == 1)
	                {
	                    highLoColor = TimeSalesCellRenderer.upColor;
	                }
	                else
	                {
	                    highLoColor = TimeSalesCellRenderer.downColor;
	                }

	                if (renderer.properties.highlightHighLow)
	                {
	                    Color shadeColor;
	                    // The arrow is shaded only when its direction matches the high/low class,
	                    // such as an up trend on a HIGH or HIGH52 price.
	                    if (renderer.highLowPrice != null && ((renderer.trend == 1 && (renderer.highLowPrice == TimeSalesProvider.HighLowPrice.HIGH52 || renderer.highLowPrice == TimeSalesProvider.HighLowPrice.HIGH))
	                            || (renderer.trend == -1 && (renderer.highLowPrice == TimeSalesProvider.HighLowPrice.LOW52 || renderer.highLowPrice == TimeSalesProvider.HighLowPrice.LOW))))
	                    {
	                        if (GuiUtil.isDarkerThan(highLoColor, renderer.backgroundColor))
	                        {
	                            shadeColor = GuiUtil.darken(highLoColor, 64);
	                        }
	                        else
	                        {
	                            shadeColor = GuiUtil.brighten(highLoColor, 64);
	                        }
	                        highLoColor = shadeColor;
	                    }
	                }


	            }

	            // The arrow is placed 10 pixels from the right edge and 4 above the vertical
	            // centre, using the component size rather than the given bounds. For a 60×16 cell
	            // it is drawn at x 50, y 4.
	            g.drawImage((renderer.trend == 1 ? ResourceManager.TREND_UP_IMAGE : ResourceManager.TREND_DOWN_IMAGE)
	                    .getImage(highLoColor), c.getWidth() - 10, c.getHeight() / 2 - 4, null);

	        }
	    }

	    public final Insets getBorderInsets(Component c)
	    {
	        // A right inset of 11 in trend mode 2 reserves room for the arrow drawn at width minus
	        // 10; otherwise the insets match paddingBorder.
	        return new Insets(0, 2, 0, renderer.properties.trend == 2 ? 11 : 2);
	    }

	    public final Insets getBorderInsets(Component c, Insets insets)
	    {
	        // Fills the caller's Insets object in place with the same values as the other
	        // overload.
	        insets.left = 2;
	        insets.bottom = 0;
	        insets.top = 0;
	        insets.right = renderer.properties.trend == 2 ? 11 : 2;
	        return insets;
	    }
	}
}
