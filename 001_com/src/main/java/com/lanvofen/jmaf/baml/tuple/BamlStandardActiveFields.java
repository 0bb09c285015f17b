/*
 * Defines a fixed catalogue of ActiveField instances for account, common, balance, activity,
 * holding, order and rating data. Each instance carries a numeric ordinal, a name, one or two
 * further strings and a value class. Java runs static field initializers and static blocks in
 * textual order, so allFields and the grouped collections are built only after every field they
 * list exists, and balanceFieldSet only after balanceFields. getField scans allFields for an
 * ordinal, and getFieldByName turns a numeric string into an ordinal and hands it to getField. The
 * alias constants at the end are extra names for the same instances.
 */
package com.lanvofen.jmaf.baml.tuple;

import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.StandardActiveField;
import com.lanvofen.jmaf.tuple.StandardAdditionalyProvidedActiveField;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.util.Debug;
import com.lanvofen.util.common.CommonUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Declared abstract and holding only static members, so it cannot be instantiated directly;
 * everything is reached through the class name.
 */
public abstract class BamlStandardActiveFields {

	/**
	 * Ordinals are grouped by hundreds: 1000xx account, 1001xx common, 1002xx balance, 1003xx
	 * activity, 1004xx hold, 1005xx order, 1006xx rating and 1007xx the extra fields near the end.
	 * Gaps such as 100007, 100008 and 100010 are unused, which getField tolerates because it scans
	 * rather than indexes. The second argument is the name, which must be unique across allFields;
	 * the debug check below enforces this.
	 */
	public static final ActiveField accountNumber = new StandardActiveField(100000, "AccNumber", "Acct", "Account", String.class);
	public static final ActiveField accountName = new StandardActiveField(100001, "AccName", "Name", "Account Name", String.class);
    public static final ActiveField accountType = new StandardActiveField(100002, "AccType", "Type", "Account Type", String.class);
	public static final ActiveField accountNetValue = new StandardActiveField(100003, "AccNetValue", "Net Value", "Net Value (Total Balance)", Double.class);
	public static final ActiveField accountCashMoneyAccounts = new StandardActiveField(100004, "AccCMAccounts", "$ Accts", "Cash & Money Accounts", Double.class);
	public static final ActiveField accountPurchasingPower = new StandardActiveField(100005, "AccPurPower", "Purch Power", "Purchasing Power", Double.class);
	public static final ActiveField accountMaxTradeValue = new StandardActiveField(100006, "AccMaxTradeV", "MT", "Max Trade Value", Double.class);
	public static final ActiveField accountPricedInvestments = new StandardActiveField(100009, "AccPricedInvestments", "Priced Invsts", "Priced Investments", Double.class);
	public static final ActiveField accountMarginBalance = new StandardActiveField(100011, "AccMBalance", "Margin", "Margin Balance", Double.class);

	public static final ActiveField commonQuantity = new StandardActiveField(100100, "CmnQuantity", "Qty", "Quantity", Double.class);
	/**
	 * Private and not final, unlike most of its neighbours, so outside code reaches it only
	 * through allFields or getField(100101). Reassigning it later would not change allFields or
	 * any list, because each captured the instance when it was built.
	 */
	private static ActiveField commonSymbol = new StandardActiveField(100101, "CmnSymbol", "Symbol", "Symbol", String.class);
	public static final ActiveField commonPrice = new StandardActiveField(100102, "CmnPrice", "Price", "Price ($)", Double.class);
	/**
	 * Like commonSymbol, this is private and non-final; outside code reaches it only through
	 * allFields or getField(100103).
	 */
	private static ActiveField commonAmount = new StandardActiveField(100103, "CmnAmount", "Amount", "Amount", Double.class);
	public static final ActiveField commonSecurity = new StandardActiveField(100104, "CmnSec", "Security", "Security", String.class);
	public static final ActiveField commonSecurityDescription = new StandardActiveField(100105, "CmnSecDesc", "Sec Desc", "Security Description", String.class);
	public static final ActiveField commonUpdateTime = new StandardActiveField(100106, "CmnUpdTime", "Upd Time", "Update Time", DateTime.class);

