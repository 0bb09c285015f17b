/*
 * Runs one lead-leg part of a prism order. The constructor splits the strategy legs into a lead
 * leg and other legs, places one shadow order per other leg, and then places the lead order, with
 * prices from the PrismAlgorithm and the price holders indexed by leg number. This object listens
 * to its child orders' "state", "filledLots" and "subObjects" events. It recomputes its filled
 * lots from the shadows' ratio-normalised fills and its state from the lead order, doing both
 * under the prism's lock. onPrices reprices the shadows and asks the pricer to update the lead,
 * while amend, cancel and stop fan out to the lead and the shadows.
 */
package com.peltalor.api.prism;

import com.peltalor.api.Order;
import com.peltalor.api.OrderException;
import com.peltalor.api.OrderManager;
import com.peltalor.api.OrderAmendment;
import com.peltalor.api.OrderData;
import com.peltalor.api.OrderRequest2;
import com.peltalor.api.OrderSpecification;
import com.peltalor.api.OrderType;
import com.peltalor.api.PrismConstants;
import com.peltalor.api.PrismStrategyLeg;
import com.peltalor.api.PrismView;
import com.peltalor.api.Price;
import com.peltalor.api.RoundingMode2;
import com.peltalor.api.Session;
import com.peltalor.api.Side;
import com.peltalor.api.Strategy2;
import com.peltalor.api.Tradable;
import com.peltalor.api.LegOrder;
import com.peltalor.api.TraderAccount;
import com.peltalor.api.prism.log.OrderLog;
import com.peltalor.util.Dispatcher;
import com.peltalor.util.ListModelImpl;
import com.peltalor.util.Message;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.ListModel;

import org.apache.log4j.Logger;

/**
 * The virtual order is made of an order on the lead leg and shadow orders on the other legs
 * of the strategy, which are kept balanced against the lead.
 */
class PrismVirtualOrder extends BaseVirtualOrder<Tradable> implements PrismView, PropertyChangeListener {

	private ClientPrismStrategy strategy;
	private PrismStrategyLeg leadLeg;
	/**
	 * Every strategy leg except the lead, plus all additional legs; placeShadowOrders creates one
	 * shadow order per entry, in this order.
	 */
	private ArrayList<PrismStrategyLeg> otherLegs = new ArrayList<PrismStrategyLeg>();
	private final PrismOrder prism;
	/**
	 * Null until placeLeadOrder creates it; updateOrderState returns early while it is null, and
	 * onPrices and cancel dereference it.
	 */
	private OrderState leadOrder;
	private OrderManager orderManager;
	/**
	 * Shadow orders only; the lead order is held in leadOrder, though both are added to children.
	 */
	private ArrayList<ShadowLeg> legOrders = new ArrayList<ShadowLeg>();
	/**
	 * Fill models of the shadows in placement order, followed by the lead order's fill model.
	 */
	private ListModelImpl legModel = new ListModelImpl();
	private static Logger logger = Logger.getLogger(PrismVirtualOrder.class);
	private static ResourceBundle bundle = ResourceBundle.getBundle("com.peltalor.api.prism.prism");
	private Session session;
	private OrderRequest2 order;
	/**
	 * Number of the lead leg, matched against each strategy leg's number in initLegs.
	 */
	private Integer legNumber;
	private PrismAlgorithm pricer;
	boolean shadowsPlaced = false;
	private HotzoneSource riskParams;
	/**
	 * Created only when all legs were placed successfully, yet cancel calls it unconditionally.
	 */
	private StateHandler stateHandler;
	private String tag; //cached tag: VS followed by the lead leg number

