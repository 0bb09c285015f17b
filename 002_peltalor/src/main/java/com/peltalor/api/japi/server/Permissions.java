package com.peltalor.api.japi.server;

import com.peltalor.stas.ContractCategoryContractMapping;
import com.peltalor.stas.ContractCategoryTraderAccountMapping;
import com.peltalor.stas.TraderAccountGroupTraderAccountMapping;
import com.peltalor.stas.TraderAccountGroupUserMapping;
import com.peltalor.stas.UserAttributeType;
import com.peltalor.stas.UserAttributes;
import com.peltalor.util.config.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Provides individual user permission information for each symbol.
 * Permissions are determined by the entire set of user, group, and account
 * relationships. Permissions are calculated by retrieving a permissions matrix
 * based on these relationships. The matrix is only recalculated each time a new
 * change is made. This class is implemented as a singleton
 */
public class Permissions {
    /**
     * Subjects for which access permissions can be defined
     */
    public enum AccessSubject {
        CONTRACT, TRADER_ACCOUNT, ORDER_TYPE
    }

    /**
     * Actions for which access permissions can be defined
     */
    public enum AccessAction {
        LIST, TRADE, MARKET_DATA
    }

    /**
     * Values for a string field that evaluate to "no"
     */
    private static final String[] NO_VALUES = new String[] { "NO", "N", "FALSE" };
    private static final Logger LOGGER = Logger.getLogger(Permissions.class);
    private static Permissions INSTANCE = new Permissions();
    private final Map<String, Set<String>> groupToUsers;
    private final Map<String, Set<String>> groupToAccounts;
    private final Map<String, Set<String>> accountToUsers;
    private final Map<String, Set<String>> categoryToContracts;
    private final Map<String, Set<String>> categoryToAccounts;
    private final Map<String, Set<String>> reservedMappings;
    private final Map<AccessSubject, Map<List<String>, Set<AccessAction>>> permissionsBySubject;

    /**
     * Order type permission configuration, with 1) exchangeId 2) orderTypeName
     * and 3) userName
     */
    private final Map<String, Boolean> orderTypeConfig;

    /** Hashed permissions are recalculated before permission queries if stale */
    private boolean permissionsStale;
    private boolean categoryMappingsStale;

    /**
     * Private constructor for singleton pattern. Creates the sub-collections
     */
    private Permissions() {
        // Both stale flags start false, so the first permission query runs a full rebuild.
        groupToUsers = new HashMap<>();
        groupToAccounts = new HashMap<>();
        accountToUsers = new HashMap<>();
        categoryToContracts = new HashMap<>();
        categoryToAccounts = new HashMap<>();
        reservedMappings = new HashMap<>();

        orderTypeConfig = new HashMap<>();

        permissionsBySubject = new HashMap<>();
        for (AccessSubject type : AccessSubject.values()) {
            permissionsBySubject.put(type, new HashMap<>());
        }
        permissionsStale = false;
        categoryMappingsStale = false;
    }

    /**
     * Rebuild the trader account permissions hash, then assign the specified
     * permissions to each user-account mapping that is found
     * 
     * @param permissions
     *            List of permissions to assign
     */
    private void rebuildAccountPermissions(AccessAction... permissions) {
        Map<List<String>, Set<AccessAction>> hashedPermissions = permissionsBySubject.get(AccessSubject.TRADER_ACCOUNT);
        hashedPermissions.clear();
        accountToUsers.clear();
        for (String groupId : groupToAccounts.keySet()) {
            Set<String> mappedUsers = groupToUsers.getOrDefault(groupId, new HashSet<>());
            for (String account : groupToAccounts.get(groupId)) {
                Set<String> userIds = accountToUsers.get(account);
                if (userIds == null) {
                    userIds = new HashSet<>();
                    accountToUsers.put(account, userIds);
                }
                userIds.addAll(mappedUsers);
                for (String userId : mappedUsers) {
                    hashedPermissions.put(hashKey(userId, account), new HashSet<>(Arrays.asList(permissions)));
                }
            }
        }
    }

