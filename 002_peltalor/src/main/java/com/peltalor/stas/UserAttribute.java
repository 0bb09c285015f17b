/*
 * Models a per-user, per-contract attribute message and offers a lifecycle component that copies
 * each arriving attribute into the UserAttributes store. The Receiver subclass gives
 * SessionReceiver this class's handler and stores the four key fields with the value; code reads
 * them back through UserAttributes.getAttribute.
 */
package com.peltalor.stas;

import com.peltalor.api.japi.JSession;
import com.peltalor.api.japi.LifecycleComponent;

/**
 * A per-user attribute for one contract (exchange and commodity), e.g. {@link UserAttributeType#MKDATA}.
 */
public class UserAttribute extends StasMessage {

    public static final StasMessageHandler<UserAttribute> MESSAGE_HANDLER = new StasMessageHandler<UserAttribute>(UserAttribute.class);

    private String userName;
    private String type;
    private String exchangeName;
    private String commodityName;
    private String value;

    private UserAttribute() {
    }

    public String getUserName() {
        return userName;
    }

    public String getType() {
        return type;
    }

    public String getExchangeName() {
        return exchangeName;
    }

    public String getCommodityName() {
        return commodityName;
    }

    public String getValue() {
        return value;
    }

    /**
     * A component that, while started, stores the attributes arriving on the session's connection in
     * {@link UserAttributes}.
     */
    public static LifecycleComponent createReceiver(final JSession session) {
        return new Receiver(session);
    }

    private static class Receiver extends SessionReceiver<UserAttribute> {

        Receiver(JSession session) {
            super(session, MESSAGE_HANDLER);
        }

        @Override
        protected void receive(UserAttribute attribute) {
            // Reads the private fields directly, which a nested class may do; a later attribute
            // with the same user, type, exchange and commodity overwrites the earlier one, and a
            // null value deletes it.
            UserAttributes.getInstance().put(attribute.userName, attribute.type, attribute.exchangeName,
                    attribute.commodityName, attribute.value);
        }
    }
}