	/**
	 * Builds the child state, whose id is the prism's PATS id, the leg prefix and the lead leg
	 * number, then splits the legs and places the orders. When placement fails, it stops the
	 * pricer, rejects this order and raises an ALERT message instead of throwing, and no state
	 * handler is created.
	 */
	PrismVirtualOrder(OrderRequest2 order, PrismOrder prism, Integer leadLeg,
			Session session, HotzoneSource riskParams, PrismAlgorithm pricer,
			PrismLegStatus[] legPriceInfo, OrderParent parent) throws IllegalArgumentException, OrderException {
		super(order, parent);

		this.riskParams = riskParams;
		this.pricer = pricer;

		// This check runs after super(order, parent), so the base constructor has already seen the
		// request before prism or session are validated.
		if (prism == null || session == null) {
			throw new IllegalArgumentException();
		}
		this.session = session;
		this.strategy = (ClientPrismStrategy)order.getTradable();
		this.order = order;
		this.legNumber = leadLeg;
		this.prism = prism;
		// The user falls back to the session's default user when the request carries none.
		ChildState chileState = new ChildState(this.order, 
				prism.getOrderData().getPATSId() + " " + PrismConstants.getLegPrefix() + leadLeg, 
				order.getOpenClose(), order.getGoodTillDate(), order.getTriggerDate(), order.getSenderLocation(), order.getSenderId(), 
				order.getParentOrderId(),
				order.getUser() == null ? session.getDefaultUser() : order.getUser());
		applyState(chileState);
		initLegs();
		StringBuffer msg = new StringBuffer(150);
		try {
			// If the bundle lacks the key, the key name itself is logged; the same fallback is
			// used for every formatted log message below.
			msg.append(java.text.MessageFormat.format(
					bundle.getString("VS_PLACE"), new Object[] {strategy.getDescription(), this.order.getPrice().toDisplayString(), new java.lang.Integer(order.getLots())}));
		} catch (java.util.MissingResourceException e) {
			msg.append("VS_PLACE");
		}
		log("Place Order", msg.toString());
		if (!placeLegs(legPriceInfo)) {
			pricer.stop();
			String errorMessage = bundle.getString("VS_ORDER_CREATE_FAILURE");
			chileState.setReason(errorMessage);
			// Because leadOrder may still be null here, updateState may pass no reason.
			updateState(OrderData.REJECTED_STATE);
			Dispatcher.getInstance().dispatch(new Message(Message.MessageSeverity.ALERT, "PRISM", errorMessage));
			log("Error     ", errorMessage);
		} else 	initStateHandler();
	}

	private void initStateHandler() {
		// The handler type follows whether the prism's tradable is active, not this order's own
		// legs.
		if (prism.getTradable().isActive()) stateHandler = new ActiveStateHandler(this, pricer);
		else stateHandler = new PassiveStateHandler(this, pricer); 
	}

	private void initLegs() {
		// split the strategy legs into the lead leg and the other legs
		orderManager = session.getOrderManager();  
		// placeLegs dereferences leadLeg, so exactly one strategy leg must carry legNumber.
		for (PrismStrategyLeg leg : ((ClientPrismStrategy)order.getTradable()).getLegs()) {
			if (leg.getLegNumber() == legNumber) leadLeg = leg;
			else otherLegs.add(leg);
		}
		// Additional legs always receive shadow orders and can never become the lead.
		otherLegs.addAll(((ClientPrismStrategy)order.getTradable()).getAdditionalLegs());
	}

	/**
	 * Shadows are placed before the lead, and the lead is placed only if every shadow got a price.
	 * After that, success also requires the pricer to still return a lead price, but updateLead is
	 * called whether or not it does.
	 */
	private boolean placeLegs(PrismLegStatus[] pricing) throws OrderException {
		PrismPriceHolder[] charts = prism.getPriceHolders();
		boolean success = placeShadowOrders(pricing, charts);
		if (success) success = placeLeadOrder(pricing[leadLeg.getLegNumber()], charts);
		if (success) {
			if(pricer.getLeadPrice(this, charts) == null)	success = false;
			pricer.updateLead(this);
		}
		return success;
	}

