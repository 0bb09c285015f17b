/*
 * Holds the live state of one quote-grid cell for a single symbol. A SymbolRecord subclass
 * receives quote and status callbacks, updates the up/down price-flash state and asks the table
 * model to repaint cell (row, column). On first paint it builds a chart fed by a per-symbol
 * transformer shared through QuoteGridChartCache, and it reuses the rendered image until the data
 * or the size changes. It also builds an HTML summary of the symbol's alerts and holds the
 * optional symbol action and external data panels. subscribe, which may convert the symbol first,
 * starts the record; pause and deactivate stop it; releaseChart and dispose hand the transformer
 * back to the cache.
 */
package com.lanvofen.livecharts.quotegrid;

import com.lanvofen.jmaf.StatusSource;
import com.lanvofen.jmaf.genericchart.Chart;
import com.lanvofen.jmaf.genericchart.ChartProperties;
import com.lanvofen.jmaf.genericchart.TimeSeriesDataTransformer;
import com.lanvofen.jmaf.genericchart.TimeSeriesDataTransformerListener;
import com.lanvofen.jmaf.opinioninfo.OpinionInfoListener;
import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.ActiveRecord;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.jmaf.tuple.StatusFlags;
import com.lanvofen.jmaf.util.Price;
import com.lanvofen.livecharts.applets.ExternalDataPanel;
import com.lanvofen.livecharts.newquotes.alerts.AlertManager;
import com.lanvofen.livecharts.newquotes.alerts.BaseAlert;
import com.lanvofen.livecharts.newquotes.alerts.NewsAlert;
import com.lanvofen.livecharts.newquotes.alerts.PriceAlert;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.runtime.SymbolRecord;
import com.lanvofen.livecharts.runtime.symbolactions.SymbolActionPanel;
import com.lanvofen.livecharts.runtime.symbolactions.SymbolActionProvider;
import com.lanvofen.livecharts.runtime.symbolactions.SymbolActionSource;
import com.lanvofen.livecharts.runtime.symbolactions.SymbolActionSourceProvider;
import com.lanvofen.livecharts.runtime.symext.SymbolExtensionConverter;
import com.lanvofen.livecharts.utils.PrintUtils;
import com.lanvofen.util.i18n.LanguageManager;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;

import javax.swing.JComponent;

public final class QuoteGridCellElement implements TimeSeriesDataTransformerListener, SymbolActionSourceProvider
{
	private static final LanguageManager languageManager = LanguageManager.getInstance();
	/**
	 * Read once when the class loads; an empty value turns off the symbol action panel for every
	 * cell.
	 */
	private static String symbolActionsSetting = null;

	static
	{
		symbolActionsSetting = LiveChartState.getInstance().getLcPadContainer().getDefaultSessionProperties().getProperty("quotegrid.symbolactions", "");
	}

	private SymbolRecord symbolRecord = null;
	private Chart chart = null;
	private BufferedImage cachedImage = null;
	private ExternalDataPanel externalDataPanel = null;
	private SymbolActionPanel symbolActionPanel = null;
	/**
	 * -2 means no flash is pending, 1 means the last price rose and -1 means it fell;
	 * clearFlashingState sets it back to -2.
	 */
	private int flashing = -2;
	/**
	 * Time in milliseconds of the last price change that set flashing, or -1 once cleared.
	 */
	private long flashingTime = -1L;
	private QuoteGridModel model = null;
	private int row = -1;
	private int column = -1;
	/**
	 * True between the converter's onStart and onConverted; while it is set, paint draws nothing
	 * and subscribe returns at once.
	 */
	private boolean converting = false;
	/**
	 * Starts as NaN, so the first valid price is only stored and causes no flash.
	 */
	private double lastPrice = Double.NaN;

	public static boolean hasSymbolActions()
	{
		return !"".equals(symbolActionsSetting);
	}
	
	public QuoteGridCellElement(String symbol, QuoteGridModel model, int row, int column)
	{
		this.model = model;
		this.row = row;
		this.column = column;

		// The record is created before the panels so the external data panel can be given the
		// symbol.
		createRecord(symbol);

		if (hasSymbolActions())
		{
			symbolActionPanel = new SymbolActionProvider(symbolActionsSetting, this).createPanel(2, 0, false);
		}
		else
		{
			symbolActionPanel = null;
		}

		externalDataPanel = LiveChartState.getInstance().getLcPadContainer().getMonsoonFactory().getExternalDataPanelFactory().createPanel(model.getProperties().externalDataProperties);
		if (externalDataPanel != null)
		{
			externalDataPanel.setSymbol(symbolRecord != null ? symbolRecord.getSymbol() : null);
			externalDataPanel.setUseParentBackground(true);
		}
	}
	
