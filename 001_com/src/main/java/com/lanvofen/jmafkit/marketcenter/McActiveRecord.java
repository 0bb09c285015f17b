/*
 * Keeps the live quote fields for one symbol received over a market-center session, and passes
 * each batch of changed fields to registered listeners. The constructor registers the record with
 * the monitor and the session and subscribes if the session is connected. onQuotesSnapshot then
 * stores a full field set and onQuotesSnapshotDelta merges later changes into fieldValues. Both
 * derive extra fields such as change, market, block totals, session codes and 52-week watermarks.
 * Watermarks live in a static map shared by every record with the same symbol. Instances are
 * shared by reference counting: clone increments, and dispose tears down and unsubscribes only
 * when the count reaches zero.
 */
package com.lanvofen.jmafkit.marketcenter;

import com.lanvofen.jmaf.ErgonomicName;
import com.lanvofen.jmaf.ErgonomicNameListener;
import com.lanvofen.jmaf.FormatDefinitionUpdateListener;
import com.lanvofen.jmaf.LiveFormatDef;
import com.lanvofen.jmaf.SimpleErgonomicName;
import com.lanvofen.jmaf.StatusListener;
import com.lanvofen.jmaf.TimeZoneOffset;
import com.lanvofen.jmaf.TimeZoneOffsetListener;
import com.lanvofen.jmaf.opinioninfo.OpinionInfoListener;
import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.ActiveFieldFlag;
import com.lanvofen.jmaf.tuple.ActiveRecord;
import com.lanvofen.jmaf.tuple.ActiveRecordListener;
import com.lanvofen.jmaf.tuple.ActiveRecordMonitor;
import com.lanvofen.jmaf.tuple.RefreshableActiveRecord;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.jmaf.tuple.StandardAdditionalyProvidedActiveField;
import com.lanvofen.jmaf.tuple.StandardCalculatedActiveField;
import com.lanvofen.jmaf.tuple.StandardPortfolioActiveField;
import com.lanvofen.jmaf.tuple.StatusFlagFactory;
import com.lanvofen.jmaf.tuple.StatusFlags;
import com.lanvofen.jmaf.util.FormatDefinition;
import com.lanvofen.jmaf.util.IOHelpers;
import com.lanvofen.jmaf.util.Price;
import com.lanvofen.jmaf.util.RString;
import com.lanvofen.jmaf.util.SimpleLiveFormatDef;
import com.lanvofen.jmaf.util.SimpleStatusDescription;
import com.lanvofen.jmaf.util.SimpleTimeZoneOffset;
import com.lanvofen.livecharts.applets.ActiveFieldFormatter;
import com.lanvofen.logging.Logger;
import com.lanvofen.util.ArrayUtil;
import com.lanvofen.util.Debug;
import com.lanvofen.util.FastVector;
import com.lanvofen.util.PackagedException;
import com.lanvofen.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

/**
 * API-internal implementation of ActiveRecord intf for MarketCenter protocol
 * data.
 */