	private boolean placeShadowOrders (PrismLegStatus[] pricing, PrismPriceHolder[] charts) {
		Side legBuySell;	
		// When the strategy order buys, each shadow keeps its leg's side; when it sells, each side
		// is flipped, so a BUY leg gets a SELL shadow for a SELL order.
		for (PrismStrategyLeg leg : otherLegs) {
			if (order.getBuySell().equals(Side.BUY)) {
				legBuySell = leg.getBuySell();
			} else if (leg.getBuySell().equals(Side.BUY)){
				legBuySell = Side.SELL;
			} else {
				legBuySell = Side.BUY;
			}
			Tradable legSym = session.getTradables().getTradable(leg.getTradableCode());
			PrismPriceHolder.PriceItem priceItem = pricer.getLegPrice(this,
					 charts[leg.getLegNumber()],
					 legBuySell,
					 leg);
			// Returning here leaves any shadows already created in legOrders, children and
			// legModel.
			if (priceItem == null) return false;

			Price price = leg.getTradable().getPriceFactory().createPrice(priceItem.price, getRounding(leg));
			// Shadow lots are the order's lots times the leg's volume ratio, so 5 lots on a
			// ratio-2 leg gives 10.
			OrderRequest2 oReq = new OrderRequest2(legBuySell, 
					legSym, 
					order.getTraderAccount(), 
					legSym.getInstrumentType().getOrderType(leg.getOrderType()), 
					charts == null ? null : price, 
							order.getLots() * leg.getVolumeRatio(), 
							true, 
							0, 
							order.getReference(), 
							3, 
							0, 
							null, 
							null, 
							order.getSenderLocation(),
							order.getSenderId(), 
							order.getParentOrderId());
			
			oReq.setUser(order.getUser());
			oReq.setBigReference(order.getBigReference());

			ShadowLeg tmpLeg = new ShadowLeg(oReq, 
					this, 
					leg,
					session,
					pricer,			
					pricing[leg.getLegNumber()],
					orderDefaults);
			// These registrations make propertyChange recompute fills and state whenever a shadow
			// fills or changes state.
			tmpLeg.addPropertyChangeListener("filledLots", this);
			tmpLeg.addPropertyChangeListener("state", this);	  
			legOrders.add(tmpLeg);
			children.add(tmpLeg);
			legModel.add(tmpLeg.getFillModel());
			StringBuffer msg = new StringBuffer(150);
			try {
				Price tmpPrice = tmpLeg.getOrderData().getPrice();
				String priceStr = "";
				if (tmpPrice != null) priceStr = tmpPrice.toDisplayString();
				msg.append(java.text.MessageFormat.format(
						bundle.getString("SHADOW_PLACE"), 
						new Object[] {tmpLeg.getBuySell().toString(), 
								legSym.getDescription(), 
								priceStr, 
								new java.lang.Integer(tmpLeg.getOrderData().getLots())}));
			} catch (java.util.MissingResourceException e) {
				msg.append("SHADOW_PLACE");
			}
			log("Place Order", msg.toString());
		}
		return true;
	}

	/**
	 * Places the lead order, with its side mirrored as for the shadows and its volume taken from
	 * the pricer's lead price item rather than the order's lots. A strategy order uses instrument
	 * type 4's order type 207. An order of type 207 or 208 uses the leg's type 2. Any other order
	 * tries type 5 and then 27, and fails with STOPS_NOT_SUPPORTED if the leg has neither.
	 */
	private boolean placeLeadOrder(PrismLegStatus info, PrismPriceHolder[] charts) {
		Tradable legInstr = session.getTradables().getTradable(leadLeg.getTradableCode());
		PrismPriceHolder.PriceItem pi = pricer.getLeadPrice(this, charts);

		OrderType ordType;
		Side buySell;

		if (order.getBuySell().equals(Side.BUY)) {
			buySell = leadLeg.getBuySell();
		} else if (leadLeg.getBuySell() == Side.BUY){
			buySell = Side.SELL;
		} else {
			buySell = Side.BUY;
		} 
		if (order.isStrategyOrder()) ordType = session.getTradables().getInstrumentType(4).getOrderType(207);
		else if (order.getOrderType().getOrderTypeId() == 207 || order.getOrderType().getOrderTypeId() == 208) {
			ordType = legInstr.getInstrumentType().getOrderType(2);
		} else {
			ordType = legInstr.getInstrumentType().getOrderType(5);
			if (ordType == null) ordType = legInstr.getInstrumentType().getOrderType(27);
			if (ordType == null) {
				String msg;
				try {
					msg = bundle.getString("STOPS_NOT_SUPPORTED");
				} catch (MissingResourceException e) {
					msg = "STOPS_NOT_SUPPORTED";
				}
				log("Error     ", msg);
				return false;
			} 
		}
		// The account is resolved before the price check, so it is computed even when the method
		// then returns false.
		TraderAccount account = resolveTraderAccount(leadLeg);
		if( pi == null ) return false;

		Price price = legInstr.getPriceFactory().createPrice(pi.price, getRounding(leadLeg));
		OrderSpecification leadReq = new OrderSpecification(buySell, 
				legInstr,
				account,
				ordType, 
				price,
				null,
				pi.volume,
				order.isStrategyOrder(), 
				0,
				null,
				order.getReference() == null ? "" : order.getReference());

		leadReq.setUser(order.getUser());
		leadReq.setBigReference(order.getBigReference());

		// Check we have a price
		if (leadReq.getPrice() == null) {
			return false;
		}

		// Create order
		leadOrder = new OrderState(leadReq, this, 
				leadLeg, 
				session,
				riskParams,
				pricer,
				order.getParentOrderId(),
				info,
				orderDefaults);

		// Show order in sub order model
		legModel.add(leadOrder.getFillModel());

		// Abort on error
		if (leadOrder.getOrderData().getOrderState() == OrderData.REJECTED_STATE) {
			pricer.stop();
			setOrderState(OrderData.REJECTED_STATE, leadOrder.getOrderData().getReason());
			return false;
		} else {
			// Lead order is fine
			leadOrder.addPropertyChangeListener("state", this);
			leadOrder.addPropertyChangeListener("subObjects", this);
			// Inserting at index 0 keeps the lead ahead of the shadows in children.
			children.add(0, leadOrder);

			StringBuffer msg = new StringBuffer(150);
			log("Place Order", msg.toString());

			return true;			
		}
	}

