/*
 * Keeps a per-price picture of one tradable's market for the selected trader account and publishes
 * changes through PropertyChangeSupport events named by the constants below. Selection changes
 * from the order handler go through changeAccount and changeTradable, which move the price and
 * position listeners and call resetModel to rebuild everything from the tradable. Price events
 * only raise pendingUpdate; the UpdateReflectorTimer then rebuilds the inside, start, high/low,
 * limit and depth data under the object's monitor and refreshes the table models on the Swing
 * thread. Per-price volumes, flags and order summaries live in PriceDataItem entries keyed by
 * price key, which the table models read through the public getters.
 */
package com.peltalor.tools.reflector.model;

import com.peltalor.api.OrderException;
import com.peltalor.api.Tradable;
import com.peltalor.api.RoundingMode2;
import com.peltalor.api.Order;
import com.peltalor.api.OrderAmendment;
import com.peltalor.api.OrderView;
import com.peltalor.api.Price;
import com.peltalor.api.PriceChangeEvent;
import com.peltalor.api.PriceChangeListener;
import com.peltalor.api.PositionChangeListener;
import com.peltalor.api.TraderAccount;
import com.peltalor.api.Position;
import com.peltalor.api.PositionEvent;
import com.peltalor.api.PositionListener;
import com.peltalor.api.TickTable;
import com.peltalor.generalgui.ui.orders.DefaultOrderHandler;
import com.peltalor.generalgui.ui.orders.OrderHandler;
import com.peltalor.generalgui.ui.settings.GUISettings;
import com.peltalor.generalgui.ui.shared.PriceUtils;
import com.peltalor.swingext.BasicAction;
import com.peltalor.swingext.ButtonIcons;
import com.peltalor.tools.reflector.RflrTool;
import com.peltalor.tools.reflector.InsideMarketStyle;
import com.peltalor.util.ModelObserver;
import com.peltalor.util.ScheduledExecutors;
import com.peltalor.util.Disposable;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ScheduledExecutorService;

import javax.swing.Icon;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

/** 
 * This class holds the local model of the reflector. It notifies any change to the 
 * local model to any class that set itself as a listener. Those changes will be 
 * notified by a PropertyChangeSupport event. The local model is updated when the 
 * selected account and/or selected contract change and when price and position 
 * events are received. 
 * 
 * Price change events only mark the model as pending; a timer rebuilds the prices 
 * every 200ms (TIMER_INTERVAL) and refreshes the table models.
 * 
 * The per price data is stored in a HashMap. The data may only be read by other 
 * objects using the get and set properties provided or using the fired PCE attached.
 * 
 * @see ModelObserver
 * @see PropertyChangeListener
 * @see PropertyChangeSupport
 */ 