    /**
     * The balance fields repeat some account strings, such as "Purch Power", "MT" and "$ Accts",
     * but have distinct names and ordinals. The uniqueness check below therefore passes, and
     * lookups by ordinal tell the two families apart.
     */
    public static final ActiveField balancePurchasingPower = new StandardActiveField(100200, "BalPurPower", "Purch Power", "Purchasing Power", Double.class);
    public static final ActiveField balanceMaxTradeValue = new StandardActiveField(100201, "BalMaxTradeValue", "MT", "Max Trade Value", Double.class);
    public static final ActiveField balancePricedInvestments = new StandardActiveField(100203, "BalPricedInvestments", "Priced Invsts", "Priced Investments", Double.class);
    public static final ActiveField balanceCashMoneyAccounts = new StandardActiveField(100204, "BalCMAccounts", "$ Accts", "Cash & Money Accounts", Double.class);
    public static final ActiveField balanceCashBalance = new StandardActiveField(100205, "BalCBalance", "BalCB", "Cash Balance", Double.class);
    public static final ActiveField balanceMarginBalance = new StandardActiveField(100206, "BalMBalance", "Margin", "Margin Balance", Double.class);
    public static final ActiveField balanceRealizedGlShort = new StandardActiveField(100207, "BalGLShort", "R GL (Short)", "Realized GL (Short Term)", Double.class);
    public static final ActiveField balanceRealizedGlLong = new StandardActiveField(100208, "BalGLLong", "R GL (Long)", "Realized GL (Long Term)", Double.class);
    public static final ActiveField balanceUnrealizedGlShort = new StandardActiveField(100209, "BalUGLShort", "UR GL (Short)", "Current Unrealized GL (Short Term)", Double.class);
    public static final ActiveField balanceUnrealizedGlLong = new StandardActiveField(100210, "BalUGLLong", "UR GL (Long)", "Current Unrealized GL (Long Term)", Double.class);
	public static final ActiveField balanceMarketOrderMaxTradeValue = new StandardActiveField(100211, "BalMOMaxTradeValue", "Max Trade Value", "Market Order Maximum Trade Value", Double.class);  
    public static final ActiveField balanceMoneyAccountValue = new StandardActiveField(100212, "BalMoneyAccountValue", "Money Acct Value", "Money Account Value", Double.class);
    public static final ActiveField balancePendingItemsTotal = new StandardActiveField(100213, "BalPendingItemsTotal", "Pending Items Total", "Pending Items Total", Double.class);
    public static final ActiveField balanceCashSecurityActivity = new StandardActiveField(100214, "BalCashSecurityActivity", "CS Activity", "Cash/Security Activity", Double.class);
    public static final ActiveField balanceMarginEquity = new StandardActiveField(100215, "BalMarginEquity", "Margin Equity", "Margin Equity", Double.class);
    public static final ActiveField balanceMinMarginEquityRequirement = new StandardActiveField(100216, "BalMinMarginEqReq", "Min Margin Eq Req", "Minimum Margin Equity Requirement", Double.class);
    public static final ActiveField marginOptionEquity = new StandardActiveField(100217, "MarginOptionEquity", "Margin Option Equity", "Margin Option Equity", Double.class);
    public static final ActiveField visaDelayedDebits = new StandardActiveField(100218, "VisaDelayedDebits", "Visa Delayed Debits", "Visa Delayed Debits", Double.class);
    public static final ActiveField netTradeExecuted = new StandardActiveField(100219, "NetTradeExecuted", "Net Trade Executed", "Net Trade Executed", Double.class);
    public static final ActiveField totalBalance = new StandardActiveField(100220, "TotalBalance", "Total Balance", "Total Balance", Double.class);
    public static final ActiveField firmMaintenanceExcess = new StandardActiveField(100221, "FirmMaintenanceExcess", "Firm Maintenance Excess", "Firm Maintenance Excess", Double.class);
    public static final ActiveField netTotal = new StandardActiveField(100222, "NetTotal", "Net Total", "Net Total", Double.class);
    public static final ActiveField smaRegTCall = new StandardActiveField(100223, "SmaRegTCall", "SMA/Reg T Call", "SMA/Reg T Call", Double.class);
    public static final ActiveField balanceMinMarginOptionRequirement = new StandardActiveField(100224, "BalMinMarginOptionReq", "Min Margin Option Req", "Minimum Margin Option Requirement", Double.class);
    public static final ActiveField longMarketValue = new StandardActiveField(100225, "LongMarketValue", "Long Mkt Val", "LongMarketValue", Double.class);
    public static final ActiveField shortMarketValue = new StandardActiveField(100226, "ShortMarketValue", "Short Mkt Val", "ShortMarketValue", Double.class);
    public static final ActiveField shortPutRequirement = new StandardActiveField(100227, "ShortPutReq", "Short Put Req", "Short Put Requirement", Double.class);
    /**
     * Listed in allFields but not in balanceFields, so it is also absent from balanceFieldArray
     * and balanceFieldSet.
     */
    public static final ActiveField mtvFirmMaintenanceExcess = new StandardActiveField(100228, "MTVFirmMaintenanceExcess", "MTV Firm Maintenance Excess", "MTV Firm Maintenance Excess", Double.class);
	
