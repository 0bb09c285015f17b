/*
 * Holds the predefined column lists for four BAML views (portfolio, activity, holding and orders)
 * and the type string for each view. Each FieldSet pairs an identifier string with an array of
 * standard BAML fields. The matching FieldSetUtil subclass in this package registers these
 * instances under display names. Its getType returns the type string defined here, which keys the
 * manager's registration and builds the properties prefix in BamlFieldSetUtil.
 */
package com.lanvofen.livecharts.cobrand.baml.utils.fieldset;

import com.lanvofen.jmaf.baml.tuple.BamlStandardActiveFields;
import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.livecharts.utils.fieldset.FieldSet;
import com.lanvofen.livecharts.utils.fieldset.FieldSetConstants;

/**
 * Every member is static, so the class serves only as a holder of constants. Each FieldSet is one
 * shared instance, and every util instance that registers it puts that same object into its map.
 */
public abstract class BamlFieldSetConstants extends FieldSetConstants {
    /**
     * Used both as the manager's registration key and, through getPropertiesPrefix, to form
     * global.fs.baml.bamlportfolio.
     */
    public static String portfolioType = "bamlportfolio";

    /**
     * Registered by PortfolioFieldSetUtil as Net Value; it is the smallest portfolio set, with
     * three account columns.
     */
    protected static final FieldSet netValueFieldSet = new FieldSet(
            "predef_baml_portfolio_netvalue",
            new ActiveField[]{
                    BamlStandardActiveFields.accountNumber,
                    BamlStandardActiveFields.accountName,
                    BamlStandardActiveFields.accountNetValue
            }
    );

    /**
     * Registered as Purchasing Power; it adds cash, purchasing power and maximum trade value to
     * the three net value columns.
     */
    protected static final FieldSet purchasingPowerFieldSet = new FieldSet(
            "predef_baml_portfolio_purchasingpower",
            new ActiveField[]{
                    BamlStandardActiveFields.accountNumber,
                    BamlStandardActiveFields.accountName,
                    BamlStandardActiveFields.accountNetValue,
                    BamlStandardActiveFields.accountCashMoneyAccounts,
                    BamlStandardActiveFields.accountPurchasingPower,
                    BamlStandardActiveFields.accountMaxTradeValue
            }
    );

    /**
     * Registered as Balances, the set that PortfolioFieldSetUtil returns as its default.
     */
    protected static final FieldSet balancesFieldSet = new FieldSet(
            "predef_baml_portfolio_balances",
            new ActiveField[]{
                    BamlStandardActiveFields.accountNumber,
                    BamlStandardActiveFields.accountName,
                    BamlStandardActiveFields.accountNetValue,
                    BamlStandardActiveFields.accountPricedInvestments,
                    BamlStandardActiveFields.accountCashMoneyAccounts,
                    BamlStandardActiveFields.accountMarginBalance
            }
    );

    /**
     * Key for ActivityFieldSetUtil; through getPropertiesPrefix it gives
     * global.fs.baml.bamlactivities.
     */
    public static String activityType = "bamlactivities";

    /**
     * Registered as Summary, the set that ActivityFieldSetUtil returns as its default.
     */
    protected static final FieldSet activitySummaryFieldSet = new FieldSet(
            "predef_baml_activity_summary",
            new ActiveField[]{
                    BamlStandardActiveFields.accountName,
                    BamlStandardActiveFields.activityDate,
                    BamlStandardActiveFields.activityType,
                    BamlStandardActiveFields.activityDescription
            }
    );

    /**
     * Registered as Expanded; it adds transaction date, security, quantity, price and amount to
     * the four summary columns.
     */
    protected static final FieldSet activityExpandedFieldSet = new FieldSet(
            "predef_baml_activity_expanded",
            new ActiveField[]{
                    BamlStandardActiveFields.accountName,
                    BamlStandardActiveFields.activityTransDate,
                    BamlStandardActiveFields.activityDate,
                    BamlStandardActiveFields.activityType,
                    BamlStandardActiveFields.activityDescription,
                    BamlStandardActiveFields.commonSecurity,
                    BamlStandardActiveFields.commonQuantity,
                    BamlStandardActiveFields.activityPrice,
                    BamlStandardActiveFields.activityAmount
            }
    );

    /**
     * Key for HoldingFieldSetUtil; through getPropertiesPrefix it gives
     * global.fs.baml.bamlholdings.
     */
    public static String holdingType = "bamlholdings";

