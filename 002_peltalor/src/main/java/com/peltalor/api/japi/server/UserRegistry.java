package com.peltalor.api.japi.server;

import com.peltalor.stas.PatsUser;

import java.util.HashMap;
import java.util.Map;

/**
 * Maintains a map of all known users.
 *
 */
public final class UserRegistry {
    /**
     * Created eagerly at class load; every caller shares this one map.
     */
    private static UserRegistry INSTANCE = new UserRegistry();
    private final Map<String, PatsUser> users;

    private UserRegistry() {
        this.users = new HashMap<>();
    }

    /**
     * Return an instance of the class (singleton)
     *
     * @return UserRegistry instance
     */
    public static UserRegistry getInstance() {
        return INSTANCE;
    }

    /**
     * Add a user to the registry.
     *
     * @param user
     *            User object
     */
    public synchronized void addUser(PatsUser user) {
        // Keyed by user id, so adding a user with an existing id replaces the earlier entry.
        users.put(user.getUserId(), user);
    }

    /**
     * Remove a user from the registry.
     *
     * @param id
     *            User id
     */
    public synchronized void removeUser(String id) {
        // Removing an unknown id does nothing.
        users.remove(id);
    }
}
