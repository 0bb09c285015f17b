package com.peltalor.stas;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The per-user attributes received from the host, one value per user, type and contract.
 */
public final class UserAttributes {

    private static final UserAttributes INSTANCE = new UserAttributes();

    private final Map<String, String> values = new ConcurrentHashMap<String, String>();

    private UserAttributes() {
    }

    public static UserAttributes getInstance() {
        return INSTANCE;
    }

    /** Stores a received attribute value; a null value removes the attribute. */
    void put(String userName, String type, String exchangeName, String commodityName, String value) {
        String key = key(userName, type, exchangeName, commodityName);
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    /** The value of the user's attribute for the exchange's commodity, or null. */
    public String getAttribute(String userName, String type, String exchangeName, String commodityName) {
        return values.get(key(userName, type, exchangeName, commodityName));
    }

    public void clear() {
        values.clear();
    }

    private static String key(String userName, String type, String exchangeName, String commodityName) {
        return userName + '\u0000' + type + '\u0000' + exchangeName + '\u0000' + commodityName;
    }
}