	private void createRecord(String symbol)
	{
		// Replaces the current record without stopping the old one; onConverted also calls this to
		// switch to the converted symbol.
		symbolRecord = new SymbolRecord(symbol)
		{
			@Override
			public final void onFieldsChanged(ActiveRecord activeRecord, ActiveField[] fields)
			{
				QuoteGridProperties properties = model.getProperties();
				Set relevantFieldSet = properties.getRelevantFieldSet();
				// Flash state is tracked only when an alternate highlight policy is set. Example:
				// lastPrice 10.0 and new last 10.5 give flashing 1; a later 10.2 gives -1; an
				// unchanged or invalid price leaves flashing as it was.
				if (properties.altHighlightPolicy != null)
				{
					double currentPrice = activeRecord.readDoubleField(StandardActiveFields.last);
					if (Price.isValid(lastPrice) && Price.isValid(currentPrice))
					{
						if (lastPrice != currentPrice)
						{
							flashing = currentPrice > lastPrice ? 1 : -1;
							flashingTime = System.currentTimeMillis();
						}
					}
					lastPrice = currentPrice;
				}

				// Repaints at most once per batch, and only when at least one changed field is in
				// the relevant set.
				for (int i = 0, len = fields.length; i < len; ++i)
				{
					if (relevantFieldSet.contains(fields[i]))
					{
						refresh();
						break;
					}
				}
			}

			@Override
			public final void onStatusSet(StatusSource source, int status)
			{
				super.onStatusSet(source, status);
				// The converter's callbacks pass a null source, which clears the stored
				// description.
				statusDescription = source != null ? source.getStatusDescription() : null;
				refresh();
			}

			@Override
			public final void onStatusCleared(StatusSource source, int status)
			{
				super.onStatusCleared(source, status);
				statusDescription = source != null ? source.getStatusDescription() : null;
				refresh();
			}

			@Override
			public final void onStatusChanged(StatusSource source, int oldStatus, int newStatus)
			{
				super.onStatusChanged(source, oldStatus, newStatus);
				statusDescription = source != null ? source.getStatusDescription() : null;
				refresh();
			}
		};
	}

	// Refresh the element grid cell
	public final void refresh()
	{
		// Uses the stored coordinates, so setCoords must be called whenever the cell moves, or the
		// wrong cell is repainted.
		model.fireTableCellUpdated(row, column);
	}

	@Override
	public final String toString()
	{
		return symbolRecord.getSymbol();
	}

	public final SymbolRecord getSymbolRecord()
	{
		return symbolRecord;
	}

	public final int getRow()
	{
		return row;
	}

	public final int getColumn()
	{
		return column;
	}

	public final String getSymbol()
	{
		return symbolRecord != null ? symbolRecord.getSymbol() : null;
	}

	public final int getFlashing()
	{
		return flashing;
	}

	public final long getFlashingTime()
	{
		return flashingTime;
	}

	public final void clearFlashingState()
	{
		// Back to the "no flash" values, followed by a repaint so the highlight disappears.
		flashing = -2;
		flashingTime = -1L;
		refresh();
	}

