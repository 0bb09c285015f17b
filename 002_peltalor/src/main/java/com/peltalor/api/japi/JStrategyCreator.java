/*
 * Requests multi-leg strategies from the host and serves quotes and depth for them.
 * submitTradables records the legs under the caller's id and sends a contract-date request built
 * from them. The listener from registerListeners matches the host's multi-leg answer back to that
 * id by leg names and dates, records the strategy tradable in created and tells the strategy
 * listener. Quotes are computed locally from leg prices or fills, while depth and isSupported
 * depend on an answer having arrived.
 */
package com.peltalor.api.japi;

import com.peltalor.api.ApiException;
import com.peltalor.api.ExchangeGateway;
import com.peltalor.api.Fill;
import com.peltalor.api.Price;
import com.peltalor.api.PrismStrategy;
import com.peltalor.api.RoundingMode2;
import com.peltalor.api.Side;
import com.peltalor.api.Strategy;
import com.peltalor.api.Tradable;
import com.peltalor.stas.Externals;
import com.peltalor.stas.STASContractDate;
import com.peltalor.stas.StasConnection;
import com.peltalor.stas.StasMessageListener;
import com.peltalor.strategy.StrategyDescriptor;
import com.peltalor.strategy.StrategyListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The session's gateway for strategies of several tradables. Strategies are asked of the host by
 * their legs; the host answers with the strategy's contract, which is told to the strategy
 * listener. Quotes of legs are implied from the legs' last prices, the first leg bought and the
 * others sold in turn.
 */
public class JStrategyCreator implements ExchangeGateway {

	private final JSession session;
	/**
	 * Holds every id asked for, with a copy of its legs. Entries are never removed, so an id stays
	 * matchable after it has been answered.
	 */
	private final Map<Integer, Tradable[]> submitted = new ConcurrentHashMap<Integer, Tradable[]>();
	/**
	 * Holds the ids the host has answered, each with the strategy tradable found for that answer.
	 */
	private final Map<Integer, Tradable> created = new ConcurrentHashMap<Integer, Tradable>();
	private volatile StrategyListener listener;

	public JStrategyCreator(JSession session) {
		this.session = session;
	}

	/**
	 * Listens for the host's answers to the strategies asked for.
	 */
	public void registerListeners(final JSession s) {
		STASContractDate.MESSAGE_HANDLER.addListener(new StasMessageListener<STASContractDate>() {
			@Override
			public void newObject(STASContractDate answer, StasConnection connection) {
				// Only answers with two or more legs are strategies; single-leg dates are handled
				// by JRefDataManager.
				if (connection != s.getStasConnection() || answer.getExternals() == null
						|| answer.getExternals().size() < 2) {
					return;
				}
				String key = answer.getExchangeName() + "/" + answer.getCommodityName() + "/" + answer.getContractDate();
				// The strategy tradable must already be in the reference data under this key when
				// this runs. Otherwise nothing is recorded and the listener is not told.
				Tradable t = s.getRefDataManager().getTradable(key);
				Integer id = idOf(answer.getExternals());
				if (t != null && id != null) {
					created.put(id, t);
				}
				// Read once so a concurrent setStrategyListener cannot change it between the null
				// check and the call.
				StrategyListener l = listener;
				if (t instanceof Strategy && l != null) {
					l.strategyCreated((Strategy) t);
				}
			}
		});
	}

	private Integer idOf(List<Externals> legs) {
		// Returns the first submitted id whose legs match in count and, position by position, in
		// contract name and date code. Map iteration has no order, so if two ids asked for the
		// same legs, either one may be returned.
		for (Map.Entry<Integer, Tradable[]> e : submitted.entrySet()) {
			Tradable[] t = e.getValue();
			if (t.length != legs.size()) {
				continue;
			}
			boolean same = true;
			for (int i = 0; i < t.length && same; i++) {
				same = t[i].getContractName().equals(legs.get(i).getCommodityCode())
						&& String.valueOf(t[i].getContractDate()).equals(legs.get(i).getDateCode());
			}
			if (same) {
				return e.getKey();
			}
		}
		return null;
	}

	/**
	 * Asks the host for the strategy of these legs (one lot each, the first bought and the others
	 * sold), under the given id.
	 */
	@Override
	public void submitTradables(int stratID, int group, Tradable[] tradables) throws ApiException {
		// Fewer than two legs is refused; the ids are the caller's own and nothing here checks
		// them.
		if (tradables == null || tradables.length < 2) {
			throw new ApiException("A strategy needs at least two legs");
		}
		List<Externals> legs = new ArrayList<Externals>();
		for (int i = 0; i < tradables.length; i++) {
			// Legs are numbered from 1. Example with three tradables: leg 1 buys one lot, and legs
			// 2 and 3 sell one lot each.
			Externals leg = new Externals(i + 1, tradables[i].getExchangeName());
			leg.setCommodityCode(tradables[i].getContractName());
			leg.setDateCode(tradables[i].getContractDate());
			leg.setRatio(1, i == 0 ? Externals.LegSide.BUY_SIDE : Externals.LegSide.SELL_SIDE);
			legs.add(leg);
		}
		STASContractDate request = new STASContractDate();
		request.setExchangeName(tradables[0].getExchangeName());
		request.setCommodityName(tradables[0].getContractName());
		request.setExternals(legs);
		// Recorded before sending so an answer cannot arrive before its entry exists. The clone
		// keeps later changes to the caller's array out of the matching. Reusing an id replaces
		// its legs.
		submitted.put(stratID, tradables.clone());
		session.sendMessage(request);
	}