	public static final ActiveField activityTransDate = new StandardActiveField(100300, "ActivityTransDate", "Trade Date", "Activity Trade Date", DateTime.class);
	public static final ActiveField activitySettlementDate = new StandardActiveField(100301, "ActivitySettlDate", "Settle Date", "Activity Settlement Date", DateTime.class);
	public static final ActiveField activityDescription = new StandardActiveField(100302, "ActivityDesc", "Desc", "Activity Description", String.class);
	public static final ActiveField activityType = new StandardActiveField(100303, "ActivityType", "Type", "Activity Type", String.class);
	public static final ActiveField activityAmount = new StandardActiveField(100304, "ActivityAmount", "Amount", "Activity Amount", Double.class);
	public static final ActiveField activityPrice = new StandardActiveField(100305, "ActivityPrice", "Price", "Activity Price", Double.class);
	
    public static final ActiveField holdQuantity = new StandardActiveField(100400, "HoldQuantity", "Qty", "Quantity", Double.class);
    public static final ActiveField holdLast = new StandardActiveField(100401, "HoldLast", "Last $", "Last Price", Double.class);
    public static final ActiveField holdPriceChange = new StandardActiveField(100402, "HoldPriceChg", "Change $", "Price Change $", Double.class);
    public static final ActiveField holdPriceChangePct = new StandardActiveField(100403, "HoldPriceChgPct", "Change %", "Price Change %", Double.class);
    public static final ActiveField holdValue = new StandardActiveField(100404, "HoldValue", "Value", "Value", Double.class);
    public static final ActiveField holdValueChange = new StandardActiveField(100405, "HoldValueChg", "Val Chg $", "Value Change $", Double.class);
    public static final ActiveField holdValueChangePct = new StandardActiveField(100406, "HoldValueChgPct", "Val Chg %", "Value Change %", Double.class);
    public static final ActiveField holdUnitCost = new StandardActiveField(100407, "HoldUnitCost", "Unit Cost", "Unit Cost", Double.class);
    public static final ActiveField holdCostBasis = new StandardActiveField(100408, "HoldCostBasis", "Cost Basis", "Cost Basis", Double.class);
    public static final ActiveField holdGainLoss = new StandardActiveField(100409, "HoldGainLoss", "G/L $", "Gain/Loss $", Double.class);
    public static final ActiveField holdGainLossPct = new StandardActiveField(100410, "HoldGainLossPct", "G/L %", "Gain/Loss %", Double.class);
	public static final ActiveField holdPctPortfolio = new StandardActiveField(100411, "HoldPctPortfolio", "% Port", "% of Portfolio", Double.class);	
	public static final ActiveField holdProductClass = new StandardActiveField(100412, "HoldProdClass", "Product", "Product Class", String.class);
	public static final ActiveField holdSector = new StandardActiveField(100413, "HoldSector", "Sector", "Sector", String.class);
    public static final ActiveField holdSizeStyle = new StandardActiveField(100414, "HoldSizeStyle", "Size & Style", "Size & Style", String.class);
    public static final ActiveField holdLastUpdate = new StandardActiveField(100415, "HoldLastUpdate", "Last Update", "Last Update", DateTime.class);
    /**
     * Not listed in allFields, so getField(100416) returns null even though this constant exists.
     */
    public static final ActiveField holdPositionType = new StandardActiveField(100416, "HoldPosType", "Position", "Position Type", String.class);  
	
