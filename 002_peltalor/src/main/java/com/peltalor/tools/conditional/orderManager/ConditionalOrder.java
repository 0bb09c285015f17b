/*
 * Keeps the state of a conditional order as a list of OrderSnapshot entries, newest at index 0.
 * getStrategy reads the top entry, and each change of state, lots or id pushes a modified copy and
 * fires property changes. Subclasses supply start, amend, cancel, the description and
 * getSequences, whose values feed a running maximum stamped on each new snapshot. Children built
 * through createChild get this order as parent before they start, and orders passed to
 * addChildOrder have every fill added to their price model copied into subOrders until they
 * complete. Expiry status can change until it reaches PURGED, and EXPIRED makes the session expire
 * the order.
 */
package com.peltalor.tools.conditional.orderManager;

import com.peltalor.api.ExpiryStatus;
import com.peltalor.api.OrderException;
import com.peltalor.api.OrderManager;
import com.peltalor.api.Fill;
import com.peltalor.api.Tradable;
import com.peltalor.api.Order;
import com.peltalor.api.OrderAmendment;
import com.peltalor.api.OrderData;
import com.peltalor.api.OrderSpecification;
import com.peltalor.api.OrderType;
import com.peltalor.api.common.ExpiryDelegate;
import com.peltalor.api.Side;
import com.peltalor.generalgui.ui.context.SessionContext;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Date;

import javax.swing.DefaultListModel;
import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * Base class with common order handling for conditional order types.
 * Maintains the internal elements and implements various API methods for use of the order displays.
 * Listens to child orders and collects their fills.
 */
public abstract class ConditionalOrder implements Order, ExpiryDelegate {

    public enum ActionState{
        NOT_PENDING, QUEUED, SENT
    }

    /**
     * Snapshot history, newest first. The constructor adds the first entry and nothing in this
     * class removes one, so getStrategy can read index 0 without a check; displays see this list
     * as the fill model.
     */
    private DefaultListModel orders = new DefaultListModel();
    /**
     * Fills copied in from child orders by ChildFillListener; displays see this list as the price
     * model.
     */
    protected DefaultListModel subOrders = new DefaultListModel();
    protected OrderManager orderManager;
    protected OrderSpecification spec;
    private ChildFillListener childFillListener = new ChildFillListener();
    /**
     * Set by the first addSnapshot whose snapshot has a time, not by the constructor, so
     * getCreatedTime returns null until a change has been recorded.
     */
    private Date entryTime = null;
    private ExpiryStatus expiryStatus = ExpiryStatus.VALID;

    public Zombie zombie;
    /**
     * Highest sequence seen so far; starts at -1 and only rises.
     */
    protected long lastSequence = -1;
    protected ConditionalOrderManager conditionalManager;
    private Order parentOrder;
    private PropertyChangeSupport propertyChangeSupport;

     /**
      * Raises lastSequence to the largest of itself and the given values, e.g. -1 with {3, 7}
      * gives 7, and a later {2} leaves 7; an empty array changes nothing.
      */
     private void updateLastSequence(long[] sequences) {
        long max = lastSequence;
        for (long s : sequences) {
            if (s > max)
                max = s;
        }
        lastSequence = max;
    }

    protected abstract long[] getSequences();

    public ConditionalOrder(OrderSpecification spec, String id, ConditionalOrderManager manager, int amendability) {

        this.spec = spec;
        this.orders.addElement(new OrderSnapshot(spec, id, amendability));
        // The order manager is taken from the current session, so a session must exist when an
        // order is built.
        orderManager = SessionContext.getInstance().getSession().getOrderManager();
        conditionalManager = manager;
    }

    protected void addSnapshot(OrderSnapshot snap) {
        // Read before the insert so that the event's old value is the previous top snapshot, not
        // the new one.
        OrderData prev = getStrategy();
        // Insert snapshot at the top of the list.
        orders.add(0, snap);
        if (entryTime == null && snap.getTime() != null) {
            entryTime = snap.getTime();
        }
        getPropertyChangeSupport().firePropertyChange("orderInfo", (Object) prev, snap);
    }


    /* ---------
    // Order API
    // ---------*/

