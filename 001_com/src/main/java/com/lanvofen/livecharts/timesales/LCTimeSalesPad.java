/*
 * Builds a pad around one LCTimeSalesPanel, with a title bar (status, tick type drop-down, filter
 * toggle, pause) and a filter panel whose text fields applyFilter reads and pushes into that
 * panel. Price, size, value and broker text goes over as typed. Date and time text is parsed here
 * into a TimeSalesUtil.DateTimeInfo span, and a span that differs from the panel's current one
 * makes the panel reload the symbol. Clicking a table cell reaches addCustomMenuItems in the
 * nested panel subclass, which offers to copy the cell into a filter field. Session properties
 * carry the symbol, filters, view flags and table styling, and hibernate and activate release and
 * restore the symbol.
 */
package com.lanvofen.livecharts.timesales;

import com.lanvofen.jmaf.timesales.TimeSalesField;
import com.lanvofen.jmaf.timesales.TimeSalesFilterInfo;
import com.lanvofen.jmaf.timesales.TimeSalesProvider;
import com.lanvofen.jmaf.timesales.TimeSalesUtil;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.livecharts.applets.LCPad;
import com.lanvofen.livecharts.common.FilterPanel;
import com.lanvofen.livecharts.common.LCDropDownButton;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.LCPopupMenu;
import com.lanvofen.livecharts.common.LCTextField;
import com.lanvofen.livecharts.common.LCToggleButton;
import com.lanvofen.livecharts.common.SmallStatusPanel;
import com.lanvofen.livecharts.print.border.BorderPrintInfo;
import com.lanvofen.livecharts.print.border.BorderPrintInfoProvider;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.runtime.actions.ActionInfo;
import com.lanvofen.util.Command;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.i18n.LanguageManager;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Image;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.math.RoundingMode;

import javax.swing.JTextField;
import com.lanvofen.jmaf.timesales.TimeSalesFields;
import com.lanvofen.jmaf.timesales.TimeSalesInfo;
import com.lanvofen.jmaf.util.DateTimeFormat;

/**
 * Time and sales pad: the trade and quote tape of one symbol, with a filter panel (price, size,
 * value, broker id, date and time), a tick type selector and a pause button.
 */
public class LCTimeSalesPad extends LCPad implements BorderPrintInfoProvider {

	/**
	 * One shared lookup instance for the whole class; the nested panel reaches it as
	 * LCTimeSalesPad.messages to build its menu labels.
	 */
	static final LanguageManager messages = LanguageManager.getInstance();

	/**
	 * Milliseconds in 24 hours (24 * 60 * 60 * 1000). It rounds the current time down to the start
	 * of a day and sets the default end of day.
	 */
	private static final long DAY = 86400000L;

	/**
	 * Created in the constructor as a FilterMenuTimeSalesPanel; it holds the tape data, the value
	 * filters, the tick type and the current date and time span.
	 */
	final LCTimeSalesPanel panel;

	final FilterPanel filterPanel;

	/**
	 * These four texts are trimmed and passed to the panel unparsed by applyValueFilters, and they
	 * are the only filter texts saved in the session properties.
	 */
	final JTextField priceFilterField = new LCTextField(6);
	final JTextField sizeFilterField = new LCTextField(6);
	final JTextField valueFilterField = new LCTextField(6);
	final JTextField brokerIdField = new LCTextField(4);
	/** Single trading day, "MM/DD/YY"; empty means today. */
	final JTextField dateEqualsField = new LCTextField(7);
	/** Block trades: first and last day. */
	final JTextField dateFromField = new LCTextField(7);
	final JTextField dateToField = new LCTextField(7);
	/** Time range "HH:MM-HH:MM", either end may be left out. */
	final JTextField timeField = new LCTextField(9);
	/** Block trades: time bounds. */
	final JTextField timeFromField = new LCTextField(5);
	final JTextField timeToField = new LCTextField(5);

	/**
	 * The date and time captions are set in the filter panel constructor; the dash labels are
	 * shown only for block trades, by updateFilterFields.
	 */
	private final LCLabel dateLabel = new LCLabel();
	private final LCLabel timeLabel = new LCLabel();
	private final LCLabel dashDateLabel = new LCLabel("-");
	private final LCLabel dashTimeLabel = new LCLabel("-");

	/**
	 * Driven only by updateStatusDisplay, from the status of the panel's provider.
	 */
	private final SmallStatusPanel statusPanel = new SmallStatusPanel();
	private final LCToggleButton pauseButton;
	private final LCDropDownButton typeButton;

	/**
	 * Symbol to load on activate: read from the properties in the constructor, taken from the
	 * panel by hibernate, or set from outside.
	 */
	private String hibernatedSymbol;