    public static final ActiveField orderDate = new StandardActiveField(100500, "OrdDate", "Date", "Order Date", DateTime.class);
    public static final ActiveField orderTime = new StandardActiveField(100501, "OrdTime", "Time", "Time", DateTime.class);
    public static final ActiveField orderNumber = new StandardActiveField(100502, "OrdNumber", "Order", "Order Number", String.class);
    public static final ActiveField orderAction = new StandardActiveField(100503, "OrdAction", "Action", "Action (Order)", String.class);
    public static final ActiveField orderProductType = new StandardActiveField(100504, "OrdProdType", "Product", "Product Type", String.class);
    public static final ActiveField orderType = new StandardActiveField(100505, "OrdType", "Ord Type", "Order Type", String.class);
    public static final ActiveField orderDuration = new StandardActiveField(100506, "OrdDuration", "Dur", "Duration", String.class);
    public static final ActiveField orderStatus = new StandardActiveField(100507, "OrdStatus", "Status", "Order Status", String.class);
	/**
	 * Uses the four-argument constructor, with one string fewer than the fields above and Boolean
	 * as the value class. The research, opinion and 1007xx fields use the same form.
	 */
	public static final ActiveField orderExpire = new StandardActiveField(100508, "OrdExpire", "Expire", Boolean.class);
	public static final ActiveField orderCancel = new StandardActiveField(100509, "OrdCancel", "Cancel", Boolean.class);
	public static final ActiveField orderAmend = new StandardActiveField(100510, "OrdAmend", "Amend", Boolean.class);
	/**
	 * orderActivity, orderSettlement and orderRemarks are private and non-final. They are read
	 * only by allFields and orderSummaryFields, which keep the instances they saw at
	 * initialization.
	 */
	private static ActiveField orderActivity = new StandardActiveField(100511, "OrdActivity", "Activity", "Activity", String.class);
	private static ActiveField orderSettlement = new StandardActiveField(100512, "OrdSettlement", "Sett", "Settlement", String.class);
	private static ActiveField orderRemarks = new StandardActiveField(100513, "OrdRemarks", "Rem", "Remarks", String.class);
	public static final ActiveField orderFilledQuantity = new StandardActiveField(100514, "OrdFQty", "FQty", "Filled Quantity", Double.class);
	public static final ActiveField orderRemainingQuantity = new StandardActiveField(100515, "OrdRQty", "RQty", "Remaining Quantity", Double.class);	
	public static final ActiveField orderLimitPrice = new StandardActiveField(100516, "OrdLimitPrice", "Limit", "Limit Price ($)", Double.class);
	public static final ActiveField orderStopPrice = new StandardActiveField(100517, "OrdStopPrice", "Stop", "Stop Price ($)", Double.class);
	/**
	 * orderTotalQuantity, orderExecutedQuantity and orderCanceledQuantity are not in allFields, so
	 * getField returns null for 100518 to 100520. They are reached through these constants and the
	 * TOTAL_QUANTITY, EXECUTED_QUANTITY and CANCELLED_QUANTITY aliases.
	 */
	public static final ActiveField orderTotalQuantity = new StandardActiveField(100518, "OrdOQty", "OQty", "Total Quantity", Double.class);	
	public static final ActiveField orderExecutedQuantity = new StandardActiveField(100519, "OrdEQty", "EQty", "Executed Quantity", Double.class);	
	public static final ActiveField orderCanceledQuantity = new StandardActiveField(100520, "OrdCQty", "CQty", "Canceled Quantity", Double.class);	

	static {
		// the combined rating field is constructed but not kept
		new StandardAdditionalyProvidedActiveField(100600, "RatCombRating", "Rating", "Acme Rating", String.class);
	}
    
	/**
	 * Built with StandardAdditionalyProvidedActiveField rather than StandardActiveField, but typed
	 * as ActiveField, so callers see only that interface. Ordinal 100600 belongs to the unkept
	 * instance in the block above, so getField(100600) returns null.
	 */
	public static final ActiveField ratingInvestment = new StandardAdditionalyProvidedActiveField(100601, "RatInvRating", "Inv Rating", "Acme Investment Rating", String.class);
	public static final ActiveField ratingVolatility = new StandardAdditionalyProvidedActiveField(100602, "RatVolRating", "Vol Rating", "Acme Volatility Risk Rating", String.class);
	public static final ActiveField ratingIncome = new StandardAdditionalyProvidedActiveField(100603, "RatIncRating", "Inc Rating", "Acme Income Rating", String.class);

    /**
     * The research fields pass a name, one string and String as the value class. Two of them, the
     * analyst and category fields, get aliases at the end.
     */
    public static final ActiveField ratingResearchProvider = new StandardActiveField(100604, "RatResProvider", "ResProvider", String.class);
    public static final ActiveField ratingResearchAnalyst = new StandardActiveField(100605, "RatResAnalyst", "ResAnalyst", String.class);
    public static final ActiveField ratingResearchCategory = new StandardActiveField(100606, "RatResCategory", "ResCategory", String.class);
    public static final ActiveField ratingResearchUrl = new StandardActiveField(100607, "RatResUrl", "ResUrl", String.class);
    public static final ActiveField ratingResearchFileSize = new StandardActiveField(100608, "RatResFileSize", "ResFileSize", String.class);