public class RflrModel 
				implements PriceChangeListener, 
						   PositionChangeListener, 
						   PositionListener, 
						   ModelObserver, 
						   Disposable, 
						   PropertyChangeListener {
	
	private static Logger logger = Logger.getLogger(RflrModel.class);

	private static final ResourceBundle bundle = ResourceBundle.getBundle("com.peltalor.generalgui.ui.ui_resources");
	/**
	 * Tick and cross icons show in InsideMarketStyleAction whether the side-panel style is the
	 * chosen one.
	 */
	private static final Icon SELECTED_ICON = ButtonIcons.getIcon(bundle, "TickIcon");
	private static final Icon NOT_SELECTED_ICON = ButtonIcons.getIcon(bundle, "CrossIcon");
	
	private InsideMarketStyle marketStyle;
	private InsideMarketStyleAction insideMarketStyleAction;
	
	private Tradable tradable;
	private TraderAccount account;

	/**
	 * Last snapshot of up to 20 depth prices per side, read from rows 30 to 49 for bids and 50 to
	 * 69 for offers; refreshVolumes compares it with the tradable to decide on a rebuild and uses
	 * it to zero the volumes it wrote before. A null entry ends the used part.
	 */
	private Price[] bidLevels = new Price[20];
	private Price[] offerLevels = new Price[20];
	/**
	 * Keyed by Price.getKey of the tick-adjusted price, or of the raw price while dome control is
	 * selected; entries are created on first lookup, emptied by resetModel and the map is set to
	 * null by dispose.
	 */
	private Map<String, PriceDataItem> priceItems = new HashMap<String, PriceDataItem>();

	/**
	 * Inside bid and offer after tick adjustment; the PriceDataItem at each of them carries
	 * isBidPrice or isOfferPrice.
	 */
	private Price bidPrice;
	private Price offerPrice;
	/**
	 * Start prices frame the spread in the ladder: isBetweenStartPrices treats prices strictly
	 * between them as inside it, and updateStartOfferPrice keeps the start offer above the start
	 * bid.
	 */
	private Price startBidPrice;
	private Price startOfferPrice;
	private Price overPrice;
	private Price underPrice;
	private Price referencePrice;
	private Price nariyukiPrice;
	private Price lastPrice;
	private Price highPrice;
	private Price lowPrice;
	private Price upperLimitPrice;
	private Price lowerLimitPrice;

	private PropertyChangeSupport propertySupport;
	public static final String BID_PRICE_CHANGE = "BID_CHANGE";
	public static final String OFFER_PRICE_CHANGE = "OFFER_CHANGE";
	public static final String START_BID_CHANGE = "START_BID_CHANGE";
	public static final String START_OFFER_CHANGE = "START_OFFER_CHANGE";
	public static final String LAST_PRICE_CHANGE = "LAST_CHANGE";
	public static final String LAST_VOLUME_CHANGE = "LAST_VOLUME";
	public static final String HIGH_PRICE_CHANGE = "HIGH_CHANGE";
	public static final String LOW_PRICE_CHANGE = "LOW_CHANGE";
	public static final String OVER_PRICE_CHANGE = "OVER_CHANGE";
	public static final String UNDER_PRICE_CHANGE = "UNDER_CHANGE";
	public static final String NARIYUKI_CHANGE = "NARIYUKI_CHANGE";
	public static final String REFERENCE_CHANGE = "REFERENCE_CHANGE";
	public static final String BID_VOLUME_CHANGE = "BID_VOLUME_CHANGE";
	public static final String OFFER_VOLUME_CHANGE = "OFFER_VOLUME_CHANGE";

	public static final String BID_ORDER_CHANGE = "BID_ORDER_CHANGE";
	public static final String OFFER_ORDER_CHANGE = "OFFER_ORDER_CHANGE";	
	public static final String BID_ORDER_STATE_LOCK = "BID_ORDER_STATE_LOCK";
	public static final String OFFER_ORDER_STATE_LOCK = "OFFER_ORDER_STATE_LOCK";
	public static final String ORDERPRICE_LOCK = "ORDERPRICE_LOCK";
	public static final String LOTSPRICE_LOCK = "LOTSPRICE_LOCK";
	public static final String TRADABLE_UPDDATED = "TRADABLE_UPDDATED";
	public static final String NEW_MESSAGE = "MESSAGE";
	public static final String LIMIT_ON_STOP_LIMIT_CHANGE = "LIMIT_ON_STOP_LIMIT_CHANGE";	
	public static final String UPPER_LIMIT_CHANGE = "UPPER_LIMIT_CHANGE";
	public static final String LOWER_LIMIT_CHANGE = "LOWER_LIMIT_CHANGE";
	public static final String TRADER_POSITION_CHANGE = "TRADER_POSITION_CHANGE";
	public static final String TOTAL_POSITION_CHANGE = "TOTAL_POSITION_CHANGE";
	public static final String ANCHOR_CHANGE = "ANCHOR_CHANGE";

	/**
	 * Created on first request and bound to this model; the timer refreshes only those that
	 * already exist.
	 */
	private LadderTableModel depthTableModel;
	private PriceLadderModel sideTableModel;
	private DomeTableModel ladderTableModel;

	/**
	 * Supplies the selected account, tradable and implied-prices flag; several methods cast it to
	 * DefaultOrderHandler to read or set the dome-control flag, so it must be one.
	 */
	private OrderHandler orderHandler;
	
	public static final String RECENTER_REFLECTOR = "RECENTER_REFLECTOR";

	// this set flag holds whether the order price and/or lots are locked.
	private boolean orderPriceLocked = true;
	private boolean lotsPriceLocked = true;
	
	// this set of flags indicates if the current bidside/offerside price selection is
	// locked.
	private boolean bidOrderStateLocked = false;
	private boolean offerOrderStateLocked = false;
	
	/**
	 * Stores the tool for later use.
	 */
	private RflrTool tool;
	
	/**
	 * Read from the contract settings for the current tradable; priceDigits trims keys in
	 * getPriceKey.
	 */
	private int priceDigits;
	private int quantityDigits;
	
	/**
	 * Registers with the order handler, the tool's dom-control property and both GUI settings
	 * sources, then starts the timer at TIMER_INTERVAL. init must still be called to load the
	 * current account and tradable, and dispose undoes each of these registrations.
	 */
	public RflrModel(OrderHandler orderHandler, RflrTool t){
		
		this.orderHandler = orderHandler;
		orderHandler.addPropertyChangeListener(this);
		 
		tool = t;
		tool.addPropertyChangeListener("ENABLE_DOM_CONTROL_PROPERTY_CHANGE", this);
		
		marketStyle = t.getMarketStyle();
				
		GUISettings.getInstance().addListener(this);
		GUISettings.getDisplaySettings().addListener(this);
		
		timerService = ScheduledExecutors.scheduleAtFixedRate(new UpdateReflectorTimer(), "Timer - RflrModel", 0, TIMER_INTERVAL);
	}
	/**
	 * Used to initialize all the prices and the corresponding quantities based on 
	 * the selected account and selected Tradable.
	 * 
	 */
	public void init(){
		
		// The account is set first so that changeTradable can attach the position listeners for
		// it.
		changeAccount(orderHandler.getSelectedAccount());
		changeTradable(orderHandler.getSelectedTradable());			
	}

	private void changeAccount(TraderAccount newAccount){
		
		// Reselecting the same account does nothing; a new one first detaches the old position
		// listeners, which removeAccountListeners finds through the current tradable and the old
		// account.
		if(this.account != newAccount){
			
			removeAccountListeners(this.account);
			
			this.account = newAccount;
			resetModel();
			
			addAccountListeners(account);
		}	
	}

	private double tickSizeValue = 0;
	/**
	 * Side passed to the last addStopLimitPrice call; isPriceInLimitSet answers only for that
	 * side.
	 */
	private boolean offerSideFlag;

	private void changeTradable(Tradable newTradable){
		
		// Reference comparison, so reselecting the same tradable keeps the current model.
		if(tradable == newTradable){
			return;		
		}
		
		tickSizeValue = 0;
		
		// Old listeners come off while tradable still points at the old contract, because both
		// remove methods act on the tradable field.
		if(tradable != null){
			removeTradableListeners();
			removeAccountListeners(account);
		}
		
		if(newTradable != null){			
			
			Tradable oldTradable = tradable;
			tradable = newTradable;
			addTradableListeners();
			
			addAccountListeners(account);
			// Fired before tick size, digits and the per-price data are refreshed, so listeners
			// see the new tradable alongside the old model.
			getPropertySupport().firePropertyChange(TRADABLE_UPDDATED, oldTradable, newTradable);
			
			// Kept so that a later contract settings event in propertyChange can tell whether the
			// saved tick size moved.
			tickSizeValue =   PriceUtils.getSavedPrice(newTradable);
			priceDigits = GUISettings.getContractSettings().getPriceDigits(newTradable, true);
			quantityDigits = GUISettings.getContractSettings().getQuantityDigits(newTradable, true);
			
			resetModel();
		}else{			
			// No reset happens here; the update methods return early while tradable is null.
			tradable = null;		
		}	
	}
	
	private void addTradableListeners(){
		
		if(tradable != null){
			tradable.addStateListener(this);
			tradable.addPriceListener(this);
		}
	}

	/**
	 * Needs both a tradable and an account. The counter position is listened to as well, and both
	 * position events fire so views reload position figures right away.
	 */
	private void addAccountListeners(TraderAccount account){
		
		if(tradable != null && account != null){
			tradable.addPositionListener(account, this);
			tradable.addPositionChangeListener(account, this);
			
			Position pos = account.getPosition(tradable);

			if(pos != null){
				Position counterPosition = pos.getCounterPosition();
				if(counterPosition != null)
					counterPosition.addListener(this);

			}
			propertySupport.firePropertyChange(TRADER_POSITION_CHANGE, null, null);

			propertySupport.firePropertyChange(TOTAL_POSITION_CHANGE, null, null);
		}
	}	
	
	public RflrTool getTool(){	return tool; }

	/**
	 * Only raises the flag; the timer picks it up within one interval, so a burst of price events
	 * costs a single rebuild.
	 */
	@Override
	public void priceChange(PriceChangeEvent e){
		pendingUpdate = true;
	}

	/**
	 * Rebuilds all market data arrays on a price refresh.
	 */
	private void refreshReflector(){		
		
		// Inside bid and offer are computed before the start prices because updateStartBidPrice
		// and updateStartOfferPrice start from them; force is false, so unchanged inside prices
		// fire nothing.
		updateBidPrice(false);
		updateOfferPrice(false);
		updateStartBidPrice();
		updateStartOfferPrice();
		updateLastPrice();
		updateHighPrice();
		updateLowPrice();
		updateUpperLimit();
		updateLowerLimit();
		updateVolumeRatios();
		
		// Flags set by the previous pass are cleared before the depth is rewritten, and
		// updateMarketIndicators sets them again afterwards.
		clearMarketFlags();
	
		// Bid rows are looked up rounding down and offer rows rounding up, the same rounding
		// getBidVolume and getOfferVolume use to read them back.
		refreshVolumes(30, bidLevels, BID_VOLUME_CHANGE, false, RoundingMode2.ROUND_DOWN);
		refreshVolumes(50, offerLevels, OFFER_VOLUME_CHANGE, false, RoundingMode2.ROUND_UP);

		updateMarketIndicators();
		
		DefaultOrderHandler doh = (DefaultOrderHandler)orderHandler;
		
		if (doh.isDomeControlSelected()) 
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					if (priceItems != null && ((DefaultOrderHandler)orderHandler).isDomeControlSelected())
						setDomeControl(true);
				}
			});
	}
	
	/**
	 * Returns the highest price among the account's working orders lying strictly between the
	 * inside bid and offer whose quantity plus open lots is positive. Null when the spread is not
	 * wide or nothing qualifies. Example: bid 100, offer 105 and orders at 102 and 103 give 103.
	 */
	private Price findHighestBidOrder(){
		
		TraderAccount selectedAccount = orderHandler.getSelectedAccount();
		Tradable selectedTradable =  orderHandler.getSelectedTradable();
		
		if(selectedAccount != null && selectedTradable != null && isSpreadWide()){
		
			Iterator it = selectedTradable.getPosition(selectedAccount).orderIterator();
		
			Price selectedBid = null;
			while (it.hasNext()){
				
				OrderView current = (OrderView) it.next();
				Price currentPrice = current.getPrice();
				
				if (currentPrice != null && 
						(currentPrice.compareTo(this.bidPrice) >0 ) && 
						(currentPrice.compareTo(this.offerPrice)<0) && 
						((current.getQuantity() + current.getOpenLots()) > 0) && 
						(selectedBid == null || currentPrice.compareTo(selectedBid) > 0))
					selectedBid = currentPrice;
			}
			return selectedBid;
		}else
			return null;	
	}
			
	/**
	 * Offer-side counterpart of findHighestBidOrder: the lowest inside-spread order price whose
	 * filled lots plus depth is positive.
	 */
	private Price findLowestOfferOrder(){
		
		TraderAccount selectedAccount = orderHandler.getSelectedAccount();
		Tradable selectedTradable =  orderHandler.getSelectedTradable();
		
		if(selectedAccount != null && selectedTradable != null && isSpreadWide()){
			
			Price selectedOffer = null;
			try{
				
				Iterator it = selectedTradable.getPosition(selectedAccount).orderIterator();

				while (it.hasNext()){

					OrderView current = (OrderView) it.next();
					Price currentPrice = current.getPrice();

					if (currentPrice != null && 
							(currentPrice.compareTo(this.bidPrice) >0 ) && 
							(currentPrice.compareTo(this.offerPrice)<0 ) && 
							((current.getFilledLots() + current.getDepth())>0 ) && 
							(selectedOffer == null || currentPrice.compareTo(selectedOffer) < 0))
						selectedOffer = currentPrice;
				}
			}catch (ConcurrentModificationException e1){
				// If the order list changes during iteration, the error is logged and the lowest
				// price found so far is returned.
				logger.error(e1);
			}
			return selectedOffer;
		}else
			return null;	
	}
	
	/**
	 * Syncs one side of the depth into priceItems. The first pass stops at the first row empty in
	 * both snapshot and tradable and looks for any difference in presence, price or volume. On a
	 * difference or force, the second pass zeroes the volumes written for the old snapshot, stores
	 * copies of the new rows and writes their volumes, then fires propName.
	 */
	private void refreshVolumes(int startRow, Price[] array, String propName, boolean force, 
								RoundingMode2 rounding){
		
		if(tradable == null){ return; }
		
		boolean update = false;

		for (int i = 0; i < 20; i++){
			
			Price oldPrice = array[i];
			
			Price newPrice = tradable.getPrice(startRow+i, orderHandler.getImpliedPrices()); 
			
			// Both empty means the rows below are empty too, so nothing further is compared.
			if(newPrice == null && oldPrice == null){
				break;
			}

			// A volume difference counts as a change even when the prices are equal.
			if(oldPrice == null || newPrice == null || 
				!oldPrice.equals(newPrice) || 
				(oldPrice.equals(newPrice) && 
				oldPrice.getVolume() != newPrice.getVolume())){
				update = true;
				break;
			}
		}
		
		if((update|| force)){
			// Old entries are zeroed first so levels that left the depth do not keep their volume.
			for (int i = 0; i < 20; i++){
				Price price = array[i];
				if (price == null){
					break;
				}
				array[i] = null;
				getPriceDataItem(price, rounding).setVolume(startRow, 0, false);
			}
			for (int i = 0; i < 20; i++){
				Price price = tradable.getPrice(startRow + i, 
						orderHandler.getImpliedPrices());
				
				if (price == null){ 
					break;
				}
				int volume = price.getVolume();
				array[i] = price.copy();
				
				PriceDataItem item = getPriceDataItem(price, rounding);
				
				// Without dome control several rows can round to the same tick, so volumes add up:
				// with a 0.5 tick, bid rows at 100.2 (5 lots) and 100.4 (3 lots) both round down
				// to 100.0 and give a bid volume of 8. With dome control each raw price keeps its
				// own volume.
				if( !((DefaultOrderHandler)orderHandler).isDomeControlSelected())
					volume += item.getVolume(startRow);
				
				// The start row picks the side in setVolume: 30 writes bidVolume and 50
				// offerVolume.
				item.setVolume(startRow, volume, price.isImplied());				
			}
			
			getPropertySupport().firePropertyChange(propName, null, null);
		}		
	}

	/**
	 * Takes the nariyuki price from code 88, replaced by code 89 when that is present; stays quiet
	 * only when the old value and both codes are null.
	 */
	private void updateNariyukiPrices(){
		
		if (isNariyukiEnabled()){
			
			Price newBid = tradable.getPriceByCode(88);
			Price newOffer = tradable.getPriceByCode(89);
			
			if (nariyukiPrice == null && newBid == null && newOffer == null){ 
				return;
			}
			
			nariyukiPrice = null;
			
			if (newBid != null){ 
				nariyukiPrice = newBid.copy();
			}
			if (newOffer != null){ 
				nariyukiPrice = newOffer.copy();
			}
			
			getPropertySupport().firePropertyChange(NARIYUKI_CHANGE, null,
					nariyukiPrice);		
		}
	}

	/**
	 * Like updateNariyukiPrices, but also marks the over-price item: the code 84 volume is written
	 * to its bid side and the code 85 volume to its offer side, and the later of the two becomes
	 * overPrice.
	 */
	private void updateOverPrices(){
		
		if (isNariyukiEnabled()){
			
			Price newBid = tradable.getPriceByCode(84);
			Price newOffer = tradable.getPriceByCode(85);
			
			if (overPrice == null && newBid == null && newOffer == null){ 
				return;
			}
			
			overPrice = null;
			if (newBid != null){ 
				
				overPrice = newBid.copy();
				
				PriceDataItem overPriceItem = getPriceDataItem(overPrice, 
						RoundingMode2.ROUND_UP);
				
				if (overPriceItem != null){
					overPriceItem.isOverPrice = true;
					overPriceItem.setVolume(0, 
											overPrice.getVolume(), 
											false);
					
					overPriceItem.setNariyukiMarket(true);
				}
			}
			if (newOffer != null){ 
				overPrice = newOffer.copy();
				
				PriceDataItem overPriceItem = getPriceDataItem(overPrice, 
						RoundingMode2.ROUND_UP);
				
				if (overPriceItem != null){
					overPriceItem.isOverPrice = true;
					overPriceItem.setVolume(1, 
											overPrice.getVolume(), 
											false);
					
					overPriceItem.setNariyukiMarket(true);
				}
			}
			
			getPropertySupport().firePropertyChange(OVER_PRICE_CHANGE, null,
					overPrice);	
		}
	}

	/**
	 * Same pattern as updateOverPrices for the under price, using codes 86 and 87 and round-down
	 * lookups.
	 */
	private void updateUnderPrices(){
		
		if (isNariyukiEnabled()){
			
			Price newBid = tradable.getPriceByCode(86);
			Price newOffer = tradable.getPriceByCode(87);
			
			if (underPrice == null && newBid == null && newOffer == null){ 
				return;
			}
			
			underPrice = null;
			
			if (newBid != null){ 
				
				underPrice = newBid.copy();
				
				PriceDataItem underPriceItem = getPriceDataItem(underPrice, 
						RoundingMode2.ROUND_DOWN);
				
				if (underPriceItem != null){
					
					underPriceItem.isUnderPrice = true;
					underPriceItem.setVolume(0, underPrice.getVolume(), false);
					
					underPriceItem.setNariyukiMarket(true);
				}
			}
			
			if (newOffer != null){ 
				
				underPrice = newOffer.copy();
				
				PriceDataItem underPriceItem = getPriceDataItem(underPrice, 
						RoundingMode2.ROUND_DOWN);
				
				if (underPriceItem != null){
					underPriceItem.isUnderPrice = true;
					underPriceItem.setVolume(1, underPrice.getVolume(), false);
					
					underPriceItem.setNariyukiMarket(true);
				}
			}
			
			getPropertySupport().firePropertyChange(UNDER_PRICE_CHANGE, null,
					underPrice);		
		}
	}

	/**
	 * Flags the code 74 price item as the reference price and publishes the new value; stays quiet
	 * when both old and new are null.
	 */
	private void updateReferencePrice(){
		
		if (isNariyukiEnabled()){
			
			Price newRef = tradable.getPriceByCode(74);
			
			if (referencePrice == null && newRef == null){
				return;
			}
			
			referencePrice = null;
			
			if (newRef != null){ 
				referencePrice = newRef.copy();
				
				PriceDataItem item = getPriceDataItem(referencePrice, 
													  RoundingMode2.ROUND_DOWN);
				
				if (item != null){
					item.isReferencePrice = true;
					item.setNariyukiMarket(true);
				}
			}
			
			getPropertySupport().firePropertyChange(REFERENCE_CHANGE, null,
					referencePrice);		
		}
	}

	/**
	 * Undoes the flags and volumes the reference, under and over steps set, looking the items up
	 * with round-down. It runs before updateMarketIndicators so prices that moved do not keep
	 * stale flags.
	 */
	private void clearMarketFlags(){
		
		if (isNariyukiEnabled()){
			
			Price price = referencePrice;
			
			if (price != null){
				
				PriceDataItem item = getPriceDataItem(price, RoundingMode2.ROUND_DOWN);
				item.isReferencePrice = false;
				
				item.setNariyukiMarket(false);
			}
			price = underPrice;
			if (price != null){
				
				PriceDataItem item = getPriceDataItem(price, RoundingMode2.ROUND_DOWN);
				item.isUnderPrice = false;
				item.setVolume(0, 0, false);
				item.setVolume(1, 0, false);
				item.setNariyukiMarket(false);
			}
			price = overPrice;
			if (price != null){
				
				PriceDataItem item = getPriceDataItem(price, RoundingMode2.ROUND_DOWN);
				item.isOverPrice = false;
				item.setVolume(0, 0, false);
				item.setVolume(1, 0, false);
				item.setNariyukiMarket(false);
			}
		}
	}

	private void updateMarketIndicators(){
		
		// Each step below also checks isNariyukiEnabled, so the whole group depends on that one
		// switch.
		if (isNariyukiEnabled()){
			updateNariyukiPrices();
			updateReferencePrice();
			updateOverPrices();
			updateUnderPrices();
		}
	}

	/**
	 * Picks the inside bid: in trading mode or for a special contract, code 98 shifted one tick
	 * down; for a special contract lacking it, the fallback price shifted one tick down; otherwise
	 * depth row 0. The result is rounded down to the tick, the isBidPrice flag moves to its item,
	 * and BID_PRICE_CHANGE fires when the bid appears, disappears, changes, or force is set.
	 */
	private void updateBidPrice(boolean force){
		
		if(tradable == null){ return; }

		Price newBidPrice = null;
		
		boolean isSpecial = com.peltalor.api.common.ContractUtils.isSpecial(tradable);
		
		if ((isTradingModeFlag() || isSpecial)){
			newBidPrice = tradable.getPrice(98, 
											orderHandler.getImpliedPrices());
			
			newBidPrice = PriceUtils.shiftPrice(-1, newBidPrice, tradable);
		}
		
		
		if (newBidPrice == null && isSpecial){
			
			newBidPrice = getFallbackPrice();
			newBidPrice = PriceUtils.shiftPrice(-1, newBidPrice, tradable);
		}
		
		if (newBidPrice == null){
			//use level zero due to product isn't using PriceType.LastBid
			newBidPrice = tradable.getPrice(0, orderHandler.getImpliedPrices());
		}
		
		newBidPrice = PriceUtils.adjustToTick(newBidPrice, tradable, 
											  RoundingMode2.ROUND_DOWN, true);
		
		Price oldbid = bidPrice;
		
		// Bid gone: clear the old item's flag and publish the null.
		if(newBidPrice == null && bidPrice != null) {
			PriceDataItem item = 
				getPriceDataItem(bidPrice, RoundingMode2.ROUND_DOWN);
			
			if (item != null){
				item.isBidPrice = false;
			}
			
			bidPrice = null;
			
			getPropertySupport().firePropertyChange(BID_PRICE_CHANGE, oldbid, bidPrice);
		}else
			if (newBidPrice != null && bidPrice == null){
				
				bidPrice = newBidPrice.copy();
				
				PriceDataItem item = getPriceDataItem(newBidPrice, RoundingMode2.ROUND_DOWN);
				
				if (item != null){
					item.isBidPrice = true;
				}
				
				getPropertySupport().firePropertyChange(BID_PRICE_CHANGE, oldbid,bidPrice);
				
			}else
				if (newBidPrice != null){
					
					PriceDataItem oldItem = getPriceDataItem(oldbid, RoundingMode2.ROUND_DOWN);
					
					if (oldItem != null){
						oldItem.isBidPrice = false;
					}
					
					PriceDataItem item = getPriceDataItem(newBidPrice, RoundingMode2.ROUND_DOWN);
					
					if (item != null){
						item.isBidPrice = true;
					}
					
					bidPrice = newBidPrice.copy();
					
					// Flags move on every call; only the event waits for a change or force, which
					// resetModel and the IMPLIEDS path pass so listeners reload.
					if (force || !newBidPrice.equals(oldbid)){
						
						getPropertySupport().firePropertyChange(BID_PRICE_CHANGE, oldbid,bidPrice);
					}
				}
	}
	
	/**
	 * Tries the code 5 price, which updateLastPrice treats as the last trade, then code 77.
	 */
	private Price getFallbackPrice(){
	
		Price fallbackPrice;
		
		fallbackPrice = tradable.getPrice(5, 
				orderHandler.getImpliedPrices());
		
		if(fallbackPrice == null)
			fallbackPrice = tradable.getPrice(77, 
					orderHandler.getImpliedPrices());
		
		return fallbackPrice;
	}
	
	/**
	 * Same source order as updateBidPrice without the one-tick shift, falling back to depth row 1
	 * and rounding up to the tick.
	 */
	private void updateOfferPrice(boolean force){
		
		if(tradable == null){ return; }
		
		Price oldOffer = offerPrice;
		Price newOfferPrice = null;
		
		boolean isSpecial = com.peltalor.api.common.ContractUtils.isSpecial(tradable);
		
		if ((isTradingModeFlag() || isSpecial)){
			newOfferPrice = tradable.getPrice(98, 
											  orderHandler.getImpliedPrices());
		}
		
		if (newOfferPrice == null && isSpecial){
			
			newOfferPrice = getFallbackPrice();
		}
		
		if (newOfferPrice == null){
			newOfferPrice = tradable.getPrice(1, 
											  orderHandler.getImpliedPrices());
		}
		
		newOfferPrice = PriceUtils.adjustToTick(newOfferPrice, tradable, 
												RoundingMode2.ROUND_UP, true);
		
		if(newOfferPrice == null && offerPrice != null) {
			
			PriceDataItem item = getPriceDataItem(offerPrice, RoundingMode2.ROUND_UP);
			
			if (item != null){
				item.isOfferPrice = false;
			}
			offerPrice = null;
			
			getPropertySupport().firePropertyChange(OFFER_PRICE_CHANGE, oldOffer, offerPrice);
		}else
			if (newOfferPrice != null && offerPrice == null){
				
				PriceDataItem item = getPriceDataItem(newOfferPrice, RoundingMode2.ROUND_UP);
				
				if (item != null){
					item.isOfferPrice = true;
				}
				
				offerPrice = newOfferPrice.copy();
				
				getPropertySupport().firePropertyChange(OFFER_PRICE_CHANGE, oldOffer, offerPrice);
			}else
				if (newOfferPrice != null){
					
					PriceDataItem oldItem = getPriceDataItem(oldOffer, RoundingMode2.ROUND_UP);
					
					if (oldItem != null){
						oldItem.isOfferPrice = false;
					}
					
					PriceDataItem newItem = getPriceDataItem(newOfferPrice, RoundingMode2.ROUND_UP);
					
					if (newItem != null){
						newItem.isOfferPrice = true;
					}
					
					// offerPrice is replaced only when the price changed or force is set; the
					// flags are moved either way.
					if (force || !newOfferPrice.equals(oldOffer)){
						
						offerPrice = newOfferPrice.copy();
						
						getPropertySupport().firePropertyChange(OFFER_PRICE_CHANGE, oldOffer, offerPrice);
					}
				}
	}

	/**
	 * Tracks the last trade from code 5 rounded to the nearest tick, moving isLastPrice and
	 * lastVolume between items. A new level fires LAST_PRICE_CHANGE; the same level with a new
	 * volume fires LAST_VOLUME_CHANGE with the old and new volumes; both null still fires
	 * LAST_PRICE_CHANGE, which PropertyChangeSupport delivers because null values are never
	 * treated as equal.
	 */
	private void updateLastPrice(){
	
		if(tradable == null){ return; }
		
		Price newLast = tradable.getPrice(5, 
				orderHandler.getImpliedPrices());
		
		Price oldLast = lastPrice;
		
		if (newLast == null && lastPrice != null){
			
			PriceDataItem item = getPriceDataItem(lastPrice, RoundingMode2.ROUND_NEAREST);
			
			if (item != null){
				item.isLastPrice = false;
				item.lastVolume = 0;
			}
			lastPrice = null;
			
			getPropertySupport().firePropertyChange(LAST_PRICE_CHANGE, oldLast, lastPrice);
		}else
			if (newLast != null && lastPrice == null){
				
				PriceDataItem item = getPriceDataItem(newLast, RoundingMode2.ROUND_NEAREST);
				
				if (item != null){
					item.isLastPrice = true;
				}
				
				lastPrice = newLast.copy();
				item.lastVolume = lastPrice.getVolume();
				
				getPropertySupport().firePropertyChange(LAST_PRICE_CHANGE, oldLast, lastPrice);
			}else
				if (newLast != null && lastPrice != null){
					
					// compareTo decides between a move to another level and a volume update at the
					// same level.
					if (newLast.compareTo(lastPrice) != 0){
						
						PriceDataItem oldItem = getPriceDataItem(lastPrice, RoundingMode2.ROUND_NEAREST);
						
						if (oldItem != null){
							oldItem.isLastPrice = false;
							oldItem.lastVolume = 0;
						}
						
						PriceDataItem newItem = 
							getPriceDataItem(newLast, RoundingMode2.ROUND_NEAREST);
						
						lastPrice = newLast.copy();
						if (newItem != null){
							newItem.isLastPrice = true;
							newItem.lastVolume = lastPrice.getVolume();
						}
						getPropertySupport().firePropertyChange(LAST_PRICE_CHANGE, oldLast, lastPrice);
					}else
						if (lastPrice.getVolume() != newLast.getVolume()){
							
							PriceDataItem newItem= 
								getPriceDataItem(newLast, RoundingMode2.ROUND_NEAREST);
							
							lastPrice = newLast.copy();
							if (newItem != null){
								newItem.isLastPrice = true;
								newItem.lastVolume = lastPrice.getVolume();
							}
							getPropertySupport().firePropertyChange(LAST_VOLUME_CHANGE, oldLast.getVolume(), lastPrice.getVolume());
						}
				}else
					if(newLast == null && lastPrice == null){
						getPropertySupport().firePropertyChange(LAST_PRICE_CHANGE, oldLast, lastPrice);
					}
	}

	/**
	 * Session high from code 26; fires on appearance, removal or any change, read by isAboveHigh.
	 */
	private void updateHighPrice(){
		
		if(tradable == null){ return; }
		
		Price newHigh = tradable.getPrice(26, 
				orderHandler.getImpliedPrices());
		
		Price oldHigh = highPrice;
		if (newHigh == null && highPrice != null){
			
			highPrice = null;
			
			getPropertySupport().firePropertyChange(HIGH_PRICE_CHANGE, oldHigh, highPrice);
		}else if (newHigh != null && highPrice == null){
			
			highPrice = newHigh.copy();
			
			getPropertySupport().firePropertyChange(HIGH_PRICE_CHANGE, oldHigh, highPrice);
		}else if (newHigh != null && !newHigh.equals(highPrice)){
			
			highPrice = newHigh.copy();
			getPropertySupport().firePropertyChange(HIGH_PRICE_CHANGE, oldHigh, highPrice);
		}
	}

	/**
	 * Session low from code 27, mirroring updateHighPrice and read by isBelowLow.
	 */
	private void updateLowPrice(){
		
		if(tradable == null){ return; }
		
		Price newLow = tradable.getPrice(27, 
				orderHandler.getImpliedPrices());
		
		Price oldLow = lowPrice;
		
		if (newLow == null && lowPrice != null){
			
			lowPrice = null;
			
			getPropertySupport().firePropertyChange(LOW_PRICE_CHANGE, oldLow, lowPrice);
		}else
			if (newLow != null && lowPrice == null){
				
				lowPrice = newLow.copy();
				
				getPropertySupport().firePropertyChange(LOW_PRICE_CHANGE, oldLow, lowPrice);
			}else
				if(newLow != null && !newLow.equals(lowPrice)){
					
					lowPrice = newLow.copy();
					getPropertySupport().firePropertyChange(LOW_PRICE_CHANGE, oldLow, lowPrice);
				}
	}

	/**
	 * Upper limit from code 70; isAboveUpperLimit and canPlaceOrder compare against it.
	 */
	private void updateUpperLimit(){
		
		if(tradable == null){ return; }
		Price newUpper = tradable.getPriceByCode(70);
		Price oldUpper = upperLimitPrice;
		
		if (newUpper == null && upperLimitPrice != null){
			
			upperLimitPrice = null;
			
			getPropertySupport().firePropertyChange(UPPER_LIMIT_CHANGE, oldUpper,
					upperLimitPrice);
		}else
			if (newUpper != null && upperLimitPrice == null){
				
				upperLimitPrice = newUpper.copy();
				getPropertySupport().firePropertyChange(UPPER_LIMIT_CHANGE, oldUpper,
						upperLimitPrice);
			}else
				if (newUpper != null && !newUpper.equals(upperLimitPrice)){
					
					upperLimitPrice = newUpper.copy();
					getPropertySupport().firePropertyChange(UPPER_LIMIT_CHANGE, oldUpper,
							upperLimitPrice);
				}
	}

	/**
	 * Lower limit from code 71, mirroring updateUpperLimit.
	 */
	private void updateLowerLimit(){
		if(tradable == null){ return; }
		Price newLower = tradable.getPriceByCode(71);
		Price oldLower = lowerLimitPrice;
		if (newLower == null && lowerLimitPrice != null){
			lowerLimitPrice = null;
			getPropertySupport().firePropertyChange(LOWER_LIMIT_CHANGE, oldLower,
					lowerLimitPrice);
		}else
			if (newLower != null && lowerLimitPrice == null){
				lowerLimitPrice = newLower.copy();
				getPropertySupport().firePropertyChange(LOWER_LIMIT_CHANGE, oldLower,
						lowerLimitPrice);
			}else
				if (newLower != null && !newLower.equals(lowerLimitPrice)){
					lowerLimitPrice = newLower.copy();
					getPropertySupport().firePropertyChange(LOWER_LIMIT_CHANGE, oldLower,
							lowerLimitPrice);
				}
	}

	public Price getStartBidPrice(){
	
		return startBidPrice;
	}

	/**
	 * Tries sources in turn until one yields a price: the inside bid, raised to the highest
	 * working bid order inside the spread; else one tick under the offer if that has volume; with
	 * nariyuki, code 74 one tick down replaces any earlier choice; then codes 5, 98 (only outside
	 * trading mode), 77, 28 and 29, each one tick down; finally the tick table. The result is tick
	 * adjusted and START_BID_CHANGE fires only on a real change.
	 */
	private Price updateStartBidPrice(){
		
		if(tradable == null){
			return null;
		}
		
		Price oldStartBid = startBidPrice;
		startBidPrice = bidPrice;
		
		// Check for an order at a higher price
		Price priceFound = findHighestBidOrder();
		
		if(priceFound != null){
			startBidPrice = priceFound;
		}
		
		if(startBidPrice == null){
			startBidPrice = offerPrice;
			
			if(startBidPrice != null){
				startBidPrice = PriceUtils.shiftPrice(-1, startBidPrice, tradable);
				
				if (startBidPrice != null && startBidPrice.getVolume() == 0)
					startBidPrice = null;
			}
		}
		
		// This overrides whatever was chosen above, even a working-order price, and may leave
		// null.
		if (isNariyukiEnabled()){
			
			startBidPrice = tradable.getPrice(74, false);
			if (startBidPrice != null){
				startBidPrice = startBidPrice.shift(-1);
			}
		}
		
		if (startBidPrice == null){
			startBidPrice = tradable.getPrice(5, 
					orderHandler.getImpliedPrices());
			
			if(startBidPrice != null){
				startBidPrice = startBidPrice.shift(-1);
				
				if (startBidPrice != null && startBidPrice.getVolume() == 0)
					startBidPrice = null;
			}
		}
		
		if (startBidPrice == null && !isTradingModeFlag()) {
			startBidPrice = tradable.getPrice(98, 
					orderHandler.getImpliedPrices());
			
			if (startBidPrice	!= null	){
				startBidPrice = startBidPrice.shift(-1);
			}
		}
		if (startBidPrice == null){
			
			startBidPrice = tradable.getPrice(77, 
					orderHandler.getImpliedPrices());
			
			if (startBidPrice	!= null	){
				startBidPrice = startBidPrice.shift(-1);
			}
		}
		
		if (startBidPrice == null){
			
			startBidPrice = tradable.getPrice(28, 
					orderHandler.getImpliedPrices());
			
			if (startBidPrice	!= null	){
				startBidPrice = startBidPrice.shift(-1);
			}
		}
		
		if (startBidPrice == null){
			
			startBidPrice = tradable.getPrice(29, 
					orderHandler.getImpliedPrices());
			
			if (startBidPrice	!= null	){
				startBidPrice = startBidPrice.shift(-1);
			}
		}
		
		if (startBidPrice != null){
			startBidPrice = PriceUtils.adjustToTick(startBidPrice, tradable, 
					RoundingMode2.fromValue(0), true);
		}	
		if (startBidPrice == null){
			// Last resort when every price source came back empty.
			startBidPrice = tradable.getTickTable().shift(-1.0);
		}
		
		// And now take the plunge and declare a change in our price
		if((oldStartBid == null && startBidPrice != null)||
				(oldStartBid != null && startBidPrice == null)){
			
			getPropertySupport().firePropertyChange(START_BID_CHANGE, oldStartBid, startBidPrice);
		}else
			if (startBidPrice != null && oldStartBid != null){
				if (startBidPrice.compareTo(oldStartBid) != 0 ){
					
					getPropertySupport().firePropertyChange(START_BID_CHANGE, oldStartBid,
							startBidPrice);
				}
			}
		return startBidPrice;
	}

	public Price getStartOfferPrice(){
		return startOfferPrice;
	}

	/**
	 * Builds the start offer from the inside offer, lowered to the lowest working offer order
	 * inside the spread, then the same source chain as the start bid with no tick shift except the
	 * row 0 fallback moved one tick up. It must run after updateStartBidPrice because it keeps the
	 * start offer above the start bid.
	 */
	private void updateStartOfferPrice(){
		if(tradable == null){ return; }
		Price oldStartOffer = startOfferPrice;
		startOfferPrice = offerPrice;
		
		// A zero-volume offer is dropped unless trading mode or a special contract is active.
		if (startOfferPrice != null && 
			startOfferPrice.getVolume() == 0 && 
			!isTradingModeFlag() &&
			!com.peltalor.api.common.ContractUtils.isSpecial(tradable)){
			
			startOfferPrice = null;
		}
		
		// Check for an order at a lower price
		Price priceFound = findLowestOfferOrder();
		
		if(priceFound != null){ 
			startOfferPrice = priceFound;
		}
		
		if (startOfferPrice == null){
			startOfferPrice = tradable.getPrice(0,
					orderHandler.getImpliedPrices());
			
			if (startOfferPrice != null){
				startOfferPrice = PriceUtils.shiftPrice(1, startOfferPrice, tradable);
				
				if (startOfferPrice != null && startOfferPrice.getVolume() == 0 ){
					startOfferPrice = null;
				}
			}
		}
		
		if (isNariyukiEnabled()){
			startOfferPrice = tradable.getPrice(74, false);
			
			if (startOfferPrice != null){
				startOfferPrice = startOfferPrice.shift(1);
			}
		}
		
		if (startOfferPrice == null){
			startOfferPrice = tradable.getPrice(5, 
					orderHandler.getImpliedPrices());
			
			if (startOfferPrice != null && startOfferPrice.getVolume() == 0){
				startOfferPrice = null;
			}
		}
		
		if (startOfferPrice == null && !isTradingModeFlag()){
			startOfferPrice = tradable.getPrice(98, 
					orderHandler.getImpliedPrices());
		}
		
		if (startOfferPrice == null){
			startOfferPrice = tradable.getPrice(77,
					orderHandler.getImpliedPrices());
		}
		
		if (startOfferPrice == null){
			startOfferPrice = tradable.getPrice(28, 
					orderHandler.getImpliedPrices());
		}
		
		if (startOfferPrice == null){
			startOfferPrice = tradable.getPrice(29, 
					orderHandler.getImpliedPrices());
		}
		
		if (startOfferPrice != null){
			startOfferPrice = PriceUtils.adjustToTick(startOfferPrice, tradable, 
					RoundingMode2.ROUND_UP, true);
			
			// Keeps the pair ordered: with a 0.5 tick, a start bid of 100.5 and a computed start
			// offer of 100.5 give a start offer of 101.0.
			if (startBidPrice != null && 
					startOfferPrice.compareTo(startBidPrice) <= 0){
				startOfferPrice = PriceUtils.shiftPrice(1, startBidPrice, tradable);
			}
		}
		
		// If every source failed, the start offer sits one step above the start bid.
		if (startOfferPrice == null && startBidPrice != null){
			startOfferPrice = startBidPrice.shift(1);
		}
		
		if((oldStartOffer == null && startOfferPrice != null)||
				(oldStartOffer != null && startOfferPrice == null)){
			
			getPropertySupport().firePropertyChange(START_OFFER_CHANGE, oldStartOffer,
					startOfferPrice);
		}else
			if (startOfferPrice != null && oldStartOffer != null){
				if (startOfferPrice.compareTo(oldStartOffer) != 0 ){
					
					getPropertySupport().firePropertyChange(START_OFFER_CHANGE, 
							oldStartOffer, 
							startOfferPrice);
				}
			}
	}

	public Price getLastPrice(){
		return lastPrice;
	}

	/**
	 * Returns the item for a price and creates an empty one on first lookup, so even read-only
	 * getters add entries. Without dome control the price is tick adjusted first: with a 0.5 tick,
	 * 100.2 looked up rounding down and up lands on the 100.0 and 100.5 items. Null for a null
	 * price or after dispose. Synchronized with resetModel and the timer rebuild.
	 */
	private synchronized PriceDataItem getPriceDataItem(Price p, RoundingMode2 rounding){
		
		if(priceItems == null || p == null){ return null; }
		
		PriceDataItem item;
		
		Price newPrice = p;
		 
		if( orderHandler instanceof DefaultOrderHandler 
			&& ((DefaultOrderHandler)orderHandler).isDomeControlSelected()){
			item = priceItems.get(p.getKey());
		}else{
			newPrice = PriceUtils.adjustToTick(newPrice, tradable, rounding,true);
			item = priceItems.get(newPrice.getKey());
		}
		
		if (item == null ){
			item = new PriceDataItem();
			
			// Stored under the same key it was looked up with, so later lookups with the same
			// rounding find it.
			priceItems.put(newPrice.getKey(), item);
		}
		
		return item;
	}
	
	/**
	 * State for one price shared by both ladder sides: depth and last-trade volumes, role flags
	 * set by the update methods, and one order summary per side for working orders.
	 */
	private class PriceDataItem{
		
		private int bidVolume;
		private int offerVolume;
		private int lastVolume;
		private boolean priceMovementIndicator;
		private boolean isBidPrice;
		private boolean isOfferPrice;
		private boolean isOverPrice;
		private boolean isUnderPrice;
		private boolean isReferencePrice;
		private boolean isBidImplied;
		private boolean isOfferImplied;
		private boolean isLastPrice;
		private boolean isNariyukiMarket;
		private boolean isWorkingOrderPrice;
		private boolean isWorkingBidPrice;
		private boolean isWorkingOfferPrice;
		
		/**
		 * Created by the first working order at this price or by updateEmptyOrderState.
		 */
		private OrderSummary bidOrderHolder;
		private OrderSummary offerOrderHolder;
		
		/**
		 * Merges another item into this one: volumes add up and flags are OR-ed, taking only the
		 * bid or the offer role flag depending on the side.
		 */
		public void add(PriceDataItem anOther, boolean bidSide){
			
			if (anOther != null){
				bidVolume += anOther.bidVolume;
				offerVolume += anOther.offerVolume;
				lastVolume += anOther.lastVolume;
				
				if (bidSide){ 
					isBidPrice |= anOther.isBidPrice;
				}
				
				else{ 
					isOfferPrice |= anOther.isOfferPrice;
				}
				
				isOverPrice |= anOther.isOverPrice;
				isUnderPrice |= anOther.isUnderPrice;
				isReferencePrice |= anOther.isReferencePrice;
				
				isBidImplied |= anOther.isBidImplied;
				isOfferImplied |= anOther.isOfferImplied;
				isLastPrice |= anOther.isLastPrice;
			}
		}

		/**
		 * Codes 0 and 30 write the bid side, 1 and 50 the offer side, 5 the last volume; any other
		 * code is ignored.
		 */
		public void setVolume(int source, int volume, boolean implied){
			
			switch (source){
			case 0:
			case 30:
				bidVolume = volume;
				isBidImplied = implied;
				break;
			case 1:
			case 50:
				offerVolume = volume;
				isOfferImplied = implied;
				break;
			case 5:
				lastVolume = volume;
				break;
			}
		}

		/**
		 * Unlike setVolume, every code other than the bid and offer ones reads lastVolume.
		 */
		public int getVolume(int source){
			
			switch (source){
			case 0:
			case 30:
				return bidVolume;
			case 1:
			case 50:
				return offerVolume;
			default:
				return lastVolume;
			}
		}

		public boolean isBidImplied(){
			
			return isBidImplied;
		}

		public boolean isOfferImplied(){
			
			return isOfferImplied;
		}

		public OrderSummary getOrderStateHolder(boolean bidSide){
			if (bidSide){
				return bidOrderHolder;
			}else{
				return offerOrderHolder;
			}
		}

		/**
		 * Rounds the order price down to this item's tick, through the adjusted tick table under
		 * dome control and adjustToTick otherwise. The summary is created on the first order and
		 * receives each later one, then recomputes.
		 */
		public void updateBidOrderState(OrderView order){
			Price price = order.getPrice();
			
			if (((DefaultOrderHandler)orderHandler).isDomeControlSelected()){
			
				TickTable tt = PriceUtils.findAdjustedTickTable(tradable, tradable.getTickSize(), true);
			
				if(tt != null)
					price = tt.roundTo(price.getValue(), price.getVolume(), RoundingMode2.ROUND_DOWN);
			}else
				price = PriceUtils.adjustToTick(price, tradable, RoundingMode2.ROUND_DOWN, true);
			
			if (bidOrderHolder == null){
				bidOrderHolder = new OrderSummary(price, getPriceKey(price), true, order, RflrModel.this);
			}
			bidOrderHolder.addOrders(order);
			bidOrderHolder.refresh();
		}

		/**
		 * Offer-side twin of updateBidOrderState, rounding up.
		 */
		public void updateOfferOrderState(OrderView order){
			Price price = order.getPrice();
			
			if (((DefaultOrderHandler)orderHandler).isDomeControlSelected()){
				
				TickTable tt = PriceUtils.findAdjustedTickTable(tradable, tradable.getTickSize(), true);
			
				if(tt != null)
					price = tt.roundTo(price.getValue(), price.getVolume(), RoundingMode2.ROUND_UP);
			}else
				price = PriceUtils.adjustToTick(price, tradable, RoundingMode2.ROUND_UP, true);
			
			if (offerOrderHolder == null){
				offerOrderHolder = new OrderSummary(price, getPriceKey(price), false, order, RflrModel.this);
			}
			offerOrderHolder.addOrders(order);
			offerOrderHolder.refresh();
		}

		/**
		 * Creates a summary without orders at the given price only when that side has none, so a
		 * stop-limit's second price has a row to show.
		 */
		public void updateEmptyOrderState(Price dummyPrice, boolean bidSide){
			
			if (bidSide){
				if (bidOrderHolder == null){
					bidOrderHolder = new OrderSummary(dummyPrice, getPriceKey(dummyPrice), true, null, RflrModel.this);
					bidOrderHolder.refresh();
				}
			}else{
				if (offerOrderHolder == null){
					offerOrderHolder = new OrderSummary(dummyPrice, getPriceKey(dummyPrice), false, null, RflrModel.this);
					offerOrderHolder.refresh();
				}
			}
		}

		public void setNariyukiMarket(boolean state){
			
			isNariyukiMarket = state;
		}

		/**
		 * Recomputed and cached on each call: true when either side's summary has a positive
		 * quantity.
		 */
		public boolean isWorkingOrderPrice(){
			
			isWorkingOrderPrice =   ((bidOrderHolder != null && bidOrderHolder.getQuantity()>0) ||
									(offerOrderHolder != null && offerOrderHolder.getQuantity()>0));
			
			return isWorkingOrderPrice;
		}

		public boolean isWorkingBidPrice(){
			
			isWorkingBidPrice = ( 
								(bidOrderHolder != null && bidOrderHolder.getQuantity()>0) );
			
			return isWorkingBidPrice;
		}
		public boolean isWorkingOfferPrice(){
			
			isWorkingOfferPrice = ( (offerOrderHolder != null && offerOrderHolder.getQuantity()>0) );
			
			return isWorkingOfferPrice;
		}
	}	

	/**
	 * Loads the account's working orders into the items, using the counter position's orders when
	 * positions are netted. Each order goes in twice, as a bid on its round-down item and as an
	 * offer on its round-up item, so both ladder sides can show it. Ends by firing volume and
	 * start-price events.
	 */
	private void updateOrderStates(){
	
		if(tradable == null || account == null){ return; }
		
		Position pos = tradable.getPosition(account);
	
		if(pos != null && GUISettings.getDisplaySettings().isPositionNetted()){
			pos = pos.getCounterPosition();
		}
		
		if(pos == null){ return; }
	
		Iterator it = pos.orderIterator();
	
		while (it.hasNext()){
	
			OrderView order = (OrderView)it.next();
			Price price = order.getPrice();
			
			if (price != null){
				PriceDataItem item = getPriceDataItem(price, RoundingMode2.ROUND_DOWN);
				PriceDataItem buying = getPriceDataItem(price, RoundingMode2.ROUND_UP);
			
				if (item != null){
					item.updateBidOrderState(order);
				}
			
				if (buying != null){
					buying.updateOfferOrderState(order);
				}
			}
		}
			
		fireOrderChanges();
	}

	/**
	 * Every event carries null old and new values, which PropertyChangeSupport always delivers, so
	 * listeners reload on each call.
	 */
	private void fireOrderChanges(){
		
		getPropertySupport().firePropertyChange(BID_VOLUME_CHANGE, null, null);
		getPropertySupport().firePropertyChange(OFFER_VOLUME_CHANGE, null, null);

		getPropertySupport().firePropertyChange(START_BID_CHANGE, null, null);
		getPropertySupport().firePropertyChange(START_OFFER_CHANGE, null, null);
	}

	public LadderTableModel getDepthTableModel(){
	
		if(depthTableModel == null){
			depthTableModel = new LadderTableModel(this);
		}
		return depthTableModel;
	}

	public PriceLadderModel getSideTableModel(){
	
		if(sideTableModel == null){
			sideTableModel = new PriceLadderModel(this);
		}
		return sideTableModel;
	}

	/**
	 * 
	 * @return this.ladderTableModel
	 */
	public DomeTableModel getLadderTableModel(){
	
		if(ladderTableModel == null){
			ladderTableModel = new DomeTableModel(this);
		}
		return ladderTableModel;
	}

	/**
	 * Used by dispose to detach both the tradable and the position listeners.
	 */
	private void detachAccount(TraderAccount account){
		
		removeTradableListeners();
		removeAccountListeners(account);
	}

	private void removeTradableListeners(){
		
		if(tradable != null){
			tradable.removeStateListener(this);
			tradable.removePriceListener(this);
		}
	}

	/**
	 * Removes what addAccountListeners added, including the counter position listener; it needs
	 * the same tradable and account that were used to add them.
	 */
	public void removeAccountListeners(TraderAccount account){
		
		if(tradable != null && account != null){
			tradable.removePositionListener(account, this);
			tradable.removePositionChangeListener(account, this);
			Position pos = account.getPosition(tradable);
			if(pos != null && pos.getCounterPosition() != null)
				pos.getCounterPosition().removePositionListener(this);
		}
	}

	/**
	 * Reads the flag through getPriceDataItem with no rounding mode; false when no item exists.
	 */
	public boolean isPriceMovementIndicator(Price price){
		
		PriceDataItem item = getPriceDataItem(price, null);
		
		return (item == null)? false : item.priceMovementIndicator;
	}

	public void setPriceMovementIndicator(Price price, boolean indicator){
		
		PriceDataItem item = getPriceDataItem(price, RoundingMode2.ROUND_NEAREST);
		
		if (item != null){
			item.priceMovementIndicator = indicator;
		}
	}

	/**
	 * Gathers everything the ladder draws for one price: the item's flags and last volume, plus
	 * comparisons with high, low, start prices and limits. Null only when no item can be had, that
	 * is for a null price or after dispose.
	 */
	public PriceCellState getPriceCellState(Price price, RoundingMode2 rounding){
		
		PriceDataItem item = getPriceDataItem(price, rounding);
		
		if (item == null){ 
			return null;
		}
		
		PriceCellState state = new PriceCellState(price, item.priceMovementIndicator, item.isBidPrice, 
				item.isOfferPrice, item.isOverPrice, item.isUnderPrice, item.isReferencePrice, 
				isAboveHigh(price), isBelowLow(price), item.lastVolume, isBetweenStartPrices(price), 
				isAboveUpperLimit(price), isBelowLowerLimit(price), 
				item.isWorkingOrderPrice(), item.isWorkingBidPrice(), item.isWorkingOfferPrice());
		
		state.setNariyukiMarket(item.isNariyukiMarket);
		
		return state;
	}

	private boolean isAboveHigh(Price price){
		return price != null && highPrice != null && price.compareTo(highPrice) > 0;
	}

	private boolean isBelowLow(Price price){
		return price != null && lowPrice != null && price.compareTo(lowPrice) < 0;
	}

	/**
	 * Strictly between the start prices with a 1e-07 margin, so a price equal to either start
	 * price is outside. False when either start price is missing.
	 */
	private boolean isBetweenStartPrices(Price price){
		
		Price startBid = getStartBidPrice();
		Price startOffer = getStartOfferPrice();
		
		if (startBid != null && startOffer != null){
			return price.getValue() > startBid.getValue() + 1e-07 && 
				   price.getValue() < startOffer.getValue() - 1e-07;
		}
		return false;
	}

	public boolean isOverPrice(Price price){
		return isNariyukiEnabled() && price != null && overPrice != null && price.compareTo(overPrice) == 0;
	}

	public boolean isUnderPrice(Price price){
		return isNariyukiEnabled() && price != null && underPrice != null && price.compareTo(underPrice) == 0;
	}

	/**
	 * Compares raw values, so any price above the upper limit, even by a fraction of a tick,
	 * counts as above it.
	 */
	public boolean isAboveUpperLimit(Price price){
		return price != null && upperLimitPrice != null && price.getValue() - upperLimitPrice.getValue() > 0.0;
	}

	public boolean isBelowLowerLimit(Price price){
		return price != null && lowerLimitPrice != null && price.getValue() - lowerLimitPrice.getValue() < 0.0;
	}

	/**
	 * Created on first use, so events fired before any listener registers go nowhere.
	 */
	private PropertyChangeSupport getPropertySupport(){
		
		if(propertySupport == null){
			propertySupport = new PropertyChangeSupport(this);
		}
		return propertySupport;
	}

	@Override
	public void addPropertyChangeListener(String prop, PropertyChangeListener l){
		
		getPropertySupport().addPropertyChangeListener(prop, l);
	}

	@Override
	public void addPropertyChangeListener(PropertyChangeListener l){
		getPropertySupport().addPropertyChangeListener(l);
	}

	@Override
	public void removePropertyChangeListener(String prop, PropertyChangeListener l){
		getPropertySupport().removePropertyChangeListener(prop, l);
	}

	@Override
	public void removePropertyChangeListener(PropertyChangeListener l){
		getPropertySupport().removePropertyChangeListener(l);
	}

	public int getBidVolume(Price price){
		
		if(price == null){ 
			return 0;
		}
		// Bid volumes were written rounding down, so the same rounding finds them: with a 0.5
		// tick, 100.4 reads the 100.0 item.
		PriceDataItem item = getPriceDataItem(price, RoundingMode2.ROUND_DOWN);
		
		return (item == null)? 0 : item.bidVolume;
	}

	/**
	 * Reads code 88 straight from the tradable, not from priceItems; 0 without a tradable or that
	 * price.
	 */
	public int getNariyukiBidVolume(){
		
		int nariyukiBidVolume = 0;
		Tradable trd = getTradable();
	
		if(trd != null){
			Price topNarriyukiPrice  = trd.getPriceByCode(88);

			if(topNarriyukiPrice != null){
				nariyukiBidVolume = topNarriyukiPrice.getVolume();
			}
		}
		return nariyukiBidVolume;
	}

	public int getOfferVolume(Price price){
		
		if (price == null){ 
			return 0;
		}
		
		// Offer volumes were written rounding up, so the lookup rounds up too.
		PriceDataItem item = getPriceDataItem(price, RoundingMode2.ROUND_UP);
		
		return (item == null)? 0 : item.offerVolume;
	}

	public int getNariyukiOfferVolume(){
		
		int nariyukiOfferVolume = 0;
		Tradable trd = getTradable();
	
		if (trd != null){
			
			Price topNarriyukiPrice  = trd.getPriceByCode(89);
			if(topNarriyukiPrice != null)
				nariyukiOfferVolume = topNarriyukiPrice.getVolume();
		}
		return nariyukiOfferVolume;
	}

	/**
	 * True while either lock is on; both start locked.
	 */
	public boolean isPriceOrLotsLocked(){
		return this.orderPriceLocked ||
				  this.lotsPriceLocked;
	}

	public boolean isOrderPriceLocked(){
	
		return orderPriceLocked;
	}

	public boolean isLotsPriceLocked(){
		return lotsPriceLocked;
	}

	public Tradable getTradable(){
		return tradable;
	}

	/**
	 * Switch for the nariyuki, reference, over and under steps; while it returns false those steps
	 * leave the model untouched.
	 */
	public boolean isNariyukiEnabled(){
		return false;
	}

	public boolean isImpliedPricesEnabled(){
		// This is a simple pass through to the order handler.
		return orderHandler.getImpliedPrices();
	}

	public boolean isAlternateFlag(){
		return alternateFlag;
	}
	
	public void setAlternateFlag(boolean alternateFlag){
		this.alternateFlag = alternateFlag;
	}

	public boolean isSecondaryFlag(){
		return secondaryFlag;
	}

	public void setSecondaryFlag(boolean secondaryFlag){
		this.secondaryFlag = secondaryFlag;
	}

	public boolean isMarkerFlag(){
		return markerFlag;
	}

	public void setMarkerFlag(boolean markerFlag){
		this.markerFlag = markerFlag;
	}

	/**
	 * Trading mode changes which sources the inside and start prices use, so the model is rebuilt
	 * at once.
	 */
	public void setTradingModeFlag(boolean tradingModeFlag){
		
		this.tradingModeFlag = tradingModeFlag;
		resetModel();
	}

	public boolean isTradingModeFlag(){
		return tradingModeFlag;
	}
	private boolean alternateFlag;
	private boolean secondaryFlag;
	private boolean markerFlag;
	private boolean tradingModeFlag;

	//volume ratios for bid and offer side
	private double bidRatio = 0;
	private double offerRatio = 0;

	/**
	 * Anchors set by the views; anchorValid tells whether the last price checked in
	 * updateAnchorValid stays on the allowed side of the anchor.
	 */
	private Price anchorBidPrice;
	private Price anchorOfferPrice;
	private boolean anchorValid = true;
		
	/**
	 * Weights each of up to 20 depth levels per side by its volume divided by its distance from
	 * the midpoint of the level-one bid and offer, then divides each side's total by their sum.
	 * Example: level-one bid 99 with 10 lots and offer 101 with 30 lots give midpoint 100, weights
	 * 10 and 30, so ratios 0.25 and 0.75. A missing level-one side gets 0 and a present one 1.
	 */
	protected void updateVolumeRatios(){
		
		if(tradable == null){ return; }
		
		try{
			Price current;
			
			Price level1BidPrice = tradable.getPrice(30, 
					isImpliedPricesEnabled());
			
			Price level1OfferPrice = tradable.getPrice(50, 
					isImpliedPricesEnabled());
	
			if (level1BidPrice == null || level1OfferPrice == null){
				bidRatio = (level1BidPrice == null)?0:1;
				offerRatio = (level1OfferPrice == null)?0:1;
				return;
			}
			
			double level1_Weighted_Offer, inverse_level1Diff;	
			double level_Diff;
			double totalLevel_Weighted_Bid, totalLeveL_Weighted_Offer;
			//calculate level1_price average from bid & offer level 1
			level1_Weighted_Offer = (level1OfferPrice.getValue()+level1BidPrice.getValue())/2; 
			totalLevel_Weighted_Bid=0;
			for (int i=0; i<20; i++){
				current = tradable.getPrice(30 + i, 
						isImpliedPricesEnabled());
				
				if (current != null){
					level_Diff = (level1_Weighted_Offer - current.getValue());
					inverse_level1Diff = 1 / level_Diff ;
					totalLevel_Weighted_Bid += current.getVolume() * 
						inverse_level1Diff;
				}
			}
			totalLeveL_Weighted_Offer =0;
			for (int i=0; i<20; i++){
				current = tradable.getPrice(50 + i, 
						isImpliedPricesEnabled());
				
				if (current != null){
					level_Diff = (current.getValue() - 
								  level1_Weighted_Offer);
					
					inverse_level1Diff = 1 / level_Diff ;
					
					totalLeveL_Weighted_Offer += inverse_level1Diff * 
												 current.getVolume();
				}
			}	
			bidRatio =  totalLevel_Weighted_Bid / 
					(totalLevel_Weighted_Bid+totalLeveL_Weighted_Offer);
			offerRatio = totalLeveL_Weighted_Offer / 
					(totalLevel_Weighted_Bid+totalLeveL_Weighted_Offer);
		}finally{ 
			// In finally, so the volume events fire on every path, including the early return.
			fireVolumeChanges();
		}
	}

	public void fireVolumeChanges(){
		
		getPropertySupport().firePropertyChange(RflrModel.BID_VOLUME_CHANGE, null, null);
		
		getPropertySupport().firePropertyChange(RflrModel.OFFER_VOLUME_CHANGE, null, null);
	}

	public double getBidRatio(){ 
		return bidRatio;
	}
	
	public double getOfferRatio(){ 
		return offerRatio;
	}
	
	/**
	 * Dispatches on source and name: the market-indicator setting resets the model when a tradable
	 * and account exist; order-handler events switch account or tradable, reload everything with
	 * forced events when implied prices are toggled, or reload on action-state updates; a contract
	 * settings change reloads digits and resets when the saved tick size moved; the tool's event
	 * switches dome control.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt){
		
		Object source = evt.getSource();
		String propName = evt.getPropertyName();
		
		GUISettings.getDisplaySettings();

		// Checked before the source, so this name is handled whichever object fired it.
		if(propName.equals("TAGMarketIndicator")){
			if (tradable != null && account != null){
				
				resetModel();
				return;
			}
			return;
		}
		
		if(source == orderHandler ){
			
			if( evt.getPropertyName().equals("selectedAccount") ){
				
				changeAccount(orderHandler.getSelectedAccount());
			}else
				if(evt.getPropertyName().equals("selectedTradable") ){
					
					changeTradable(orderHandler.getSelectedTradable());
				}else
					if(evt.getPropertyName().equals("IMPLIEDS") ){
						
						// Same steps as refreshReflector but forced, so every price and depth
						// event fires even when values match, since the implied flag changes what
						// getPrice returns.
						updateBidPrice(true);
						updateOfferPrice(true);
						updateStartBidPrice();
						updateStartOfferPrice();
						updateLastPrice();
						updateHighPrice();
						updateLowPrice();
						updateUpperLimit();
						updateLowerLimit();
						updateVolumeRatios();
						
						clearMarketFlags();
					
						refreshVolumes(30, bidLevels, BID_VOLUME_CHANGE, 
								true, RoundingMode2.ROUND_DOWN);
						refreshVolumes(50, offerLevels, OFFER_VOLUME_CHANGE, 
								true, RoundingMode2.ROUND_UP);
			
						updateMarketIndicators();
						
						this.setDomeControl(((DefaultOrderHandler)orderHandler).isDomeControlSelected());
					}else
						if(evt.getPropertyName().equals("updateActionStates") ){
							
							changeTradable(orderHandler.getSelectedTradable());
							
							resetModel();
							
							updateVolumeRatios();
						}
		}else
			if(source == GUISettings.getInstance()){
				
				if( "Contract".equals(evt.getPropertyName()) ){
					
					// Digits are read for the model's current tradable, the tick size for the
					// handler's selection.
					priceDigits = GUISettings.getContractSettings().getPriceDigits(tradable, true);
					quantityDigits = GUISettings.getContractSettings().getQuantityDigits(tradable, true);
					
					Tradable tradable = orderHandler.getSelectedTradable();
					
					if(tradable != null){
						double tickSizeValue = PriceUtils.getSavedPrice(tradable);
						
						// A 1e-11 tolerance ignores floating-point noise; resetModel refreshes
						// this.tickSizeValue before the old and new sizes are published.
						if(Math.abs(tickSizeValue - this.tickSizeValue) > 1e-11){
							
							double oldTickSize = this.tickSizeValue;
							
							resetModel();
							
							getPropertySupport().firePropertyChange(TICKSIZE, oldTickSize, this.tickSizeValue);
						}
					}
				}
			}else
				if(source == tool){
					if("ENABLE_DOM_CONTROL_PROPERTY_CHANGE".equals(evt.getPropertyName())){					
						
						this.setDomeControl(((Boolean)evt.getNewValue()).booleanValue());				
					}
				}
	}
	
	/**
	 * Rebuilds all per-price data from scratch in a fixed order: the item map is emptied first,
	 * inside prices are forced so listeners reload, order states fill the fresh items, the start
	 * prices follow the inside prices they start from, depth volumes are forced, and the
	 * start-price events fire last with null values so listeners reload even when start prices
	 * match.
	 */
	private synchronized void resetModel(){

		// Nulled so updateLastPrice treats the current last trade as new and flags its item in the
		// emptied map.
		lastPrice	= null;
		
		priceItems.clear();
		
		tickSizeValue = PriceUtils.getSavedPrice(orderHandler.getSelectedTradable());
		
		// Clear current data
		for (int i = 0; i < 20; i++){
			bidLevels[i] = null;
			offerLevels[i] = null;
		}
		
		// Update price levels and order volumes
		updateBidPrice(true);
		updateOfferPrice(true);
		updateHighPrice();
		updateLowPrice();
		updateUpperLimit();
		updateLowerLimit();
		updateOrderStates();
		updateStartBidPrice();
		updateStartOfferPrice();
		
		clearMarketFlags();
		
		refreshVolumes(30, bidLevels, 
					   BID_VOLUME_CHANGE, true, RoundingMode2.ROUND_DOWN);
		refreshVolumes(50, offerLevels, 
					   OFFER_VOLUME_CHANGE, true, RoundingMode2.ROUND_UP);
		
		updateLastPrice();
		updateMarketIndicators();
		
		getPropertySupport().firePropertyChange(START_BID_CHANGE, null, null);
		getPropertySupport().firePropertyChange(START_OFFER_CHANGE, null, null);
	}
		
	/**
	 * Gates the inside-spread order search of the start prices; false while either inside price is
	 * missing.
	 */
	public boolean isSpreadWide(){
		
		if (bidPrice != null && offerPrice != null){
			return offerPrice.compareTo(bidPrice) > 1;
		}
		
		return false;
	}

	/**
	 * Stops the timer first so no rebuild runs during teardown, then drops the listeners;
	 * priceItems becomes null, after which getPriceDataItem returns null.
	 */
	@Override
	public void dispose() {
		
		if ( null != timerService){
			timerService.shutdownNow();
			timerService = null;
		}
		
		if ( null != orderHandler){
			orderHandler.removePropertyChangeListener(this);
		}
		
		if (null != priceItems){
			priceItems.clear();
			priceItems = null;
		}
		
		GUISettings.getInstance().removeListener(this);
		tool.removePropertyChangeListener("ENABLE_DOM_CONTROL_PROPERTY_CHANGE", this);
		GUISettings.getDisplaySettings().removeListener(this);
		detachAccount(account);
	}

	@Override
	public void positionChanged() {

		// Any change to the position fires TOTAL_POSITION_CHANGE with null values so views reload
		// totals.
		propertySupport.firePropertyChange(TOTAL_POSITION_CHANGE, null, null);
	}

	/**
	 * Volume of the code 25 price, or 0 without a tradable or that price.
	 */
	public int getTotalVolume() {
		
		if (tradable != null) {
			
			Price total = tradable.getPriceByCode(25);
			
			if (total != null) {
				
				return total.getVolume();
			}
		}
		
		return 0;
	}
	
	/**
	 * Uses the bid rounding so it reads the item refreshVolumes wrote for bid rows.
	 */
	public boolean isBidPriceImplied(Price aPrice){
		
		PriceDataItem item = getPriceDataItem(aPrice,RoundingMode2.ROUND_DOWN);
	
		return (item != null)?item.isBidImplied() : false;
	}
	
	public boolean isOfferPriceImplied(Price aPrice){
		
		PriceDataItem item = getPriceDataItem(aPrice,RoundingMode2.ROUND_UP);
		return (item != null)?item.isOfferImplied() : false;
	}
	
	/**
	 * Anchors are compared by reference; setting a different one fires ANCHOR_CHANGE and marks the
	 * anchor valid again.
	 */
	public void setAnchorBidPrice(Price bidAnchor){
		
		if(bidAnchor != anchorBidPrice){
			
			Price oldAnchor = anchorBidPrice;
			anchorBidPrice = bidAnchor;
			
			propertySupport.firePropertyChange(ANCHOR_CHANGE, oldAnchor, anchorBidPrice);
			
			anchorValid = true;
		}
	}
	
	public void setAnchorOfferPrice(Price offerAnchor){
		
		if(offerAnchor != anchorOfferPrice){
			Price oldAnchor = anchorOfferPrice;
			anchorOfferPrice = offerAnchor;
			propertySupport.firePropertyChange(ANCHOR_CHANGE, oldAnchor, anchorOfferPrice);
			anchorValid = true;
		}
	}
	
	public Price getAnchorPrice(boolean bidSide){
		return (bidSide) ? anchorBidPrice : anchorOfferPrice;
	}
	
	/**
	 * 
	 * @return anchorValid
	 */
	public boolean isAnchorValid(){
		return anchorValid;
	}
	
	/**
	 * Checks a price against the side's anchor: a bid is valid while the anchor is at or below it,
	 * an offer while the anchor is at or above it. A null price makes it invalid; with no anchor
	 * on that side the flag keeps its value. Example: bid anchor 100 and price 99 turn it invalid.
	 * ANCHOR_CHANGE fires only when validity flips.
	 */
	public void updateAnchorValid(Price anchorPrice, boolean bidSide){
		
		boolean oldValid = anchorValid;
		
		if(anchorPrice == null){
			anchorValid = false;			
		}else
			if(bidSide && anchorBidPrice != null){
				anchorValid = (anchorBidPrice.compareTo(anchorPrice) <= 0);
			}else
				if(!bidSide && anchorOfferPrice != null){
					anchorValid = (anchorOfferPrice.compareTo(anchorPrice) >= 0);
				}
		
		if(anchorValid != oldValid){
			propertySupport.firePropertyChange(ANCHOR_CHANGE, null, null);
		}
	}	

	/**
	 * Changes the flag of dome control to the given parameter, initializes the model by calling
	 * this.resetModel(), and calls the PropertyChangeSupport to fire a change to any listener 
	 * attached to this class. 
	 * 
	 * @param isSelected	The new boolean flag for the dome control when the tool is trying to
	 * 						reset the model.
	 */
	public void setDomeControl(boolean isSelected){
		
		((DefaultOrderHandler)orderHandler).setDomeControlSelected(isSelected);
		
		// Needed because dome control changes how getPriceDataItem keys prices, so entries made
		// under the other mode would sit under the wrong keys.
		resetModel();
		
		getPropertySupport().firePropertyChange(RECENTER_REFLECTOR, null, null);
		
		// Rebuilds and redraws rows for the new keying; this also creates the ladder and side
		// models if they are missing.
		this.getLadderTableModel().rebuildRows();
		this.getLadderTableModel().fireTableDataChanged();
		this.getSideTableModel().rebuildRows();
		this.getSideTableModel().fireTableDataChanged();
	}
	
	public OrderHandler getOrderHandler(){
		
		return orderHandler;
	}
	
	/**
	 * Any amend mode other than LIFO splits; order errors are logged and published as a message
	 * instead of being thrown.
	 */
	public void amendOrders(int priceSelected, List<Order> orders, Component c){
		
		try {
			
			if(tool.getAmendMode() == RflrTool.AMEND_SPLIT){
				orderHandler.splitAmendOrders(orders, priceSelected, c);
			}else
				if (tool.getAmendMode() == RflrTool.AMEND_LIFO){
					orderHandler.lifoAmendOrders(orders, priceSelected, c);
				}else{
					orderHandler.splitAmendOrders(orders, priceSelected, c);
				}
		}catch (OrderException e) {
			
			reportError(e.getLocalizedMessage());
		} 
	} 
	
	
	/**
	 * Moves every active order of the summary to the new price; a null summary or price does
	 * nothing.
	 */
	public void amendOrder(OrderSummary os, Price price, Component c){
		
		try {
			if (os != null && price != null) {
				OrderAmendment amendment = new OrderAmendment(price);
				orderHandler.amendOrders(os.getActiveOrders(), amendment, c);
			}
		} catch (OrderException e) {
			reportError(e.getLocalizedMessage());
		}
	}
	
	/**
	 * Listeners get the text as the new value of NEW_MESSAGE.
	 */
	public void reportError(String s){
		
		logger.error(s);
		
		propertySupport.firePropertyChange(NEW_MESSAGE, null, s);
	}
	
	/**
	 * Keeps only the last priceDigits characters when the key is longer: key "12345" with 3 digits
	 * gives "345". Null without a tradable or price.
	 */
	public String getPriceKey(Price price){
		
		String key = null;
		
		if ( tradable != null && price != null){
			key = price.getKey();
			
			if (priceDigits > 0  && priceDigits < key.length()){
				key = key.substring(key.length() - priceDigits, key.length());
			}
		}
		return key;		
	}
	
	/**
	 * Rounds down for the bid side and up for the offer side, the same items updateOrderStates
	 * filled; null without tradable, account or price.
	 */
	public OrderSummary getOrderStateHolder2(Price p, boolean bidSide){
		
		if (tradable == null || orderHandler.getSelectedAccount() == null || p == null){
			return null;
		}
		
		RoundingMode2 rounding = RoundingMode2.ROUND_UP;
		
		if (bidSide){
			rounding = RoundingMode2.ROUND_DOWN;
		}
		
		PriceDataItem item = getPriceDataItem(p, rounding);
		
		return item.getOrderStateHolder(bidSide);
	}
	
		
	/**
	 * Keys of the second prices of stop-limit orders passed to addStopLimitPrice; emptied by
	 * clearStopLimitPrices.
	 */
	private HashSet<String> stopLimitKeys = 
		new HashSet<String>();
	
	/**
	 * Returns whether the price is in the stop limit set for the given side.
	 * 
	 */
	boolean isPriceInLimitSet(Price price, boolean isBuying) {
	
		// The other side gets false whatever keys are stored.
		if(isBuying != this.offerSideFlag) 
			return false;
		else
		 return stopLimitKeys.contains(price.getKey());
	}
	

	/**
	 * Records the side shared by all stored keys, adds placeholder order rows, then stores the
	 * second price's key.
	 */
	public void addStopLimitPrice(Order order, boolean isBook) {
		
		this.offerSideFlag = isBook;
		Price stopLimit = order.getStrategy().getPrice2();
		
		updateEmptyOrderStates(order);
		
		if (stopLimit != null)
			stopLimitKeys.add(stopLimit.getKey());
			
	}
	/**
	 * For a stop-limit order with a second price, scans the position's orders; when one sits at
	 * the order's first price key and that key differs from the second's, it creates an empty buy
	 * summary on the round-down item or an empty sell summary on the round-up item of the second
	 * price, unless one already exists.
	 */
	private void updateEmptyOrderStates(Order order){
		
		Price price2 = order.getStrategy().getPrice2(); 
		Price price = order.getStrategy().getPrice();
		
		if (price2 == null)
			return;
		
		if (tradable == null || account == null) 
			return;
		
		Position pos = 	tradable.getPosition(account);		
		
		if(pos == null) {			
			return;
		}
		
		Iterator<OrderView> it = pos.orderIterator();
		
		PriceDataItem itemB = getPriceDataItem(price2, RoundingMode2.ROUND_DOWN);
		PriceDataItem itemO = getPriceDataItem(price2, RoundingMode2.ROUND_UP);
		
		while(it.hasNext()){
			
			String whichPriceLevel = it.next().getPrice().getKey(); 
			
			if (price.getKey().equals(whichPriceLevel) && 
				!whichPriceLevel.equals(price2.getKey())){
				
				if(itemB.bidOrderHolder == null 
						&& Order.BUY_ORDER == (order.getSide().getCode()))
					itemB.updateEmptyOrderState(price2, true);
				
				if(itemO.offerOrderHolder == null 
						&&Order.SELL_ORDER == (order.getSide().getCode())) 
					itemO.updateEmptyOrderState(price2, false);
			}
		}
	}
	
	public void clearStopLimitPrices() {
	
		stopLimitKeys.clear();

		// Listeners reload the limit markers; null values make the event fire every time.
		propertySupport.firePropertyChange(LIMIT_ON_STOP_LIMIT_CHANGE, null, null);	
	}

	/**
	 * Both models must already exist; this does not create them.
	 */
	public void resumeTableModels(){
		sideTableModel.resume();
		ladderTableModel.resume();
	}
	public void pauseTableModels(){
		sideTableModel.pause();
		ladderTableModel.pause();
	}

	/**
	 * Fires only on a real change, passing the previous and new flag.
	 */
	public void setOrderPriceLocked(boolean orderPriceLock){
	
		if(this.orderPriceLocked != orderPriceLock){
			this.orderPriceLocked = orderPriceLock;

			propertySupport.firePropertyChange(ORDERPRICE_LOCK, 
					!this.orderPriceLocked, this.orderPriceLocked);
		}
	}
	
	public boolean isPriceLockEnabled(){
		return orderPriceLocked;
	}

	public boolean isBidOrderStateLocked(){
	
		return bidOrderStateLocked;
	}
	
	/**
	 * Ignored while the order price is unlocked, and fires only when the value changes.
	 */
	public void setBidOrderStateLocked(boolean set){
		
		if (orderPriceLocked && set != this.bidOrderStateLocked){
			
			this.bidOrderStateLocked = set;
			propertySupport.firePropertyChange(BID_ORDER_STATE_LOCK, !set, set);
		}
	}
	
	public void setLotsPriceLocked(boolean lotsPriceLock){
	
		if(this.lotsPriceLocked != lotsPriceLock){
			this.lotsPriceLocked = lotsPriceLock;
			
			propertySupport.firePropertyChange(LOTSPRICE_LOCK, 
					!this.lotsPriceLocked, this.lotsPriceLocked);
		}
	}
	
	public boolean isLotsPriceLockedFlag(){
	
		return lotsPriceLocked;
	}

	public boolean isOfferOrderStateLocked(){
	
		return offerOrderStateLocked;
	}
	
	public ProtectionSettings getViewState(){
		return viewState;
	}
	
	private ProtectionSettings viewState = new ProtectionSettings();
	public void setOfferOrderStateLocked(boolean set)
	{
	
		// Same rule as setBidOrderStateLocked for the offer side.
		if (orderPriceLocked && set != this.offerOrderStateLocked){
			
			this.offerOrderStateLocked = set;
			propertySupport.firePropertyChange(OFFER_ORDER_STATE_LOCK, !set, set);
		}
	}
	
	@Override
	public void positionChanged(PositionEvent e) {
	
		// Any position event reloads order states into the current items.
		updateOrderStates();
	}

	public static final String TICKSIZE = "tickSize";
	private static final long TIMER_INTERVAL = 200;
	private ScheduledExecutorService timerService;   
	/**
	 * Written by price events on listener threads and read by the timer thread, hence volatile.
	 */
	private volatile boolean pendingUpdate = false;
	   /** Refreshes the data at an interval rate of 200ms.*/	
	private class UpdateReflectorTimer implements Runnable{
		
		/**
		 * Runs on the scheduler thread every TIMER_INTERVAL (200 ms). The model rebuild happens
		 * here, off the Swing thread, and the table refresh and DOM control rebuild are handed to
		 * the event thread.
		 */
		@Override
		public void run(){
			if(pendingUpdate){
				// Cleared before rebuilding, so a price event arriving during the rebuild triggers
				// another one on the next tick.
				pendingUpdate = false;
				synchronized (RflrModel.this){
					refreshReflector();
				}
			}
			
			// The table refresh is queued on every tick, even without a price change.
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					if(sideTableModel != null)
						sideTableModel.refresh();
							
					if(ladderTableModel != null)
						ladderTableModel.refresh();	

					if(depthTableModel != null)
						depthTableModel.refresh();
				}
			});	
		}
	}
	
	/**
	 * Menu action that toggles the inside-market style between popups and side panel; its icon
	 * shows a tick while the side panel is chosen.
	 */
	private class InsideMarketStyleAction extends BasicAction{
		
		InsideMarketStyleAction(){
			
			putValue("Name", bundle.getString("InsideMarketStyleAction"));
			adjust();
		}

		public void adjust(){
			if(marketStyle == InsideMarketStyle.IN_SIDE_PANEL)
				putValue("SmallIcon", SELECTED_ICON);
			else
				putValue("SmallIcon", NOT_SELECTED_ICON);
		}

		@Override
		public void actionPerformed(ActionEvent e){
			
			// Any style other than these two is left as it is.
			if(marketStyle == InsideMarketStyle.IN_POPUPS){
				setInsideMarketStyle(InsideMarketStyle.IN_SIDE_PANEL);
			}else
				if(marketStyle == InsideMarketStyle.IN_SIDE_PANEL){
					setInsideMarketStyle(InsideMarketStyle.IN_POPUPS);
				}
		}
	}
	
	/**
	 * @return		the inside market style of the reflector.
	 */
	public InsideMarketStyle getInsideMarketStyle(){
	
		return marketStyle;
	}
	
	/**
	 * 
	 * Changes what the inside style will be for this reflector.
	 * 
	 * @param		style		the new style.
	 */
	public void setInsideMarketStyle(InsideMarketStyle style){
		
		// Updates the action's icon only if the action has been created, then fires
		// insidemarketstyle with the old and new style.
		if(marketStyle != style){
			InsideMarketStyle oldStyle = marketStyle;
			marketStyle = style;
			
			if(insideMarketStyleAction != null)
				insideMarketStyleAction.adjust();
			getPropertySupport().firePropertyChange("insidemarketstyle", oldStyle, style);
		}
	}
	
	public BasicAction getInsideMarketStyleAction(){
		
		if(insideMarketStyleAction == null)
			insideMarketStyleAction = new InsideMarketStyleAction();
		
		return insideMarketStyleAction;
	}

	/**
	 * True while edits of prices or lots in the ladder are tracked (price or lots locked).
	 */
	public boolean isEditing(){
		return isPriceOrLotsLocked();
	}

	public boolean isAtOverPrice(Price price){
		return isOverPrice(price);
	}

	public boolean isAtUnderPrice(Price price){
		return isUnderPrice(price);
	}

	public boolean isPriceMoving(Price price){
		return isPriceMovementIndicator(price);
	}

	public void setPriceMoving(Price price, boolean moving){
		setPriceMovementIndicator(price, moving);
	}

	/**
	 * Buying needs a complete order context (tradable, account, lots) and an account that may
	 * trade; the same holds for selling.
	 */
	public boolean canBuy(){
		return tradable != null && orderHandler.hasValidOrderContext() && account != null && account.canTrade();
	}

	public boolean canSell(){
		// Selling passes exactly the checks that buying does.
		return canBuy();
	}

	/**
	 * An order can go at a price inside the price limits, on a side that can be traded.
	 */
	public boolean canPlaceOrder(Price price, boolean buy){
		return (buy ? canBuy() : canSell()) && price != null && !isAboveUpperLimit(price) && !isBelowLowerLimit(price);
	}

	/**
	 * The price column cell of a ladder row: the state of the price (looked up with the rounding,
	 * RoundingMode2 or PriceRounding, or none) and the nariyuki flags. A row without a price gets
	 * a blank cell.
	 */
	public PriceCell getPriceRow(Price price, Enum<?> rounding){
		// PriceRounding values map to the matching RoundingMode2; anything else leaves null, which
		// getPriceCellState passes on to the lookup.
		RoundingMode2 mode = null;
		if (rounding instanceof RoundingMode2)
			mode = (RoundingMode2) rounding;
		else if (rounding == com.peltalor.api.PriceRounding.ROUND_UP)
			mode = RoundingMode2.ROUND_UP;
		else if (rounding == com.peltalor.api.PriceRounding.ROUND_DOWN)
			mode = RoundingMode2.ROUND_DOWN;
		PriceCellState state = price == null ? null : getPriceCellState(price, mode);
		// A blank cell is built only for a null price or when no item can be had.
		PriceCell cell = state != null ? new PriceCell(state)
				: new PriceCell(price, false, false, false, false, false, false, false, false, 0, false, false, false, false, false, false);
		// The bid flag carries the over-price test and the offer flag the under-price test; both
		// read false while nariyuki is disabled.
		cell.setBidFlag(isAtOverPrice(price));
		cell.setOfferFlag(isAtUnderPrice(price));
		return cell;
	}

}