	public final void paint(Graphics2D graphics, int x, int y, int width, int height, boolean printMode)
	{
		// A non-zero record status, such as the 1 set while a symbol is being converted, leaves
		// the cell unpainted.
		if (converting || symbolRecord.getRecordStatus() != 0)
		{
			return;
		}

		if (chart == null)
		{
			// The chart is built on the first paint and registers this element as a listener on
			// the shared transformer, so onDataChanged2 is told when new data arrives.
			chart = new Chart();
			chart.setTitle(languageManager.getText("comp.detquote.charttitle"));
			chart.setTitleFromPoints(true);
			chart.setDownloadingMessage(languageManager.getCommonText("downloading").concat("..."));
			chart.setErrorMessage(languageManager.getCommonText("errdling"));
			chart.setProperties(model.getProperties().chartProperties);
			TimeSeriesDataTransformer transformer = QuoteGridChartCache.getInstance().acquireTransformer(symbolRecord.getSymbol(), this, model.getProperties().rowLimit);
			chart.setDataSource(transformer);
		}

		if (width > 0 && height > 0)
		{
			if (printMode)
			{
				// Renders with a print palette into a new image each time, then restores the old
				// properties so the on-screen chart is unchanged.
				final ChartProperties oldProperties = chart.getChartProperties();
				ChartProperties newProperties = oldProperties.clone();
				newProperties.backgroundColor = PrintUtils.white;
				newProperties.textColor = PrintUtils.black;
				newProperties.gridBackgroundColor = PrintUtils.white;
				newProperties.gridVisible = false;
				newProperties.gridSpacing = 0;
				newProperties.upColor = PrintUtils.gray168;
				newProperties.downColor = PrintUtils.black;
				chart.setProperties(newProperties);
				chart.setSize(width,height);
				BufferedImage printImage = new BufferedImage(width,height, BufferedImage.TYPE_INT_RGB);
				chart.paint(printImage.getGraphics());
				chart.setProperties(oldProperties);
				graphics.drawImage(printImage, x, y, null);
			}
			else
			{
				// The cached image is reused until its size no longer matches. Example: with a
				// 120x40 image cached, painting at 120x40 only draws it, while painting at 150x40
				// renders the chart again.
				if (cachedImage == null || cachedImage.getWidth() != width || cachedImage.getHeight() != height)
				{
					cachedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
					chart.setSize(width, height);
					chart.paint(cachedImage.getGraphics());
				}

				if (cachedImage != null)
				{
					graphics.drawImage(cachedImage, x, y, null);
				}
			}
		}
		else
		{
			// A zero or negative size drops the cache, so the next paint with a real size renders
			// again.
			cachedImage = null;
		}
	}

	public final Dimension layoutSymbolActionPanel(JComponent parent, Color back, Font font, int x, int y, Rectangle coordinate)
	{
		// Returns null when no panel exists; otherwise the panel is attached to the parent on the
		// first call only and its size is returned.
		if (!isSymbolActionPanelDefined())
		{
			return null;
		}

		Container existingParent = symbolActionPanel.getParent();
		if (existingParent == null)
		{
			symbolActionPanel.attach(parent);
		}

		symbolActionPanel.applyStyleAt(back, font, x, y, coordinate);
		return symbolActionPanel.getSize();
	}

	public final void positionSymbolActionPanel(Rectangle coordinate)
	{
		if (!isSymbolActionPanelDefined())
		{
			return;
		}

		SymbolActionPanel panel = symbolActionPanel;
		// A null coordinate changes nothing; otherwise the panel keeps its current location and is
		// placed again against the new coordinate.
		if (coordinate != null)
		{
			Point location = panel.getLocation();
			panel.placeAt(location.x, location.y, coordinate);
		}
	}

	public final Rectangle getSymbolActionPanelBounds()
	{
		// Null until layoutSymbolActionPanel has attached the panel to a parent.
		if (symbolActionPanel != null && symbolActionPanel.getParent() != null)
		{
			return symbolActionPanel.getBounds();
		}
		else
		{
			return null;
		}
	}

	public final boolean isSymbolActionPanelDefined()
	{
		return symbolActionPanel != null;
	}

	/**
	 * Subscribes again without symbol conversion.
	 */
	public final synchronized void reload()
	{
		// Synchronized like subscribe, so a reload and a conversion-checking subscribe never run
		// at the same time.
		subscribe(false);
	}

	public final synchronized void subscribe(boolean checkConversion)
	{
		// Skipped while a conversion is in progress; onConverted starts the new record itself.
		if (converting)
		{
			return;
		}

		// Alerts are reloaded before starting so flags and HTML match the symbol being subscribed.
		rebuildAlertMessage(true);

		if (checkConversion)
		{
			boolean failedConvert = new SymbolExtensionConverter()
			{
				/**
				 * @see SymbolExtensionConverter#onStart()
				 */
				@Override
				public final void onStart()
				{
					converting = true;
					// Moving the status from 0 to 1 goes through the record's override, which
					// triggers a repaint, and makes paint skip the cell.
					symbolRecord.onStatusChanged(null, 0, 1);
				}

				/**
				 * @see SymbolExtensionConverter#onConverted(java.lang.String)
				 */
				@Override
				public final void onConverted(String newSymbol)
				{
					converting = false;
					// Builds a new record for the converted symbol, sets its status back to 0,
					// starts it and reloads alerts for the new symbol.
					createRecord(newSymbol);
					symbolRecord.onStatusChanged(null, 1, 0);
					resubscribe();
					rebuildAlertMessage(true);
				}

			}.convertSymbol(symbolRecord.getSymbol());

			// When convertSymbol returns true, the record is not started here.
			if (failedConvert)
			{
				return;
			}
		}
		symbolRecord.start();
	}
	