	/**
	 * The previous-opinion fields mirror the three rating fields, and ratingOpChangeDate is typed
	 * DateTime like the other date fields.
	 */
	public static final ActiveField ratingOpPrevInvestment = new StandardActiveField(100609, "RatOpPrevInvRating", "OpPrevInvRating", String.class);
	public static final ActiveField ratingOpPrevVolatility = new StandardActiveField(100610, "RatOpPrevVolRating", "OpPrevVolRating", String.class);
	public static final ActiveField ratingOpPrevIncome = new StandardActiveField(100611, "RatOpPrevIncRating", "OpPrevIncRating", String.class);
	public static final ActiveField ratingOpChangeDate = new StandardActiveField(100612, "RatOpChangeDate", "OpChangeDate", DateTime.class);
	
	/**
	 * The master list behind getField, getFieldByName and both getAvailableFields accessors. It is
	 * not final, but it is assigned only in the block below.
	 */
	private static ActiveField[] allFields;
	static {
        // Callers of getAvailableFields see fields in this order. Every element already holds its
        // instance because all referenced fields are declared above this block. The fields
        // declared after it, the 1007xx ones, are left out.
        allFields = new ActiveField[]{ 
			accountNumber,
	        accountName,
	        accountType,
	        accountNetValue,
	        accountCashMoneyAccounts,
	        accountPurchasingPower,
	        accountMaxTradeValue,
	        accountPricedInvestments,
	        accountMarginBalance,           
            commonSymbol,
            commonQuantity,			
            commonPrice,
            commonAmount,
            commonSecurity,	    
            commonSecurityDescription,
			commonUpdateTime,
            balancePurchasingPower,
            balanceMaxTradeValue,
            balancePricedInvestments,
            balanceCashMoneyAccounts,
            balanceCashBalance,
            balanceMarginBalance,
            balanceRealizedGlShort,
            balanceRealizedGlLong,
            balanceUnrealizedGlShort,
            balanceUnrealizedGlLong,
            balanceMarketOrderMaxTradeValue,
            balanceMoneyAccountValue,
            balancePendingItemsTotal,
            balanceCashSecurityActivity,
            balanceMarginEquity,
            balanceMinMarginEquityRequirement,
            marginOptionEquity,
            visaDelayedDebits,
            netTradeExecuted,
            totalBalance,
            firmMaintenanceExcess,
            netTotal,
            smaRegTCall,
            balanceMinMarginOptionRequirement,
            longMarketValue,
            shortMarketValue,
            shortPutRequirement,
            mtvFirmMaintenanceExcess,
	        activityTransDate,
	        activitySettlementDate,
	        activityDescription,
	        activityType,
	        activityAmount,
	        activityPrice,
            holdQuantity,       
            holdLast,
            holdPriceChange,
            holdPriceChangePct,
            holdValue,
            holdValueChange,           
            holdValueChangePct,       
            holdUnitCost,
            holdCostBasis,
            holdGainLoss,
            holdGainLossPct,
            holdPctPortfolio,
            holdProductClass,
            holdSector,            
	        holdSizeStyle,
	        holdLastUpdate,
	        orderDate,
            orderTime,
            orderNumber,
            orderAction,
            orderProductType,
            orderType,
            orderDuration,
	        orderStatus,
	        orderExpire,
	        orderCancel,
	        orderAmend,
            orderActivity,
            orderSettlement,
            orderRemarks,    		
	        orderFilledQuantity,
	        orderRemainingQuantity,  
	        orderLimitPrice,
	        orderStopPrice,
			ratingInvestment,
			ratingVolatility,
			ratingIncome,
            ratingResearchProvider,
            ratingResearchAnalyst,
            ratingResearchCategory,
            ratingResearchUrl,
            ratingResearchFileSize,
	        ratingOpPrevInvestment,
			ratingOpPrevVolatility,
			ratingOpPrevIncome,
			ratingOpChangeDate
        };
        
        // The pairwise check runs only when Debug.assertsEnabled is true, so start-up skips its
        // cost otherwise. With n fields it compares n(n-1)/2 pairs; for example, 4 fields give 6
        // pairs.
        if (Debug.assertsEnabled) {
            for (int i = 0; i < allFields.length - 1; i ++) {
                // j starts at i and the i != j test skips the self-pair, so each unordered pair is
                // tested once. An outer bound of length - 1 is enough because the last element has
                // no later partner.
                for (int j = i; j < allFields.length; j ++) {
                    if (i != j) {
                        // Ordinals must differ pairwise, since getField returns the first match
                        // and a duplicate would hide the later field.
                        Debug.assertTrue(allFields[i].getOrdinal() != allFields[j].getOrdinal());
                        // Names must be non-null and differ by equals. Two fields may still share
                        // another string, such as "Price" or "Qty", because only the name is
                        // compared.
                        Debug.assertTrue(allFields[i].getName() != null && allFields[j].getName() != null && ! allFields[i].getName().equals(allFields[j].getName()));
                    }
                }
            }
        }             
    }
    