    /**
     * Registered as Trade and used as the holdings default; it is the only holding set without
     * commonSecurity.
     */
    protected static final FieldSet holdingTradeFieldSet = new FieldSet(
            "predef_baml_holding_trade",
            new ActiveField[]{
                    BamlStandardActiveFields.commonSecurityDescription,
                    BamlStandardActiveFields.holdQuantity,
                    BamlStandardActiveFields.holdLast,
                    BamlStandardActiveFields.holdPriceChange,
                    BamlStandardActiveFields.holdValue,
                    BamlStandardActiveFields.holdLastUpdate
            }
    );

    /**
     * Dollar Gain: the six Trade columns plus security, value change, cost basis and gain/loss,
     * ten in all.
     */
    protected static final FieldSet holdingDollarGainFieldSet = new FieldSet(
            "predef_baml_holding_dollar_gain",
            new ActiveField[]{
                    BamlStandardActiveFields.commonSecurity,
                    BamlStandardActiveFields.commonSecurityDescription,
                    BamlStandardActiveFields.holdQuantity,
                    BamlStandardActiveFields.holdLast,
                    BamlStandardActiveFields.holdPriceChange,
                    BamlStandardActiveFields.holdValue,
                    BamlStandardActiveFields.holdValueChange,
                    BamlStandardActiveFields.holdCostBasis,
                    BamlStandardActiveFields.holdGainLoss,
                    BamlStandardActiveFields.holdLastUpdate

            }
    );

    /**
     * Percent Gain replaces value change and gain/loss with their percentage forms and leaves out
     * price change.
     */
    protected static final FieldSet holdingPercentGainFieldSet = new FieldSet(
            "predef_baml_holding_percent_gain",
            new ActiveField[]{
                    BamlStandardActiveFields.commonSecurity,
                    BamlStandardActiveFields.commonSecurityDescription,
                    BamlStandardActiveFields.holdQuantity,
                    BamlStandardActiveFields.holdLast,
                    BamlStandardActiveFields.holdValue,
                    BamlStandardActiveFields.holdValueChangePct,
                    BamlStandardActiveFields.holdCostBasis,
                    BamlStandardActiveFields.holdGainLossPct,
                    BamlStandardActiveFields.holdLastUpdate

            }
    );

    /**
     * Fundamentals adds product class and leaves out every change and gain/loss field.
     */
    protected static final FieldSet holdingFundamentalsFieldSet = new FieldSet(
            "predef_baml_holding_fundamentals",
            new ActiveField[]{
                    BamlStandardActiveFields.commonSecurity,
                    BamlStandardActiveFields.commonSecurityDescription,
                    BamlStandardActiveFields.holdQuantity,
                    BamlStandardActiveFields.holdLast,
                    BamlStandardActiveFields.holdValue,
                    BamlStandardActiveFields.holdCostBasis,
                    BamlStandardActiveFields.holdProductClass,
                    BamlStandardActiveFields.holdLastUpdate
            }
    );

    /**
     * Key for OrdersFieldSetUtil; through getPropertiesPrefix it gives global.fs.baml.bamlorders.
     */
    public static String ordersType = "bamlorders";

    /**
     * Detailed View, the orders default, lists all twelve order columns.
     */
    protected static final FieldSet ordersDetailedViewFieldSet = new FieldSet(
            "predef_baml_orders_detailed_view",
            new ActiveField[]{
                    BamlStandardActiveFields.accountNumber,
                    BamlStandardActiveFields.accountName,
                    BamlStandardActiveFields.orderDate,
                    BamlStandardActiveFields.orderNumber,
                    BamlStandardActiveFields.orderAction,
                    BamlStandardActiveFields.commonSecurity,
                    BamlStandardActiveFields.commonQuantity,
                    BamlStandardActiveFields.orderType,
                    BamlStandardActiveFields.orderLimitPrice,
                    BamlStandardActiveFields.orderStopPrice,
                    BamlStandardActiveFields.orderDuration,
                    BamlStandardActiveFields.orderStatus
            }
    );

    /**
     * Summary View keeps six of the detailed columns: account number and name, action, security,
     * quantity and status.
     */
    protected static final FieldSet ordersSummaryViewFieldSet = new FieldSet(
            "predef_baml_orders_summary_view",
            new ActiveField[]{
                    BamlStandardActiveFields.accountNumber,
                    BamlStandardActiveFields.accountName,
                    BamlStandardActiveFields.orderAction,
                    BamlStandardActiveFields.commonSecurity,
                    BamlStandardActiveFields.commonQuantity,
                    BamlStandardActiveFields.orderStatus
            }
    );
}