	/**
	 * A per-leg trader account overrides the account on the strategy order.
	 */
	TraderAccount resolveTraderAccount(PrismStrategyLeg leadLeg) {
		//check if the legs override it, else pass in the default
		TraderAccount account = leadLeg.getTraderAccount();
		if (account == null) account = order.getTraderAccount();
		return account;
	}

	PrismStrategyLeg getLeadLeg() {
		return leadLeg;
	}

	public PrismOrder getPrism() {
		return prism;
	}
	public OrderState getLeadOrder() {
		return leadOrder;
	}

	@Override
	public ArrayList<? extends LegOrder> getLegOrders() {
		return  legOrders;
	}

	@Override
	public ListModel getLegModel() {
		return legModel;
	}

	@Override
	public boolean isAmendable() {
		return true;
	}

	@Override
	public ListModel getSubModel() {
		return null;
	}

	@Override
	public boolean isStopped() {
		return false;
	}

	/**
	 * Only events whose source is an Order are handled. For the lead, "subObjects" is re-fired
	 * with old value -1 and new value 1, which differ so that PropertyChangeSupport does not
	 * suppress the event. A "filledLots" event from any other order triggers a fill recomputation
	 * under the prism lock.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		if (evt.getSource() instanceof Order) {
			Order order = (Order)evt.getSource();

			if (order.equals(leadOrder)) {
				if (evt.getPropertyName().equals("subObjects")) {
					firePropertyChange("subObjects", -1, 1);
				}
			} else if (evt.getPropertyName().equals("filledLots")) {
				synchronized (prism) {updateFilledLots();}
			}

			// Check fill state
			if (evt.getPropertyName().equals("state")) {
				synchronized (prism) {
					if (order.equals(leadOrder) && order.getStrategy().isCompleted()) {
						// Restrict the amendable fields once the lead order has completed
						int amendable = 33;
						getOrderData().setAmendableFields(amendable);
						ChildState tmpState = (ChildState)prism.getOrderData();
						int oldValue = tmpState.getAmendableFields();
						tmpState.setAmendableFields(amendable);
						prism.firePropertyChange("amendable_fields", oldValue, amendable);
					}
					updateFilledLots();
				}		
			}	

			// This runs outside the prism lock for every Order event, including ones that changed
			// nothing here.
			updateOrderState();
		}
	}

	//if the given leg order is rejected, stop the prism
	private boolean stopOnRejectedLeg(Order order) {
		PrismOrder prism = this.prism;
		if (order.getStrategy().getOrderState() == OrderData.REJECTED_STATE) {
			String msg = "order " + order.getStrategy().getPATSId() + " was rejected";
			setOrderState(OrderData.REJECTED_STATE, msg);
			try {
				prism.stop(msg);
				return true;
			} catch (OrderException e1) {
				logger.error("Could not stop the prism after leg order rejected", e1);
				log("Error     ", "Could not stop the prism after leg order was rejected");						   
			}
		}
		return false;
	}

	// Calculates the VS state from the state of the lead order.
	private static int mergeOrderState(ChildState main,
									   OrderData current) {
		if (current.getOrderState() == OrderData.WORKING_STATE || current.getOrderState() == OrderData.PART_FILLED_STATE)
			return current.getOrderState();

		if (current.isCompleted() && !main.isFinished())
			return OrderData.PART_FILLED_STATE;

		if (main.isFinished() && current.getFilledLots() == main.getFilledLots())
			return OrderData.BALANCE_CANCELLED_STATE;

		return main.getOrderState();
	}

	// Order state calculation from the fills
	private static int computeOrderState(ChildState main, OrderData child) {
		int state;
		// Reject prism if child is rejected
		if (child.getOrderState() == OrderData.REJECTED_STATE)
			state = OrderData.REJECTED_STATE;
		// Check if fully filled
		else if (main.getLots() == main.getFilledLots())
			state = OrderData.FILLED_STATE;
		// Check if partially filled
		else if (main.getFilledLots() > 0 || child.getFilledLots() > 0)
			state = OrderData.BALANCE_CANCELLED_STATE;
		else
			state = OrderData.CANCELLED_STATE;
		return state;
	}

	/**
	 * A reason is looked up only for REJECTED, and only when the lead order and its data exist.
	 */
	private void updateState(int newState) {
		String reason = null;
		if (newState == OrderData.REJECTED_STATE && leadOrder != null && leadOrder.getOrderData() != null)
			reason = leadOrder.getOrderData().getReason();
		setOrderState(newState, reason);
	}
	/**
	 * Nothing happens when the state is unchanged, so repeated calls do not re-log or re-fire. A
	 * non-null reason makes this read the lead order's reason, so leadOrder must be set whenever
	 * one is passed.
	 */
	private void setOrderState(int newState, String reason) {
		// Update information if different
		int oldState = getOrderData().getOrderState();
		if (oldState != newState) {
			ChildState childState = getOrderData().copy();
			childState.setOrderState(newState);
			// If there is a reason then take it from the lead order
			if (reason != null)
				childState.setReason(leadOrder.getOrderData().getReason());
			// Store the state
			applyState(childState);
			// Log result
			StringBuffer msg = new StringBuffer(150);
			try {
				msg.append(java.text.MessageFormat.format(bundle.getString("VS_ORDER_STATE_CHANGE"), 
						new Object[] {OrderData.getStateDescription(oldState), OrderData.getStateDescription(newState)}));
			} catch (java.util.MissingResourceException e) {
				msg.append("VS_ORDER_STATE_CHANGE");
			}
			log("State Change", msg.toString());
			// Notify of change
			firePropertyChange("state", oldState, newState);
		}
	}