    /**
     * Returns the shared array itself, so a caller that writes into it changes what getField,
     * getFieldByName and getAvailableFieldsAsList see for everyone.
     */
    public static ActiveField[] getAvailableFields() {
    	return allFields;
    }
    
    /**
     * Arrays.asList gives a fixed-size list backed by allFields: set writes through to the array,
     * while add and remove throw UnsupportedOperationException. The raw List type means callers
     * must cast elements to ActiveField.
     */
    public static List getAvailableFieldsAsList () {
    	return Arrays.asList(allFields);
    }
    
    /**
     * Scans allFields in order and returns the first field whose ordinal equals the argument. For
     * example, getField(100102) returns commonPrice, and getField(100218) returns
     * visaDelayedDebits.
     */
    public static ActiveField getField(int ordinal) {
        for (ActiveField activeField : allFields) {
            if (activeField.getOrdinal() == ordinal) return activeField; 
        }
        
        // Reached for any ordinal not in allFields, such as 100416, 100518 or any 1007xx value, so
        // callers must handle null.
        return null;
    }
    
    /**
     * The string is never compared with getName(). It is converted to an int and looked up by
     * ordinal, so a string such as "100104" that toInt turns into 100104 yields commonSecurity. A
     * name like "CmnSec" finds nothing unless toInt maps it to a listed ordinal.
     */
    public static ActiveField getFieldByName(String name) {
        int ordinal = CommonUtils.toInt((Object) name, -1);
        // -1 is the default passed to toInt, so it also marks a failed conversion. Any input that
        // converts to -1 returns null here, and no field uses that ordinal.
        if (ordinal != -1) {
            return getField(ordinal);
        }
  
        return null;
    }
    
	/**
	 * Blank finals that the static blocks below assign; the compiler requires each to be assigned
	 * exactly once before class initialization ends.
	 */
	public static final Collection accountFields;
	public static final ActiveField[] accountFieldArray;

	/**
	 * Private and non-final. balanceFieldArray and balanceFieldSet are derived from it during
	 * initialization and would not follow a later reassignment.
	 */
	private static Collection balanceFields;
	public static final ActiveField[] balanceFieldArray;
	/**
	 * A hash set over the balance fields for membership tests. It depends on ActiveField's equals
	 * and hashCode, and alias constants match because they are the same instances.
	 */
	public static final Set balanceFieldSet;

	public static final Collection activityFields;
	public static final Collection holdFields;
    public static final Collection orderDetailFields;
    public static final Collection orderSummaryFields;
	
	static {
		// created but not kept
		new HashMap();
	}
	
	static {
		// A fixed-size list; accountType is the one account field left out of it.
		accountFields = Arrays.asList(new ActiveField[] {
				accountNumber,
				accountName,
				accountNetValue,
				accountCashMoneyAccounts,
				accountPurchasingPower,
				accountMaxTradeValue,
				accountPricedInvestments,
				accountMarginBalance
		});
		// toArray with an exactly sized new array fills and returns that array, so
		// accountFieldArray is separate from the list's backing array and writes to it do not
		// reach accountFields. The cast is needed because toArray on a raw Collection is declared
		// to return Object[], though the runtime type here is ActiveField[].
		accountFieldArray = (ActiveField[])accountFields.toArray(new ActiveField[accountFields.size()]);
	}
	
	static {
		// Holds the balance fields from balancePurchasingPower through shortPutRequirement in
		// ordinal order, 100200 to 100227 without 100202. mtvFirmMaintenanceExcess (100228) is not
		// included.
		balanceFields = Arrays.asList(new ActiveField[] {
			balancePurchasingPower,
			balanceMaxTradeValue,
			balancePricedInvestments,
			balanceCashMoneyAccounts,
			balanceCashBalance,
			balanceMarginBalance,
			balanceRealizedGlShort,
			balanceRealizedGlLong,
			balanceUnrealizedGlShort,
			balanceUnrealizedGlLong,
			balanceMarketOrderMaxTradeValue,
			balanceMoneyAccountValue,
			balancePendingItemsTotal,
			balanceCashSecurityActivity,
			balanceMarginEquity,
			balanceMinMarginEquityRequirement,
			marginOptionEquity,
			visaDelayedDebits,
			netTradeExecuted,
			totalBalance,
			firmMaintenanceExcess,
			netTotal,
			smaRegTCall,
			balanceMinMarginOptionRequirement,
			longMarketValue,
			shortMarketValue,
			shortPutRequirement
        });      
		
		// An independent copy of the list, made the same way as accountFieldArray.
		balanceFieldArray = (ActiveField[])balanceFields.toArray(new ActiveField[balanceFields.size()]);
	}

