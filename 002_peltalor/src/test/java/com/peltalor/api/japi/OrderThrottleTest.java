/*
 * Checks the order throttle of a JExchange. After setThrottleLimit(n), n checks or recorded
 * requests fit in one second and the next check reports the limit. Requests recorded through
 * getThrottle() and getOrderThrottle() add to one shared count. An exchange built from a
 * StasExchange with no limit set never throttles, and neither does one whose limit is set back to
 * 0.
 */
package com.peltalor.api.japi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.peltalor.api.Exchange;
import com.peltalor.api.OrderThrottle;
import com.peltalor.stas.StasExchange;

import org.junit.Test;

public class OrderThrottleTest {

    @Test
    public void exchangeThrottleAllowsTheLimitPerSecond() {
        JExchange exchange = new JExchange("XCME", "XCME", Exchange.ExchangeBehaviour.CME);
        exchange.setThrottleLimit(3);
        OrderThrottle throttle = exchange.getOrderThrottle();
        // every check counts as an attempt: the fourth within the second is refused
        assertFalse(throttle.isLimitReached());
        assertFalse(throttle.isLimitReached());
        assertFalse(throttle.isLimitReached());
        // With a limit of 3, the three checks above used up the second, so this fourth check
        // reports the limit reached.
        assertTrue(throttle.isLimitReached());
    }

    @Test
    public void recordedRequestsCountAgainstTheLimit() {
        JExchange exchange = new JExchange("XLME", "XLME", Exchange.ExchangeBehaviour.LME);
        exchange.setThrottleLimit(2);
        // cancels and deactivations are recorded without a check
        exchange.getThrottle().registerRequest();
        exchange.getOrderThrottle().recordOrder();
        // One request on each of the two throttle views makes 2, equal to the limit, so the limit
        // is reached without any check being refused.
        assertTrue(exchange.getThrottle().isLimitReached());
    }

    @Test
    public void noLimitNeverThrottles() {
        StasExchange host = new StasExchange();
        host.setName("ICE");
        host.setBehaviourCode("L");
        JExchange exchange = new JExchange(host);
        assertEquals(Exchange.ExchangeBehaviour.LME, exchange.getExchangeBehaviour());
        for (int i = 0; i < 100; i++) {
            assertFalse(exchange.getOrderThrottle().isLimitReached());
        }
        // a limit of 0 lifts a throttle that was set
        exchange.setThrottleLimit(1);
        exchange.getOrderThrottle().recordOrder();
        exchange.setThrottleLimit(0);
        assertFalse(exchange.getOrderThrottle().isLimitReached());
    }
}
