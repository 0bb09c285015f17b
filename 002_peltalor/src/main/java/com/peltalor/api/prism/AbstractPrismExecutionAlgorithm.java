package com.peltalor.api.prism;

import com.peltalor.api.OrderException;
import com.peltalor.api.PrismConstants;
import com.peltalor.api.PrismStrategyLeg;
import com.peltalor.api.Session;
import com.peltalor.api.Price;
import com.peltalor.api.PrismView;
import com.peltalor.api.LegOrder;
import com.peltalor.api.Side;
import com.peltalor.api.prism.PrismPriceHolder.PriceItem;
import com.peltalor.api.prism.log.OrderLog;
import com.peltalor.util.Disposable;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Algorithm for managing the placing and amendment of orders. Use
 * subclasses of this to implement different patterns of child orders placed and different ways of updating orders
 * 
 */
public abstract class AbstractPrismExecutionAlgorithm implements PrismAlgorithm {

    protected ClientPrismStrategy strategy;

    protected Session session;

    protected PrismOrder prismOrder;

    private boolean active = true;

    private HotzoneListener hotzoneListener;



    /**This holds the prism order that allows access to all the views
     * on this prism order.
     * @param prismOrder
     */
    public AbstractPrismExecutionAlgorithm(Session session, PrismOrder prismOrder)
    {
        this.session = session;
        this.prismOrder = prismOrder;
        this.strategy = prismOrder.getTradable();
        // The hotzone listener is attached here and only detached by dispose.
        this.hotzoneListener = new HotzoneListener(prismOrder.getHotzoneSource());
    }

    public void dispose()
    {
        hotzoneListener.dispose();
    }


    public void stop()
    {
        active = false;
        prismOrder.getAlgorithms().register(this);
    }

    public boolean isActive()
    {
        // true once stop() has been called
        return !active;
    }

    /**This computes the price for a particular virtual order from the
     * order price and the prices of its legs.
     * @param view the view.
     * @param legPriceModels
     * @return the proposed price for this virtual order, or null if a leg has no usable price.
     */
    public PrismPriceHolder.PriceItem computePriceItem(PrismVirtualOrder view, PrismPriceHolder[] legPriceModels)
    {
        PrismStrategyLeg leadLeg = view.getLeadLeg();
        // A sell lead leg negates the order price, which is then divided by the lead price ratio.
        // For example, price 10 on a sell lead leg with ratio 2 gives -5.
        double orderPrice = getOrderPrice() * (leadLeg.getBuySell() == Side.SELL ? -1 : 1);
        double price = orderPrice / leadLeg.getPriceRatio();
        OrderState leadOrder = view.getLeadOrder();
        // Target volume starts at volume ratio times order lots. Once a lead order exists, its
        // filled lots replace that. Each leg then caps it at leg volume times the lead volume
        // ratio. For example, leg volume 3 with lead ratio 2 caps it at 6.
        int targetVol = leadLeg.getVolumeRatio() * prismOrder.getOrder().getLots();
        if (leadOrder != null) {
            targetVol = leadOrder.getFilledLots();
        }
        for (LegOrder legWindow : view.getLegOrders()) {
            ShadowLeg shadowLeg = (ShadowLeg)legWindow;
            PrismStrategyLeg leg = shadowLeg.getStrategyLeg();
            Side legSide = prismOrder.getSide();
            Side adjustedLegBuySell = leg.getBuySell();
            if (legSide == Side.SELL) {
                // if the trade is a sell then we need to reverse the buy/sell of the legs.
                adjustedLegBuySell = adjustedLegBuySell.opposite();
            }
            PriceItem priceItem = computeLegPriceItem(view, legPriceModels[leg.getLegNumber()], adjustedLegBuySell, leg);
            // One leg with no price item or zero volume leaves the whole virtual order unpriced,
            // and updateOrder then amends the lead order to zero lots.
            if (priceItem == null || priceItem.volume == 0) {
                return null;
            }
            // legs on the same side as the lead leg reduce the price, the others raise it.
            price -= (leg.getBuySell() == leadLeg.getBuySell() ? 1 : -1) * (leg.getPriceRatio() * priceItem.price)
                / leadLeg.getPriceRatio();
            // Each leg moves the price by its price ratio times its price over the lead ratio. For
            // example, a same-side leg at 3 with ratio 1 and lead ratio 2 lowers the price by 1.5.
            int legVol = priceItem.volume * leadLeg.getVolumeRatio();
            if (legVol < targetVol)
                targetVol = legVol;
        }
        PriceItem priceItem = new PriceItem(targetVol, price);
        return priceItem;
    }

