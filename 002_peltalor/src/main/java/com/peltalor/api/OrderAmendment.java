/*
 * Carries the fields of an order amend request. Each constructor chains to one of two base
 * constructors, which store the account, prices, lots and openClose and mark clip size and both
 * iceberg volumes unchanged; the variant then overwrites only what it needs. Extra order fields
 * are merged, on each setExtraOrderFields call, into space-padded strings kept per stas field.
 * getStasValue reads those strings, and the exchange account class, back office id and badge
 * number getters fall back to them when their own field is blank.
 */
package com.peltalor.api;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * NOTE: If values are not set (i.e. the amend command should leave a field as it currently was) the price and
 * traderAccount should be null (i.e. not set) and all integer type values should have their value set to -1
 * (i.e. UNCHANGED) instead.
 */
public class OrderAmendment extends OrderRequest {

	/**
	 * Values for openClose; getOpenClose(false) also folds codes 3 and 4 into OPEN and codes 5 and
	 * 6 into CLOSE.
	 */
	public static final int OPEN = 0;
	public static final int CLOSE = 1;

	private String user;

	/**
	 * toString leaves out lots, openClose and clip size while they hold -1.
	 */
	public static final int OPEN_CLOSE_UNCHANGED = -1;
	public static final int CLIP_SIZE_UNCHANGED = -1;
	public static final int PRIORITY_UNCHANGED = -1;
	public static final int LOTS_UNCHANGED = -1;

	private PriceInjectionModel apim = null;

	private String automatedPriceInjectionModelUser;

	private String senderLocationID;

	private TraderAccount traderAccount;
	private String reference;
	private String bigReference;
	private Price price;
	private Price price2;
	private Price price3;
	private int lots;
	private int openClose;

	private Price ticksOffMarket;

	private Date startTime;
	
	private int clipSize;
	private int mainVolume;
	private int hiddenVolume;
	/**
	 * The only int field given a starting value here; the constructors set the others.
	 */
	private int syomsPriority = PRIORITY_UNCHANGED;
	private Date syomsTriggerTime;
	private OrderType orderType;

	/**
	 * Protected; OrderSpecification's constructors assign the good-till date to it directly.
	 */
	protected Date gtd;
	
	private String exAccClass;
	private String bofID;
	private String badgeNumber;

	/**
	 * The extra field list as last set, or null; the getter returns this same list.
	 */
	private List<ExtraOrderField> extraOrderFields;
	/**
	 * Per stas field, the buffer built by captureExtraOrderFieldData with each field's value
	 * placed at its index. Entries are only added or overwritten, so a later setExtraOrderFields
	 * call writes over the text left by earlier ones.
	 */
	private Map<String, StringBuffer> extraOrderFieldsMap = new HashMap<String, StringBuffer>();
	/**
	 * Nested amendment returned by getOcoOrder2Amendment, null until it is set.
	 */
	private OrderAmendment ocoOrder2Amendment;
	
	private String clientOrderId;
	private String timeInForce;

	/**
	 * Base constructor: price and price2 go through copy() when not null, ticksOffMarket is kept
	 * as passed, price3 stays null, and clip size and both volumes start at their -1 markers.
	 */
	public OrderAmendment(TraderAccount traderAccount, Price price, Price price2, int lots, int isClose,
			Price ticksOffMarket) {
		this.traderAccount = traderAccount;
		if (price != null) {
			this.price = price.copy();
		} else {
			this.price = null;
		}
		if (price2 != null) {
			this.price2 = price2.copy();
		} else {
			this.price2 = null;
		}
		this.lots = lots;
		// isClose is stored as the raw openClose code, so it may hold any of the codes
		// getOpenClose(false) maps.
		this.openClose = isClose;
		this.ticksOffMarket = ticksOffMarket;
		this.clipSize = CLIP_SIZE_UNCHANGED;
		this.mainVolume = LOTS_UNCHANGED;
		this.hiddenVolume = LOTS_UNCHANGED;
	}