	public final void resubscribe()
	{
		// Starts the current record again without checking for conversion, without rebuilding
		// alerts and without the lock.
		symbolRecord.start();
	}

	public final void deactivate()
	{
		// The chart is released while symbolRecord still names the symbol, because releaseChart
		// looks up the cache entry by that symbol.
		releaseChart();
		symbolRecord.stop();
		stopSymbolActionPanel();

		if (externalDataPanel != null)
		{
			externalDataPanel.removeComponent(null);
		}
	}

	public final void pause()
	{
		// Stops quote updates but keeps the chart and its transformer listener; only the rendered
		// image is dropped.
		cachedImage = null;
		symbolRecord.stop();
	}

	public final void releaseChart()
	{
		cachedImage = null;
		if (chart != null)
		{
			// Removes this element as a transformer listener; the cache keeps the transformer
			// until its idle timeout or evict.
			chart.detachModel();
			chart = null;
			QuoteGridChartCache.getInstance().releaseListener(symbolRecord.getSymbol(), this);
		}
	}

	public final Chart getChart()
	{
		return chart;
	}

	public final void clearImage()
	{
		cachedImage = null;
	}

	public final void dispose()
	{
		releaseChart();
		// Disposes the symbol's cached transformer outright, whatever other listeners it still
		// has.
		QuoteGridChartCache.getInstance().evict(symbolRecord.getSymbol());
		refresh();
	}

	//---------------------------------------------------------------------

	private boolean highAlert = false;
	private boolean lowAlert = false;
	private boolean newsAlert = false;
	private Rectangle highAlertRect = null;
	private Rectangle lowAlertRect = null;
	private Rectangle newsAlertRect = null;
	private Collection alerts = null;
	/**
	 * 0 means nothing has fired; otherwise it holds the latest fired PriceAlert's trigger
	 * condition, or 100 for any other alert type.
	 */
	private int triggeredCondition = 0;
	private boolean alertFired = false;
	private String alertHtml = null;

	public final void rebuildAlertMessage(boolean force)
	{
		// With force, alerts are reloaded from AlertManager, the high/low/news flags are worked
		// out again and the icon rectangles are reset; without force, only the fired state and the
		// HTML are rebuilt from the alerts already loaded.
		if (force)
		{
			alerts = getAlerts();
			highAlert = false;
			lowAlert = false;
			newsAlert = false;
			highAlertRect = null;
			lowAlertRect = null;
			newsAlertRect = null;
		}

		triggeredCondition = 0;
		alertFired = false;
		StringBuffer alert = new StringBuffer();
		alert.append("<html><body style=\"padding:0px;background:#FFFFFF;\">");
		if (alerts != null)
		{
			Date latestTriggeredDate = null;
			Iterator alertIterator = alerts.iterator();
			while (alertIterator.hasNext())
			{

				BaseAlert baseAlert = (BaseAlert)alertIterator.next();
				if (force)
				{
					if (baseAlert instanceof PriceAlert)
					{
						PriceAlert priceAlert = (PriceAlert) baseAlert;
						highAlert |= priceAlert.isHighAlert();
						lowAlert |= priceAlert.isLowAlert();
					}
					else if (baseAlert instanceof NewsAlert)
					{
						newsAlert = true;
					}
				}

				if (baseAlert.isFired())
				{
					alertFired = true;
					// Keeps the most recent fired alert: the first fired one is always taken, and
					// a later one replaces it when either date is missing or its time is equal or
					// later. Example: fired at 5000 ms and then at 3000 ms keeps the first one's
					// condition.
					if (triggeredCondition == 0 || latestTriggeredDate == null || baseAlert.getTriggerDateTime() == null || baseAlert.getTriggerDateTime().getTime() >= latestTriggeredDate.getTime())
					{
						triggeredCondition = baseAlert instanceof PriceAlert ? ((PriceAlert)baseAlert).getTriggerCondition() : 100;
						latestTriggeredDate = baseAlert.getTriggerDateTime();
					}
				}
				// Only active or fired alerts are added, so an empty or null collection leaves
				// just the empty html body.
				if (baseAlert.isActive() || baseAlert.isFired())
				{
					alert.append(baseAlert.getHtml());
				}
			}
		}
		alert.append("</body></html>");
		alertHtml = alert.toString();
	}

