/*
 * Builds a pad whose table shows trade ticks from a WaterfallTableModel, fed either by a symbol
 * string or by a chosen portfolio, depending on mode. Title bar controls switch the mode and pick
 * the watch list, and applyFilter copies the five filter fields into the model's
 * TradeTickCompositeFilter. Changes from any thread go through Refresher, which queues at most one
 * status update and repaint on the event thread at a time. getProperties and setProperties save
 * and restore mode, symbols, portfolio, filter fields and display settings under short keys, and
 * the constructor already runs setProperties with the session's properties.
 */
package com.lanvofen.livecharts.waterfall;

import com.lanvofen.jmaf.tuple.IPortfolio;
import com.lanvofen.jmaf.waterfall.TradeTick;
import com.lanvofen.jmaf.waterfall.TradeTickCompositeFilter;
import com.lanvofen.livecharts.applets.LCPad;
import com.lanvofen.livecharts.common.FilterPanel;
import com.lanvofen.livecharts.common.LCDropDownButton;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.LCPopupMenu;
import com.lanvofen.livecharts.common.LCTextField;
import com.lanvofen.livecharts.newquotes.QuoteUtils;
import com.lanvofen.livecharts.portfolio.PortfolioManager;
import com.lanvofen.livecharts.print.border.BorderPrintInfo;
import com.lanvofen.livecharts.print.border.BorderPrintInfoProvider;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.runtime.actions.ActionInfo;
import com.lanvofen.util.Command;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.common.NameValuePair;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Image;
import java.awt.event.ActionListener;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import com.lanvofen.livecharts.common.LCTreeButton;
import com.lanvofen.livecharts.portfolio.TreeButtonPortfolioSelector;
import java.awt.Dimension;

/**
 * Waterfall pad: the trades of a symbol list or of a watch list as they happen, newest first,
 * with filters for date, time, size, value, broker and block trades.
 */
public class WaterfallPad extends LCPad implements BorderPrintInfoProvider {

	/** Symbols typed in or linked. */
	static final int MODE_SYMBOLS = 0;

	/** The positions of a watch list. */
	static final int MODE_WATCHLIST = 1;

	/**
	 * Changed only through setMode, which also feeds the matching source to the data source.
	 */
	int mode = MODE_SYMBOLS;

	/**
	 * Display settings shared with the panel; setProperties fills them and panel.applyProperties
	 * puts them to use.
	 */
	final WaterfallProperties properties = new WaterfallProperties();

	final WaterfallPanel panel;

	/** Where the ticks come from: the symbol set of the table model. */
	final WaterfallTableModel dataSource;

	/** Brings the status and title up to date, once per burst of changes. */
	final Refresher refresher = new Refresher();

	private final WaterfallSmallStatusPanel statusPanel = new WaterfallSmallStatusPanel();
	private final LCDropDownButton modeButton;
	private final WatchlistButton watchlistButton;
	private final FilterPanel filterPanel;

	final JTextField dateFilterField = new LCTextField(8);
	final JTextField timeFilterField = new LCTextField(9);
	final JTextField sizeFilterField = new LCTextField(6);
	final JTextField valueFilterField = new LCTextField(6);
	final JTextField brokerFilterField = new LCTextField(4);

	/**
	 * Kept while in watch list mode, so switching back to symbols restores them.
	 */
	private String symbols = "";
	/**
	 * Kept while in symbol mode, so switching back to the watch list restores it.
	 */
	private IPortfolio portfolio;
	/**
	 * Symbols to restore on activate when symbols is empty; read from the session's "symbol" key
	 * at construction and taken from symbols by hibernate.
	 */
	private String hibernatedSymbol;