	private void updateOrderState() {
		if (leadOrder == null) return;
		// First check if we are stopping
		boolean prismStopping = getOrderData().getOrderState() == ChildState.STOPPING_STATE;
		// Stop the prism if the lead order was rejected
		stopOnRejectedLeg(leadOrder);
		// The final state is computed only once the lead has no pending or working lots, no shadow
		// has open sub-orders, and the lead's fills match the shadows' fills by ratio.
		boolean prismReady = leadOrder.getPendingLots() == 0 && // There are no pending lots on the lead order
		leadOrder.getWorkingLots() == 0 && // There are no working lots on the lead order
		!hasFills() &&
		isBalanced(); // The ratios match
		int state = getOrderData().getOrderState();
		ChildState main = getOrderData();
		if (prismStopping && prism.isStopping()) state = ChildState.STOPPING_STATE;
		if (prismReady || prismStopping) {
			state = computeOrderState(main, leadOrder.getOrderData());
		} else {
			// A lead that is still pending, or whose state already equals this order's state,
			// leaves the state untouched.
			if (leadOrder.getOrderData().getOrderState() != state && !leadOrder.getOrderData().isPending())
				state = mergeOrderState(main, leadOrder.getOrderData());
		}        
		// Set the state
		updateState(state);
	}

	// the filled lots are the smallest balanced fill over the shadow legs
	private void updateFilledLots() {
		int oldFilledLots = getOrderData().getFilledLots();
		int newFilledLots = 0;
		boolean first = true;
		for (LegOrder leg : legOrders) {
			// The ratio comes from the strategy's leg for the shadow's tradable, not from the
			// ShadowLeg's stored leg.
			int ratio = ((Strategy2)getTradable()).getLeg(leg.getTradable()).getVolumeRatio();
			int balancedFill = leg.getStrategy().getFilledLots();
			if (first) newFilledLots = balancedFill/ratio;
			else if (newFilledLots > balancedFill/ratio) newFilledLots = balancedFill/ratio;
			first = false;
		}
		if (oldFilledLots != newFilledLots) {
			ChildState main = getOrderData().copy();
			main.setFilledLots(newFilledLots);
			applyState(main);
			StringBuffer msg = new StringBuffer(150);
			try {
				msg.append(java.text.MessageFormat.format(bundle.getString("VS_ORDER_FILLED_CHANGE"), 
						new Object[] {new java.lang.Integer(oldFilledLots), new java.lang.Integer(newFilledLots)}));
			} catch (java.util.MissingResourceException e) {
				msg.append("VS_ORDER_FILLED_CHANGE");
			}
			log("Fill      ", msg.toString());
		}
		// We always want to update the state
		updateOrderState();
	}