	public OrderAmendment(TraderAccount traderAccount, Price price, Price price2, int lots, int isClose) {
		this(traderAccount, price, price2, lots, isClose, null);
	}

	/**
	 * Second base constructor: the same as the first, but the third price, named volatility, goes
	 * into price3, and ticksOffMarket stays null.
	 */
	public OrderAmendment(TraderAccount traderAccount, Price price, Price price2, Price volatility, int lots,
			int isClose) {
		this.traderAccount = traderAccount;
		if (price != null) {
			this.price = price.copy();
		} else {
			this.price = null;
		}
		if (price2 != null) {
			this.price2 = price2.copy();
		} else {
			this.price2 = null;
		}
		if (volatility != null) {
			this.price3 = volatility.copy();
		} else {
			this.price3 = null;
		}
		this.lots = lots;
		this.openClose = isClose;
		this.clipSize = CLIP_SIZE_UNCHANGED;
		this.mainVolume = LOTS_UNCHANGED;
		this.hiddenVolume = LOTS_UNCHANGED;
	}

	/**
	 * Chains through the reference constructor with no second price and openClose unchanged, then
	 * overrides the clip size.
	 */
	public OrderAmendment(TraderAccount traderAccount, Price price, int lots, int clipSize, String userReference) {
		this(traderAccount, price, null, lots, OPEN_CLOSE_UNCHANGED, null, userReference);
		this.clipSize = clipSize;
		this.mainVolume = LOTS_UNCHANGED;
		this.hiddenVolume = LOTS_UNCHANGED;
	}

	/**
	 * When both volumes are set, the lots sent are mainVolume + hiddenVolume, e.g. 10 shown + 40
	 * hidden gives 50; otherwise the supplied lots are sent. iceberg_amend_type fills the openClose slot.
	 */
	public OrderAmendment(TraderAccount traderAccount, Price price, int lots, int mainVolume, int hiddenVolume,
			int iceberg_amend_type, String userReference) {
		// If either volume is LOTS_UNCHANGED the lots argument is sent instead, e.g. main 10 with
		// hidden -1 sends lots; both volumes are stored as given either way.
		this(traderAccount, price, null,
				(mainVolume == LOTS_UNCHANGED || hiddenVolume == LOTS_UNCHANGED) ? lots : mainVolume + hiddenVolume,
				iceberg_amend_type, null, userReference);
		this.mainVolume = mainVolume;
		this.hiddenVolume = hiddenVolume;
	}

	/**
	 * Built on OrderAmendment(int), so account, prices and openClose stay unchanged; only lots and
	 * mainVolume are set.
	 */
	public OrderAmendment(int lots, int mainVolume) {
		this(lots);
		this.mainVolume = mainVolume;
		this.hiddenVolume = LOTS_UNCHANGED;
	}

	public OrderAmendment(TraderAccount traderAccount, Price price, Price price2, int lots, int isClose,
			Price ticksOffMarket, String userReference) {
		this(traderAccount, price, price2, lots, isClose, ticksOffMarket);
		setReference(userReference);
	}

	public OrderAmendment(String userReference) {
		// Leaves every field unchanged except the user reference.
		this(null, null, null, LOTS_UNCHANGED, OPEN_CLOSE_UNCHANGED);
		setReference(userReference);
	}

	/**
	 * The flag b decides whether bigRefernece is stored: true leaves the big reference null.
	 */
	public OrderAmendment(String bigRefernece, boolean b) {
		this(null, null, null, LOTS_UNCHANGED, OPEN_CLOSE_UNCHANGED);
		if (!b)
			setBigReference(bigRefernece);
	}

	public OrderAmendment() {
		this(null, null, null, LOTS_UNCHANGED, OPEN_CLOSE_UNCHANGED);
	}

	public OrderAmendment(int lots) {
		this(null, null, null, lots, OPEN_CLOSE_UNCHANGED);
	}

	public OrderAmendment(Price price) {
		this(null, price, null, LOTS_UNCHANGED, OPEN_CLOSE_UNCHANGED);
	}