	public WaterfallPad(LiveChartState state, LCSessionProperties props) {
		super(state, languageManager.getText("comp.waterfall.title"), props);
		panel = new WaterfallPanel(this, properties);
		dataSource = panel.getTableModel();
		filterPanel = new WaterfallFilterPanel();

		// Each value carries its mode as an Integer inside a NameValuePair; a null selection is
		// ignored.
		modeButton = new LCDropDownButton() {
			public void onValueSelected(Object value) {
				if (value != null)
					setMode(((Integer) ((NameValuePair) value).getValue()).intValue());
			}
		};
		modeButton.addAvailableValue(new NameValuePair(languageManager.getCommonText("sym"), Integer.valueOf(MODE_SYMBOLS)));
		modeButton.addAvailableValue(new NameValuePair(languageManager.getText("comp.waterfall.watchlist"), Integer.valueOf(MODE_WATCHLIST)));
		// Starts on the first value added, the symbols entry, matching the initial mode.
		modeButton.setValue(modeButton.getAvailableValues().iterator().next(), false);

		watchlistButton = new WatchlistButton(this, QuoteUtils.buildPortfolioTree(null, true));
		watchlistButton.setText(languageManager.getText("comp.waterfall.selectwl"));
		// setMode shows it only in watch list mode.
		watchlistButton.setVisible(false);

		titlebarPanel.add(statusPanel);
		titlebarPanel.add(modeButton);
		titlebarPanel.add(watchlistButton);
		titlebarPanel.add(filterPanel.getToggleButton());

		getRealPanel().setLayout(new BorderLayout());
		add(filterPanel, BorderLayout.NORTH);
		add(panel, BorderLayout.CENTER);
		// Starts hidden; setProperties can show it from the "fvisible" key.
		filterPanel.setVisibleImmediately(false);

		// Read before setProperties, which can replace symbols but never this value.
		hibernatedSymbol = props.getProperty("symbol");
		setProperties(props);
	}

	/** Date, time, size, value and broker fields. */
	private final class WaterfallFilterPanel extends FilterPanel {

		WaterfallFilterPanel() {
			super(true, true);
			// Enter in any field applies all five fields at once.
			ActionListener apply = e -> applyFilter();
			for (JTextField f : filterFields())
				f.addActionListener(apply);
			addComponentsPanel(new Component[] {
				new LCLabel(languageManager.getCommonText("date").concat(":")), dateFilterField,
				new LCLabel(languageManager.getCommonText("time").concat(":")), timeFilterField,
				new LCLabel(languageManager.getCommonText("size").concat(":")), sizeFilterField,
				new LCLabel(languageManager.getCommonText("value").concat(":")), valueFilterField,
				new LCLabel(languageManager.getText("comp.waterfall.broker").concat(":")), brokerFilterField}, 0, 0, 1, 1);
		}

		public void onAction() {
			applyFilter();
		}

		public void resetFilter() {
			for (JTextField f : filterFields())
				f.setText("");
			applyFilter();
		}

		public String getFilterFieldsTooltipValue() {
			StringBuilder sb = new StringBuilder();
			for (JTextField f : filterFields())
				if (!CommonUtils.isEmpty(f.getText()))
					sb.append("<div>").append(f.getText()).append("</div>");
			return sb.toString();
		}

		public Component getFilterFieldToFocus() {
			// The size field is the one returned for focus, not the first field.
			return sizeFilterField;
		}
	}

	private JTextField[] filterFields() {
		return new JTextField[] {dateFilterField, timeFilterField, sizeFilterField, valueFilterField, brokerFilterField};
	}

	/** Passes the fields to the tick filter of the data source. */
	void applyFilter() {
		// All five values, trimmed, are set before the model's applyFilter, so the ticks are
		// filtered once with the whole set.
		TradeTickCompositeFilter filter = dataSource.getFilter();
		filter.setDateFilterValue(dateFilterField.getText().trim());
		filter.setTimeFilterValue(timeFilterField.getText().trim());
		filter.setSizeFilterValue(sizeFilterField.getText().trim());
		filter.setValueFilterValue(valueFilterField.getText().trim());
		filter.setBrokerFilterValue(brokerFilterField.getText().trim());
		dataSource.applyFilter();
		filterPanel.refreshToolTip();
		// The status and view follow later on the event thread through the refresher.
		refresher.refresh();
	}

	boolean isFilterVisible() {
		return filterPanel.isPanelVisible();
	}

	boolean isBlockTrades() {
		return dataSource.getFilter().isBlockTrades();
	}

	void setBlockTrades(boolean blockTrades) {
		// Toggled by WATERFALL_BLOCKTRADE; filters again at once and leaves the text fields as
		// they are.
		dataSource.getFilter().setBlockTrades(blockTrades);
		dataSource.applyFilter();
		refresher.refresh();
	}