public class McActiveRecord extends CommunicationEventsAdapter implements ErgonomicName, ErgonomicNameListener,
				FormatDefinitionUpdateListener, LiveFormatDef, TimeZoneOffset, TimeZoneOffsetListener, ActiveRecordListener, RefreshableActiveRecord {

	private final static Logger log = Logger.getLogger(McActiveRecord.class);
	/**
	 * Static map from symbol string to its GlobalSymbolTrackingState, so all records for the same
	 * symbol read and raise the same watermarks and reached flags. getGlobalState adds entries and
	 * nothing in this class removes them, so the values outlive a disposed record.
	 */
	private static Map globalStateBySymbol = new Hashtable();

	/**
	 * Exchange codes (the text after the symbol's last '-') for which a snapshot's category 2 is
	 * rewritten to 35; futuresExchangeCodes rewrites it to 36 instead.
	 */
	private static Set fxExchangeCodes;
	private static Set futuresExchangeCodes;
	/**
	 * When false, updateHighLows returns at once so this record never moves the shared watermarks,
	 * though setActual52HighLow still copies the shared values into its fields.
	 */
	protected boolean trackExtremes = true;

	/**
	 * Trade price used for derived values and passed to portfolio positions; while the halted bit
	 * is set it holds prevPrice instead of the last field.
	 */
	protected double lastTradePrice = Double.NaN;
	/**
	 * Last computed last-minus-prevPrice difference, set by updateChangeFields and handed to
	 * portfolio adjusted reads together with referencePrice.
	 */
	private double priceChange = Double.NaN;
	private double referencePrice = Double.NaN;

	static {
		fxExchangeCodes = new HashSet();
		fxExchangeCodes.add("FX");
		fxExchangeCodes.add("TDFX");
		futuresExchangeCodes = new HashSet();
		futuresExchangeCodes.add("CL");
		futuresExchangeCodes.add("CE");
		futuresExchangeCodes.add("PX");
		futuresExchangeCodes.add("CD");
	}

	/**
	 * Suffixes checked by createFormatDefinition; a symbol matches only when it ends with '-' plus
	 * one of these, compared after upper-casing the symbol, so "abc-cme" matches "CME".
	 */
	static private final String[] exchangeSuffixes = { "NYME", "COMX", "CBT", "CME", "MGE", "KCBT", "CEC", "SFE", "ASX", "BMF", "SES" };

	/**
	 * Looked up by name, so any of these four may be null; every derived-field step that uses them
	 * checks for null first and then skips that derived field.
	 */
	private ActiveField monthEndPriceField = StandardActiveFields.findField("PRD_MonthEndPrice");
	private ActiveField yearEndPriceField = StandardActiveFields.findField("PRD_YearEndPrice");
	private ActiveField bookValueField = StandardActiveFields.findField("CMPST_BOOKVAL");
	private ActiveField sharesOutField = StandardActiveFields.findField("SharesOut");

	/**
	 * Dirty flags for lazily computed fields: set when an input may have changed, cleared by
	 * computeCalculatedField after it stores a fresh value.
	 */
	private boolean monthEndDirty = true;
	private boolean yearEndDirty = true;
	private boolean ratioDirty = true;

	/**
	 * Listener lists, each filled by its add method; duplicates are kept, so a listener added
	 * twice is notified twice.
	 */
	private FastVector statusListeners = new FastVector();
	private FastVector recordListeners = new FastVector();
	private FastVector ergonomicNameListeners = new FastVector();
	private FastVector formatDefinitionListeners = new FastVector();
	private FastVector timeZoneOffsetListeners = new FastVector();

	protected SimpleLiveFormatDef formatDef;
	protected SimpleErgonomicName ergonomicName;

	protected SimpleTimeZoneOffset timeZoneOffset;
	/**
	 * Current record state; setReadyState writes 0, sendSubscribeQuery 1, errors 2 and disconnect
	 * 3, and refresh resends only when it is not 0.
	 */
	private int status = 0;

	private SimpleStatusDescription statusDescription = new SimpleStatusDescription("OK");
	/**
	 * Number of holders sharing this instance; starts at 1 for the creator, clone adds one,
	 * dispose removes one.
	 */
	private int refCount = 1;

	/**
	 * Field store keyed by ActiveField; values can be Price, Double, Integer, String or RString,
	 * and each read method casts or checks the type it expects.
	 */
	protected Hashtable fieldValues = new Hashtable();
	protected McSession session;
	protected String symbol;
	private boolean isLiveSession = false;
	private boolean isPrimarySession = false;
	protected ActiveRecordMonitor monitor;
	protected StatusFlags statusFlags;
	/**
	 * Mirrors the fullSnapshot flag of the latest event; used to add or remove the delay field and
	 * passed to the session on unsubscribe.
	 */
	protected boolean isDelayed = false;
	/**
	 * Set after the first snapshot is processed; deltas that arrive before it are logged and
	 * dropped because they rely on stored status fields.
	 */
	protected boolean snapshotReceived = false;
	/**
	 * Text after the last '-' of the symbol, or empty when there is none; compared against the FX
	 * and futures code sets.
	 */
	private String exchangeCode = "";

	/**
	 * Construct a MC ActiveRecord.
	 */
	public McActiveRecord(McSession session, String symbol, ActiveRecordMonitor monitor, boolean trackExtremes) {
		// Setup happens in initialize so subclasses using the no-arg constructor can reuse it;
		// without a connection no query is sent here and onConnected sends it later.
		initialize(session, symbol, monitor, trackExtremes);
		if (this.session.isConnected())
			sendSubscribeQuery();
	}

	/**
	 * Initialize post constructor.
	 * 
	 * @param session
	 * @param symbol
	 * @param monitor
	 * @param trackExtremes
	 */
	protected final void initialize(McSession session, String symbol, ActiveRecordMonitor monitor, boolean trackExtremes) {
		this.monitor = monitor;
		this.session = session;
		this.symbol = symbol;
		this.trackExtremes = trackExtremes;

		// For "EURUSD-FX" this gives "FX"; for "A-B-CD" only "CD", since the last '-' is used; a
		// trailing '-' leaves an empty code.
		if (this.symbol.lastIndexOf("-") >= 0) {
			exchangeCode = this.symbol.substring(this.symbol.lastIndexOf("-") + 1);
		}

		// The monitor learns of the record before any subscribe, so monitor events fired by
		// sendSubscribeQuery refer to a known record.
		this.monitor.addRecord(this, this.symbol);
		ergonomicName = new SimpleErgonomicName(symbol.toString(), symbol.toString(), 0);
		// Default two-argument format used until priceDisplayFormat and minimumTradeIncrement
		// arrive; getFormatDefinitionInternal falls back to the same values.
		formatDef = new SimpleLiveFormatDef(new FormatDefinition(2, 1, 1), 0);
		timeZoneOffset = new SimpleTimeZoneOffset(IOHelpers.getTimeZoneOffsetMinutes());
		// The record listens to its own name, format and time-zone helpers and re-fires each event
		// to its own listeners with itself as source.
		ergonomicName.addErgonomicNameListener(this);
		formatDef.addFormatDefinitionUpdateListener(this);
		timeZoneOffset.addTimeZoneOffsetListener(this);
		// Registers for connect, disconnect, snapshot, delta and error callbacks; dispose removes
		// this registration when the count reaches zero.
		this.session.addCommunicationListener(this);
		// May yield null; when present the flags object is stored as the value of the statusFlags
		// field so readField returns it.
		statusFlags = StatusFlagFactory.create(this.symbol, this, this, this.session);
		if (statusFlags != null)
			fieldValues.put(StandardActiveFields.statusFlags, statusFlags);
	}

	/**
	 * Leaves session, symbol and monitor null; every other method dereferences them, so initialize
	 * has to run before the record is used.
	 */
	public McActiveRecord() {
	}

	/**
	 * Clone this active record by incrementing its reference count.
	 * 
	 * @return this active record
	 */
	@Override
	public Object clone() {
		// Returns the same instance rather than a copy; each call needs a matching dispose or the
		// record is never torn down.
		++refCount;
		return this;
	}

	/**
	 * Store the given field/value pairs.
	 */
	protected void putPairs(Pair[] pairs) {
		// Overwrites existing values and notifies no listener, so callers must report the changed
		// fields themselves if listeners should see them.
		for (Pair pair : pairs) {
			fieldValues.put(pair.getA(), pair.getB());
		}
	}

	/**
	 * Whether this record is a snapshot record.
	 * 
	 * @return yes/no
	 */
	public boolean amISnapshotRecord() {
		// Subclasses may override; the value goes to the session on dispose and to additional
		// field providers on every provided read.
		return false;
	}

	/**
	 * Signal that this ActiveRecord should be disposed of. May not be
	 * immediately disposed of due to reference counting.
	 */
	public void dispose() {
		// Teardown runs only when the count reaches exactly zero; a later extra dispose takes the
		// count below zero and does nothing more.
		--refCount;
		if (refCount == 0) {
			// The session is told first, while the record is still registered, then the flags, the
			// monitor entry and the session's symbol entry are released.
			session.announceDispose(symbol, this, amISnapshotRecord());

			if (statusFlags != null)
				statusFlags.dispose();
			monitor.removeRecord(this, symbol);
			releaseSymbol();

			session.removeCommunicationListener(this);
			// No unsubscribe packet is sent while disconnected; the communication listener is
			// already removed, so a later reconnect does not resubscribe this record.
			if (session.isConnected()) {
				sendUnsubscribeQuery();
			}

			ergonomicName.removeErgonomicNameListener(this);
			formatDef.removeFormatDefinitionUpdateListener(this);
			timeZoneOffset.removeTimeZoneOffsetListener(this);

			// Helpers are disposed only after this record stops listening to them, so their
			// teardown cannot call back into it.
			formatDef.dispose();
			ergonomicName.dispose();
			timeZoneOffset.dispose();
		}
	}

	protected void releaseSymbol() {
		session.removeActiveRecord(symbol);
	}

	/**
	 * Suggested field list; getFields hands out this array itself, so a caller that changes it
	 * changes what this record returns later.
	 */
	private ActiveField[] defaultFields = { StandardActiveFields.basecode, StandardActiveFields.open, StandardActiveFields.high, StandardActiveFields.low,
			StandardActiveFields.last, StandardActiveFields.prevPrice, StandardActiveFields.volume, StandardActiveFields.tradeSize, StandardActiveFields.bid,
			StandardActiveFields.bidSize, StandardActiveFields.ask, StandardActiveFields.askSize, StandardActiveFields.exchange, StandardActiveFields.tradeExchange,
			StandardActiveFields.bidExchange, StandardActiveFields.askExchange, StandardActiveFields.fiftyTwoWeekLow, StandardActiveFields.fiftyTwoWeekHigh, StandardActiveFields.time,
			StandardActiveFields.description, StandardActiveFields.nav, StandardActiveFields.extHours, StandardActiveFields.settlement, StandardActiveFields.lastTradeTime, StandardActiveFields.auxiliaryInfo,
			StandardActiveFields.description2, StandardActiveFields.exp2, StandardActiveFields.tradeDays, StandardActiveFields.symbol2, StandardActiveFields.change, StandardActiveFields.percentChange };

	/**
	 * Get an array of ActiveField that is a "suggestion" of which fields are
	 * most likely of interest to the end-user.
	 * 
	 * @return array of ActiveField "suggestion"
	 */
	public ActiveField[] getFields() {
		return defaultFields;
	}

	/**
	 * Returns the shared state for this symbol, creating and storing an empty one (NaN watermarks,
	 * flags false) on first use.
	 */
	private GlobalSymbolTrackingState getGlobalState() {
		GlobalSymbolTrackingState globalState = (GlobalSymbolTrackingState) globalStateBySymbol.get(symbol);
		if (globalState == null) {
			globalState = new GlobalSymbolTrackingState();
			globalStateBySymbol.put(symbol, globalState);
		}

		return globalState;
	}

	/**
	 * Invoked when the data store has been updated. The set of fields that have
	 * changed is passed to this method.
	 * 
	 * @param activeRecord
	 *            the source of the event
	 * @param activeFields
	 *            the array of fields whose value has changed
	 */
	public void onFieldsChanged(ActiveRecord activeRecord, ActiveField[] activeFields) {
		// Runs when a record this object listens to reports changes. The incoming array is widened
		// with derived fields before forwarding, e.g. [last, PRD_MonthEndPrice] becomes [last,
		// PRD_MonthEndPrice, mtdPercentChange].
		if (statusFlags != null) {
			// statusFlags.updateFromFields returns true when the flags changed, and then the
			// statusFlags field is appended as one more changed field.
			if (statusFlags.updateFromFields(activeFields)) {
				ActiveField[] newFields = new ActiveField[activeFields.length + 1];
				System.arraycopy(activeFields, 0, newFields, 0, activeFields.length);
				newFields[newFields.length - 1] = StandardActiveFields.statusFlags;
				activeFields = newFields;
			}
		}

		if (monthEndPriceField != null || yearEndPriceField != null) {
			boolean didMonthEndPriceChange = ArrayUtil.containsElement(activeFields, monthEndPriceField);
			boolean didYearEndPriceChange = ArrayUtil.containsElement(activeFields, yearEndPriceField);
			if (didMonthEndPriceChange || didYearEndPriceChange) {
				// Grows by one slot per changed end price; with 3 input fields and both prices
				// changed, the new array has 5 slots.
				ActiveField[] newFields = new ActiveField[activeFields.length + (didMonthEndPriceChange ? 1 : 0) + (didYearEndPriceChange ? 1 : 0)];
				int nextFieldIndex = activeFields.length;
				System.arraycopy(activeFields, 0, newFields, 0, activeFields.length);
				readDoubleField(StandardActiveFields.last);
				if (didMonthEndPriceChange) {
					monthEndDirty = true;
					// The post-increment moves the slot on, so when both prices changed
					// ytdPercentChange lands after mtdPercentChange.
					newFields[nextFieldIndex++] = StandardActiveFields.mtdPercentChange;
				}

				if (didYearEndPriceChange) {
					yearEndDirty = true;
					newFields[nextFieldIndex] = StandardActiveFields.ytdPercentChange;
				}

				activeFields = newFields;
			}
		}

		if (bookValueField != null && sharesOutField != null) {
			boolean didBookValueChange = ArrayUtil.containsElement(activeFields, bookValueField);
			boolean didSharesOutChange = ArrayUtil.containsElement(activeFields, sharesOutField);
			// Book value per share is flagged only when both inputs appear in the same batch; one
			// input alone leaves ratioDirty and the list unchanged.
			if (didBookValueChange && didSharesOutChange) {
				ActiveField[] newFields = new ActiveField[activeFields.length + 1];
				System.arraycopy(activeFields, 0, newFields, 0, activeFields.length);
				ratioDirty = true;
				newFields[newFields.length - 1] = StandardActiveFields.bookValPerShare;
				activeFields = newFields;
			}
		}

		// Forwards with this record as source so listeners see one record, whatever produced the
		// original event.
		for (int i = 0; i < recordListeners.size(); i++) {
			ActiveRecordListener listener = (ActiveRecordListener) recordListeners.get(i);
			listener.onFieldsChanged(this, activeFields);
		}
	}

	/**
	 * Copies the symbol's shared watermarks into this record's actual52wkHigh and actual52wkLow
	 * fields and lists them as changed, skipping any side still NaN, so a new record for a known
	 * symbol starts with the values other records already found.
	 */
	private void setActual52HighLow (FastVector fastVector) {
		GlobalSymbolTrackingState globalState = getGlobalState();

		if (Price.isValid(globalState.high52Week)){
			fieldValues.put(StandardActiveFields.actual52wkHigh, globalState.high52Week);
			fastVector.addElement(StandardActiveFields.actual52wkHigh);
		}

		if (Price.isValid(globalState.low52Week)){
			fieldValues.put(StandardActiveFields.actual52wkLow, globalState.low52Week);
			fastVector.addElement(StandardActiveFields.actual52wkLow);
		}
	}

	// Tracks the 52-week high/low watermarks shared by all records of the symbol
	private void updateHighLows (Hashtable fields, FastVector updates){
		// A null field table or a record created with trackExtremes false leaves the shared state
		// untouched.
		if (fields == null || !trackExtremes)
			return;

		// Only events carrying one of these five price fields can move a watermark.
		if (fields.containsKey(StandardActiveFields.last) || fields.containsKey(StandardActiveFields.high) ||
					fields.containsKey(StandardActiveFields.low) || fields.containsKey(StandardActiveFields.fiftyTwoWeekHigh) ||
					fields.containsKey(StandardActiveFields.fiftyTwoWeekLow)) {

			GlobalSymbolTrackingState globalState = getGlobalState();

			// The 52-week fields go first because they can seed a NaN watermark while high, low
			// and last cannot. With the high at NaN, 52-week high 50 and high 52: seeded to 50,
			// then raised to 52 with highReached set. Values are read back from fieldValues, so
			// the event must already be stored.
			updateHighWatermark(globalState, fields, StandardActiveFields.fiftyTwoWeekHigh, updates);
			updateHighWatermark (globalState, fields, StandardActiveFields.high, updates);
			updateHighWatermark (globalState, fields, StandardActiveFields.last, updates);

			updateLowWatermark(globalState, fields, StandardActiveFields.fiftyTwoWeekLow, updates);
			updateLowWatermark(globalState, fields, StandardActiveFields.low, updates);
			updateLowWatermark (globalState, fields, StandardActiveFields.last, updates);
		}
	}

	/**
	 * Raises the shared high when the named field beats it and records the new value in this
	 * record. Seeding from NaN does not set highReached; only a strict rise above an existing high
	 * does.
	 */
	private void updateHighWatermark(GlobalSymbolTrackingState dest, Hashtable sourceFields, ActiveField field, FastVector formattedFields){
		if (sourceFields.containsKey(field)) {
			// Until a 52-week high has seeded the watermark, the high and last fields cannot start
			// it.
			if (field != StandardActiveFields.fiftyTwoWeekHigh && !Price.isValid(dest.high52Week))
				return;

			if (field == StandardActiveFields.last){
				// Condition code bit 0x400 is set when the halted test in the snapshot or delta
				// handler fires, so a last price during a halt never raises the high.
				int condCode = readIntField(StandardActiveFields.condCode);
				if ((condCode & 0x400) != 0){	// halted
					return;
				}
			}

			double currentValue = readDoubleField(field);
			if (Price.isValid(currentValue)){
				if (Price.isValid(dest.high52Week)){
					// Strictly greater: a price equal to the watermark neither changes it nor sets
					// highReached.
					if (currentValue > dest.high52Week) {
						log.info("52WH updated for " + symbol + " with "+ field.getName() +", prev = " + dest.high52Week +
								", new = " + currentValue);
						dest.high52Week = currentValue;
						dest.highReached = true;

						fieldValues.put(StandardActiveFields.actual52wkHigh, currentValue);
						// The contains check keeps one entry even when high and last both raise it
						// in the same pass.
						if (!formattedFields.contains(StandardActiveFields.actual52wkHigh)){
							formattedFields.addElement(StandardActiveFields.actual52wkHigh);
						}
					}
				}
				else  {
					// Seeding path: stores the first value and lists the field without a duplicate
					// check, so an entry already added by setActual52HighLow may appear twice.
					dest.high52Week = currentValue;
					fieldValues.put(StandardActiveFields.actual52wkHigh, currentValue);
					formattedFields.addElement(StandardActiveFields.actual52wkHigh);
				}
			}
		}
	}

	/**
	 * Mirror of updateHighWatermark for the low, lowering the shared watermark on a strictly
	 * smaller valid value. It has no condition-code check, so a last price during a halt can still
	 * lower it.
	 */
	private void updateLowWatermark(GlobalSymbolTrackingState dest, Hashtable sourceFields, ActiveField field, FastVector formattedFields){
		if (sourceFields.containsKey(field)) {
			if (field != StandardActiveFields.fiftyTwoWeekLow && !Price.isValid(dest.low52Week))
				return;

			double currentValue = readDoubleField(field);
			if (Price.isValid(currentValue)){
				if (Price.isValid(dest.low52Week)){
					// Strictly less: an equal price leaves the watermark and lowReached unchanged.
					if (currentValue < dest.low52Week) {
						log.info("52WL updated for " + symbol + " with "+ field.getName() +", prev = " + dest.low52Week +
								", new = " + currentValue);
						dest.low52Week = currentValue;
						dest.lowReached = true;

						fieldValues.put(StandardActiveFields.actual52wkLow, currentValue);
						if (!formattedFields.contains(StandardActiveFields.actual52wkLow)){
							formattedFields.addElement(StandardActiveFields.actual52wkLow);
						}
					}
				}
				else  {
					dest.low52Week = currentValue;
					fieldValues.put(StandardActiveFields.actual52wkLow, currentValue);
					formattedFields.addElement(StandardActiveFields.actual52wkLow);
				}
			}
		}		
	}


	/**
	 * Read a field that is expected to be of type int.
	 * 
	 * @param activeField
	 *            Field to read
	 * @return field value if it exists and is of type int, else
	 *         (Integer.MIN_VALUE)
	 */
	public int readIntField(ActiveField activeField) {
		// Lookup order: portfolio fields go to their position with the current price context;
		// session-provided fields go to their provider; calculated fields are refreshed into
		// fieldValues; everything else is read from fieldValues. A portfolio field with no
		// position yields Integer.MIN_VALUE.
		if (activeField instanceof StandardPortfolioActiveField) {
			StandardPortfolioActiveField spaf = ((StandardPortfolioActiveField) activeField);
			if (spaf.getPortfolioPosition() != null) {
				return spaf.getPortfolioPosition().readIntFieldAdjusted(activeField, lastTradePrice, priceChange, referencePrice);
			}
			return Integer.MIN_VALUE;
		}

		// The provider is used only when the session says it provides this field; otherwise the
		// field falls through to the stored values.
		if (activeField instanceof StandardAdditionalyProvidedActiveField && session.isProvided(activeField)) {
			return session.findProviderFor(activeField).getIntField(symbol, activeField, this, true, amISnapshotRecord());
		}

		if (activeField instanceof StandardCalculatedActiveField) {
			computeCalculatedField(activeField);
		}

		Object value = fieldValues.get(activeField);
		// A missing key gives Integer.MIN_VALUE, the sentinel that the block-trade sums and the
		// size string treat as absent; a stored value that is not an Integer throws
		// ClassCastException.
		return (value != null) ? ((Integer) value) : (Integer.MIN_VALUE);
	}

	/**
	 * Read a field that is expected to be of type double.
	 * 
	 * @param activeField
	 *            Field to read
	 * @return field value if it exists and is of type double, else
	 *         Double.NaN.
	 */
	public double readDoubleField(ActiveField activeField) {
		// Same lookup order as readIntField, but a portfolio field without a position gives NaN.
		if (activeField instanceof StandardPortfolioActiveField) {
			StandardPortfolioActiveField spaf = ((StandardPortfolioActiveField) activeField);
			if (spaf.getPortfolioPosition() != null) {
				return spaf.getPortfolioPosition().readDoubleFieldAdjusted(activeField, lastTradePrice, priceChange, referencePrice);
			}

			return Double.NaN;
		}
		if (activeField instanceof StandardAdditionalyProvidedActiveField && session.isProvided(activeField)) {
			return session.findProviderFor(activeField).getDoubleField(symbol, activeField, this, true, amISnapshotRecord());
		}
		if (activeField instanceof StandardCalculatedActiveField) {
			computeCalculatedField(activeField);
		}
		// Both Price and Double values are accepted; any other type, such as a stored Integer 5,
		// reads as NaN rather than being converted.
		Object value = fieldValues.get(activeField);
		if (value != null) {
			if (value instanceof Price) {
				return ((Price) value).getValue();
			}
			if (value instanceof Double) {
				return ((Double) value);
			}
			return Double.NaN;
		}
		return Double.NaN;
	}

	/**
	 * Read a field that is expected to be of type Object.
	 * 
	 * @param activeField
	 *            Field to read
	 * @return field value if it exists and is an Object, else null.
	 */
	public Object readField(ActiveField activeField) {
		// Same lookup order again, returning the raw object with no type check, or null when the
		// field is absent.
		if (activeField instanceof StandardPortfolioActiveField) {
			StandardPortfolioActiveField spaf = ((StandardPortfolioActiveField) activeField);
			if (spaf.getPortfolioPosition() != null) {
				return spaf.getPortfolioPosition().readFieldAdjusted(activeField, lastTradePrice, priceChange, referencePrice);
			}
			return null;
		}
		if (activeField instanceof StandardAdditionalyProvidedActiveField && session.isProvided(activeField)) {
			return session.findProviderFor(activeField).getField(symbol, activeField, this, true, amISnapshotRecord());
		}

		if (activeField instanceof StandardCalculatedActiveField) {
			computeCalculatedField(activeField);
		}

		return fieldValues.get(activeField);
	}

	/**
	 * Gets whether or not the specified global flag is set for the specified field.
	 * 
	 * @param field
	 *            Field to query for the flag
	 * @param flag
	 *            the flag to check
	 * @return the field has the flag set
	 */
	public boolean hasGlobalFlag(ActiveField field, ActiveFieldFlag flag) {
		// Only two field and flag pairs are tracked; both read the shared per-symbol state, so a
		// flag set through one record shows through every record of the symbol.
		if (field == StandardActiveFields.fiftyTwoWeekHigh && flag == ActiveFieldFlag.MAXIMUM_REACHED) {
			GlobalSymbolTrackingState globalState = getGlobalState();
			return globalState.highReached;
		}
		if (field == StandardActiveFields.fiftyTwoWeekLow && flag == ActiveFieldFlag.MINIMUM_REACHED) {
			GlobalSymbolTrackingState globalState = getGlobalState();
			return globalState.lowReached;
		}

		return false;
	}

	public void clearGlobalFlag(ActiveField field, ActiveFieldFlag flag) {
		// Clearing also acts on the shared state, so it hides the flag from all records of the
		// symbol until a watermark is raised again.
		if (field == StandardActiveFields.fiftyTwoWeekHigh && flag == ActiveFieldFlag.MAXIMUM_REACHED) {
			GlobalSymbolTrackingState globalState = getGlobalState();
			globalState.highReached = false;
		}

		if (field == StandardActiveFields.fiftyTwoWeekLow && flag == ActiveFieldFlag.MINIMUM_REACHED) {
			GlobalSymbolTrackingState globalState = getGlobalState();
			globalState.lowReached = false;
		}
	}

	/**
	 * Check whether the active record has a value for the specified field.
	 * Returns true if the field has ever had a value, regardless of whether the
	 * data is current or not. Returns false if the field has never had a value.
	 * 
	 * @param activeField
	 *            field to check
	 * @return yes/no
	 */
	public boolean hasValue(ActiveField activeField) {
		// Portfolio fields always count as present even without a position; stored fields count
		// when the key exists, even if the value is NaN or a sentinel.
		if (activeField instanceof StandardPortfolioActiveField) {
			return true;
		}
		if (activeField instanceof StandardAdditionalyProvidedActiveField && session.isProvided(activeField)) {
			return session.findProviderFor(activeField).hasField(symbol, activeField, this, amISnapshotRecord());
		}
		return fieldValues.containsKey(activeField);
	}

	 
	/**
	 * Compute calculated fields only when someone asks for them
	 */
	private void computeCalculatedField (ActiveField field){
		// Month-to-date change is a fraction: last 110 against month-end 100 gives 0.10. It uses
		// lastTradePrice, so during a halt the previous price is measured; a zero or invalid input
		// stores NaN.
		if (field == StandardActiveFields.mtdPercentChange && monthEndDirty) {
			double last = lastTradePrice;

			if (monthEndPriceField != null) {
				double monthEnd = readDoubleField(monthEndPriceField);
				if (Price.isValid(monthEnd) && Price.isValid(last) && monthEnd != 0) {
					fieldValues.put(StandardActiveFields.mtdPercentChange, (last / monthEnd) - 1);
				} else {
					fieldValues.put(StandardActiveFields.mtdPercentChange, Double.NaN);
				}

			}
			// The flag is cleared even when the month-end field is null, so later reads return
			// whatever value was stored before.
			monthEndDirty = false;
			return;
		}
		if (field == StandardActiveFields.ytdPercentChange && yearEndDirty) {
			double last = lastTradePrice;

			if (yearEndPriceField != null) {
				// Year-to-date change follows the same rule: last 90 against year-end 100 gives
				// -0.10.
				double yearEnd = readDoubleField(yearEndPriceField);
				if (Price.isValid(yearEnd) && Price.isValid(last) && yearEnd != 0) {
					fieldValues.put(StandardActiveFields.ytdPercentChange, (last / yearEnd) - 1);
				} else
					fieldValues.put(StandardActiveFields.ytdPercentChange, Double.NaN);

			}
			yearEndDirty = false;
			return;
		}
		if (field == StandardActiveFields.bookValPerShare && ratioDirty) {
			if (bookValueField != null && sharesOutField != null) {
				double bookVal = readDoubleField(bookValueField);
				double shares = readDoubleField(sharesOutField);
				// Book value 500 over 100 shares stores 5.0; zero or invalid share counts store
				// NaN.
				if (Price.isValid(bookVal) && Price.isValid(shares) && shares != 0) {
					fieldValues.put(StandardActiveFields.bookValPerShare, bookVal / shares);
				} else
					fieldValues.put(StandardActiveFields.bookValPerShare, Double.NaN);
			}

			ratioDirty = false;
		}
	}
 
	/**
	 * Add ActiveRecordListener to receive event data.
	 * 
	 * @param listener
	 *            Listener to add
	 */
	public void addActiveRecordListener(ActiveRecordListener listener) {
		// A null listener fails the Debug check; duplicates are not filtered.
		Debug.requireTrue(listener != null);
		recordListeners.addElement(listener);
	}

	/**
	 * Remove listener from event data listening.
	 * 
	 * @param activeRecordListener
	 *            Listener to remove
	 */
	public void removeActiveRecordListener(ActiveRecordListener activeRecordListener) {
		recordListeners.removeElement(activeRecordListener);
	}

	/**
	 * Add StatusListener to be notified of changes to the ActiveRecord's desc
	 * object.
	 * 
	 * @param listener
	 *            Listener to add
	 */
	public void addStatusListener(StatusListener listener) {
		Debug.requireTrue(listener != null);
		statusListeners.addElement(listener);
		// The new listener receives the current status at once, so it does not wait for the next
		// change.
		listener.onStatusSet(this, status);
	}

	/**
	 * Remove StatusListener from event listening.
	 * 
	 * @param statusListener
	 *            StatusListener to remove
	 */
	public void removeStatusListener(StatusListener statusListener) {
		// Removing a listener that was never added fails the Debug check; the removed listener is
		// told its status is cleared.
		Debug.requireTrue(statusListeners.contains(statusListener));
		statusListeners.removeElement(statusListener);
		statusListener.onStatusCleared(this, status);
	}

	/**
	 * Get the short name of this object.
	 * 
	 * @return short name of this object.
	 */
	public String getShortName() {
		return ergonomicName.getShortName();
	}

	/**
	 * Get the long name of this object.
	 * 
	 * @return long name of this object.
	 */
	public String getLongName() {
		return ergonomicName.getLongName();
	}

	/**
	 * Add ErgonomicNameListener to receive name change events.
	 * 
	 * @param ergonomicNameListener
	 *            Listener to add
	 */
	public void addErgonomicNameListener(ErgonomicNameListener ergonomicNameListener) {
		if (Debug.assertsEnabled) {
			Debug.assertTrue(ergonomicNameListener != null);
		}
		// The null check runs only when Debug asserts are enabled.
		ergonomicNameListeners.add(ergonomicNameListener);
	}

	/**
	 * Remove ErgonomicNameListener from name change event listening.
	 * 
	 * @param ergonomicNameListener
	 *            Listener to remove.
	 */
	public void removeErgonomicNameListener(ErgonomicNameListener ergonomicNameListener) {
		if (Debug.assertsEnabled) {
			Debug.assertTrue(ergonomicNameListener != null);
			Debug.assertTrue(ergonomicNameListeners.contains(ergonomicNameListener));
		}
		ergonomicNameListeners.remove(ergonomicNameListener);
	}

	/**
	 * Notification of names changed event. See ErgonomicNameListener for more
	 * details.
	 * 
	 * @param name
	 *            ErgonomicName that changed names
	 */
	public void onErgonomicNameChanged(ErgonomicName name) {
		// Fired by the record's own name helper; each listener gets this record as source, not the
		// helper.
		for (int i = 0; i < ergonomicNameListeners.size(); i++) {
			ErgonomicNameListener listener = (ErgonomicNameListener) ergonomicNameListeners.get(i);
			listener.onErgonomicNameChanged(this);
		}
	}

	/**
	 * Gets the format definition for the data item.
	 */
	public FormatDefinition getFormatDefinition() {
		// Reflects the definition last set by setFormatDef, which the snapshot and delta handlers
		// update when priceDisplayFormat or basecode change.
		return formatDef.getFormatDefinition();
	}

	/**
	 * Add FormatDefinitionUpdateListener to receive format def update events.
	 * 
	 * @param formatDefUpdateListener
	 *            Listener to add
	 */
	public void addFormatDefinitionUpdateListener(FormatDefinitionUpdateListener formatDefUpdateListener) {
		if (Debug.parametersChecked) {
			Debug.requireTrue(formatDefUpdateListener != null);
		}
		// The null check runs only when Debug parameter checking is on.
		formatDefinitionListeners.add(formatDefUpdateListener);
	}

	/**
	 * Remove FormatDefinitionUpdateListener from event listening.
	 * 
	 * @param formatDefUpdateListener
	 *            Listener to remove
	 */
	public void removeFormatDefinitionUpdateListener(FormatDefinitionUpdateListener formatDefUpdateListener) {
		if (Debug.parametersChecked) {
			Debug.requireTrue(formatDefUpdateListener != null);
			Debug.requireTrue(formatDefinitionListeners.contains(formatDefUpdateListener));
		}
		formatDefinitionListeners.remove(formatDefUpdateListener);
	}

	/**
	 * Notification of format definition updated. See FormatDefinitionListener
	 * for more details.
	 * 
	 * @param formatDef
	 *            The LiveFormatDef that was updated.
	 */
	public final void onFormatDefinitionUpdated(LiveFormatDef formatDef) {
		// Re-fires the helper's update with this record as source; final, so subclasses cannot
		// change the forwarding.
		for (int i = 0; i < formatDefinitionListeners.size(); i++) {
			FormatDefinitionUpdateListener listener = (FormatDefinitionUpdateListener) formatDefinitionListeners.get(i);
			listener.onFormatDefinitionUpdated(this);
		}
	}

	/**
	 * Cumulative offset between GMT and Local Time for this TimeZone.
	 * 
	 * @return Cumulative offset between GMT and Local Time for this TimeZone.
	 *         (Minutes)
	 */
	public int getOffsetFromUTCInMinutes() {
		return timeZoneOffset.getOffsetFromUTCInMinutes();
	}

	/**
	 * Add TimeZoneOffsetListener to time zone offset change event listening.
	 * 
	 * @param timeZoneOffsetListener
	 *            Listener to add
	 */
	public void addTimeZoneOffsetListener(TimeZoneOffsetListener timeZoneOffsetListener) {
		if (Debug.assertsEnabled) {
			// The check only asserts the count has not dropped to zero; nothing stops adding after
			// disposal when asserts are off.
			Debug.assertTrue(refCount > 0);
		}
		timeZoneOffsetListeners.add(timeZoneOffsetListener);
	}

	/**
	 * Remove TimeZoneOffsetListener from time zone offset event listening.
	 * 
	 * @param timeZoneOffsetListener
	 *            Listener to remove.
	 */
	public void removeTimeZoneOffsetListener(TimeZoneOffsetListener timeZoneOffsetListener) {
		if (Debug.assertsEnabled) {
			Debug.assertTrue(refCount > 0);
			Debug.assertTrue(timeZoneOffsetListeners.contains(timeZoneOffsetListener));
		}
		timeZoneOffsetListeners.remove(timeZoneOffsetListener);
	}

	/**
	 * Notification of time zone offset change. See TimeZoneOffsetListener for
	 * more details.
	 * 
	 * @param timeZoneOffset
	 *            The TimeZoneOffset that changed it's value
	 */
	public void onTimeZoneOffsetChanged(TimeZoneOffset timeZoneOffset) {
		// Triggered when a snapshot's gmtOffset field changes the helper's offset.
		for (int i = 0; i < timeZoneOffsetListeners.size(); i++) {
			TimeZoneOffsetListener listener = (TimeZoneOffsetListener) timeZoneOffsetListeners.get(i);
			listener.onTimeZoneOffsetChanged(this);
		}
	}

	private void setFormatDef(FormatDefinition formatDef) {
		this.formatDef.setFormatDef(formatDef);
	}

	private void setTimeZoneOffset(int minutes) {
		this.timeZoneOffset.setOffset(minutes);
	}

	/**
	 * Builds the display format from priceDisplayFormat and minimumTradeIncrement.
	 * numberOfExchangeCodeChars is 0 or 1, so for "abc-CME" with type 4 the result is (4, 5, 1, 1,
	 * inc). Scaled types turn the increment into an int: type 22 with 0.25 gives (int)(25.0) = 25.
	 */
	private FormatDefinition createFormatDefinition(int priceFormat, double minIncrement) {
		int currentTypeNum = priceFormat;
		double minimumTradeIncrement = minIncrement;

		String basecode = (String) fieldValues.get(StandardActiveFields.basecode);
		int numberOfExchangeCodeChars = 0;

		// 1 when the symbol ends with one of the listed exchange suffixes
		for (int currentExchCodeNum = 0; currentExchCodeNum < exchangeSuffixes.length; currentExchCodeNum++) {
			if (symbol.toUpperCase().endsWith("-" + exchangeSuffixes[currentExchCodeNum])) {
				numberOfExchangeCodeChars++;
				break;
			}
		}

		// Types 21 to 29 below ignore the exchange suffix; types 1 to 3 use 4 as the second size
		// when no suffix matched, else the digit count plus 1.
		if (currentTypeNum == 0 || currentTypeNum == 20) {
			return new FormatDefinition(0, 0 + numberOfExchangeCodeChars, 1, 1);
		}
		if (currentTypeNum == 21) {
			return new FormatDefinition(1, 1, 1, 1, (int) (minimumTradeIncrement * 10));
		}
		if (currentTypeNum == 22) {
			return new FormatDefinition(2, 2, 1, 1, (int) (minimumTradeIncrement * 100));
		}
		if (currentTypeNum == 23) {
			return new FormatDefinition(3, 3, 1, 1, (int) (minimumTradeIncrement * 1000));
		}
		if (currentTypeNum == 24) {
			return new FormatDefinition(4, 4, 1, 1, (int) (minimumTradeIncrement * 10000));
		}
		if (currentTypeNum == 25) {
			return new FormatDefinition(5, 5, 1, 1, (int) (minimumTradeIncrement * 100000));
		}
		if (currentTypeNum == 26) {
			return new FormatDefinition(6, 6, 1, 1, (int) (minimumTradeIncrement * 1000000));
		}
		if (currentTypeNum == 27) {
			return new FormatDefinition(7, 7, 1, 1, (int) (minimumTradeIncrement * 10000000));
		}
		if (currentTypeNum == 28) {
			return new FormatDefinition(8, 8, 1, 1, (int) (minimumTradeIncrement * 100000000));
		}
		if (currentTypeNum == 29) {
			return new FormatDefinition(9, 9, 1, 1, (int) (minimumTradeIncrement * 1000000000));
		}
		if (currentTypeNum == 1) {
			return new FormatDefinition(true, 1, (numberOfExchangeCodeChars != 0 ? 1 + numberOfExchangeCodeChars : 4), 1, 1, (int) minimumTradeIncrement);
		}
		if (currentTypeNum == 2) {
			return new FormatDefinition(true, 2, (numberOfExchangeCodeChars != 0 ? 2 + numberOfExchangeCodeChars : 4), 1, 1, (int) minimumTradeIncrement);
		}
		if (currentTypeNum == 3) {
			return new FormatDefinition(true, 3, (numberOfExchangeCodeChars != 0 ? 3 + numberOfExchangeCodeChars : 4), 1, 1, (int) minimumTradeIncrement);
		}
		if (currentTypeNum == 4) {
			return new FormatDefinition(4, 4 + numberOfExchangeCodeChars, 1, 1, (int) minimumTradeIncrement);
		}
		if (currentTypeNum == 5) {
			return new FormatDefinition(5, 5 + numberOfExchangeCodeChars, 1, 1, (int) minimumTradeIncrement);
		}
		if (currentTypeNum == 6) {
			return new FormatDefinition(6, 6 + numberOfExchangeCodeChars, 1, 1, (int) minimumTradeIncrement);
		}
		if (currentTypeNum == 7) {
			return new FormatDefinition(7, 7 + numberOfExchangeCodeChars, 1, 1, (int) minimumTradeIncrement);
		}
		if (currentTypeNum == 8) {
			return new FormatDefinition(8, 8 + numberOfExchangeCodeChars, 1, 1, (int) minimumTradeIncrement);
		}
		if (currentTypeNum == 9) {
			return new FormatDefinition(9, 9 + numberOfExchangeCodeChars, 1, 1, (int) minimumTradeIncrement);
		}
		if (currentTypeNum == 10) {
			return new FormatDefinition(1, 1 + numberOfExchangeCodeChars, 8, 1, (int) (minimumTradeIncrement * 8));
		}
		if (currentTypeNum == 11) {
			return createFormatDefinitionForType(currentTypeNum);
		}
		// Type 33 reads basecode's first character with no null or length check, so a missing or
		// empty basecode throws here.
		if (currentTypeNum == 33) {
			if (basecode.charAt(0) == 'S') {
				return new FormatDefinition(1, 1 + numberOfExchangeCodeChars, 32, 10, (int) (minimumTradeIncrement * 320));
			} else if ((basecode.charAt(0) == 'q')
					|| (basecode.charAt(0) == 'U')) {
				return new FormatDefinition(1, 1, 1 + numberOfExchangeCodeChars, 32, 10, (int) (minimumTradeIncrement * 128));
			} else if (basecode.charAt(0) == 'V') {
				return new FormatDefinition(1, 1 + numberOfExchangeCodeChars, 64, 10, (int) (minimumTradeIncrement * 640));
			} else {
				// other basecodes are formatted as type 11
				currentTypeNum = 11;
				return createFormatDefinitionForType(currentTypeNum);
			}
		}
		// These types depend only on basecode's first character, resolved in
		// createFormatDefinitionForType.
		if (currentTypeNum == 30 || currentTypeNum == 35) {
			return createFormatDefinitionForType(currentTypeNum);
		}

		if (currentTypeNum == 34) {
			return createFormatDefinitionForType(currentTypeNum);
		}
		if (currentTypeNum == 14 || currentTypeNum == 13) {
			return new FormatDefinition(3, 3 + numberOfExchangeCodeChars, 1, 1, (int) (minimumTradeIncrement * 1000));
		}
		if (currentTypeNum == 12) {
			return createFormatDefinitionForType(currentTypeNum);
		}
		if (currentTypeNum == 31) {
			return new FormatDefinition(3, 3 + numberOfExchangeCodeChars, 1, 1, (int) (minimumTradeIncrement * 1000));
		}
		if (currentTypeNum == 32) {
			final char[] snahpCharacters = new char[]{ '0', '4' };
			final String[] snapValues = new String[]{ "", "+" };
			return new FormatDefinition(1, 1 + numberOfExchangeCodeChars, 32, 8, (int) (minimumTradeIncrement * 256), " ", "", snahpCharacters, snapValues);
		} 
		// Any type not listed above, including negative values, gets the same definition as type
		// 2.
		return new FormatDefinition(true, 2, (numberOfExchangeCodeChars != 0 ? 2 + numberOfExchangeCodeChars : 4), 1, 1, (int) minimumTradeIncrement);
	}

	/**
	 * Chooses a definition from basecode's first character. A missing basecode returns the default
	 * (2, 1, 1), while an empty one throws on charAt(0). Case matters for some letters: 'U', 'V'
	 * and 'W' to 'Z' match only in upper case, so lower-case 'u' and 'v' take the default.
	 */
	private FormatDefinition createFormatDefinitionForType(int priceFormat) {
		String basecode;
		if ((basecode = (String) fieldValues.get(StandardActiveFields.basecode)) == null) {
			return new FormatDefinition(2, 1, 1);
		}
		switch (basecode.charAt(0)) {
		case 'a':
		case 'b':
		case 'c':
		case 'd':
		case 'e':
		case 'A':
		case 'B':
		case 'C':
		case 'D':
		case 'E':
		case 'W':
		case 'X':
		case 'Y':
		case 'Z':
			return new FormatDefinition(0, 1, 1);
		case 'f':
		case 'F':
			return new FormatDefinition(0, 2, 1);
		case 'g':
		case 'G':
			return new FormatDefinition(0, 4, 1);
		case 'h':
		case 'H':
			return new FormatDefinition(0, 8, 1);
		case 'i':
		case 'I':
			return new MyFormatDefinition(1);
		case 'j':
		case 'J':
			return new FormatDefinition(0, 16, 1);
		case 'k':
		case 'K':
			return new FormatDefinition(0, 32, 1);
		case 'l':
		case 'L':
			return new FormatDefinition(0, 64, 1);
		case 'm':
		case 'M':
			return new MyFormatDefinition(2);
		case 'n':
		case 'N':
			return new MyFormatDefinition(3);
		case 'o':
		case 'O':
			return new MyFormatDefinition(4);
		case 'p':
		case 'P':
			return new MyFormatDefinition(5);
		case 'q':
		case 'Q':
			return new FormatDefinition(0, 128, 1);
		case 'r':
		case 'R':
			return new FormatDefinition(0, 256, 1);
		case 's':
		case 'S':
		case 'U':
			return new FormatDefinition(0, 320, 1);
		case 'V':
			return new FormatDefinition(0, 640, 1);
		case 'w':
			// For 'w' to 'z', type 34 gets a plain (0, 1, 1) definition and all other types the
			// numbered one.
			if (priceFormat == 34) {
				return new FormatDefinition(0, 1, 1);
			}
			return new MyFormatDefinition(6);
		case 'x':
			if (priceFormat == 34) {
				return new FormatDefinition(0, 1, 1);
			}
			return new MyFormatDefinition(7);
		case 'y':
			if (priceFormat == 34) {
				return new FormatDefinition(0, 1, 1);
			}
			return new MyFormatDefinition(8);
		case 'z':
			if (priceFormat == 34) {
				return new FormatDefinition(0, 1, 1);
			}
			return new MyFormatDefinition(9);
		default:
			return new FormatDefinition(2, 1, 1);
		}
	}

	/**
	 * Both fields must be present; if either is missing the default (2, 1, 1) is returned. A
	 * stored value of another type throws ClassCastException.
	 */
	private FormatDefinition getFormatDefinitionInternal() {
		FormatDefinition fd;
		Integer priceDisplayFormat = (Integer) fieldValues.get(StandardActiveFields.priceDisplayFormat);
		Double minimumTradeIncrement = (Double) fieldValues.get(StandardActiveFields.minimumTradeIncrement);

		if (priceDisplayFormat != null && minimumTradeIncrement != null) {
			fd = createFormatDefinition(priceDisplayFormat.intValue(), minimumTradeIncrement.doubleValue());
		} else {
			fd = new FormatDefinition(2, 1, 1);
		}
		return fd;
	}

	/**
	 * Get a value that is representative of the current state of the
	 * ActiveRecord.
	 * 
	 * @return int value representing current state of the ActiveRecord
	 */
	public int getStatus() {
		return this.status;
	}

	/**
	 * Get a description of the current state associated with the ActiveRecord.
	 * 
	 * @return description of the ActiveRecord's current state.
	 */
	public OpinionInfoListener getStatusDescription() {
		return statusDescription;
	}

	/**
	 * Sent on every connect, which covers records created while the session was down.
	 */
	@Override
	public void onConnected() {
		sendSubscribeQuery();
	}

	@Override
	public void onDisconnected() {
		// Stored field values are kept across a disconnect; only status and description change,
		// and the monitor gets event 5.
		setState(3, "OK");
		monitor.onRecordEvent(this, symbol, 5);
	}

	/**
	 * Sums the three block-trade counts, treating values Price.isDefined rejects as 0: 100,
	 * missing and 50 give 150. When all three are rejected the total is stored as
	 * Integer.MIN_VALUE rather than removed.
	 */
	private void updateSumIntFields() {
		int t1 = readIntField(StandardActiveFields.blockTrade1);
		int t2 = readIntField(StandardActiveFields.blockTrade2);
		int t3 = readIntField(StandardActiveFields.blockTrade3);
		if (!Price.isDefined(t1) && !Price.isDefined(t2) && !Price.isDefined(t3)) {
			fieldValues.put(StandardActiveFields.blockTradeTotalCount, Integer.MIN_VALUE);
			return;
		}
		int sum = 0 + (Price.isDefined(t1) ? t1 : 0) + (Price.isDefined(t2) ? t2 : 0) + (Price.isDefined(t3) ? t3 : 0);
		fieldValues.put(StandardActiveFields.blockTradeTotalCount, sum);
	}

	/**
	 * Same rule for volumes using Price.isValid; all three invalid stores NaN.
	 */
	private void updateSumDoubleFields() {
		double t1 = readDoubleField(StandardActiveFields.blockTradeVol1);
		double t2 = readDoubleField(StandardActiveFields.blockTradeVol2);
		double t3 = readDoubleField(StandardActiveFields.blockTradeVol3);
		if (!Price.isValid(t1) && !Price.isValid(t2) && !Price.isValid(t3)) {
			fieldValues.put(StandardActiveFields.blockTradeTotalVol, Double.NaN);
			return;
		}
		double sum = 0.0 + (Price.isValid(t1) ? t1 : 0) + (Price.isValid(t2) ? t2 : 0) + (Price.isValid(t3) ? t3 : 0);
		fieldValues.put(StandardActiveFields.blockTradeTotalVol, sum);
	}

	/**
	 * Sets lastLs from prevPrice when halted; otherwise from newSettlement when isPreOpen is true
	 * and a newSettlement exists, else from last. Both callers pass their reference-check flag as
	 * isPreOpen. The value is copied into a fresh Price, missing sources give a NaN Price, and
	 * lastLs is always listed as changed.
	 */
	private void updateLastTradePrice(FastVector fv, boolean amHalted, boolean isPreOpen) {
		Price newLast;
		if (amHalted) {
			newLast = ((Price) fieldValues.get(StandardActiveFields.prevPrice));
		} else {
			// prefer the new settlement price when the flag is set and it is present
			if (!isPreOpen || (newLast = (Price) fieldValues.get(StandardActiveFields.newSettlement)) == null) {
				newLast = (Price) fieldValues.get(StandardActiveFields.last);
			}
		}
		if (newLast != null) {
			fieldValues.put(StandardActiveFields.lastLs, new Price(newLast.getValue()));
		} else {
			fieldValues.put(StandardActiveFields.lastLs, new Price(Double.NaN));
		}
		fv.addElement(StandardActiveFields.lastLs);
	}

	/**
	 * Computes change from the stored last field (not lastTradePrice) and percent change as a
	 * fraction: last 105, prev 100 gives 5 and 0.05. A zero previous price gives an infinite or
	 * NaN percent that is stored as is.
	 */
	private void updateChangeFields(FastVector fv) {
		double change = readDoubleField(StandardActiveFields.last) - readDoubleField(StandardActiveFields.prevPrice);
		fieldValues.put(StandardActiveFields.change, new Price(change));
		fv.addElement(StandardActiveFields.change);
		double percentChange = change / readDoubleField(StandardActiveFields.prevPrice);
		fieldValues.put(StandardActiveFields.percentChange, percentChange);
		fv.addElement(StandardActiveFields.percentChange);
		priceChange = change;
	}

	/**
	 * Extended-hours spread against last: 101 against 100 stores 1 and 0.01. A missing last gives
	 * NaN for both because the reads return NaN.
	 */
	private void updateSpreadFields(FastVector fv) {
		double spread = readDoubleField(StandardActiveFields.extHours) - readDoubleField(StandardActiveFields.last);
		fieldValues.put(StandardActiveFields.extHoursChange, new Price(spread));
		fv.addElement(StandardActiveFields.extHoursChange);
		try {
			double spread2 = spread / readDoubleField(StandardActiveFields.last);
			fieldValues.put(StandardActiveFields.extHoursPercentChange, spread2);
			fv.addElement(StandardActiveFields.extHoursPercentChange);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Qualifier precedence: primary-session settlement gives "F"; any other non-live record gets
	 * ""; live records then check status2 bit 1 ("X"), mstatus bit 0x40000000 ("H") and status4
	 * bit 8 ("R"). The primary and live category sets are disjoint, so a live record never gets
	 * "F".
	 */
	private String computeQualifierCode (int status2, int status3, int status4, int mstatus) {
		boolean isSettlement = (status3 & 32) != 0;
		boolean referenceCheck = (status2 & 1) != 0;
		boolean isRemapped = (status4 & 8) != 0;
		boolean isHalted = (mstatus & 0x40000000) != 0;

		if (isPrimarySession && isSettlement) {
			return "F";
		}
		if (!isLiveSession) {
			return "";
		}
		if (referenceCheck) {
			return "X";
		}
		if (isHalted) {
			return "H";
		}
		
		if (isRemapped) {
			return "R";
		}
		return "";
	}

	// Session code from bits 1 and 2 of status4 and bit 4 of status6
	private String computeSessionCode (int status4, int status6) {
		// With status4 = 3 and status6 = 4 all three bits are set and "K" is returned; status4 = 1
		// with status6 = 0 gives "Q".
		if (!isLiveSession){
			return "";
		}

		boolean isHigh = (status4 & 2) != 0;
		boolean isLow = (status6 & 4) != 0;
		boolean isOpen = (status4 & 1) != 0;

		if (isHigh && isLow && isOpen) {
			return "K";
		}

		if (isLow && isOpen) {
			return "J";
		}

		if (isHigh && isLow) {
			return "H";
		}

		if (isHigh && isOpen) {
			return "G";
		}

		if (isHigh) {
			return "D";
		}
		if (isLow) {
			return "E";
		}
		if (isOpen) {
			return "Q";
		}
		return "";
	}

	/**
	 * Lists lastAndChange and bidAsk as changed without storing values for them. It builds the
	 * bid-size-by-ask-size string itself: bid size 5 with no ask size gives "5x", and both missing
	 * give "".
	 */
	private void updateStringFields (Hashtable sourceFields, FastVector fields) {
		boolean hasLast = sourceFields.containsKey(StandardActiveFields.last);
		boolean hasChange = sourceFields.containsKey(StandardActiveFields.change);

		if (hasLast || hasChange) {
			fields.addElement(StandardActiveFields.lastAndChange);
		}

		boolean hasBidSize = sourceFields.containsKey(StandardActiveFields.bidSize);
		boolean hasAskSize = sourceFields.containsKey(StandardActiveFields.askSize);
		if (hasBidSize || hasAskSize) {
			int bidSize = readIntField(StandardActiveFields.bidSize);
			int askSize = readIntField(StandardActiveFields.askSize);
			String temp = "";
			if (bidSize == Integer.MIN_VALUE && askSize == Integer.MIN_VALUE) {
				temp = "";
			} else {
				temp = (bidSize != Integer.MIN_VALUE ? bidSize : "") + "x" + (askSize != Integer.MIN_VALUE ? askSize : "");
			}
			fieldValues.put(StandardActiveFields.bSizeXASize, new RString(temp));
			fields.addElement(StandardActiveFields.bSizeXASize);

		}

		boolean hasBid = sourceFields.containsKey(StandardActiveFields.bid);
		boolean hasAsk = sourceFields.containsKey(StandardActiveFields.ask);
		if (hasBid || hasAsk) {
			fields.addElement(StandardActiveFields.bidAsk);

		}

	}

	
	/**
	 * Overridable: the snapshot handler calls this first, so a subclass can choose what ready
	 * status a snapshot sets.
	 */
	protected void setReadyState () {
		setState(0, "OK.");
	}

	/**
	 * Overridable gate; returning false makes onQuotesSnapshot ignore the event entirely.
	 */
	protected boolean isSnapshotAllowed () {
		return true;
	}

	/**
	 * Processes a full snapshot. The event's field table is edited in place: category remaps,
	 * condCode, tick, qualifier and session codes and option type are added. It is then copied
	 * into fieldValues, derived fields are recomputed, and every touched field is reported to
	 * record listeners.
	 */
	@Override
	public void onQuotesSnapshot(SnapshotData event) {
		final String incomingSymbol = event.symbol;
		// The session delivers events for every symbol to every record, so foreign symbols are
		// skipped.
		if (!incomingSymbol.equals(symbol)) {
			return;
		}

		if (!isSnapshotAllowed()){
			return;
		}

		// Captured before setReadyState so the finally block can tell that the record was not
		// ready on entry and report monitor event 2, even if processing fails.
		int initialStatus = getStatus();
		try {
			setReadyState();
			FastVector fields = new FastVector();
			fields.addElement(StandardActiveFields.reserved);
			// A snapshot without category, status1, status2, status3, status4, status6 or mStatus
			// throws while unboxing; the finally block still marks the snapshot received.
			Integer category = (Integer) (event.fields.get(StandardActiveFields.category));
			// E.g. "EURUSD-FX" with category 2 becomes 35 and a "-CL" symbol becomes 36; the
			// remapped value is written back so it is the one stored.
			if (category.intValue() == 2 && fxExchangeCodes.contains(exchangeCode)) {
				category = 35;
				event.fields.put(StandardActiveFields.category, category);
			}
			if (category.intValue() == 2 && futuresExchangeCodes.contains(exchangeCode)) {
				category = 36;
				event.fields.put(StandardActiveFields.category, category);
			}

			boolean isSettled = (((Integer) event.fields.get(StandardActiveFields.status3)).intValue() & 0x20) != 0;
			boolean referenceCheck = (((Integer) event.fields.get(StandardActiveFields.status1)).intValue() & 8) != 0;
			Integer mStatusVal = (Integer) event.fields.get(StandardActiveFields.mStatus);
			// Category 5 is never treated as halted, whatever mStatus holds.
			boolean isHalted = (category.intValue() != 5) ? (mStatusVal.intValue() & 0x8000) != 0 : false;

			// Condition bits: settled 0x1, reference 0x2, halted 0x400, with 0x100 and 0x200
			// always set; settled and halted gives 0x701.
			event.fields.put(StandardActiveFields.condCode, new Integer ((isSettled ? 0x0001 : 0) | (referenceCheck ? 0x0002 : 0) | (isHalted ? 0x0400 : 0) | 0x0100 | 0x0200));

			if (isHalted) {
				event.fields.put(StandardActiveFields.tick, "c");
			} else if (referenceCheck){
				event.fields.put(StandardActiveFields.tick, "s");
			} else {
				String settlment = (String) event.fields.get(StandardActiveFields.settlement);
				event.fields.put(StandardActiveFields.tick, settlment);
			}

			// Both session flags must be set before computeQualifierCode and computeSessionCode
			// run, since they read them; the delta handler reuses them until the next snapshot.
			isPrimarySession = category.intValue() == 2 || category.intValue() == 23 || category.intValue() == 35 || category.intValue() == 36;
			isLiveSession = category.intValue() == 1 || category.intValue() == 34 || category.intValue() == 37 || category.intValue() == 38;

			Integer status2 = (Integer) event.fields.get(StandardActiveFields.status2);
			Integer status4 = (Integer) event.fields.get(StandardActiveFields.status4);
			String newQualifierCode = computeQualifierCode(status2.intValue(), ((Integer) event.fields.get(StandardActiveFields.status3)).intValue(), status4.intValue(),  mStatusVal.intValue());

			event.fields.put(StandardActiveFields.finInd, newQualifierCode);

			Integer status6 = (Integer) event.fields.get(StandardActiveFields.status6);
			String newSessionCode = computeSessionCode(status4.intValue(), status6.intValue());

			event.fields.put(StandardActiveFields.actInd, newSessionCode);
			
			// status2 bit 4 chooses "NS" over "S"; the same bit appends " NS" to category 5
			// descriptions below.
			boolean isAmerican = (status2.intValue() & 0x0004) != 0;
			if (category.intValue() == 1 || category.intValue() == 34 || category.intValue() == 37 || category.intValue() == 5 || category.intValue() == 38) {
				event.fields.put(StandardActiveFields.optionTypeSns, isAmerican ? "NS" : "S");
			}
			
			String temp;
			// A non-empty symbol2 replaces both the short and the long display name with the same
			// text.
			if ((ergonomicName != null) && ((temp = (String)event.fields.get(StandardActiveFields.symbol2)) != null) && !("".equals(temp))) {
				ergonomicName.setNames(temp, temp);
			}
	
			// Every event field, including those added above, is stored and listed as changed;
			// gmtOffset also updates the time-zone helper, whose listeners are forwarded by this
			// record.
			for (Enumeration newFields = event.fields.keys(); newFields.hasMoreElements();) {
				ActiveField field = (ActiveField) newFields.nextElement();
				fields.addElement(field);
				fieldValues.put(field, event.fields.get(field));

				if (field == StandardActiveFields.gmtOffset) {
					Integer offset = (Integer) event.fields.get(field);
					timeZoneOffset.setOffset(offset);
				}

				if (log.isTraceEnabled()) {
					switch (field.getOrdinal()) {
					case 23:
						log.trace(symbol + " onQuotesSnapshot Volume Name="+ field.getName() + ", Ordinal=" + field.getOrdinal()+ ", value = " + event.fields.get(field));
						break;
					case 26:
						log.trace(symbol + " onQuotesSnapshot Time Name="+ field.getName() + ", Ordinal=" + field.getOrdinal()+ ", value = " + event.fields.get(field));
						break;
					case 57:
						log.trace(symbol + " onQuotesSnapshot Last Traded ="+ field.getName() + ", Ordinal=" + field.getOrdinal()+ ", value = " + event.fields.get(field));
						break;
					case 58:
						log.trace(symbol + " onQuotesSnapshot Cumulative E. Volume Name="+ field.getName() + ", Ordinal=" + field.getOrdinal()+ ",  value = " + event.fields.get(field));
						break;
					case 1996:
						log.trace(symbol + " onQuotesSnapshot Delivery Date ="+ field.getName() + ", Ordinal=" + field.getOrdinal()+ ", value = " + event.fields.get(field));
						break;
					default:
					}
				}
			}

			final double last = readDoubleField(StandardActiveFields.last);
			final double dc = readDoubleField(StandardActiveFields.eps);
			// Price-to-earnings is floored at zero: last 50 with eps 2.5 gives 20, eps -2 gives 0.
			// When an input is invalid the earlier pe value is left in place.
			if (Price.isValid(last) && Price.isValid(dc) && dc != 0) {
				fieldValues.put(StandardActiveFields.pe, Math.max(0, last / dc));
			}

			if (fieldValues.containsKey(StandardActiveFields.last)) {
				int conditionCode = readIntField(StandardActiveFields.condCode);
				// Bit 0x400 is the halted bit written above, so a halted symbol prices from
				// prevPrice.
				if ((conditionCode & 0x400) != 0) {
					lastTradePrice = readDoubleField(StandardActiveFields.prevPrice);
				} else {
					lastTradePrice = readDoubleField(StandardActiveFields.last);
				}

				if (fieldValues.containsKey(StandardActiveFields.prevPrice)) {
					updateChangeFields(fields);
				}

				if (fieldValues.containsKey(StandardActiveFields.annualDividend)) {
					double dc2 = readDoubleField(StandardActiveFields.annualDividend);
					// Yield is a percentage from the stored last field: dividend 2 on last 50
					// gives 4.0.
					if (Price.isValid(last) && Price.isValid(dc2) && last != 0) {
						fieldValues.put(StandardActiveFields.dividendYield, (dc2 / last) * 100);
					}
				}
			}

			if (fieldValues.containsKey(StandardActiveFields.prevPrice)) {
				referencePrice = readDoubleField(StandardActiveFields.prevPrice);
			}

			// The reference-check flag serves as isPreOpen, so newSettlement is preferred for
			// lastLs only while that flag is set.
			updateLastTradePrice(fields, isHalted, referenceCheck);

			if (fieldValues.containsKey(StandardActiveFields.extHours) && fieldValues.containsKey(StandardActiveFields.prevPrice)) {
				updateSpreadFields(fields);
			}

			// recent is lastTradePrice, which stays NaN when no last field has arrived on this
			// record.
			fieldValues.put(StandardActiveFields.recent, lastTradePrice);
			fields.addElement(StandardActiveFields.recent);
			final double bid = readDoubleField(StandardActiveFields.bid);
			final double ask = readDoubleField(StandardActiveFields.ask);
			// Market is the bid/ask midpoint (9.9 and 10.1 give 10.0), the one side present when
			// the other is NaN, or lastTradePrice when both are.
			if (Double.isNaN(bid)) {
				if (Double.isNaN(ask)) {
					fieldValues.put(StandardActiveFields.market, lastTradePrice);
				} else {
					fieldValues.put(StandardActiveFields.market, ask);
				}
			} else if (Double.isNaN(ask)) {
				fieldValues.put(StandardActiveFields.market, bid);
			} else {
				fieldValues.put(StandardActiveFields.market, ((bid + ask) / 2));
			}

			fields.addElement(StandardActiveFields.market);

			updateSumIntFields();
			fields.addElement(StandardActiveFields.blockTradeTotalCount);

			updateSumDoubleFields();
			fields.addElement(StandardActiveFields.blockTradeTotalVol);

			// Option descriptions are rebuilt from underlying, formatted expiration and strike,
			// and option type; absent parts read as null and become the text "null". The delta
			// handler drops incoming descriptions for categories 3 and 5 so this text stays.
			if (readIntField(StandardActiveFields.category) == 5) {
				String descriptionvalue = readField(StandardActiveFields.underlying) + " " + ActiveFieldFormatter.formatField(this, StandardActiveFields.expiration, null, false) + " "
						+ ActiveFieldFormatter.formatField(this, StandardActiveFields.strike, null, false) + " " + readField(StandardActiveFields.optionType) + (isAmerican ? " NS" : "");
				fieldValues.put(StandardActiveFields.description, descriptionvalue);
			}

			if (readIntField(StandardActiveFields.category) == 3) {
				String descriptionvalue = readField(StandardActiveFields.underlying) + " " + ActiveFieldFormatter.formatField(this, StandardActiveFields.expiration, null, false) + " "
						+ ActiveFieldFormatter.formatField(this, StandardActiveFields.strike, null, false) + " " + readField(StandardActiveFields.optionType);
				fieldValues.put(StandardActiveFields.description, descriptionvalue);
			}

			// Sequence: a first fullSnapshot event stores delay 1; a later event with fullSnapshot
			// false removes it; repeated events with the same flag leave it alone.
			if (event.fullSnapshot) {
				if (!isDelayed) {
					Integer delayTime = new Integer(1);
					fieldValues.put(StandardActiveFields.delay, delayTime);

				}
			} else {
				if (isDelayed) {
					fieldValues.remove(StandardActiveFields.delay);
				}
			}

			isDelayed = event.fullSnapshot;

			// The format is rebuilt only when this snapshot carries priceDisplayFormat or
			// basecode; otherwise the previous definition stays.
			if (event.fields.containsKey(StandardActiveFields.priceDisplayFormat) || event.fields.containsKey(StandardActiveFields.basecode)) {
				setFormatDef(getFormatDefinitionInternal());
			}

			updateStringFields(event.fields, fields);

			if (statusFlags != null) {
				if (statusFlags.updateFromVector(fields)) {
					fields.addElement(StandardActiveFields.statusFlags);
				}
			}
			fields.addElement(StandardActiveFields.date);

			// The percent-change fields are only marked dirty and listed; their values are
			// computed on the next read through computeCalculatedField.
			if (monthEndPriceField != null) {
				monthEndDirty = true;
				fields.addElement(StandardActiveFields.mtdPercentChange);
			}

			if (yearEndPriceField != null) {
				yearEndDirty = true;
				fields.addElement(StandardActiveFields.ytdPercentChange);
			}

			if (bookValueField != null && sharesOutField != null) {
				ratioDirty = true;
				fields.addElement(StandardActiveFields.bookValPerShare);
			}

			// Shared watermarks are published before this snapshot updates them, so a record
			// opened for a symbol already tracked starts with the known high and low.
			setActual52HighLow(fields);
			updateHighLows(event.fields, fields);
			ActiveField[] changedFields = new ActiveField[fields.size()];
			fields.copyInto(changedFields);

			notifyFieldsChanged(changedFields);
		} finally {
			// Set even when processing threw, so deltas are not blocked after a malformed
			// snapshot.
			snapshotReceived = true;
			if (initialStatus != 0) {
				monitor.onRecordEvent(this, symbol, 2);
			}
		}
	}

	protected void notifyFieldsChanged (ActiveField[] changedFields) {
		for (int i = 0; i < recordListeners.size(); i++) {
			ActiveRecordListener listener = (ActiveRecordListener) recordListeners.get(i);
			listener.onFieldsChanged(this, changedFields);
		}
	}

	/**
	 * Merges a partial update with stored state. Status values missing from the delta are taken
	 * from fieldValues, derived codes are written only when they change, and the delta goes
	 * through sendSessionRequest before tick and description adjustments. Its fields are then
	 * stored, derived fields recomputed only for the inputs that arrived, and the result sent to
	 * sendFormattedRequest and the record listeners.
	 */
	@Override
	public void onQuotesSnapshotDelta(SnapshotData event) {
		if (!event.symbol.equals(symbol)) {
			return;
		}
		// Without a prior snapshot the stored status fields used below are absent, so the delta is
		// dropped with a warning.
		if (!snapshotReceived) {
			log.warn("Snapshot not initialized!");
			return;
		}
		int initialStatus = getStatus();

		Hashtable newFields = event.fields;
		Integer status3 = (Integer) newFields.get(StandardActiveFields.status3);
		// status3, status1 and mStatus fall back to the stored snapshot values, which the snapshot
		// requires, so these reads do not find null after a snapshot.
		if (status3 == null) {
			status3 = (Integer) fieldValues.get(StandardActiveFields.status3);
		}
		boolean isSettled = (status3.intValue() & 0x20) != 0;

		boolean oldReferenceCheck = (((Integer) fieldValues.get(StandardActiveFields.status1)).intValue() & 8) != 0;
		boolean referenceCheck = oldReferenceCheck;
		Integer status1Delta = (Integer) newFields.get(StandardActiveFields.status1);
		if (status1Delta != null) {
			referenceCheck = (status1Delta.intValue() & 8) != 0;
		}

		int categoryValue = readIntField(StandardActiveFields.category);

		Integer mStatusVall = (Integer) fieldValues.get(StandardActiveFields.mStatus);
		// Halted state before and after the delta is kept separately so a change in either
		// direction can trigger the lastLs update below.
		boolean wasHalted = (categoryValue != 5) ? (mStatusVall.intValue() & 0x8000) != 0 : false;
		boolean isHalted = wasHalted;
		if (newFields.containsKey(StandardActiveFields.mStatus)) {
			mStatusVall = (Integer) newFields.get(StandardActiveFields.mStatus);
			isHalted = (categoryValue != 5) ? (mStatusVall.intValue() & 0x8000) != 0 : false;
		}
		 
		// condCode is written straight into fieldValues rather than into the delta, so it is not
		// listed among the changed fields.
		fieldValues.put(StandardActiveFields.condCode, new Integer ((isSettled ? 0x0001 : 0) | (referenceCheck ? 0x0002 : 0) | (isHalted ? 0x0400 : 0) | 0x0100 | 0x0200));

		String newFinind = "";
		String newActiveInd = "";

		// Only live sessions recompute both codes from status fields; a primary session can only
		// get "F" or "", and other categories get "".
		if (isPrimarySession && isSettled) {
			newFinind = "F";
		}

		if (isLiveSession) {
			Integer status2 = (Integer) newFields.get(StandardActiveFields.status2);
			if (status2 == null) {
				status2 = (Integer) fieldValues.get(StandardActiveFields.status2);
			}
			Integer status4 = (Integer) newFields.get(StandardActiveFields.status4);
			if (status4 == null) {
				status4 = (Integer) fieldValues.get(StandardActiveFields.status4);
			}
			Integer status6 = (Integer) newFields.get(StandardActiveFields.status6);
			if (status6 == null) {
				status6 = (Integer) fieldValues.get(StandardActiveFields.status6);
			}

			newFinind = computeQualifierCode(status2.intValue(), status3.intValue(), status4.intValue(), mStatusVall.intValue());
			newActiveInd = computeSessionCode(status4.intValue(), status6.intValue());
		}

		// Codes are added to the delta only when they differ from the stored value, so unchanged
		// codes are not reported; a missing stored code always compares unequal.
		if (!newFinind.equals((String) fieldValues.get(StandardActiveFields.finInd))) {
			newFields.put(StandardActiveFields.finInd, newFinind);
		}

		if (!newActiveInd.equals((String) fieldValues.get(StandardActiveFields.actInd))) {
			newFields.put(StandardActiveFields.actInd, newActiveInd);
		}

		String newBasecode = (String) fieldValues.get(StandardActiveFields.basecode);
		if (newFields.containsKey(StandardActiveFields.basecode)) {
			newBasecode = (String) newFields.get(StandardActiveFields.basecode);
		}

		// The session gets the delta with the new codes added, but before tick and description
		// changes, together with the newest basecode.
		session.sendSessionRequest(newFields, newBasecode);

		if (isHalted) {
			newFields.put(StandardActiveFields.tick, "c");
		} else if (referenceCheck) {
			newFields.put(StandardActiveFields.tick, "s");
		} else {
			// Unlike a snapshot, a settlement-based tick is set only when the delta itself carries
			// settlement.
			if (newFields.containsKey(StandardActiveFields.settlement)) {
				String settlement = (String) newFields.get(StandardActiveFields.settlement);
				newFields.put(StandardActiveFields.tick, settlement);
			}
		}

		// Removing the incoming description keeps the option description composed during the
		// snapshot.
		if (categoryValue == 5 || categoryValue == 3) {
			newFields.remove(StandardActiveFields.description);
		}
		FastVector fields = new FastVector();
		for (Enumeration tags = newFields.keys(); tags.hasMoreElements();) {
			ActiveField field = (ActiveField) tags.nextElement();
			fields.addElement(field);
			fieldValues.put(field, newFields.get(field));

			if (log.isTraceEnabled()) {
				switch (field.getOrdinal()) {
				case 23:
					log.trace(symbol + " onQuotesSnapshotDelta Volume Name="+ field.getName() + ", Ordinal=" + field.getOrdinal()+ ", value = " + event.fields.get(field));
					break;
				case 26:
					log.trace(symbol + " onQuotesSnapshotDelta Time Name="+ field.getName() + ", Ordinal=" + field.getOrdinal()+ ", value = " + event.fields.get(field));
					break;
				case 57:
					log.trace(symbol + " onQuotesSnapshotDelta Last Traded ="+ field.getName() + ", Ordinal=" + field.getOrdinal()+ ", value = " + event.fields.get(field));
					break;
				case 58:
					log.trace(symbol + " onQuotesSnapshotDelta Cumulative E. Volume Name="+ field.getName() + ", Ordinal=" + field.getOrdinal()+ ",  value = " + event.fields.get(field));
					break;
				default:
					break;
				}
			}
		}

		boolean isValueUpdate = false;
		if (newFields.containsKey(StandardActiveFields.last)) {
			// During a halt lastTradePrice follows prevPrice and recent is not updated from last.
			lastTradePrice = isHalted ? readDoubleField(StandardActiveFields.prevPrice) : readDoubleField(StandardActiveFields.last);
 			if (!isHalted) {
				fieldValues.put(StandardActiveFields.recent, lastTradePrice);
				fields.addElement(StandardActiveFields.recent);
				isValueUpdate = true;
			}
 			final double dc = readDoubleField(StandardActiveFields.eps);
			if (Price.isValid(lastTradePrice) && Price.isValid(dc) && dc != 0) {
				fieldValues.put(StandardActiveFields.pe, Math.max(0, lastTradePrice / dc));
			}
 			// pe and dividendYield are listed even when invalid inputs left their stored values
 			// unchanged.
 			fields.addElement(StandardActiveFields.pe);
 			final double dividendPrice = readDoubleField(StandardActiveFields.annualDividend);
			if (Price.isValid(lastTradePrice) && Price.isValid(dividendPrice) && lastTradePrice != 0) {
				fieldValues.put(StandardActiveFields.dividendYield, (dividendPrice / lastTradePrice) * 100);

			}
			fields.addElement(StandardActiveFields.dividendYield);

			if (monthEndPriceField != null) {
				monthEndDirty = true;
				fields.addElement(StandardActiveFields.mtdPercentChange);
			}

			if (yearEndPriceField != null) {
				yearEndDirty = true;
				fields.addElement(StandardActiveFields.ytdPercentChange);
			}

		}

		// During a halt a new previous price becomes recent, stored as the raw prevPrice value.
		if (newFields.containsKey(StandardActiveFields.prevPrice)) {
			if (isHalted) {
				fieldValues.put(StandardActiveFields.recent, fieldValues.get(StandardActiveFields.prevPrice));
				fields.addElement(StandardActiveFields.recent);
				isValueUpdate = true;
			}
		}

		// Change fields need both prices stored; either one arriving in this delta triggers the
		// recompute.
		if ((newFields.containsKey(StandardActiveFields.last) || newFields.containsKey(StandardActiveFields.prevPrice)) && fieldValues.containsKey(StandardActiveFields.last) && fieldValues.containsKey(StandardActiveFields.prevPrice)) {
 			updateChangeFields(fields);
		}
		
		if ((newFields.containsKey(StandardActiveFields.extHours) || newFields.containsKey(StandardActiveFields.prevPrice)) && fieldValues.containsKey(StandardActiveFields.extHours) && fieldValues.containsKey(StandardActiveFields.prevPrice)) {
			updateSpreadFields(fields);
		}
 
		// lastLs is rebuilt when a tradable last arrives, when halted or reference state flips,
		// when prevPrice arrives during a halt, or when newSettlement arrives under the reference
		// check.
		if ((newFields.containsKey(StandardActiveFields.last) && isHalted == false && referenceCheck == false) ||
					wasHalted != isHalted || oldReferenceCheck != referenceCheck ||
					(newFields.containsKey(StandardActiveFields.prevPrice) && isHalted) ||
					(newFields.containsKey(StandardActiveFields.newSettlement) && referenceCheck == true)) {
			updateLastTradePrice(fields, isHalted, referenceCheck);
		}

		if (bookValueField != null && sharesOutField != null) {
			// Here the trigger is the shares field in the delta, not the book-value or
			// shares-outstanding fields checked by onFieldsChanged.
			if (newFields.containsKey(StandardActiveFields.shares)) {
				ratioDirty = true;
				fields.addElement(StandardActiveFields.bookValPerShare);
			}
		}

		if (newFields.containsKey(StandardActiveFields.blockTrade1) || newFields.containsKey(StandardActiveFields.blockTrade2) || newFields.containsKey(StandardActiveFields.blockTrade3)) {
			updateSumIntFields();
			fields.addElement(StandardActiveFields.blockTradeTotalCount);
		}

		if (newFields.containsKey(StandardActiveFields.blockTradeVol1) || newFields.containsKey(StandardActiveFields.blockTradeVol2) || newFields.containsKey(StandardActiveFields.blockTradeVol3)) {
			updateSumDoubleFields();
			fields.addElement(StandardActiveFields.blockTradeTotalVol);
		}

		// Same market rule as the snapshot, except that with both sides NaN the stored recent
		// value is used instead of lastTradePrice.
		if (newFields.containsKey(StandardActiveFields.bid) || newFields.containsKey(StandardActiveFields.ask) || isValueUpdate) {
			final double bid = readDoubleField(StandardActiveFields.bid);
			final double ask = readDoubleField(StandardActiveFields.ask);
			if (Double.isNaN(bid)) {
				if (Double.isNaN(ask)) {
					fieldValues.put(StandardActiveFields.market, readDoubleField(StandardActiveFields.recent));
				} else {
					fieldValues.put(StandardActiveFields.market, ask);
				}
			} else if (Double.isNaN(ask)) {
				fieldValues.put(StandardActiveFields.market, bid);
			} else {
				fieldValues.put(StandardActiveFields.market, ((bid + ask) / 2));
			}

			fields.addElement(StandardActiveFields.market);
		}
		// Receives all stored values, the changed list and the format definition in effect before
		// any format update further down.
		session.sendFormattedRequest(fieldValues, fields, getFormatDefinition());

		if (event.fullSnapshot) {
			if (!isDelayed) {
				Integer delayTime = new Integer(1);
				fieldValues.put(StandardActiveFields.delay, delayTime);
			}
		} else {
			if (isDelayed) {
				fieldValues.remove(StandardActiveFields.delay);
			}
		}

		isDelayed = event.fullSnapshot;

		// Checking the changed list is the same as checking the delta keys, since every delta key
		// was added to it above.
		if (fields.contains(StandardActiveFields.priceDisplayFormat) || fields.contains(StandardActiveFields.basecode)) {
			setFormatDef(getFormatDefinitionInternal());
		}

		updateStringFields(newFields, fields);

		if (statusFlags != null) {
			if (statusFlags.updateFromVector(fields)) {
				fields.addElement(StandardActiveFields.statusFlags);
			}
		}

		// date is listed only when time changes, while a snapshot always lists it.
		if (newFields.containsKey(StandardActiveFields.time)) {
			fields.addElement(StandardActiveFields.date);
		}

		// Unlike a snapshot, a delta does not republish shared watermarks first; it only raises or
		// lowers them from the fields it carries.
		updateHighLows(newFields, fields);

		ActiveField[] changedFields = new ActiveField[fields.size()];
		fields.copyInto(changedFields);

		notifyFieldsChanged (changedFields);

		if (initialStatus != 0) {
			// Event 2 is sent whenever the record was not in status 0 at entry, e.g. after a
			// disconnect or error.
			monitor.onRecordEvent(this, symbol, 2);
		}
	}

	@Override
	public void onQuotesError(String errorSymbol, String errorText) {
		// Errors for other symbols are ignored; the matching record gets status 2 with the error
		// text, and "symbol limit reached" (any case) reports event 4 instead of 3.
		if (errorSymbol.equals(symbol)) {
			setState(2, errorText);

			if ("symbol limit reached".equalsIgnoreCase(errorText)) {
				monitor.onRecordEvent(this, symbol, 4);
				return;
			} 
			monitor.onRecordEvent(this, symbol, 3);			
			return;
		}
	}

	protected final void handleInvalidSymbol() {
		// Status 2 with event 3 matches the handling of other quote errors, so listeners treat
		// both the same way.
		setState(2, "Invalid Symbol");
		monitor.onRecordEvent(this, symbol, 3);
		log.info("Invalid Symbol: "+ symbol);		
	}

	protected void sendSubscribeQuery() {
		// An empty symbol sends nothing and keeps the status. A symbol longer than 31 characters
		// is reported invalid without a packet; 31 characters are still sent.
		if (!"".equals(symbol)) {
			if (symbol.length() > 31) {
				handleInvalidSymbol();
				return;
			}
			// Status 1 is set before the packet goes out, so status listeners see it before any
			// reply is handled.
			setState(1, "Downloading");
			byte[] packetData = buildQueryMessage((byte) 16);
			session.sendPacket(packetData);
			monitor.onRecordEvent(this, symbol, 1);
			log.info("Sending SubscribeQuery for symbol " + symbol);
		}
	}

	/**
	 * Resends the subscription unless the record is ready.
	 */
	public void refresh() {
		// A ready record (status 0) is left alone; any other status causes a new subscribe query.
		if (getStatus() != 0) {
			log.info("Resending SubscribeQuery for symbol " + symbol);
			sendSubscribeQuery();
		}
	}

	public final void resetSubscription() {
		// Only unsubscribes; the reference count and listeners are kept and nothing resubscribes
		// here.
		if (session.isConnected()) {
			sendUnsubscribeQuery();
		}
	}

	protected void sendUnsubscribeQuery() {
		if (!"".equals(symbol)) {
			// Besides the packet, the session is told to drop its record entry with the current
			// delayed flag.
			byte[] packetData = buildQueryMessage((byte) 17);
			session.sendPacket(packetData);
			session.unsubscribeRecord(symbol, isDelayed);
			log.info("Sending UnsubscribeQuery for symbol " + symbol);
		}
	}

	/**
	 * Packet layout: the packet id byte (16 subscribe, 17 unsubscribe), a byte 0x01, then the
	 * symbol written by IOHelpers.writeString. Any failure is rethrown wrapped in
	 * PackagedException.
	 */
	private byte[] buildQueryMessage(byte packetId) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			dos.writeByte(packetId);
			dos.writeByte(0x01);

			IOHelpers.writeString(dos, symbol);
			dos.flush();
			return baos.toByteArray();
		} catch (Exception e) {
			throw new PackagedException(e);
		}
	}

	protected void setState(int newStatus, String value) {
		int oldStatus = status;
		status = newStatus;
		// The description is replaced before listeners run, so they read the new text; listeners
		// are notified even when the status number is unchanged.
		statusDescription = new SimpleStatusDescription(value);
		for (int i = 0; i < statusListeners.size(); i++) {
			try {
				StatusListener listener = (StatusListener) statusListeners.get(i);
				listener.onStatusChanged(this, oldStatus, status);
			} catch (Exception e) {
				log.error("", e);
			}
		}
	}

	public int getRefCount() {
		return refCount;
	}

	protected boolean isInitialized() {
		// True once a snapshot has been handled, even one that threw part way.
		return snapshotReceived;
	}
}