	/**
	 * The amended state is computed first but applied only after the lead and every shadow have
	 * accepted the amendment. An OrderException from any of them propagates with this order's
	 * state unchanged, although earlier submissions have already gone out.
	 */
	void amend(OrderAmendment newOrder) throws OrderException {
		// Amended copy of the state
		ChildState newState = getOrderData().amend(newOrder);
		// The flag tells the lead whether its leg overrides the trader account.
		leadOrder.amend(newOrder, leadLeg.getTraderAccount() != null, orderManager);
		for (ShadowLeg leg : legOrders) {
			leg.submitOrder(newOrder);
		}

		// Copy status to prism
		applyState(newState);
	}

	void cancel(String reason) throws OrderException {
		// The pricer is stopped before any cancellation so that no repricing runs while the orders
		// are being cancelled.
		pricer.stop();
		stateHandler.cancel();
		if (!leadOrder.getOrderData().isCompleted()) leadOrder.cancel(reason); //ie. do not cancel a completed order...
		for (LegOrder leg : legOrders) {
			if (!leg.getStrategy().isCompleted())((ShadowLeg)leg).cancelSubOrders("vs order cancelled");
		}
		// Log result
		try {
			log("Amend Order", bundle.getString("VS_ORDER_CANCEL") + reason);
		} catch (java.util.MissingResourceException e) {
			log("Amend Order", "VS_ORDER_CANCEL" + reason);
		}
	}

	// Stops the prism: cancels the lead order and stops the pricer, then updates the leg orders
	void stop(String reason) throws OrderException {
		// Don't handle completed orders
		if (getOrderData().isCompleted()) return;
		// Indicate we are stopping
		updateState(ChildState.STOPPING_STATE);
		// Stop remaining amount on lead
		if (leadOrder != null) leadOrder.cancel(reason);
		// Stop the algo
		pricer.stop();
		try {
			log("Stop Order", bundle.getString("VS_ORDER_STOP"));
		} catch (java.util.MissingResourceException e) {
			log("Stop Order", "VS_ORDER_STOP");
		}
		stopLegOrders();
	}

	/**
	 * The shadows are refreshed rather than cancelled, so their open sub-orders are left to
	 * ShadowLeg.refreshStatus.
	 */
	private void stopLegOrders() {
		for (LegOrder leg : legOrders) {
			((ShadowLeg)leg).refreshStatus();
		}
	}
	/**
	 * Every log line is filed under the prism's PATS id, not this order's id.
	 */
	private void log(String type, String text) {
		OrderLog.log(getPrism().getOrderData().getPATSId(), type, text);
	}

	@Override
	public String getTag() {
		// The tag is cached only once leadLeg is known, so lead leg 2 yields "VS2"; plain "VS" is
		// returned before that.
		if (leadLeg != null && tag == null) tag = "VS" + leadLeg.getLegNumber();
		if (tag != null) return tag;
		else return "VS";
	}

	/**
	 * The alert and error messages are produced only after the order manager has stopped the whole
	 * prism. If stopOrder throws, only the exception message is logged and no alert is dispatched.
	 */
	void handleAmendFailure(int tradableRef, String tradable, String brokerError) {
		try {
			// stop the prism and report the failure
			orderManager.stopOrder(prism);

			String amendErrorMsg;
			try {
				amendErrorMsg = MessageFormat.format(bundle.getString("VS_ORDER_STOPPED_AMEND_FAILED"), 
						new Object[]{prism.getOrderData().getPATSId(), tradable, new java.lang.Integer(tradableRef), brokerError});
			} catch (MissingResourceException e) {amendErrorMsg = "VS_ORDER_STOPPED_AMEND_FAILED";}
			log("Error     ", amendErrorMsg);
			Dispatcher.getInstance().dispatch(new Message(Message.MessageSeverity.ALERT, "PRISM", amendErrorMsg));
			logger.error(amendErrorMsg);	
		} catch (OrderException e) {
			log("Error     ", e.getLocalizedMessage());
			logger.error("error", e);	
		}		
	}

