/*
 * Describes an order type and registers it. The constructor turns the given fields into required
 * price, date and volume counts and records the instance in a static map by id. Subclasses fill in
 * the protected flags, ticket type and algo lists after super returns. The static helpers then
 * classify types: isAPIAlgoOrder checks the id against a fixed list, and isRealSynthetic and
 * isFixAlgo combine that check with the synthetic flag or the algo lists. isFixAlgo finds its type
 * through the map.
 */
package com.peltalor.api;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A kind of order an exchange accepts (limit, market, stop, algo ...). The numbers of prices,
 * dates and volumes an order of the type needs follow from the fields given at construction;
 * subclasses describing host order types set the flags.
 */
public class OrderType {

	/**
	 * Ids of the order types whose execution the API itself manages: the prism strategies (207,
	 * 208), 10009, and the BEP strategies (10013, 10014).
	 */
	private static final int[] API_ALGO_IDS = { 207, 208, 10009, 10013, 10014 };

	/** Every order type made so far, by id; the last one made with an id wins. */
	private static final Map<Integer, OrderType> TYPES_BY_ID = new ConcurrentHashMap<Integer, OrderType>();

	private final String fullName;
	private final String shortName;
	private final int id;
	protected final int amendability;

	protected int numPricesReqd;
	protected int numDatesReqd;
	protected int numVolumesReqd;
	protected int ticketTypeId;

	protected boolean stop;
	protected boolean oco;
	protected boolean synthetic;
	protected boolean timeTriggered;
	protected boolean multiDayOrder;
	protected boolean brokerIntervention;

	/** Tag definitions of an algo type; null for other types. */
	protected List<AlgoTag> algoTags;
	/** Fixed tag values sent with every order of an algo type; null for other types. */
	protected List<AlgoValue> algoConstants;

	protected OrderType(String fullName, String shortName, int id, OrderField[] specs, int amendability) {
		this.fullName = fullName;
		this.shortName = shortName;
		this.id = id;
		this.amendability = amendability;
		// Example: specs {PRICE, PRICE2, VOLUME} give two prices, no dates and one volume, and
		// null specs leave all three counts at zero. The counts are protected and not final, so a
		// subclass may change them later.
		if (specs != null) {
			for (OrderField field : specs) {
				switch (field) {
				case PRICE:
				case PRICE2:
					numPricesReqd++;
					break;
				case DATE:
					numDatesReqd++;
					break;
				case VOLUME:
					numVolumesReqd++;
					break;
				default:
					break;
				}
			}
		}
		// This runs before any subclass constructor body. A subclass's flags and algo lists are
		// therefore set after the type is already in the map.
		TYPES_BY_ID.put(Integer.valueOf(id), this);
	}

	/**
	 * The full name of the type.
	 */
	public String getOrderType() {
		return fullName;
	}

	public String getShortName() {
		return shortName;
	}

	public int getOrderTypeId() {
		return id;
	}

	public int getTicketTypeId() {
		return ticketTypeId;
	}

	public int getNumPricesReqd() {
		return numPricesReqd;
	}

	public int getNumDatesReqd() {
		return numDatesReqd;
	}

	public int getNumVolumesReqd() {
		return numVolumesReqd;
	}

	public boolean isStop() {
		return stop;
	}

	public boolean isOCO() {
		return oco;
	}

	public boolean isSynthetic() {
		return synthetic;
	}

	/**
	 * A synthetic type that the host holds and triggers, as opposed to the algos that the API
	 * runs itself.
	 */
	public boolean isRealSynthetic() {
		// Example: a synthetic type with id 207 is not real synthetic, while a synthetic type with
		// an id outside API_ALGO_IDS is.
		return isSynthetic() && !isAPIAlgoOrder(this);
	}

	public boolean isTimeTriggered() {
		return timeTriggered;
	}

	public boolean isMultiDayOrder() {
		return multiDayOrder;
	}

	public boolean isBrokerIntervention() {
		return brokerIntervention;
	}

	/**
	 * An algo type carries tag definitions.
	 */
	public boolean isAlgo() {
		// Only the tag list counts: a type with constants but null tags is not an algo.
		return algoTags != null;
	}

	public List<AlgoTag> getAlgoTags() throws AlgoException {
		return algoTags;
	}

	public List<AlgoValue> getAlgoConstants() throws AlgoException {
		return algoConstants;
	}

	/**
	 * True for the order types whose execution the API manages (prism and BEP strategies).
	 */
	public static boolean isAPIAlgoOrder(OrderType type) {
		if (type == null) {
			return false;
		}
		// A linear scan that matches on the numeric id alone, so any type carrying one of those
		// ids counts, whatever its class.
		for (int apiId : API_ALGO_IDS) {
			if (type.getOrderTypeId() == apiId) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True when the order (null allowed) is of an API-managed type.
	 */
	public static boolean isAPIAlgoOrder(Order order) {
		return order != null && isAPIAlgoOrder(order.getType());
	}

	/**
	 * True for an algo type that the host executes (sent as FIX tags), i.e. a known algo type that
	 * the API does not manage itself.
	 */
	public static boolean isFixAlgo(int orderTypeId) {
		// Only types already constructed in this JVM can be found. An unknown id gives false, and
		// so do a type with null algoTags and an algo whose id is in API_ALGO_IDS.
		OrderType type = TYPES_BY_ID.get(Integer.valueOf(orderTypeId));
		return type != null && type.isAlgo() && !isAPIAlgoOrder(type);
	}

	@Override
	public String toString() {
		return fullName;
	}
}