    public abstract void start() throws OrderException;

    public abstract void amend(OrderAmendment orderAmend) throws OrderException;

    /**
     * Cancels the order. An order that can't be cancelled should throw an exception.
     */
    public abstract void cancel() throws OrderException;

    /**
     * @return a short textual description of the order.
     */
    public abstract String getDescription();

    @Override
    public OrderType getType() {
        return spec.getOrderType();
    }

    @Override
    public Tradable getTradable() {
        return spec.getTradable();
    }

   @Override
   public Order getParentOrder() {
        return parentOrder;
    }

    @Override
    public boolean isAmendable() {
        return false;
    }

    @Override
    public boolean isCancellable() {
        return true;
    }

    @Override
    public boolean isComplete() {
        return false;
    }

    @Override
    public OrderData getStrategy() {
        return (OrderData)orders.getElementAt(0);
    }

    @Override
    public Side getSide() {
        return spec.getSide();
    }

    @Override
    public ListModel getFillModel() {
        return orders;
    }

    @Override
    public ListModel getPriceModel() {
        return subOrders;
    }

    /**
     * Updates the state, lots and filled lots on a copy of the current
     * snapshot (which is top of list) and adds that copy as the new snapshot.
     */
    protected void updateState(int newState, int moreRemainingLots, int moreCumulativeFilledLots) {
        // Lots and filled lots are stored as given, replacing the old values, and only when the
        // state differs; a call with the same state drops the lot values and fires nothing.
        int currentState = getStrategy().getOrderState();
        if (currentState != newState) {
            // The sequence is refreshed before copying so the new snapshot gets the latest value;
            // if the copied snapshot already holds a higher one, setSequence keeps it.
            updateLastSequence(getSequences());
            OrderSnapshot s = ((OrderSnapshot) getStrategy()).copy();
            s.setOrderState(newState);
            s.setLots(moreRemainingLots);
            s.setFilledLots(moreCumulativeFilledLots);
            s.setSequence(lastSequence);
            addSnapshot(s);
            // The orderInfo event from addSnapshot has already fired; this state event follows,
            // and listeners reading getStrategy see the new top snapshot.
            getPropertyChangeSupport().firePropertyChange("state", currentState, newState);
        }
    }

    /**
     * Same as updateState but keeps the copied lots and filled lots.
     */
    protected void setState(int newState) {
        int currentState = getStrategy().getOrderState();
        if (currentState != newState) {
            updateLastSequence(getSequences());
            OrderSnapshot s = ((OrderSnapshot) getStrategy()).copy();
            s.setOrderState(newState);
            s.setSequence(lastSequence);
            addSnapshot(s);
            getPropertyChangeSupport().firePropertyChange("state", currentState, newState);
        }
    }

    /**
     * Compares against the top snapshot's id and pushes a copy with the new id only when they
     * differ, then fires patsID.
     */
    protected void setPatsId(String newID) {
        String currentID = getStrategy().getPATSId();
        if (!currentID.equals((Object)newID)) {
            updateLastSequence(getSequences());
            OrderSnapshot s = ((OrderSnapshot) getStrategy()).copy();
            s.setPatsId(newID);
            s.setSequence(lastSequence);
            addSnapshot(s);
            getPropertyChangeSupport().firePropertyChange("patsID", currentID, newID);
        }
    }

    /**
     * Live means QUEUED or SENT; a null order counts as not live.
     */
    protected boolean isLive(Order order) {
        if (order == null) {
            return false;
        }
        else return order.getStrategy().getOrderState() == OrderData.SENT_STATE || order.getStrategy().getOrderState() == OrderData.QUEUED_STATE;
    }