	static {
		// Must run after the block above. Static blocks execute in textual order, and the HashSet
		// copy constructor given a still-null balanceFields would throw NullPointerException
		// during class initialization.
		balanceFieldSet = new HashSet(balanceFields);
	}

	static {		
		// Mixes families: accountName and the common security and quantity fields sit beside the
		// activity fields. The same instances therefore appear in several collections at once.
		activityFields = Arrays.asList(new ActiveField[] {
				accountName,
				activityTransDate,
				activitySettlementDate,
				activityType,
				activityDescription,
				commonSecurity,
				commonQuantity,
				activityPrice,
				activityAmount
		});
	}
	
	static {
		// Leads with the two common security fields and leaves out holdPriceChangePct,
		// holdPctPortfolio, holdSector, holdSizeStyle and holdPositionType.
		holdFields = Arrays.asList(new ActiveField[] {           			
			commonSecurity,	
			commonSecurityDescription,
			holdQuantity,	
			holdLast,
			holdPriceChange,
			holdValue,
			holdValueChange,
			holdValueChangePct,
			holdUnitCost,
			holdCostBasis, 		
			holdGainLoss,
			holdGainLossPct,	
			holdProductClass,
            holdLastUpdate                 
        });      						
	}
	
	static {
		// This same list object is also published as ORDER_DETAIL_COLUMNS, so both names always
		// show the same contents.
		orderDetailFields = Arrays.asList(new ActiveField[] {           			
	        accountNumber,
	        accountName,
	        orderDate,
	        orderTime,
	        orderNumber,
	        orderAction,
	        commonSecurity,	
	        orderProductType,
	        commonQuantity,
	        orderType,
	        orderDuration,
	        orderStatus,
	        orderLimitPrice,
	        orderStopPrice
	    });      		
    }

    static {
        // Apart from allFields, this is the only collection that uses the private orderActivity,
        // orderSettlement and orderRemarks fields.
        orderSummaryFields = Arrays.asList(new ActiveField[] {
            orderDate,
            orderTime,
            orderActivity,
            orderAction,
            commonQuantity,
            commonPrice,
            orderSettlement,
            orderRemarks
        });    
    }

    static {
        // built but not kept
        Arrays.asList(new ActiveField[] {
            ratingInvestment,
            ratingVolatility,
            ratingIncome,
            ratingResearchProvider,
            ratingResearchAnalyst,
            ratingResearchCategory,
            ratingResearchUrl,
            ratingResearchFileSize,
            ratingOpPrevInvestment,
            ratingOpPrevVolatility,
            ratingOpPrevIncome,
            ratingOpChangeDate
        });
    }


    // Fields of the trading back end that the lists above lack. They are not in allFields.
    public static final ActiveField ANNUAL_INCOME = new StandardActiveField(100700, "Annual Income", null, Double.class);
    /**
     * Like ANNUAL_INCOME, these pass null as the third argument and are declared after allFields
     * was built. getField cannot find them, so they are reached only through these constants.
     */
    public static final ActiveField AS_OF_DATE = new StandardActiveField(100701, "As Of Date", null, DateTime.class);
    public static final ActiveField AS_OF_TIME = new StandardActiveField(100702, "As Of Time", null, DateTime.class);
    public static final ActiveField ASK = new StandardActiveField(100703, "Ask", null, Double.class);
    public static final ActiveField BID = new StandardActiveField(100704, "Bid", null, Double.class);
    public static final ActiveField HIGH = new StandardActiveField(100705, "High", null, Double.class);
    public static final ActiveField LOW = new StandardActiveField(100706, "Low", null, Double.class);
    public static final ActiveField YIELD = new StandardActiveField(100707, "Yield", null, Double.class);
    public static final ActiveField LAST_TRADE_DATE_TIME = new StandardActiveField(100708, "Last Trade", null, DateTime.class);
    public static final ActiveField RESEARCH_TITLE = new StandardActiveField(100709, "Title", null, String.class);
    public static final ActiveField RESEARCH_SUBTITLE = new StandardActiveField(100710, "Subtitle", null, String.class);
    public static final ActiveField RESEARCH_TEXT = new StandardActiveField(100711, "Text", null, String.class);
    /**
     * These lowercase-named constants belong to the same 1007xx group and are equally absent from
     * allFields and every collection above.
     */
    public static final ActiveField accountTitle = new StandardActiveField(100712, "Account Title", null, String.class);
    public static final ActiveField accountOwner = new StandardActiveField(100713, "Account Owner", null, String.class);
    public static final ActiveField accountBranch = new StandardActiveField(100714, "Branch", null, String.class);
    public static final ActiveField accountAdvisor = new StandardActiveField(100715, "Advisor", null, String.class);
    public static final ActiveField accountCurrency = new StandardActiveField(100716, "Currency", null, String.class);
    public static final ActiveField accountStatus = new StandardActiveField(100717, "Account Status", null, String.class);
    public static final ActiveField assetClass = new StandardActiveField(100718, "Asset Class", null, String.class);

