/*
 * Message used both to request order ids and to return them. The two public constructors pick the
 * role, and count always matches the list in an answer.
 */
package com.peltalor.stas;

import java.util.ArrayList;
import java.util.List;

/**
 * Order ids the host hands a client in advance. A client asks with the count it wants; the
 * host answers with the ids.
 */
public class StasPreAllocatedOrderIDs extends StasMessage {

    public static final StasMessageHandler<StasPreAllocatedOrderIDs> MESSAGE_HANDLER = new StasMessageHandler<StasPreAllocatedOrderIDs>(StasPreAllocatedOrderIDs.class);

    private int count;
    private List<String> orderIds;

    private StasPreAllocatedOrderIDs() {
    }

    /** A request for the given number of ids. */
    public StasPreAllocatedOrderIDs(int count) {
        this.count = count;
        // A request starts with an empty list, so getOrderIds on a request never returns null.
        this.orderIds = new ArrayList<String>();
    }

    /** An answer carrying the ids. */
    public StasPreAllocatedOrderIDs(List<String> orderIds) {
        // count follows the list: an answer holding three ids has count 3, whatever was asked for.
        // orderIds must not be null.
        this.count = orderIds.size();
        // The list is copied, so later changes to the caller's list do not alter the answer.
        // getOrderIds returns this copy, which remains changeable.
        this.orderIds = new ArrayList<String>(orderIds);
    }

    public int getCount() {
        return count;
    }

    public List<String> getOrderIds() {
        return orderIds;
    }
}
