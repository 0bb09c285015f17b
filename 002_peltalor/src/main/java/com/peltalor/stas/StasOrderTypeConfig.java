package com.peltalor.stas;

import com.peltalor.api.japi.JSession;
import com.peltalor.api.japi.LifecycleComponent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Whether the user may use an order type of an exchange. The configurations received
 * are kept by exchange and order type id.
 */
public class StasOrderTypeConfig extends StasMessage {

    public static final StasMessageHandler<StasOrderTypeConfig> MESSAGE_HANDLER = new StasMessageHandler<StasOrderTypeConfig>(StasOrderTypeConfig.class);

    private static final Map<String, StasOrderTypeConfig> RECEIVED = new ConcurrentHashMap<String, StasOrderTypeConfig>();

    private String exchangeName;
    private int orderTypeId;
    private boolean enabled;

    private StasOrderTypeConfig() {
    }

    public String getExchangeName() {
        return exchangeName;
    }

    public int getOrderTypeId() {
        return orderTypeId;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * A component that, while started, keeps the configurations arriving on the session's
     * connection; stopping it forgets them.
     */
    public static LifecycleComponent createReceiver(final JSession session) {
        return new Receiver(session);
    }

    private static class Receiver extends SessionReceiver<StasOrderTypeConfig> {

        Receiver(JSession session) {
            super(session, MESSAGE_HANDLER);
        }

        @Override
        protected void receive(StasOrderTypeConfig config) {
            RECEIVED.put(config.exchangeName + '\u0000' + config.orderTypeId, config);
        }

        @Override
        public void stop() {
            super.stop();
            RECEIVED.clear();
        }
    }
}