	/** Switches between the symbol list and a watch list. */
	void setMode(int newMode) {
		mode = newMode;
		watchlistButton.setVisible(mode == MODE_WATCHLIST);
		// The model gets the stored portfolio or symbols, so switching back and forth keeps both;
		// a null portfolio is passed on as it is.
		if (mode == MODE_WATCHLIST)
			dataSource.setPortfolio(portfolio);
		else
			dataSource.setSymbols(symbols);
		refresher.refresh();
	}

	/** The watch list picker chose a list (or none). */
	void portfolioChanged() {
		// Does not feed the data source; the watch list button sets the model's portfolio itself
		// before calling this.
		Object value = watchlistButton.getValue();
		portfolio = value instanceof IPortfolio ? (IPortfolio) value : null;
		refresher.refresh();
	}

	Command getAction(ActionInfo action) {
		return createCommand(action);
	}

	public Command createCommand(ActionInfo action) {
		// Only these two actions are handled here; all others go to the base class.
		switch (action) {
			case WATERFALL_SHOWFILTER: return () -> filterPanel.toggleVisible();
			case WATERFALL_BLOCKTRADE: return () -> setBlockTrades(!isBlockTrades());
			default: return super.createCommand(action);
		}
	}

	/** "Add to filter" items for the size, value, broker, date and time of the clicked trade. */
	void addContextMenuItems(LCPopupMenu menu, WaterfallField field, TradeTick trade) {
		// No item without a field and a trade, for any other field, or when the trade's text for
		// that field is empty.
		if (field == null || trade == null)
			return;
		JTextField target = null;
		String text = null;
		switch (field) {
			case SIZE: target = sizeFilterField; text = String.valueOf(trade.getSize()); break;
			// The value is rounded to a whole number, so 1234.6 goes in as 1235.
			case VALUE: target = valueFilterField; text = String.valueOf(Math.round(trade.getValue())); break;
			// Buyer and seller both fill the single broker field.
			case BUYER_ID: target = brokerFilterField; text = trade.getBuyerId(); break;
			case SELLER_ID: target = brokerFilterField; text = trade.getSellerId(); break;
			case DATE: target = dateFilterField; text = trade.getDate(); break;
			case TIME: target = timeFilterField; text = trade.getTime(); break;
			default: return;
		}
		if (CommonUtils.isEmpty(text))
			return;
		final JTextField f = target;
		final String value = text;
		menu.addMenuItem(languageManager.getText("comp.waterfall.addtofilter") + " " + field + " = " + value, null, -1,
			() -> {
				// The panel opens first so the value is seen; the new text replaces that field's
				// text and the other fields stay.
				if (!isFilterVisible())
					filterPanel.toggleVisible();
				f.setText(value);
				applyFilter();
			});
	}

	/** Coalesces refreshes from the data source's thread onto the event thread. */
	final class Refresher implements Runnable {
		/**
		 * True from a refresh until run starts; refresh calls in between queue nothing.
		 */
		private boolean pending;

		synchronized void refresh() {
			if (!pending) {
				pending = true;
				SwingUtilities.invokeLater(this);
			}
		}

		public void run() {
			synchronized (this) {
				// Cleared before the work, so a refresh that arrives while run updates the view
				// queues another run instead of being lost.
				pending = false;
			}
			statusPanel.setWaterfallProvider(dataSource.getWaterfallProvider());
			statusPanel.refreshTooltip();
			panel.repaint();
		}
	}

	public void setSymbol(String symbol) {
		// A banned pad takes no symbol at all.
		if (isBanned())
			return;
		super.setSymbol(symbol);
		symbols = CommonUtils.stringOrDefault(symbol, "");
		// Leaving watch list mode also puts the dropdown back on the symbols entry.
		if (mode != MODE_SYMBOLS)
			modeButton.setValue(modeButton.getAvailableValues().iterator().next(), false);
		setMode(MODE_SYMBOLS);
	}

	public String getSymbol() {
		// In watch list mode the pad reports no symbol.
		return mode == MODE_SYMBOLS ? symbols : null;
	}

	public void setHibernatedSymbol(String symbol) {
		hibernatedSymbol = symbol;
	}

	public void hibernate() {
		super.hibernate();
		// Saved for activate, which puts it back only if symbols is empty by then.
		hibernatedSymbol = symbols;
		dataSource.stop();
	}