	/**
	 * The order matters: panel must exist before the drop-down is filled with its registered
	 * filter infos, and before updateFilterFields and setProperties read from it.
	 */
	public LCTimeSalesPad(LiveChartState state, LCSessionProperties properties) {
		super(state, messages.getString("comp.timesales.title"), properties);

		// The same pad is passed in both pad positions, so the menu callbacks and the superclass
		// see one pad.
		panel = new FilterMenuTimeSalesPanel(this, state, this);
		filterPanel = new TimeSalesFilterPanel();

		// Both user clicks and setPaused end in setPaused, which puts the button back in step with
		// the panel's real state.
		pauseButton = new LCToggleButton(ResourceManager.pauseStateIcon) {
			public void onSelectionChanged(boolean selected) {
				setPaused(selected);
			}
		};
		pauseButton.setToolTipText(messages.getString("comp.timesales.pause"));

		// A null selection is ignored; any other value is cast to TimeSalesFilterInfo and changes
		// both the tape and which date and time fields show.
		typeButton = new LCDropDownButton() {
			public void onValueSelected(Object value) {
				if (value != null) {
					panel.setFilterInfo((TimeSalesFilterInfo) value);
					updateFilterFields();
				}
			}
		};
		typeButton.addAvailableValues(panel.getRegisteredFilterInfos());
		typeButton.setValue(TimeSalesFilterInfo.ALL_FILTER_INFO, false);

		titlebarPanel.add(statusPanel);
		titlebarPanel.add(typeButton);
		titlebarPanel.add(filterPanel.getToggleButton());
		titlebarPanel.add(pauseButton);

		getRealPanel().setLayout(new BorderLayout());
		add(filterPanel, BorderLayout.NORTH);
		add(panel, BorderLayout.CENTER);
		// The filter panel starts hidden; setProperties shows it again when "fvisible" is stored
		// as true.
		filterPanel.setVisibleImmediately(false);
		// Matches the visible date and time fields to the panel's initial tick type before any
		// properties are loaded.
		updateFilterFields();

		// Read before setProperties because setProperties skips setSymbol for a hibernated pad, so
		// this stored value is what activate later loads.
		hibernatedSymbol = properties.getProperty("symbol");
		setProperties(properties);
	}

	/** The fields and labels of the filter panel. */
	private final class TimeSalesFilterPanel extends FilterPanel {

		TimeSalesFilterPanel() {
			super(true, true);
			// One shared listener: Enter in any of the ten fields applies all of them at once, not
			// only the field that fired.
			ActionListener apply = e -> applyFilter();
			for (JTextField f : allFilterFields())
				f.addActionListener(apply);
			// The first row holds the value filters. The second row holds both the single-day and
			// block-trade date and time fields, and updateFilterFields later hides one set.
			addComponentsPanel(new Component[] {
				new LCLabel(messages.getString("comp.timesales.price").concat(":")), priceFilterField,
				new LCLabel(messages.getString("comp.timesales.size").concat(":")), sizeFilterField,
				new LCLabel(messages.getString("comp.timesales.value").concat(":")), valueFilterField,
				new LCLabel(messages.getString("comp.timesales.brokerid").concat(":")), brokerIdField}, 0, 0, 1, 1);
			addComponentsPanel(new Component[] {
				dateLabel, dateEqualsField, dateFromField, dashDateLabel, dateToField,
				timeLabel, timeField, timeFromField, dashTimeLabel, timeToField}, 0, 0, 1, 1);
			dateLabel.setText(messages.getString("comp.timesales.date").concat(":"));
			timeLabel.setText(messages.getString("comp.timesales.time").concat(":"));
		}

		public void onAction() {
			applyFilter();
		}

		/**
		 * Clears the date and time fields too, so the applyFilter that follows asks for today with
		 * unlimited history and may reload the symbol.
		 */
		public void resetFilter() {
			for (JTextField f : allFilterFields())
				f.setText("");
			applyFilter();
		}

		/**
		 * Only non-empty value filters are listed, one HTML div each; a price of "10.5" adds
		 * "<div>", the translated price label, ": 10.5" and "</div>". Date and time are never
		 * listed.
		 */
		public String getFilterFieldsTooltipValue() {
			StringBuilder sb = new StringBuilder();
			String[] keys = {"price", "size", "value", "brokerid"};
			JTextField[] fields = {priceFilterField, sizeFilterField, valueFilterField, brokerIdField};
			for (int i = 0; i < keys.length; i++)
				if (!CommonUtils.isEmpty(fields[i].getText()))
					sb.append("<div>").append(messages.getString("comp.timesales." + keys[i]))
						.append(": ").append(fields[i].getText()).append("</div>");
			return sb.toString();
		}

		public Component getFilterFieldToFocus() {
			return priceFilterField;
		}
	}

