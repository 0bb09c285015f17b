/*
 * Holds one shared set of MiFID II decision values for the whole application. These are a sorted
 * set of digit-only investment decision codes, plus the current decision code and two flags.
 * Adding a code fires a MIFID2_FIELDS property change, which panels listen for. saveState writes
 * everything under one Preferences child node. loadState reads that node back at most once per
 * run, guarded by an atomic flag.
 */
package com.peltalor.generalgui.ui.mifid2;

import com.peltalor.util.ObservableModel;
import com.peltalor.util.StateStore;

import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class Mifid2FieldsModel  extends ObservableModel implements StateStore {

	/**
	 * The sole instance is created eagerly when the class loads; the private constructor stops
	 * others from being made.
	 */
	private static final Mifid2FieldsModel SINGLE_INSTANCE = new Mifid2FieldsModel();
	
	/**
	 * The skip-list set iterates in natural String order, so "10" comes before "9". Its concurrent
	 * iterators allow reading while codes are added.
	 */
	private final ConcurrentSkipListSet<String> codes = new ConcurrentSkipListSet<String>();
	private final CopyOnWriteArrayList<String> cachedCodes = new CopyOnWriteArrayList<String>();

	/**
	 * Starts false and is flipped by the first loadState that finds the node, so later loads are
	 * ignored.
	 */
	private final AtomicBoolean loaded = new AtomicBoolean(false);

	private static final String MIFID2_FIELDS_NODE_NAME = "Mifid2Fields";

	private static final String INVESTMENT_DECISION_CODES_NODE_NAME = "InvestmentDecisionCodes";
	private static final String INVESTMENT_DECISION_NODE_NAME = "InvestmentDecision";
	private static final String COMMODITY_DERAVATIVE_NODE_NAME = "ComodityDeravitive";
	private static final String ANCILLARY_TRADING_NODE_NAME = "AncillaryTrading";

	/**
	 * Used with String.matches, which must match the whole string: "123" passes, while "12a" and
	 * "" fail.
	 */
	public static final String NUMBER_ONLY_PATTERN = "\\d+";
	public static final int MAX_COUNT_INVESTMENT_DECISION_CODE = 200;
	/**
	 * Also used by the panel as the maximum editor length for decision codes.
	 */
	public static final int INVEST_DECISION_CODE_LENGTH = 20;

	private String investmentDecision = "";
	private Boolean commodityDerivative = false;
	private Boolean ancillaryTrading = false;
	public static final String MIFID2_FIELDS = "mifid2Fields";

	private Mifid2FieldsModel() {
		// Singleton class
	}

	public static Mifid2FieldsModel getInstance() {
		return SINGLE_INSTANCE;
	}

	public ConcurrentSkipListSet<String> getInvestmentDecisionCodes() {
		return codes;
	}

	public void addInvestmentDecisionCode(final String ic) {
		// Null, blank, non-numeric or already-present codes are not added.
		if(ic != null && !ic.trim().isEmpty() && ic.matches(NUMBER_ONLY_PATTERN) && !codes.contains(ic)) {
			codes.add(ic);
		}

		// The event fires even when nothing was added. Old and new values are null, so listeners
		// must re-read the model rather than use the event values.
		firePropertyChange(MIFID2_FIELDS, null, null);
	}

	// Saves values to model and saves the investment code field in the list of all investment decision codes
	public void setDecisionState(String investDecision, boolean commodityDeravative, boolean ancillaryTrading) {
		// The fields are set before the add, so listeners reacting to the fired event already see
		// the new decision and flags.
		this.investmentDecision = investDecision;
		this.commodityDerivative = commodityDeravative;
		this.ancillaryTrading = ancillaryTrading;
		addInvestmentDecisionCode(investDecision);
	}

	public String getInvestmentDecision() {
		return investmentDecision;
	}

	public boolean isCommodityDerivative() {
		return commodityDerivative;
	}

	public boolean isAncillaryTrading() {
		return ancillaryTrading;
	}

	@Override
	public void saveState(final Preferences node) throws BackingStoreException {

		final Preferences prefNode = node.node(MIFID2_FIELDS_NODE_NAME);

		final StringBuilder sb = new StringBuilder();

		// Codes are joined with a leading comma. For example, codes {"12", "7"} are stored as
		// ",12,7".
		for (String code : codes) {
			if (code == null || code.isEmpty()) {
				continue;
			}
			sb.append(",").append(code.trim());
		}

		prefNode.put(INVESTMENT_DECISION_CODES_NODE_NAME, sb.toString());

		// A blank decision is not written, so any value already stored under that key stays.
		if (investmentDecision != null && !investmentDecision.trim().isEmpty()) {
			prefNode.put(INVESTMENT_DECISION_NODE_NAME, investmentDecision);
		}

		// Booleans are stored as "true" or "false" and read back with Boolean.parseBoolean.
		prefNode.put(COMMODITY_DERAVATIVE_NODE_NAME, commodityDerivative.toString());
		prefNode.put(ANCILLARY_TRADING_NODE_NAME, ancillaryTrading.toString());

	}

	@Override
	public void loadState(final Preferences node) throws BackingStoreException {
		// nodeExists is checked first, so a call made before anything was saved does not use up
		// the one-time load flag.
		if(node.nodeExists(MIFID2_FIELDS_NODE_NAME) && loaded.compareAndSet(false, true)) {

			final Preferences prefNode = node.node(MIFID2_FIELDS_NODE_NAME);

			investmentDecision = prefNode.get(INVESTMENT_DECISION_NODE_NAME, "");
			// A missing key gives "", which parseBoolean turns into false.
			commodityDerivative = Boolean.parseBoolean(prefNode.get(COMMODITY_DERAVATIVE_NODE_NAME, ""));
			ancillaryTrading = Boolean.parseBoolean(prefNode.get(ANCILLARY_TRADING_NODE_NAME, ""));

			final String iCode = prefNode.get(INVESTMENT_DECISION_CODES_NODE_NAME, "");
			// Splitting ",12,7" gives "", "12" and "7". The empty leading entry fails the digit
			// pattern and is skipped.
			String[] strArray = iCode.split(",");

			for (String code : strArray) {
				if (code.matches(NUMBER_ONLY_PATTERN)) {
					// Loaded codes are merged into the existing set and no property change is
					// fired, so panels built earlier do not refresh.
					codes.add(code);
				}
			}

		}
	}
}