	public boolean activate() {
		if (!super.activate())
			return false;
		if (!CommonUtils.isEmpty(hibernatedSymbol) && CommonUtils.isEmpty(symbols))
			symbols = hibernatedSymbol;
		// Sends the current source to the model again before the model starts.
		setMode(mode);
		dataSource.start();
		return true;
	}

	public void dispose() {
		// The model stops before the base class disposes the pad.
		dataSource.stop();
		super.dispose();
	}

	public boolean isLinkable() {
		return true;
	}

	public Image getImage() {
		return ResourceManager.waterfallPadImage;
	}

	public void showProperties() {
		new WaterfallPropertiesDialog(panel).showRelativeTo(this);
	}

	public boolean isPrintable() {
		return true;
	}

	public void printPad() {
		printTable(panel.getWaterfallTable());
	}

	public BorderPrintInfo getBorderPrintInfo() {
		BorderPrintInfo info = new BorderPrintInfo();
		info.setHeaderTitle(languageManager.getText("comp.waterfall.title"));
		// Printed source: the watch list's name, an empty string when none is chosen, or the
		// symbol string.
		String source = mode == MODE_WATCHLIST ? (portfolio != null ? portfolio.getName() : "") : symbols;
		info.addKeyValues(new String[] {languageManager.getCommonText("sym")}, new String[] {source});
		return info;
	}

	public LCSessionProperties getProperties() {
		LCSessionProperties p = super.getProperties();
		p.setInt("mode", mode);
		p.setProperty("symbol", symbols);
		// Written only when a list is chosen; setProperties keeps the current portfolio when the
		// key is missing or its UID no longer finds a list.
		if (portfolio != null)
			p.setProperty("portfolio", portfolio.getUID());
		p.setProperty("fields", dataSource.getFields());
		p.setBoolean("fvisible", isFilterVisible());
		p.setBoolean("blocktrades", isBlockTrades());
		// The field texts are stored untrimmed; applyFilter trims them again after loading.
		p.setProperty("fdate", dateFilterField.getText());
		p.setProperty("ftime", timeFilterField.getText());
		p.setProperty("fsize", sizeFilterField.getText());
		p.setProperty("fvalue", valueFilterField.getText());
		p.setProperty("fbroker", brokerFilterField.getText());
		p.setFont("font", properties.font);
		p.setColor("bg", properties.background);
		p.setColor("fg", properties.foreground);
		p.setColor("sbg", properties.selectionColor);
		p.setColor("upcol", properties.upColor);
		p.setColor("downcol", properties.downColor);
		p.setBoolean("gh", properties.showHorizontalLines);
		p.setBoolean("gv", properties.showVerticalLines);
		p.setColor("gc", properties.gridColor);
		p.setBoolean("showdate", properties.showDate);
		p.setBoolean("showtime", properties.showTime);
		p.setProperty("dateformat", properties.dateFormatPattern);
		p.setProperty("timeformat", properties.timeFormatPattern);
		p.setInt("trend", properties.trendIndicatorMode);
		p.setBoolean("links", properties.showLinks);
		p.setProperty("linkstyle", properties.linkStyle);
		p.setBoolean("dblclick", properties.blockTradesOnly);
		p.setProperty("dblclickaction", properties.filterText);
		return p;
	}