	public TraderAccount getTraderAccount() {
		return traderAccount;
	}

	public Price getPrice() {
		return this.price;
	}

	public Price getPrice2() {
		return price2;
	}

	public Price getPrice3() {
		return price3;
	}

	/**
	 * @return the quantity of any amendment in lots.
	 */
	public int getLots() {
		return lots;
	}

	public void setLots(int lots) {
		this.lots = lots;
	}

	public int getOpenClose() {
		return getOpenClose(true);
	}

	/**
	 * With specHedgeRequired true the stored code comes back as is. With false, codes 0, 3 and 4
	 * return OPEN and 1, 5 and 6 return CLOSE, and any other value, -1 included, is returned
	 * unchanged. E.g. a stored 5 gives 5 from getOpenClose() but 1 from getOpenClose(false).
	 */
	public int getOpenClose(boolean specHedgeRequired) {
		int oc = this.openClose;
		if (!specHedgeRequired) {
			if (oc == 0 || oc == 3 || oc == 4) {
				oc = OPEN;
			} else if (oc == 1 || oc == 5 || oc == 6) {
				oc = CLOSE;
			}
		}
		return oc;
	}

	public Price getTicksOffMarket() {
		return ticksOffMarket;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public String getReference() {
		return this.reference;
	}

	/**
	 * Protected: set by the constructors or by subclasses.
	 */
	protected void setReference(String ref) {
		this.reference = ref;
	}

	public int getClipSize() {
		return clipSize;

	}

	public void setClipSize(int cSize) {
		clipSize = cSize;
	}

	public int getMainVolume() {
		return mainVolume;
	}

	public void setMainVolume(int mainVol) {
		mainVolume = mainVol;
	}

	public int getHiddenVolume() {
		return hiddenVolume;
	}

	public void setHiddenVolume(int hiddenVol) {
		hiddenVolume = hiddenVol;
	}

	public OrderAmendment getOcoOrder2Amendment() {
		return ocoOrder2Amendment;
	}

	public void setOcoOrder2Amendment(OrderAmendment ocoOrder2Amendment) {
		this.ocoOrder2Amendment = ocoOrder2Amendment;
	}

	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		buf.append("OrderAmendment: ");
		// Prints only fields that differ from their unchanged markers, each followed by a
		// separator, so the result ends with a trailing comma. price3, the volumes and the other
		// fields are never printed.
		if (this.getLots() != OrderAmendment.LOTS_UNCHANGED) {
			buf.append("lots=");
			buf.append(this.getLots());
			buf.append(", ");
		}
		if (this.getPrice() != null) {
			buf.append("price=");
			buf.append(this.getPrice());
			buf.append(", ");
		}
		if (this.getPrice2() != null) {
			buf.append("price2=");
			buf.append(this.getPrice2());
			buf.append(", ");
		}
		if (this.getTraderAccount() != null) {
			buf.append("traderAccount=");
			buf.append(this.getTraderAccount());
			buf.append(", ");
		}
		if (this.getOpenClose() != OrderAmendment.OPEN_CLOSE_UNCHANGED) {
			buf.append("openClose=");
			buf.append(this.getOpenClose());
			buf.append(", ");
		}
		if (this.getReference() != null) {
			buf.append("reference=");
			buf.append(this.getReference());
			buf.append(", ");
		}
		if (this.getTicksOffMarket() != null) {
			buf.append("ticksOffMarket=");
			buf.append(this.getTicksOffMarket());
			buf.append(", ");
		}
		if (this.getClipSize() != OrderAmendment.CLIP_SIZE_UNCHANGED) {
			buf.append("clipSize=");
			buf.append(this.getClipSize());
			buf.append(", ");
		}
		return buf.toString();
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public Date getSyomsTriggerTime() {
		return syomsTriggerTime;
	}

	public void setSyomsTriggerTime(Date syomsTriggerTime) {
		this.syomsTriggerTime = syomsTriggerTime;
	}

	public int getSyomsPriority() {
		return syomsPriority;
	}

	public void setSyomsPriority(int syomsPriority) {
		this.syomsPriority = syomsPriority;
	}

	public OrderType getOrderType() {
		return orderType;
	}

	public void setOrderType(OrderType orderType) {
		this.orderType = orderType;
	}

	public Date getGoodTillDate() {
		return gtd;
	}

	public void setGoodTillDate(Date gtd) {
		this.gtd = gtd;
	}

	/**
	 * Keyed by tag, so adding a second value with the same tag replaces the first.
	 */
	Map<AlgoTag, AlgoValue> algoValues = new HashMap<AlgoTag, AlgoValue>();

	public void addAlgoValue(AlgoValue value) {
		algoValues.put(value.getTag(), value);
	}

	public Collection<AlgoValue> getAlgoValues() {
		return algoValues.values();
	}

	public List<ExtraOrderField> getExtraOrderFields() {
		return extraOrderFields;
	}

	/**
	 * Also merges the new list into extraOrderFieldsMap; a null list leaves the map as it was.
	 */
	public void setExtraOrderFields(List<ExtraOrderField> extraOrderFields) {
		this.extraOrderFields = extraOrderFields;
		captureExtraOrderFieldData();
	}

	private void captureExtraOrderFieldData() {
		if (extraOrderFields == null)
			return;

		// Each field pads its stas buffer with spaces to index + length and writes its value from
		// index on. E.g. index 2, length 4 and value AB on an empty buffer give two spaces, AB,
		// then two spaces. The value must fit within its length, or setCharAt throws
		// StringIndexOutOfBoundsException. A null value stores nothing new, but a buffer already
		// in the map is still padded in place.
		for (ExtraOrderField curr : extraOrderFields) {
			StringBuffer stasString = extraOrderFieldsMap.get(curr.getStasField());
			stasString = getStasString(stasString, curr);

			if (curr.getValue() != null) {
				char[] valArray = curr.getValue().toCharArray();

				for (int i = 0; i < valArray.length; i++) {
					stasString.setCharAt(curr.getIndex() + i, valArray[i]);
				}
				extraOrderFieldsMap.put(curr.getStasField(), stasString);
			}
		}
	}

	/**
	 * Creates the buffer when absent and pads it with spaces up to index + length; it never
	 * shortens it.
	 */
	private StringBuffer getStasString(StringBuffer stasString, ExtraOrderField curr) {
		if (stasString == null)
			stasString = new StringBuffer();
		int totalLength = curr.getIndex() + curr.getLength();
		while (stasString.length() < totalLength) {
			stasString.append(' ');
		}
		return stasString;
	}

	/**
	 * Returns the merged text for that stas field, or an empty string when nothing was captured.
	 */
	public String getStasValue(String stasField) {
		StringBuffer returnBuf = extraOrderFieldsMap.get(stasField);
		return returnBuf != null ? returnBuf.toString() : "";
	}

	public PriceInjectionModel getApim() {
		return apim;
	}

	public void setApim(PriceInjectionModel apim) {
		this.apim = apim;
	}

	public String getSenderLocationID() {
		return senderLocationID;
	}

	public void setSenderLocationID(String senderLocationID) {
		this.senderLocationID = senderLocationID;
	}

	/**
	 * A set class wins unless it is blank. Otherwise the exchangeFields extra field is used, and
	 * the result is null when both are blank.
	 */
	public String getExchangeAccountClass() {
		if (exAccClass != null && !exAccClass.trim().isEmpty())
			return exAccClass;

		String exAccCls = getExtraOrderField("exchangeFields");
		if (exAccCls != null && !exAccCls.trim().isEmpty())
			return exAccCls;

		return null;
	}
	public void setExchangeAccountClass(String exAccClass) {
		this.exAccClass = exAccClass;
	}

	/**
	 * Same fallback as getExchangeAccountClass, using the backOfficeID extra field.
	 */
	public String getBackOfficeID() {

		if (bofID != null && !bofID.trim().isEmpty())
			return bofID;

		String boID = getExtraOrderField("backOfficeID");
		if (boID != null && !boID.trim().isEmpty())
			return boID;

		return null;
	}

	public void setBackOfficeID(String boID) {
		this.bofID = boID;
	}

	/**
	 * Same fallback, using the badgeNumber extra field.
	 */
	public String getBadgeNumber() {
		if (badgeNumber != null && !badgeNumber.trim().isEmpty())
			return badgeNumber;

		String bNum = getExtraOrderField("badgeNumber");
		if (bNum != null && !bNum.trim().isEmpty())
			return bNum;

		return null;
	}
	public void setBadgeNumber(String badgeNumber) {
		this.badgeNumber = badgeNumber;
	}

	public String getBigReference() {
		return bigReference;
	}

	public void setBigReference(String bigReference) {
		this.bigReference = bigReference;
	}

	/**
	 * Returns null when no extra field list was set or stasField is null. The map lookup uses the
	 * trimmed key and is case-sensitive, while both fallback loops compare the untrimmed key
	 * ignoring case.
	 */
	private String getExtraOrderField(String stasField) {
		if (extraOrderFields == null || stasField == null)
			return null;

		StringBuffer value = extraOrderFieldsMap.get(stasField.trim());
		if (value != null && value.length() != 0) {
			return value.toString().trim();
		}

		/*
		 * If value is not found in extraOrderFieldsMap then look for it inside extraOrderFields:
		 * first for a field whose stas field and name both match, otherwise assemble the value from
		 * the fields that only share the stas field.
		 */
		StringBuilder returnBuilder = new StringBuilder();
		for (ExtraOrderField next : extraOrderFields) {

			// The first pass takes only the first field whose stas field and name both equal the
			// key.
			if (stasField.equalsIgnoreCase(next.getStasField()) && stasField.equalsIgnoreCase(next.getName())) {
				populateValue(returnBuilder, next);
				break;
			}
		}
		// The second pass runs only when the first gave nothing but spaces. It lays every other
		// field of that stas field into the same builder at its index. The result may be an empty
		// string, which the getters above treat as absent.
		if (returnBuilder.toString().trim().length() == 0) {
			for (ExtraOrderField next : extraOrderFields) {

				if (stasField.equalsIgnoreCase(next.getStasField()) && !stasField.equalsIgnoreCase(next.getName())) {

					populateValue(returnBuilder, next);
				}
			}
		}
		return returnBuilder.toString().trim();
	}

	/**
	 * Pads the builder to index + length, then replaces the first min(length, value length)
	 * padding characters with the whole value. So a short value keeps the rest of the padding, and
	 * a long one pushes later text right. E.g. index 2, length 4 and value AB give two spaces, AB,
	 * then two spaces, while ABCDEF gives two spaces, then ABCDEF. A null value inserts nothing.
	 */
	private void populateValue(StringBuilder exchangeFields, ExtraOrderField next) {
		int index = next.getIndex();
		int length = next.getLength();
		String value = next.getValue();

		while (exchangeFields.length() < index + length) {
			exchangeFields.append(' ');
		}

		if (value == null) {
			value = "";
		}
		if (value.length() < length) {
			length = value.length();
		}

		exchangeFields.replace(index, index + length, value);
	}

	public String getClientOrderId() {
		return clientOrderId;
	}

	public void setClientOrderId(String clientOrderId) {
		this.clientOrderId = clientOrderId;
	}
	
	public String getTimeInForce() {
		return timeInForce;
	}

	public void setTimeInForce(String timeInForce) {
		this.timeInForce = timeInForce;
	}

	public String getAutomatedPriceInjectionModelUser() {
		return automatedPriceInjectionModelUser;
	}

	public void setAutomatedPriceInjectionModelUser(String automatedPriceInjectionModelUser) {
		this.automatedPriceInjectionModelUser = automatedPriceInjectionModelUser;
	}
}