    /* ---------------------
    // PropertyChange things
    // ---------------------*/

    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener){
        getPropertyChangeSupport().addPropertyChangeListener(listener);
    }

    @Override
    public void addPropertyChangeListener(String propName, PropertyChangeListener listener){
        getPropertyChangeSupport().addPropertyChangeListener(propName, listener);
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener listener){
        getPropertyChangeSupport().removePropertyChangeListener(listener);
    }

    @Override
    public void removePropertyChangeListener(String propName, PropertyChangeListener listener){
        getPropertyChangeSupport().removePropertyChangeListener(propName, listener);
    }

    /**
     * Created on first use, with this order as the event source.
     */
    protected PropertyChangeSupport getPropertyChangeSupport(){
        if(propertyChangeSupport == null){
            propertyChangeSupport = new PropertyChangeSupport(this);
        }
        return propertyChangeSupport;
    }


    /* ----------------------
    // Child order management
    // ----------------------*/

    /**
     * Creates and starts a child order, with this order as its parent.
     */
    public ConditionalOrder createChild(OrderSpecification childSpec) throws OrderException {
        // The child spec's order type must be a ConditionalOrderType or the cast fails. The parent
        // is set before start so the child's start can reach getParentOrder; an exception from
        // start propagates and the child is not returned.
        ConditionalOrder child = ((ConditionalOrderType) childSpec.getOrderType()).createOrder(childSpec, conditionalManager);
        child.parentOrder = this;
        child.start();
        return child;
    }


    /**
     * Start listening to changes in an added child order - fills and state changes.
     */
    protected void addChildOrder(Order child) {

        childFillListener.listenToOrder(child);
    }


    /* ---------------
    // Expiry handling
    // --------------- */

    @Override
    public Date getCreatedTime() {
        return entryTime;
    }

    @Override
    public ExpiryStatus getExpiryStatus() {
        return expiryStatus;
    }

    @Override
    public void setExpiryStatus(ExpiryStatus expStatus) {

        // Null or unchanged status is ignored, and once the status is PURGED no further change is
        // accepted.
        if (expStatus!=null && expStatus != expiryStatus && expiryStatus != ExpiryStatus.PURGED){

            // remember the old status for the change event
            ExpiryStatus oldStatus = expiryStatus;
            expiryStatus = expStatus;

            // if expired then action to remove from Order table
            if (expStatus == ExpiryStatus.EXPIRED){
                // The session is told to expire the order before the ExpiryStatus event fires.
                SessionContext.getInstance().getSession().expireOrder(this);
            }

            getPropertyChangeSupport().firePropertyChange("ExpiryStatus", oldStatus, expiryStatus);
        }
    }

    @Override
    public void setZombie(Zombie zombie) {
       this.zombie = zombie;
    }

    @Override
    public void removeExpired() {
       orderManager.removeExpiredOrder(this);
    }

    @Override
    public String toString() {
        OrderData os = getStrategy();
        // Shows the PATS id of the latest snapshot.
        return os != null ? os.getPATSId() : "Conditional Order - No order info";
    }
    
    @Override
    public char getStateCode() {
    	// Conditional orders report no state code, so the null character is returned.
    	return '\0';
    }

	/**
	 * Copies fills from child orders into subOrders and stops listening to a child once its state
	 * is completed.
	 */
	private class ChildFillListener implements PropertyChangeListener, ListDataListener {

    @Override
    public void intervalAdded(ListDataEvent e) {

        ListModel src = (ListModel) e.getSource();
        // The event's index range is inclusive at both ends, and each added element is cast to
        // Fill.
        for (int i = e.getIndex0(); i <= e.getIndex1(); i++) {
            Fill fill = (Fill) src.getElementAt(i);
            subOrders.addElement(fill);
        }
    }

    @Override
    public void intervalRemoved(ListDataEvent e) {
    }

    @Override
    public void contentsChanged(ListDataEvent e) {
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        Order src = (Order) event.getSource();
        // Only state events reach here. Once the child is completed, both listeners are removed,
        // so a finished child no longer feeds fills.
        if (src.getStrategy().isCompleted()) {
            src.removePropertyChangeListener(this);
            src.getPriceModel().removeListDataListener(this);
        }
    }

        public void listenToOrder(Order childOrder) {

        // A child that is already completed is never listened to. For others, only fills added
        // after this call are copied, not the ones already present.
        if (!childOrder.getStrategy().isCompleted()) {
            childOrder.getPriceModel().addListDataListener(this);
            childOrder.addPropertyChangeListener("state", this);
            }
        }
    }
}