	/**
	 * The legs' last prices, the first added and the others taken off in turn.
	 */
	@Override
	public Price getQuote(List<Tradable> legs, int dependencyGroup, int alternateChoiceIndex) throws ApiException {
		if (legs == null || legs.isEmpty()) {
			throw new ApiException("No legs to quote");
		}
		double value = 0;
		for (int i = 0; i < legs.size(); i++) {
			// Reads getPrice(5) of each leg; any leg without a value fails the whole quote.
			Price last = legs.get(i).getPrice(5);
			if (last == null || !last.hasValue()) {
				throw new ApiException("No last price for " + legs.get(i).getFullDisplayName());
			}
			// Example: 100, 40 and 25 give 100 - 40 - 25 = 35, rounded to the nearest step of the
			// first leg's format.
			value += i == 0 ? last.getValue() : -last.getValue();
		}
		return legs.get(0).getPriceFormat().createPrice(value, RoundingMode2.ROUND_NEAREST);
	}

	/**
	 * The strategy price the legs' fills make: bought legs added, sold legs taken off.
	 */
	@Override
	public Price getQuoteForLegs(Fill[] fills, Strategy previous) throws ApiException {
		if (fills == null || fills.length == 0) {
			throw new ApiException("No fills to quote");
		}
		double value = 0;
		for (Fill f : fills) {
			// Signs follow each fill's side, not its position. Example: a buy at 100 and a sell at
			// 40 give 60, on the previous strategy's format.
			value += f.getBuySell() == Side.SELL ? -f.getPrice().getValue() : f.getPrice().getValue();
		}
		return previous.getPriceFormat().createPrice(value, RoundingMode2.ROUND_NEAREST);
	}

	/**
	 * The ids of the strategies asked for whose legs include the tradable at this index.
	 */
	@Override
	public int[] getIdsFor(int tradableIndex) throws ApiException {
		List<Integer> ids = new ArrayList<Integer>();
		for (Map.Entry<Integer, Tradable[]> e : submitted.entrySet()) {
			// Matches any asked-for strategy with more legs than the index. Example: index 2
			// returns the ids of every strategy of three or more legs, in no fixed order.
			if (tradableIndex >= 0 && tradableIndex < e.getValue().length) {
				ids.add(e.getKey());
			}
		}
		int[] result = new int[ids.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = ids.get(i);
		}
		return result;
	}

	@Override
	public int[] getBidSizes(int tradableStratID) {
		// Bid volumes are read from price index 30 onward.
		return sizes(tradableStratID, 30);
	}

	@Override
	public int[] getAskSizes(int tradableStratID) {
		// Ask volumes are read from price index 50 onward, so they never overlap the 20 bid
		// indices.
		return sizes(tradableStratID, 50);
	}

	/**
	 * The volumes of the depth of the strategy the host created under the id (none before).
	 */
	private int[] sizes(int id, int first) {
		Tradable t = created.get(id);
		List<Integer> sizes = new ArrayList<Integer>();
		// Reads at most 20 levels and stops at the first null price; before the host answers for
		// this id, the result is empty.
		for (int i = 0; t != null && i < 20; i++) {
			Price p = t.getPrice(first + i);
			if (p == null) {
				break;
			}
			sizes.add(p.getVolume());
		}
		int[] result = new int[sizes.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = sizes.get(i);
		}
		return result;
	}

	@Override
	public boolean isSupported(int strategyID) {
		// True only once a host answer has been matched to this id.
		return created.containsKey(strategyID);
	}

	@Override
	public void setStrategyListener(StrategyListener listener) throws ApiException {
		this.listener = listener;
	}

	/**
	 * Prism strategies are the API's own; other strategies are the exchange's.
	 */
	@Override
	public StrategyDescriptor getStrategyFor(Tradable tradable) {
		// The Prism test comes first, so a tradable that is both a PrismStrategy and a Strategy is
		// described as the API's own.
		if (tradable instanceof PrismStrategy) {
			return new StrategyDescriptor(tradable, PRISM, tradable.getName());
		}
		if (tradable instanceof Strategy) {
			return new StrategyDescriptor(tradable, EXCHANGE_SUPPORTED, tradable.getName());
		}
		return null;
	}

	@Override
	public String getStrategyName(Strategy firstLeg) {
		// Uses only the first leg's full display name.
		return firstLeg.getFullDisplayName();
	}
}
