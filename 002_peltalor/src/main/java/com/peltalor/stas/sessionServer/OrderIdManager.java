/*
 * Answers id requests with batches drawn from one atomic counter seeded from the clock; only
 * requests get a reply, and messages that already carry ids do not.
 */
package com.peltalor.stas.sessionServer;

import com.peltalor.stas.StasConnection;
import com.peltalor.stas.StasMessageListener;
import com.peltalor.stas.StasPreAllocatedOrderIDs;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Hands out order ids in advance: a client asks with a {@link StasPreAllocatedOrderIDs} giving the
 * count it wants and gets back that many ids no other client of this hub gets. Ids count up from the
 * time the hub started, so they do not repeat those of an earlier run.
 */
public class OrderIdManager implements StasMessageListener<StasPreAllocatedOrderIDs> {

    /**
     * Seeded with the start time in milliseconds; if that is N, a first request for 3 ids gets N,
     * N+1 and N+2.
     */
    private final AtomicLong nextId = new AtomicLong(System.currentTimeMillis());

    public OrderIdManager() {
        StasPreAllocatedOrderIDs.MESSAGE_HANDLER.addListener(this);
    }

    public List<String> allocate(int count) {
        List<String> ids = new ArrayList<String>(count);
        for (int i = 0; i < count; i++) {
            // getAndIncrement hands each value out only once, even when several threads serve
            // requests at the same time.
            ids.add(String.valueOf(nextId.getAndIncrement()));
        }
        return ids;
    }

    public void newObject(StasPreAllocatedOrderIDs request, StasConnection c) {
        // A zero or negative count, or a message that already holds ids, gets no reply.
        if (request.getCount() > 0 && (request.getOrderIds() == null || request.getOrderIds().isEmpty())) {
            c.send(new StasPreAllocatedOrderIDs(allocate(request.getCount())));
        }
    }
}