	/**
	 * Returns a new array on each call, in the same order the fields are laid out.
	 */
	private JTextField[] allFilterFields() {
		return new JTextField[] {priceFilterField, sizeFilterField, valueFilterField, brokerIdField,
			dateEqualsField, dateFromField, dateToField, timeField, timeFromField, timeToField};
	}

	/** Block trades filter on a date and time range, other ticks on one day and a time span. */
	private void updateFilterFields() {
		// Block trades show the from/to date and time pairs with dashes; other tick types show one
		// date field and one time range field.
		boolean block = panel.isBlockTrade();
		dateEqualsField.setVisible(!block);
		timeField.setVisible(!block);
		dateFromField.setVisible(block);
		dateToField.setVisible(block);
		dashDateLabel.setVisible(block);
		timeFromField.setVisible(block);
		timeToField.setVisible(block);
		dashTimeLabel.setVisible(block);
		// Revalidated so the layout drops or restores the space of the fields just hidden or
		// shown.
		filterPanel.revalidate();
	}

	boolean isFilterVisible() {
		return filterPanel.isPanelVisible();
	}

	/** Passes the filter fields to the panel; a changed date or time range asks for new data. */
	void applyFilter() {
		// Value filters go to the panel first and always, even when the date or time text below
		// fails to parse.
		applyValueFilters();
		TimeSalesUtil.DateTimeInfo dti = requestedDateTimeInfo();
		if (dti == null) {
			// Unparsable text is not applied.
			java.awt.Toolkit.getDefaultToolkit().beep();
		} else if (!dti.equals(panel.getDateTimeInfo()) && panel.getSymbol() != null) {
			panel.updateSymbol(panel.getSymbol(), dti);
		}
		// Refreshed last so the tooltip shows the value filters just applied.
		filterPanel.refreshToolTip();
	}

	private void applyValueFilters() {
		panel.setPriceFilter(priceFilterField.getText().trim());
		panel.setSizeFilter(sizeFilterField.getText().trim());
		panel.setValueFilter(valueFilterField.getText().trim());
		panel.setBrokerIdFilter(brokerIdField.getText().trim());
	}

	/** The span the date and time fields ask for, or null when they do not parse. */
	private TimeSalesUtil.DateTimeInfo requestedDateTimeInfo() {
		// Outside block trades the one date serves as both first and last day, and the time field
		// "HH:MM-HH:MM" is split at its dash into start and end.
		return panel.isBlockTrade()
			? toDateTimeInfo(dateFromField.getText(), dateToField.getText(),
				timeFromField.getText(), timeToField.getText())
			: toDateTimeInfo(dateEqualsField.getText(), dateEqualsField.getText(),
				beforeDash(timeField.getText()), afterDash(timeField.getText()));
	}

	/**
	 * "09:30-16:00" gives "09:30", "-16:00" gives "", and text with no dash is returned whole, so
	 * it is read as a start time.
	 */
	static String beforeDash(String range) {
		int i = range.indexOf('-');
		return i < 0 ? range : range.substring(0, i);
	}

	/**
	 * "09:30-16:00" gives "16:00", "09:30-" gives "", and text with no dash gives "", so a lone
	 * time never sets an end.
	 */
	static String afterDash(String range) {
		int i = range.indexOf('-');
		return i < 0 ? "" : range.substring(i + 1);
	}

	/**
	 * Builds the requested span from "MM/DD/YY" days and "HH:MM[:SS]" times. An empty first day
	 * is today, an empty last day is the first day; an empty start time is midnight and an empty
	 * end time the end of the last day. With nothing entered, today with unlimited history.
	 * Returns null when a text does not parse or the span is empty.
	 */
	static TimeSalesUtil.DateTimeInfo toDateTimeInfo(String dayFrom, String dayTo, String timeFrom, String timeTo) {
		// Trimmed before the empty checks, so a field holding only spaces counts as empty.
		dayFrom = dayFrom.trim();
		dayTo = dayTo.trim();
		timeFrom = timeFrom.trim();
		timeTo = timeTo.trim();
		// Integer division drops the part of the day already gone; for example 1.5 days
		// (129,600,000) becomes 86,400,000.
		long today = DateTime.getCurrentTime().getTotalMilliseconds() / DAY * DAY;
		long first = dayFrom.isEmpty() ? today : parseDay(dayFrom);
		long last = dayTo.isEmpty() ? first : parseDay(dayTo);
		long start = timeFrom.isEmpty() ? 0 : parseTime(timeFrom);
		// DAY - 1000 is 23:59:59, the last whole second of the day.
		long end = timeTo.isEmpty() ? DAY - 1000L : parseTime(timeTo);
		// The parsers return -1 for bad text. A span ending before it starts is refused too: on
		// one day, start 16:00 (57,600,000) and end 09:30 (34,200,000) fail because 34,200,000 <
		// 57,600,000. Equal start and end pass.
		if (first < 0 || last < 0 || start < 0 || end < 0 || last + end < first + start)
			return null;
		// The unlimited flag is set only when all four texts are empty; typing today's date
		// explicitly gives the same span without it.
		boolean unlimited = dayFrom.isEmpty() && dayTo.isEmpty() && timeFrom.isEmpty() && timeTo.isEmpty();
		return new TimeSalesUtil.DateTimeInfo(first + start, last + end, unlimited);
	}