	public final Collection getAlerts()
	{
		return AlertManager.getInstance().getAlertsForSymbol(symbolRecord.getSymbol());
	}

	public final boolean isHighAlert()
	{
		return highAlert;
	}

	public final boolean isLowAlert()
	{
		return lowAlert;
	}

	public final boolean isNewsAlert()
	{
		return newsAlert;
	}

	public final Rectangle getHAlertRect()
	{
		return highAlertRect;
	}

	public final void setHAlertRect(Rectangle alertRect)
	{
		this.highAlertRect = alertRect;
	}

	public final Rectangle getLAlertRect()
	{
		return lowAlertRect;
	}

	public final void setLAlertRect(Rectangle alertRect)
	{
		this.lowAlertRect = alertRect;
	}

	public final Rectangle getNAlertRect()
	{
		return newsAlertRect;
	}

	public final void setNAlertRect(Rectangle alertRect)
	{
		this.newsAlertRect = alertRect;
	}

	public final boolean isAlertFired()
	{
		return alertFired;
	}

	public final int getTriggeredCondition()
	{
		return triggeredCondition;
	}

	public final String getAlertMessage()
	{
		return alertHtml;
	}

	//---------------------------------------------------------------------

	private StatusFlags statusFlags = null;
	private Rectangle statusFlagsBounds = null;

	public final void setStatusFlags(StatusFlags statusFlags, int x, int y, int width, int height)
	{
		this.statusFlags = statusFlags;
		// The bounds are stored with the flags and cleared together with them in clearStatusFlags.
		this.statusFlagsBounds = new Rectangle(x, y, width, height);
	}

	public final void clearStatusFlags()
	{
		this.statusFlags = null;
		this.statusFlagsBounds = null;
	}

	public final Rectangle getStatusFlagsBounds()
	{
		return this.statusFlagsBounds;
	}

	public final StatusFlags getStatusFlags()
	{
		return statusFlags;
	}

	//---------------------------------------------------------------------

	private String forcedTooltip = null;

	public final String getForcedTooltip()
	{
		return forcedTooltip;
	}

	public final void setForcedTooltip(String forcedTooltip)
	{
		this.forcedTooltip = forcedTooltip;
	}

	public final void setCoords(int row, int column)
	{
		// Must follow any row or column move, since refresh repaints through these values.
		this.row = row;
		this.column = column;
	}

	//---------------------------------------------------------------------

	public final void onDataChanged2()
	{
		// Drops the cached image so the next paint renders the new data, then repaints the cell.
		cachedImage = null;
		refresh();
	}
	public final SymbolActionSource getSymbolActionSource()
	{
		// Built fresh on each call, so it always carries the current symbol, including one changed
		// by conversion.
		return new SymbolActionSource(symbolRecord != null ? symbolRecord.getSymbol() : null);
	}

	public final void stopSymbolActionPanel()
	{
		if (isSymbolActionPanelDefined())
		{
			// Runs only when a panel exists; deactivate calls it when the cell is shut down.
			symbolActionPanel.reset();
		}
	}

	//---------------------------------------------------------------------

	public final ExternalDataPanel getExternalDataPanel()
	{
		return externalDataPanel;
	}

	public final void paintExternalData(JComponent parent, Graphics2D graphics, int x, int y, int maxWidth, int maxHeight, boolean centerVertical, boolean isPrint)
	{
		if (externalDataPanel == null)
		{
			return;
		}
		// The panel is added to the parent on every call before painting.
		externalDataPanel.addComponent(parent);
		if (isPrint)
		{
			externalDataPanel.setPrinterFriendly(isPrint);
		}

		try
		{
			externalDataPanel.paintFlags(graphics, x, y, maxWidth, maxHeight, centerVertical);
		}
		finally
		{
			// Print-friendly mode is always switched off again, even when painting throws.
			externalDataPanel.setPrinterFriendly(false);
		}
	}

	/**
	 * Set by the record's status callbacks from the source's description.
	 */
	private OpinionInfoListener statusDescription = null;

	public final OpinionInfoListener getStatusDescription()
	{
		return statusDescription;
	}
}
