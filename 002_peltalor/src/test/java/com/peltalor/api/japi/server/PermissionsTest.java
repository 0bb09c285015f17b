/*
 * Checks that a user put in a group may trade only the accounts of that group, and that another
 * user may not. The singleton Permissions is filled, queried with isPermitted, and then emptied
 * after each test so that no grant carries over into the next one.
 */
package com.peltalor.api.japi.server;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.peltalor.api.japi.server.Permissions.AccessAction;
import com.peltalor.api.japi.server.Permissions.AccessSubject;

import org.junit.After;
import org.junit.Test;

public class PermissionsTest {

    @After
    public void tearDown() {
        // Permissions is one shared instance, so a grant left in place here would still hold in
        // every later test.
        Permissions.getInstance().clearAll();
    }

    @Test
    public void onlyTheGrantedUserAndAccountArePermitted() {
        // "Aa" and "BB" have the same String hash code
        Permissions permissions = Permissions.getInstance();
        permissions.addUserToGroup("G", "Aa");
        permissions.addAccountToGroup("G", "Aa");
        assertTrue(permissions.isPermitted("Aa", AccessSubject.TRADER_ACCOUNT, AccessAction.TRADE, "Aa"));
        // This call differs from the permitted one only in the account, which has the same hash
        // code as the granted account, so the account must be matched by value.
        assertFalse(permissions.isPermitted("Aa", AccessSubject.TRADER_ACCOUNT, AccessAction.TRADE, "BB"));
        assertFalse(permissions.isPermitted("BB", AccessSubject.TRADER_ACCOUNT, AccessAction.TRADE, "Aa"));
    }
}