    private double getOrderPrice()
    {
        return prismOrder.getOrder().getPrice().getValue();
    }

    /**Updates the lead order of the virtual order to the computed price and volume,
     * or to zero lots if it should not be working.
     * @param window the virtual order that the price change was received for
     * @return false if there is no lead order or it has already completed, otherwise the result of applying the update
     * @throws OrderException 
     */
    public boolean updateOrder(PrismVirtualOrder window) throws OrderException
    {

	    // an amendable template with an enabled hotzone keeps the lead order at zero lots
	    boolean basePositionMode = prismOrder.getTemplate().isAmendable() && !prismOrder.getHotzoneSource().isDisabled();

        OrderState leadOrderState = window.getLeadOrder();
        if (leadOrderState == null) {
            return false;
        }
        // A completed lead order returns before any price is computed, so it is never amended.
        if (leadOrderState.getOrder().isCompleted()) {
            // order has completed so we are done
            return false;
        }
        PrismStrategyLeg leadLeg = window.getLeadLeg();
        PriceItem priceItem = computePriceItem(window, prismOrder.getPriceHolders());
        // Going to zero lots keeps the lead order's existing price.
        if (!active || priceItem == null || basePositionMode) {
            // here we amend the order down to zero lots.
            return leadOrderState.apply(0, leadOrderState.getOrder().getPrice());
        }
        else {
            // The computed price is snapped through the lead tradable's price model using the
            // view's rounding.
            Price limitPrice = leadLeg.getTradable().getPriceModel().adjust(priceItem.price, window.getRounding(leadLeg));
            return leadOrderState.apply(priceItem.volume, limitPrice);
        }
    }


    /**Create a log in the order log for this prism order.
     * @param type
     * @param message
     */
    private void logEvent(String type, String message)
    {
        OrderLog.record(prismOrder.getOrder().getPATSId(), type, message);
    }

    /**Works out how much volume should be deployed on the market for a leg.
     * @param initialLimit all the way from 0 to the default limit describing how much is deployable at the moment
     * @param leg the leg that we work out the limit for
     * @param legVol the volume currently at that leg
     * @return the volume to deploy, never more than the order size.
     */
    protected int computeVolume(int initialLimit, PrismStrategyLeg leg, int legVol)
    {
        int orderSize = prismOrder.getOrder().getLots();
        // With no volume on the leg and a positive limit, the whole order is deployed, which also
        // avoids dividing by zero.
        if (legVol == 0 && initialLimit > 0)
            return orderSize;
        // For example, a limit of 10, volume ratio 2 and leg volume 2 give 2.5. This is rounded by
        // the leg's preference and capped at the order size.
        double baseVolume = ((double)initialLimit / (leg.getVolumeRatio() * legVol));
        int finalVol = Math.min(orderSize, getRoundingMode(leg).round(baseVolume));
        return finalVol;
    }

    /**Gets the rounding mode currently in use.
     * @param leg the leg that is being used.
     * @return the current volume rounding mode.
     */
    protected PrismConstants.VolumeRounding getRoundingMode(PrismStrategyLeg leg)
    {
        return leg.getRoundingPreference();
    }

    /**Observe changes in the distance between lead leg and the hotzone;
     * that way we know that we should recalculate orders.
     * 
     */
    private class HotzoneListener implements Disposable, PropertyChangeListener
    {
        private HotzoneSource distance;

        /**Basic constructor.
         * @param distance
         */
        public HotzoneListener(HotzoneSource distance)
        {
            this.distance = distance;
            // Reacts only to changes of the "HZ" property.
            distance.addPropertyChangeListener("HZ", this);
        }

        /**When the distance between the market and the hotzone changes,
         * then recompute orders.
         * @param evt
         */
        public void propertyChange(PropertyChangeEvent evt)
        {
            // now iterate through re-computing the price
            for (PrismView viewWindow : prismOrder.getViews()) {
                // If one view fails, it is logged and the remaining views are still updated.
                try {
                    updateOrder((PrismVirtualOrder)viewWindow);
                }
                catch (OrderException e) {
                    logEvent("Error     ", "Could not handle change in zone");
                    e.printStackTrace();
                }
            }
        }

        /** 
         * @see com.peltalor.util.Disposable#dispose()
         */
        public void dispose()
        {
            distance.removePropertyChangeListener(this);
        }

    }
}