	/**
	 * Price updates are ignored while the lead is stopping. If a leg or lead price moved and the
	 * pricer does not handle the lead update, every shadow's price is reset.
	 */
	public void onPrices(PrismPriceHolder[] latestPricing) {
		if (leadOrder.isStopping()) return;
		try {
			if (updateLegPrices(latestPricing)){ //price change
				if (!pricer.updateLead(this)) resubmitLegs();
			}
		} catch (OrderException e) {
			log("Error     ", e.getLocalizedMessage());
		}
	}

	void resubmitLegs() {
		for (ShadowLeg shadow : legOrders) {
			shadow.resetPrice();
		}
	}

	/**
	 * Legs on the same side as this order round down and the others round up, so for a buy order a
	 * BUY leg is rounded down and a SELL leg up.
	 */
	public RoundingMode2 getRounding(PrismStrategyLeg leg) {
		if (leg.getBuySell() == getBuySell()) return RoundingMode2.ROUND_DOWN;
		return RoundingMode2.ROUND_UP;
	}

	/**
	 * The array is indexed by leg number, so every shadow's leg number must be below
	 * legOrders.size() + 1. The first shadow without a price, or with zero volume, has
	 * recalculation disabled and returns true at once, skipping the remaining shadows and the lead
	 * check.
	 */
	private boolean updateLegPrices(PrismPriceHolder[] priceItems) {
		Price[] newLayerRate = new Price[legOrders.size() + 1];
		boolean priceChange = false;
		for (ShadowLeg shadowOrder : legOrders) {
			PrismStrategyLeg leg = shadowOrder.getStrategyLeg();
			PrismPriceHolder charts = priceItems[leg.getLegNumber()];
			PrismPriceHolder.PriceItem item = pricer.getLegPrice(this, charts, shadowOrder.getBuySell(), leg);

			if (item == null || item.volume == 0) {//stop the leg
				shadowOrder.setRecalcEnabled(false);
				return true;
			} else {
				Price newPrice = shadowOrder.getTradable().getPriceFactory().createPrice(item.price, getRounding(leg));	
				// Recalculation is re-enabled on every priced shadow, whether or not its price
				// moved enough to count as a change.
				if(shadowOrder.shouldRecalc(newPrice,riskParams)) priceChange = true;
				shadowOrder.setRecalcEnabled(true);
				newLayerRate[leg.getLegNumber()] = newPrice;
			}
		}
		if (!priceChange) priceChange = pricer.hasLeadPriceChanged(priceItems, leadOrder);
		// Once any price changed, every shadow is updated, including those whose own price did not
		// move.
		if (priceChange) {
			for (ShadowLeg shadowOrder : legOrders) {
				shadowOrder.updatePrice(newLayerRate[shadowOrder.getStrategyLeg().getLegNumber()]);
			}
			return true;
		}
		return false;
	}

	/**
	 * Reports open sub-orders on any shadow; updateOrderState treats this as blocking the final
	 * state.
	 */
	public boolean hasFills() {
		for (ShadowLeg shadow : legOrders) {
			if (shadow.hasOpenSubOrders())return true;
		}
		return false;
	}

	/**
	 * Subtracts each shadow's fill divided by its ratio from the lead's fill divided by its ratio.
	 * For example, a ratio-1 lead with 3 filled and one ratio-2 shadow with 6 filled gives 3 - 3 =
	 * 0, which is balanced. The tolerance absorbs floating-point error from the divisions.
	 */
	private boolean isBalanced() {
		double balance = leadOrder.getLeadFilledLots();
		balance /= leadLeg.getVolumeRatio();
		for (LegOrder shadow : legOrders) {
			int fill = ((ShadowLeg)shadow).getStrategyLeg().getVolumeRatio();
			balance -= (double)shadow.getStrategy().getFilledLots()/fill;
		}
		return Math.abs(balance) < 0.0000001;
	}

	@Override
	public com.peltalor.api.Order getPrismView() {
		return getPrism();
	}

	@Override
	public com.peltalor.api.Order getLeadView() {
		return getLeadOrder();
	}

}