	public void setProperties(LCSessionProperties p) {
		super.setProperties(p);
		properties.font = p.getFont("font", properties.font);
		properties.background = p.getColor("bg", properties.background);
		properties.foreground = p.getColor("fg", properties.foreground);
		properties.selectionColor = p.getColor("sbg", properties.selectionColor);
		properties.upColor = p.getColor("upcol", properties.upColor);
		properties.downColor = p.getColor("downcol", properties.downColor);
		properties.showHorizontalLines = p.getBoolean("gh", properties.showHorizontalLines);
		properties.showVerticalLines = p.getBoolean("gv", properties.showVerticalLines);
		properties.gridColor = p.getColor("gc", properties.gridColor);
		properties.showDate = p.getBoolean("showdate", properties.showDate);
		properties.showTime = p.getBoolean("showtime", properties.showTime);
		properties.dateFormatPattern = p.getProperty("dateformat", properties.dateFormatPattern);
		properties.timeFormatPattern = p.getProperty("timeformat", properties.timeFormatPattern);
		properties.updateDateTimeFormat();
		properties.trendIndicatorMode = p.getInt("trend", properties.trendIndicatorMode);
		properties.showLinks = p.getBoolean("links", properties.showLinks);
		properties.linkStyle = p.getProperty("linkstyle", properties.linkStyle);
		properties.blockTradesOnly = p.getBoolean("dblclick", properties.blockTradesOnly);
		properties.filterText = p.getProperty("dblclickaction", properties.filterText);
		// The panel takes the display settings in one step after all of them are read.
		panel.applyProperties();

		if (p.containsKey("fields"))
			dataSource.setFields(p.getProperty("fields"));
		dateFilterField.setText(p.getProperty("fdate", dateFilterField.getText()));
		timeFilterField.setText(p.getProperty("ftime", timeFilterField.getText()));
		sizeFilterField.setText(p.getProperty("fsize", sizeFilterField.getText()));
		valueFilterField.setText(p.getProperty("fvalue", valueFilterField.getText()));
		brokerFilterField.setText(p.getProperty("fbroker", brokerFilterField.getText()));
		// Set before applyFilter so a single filter pass uses both the flag and the restored
		// fields.
		dataSource.getFilter().setBlockTrades(p.getBoolean("blocktrades", isBlockTrades()));
		applyFilter();
		if (p.containsKey("fvisible"))
			filterPanel.setVisibleImmediately(p.getBoolean("fvisible", false));

		if (p.containsKey("portfolio")) {
			IPortfolio saved = PortfolioManager.getInstance().getPortfolioByUid(p.getProperty("portfolio"));
			if (saved != null) {
				portfolio = saved;
				watchlistButton.setText(saved.getName());
			}
		}
		if (p.containsKey("symbol"))
			symbols = CommonUtils.stringOrDefault(p.getProperty("symbol"), "");
		// Handled last, after symbols and portfolio are read, so setMode sends the restored source
		// to the model; the dropdown goes to the entry whose Integer matches.
		if (p.containsKey("mode")) {
			int m = p.getInt("mode", mode);
			for (Object v : modeButton.getAvailableValues())
				if (((Integer) ((NameValuePair) v).getValue()).intValue() == m)
					modeButton.setValue(v, false);
			setMode(m);
		}
	}

	/**
	 * Tree button for choosing the pad's portfolio. Selections only take effect while pad.mode is MODE_WATCHLIST.
	 */
	static final class WatchlistButton extends LCTreeButton
	{
		private WaterfallPad pad;

		WatchlistButton( final WaterfallPad pad, DefaultMutableTreeNode root )
		{
			super( root );
			this.pad = pad;
		}

		@Override
		public void onValueSelected( final Object value )
		{
			// Outside watch list mode a selection changes nothing, not even the button text.
			if ( pad.mode != MODE_WATCHLIST )
				return;

			// A non-portfolio value clears the portfolio and shows its text, or the select prompt when
			// it is null. portfolioChanged runs in both cases.
			IPortfolio portfolio = null;
			if ( value instanceof IPortfolio )
			{
				portfolio = (IPortfolio)value;
				// A list whose positions stay on the server is loaded first and comes back here.
				if ( !portfolio.isLoaded() && portfolio.getPortfolioType().isExportable() )
				{
					// Returns without calling portfolioChanged, so the pad's portfolio stays as it
					// was until the loaded list comes back.
					PortfolioManager.getInstance().loadPortfolio( portfolio, new TreeButtonPortfolioSelector( this ) );
					return;
				}
				setText( portfolio.getName() );
				// The model gets the list here; portfolioChanged then reads the pad's portfolio
				// from the button's value.
				pad.dataSource.setPortfolio( portfolio );
			}
			else
			{
				setText( value != null ? value.toString() : WaterfallPad.languageManager.getText( "comp.waterfall.selectwl" ) );
				pad.dataSource.setPortfolio( null );
			}
			pad.portfolioChanged();
		}

		@Override
		public void initialize()
		{
			expandAll();
		}

		@Override
		public final Dimension getPreferredSize()
		{
			// Width is at least 120 pixels, and the height is unchanged.
			final Dimension dims = super.getPreferredSize();
			if ( dims.width < 120 )
				return new Dimension( 120, dims.height );
			else
				return dims;
		}
	}
}