    /**
     * Rebuild the contract permissions hash, then assign the specified
     * permissions to each user-account-contract mapping that is found
     * 
     * @param permissions
     *            List of permissions to assign
     */
    private void rebuildContractPermissions(AccessAction... permissions) {
        Map<List<String>, Set<AccessAction>> hashedPermissions = permissionsBySubject.get(AccessSubject.CONTRACT);
        hashedPermissions.clear();
        for (String categoryId : categoryToAccounts.keySet()) {
            Set<String> accounts = categoryToAccounts.get(categoryId);
            Set<String> contracts = categoryToContracts.get(categoryId);
            if (contracts != null) {
                for (String account : accounts) {
                    Set<String> users = accountToUsers.get(account);
                    if (users != null) {
                        for (String userId : users) {
                            for (String contract : contracts) {
                                // A contract is stored as parts separated by '|' and keyed as
                                // separate ids, so "A|B" must be queried as isPermitted(user,
                                // CONTRACT, action, "A", "B").
                                List<String> hash = hashKey(userId, contract.split("\\|"));
                                Set<AccessAction> actions = hashedPermissions.get(hash);
                                if (actions == null) {
                                    actions = new HashSet<>();
                                    hashedPermissions.put(hash, actions);
                                }
                                // Unlike accounts, contract grants accumulate when several
                                // categories or accounts lead to the same user and contract.
                                actions.addAll(Arrays.asList(permissions));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Recalculate hashed permissions if necessary. This private instance method
     * implements the lazy recalculation strategy
     */
    private synchronized void refreshPermissions() {
        // A false flag means mappings changed since the last rebuild; every mutator sets its flag
        // false and this sets both true once rebuilt. Accounts must be rebuilt first because the
        // contract rebuild uses the accountToUsers entries added there.
        if (!permissionsStale || !categoryMappingsStale) {
            rebuildAccountPermissions(AccessAction.TRADE);
            rebuildContractPermissions(AccessAction.LIST, AccessAction.TRADE);
            permissionsStale = true;
            categoryMappingsStale = true;
        }
    }

    /**
     * Return whether market data is visible for the specified user and the
     * specified contract. Market data is hidden when the user's MKDATA
     * attribute for the contract has a "no" value.
     *
     * @param userName
     *            Name of user to check
     * @param ids
     *            Identifiers of the contract in question
     * @return Whether market data is visible to the specified user
     */
    private boolean checkMarketData(String userName, AccessSubject subject, AccessAction action, String[] ids) {
        assert action == AccessAction.MARKET_DATA;
        boolean marketDataVisible = true;
        // Only a contract query with exactly two ids consults the MKDATA attribute; anything else,
        // or a missing attribute, leaves market data visible.
        if (subject == AccessSubject.CONTRACT && ids.length == 2) {
            String dependencyValue = UserAttributes.getInstance().getAttribute(userName,
                    UserAttributeType.MKDATA.toString(), ids[0], ids[1]);
            // Case-insensitive, so "no", "n" and "false" hide market data and any other value
            // shows it.
            marketDataVisible = dependencyValue == null || !Arrays.asList(NO_VALUES).contains(dependencyValue.toUpperCase());
        }
        return marketDataVisible;
    }

    /**
     * Returns the singleton instance of Permissions
     * 
     * @return Permissions singleton instance
     */
    public static Permissions getInstance() {
        return INSTANCE;
    }

    /**
     * Add the mapping to the group-user xref in the Permissions
     *
     * @param mapping
     *            User group mapping containing the groupId and a collection of
     *            userIds
     */
    public synchronized void addUserGroupMapping(TraderAccountGroupUserMapping mapping) {
        // Marks account permissions for rebuild on the next query.
        permissionsStale = false;
        Set<String> userIds = groupToUsers.get(mapping.getKey());
        if (userIds == null) {
            userIds = new HashSet<>();
            groupToUsers.put(mapping.getKey(), userIds);
        }
        userIds.addAll(mapping.getValues());
    }

    /**
     * Add the mapping to the group-account xref in the Permissions
     *
     * @param mapping
     *            Group permission mapping containing the groupId and a
     *            collection of trader accounts
     */
    public synchronized void addGroupAccountMapping(TraderAccountGroupTraderAccountMapping mapping) {
        permissionsStale = false;
        Set<String> accounts = groupToAccounts.get(mapping.getKey());
        if (accounts == null) {
            accounts = new HashSet<>();
            groupToAccounts.put(mapping.getKey(), accounts);
        }
        accounts.addAll(mapping.getValues());
    }

    /**
     * Add the mapping to the category-account xref in the Permissions
     *
     * @param mapping
     *            Category mapping containing the categoryId and a collection of
     *            trader accounts
     */
    public synchronized void addCategoryAccountMapping(ContractCategoryTraderAccountMapping mapping) {
        // Marks contract permissions for rebuild on the next query.
        categoryMappingsStale = false;
        Set<String> accounts = categoryToAccounts.get(mapping.getKey());
        if (accounts == null) {
            accounts = new HashSet<>();
            categoryToAccounts.put(mapping.getKey(), accounts);
        }
        accounts.addAll(mapping.getValues());
    }

    /**
     * Add the mapping to the category-contract xref in the Permissions
     *
     * @param mapping
     *            Category mapping containing the category and a collection of
     *            contracts
     */
    public synchronized void addCategoryContractMapping(ContractCategoryContractMapping mapping) {
        categoryMappingsStale = false;
        Set<String> contracts = categoryToContracts.get(mapping.getKey());
        if (contracts == null) {
            contracts = new HashSet<>();
            categoryToContracts.put(mapping.getKey(), contracts);
        }
        contracts.addAll(mapping.getValues());
    }

    /**
     * Add the specified user to the trader account group
     * 
     * @param groupId
     *            Utid used to identify the group
     * @param userId
     *            Utid used to identify the user
     */
    public synchronized void addUserToGroup(String groupId, String userId) {
        permissionsStale = false;
        Set<String> groupUserIds = groupToUsers.get(groupId);
        if (groupUserIds == null) {
            groupUserIds = new HashSet<>();
            groupToUsers.put(groupId, groupUserIds);
        }
        groupUserIds.add(userId);
    }

    /**
     * Remove the specified user from the trader account group
     * 
     * @param groupId
     *            Utid used to identify the group
     * @param userId
     *            Utid used to identify the user
     */
    public synchronized void removeUserFromGroup(String groupId, String userId) {
        permissionsStale = false;
        Set<String> groupUserIds = groupToUsers.get(groupId);
        if (groupUserIds != null) {
            groupUserIds.remove(userId);
        }
    }

    /**
     * Add the specified acount to the trader account group
     * 
     * @param groupId
     *            Utid used to identify the group
     * @param accountId
     *            Utid used to identify the trader account
     */
    public synchronized void addAccountToGroup(String groupId, String accountId) {
        permissionsStale = false;
        Set<String> accountIds = groupToAccounts.get(groupId);
        if (accountIds == null) {
            accountIds = new HashSet<>();
            groupToAccounts.put(groupId, accountIds);
        }
        accountIds.add(accountId);
    }

    /**
     * Remove the specified account from the trader account group
     * 
     * @param groupId
     *            Utid used to identify the group
     * @param accountId
     *            Utid used to identify the trader account
     */
    public synchronized void removeAccountFromGroup(String groupId, String accountId) {
        permissionsStale = false;
        Set<String> accountIds = groupToAccounts.get(groupId);
        if (accountIds != null) {
            accountIds.remove(accountId);
        }
    }

    /**
     * Helper function to build the unique name for cache table used to store
     * permission config for order types
     * 
     * @return A key string made up of 'exchangeId/orderTypeId/userName'
     */
    private String buildKey(String exchangeId, String orderTypeId, String userName) {
        // Produces "exchange/orderType/user"; if any part is null the key is the empty string.
        String key = "";

        if (exchangeId != null && orderTypeId != null && userName != null) {
            key = exchangeId + "/";
            key += orderTypeId;
            key += "/";
            key += userName;
        }

        return key;
    }

    /**
     * Set permission for order type
     * 
     * @param exchangeId
     *            The exchangeId where the orderType is defined
     * @param orderTypeId
     *            order type id
     * @param userName
     *            Name of user to check
     * @param enabled
     *            Whether the order type permission is enable for this user
     */
    public synchronized void setOrderTypePermission(String exchangeId, String orderTypeId, String userName, boolean enabled) {
        if (exchangeId != null && orderTypeId != null && userName != null) {
            String key = buildKey(exchangeId, orderTypeId, userName);
            orderTypeConfig.put(key, enabled);
        }
    }

    /**
     * Remove the order type permission for user
     * 
     * @param exchangeId
     *            The exchangeId where the orderType is defined
     * @param orderTypeId
     *            order type id
     * @param userName
     *            Name of user to check
     */
    public synchronized void removeOrderTypePermission(String exchangeId, String orderTypeId, String userName) {
        if (exchangeId != null && orderTypeId != null && userName != null) {
            String key = buildKey(exchangeId, orderTypeId, userName);
            orderTypeConfig.remove(key);
        }
    }

    /**
     * Creates the key for the specified user and ids
     * 
     * @param userId
     *            Ref used to identify the user
     * @param ids
     *            Ids used to identify the subject
     * @return The user followed by the ids
     */
    private List<String> hashKey(String userId, String... ids) {
        // Build and lookup must both use the same id order, or lookups miss the stored entries.
        List<String> key = new ArrayList<>(Arrays.asList(ids));
        key.add(0, userId);
        return key;
    }

    /**
     * Return whether the specified user, action, and subject ids are a permitted
     * combination
     * 
     * @param userId
     *            Ref used to identify the user
     * @param subject
     *            Type of subject that the action is being performed on
     * @param action
     *            Action that is being performed with respect to the specified
     *            subject
     * @param ids
     *            Ids used to identify the subject
     * @return Whether the action is permitted for this user and this subject
     */
    public boolean isPermitted(String userId, AccessSubject subject, AccessAction action, String... ids) {
        // A null or empty user id is always permitted and skips the rebuild.
        boolean permitted = true;
        if (userId != null && userId.length() > 0) {
            refreshPermissions();
            switch (action) {
            case MARKET_DATA:
                permitted = checkMarketData(userId, subject, action, ids);
                break;
            default:
                // With permission checks turned off in config, every action other than market data
                // is permitted.
                if (Config.allowPermissionCheck()) {
                    if (subject == AccessSubject.ORDER_TYPE) {
                        // Order type queries need at least two ids: exchange id first, then order
                        // type id.
                        permitted = isOrderTypePermitted(ids[0], ids[1], userId);
                    } else {
                        synchronized (this) {
                            Map<List<String>, Set<AccessAction>> allowedActions = permissionsBySubject.get(subject);
                            List<String> hash = hashKey(userId, ids);
                            Set<AccessAction> actions = allowedActions.get(hash);
                            // A user, subject and ids with no stored entry is denied.
                            permitted = (actions != null && actions.contains(action));
                        }
                    }
                }
                break;
            }
        }
        return permitted;
    }

    /**
     * Return whether OrderType is permitted for the specified exchangeId,
     * orderTypeId and userName.
     * 
     * @param exchangeId
     *            The exchangeId where the orderType is defined
     * @param orderTypeId
     *            order type id
     * @param userName
     *            Name of user to check
     * @return Whether the orderType permission is granted for the user
     */
    private boolean isOrderTypePermitted(String exchangeId, String orderTypeId, String userName) {
        // Any null argument denies. Otherwise the most specific entry wins: this user, then any
        // user ("#"), then any order type on the exchange, then all exchanges. With no entry at
        // any level the order type is permitted.
        boolean permitted = false;
        if (exchangeId != null && orderTypeId != null && userName != null) {
            // Check for user specific permission
            String key = buildKey(exchangeId, orderTypeId, userName);

            Boolean result = orderTypeConfig.get(key);

            // Check for orderTypeId permission
            if (result == null) {
                key = buildKey(exchangeId, orderTypeId, "#");
                result = orderTypeConfig.get(key);
            }
            // Check for exchangeId permission
            if (result == null) {
                key = buildKey(exchangeId, "#", "#");
                result = orderTypeConfig.get(key);
            }
            // Check for All exchanges and orderType permission
            if (result == null) {
                key = buildKey("#", "#", "#");
                result = orderTypeConfig.get(key);
            }

            if (LOGGER.isEnabledFor(Level.DEBUG)) {
                LOGGER.log(Level.DEBUG, "isOrderTypePermitted: Exchange=" + exchangeId + " orderTyeId=" + orderTypeId + " userName=" + userName
                        + " OrderTypeConfig=" + this.orderTypeConfig + " Result=" + result);
            }

            permitted = (result == null ? true : result);
        }
        return permitted;
    }

    /**
     * Remove all Permissions
     */
    public synchronized void clearAll() {
        this.groupToUsers.clear();
        this.groupToAccounts.clear();
        this.accountToUsers.clear();
        this.categoryToContracts.clear();
        this.categoryToAccounts.clear();
        this.reservedMappings.clear();
        this.orderTypeConfig.clear();
        for (AccessSubject type : this.permissionsBySubject.keySet()) {
            this.permissionsBySubject.get(type).clear();
        }
    }
}