    // Other names callers use for the fields above.
    public static final ActiveField ACCOUNT = accountNumber;
    /**
     * Each alias is the same instance as its target, so == and collection membership treat them as
     * one field. For example, ACCOUNT_NAME is in accountFields because accountName is.
     */
    public static final ActiveField ACCOUNT_NAME = accountName;
    public static final ActiveField ACTION = orderAction;
    public static final ActiveField CANCELLED_QUANTITY = orderCanceledQuantity;
    public static final ActiveField DURATION = orderDuration;
    public static final ActiveField EXECUTED_QUANTITY = orderExecutedQuantity;
    public static final ActiveField FILLED_QUANTITY = orderFilledQuantity;
    public static final ActiveField LIMIT_PRICE = orderLimitPrice;
    public static final ActiveField ORDER_TYPE = orderType;
    public static final ActiveField PRICE = commonPrice;
    public static final ActiveField QUANTITY = commonQuantity;
    public static final ActiveField REMAINING_QUANTITY = orderRemainingQuantity;
    public static final ActiveField STOP_PRICE = orderStopPrice;
    /**
     * SYMBOL refers to commonSecurity (100104), not to the private commonSymbol field (100101).
     */
    public static final ActiveField SYMBOL = commonSecurity;
    /**
     * The target is not in allFields, so getField(TOTAL_QUANTITY.getOrdinal()) returns null;
     * EXECUTED_QUANTITY and CANCELLED_QUANTITY behave the same way.
     */
    public static final ActiveField TOTAL_QUANTITY = orderTotalQuantity;
    public static final ActiveField COST_BASIS = holdCostBasis;
    public static final ActiveField DAY_CHANGE = holdPriceChange;
    public static final ActiveField DAY_CHANGE_PERCENT = holdPriceChangePct;
    public static final ActiveField GAIN_LOSS = holdGainLoss;
    public static final ActiveField GAIN_LOSS_PERCENT = holdGainLossPct;
    public static final ActiveField MARKET_VALUE = holdValue;
    public static final ActiveField UNIT_COST = holdUnitCost;
    public static final ActiveField SETTLEMENT_DATE = activitySettlementDate;
    public static final ActiveField TRADE_DATE = activityTransDate;
    public static final ActiveField INCOME_RATING = ratingIncome;
    public static final ActiveField INVESTMENT_RATING = ratingInvestment;
    public static final ActiveField VOLATILITY_RATING = ratingVolatility;
    public static final ActiveField PREV_INCOME_RATING = ratingOpPrevIncome;
    public static final ActiveField PREV_INVESTMENT_RATING = ratingOpPrevInvestment;
    public static final ActiveField PREV_VOLATILITY_RATING = ratingOpPrevVolatility;
    public static final ActiveField OPINION_DATE = ratingOpChangeDate;
    public static final ActiveField RESEARCH_ANALYSTS = ratingResearchAnalyst;
    public static final ActiveField RESEARCH_CATEGORY = ratingResearchCategory;
    /**
     * accountValue names accountNetValue, so it is a member of accountFields.
     */
    public static final ActiveField accountValue = accountNetValue;
    public static final ActiveField productClass = holdProductClass;
    public static final ActiveField security = commonSecurity;
    public static final ActiveField securityName = commonSecurityDescription;
    public static final ActiveField sector = holdSector;
    public static final ActiveField sizeAndStyle = holdSizeStyle;
    public static final ActiveField activityDate = activityTransDate;
    public static final ActiveField activityTrailerInfo = activityDescription;
    /**
     * The same list object as orderDetailFields. It can be read here only because that blank final
     * was assigned in a static block above, which the compiler checks.
     */
    public static final Collection ORDER_DETAIL_COLUMNS = orderDetailFields;
}