	/** Start of the day "MM/DD/YY" (or YYYY) in DateTime milliseconds, -1 when invalid. */
	static long parseDay(String text) {
		// "03/15/24" splits into three parts; "03/15" or "2024-03-15" do not and give -1.
		String[] p = text.split("/");
		if (p.length != 3)
			return -1;
		try {
			// Each part is trimmed, so " 3 / 15 / 24 " parses; a non-numeric part throws and ends
			// in -1 below.
			int month = Integer.parseInt(p[0].trim()), day = Integer.parseInt(p[1].trim());
			int year = Integer.parseInt(p[2].trim());
			// A year below 100 is read in the 2000s, so "24" becomes 2024 and "2024" stays as it
			// is.
			if (year < 100)
				year += 2000;
			// The month length array is indexed by the 1-based month as entered; a day past that
			// length, such as 02/30, gives -1.
			if (month < 1 || month > 12 || day < 1 || day > DateTime.getMonthLengthsFor(year)[month])
				return -1;
			return new DateTime(year, month, day).getTotalMilliseconds();
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/** Milliseconds after midnight of "HH:MM" or "HH:MM:SS", -1 when invalid. */
	static long parseTime(String text) {
		// "9:30" and "9:30:15" split into two and three parts; "930" or "9:30:15:00" give -1.
		String[] p = text.split(":");
		if (p.length < 2 || p.length > 3)
			return -1;
		try {
			int h = Integer.parseInt(p[0].trim()), m = Integer.parseInt(p[1].trim());
			int s = p.length == 3 ? Integer.parseInt(p[2].trim()) : 0;
			// Hours must be 0 to 23, so "24:00" is refused; the end of day is expressed by leaving
			// the end empty.
			if (h < 0 || h > 23 || m < 0 || m > 59 || s < 0 || s > 59)
				return -1;
			// Computed in long; "9:30" gives (9 * 60 + 30) * 60 * 1000 = 34,200,000.
			return ((h * 60L + m) * 60L + s) * 1000L;
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/** Text a filter field takes for a value: no grouping, at most six decimals. */
	static String formatFilterValue(double value) {
		// BigDecimal.valueOf uses the shortest decimal form of the double, so 0.1 stays 0.1;
		// 1.23456789 becomes "1.234568", 12.50 becomes "12.5", and 100.0 becomes "100" rather than
		// "1E+2" because of toPlainString.
		return BigDecimal.valueOf(value).setScale(6, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
	}

	/** Menu item that puts "= value" of a clicked cell into the filter field. */
	void addFilterMenuItem(LCPopupMenu menu, TimeSalesField field, double value, final JTextField target) {
		// Formatted once, so the menu label and the text put into the field always match.
		final String text = formatFilterValue(value);
		menu.addMenuItem(messages.getString("comp.timesales.addtofilter") + " " + field + " = " + text, null, -1,
			() -> {
				// Toggles only when hidden, since toggling an open panel would close it.
				if (!isFilterVisible())
					filterPanel.toggleVisible();
				target.setText(text);
				target.requestFocus();
				// Applied at once, so the copied value takes effect without pressing Enter.
				applyFilter();
			});
	}

	/** Tick type, view and filter items of the table's menu. */
	void addPadMenuItems(LCPopupMenu menu) {
		menu.addSeparator();
		TimeSalesFilterInfo current = panel.getCurrentFilterInfo();
		ActionInfo[] actions = {ActionInfo.TIMESALES_NOFILTER, ActionInfo.TIMESALES_TRADES,
			ActionInfo.TIMESALES_BIDASK, ActionInfo.TIMESALES_BID, ActionInfo.TIMESALES_ASK,
			ActionInfo.TIMESALES_BLOCKTRADE};
		// Pairs actions and filter infos by index, so the order of TimeSalesFilterInfo.values()
		// must match the actions array for the right radio item to be checked.
		TimeSalesFilterInfo[] infos = TimeSalesFilterInfo.values();
		for (int i = 0; i < actions.length; i++)
			menu.addActionRadioMenuItem(actions[i], infos[i] == current, createCommand(actions[i]));
		menu.addSeparator();
		menu.addActionCheckboxMenuItem(ActionInfo.TIMESALES_DYNAMIC, panel.isDynamic(),
			createCommand(ActionInfo.TIMESALES_DYNAMIC));
		menu.addActionCheckboxMenuItem(ActionInfo.TIMESALES_LONGVIEW, panel.isLongView(),
			createCommand(ActionInfo.TIMESALES_LONGVIEW));
		menu.addActionCheckboxMenuItem(ActionInfo.TIMESALES_SHOWFILTER, isFilterVisible(),
			createCommand(ActionInfo.TIMESALES_SHOWFILTER));
		menu.addActionMenuItem(ActionInfo.TIMESALES_REFRESH, createCommand(ActionInfo.TIMESALES_REFRESH));
		menu.addSeparator();
	}

	/**
	 * Tick type items go through selectFilterInfo; toggles read the panel's state when run, not
	 * when the menu was built. Any other action goes to LCPad.
	 */
	public Command createCommand(ActionInfo action) {
		switch (action) {
			case TIMESALES_NOFILTER: return () -> selectFilterInfo(TimeSalesFilterInfo.ALL_FILTER_INFO);
			case TIMESALES_TRADES: return () -> selectFilterInfo(TimeSalesFilterInfo.TRADES_FILTER_INFO);
			case TIMESALES_BIDASK: return () -> selectFilterInfo(TimeSalesFilterInfo.BIDASK_FILTER_INFO);
			case TIMESALES_BID: return () -> selectFilterInfo(TimeSalesFilterInfo.BID_FILTER_INFO);
			case TIMESALES_ASK: return () -> selectFilterInfo(TimeSalesFilterInfo.ASK_FILTER_INFO);
			case TIMESALES_BLOCKTRADE: return () -> selectFilterInfo(TimeSalesFilterInfo.BLOCKTRADES_FILTER_INFO);
			case TIMESALES_DYNAMIC: return () -> panel.setDynamic(!panel.isDynamic());
			case TIMESALES_LONGVIEW: return () -> panel.setLongView(!panel.isLongView());
			case TIMESALES_SHOWFILTER: return () -> filterPanel.toggleVisible();
			case TIMESALES_REFRESH: return () -> panel.refreshProvider();
			default: return super.createCommand(action);
		}
	}

	/**
	 * Keeps the drop-down, the panel's filter and the visible date and time fields in step; used
	 * by the menu commands and by setProperties.
	 */
	private void selectFilterInfo(TimeSalesFilterInfo info) {
		typeButton.setValue(info, false);
		panel.setFilterInfo(info);
		updateFilterFields();
	}

	/** Stops or resumes the tape; the button follows. */
	void setPaused(boolean paused) {
		// Does nothing without a model or when the panel is already in the requested state.
		if (panel.getTimeSalesModel() != null && panel.isPaused() != paused)
			panel.setPaused(paused);
		// Read back from the panel, so with no model the button always returns to unselected.
		pauseButton.setSelected(panel.getTimeSalesModel() != null && panel.isPaused());
	}

	/** Shows the provider's status: 0 idle, 1 loading, 3 disconnected. */
	void updateStatusDisplay() {
		// With no provider yet the status shown is 0.
		TimeSalesProvider provider = panel.getTimeSalesModel();
		statusPanel.setStatus(provider == null ? 0 : provider.getStatus());
	}

	public void setSymbol(String symbol) {
		// A banned pad ignores the symbol entirely, including the filter fields.
		if (!isBanned()) {
			super.setSymbol(symbol);
			applyValueFilters();
			TimeSalesUtil.DateTimeInfo dti = requestedDateTimeInfo();
			// Unlike applyFilter, text that does not parse does not stop the load; a default
			// DateTimeInfo is used instead.
			panel.updateSymbol(symbol, dti != null ? dti : new TimeSalesUtil.DateTimeInfo());
			updateStatusDisplay();
		}
	}

	public void setHibernatedSymbol(String symbol) {
		hibernatedSymbol = symbol;
	}

	public void hibernate() {
		super.hibernate();
		// Saves the panel's symbol before its resources are released, so activate can load it
		// again.
		hibernatedSymbol = panel.getSymbol();
		panel.releaseResources();
	}

	public boolean activate() {
		// When the superclass refuses, no symbol is loaded; an empty stored symbol also loads
		// nothing.
		if (!super.activate())
			return false;
		if (!CommonUtils.isEmpty(hibernatedSymbol))
			setSymbol(hibernatedSymbol);
		return true;
	}

	public void dispose() {
		// Releases the panel's resources before the superclass disposes the pad.
		panel.releaseResources();
		super.dispose();
	}

	public boolean isLinkable() {
		return true;
	}

	public Image getImage() {
		return ResourceManager.timeSalesPadImage;
	}

	public void showProperties() {
		panel.showPropertiesDialog();
	}

	public boolean isPrintable() {
		return true;
	}

	public void printPad() {
		printTable(panel.getTimeSalesTable());
	}

	public BorderPrintInfo getBorderPrintInfo() {
		BorderPrintInfo info = new BorderPrintInfo();
		info.setHeaderTitle(messages.getString("comp.timesales.title"));
		// A pad with no symbol prints an empty value rather than null.
		info.addKeyValues(new String[] {messages.getCommonString("sym")},
			new String[] {CommonUtils.stringOrDefault(getSymbol(), "")});
		return info;
	}

	public LCSessionProperties getProperties() {
		// The date and time filter texts are not stored, so a restored pad opens on the default
		// span.
		LCSessionProperties p = super.getProperties();
		LCTimeSalesProperties t = panel.getTimeSalesProperties();
		p.setProperty("symbol", panel.getSymbol());
		p.setProperty("filter", panel.getCurrentFilterInfo().getName());
		p.setBoolean("dynamic", panel.isDynamic());
		p.setBoolean("longview", panel.isLongView());
		p.setBoolean("fvisible", isFilterVisible());
		p.setProperty("fprice", priceFilterField.getText());
		p.setProperty("fsize", sizeFilterField.getText());
		p.setProperty("fvalue", valueFilterField.getText());
		p.setProperty("fbroker", brokerIdField.getText());
		p.setProperty("shortfields", panel.getTimeSalesTable().getShortFields());
		p.setProperty("longfields", panel.getTimeSalesTable().getLongFields());
		p.setFont("font", t.font);
		p.setColor("selbg", t.selectionBackground);
		p.setColor("askfg", t.askForeground);
		p.setColor("askbg", t.askBackground);
		p.setColor("bidfg", t.bidForeground);
		p.setColor("bidbg", t.bidBackground);
		p.setColor("taafg", t.tradeAboveAskForeground);
		p.setColor("taabg", t.tradeAboveAskBackground);
		p.setColor("tatafg", t.tradeAtAskForeground);
		p.setColor("tatabg", t.tradeAtAskBackground);
		p.setColor("tinfg", t.tradeInsideForeground);
		p.setColor("tinbg", t.tradeInsideBackground);
		p.setColor("tatbfg", t.tradeAtBidForeground);
		p.setColor("tatbbg", t.tradeAtBidBackground);
		p.setColor("tbbfg", t.tradeBelowBidForeground);
		p.setColor("tbbbg", t.tradeBelowBidBackground);
		p.setBoolean("hilo", t.highlightHighLow);
		p.setColor("highbg", t.highBackground);
		p.setColor("lowbg", t.lowBackground);
		p.setBoolean("s52", t.show52Ind);
		p.setBoolean("gh", t.showHorizontalLines);
		p.setBoolean("gv", t.showVerticalLines);
		p.setColor("gc", t.gridColor);
		p.setBoolean("fullprec", t.showFullPrecision);
		p.setBoolean("fullpriceprec", t.showFullPricePrecision);
		p.setProperty("dateformat", t.dateFormatPattern);
		p.setProperty("timeformat", t.timeFormatPattern);
		p.setInt("trend", t.trend);
		p.setBoolean("shorttypes", t.shortTypeNames);
		return p;
	}

	/**
	 * Each style value uses the current one as its default, so keys missing from the properties
	 * leave that setting as it is.
	 */
	public void setProperties(LCSessionProperties p) {
		super.setProperties(p);
		LCTimeSalesProperties t = panel.getTimeSalesProperties();
		t.font = p.getFont("font", t.font);
		t.selectionBackground = p.getColor("selbg", t.selectionBackground);
		t.askForeground = p.getColor("askfg", t.askForeground);
		t.askBackground = p.getColor("askbg", t.askBackground);
		t.bidForeground = p.getColor("bidfg", t.bidForeground);
		t.bidBackground = p.getColor("bidbg", t.bidBackground);
		t.tradeAboveAskForeground = p.getColor("taafg", t.tradeAboveAskForeground);
		t.tradeAboveAskBackground = p.getColor("taabg", t.tradeAboveAskBackground);
		t.tradeAtAskForeground = p.getColor("tatafg", t.tradeAtAskForeground);
		t.tradeAtAskBackground = p.getColor("tatabg", t.tradeAtAskBackground);
		t.tradeInsideForeground = p.getColor("tinfg", t.tradeInsideForeground);
		t.tradeInsideBackground = p.getColor("tinbg", t.tradeInsideBackground);
		t.tradeAtBidForeground = p.getColor("tatbfg", t.tradeAtBidForeground);
		t.tradeAtBidBackground = p.getColor("tatbbg", t.tradeAtBidBackground);
		t.tradeBelowBidForeground = p.getColor("tbbfg", t.tradeBelowBidForeground);
		t.tradeBelowBidBackground = p.getColor("tbbbg", t.tradeBelowBidBackground);
		t.highlightHighLow = p.getBoolean("hilo", t.highlightHighLow);
		t.highBackground = p.getColor("highbg", t.highBackground);
		t.lowBackground = p.getColor("lowbg", t.lowBackground);
		t.show52Ind = p.getBoolean("s52", t.show52Ind);
		t.showHorizontalLines = p.getBoolean("gh", t.showHorizontalLines);
		t.showVerticalLines = p.getBoolean("gv", t.showVerticalLines);
		t.gridColor = p.getColor("gc", t.gridColor);
		t.showFullPrecision = p.getBoolean("fullprec", t.showFullPrecision);
		t.showFullPricePrecision = p.getBoolean("fullpriceprec", t.showFullPricePrecision);
		t.dateFormatPattern = p.getProperty("dateformat", t.dateFormatPattern);
		t.timeFormatPattern = p.getProperty("timeformat", t.timeFormatPattern);
		// Set to null whenever the date and time patterns are reloaded above.
		t.dateTimeFormat = null;
		t.trend = p.getInt("trend", t.trend);
		t.shortTypeNames = p.getBoolean("shorttypes", t.shortTypeNames);

		// These view settings change only when their key is present; the defaults passed are never
		// used because of the containsKey checks.
		if (p.containsKey("shortfields"))
			panel.getTimeSalesTable().setShortFields(p.getProperty("shortfields"));
		if (p.containsKey("longfields"))
			panel.getTimeSalesTable().setLongFields(p.getProperty("longfields"));
		if (p.containsKey("longview"))
			panel.setLongView(p.getBoolean("longview", false));
		if (p.containsKey("dynamic"))
			panel.setDynamic(p.getBoolean("dynamic", true));
		// The texts are only put in the fields here; they reach the panel through
		// applyValueFilters when setSymbol runs below.
		priceFilterField.setText(p.getProperty("fprice", priceFilterField.getText()));
		sizeFilterField.setText(p.getProperty("fsize", sizeFilterField.getText()));
		valueFilterField.setText(p.getProperty("fvalue", valueFilterField.getText()));
		brokerIdField.setText(p.getProperty("fbroker", brokerIdField.getText()));
		if (p.containsKey("fvisible"))
			filterPanel.setVisibleImmediately(p.getBoolean("fvisible", false));
		if (p.containsKey("filter")) {
			// A stored name that matches no filter info leaves the tick type unchanged.
			for (TimeSalesFilterInfo info : TimeSalesFilterInfo.values())
				if (info.getName().equals(p.getProperty("filter")))
					selectFilterInfo(info);
		}
		// A hibernated pad keeps the symbol for activate instead of loading it now.
		if (p.containsKey("symbol") && !isHibernated())
			setSymbol(p.getProperty("symbol"));
		// Styling is applied last, after every property above has been set.
		panel.applyTableStyle();
	}

	/**
	 * Adds "add to filter" items to the table's cell menu, for the cell that was clicked.
	 */
	static final class FilterMenuTimeSalesPanel extends LCTimeSalesPanel {
		/**
		 * The callbacks use this pad, not the one passed to the superclass.
		 */
		final LCTimeSalesPad pad;
		/**
		 * The first pad is kept for the callbacks and the second is passed to the superclass; the
		 * pad's constructor passes itself for both.
		 */
		FilterMenuTimeSalesPanel(LCTimeSalesPad pad1, LiveChartState state, LCTimeSalesPad pad)
		{
			super (state, pad);
			this.pad = pad1;
		}
		@Override
		final void addCustomMenuItems(LCPopupMenu menu, TimeSalesField field, TimeSalesInfo tsInfo)
		{
			// Other fields, and ASK or BID with no quote, add no menu item.
			if(field == TimeSalesFields.PRICE) {
				pad.addFilterMenuItem(menu, TimeSalesFields.PRICE, tsInfo.getPrice(),pad.priceFilterField);
			}
			else if(field == TimeSalesFields.ASK && tsInfo.getAsk() != null) {
				// Ask and bid prices both go into the price filter field, like the trade price.
				pad.addFilterMenuItem(menu, TimeSalesFields.ASK, tsInfo.getAsk().getPrice() , pad.priceFilterField);
			}
			else if(field == TimeSalesFields.BID && tsInfo.getBid() != null) {
				pad.addFilterMenuItem(menu, TimeSalesFields.BID, tsInfo.getBid().getPrice(), pad.priceFilterField);
			}
			else if(field == TimeSalesFields.SIZE) {
				pad.addFilterMenuItem(menu, TimeSalesFields.SIZE, tsInfo.getSize(), pad.sizeFilterField);
			}
			else if(field == TimeSalesFields.VALUE) {
				// Value is size times price, so a size of 10 at a price of 5 offers 50.
				pad.addFilterMenuItem(menu, TimeSalesFields.VALUE, tsInfo.getSize() * tsInfo.getPrice(),pad.valueFilterField);
			}
			else if(field == TimeSalesFields.BUYER_ID || field == TimeSalesFields.SELLER_ID) {
				// Buyer and seller IDs both fill the one broker ID field.
				String brokerId = (field == TimeSalesFields.BUYER_ID)?tsInfo.getBuyerID():tsInfo.getSellerID();
				// A null or empty broker ID adds no item.
				if(!CommonUtils.isEmpty(brokerId)) {
					menu.addMenuItem(LCTimeSalesPad.messages.getString("comp.timesales.addtofilter") + " " + LCTimeSalesPad.messages.getString("comp.timesales.brokerid") + " = " + brokerId, null, -1, new Command() {
						public void execute() {
							// Toggle only when hidden, since toggling an open panel would close it
							// before the field gets focus.
							if(!pad.isFilterVisible())
								pad.filterPanel.toggleVisible();

							// Only fills and focuses the field; the filter takes effect when Enter
							// in it fires the shared listener that calls applyFilter.
							pad.brokerIdField.setText(brokerId);
							pad.brokerIdField.requestFocus();
						}
					});
				}
			}
			else if(field == TimeSalesFields.DATE) {
				DateTime dt = tsInfo.getDateTime();
				if(dt != null) {
					// "MM/DD/YY" is the form parseDay reads, so a copied date parses back
					// unchanged.
					DateTimeFormat dateTimeFormat = new DateTimeFormat("MM/DD/YY", "HH:MM:SS");
					final String text = dateTimeFormat.formatDate(dt);
					// Block trades filter on a date range and get two items; other trades filter on a
					// single date.
					if(isBlockTrade()) {
						menu.addMenuItem(LCTimeSalesPad.messages.getString("comp.timesales.addtofilter") + " " + TimeSalesFields.DATE + " >= " + text, null, -1, new Command() {
							public void execute() {
								if(!pad.isFilterVisible())
									pad.filterPanel.toggleVisible();

								pad.dateFromField.setText(text);
								pad.dateFromField.requestFocus();
							}
						});
						menu.addMenuItem(LCTimeSalesPad.messages.getString("comp.timesales.addtofilter") + " " + TimeSalesFields.DATE + " <= " + text, null, -1, new Command() {
							public void execute() {
								if(!pad.isFilterVisible())
									pad.filterPanel.toggleVisible();

								pad.dateToField.setText(text);
								pad.dateToField.requestFocus();
							}
						});
					}
					else {
						menu.addMenuItem(LCTimeSalesPad.messages.getString("comp.timesales.addtofilter") + " " + TimeSalesFields.DATE + " = " + text, null, -1, new Command() {
							public void execute() {
								if(!pad.isFilterVisible())
									pad.filterPanel.toggleVisible();

								pad.dateEqualsField.setText(text);
								pad.dateEqualsField.requestFocus();
							}
						});
					}
				}
			}
			else if(field == TimeSalesFields.TIME) {
				DateTime dt = tsInfo.getDateTime();
				if(dt != null) {
					// Only the time is formatted, to the minute.
					DateTimeFormat dateTimeFormat = new DateTimeFormat("MM/DD/YY", "HH:MM");
					// "HH:MM" has two parts, a form parseTime accepts.
					final String text = dateTimeFormat.formatTime(dt);
					// One menu item per bound; each Command keeps its own operator, so the chosen item
					// decides which end of the range is filled.
					for(final String operator : new String[] {">=", "<="})
						menu.addMenuItem(LCTimeSalesPad.messages.getString("comp.timesales.addtofilter") + " " + TimeSalesFields.TIME + " " + operator + " " + text, null, -1, new Command() {
							public void execute() {
								if(!pad.isFilterVisible()) {
									pad.filterPanel.toggleVisible();
								}
								// "<=" fills the upper bound and ">=" the lower.
								boolean rightPart = "<=".equals(operator);
								if(isBlockTrade()) {
									JTextField  field = rightPart?pad.timeToField:pad.timeFromField;
									field.setText(text);
									field.requestFocus();
								}
								else  {
									// open-ended range: "-to" or "from-"
									pad.timeField.setText(rightPart?"-" + text:text + "-");
									pad.timeField.requestFocus();
								}
							}
						});
				}
			}
		}
	}
}
