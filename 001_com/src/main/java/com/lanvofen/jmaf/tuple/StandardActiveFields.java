/*
 * Builds a catalogue of field descriptors as static constants, each made from an ordinal, a name,
 * usually a short name, sometimes a longer label, and the class of the field's values. It groups
 * them into arrays that the lookup and listing methods read. Class initialization runs in text
 * order: the constants, then standardFields, then a static block that checks standardFields for
 * repeated ordinals when assertions are on, seeds the variable-precision set and installs an empty
 * CCS list, which builds the combined array. The portfolio, hotlist, exclusion and tool-tip
 * members are set up only after that block. findField resolves a name by scanning the groups in a
 * fixed order, and the CCS and additional-field setters rebuild the combined array that
 * getAllFields and the available-field queries filter through the exclusion lists. The constants
 * at the end add more descriptors outside every group, plus alias names that hold the very same
 * objects as the constants above.
 */
package com.lanvofen.jmaf.tuple;

import com.lanvofen.jmaf.ActiveFieldToolTipProvider;
import com.lanvofen.jmaf.util.DateTime;
import com.lanvofen.jmaf.util.Price;
import com.lanvofen.jmaf.util.RString;
import com.lanvofen.util.ArrayUtil;
import com.lanvofen.util.Debug;
import com.lanvofen.util.common.CommonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Has only static members and is abstract, so it cannot be instantiated itself; callers reach
 * every constant and method through the class name.
 */
public abstract class StandardActiveFields
{
    /**
     * Every constructor call passes the ordinal first and the value class last. The strings in
     * between are a name, a short name and, in the five-argument form, one more label. The 512 to
     * 530 block is declared before the descriptors whose ordinals start at 0, so declaration order
     * says nothing about ordinal order.
     */
    public static final ActiveField TRADE_EXCHANGE = new StandardActiveField( 512, "TradeExchange", "XT", "Trade Exchange", String.class );
    public static final ActiveField BID_EXCHANGE = new StandardActiveField( 513, "BidExchange", "XB", "Bid Exchange", String.class );
    public static final ActiveField ASK_EXCHANGE = new StandardActiveField( 514, "AskExchange", "XA", "Ask Exchange", String.class );
    /**
     * DIRECTION and UPC use the four-argument form and are in no group array, so findField,
     * getStandardFields and getAllFields never return them; they are reachable only through these
     * constants and the direction alias.
     */
    public static final ActiveField DIRECTION = new StandardActiveField( 519, "Direction", "Dr", Boolean.class );
    public static final ActiveField UPC = new StandardActiveField( 520, "UPC", "UPC", Boolean.class );
    public static final ActiveField FIFTY_TWO_WEEK_HIGH = new StandardActiveField( 521, "52wkhi", "52H", "52Wk High", Price.class );
    public static final ActiveField FIFTY_TWO_WEEK_LOW = new StandardActiveField( 522, "52wklo", "52L", "52Wk Low", Price.class );
    /**
     * The three reserved descriptors are in no group array. RESERVED_DBCAPI takes ordinal 530,
     * which sits between 524 and 525 in declaration order. The aliases near the end give these
     * three the extra names FIRST_, SECOND_ and THIRD_IGNORED_FIELD.
     */
    public static final ActiveField RESERVED = new StandardActiveField( 523,"*RESERVED*", "R", String.class );
    public static final ActiveField RESERVED_AP = new StandardActiveField( 524,"*RESERVED-AP*", "R-AP", String.class );
    public static final ActiveField RESERVED_DBCAPI = new StandardActiveField( 530,"*RESERVED-DBCAPI*", "R-DBCAPI", Boolean.class );
    public static final ActiveField NAV = new StandardActiveField( 525, "Nav", "NAV", "NAV", Price.class );
    public static final ActiveField EXT_HOURS = new StandardActiveField( 526, "ExtHours", "Ext", "ExtHours", Price.class );
    public static final ActiveField SETTLEMENT = new StandardActiveField( 527, "Settlement", "Set", String.class );
    public static final ActiveField BASECODE = new StandardActiveField( 528, "Basecode", "Bc", String.class );

    /**
     * The descriptor built in this block is stored in no field or array of this class, so nothing
     * here can reach it again. Any lasting effect comes from the StandardActiveField constructor
     * alone. The same holds for every block of bare constructor calls below, and their ordinals
     * (529, 18 to 21, 27 to 29, 33 and 34, 53 to 55, 208 to 210, 1994, 2002, 2005 to 2008, 5049,
     * 5099) are outside the duplicate check.
     */
    static
    {
        new StandardActiveField( 529, "NumDeltas", "ND", Integer.class );
    }

    /**
     * Ordinals are not assigned in declaration order: ASK is 10 yet BID, declared after it, is 6.
     * The duplicate check in the static block compares ordinal values pairwise, so it does not
     * care about their order in the array.
     */
    public static final ActiveField LAST = new StandardActiveField( 0, "Last", "L", Price.class );
    public static final ActiveField HIGH = new StandardActiveField( 4, "High", "H", Price.class );
    public static final ActiveField LOW = new StandardActiveField( 5, "Low", "Lo", Price.class );
    public static final ActiveField ASK = new StandardActiveField( 10, "Ask", "A", Price.class );
    public static final ActiveField BID = new StandardActiveField( 6, "Bid", "B", Price.class );

    /**
     * None of the numbered previous price, bid or ask descriptors is in standardFields. They are
     * reached only through these constants and aliases such as prevPrice1 and prevBid2, never
     * through findField.
     */
    public static final ActiveField PREV_PRICE1 = new StandardActiveField( 1, "Prev1", "P1", Price.class );
    public static final ActiveField PREV_PRICE2 = new StandardActiveField( 2, "Prev2", "P2", Price.class );
    public static final ActiveField PREV_PRICE3 = new StandardActiveField( 3, "Prev3", "P3", Price.class );
    public static final ActiveField PREV_BID1 = new StandardActiveField( 7, "PrvBid1", "PB1", Price.class );
    public static final ActiveField PREV_BID2 = new StandardActiveField( 8, "PrvBid2", "PB2", Price.class );
    public static final ActiveField PREV_BID3 = new StandardActiveField( 9, "PrvBid3", "PB3", Price.class );
    public static final ActiveField PREV_ASK1 = new StandardActiveField( 11, "PrvAsk1", "PA1", Price.class );
    public static final ActiveField PREV_ASK2 = new StandardActiveField( 12, "PrvAsk2", "PA2", Price.class );
    public static final ActiveField PREV_ASK3 = new StandardActiveField( 13, "PrvAsk3", "PA3", Price.class );

    /**
     * OPEN, OPEN2, CLOSE and CLOSE2 are all listed in standardFields. The aliases open,
     * OPEN_PRICE, close, CLOSE_PRICE and closePrice refer to the same objects.
     */
    public static final ActiveField OPEN = new StandardActiveField( 14, "Open", "O", Price.class );
    public static final ActiveField OPEN2 = new StandardActiveField( 15, "Open2", "O2", Price.class );
    public static final ActiveField CLOSE = new StandardActiveField( 16, "Close", "C", Price.class );
    public static final ActiveField CLOSE2 = new StandardActiveField( 17, "Close2", "C2", Price.class );

    static
    {
        new StandardActiveField (18, "Susp1", "s1", Price.class);
        new StandardActiveField (19, "Susp2", "s2", Price.class);
        new StandardActiveField (20, "Resm1", "r1", Price.class);
        new StandardActiveField (21, "Resm2", "r2", Price.class);
    }

    /**
     * PREV_PRICE carries the longer label "Previous". It is the target of the aliases PREVIOUS,
     * PREVIOUS_CLOSE_PRICE and prevPrice.
     */
    public static final ActiveField PREV_PRICE = new StandardActiveField( 22, "PrevPrice", "Prev", "Previous", Price.class );
    /**
     * VOLUME is one of the four descriptors the static block registers as variable precision.
     * Because TOTAL_VOLUME and volume hold this same object, isVariablePrecision is true for them
     * too.
     */
    public static final ActiveField VOLUME = new StandardActiveField( 23, "Volume", "V", Integer.class );
    public static final ActiveField OPEN_INTEREST = new StandardActiveField( 24, "OpenInt", "OI", "Open Interest", Integer.class );
    public static final ActiveField EXPIRATION = new StandardActiveField( 25, "Expiration", "Exp", DateTime.class );
    /**
     * TIME is the object behind four later names: LAST_QUOTE_TIME, time, UTC_ABS_UPDATE_TIME, and
     * through the cast at declaration the LAST_QUOTE_TIME constant. It is distinct from
     * LAST_TRADE_TIME at ordinal 57.
     */
    public static final ActiveField TIME = new StandardActiveField( 26, "Time", "t", DateTime.class );

    static
    {
        new StandardActiveField( 27, "PrvTm1", "P1t", DateTime.class );
        new StandardActiveField( 28, "PrvTm2", "P2t", DateTime.class );
        new StandardActiveField( 29, "PrvTm3", "P3t", DateTime.class );
    }

    /**
     * YIELD is Double-valued and listed in standardFields. The bondYield alias is the only other
     * name for it.
     */
    public static final ActiveField YIELD = new StandardActiveField( 30, "Yield", "Yld", Double.class );
    /**
     * ISSUE and COUPON_OPEN are private and not final, yet standardFields lists them. Callers
     * still obtain them through getStandardFields, findField and getAllFields, and the array keeps
     * the objects created here even if these fields were reassigned later inside this class.
     */
    private static ActiveField ISSUE = new StandardActiveField( 31, "Issue", "Iss", DateTime.class );
    private static ActiveField COUPON_OPEN = new StandardActiveField( 32, "CouponO", "Spnd2", Double.class );

    static
    {
        // These two descriptors pass null as the short name and are kept in no array. What a null
        // short name means is left to the constructor.
        new StandardActiveField( 33, "Index", null, Price.class );
        new StandardActiveField( 34, "PrevIndex", null, Price.class );
    }

    /**
     * CONDCODE is in no group array, so findField cannot resolve it; it is reached through this
     * constant and condCode. BID_SIZE and ASK_SIZE, by contrast, are in standardFields.
     */
    public static final ActiveField CONDCODE = new StandardActiveField( 37, "CondCode", "Cond", Integer.class );
    public static final ActiveField BID_SIZE = new StandardActiveField( 38, "Bid Size", "BS", Integer.class );
    public static final ActiveField ASK_SIZE = new StandardActiveField( 39, "Ask Size", "AS", Integer.class );
    
    /**
     * The eleven private descriptors with ordinals 40 to 50 pass null as the short name. They are
     * still listed in standardFields, so findField and getAllFields expose them even though no
     * public constant or alias names them.
     */
    private static ActiveField PLATTS_PERM_BIT = new StandardActiveField( 40, "Platts PermBit", null, Integer.class );
    private static ActiveField PLATTS_PERM_BYTE = new StandardActiveField( 41, "Platts PermByte", null, Integer.class );
    private static ActiveField PLATTS_REUTERS = new StandardActiveField( 42, "Platts Reuters", null, String.class );
    private static ActiveField PLATTS_DESC = new StandardActiveField( 43, "Platts Desc", null, String.class );
    private static ActiveField PLATTS_FREQ = new StandardActiveField( 44, "Platts Freq", null, Integer.class );
    private static ActiveField PLATTS_CURRENCY = new StandardActiveField( 45, "Platts Currency", null, Double.class );
    private static ActiveField PLATTS_UNITS = new StandardActiveField( 46, "Platts Units", null, Integer.class );
    private static ActiveField PLATTS_PRICEX = new StandardActiveField( 47, "Platts PriceX", null, Double.class );
    private static ActiveField PLATTS_START_DATE = new StandardActiveField( 48, "Platts Start Date", null, DateTime.class );
    private static ActiveField PLATTS_END_DATE = new StandardActiveField( 49, "Platts End Date", null, DateTime.class );
    private static ActiveField PLATTS_SESSIONS = new StandardActiveField( 50, "Platts Sessions", null, Integer.class );

    static
    {
        new StandardActiveField( 53, "PrevOpen", "PO", Price.class );
        new StandardActiveField( 54, "PrevHigh", "PH", Price.class );
        new StandardActiveField( 55, "PrevLow", "PL", Price.class );
    }

    /**
     * TRADE_SIZE is what LAST_VOLUME and tradeSize alias. TOTAL_VOLUME, in contrast, is VOLUME, so
     * "last volume" and "total volume" are two different descriptors.
     */
    public static final ActiveField TRADE_SIZE = new StandardActiveField( 56, "TradeSize", "Tsz", "Trade Size", Integer.class );
    public static final ActiveField LAST_TRADE_TIME = new StandardActiveField( 57, "Last Trade Time", "LTT", DateTime.class );
    public static final ActiveField CUMULATIVE_VOLUME = new StandardActiveField( 58, "Cumulative Volume", "CVol", Integer.class );

    /**
     * EXP2 is String-valued and in no group array. The aliases exp2 and expirationLabel reach it,
     * while expiration and EXPIRATION_DATE reach the DateTime-valued EXPIRATION instead.
     */
    public static final ActiveField DESCRIPTION2 = new StandardActiveField(59, "Description2", "Dsc2", "Description2", String.class );
    public static final ActiveField EXP2 = new StandardActiveField( 60, "Exp2", "EP2", String.class );
    public static final ActiveField DELIVERY_DATE = new StandardActiveField( 61, "DeliveryDate", "DelivDt", "Delivery Date", DateTime.class );
    public static final ActiveField TRADE_DAYS = new StandardActiveField( 62, "Trade Days", "TDT", Integer.class );
    public static final ActiveField SYMBOL2 = new StandardActiveField( 63, "Symbol2", "Symbol2", String.class );
    /**
     * Ordinals jump from 63 to 200 here. The duplicate check only looks for equal values, so gaps
     * between ordinals are allowed.
     */
    public static final ActiveField STRIKE = new StandardActiveField( 200, "Strike", "Strike", Double.class );
    public static final ActiveField EXCHANGE = new StandardActiveField( 201, "Exchange", "Ex", String.class );
    public static final ActiveField DESCRIPTION = new StandardActiveField( 202, "Description", "Dsc", String.class );
    /**
     * UPDATE_NUM and CONTRIBUTOR below are private and non-final like ISSUE, but standardFields
     * lists both, so they are public through the arrays.
     */
    private static ActiveField UPDATE_NUM = new StandardActiveField( 203, "UpdateNum", "Upn", Integer.class );
    public static final ActiveField ROOT = new StandardActiveField( 204, "Root", "Rt", String.class );
    public static final ActiveField TYPE = new StandardActiveField( 205, "Type", "Tp", Integer.class );
    /**
     * DELAY is in no group array and is a different descriptor from MINUTES_DELAYED at 5015. The
     * aliases split between them: delay and DELAYED point here, while DELAY_MINUTES, delayMinutes,
     * MIN_DELAY and minutesDelayed point at MINUTES_DELAYED.
     */
    public static final ActiveField DELAY = new StandardActiveField( 206, "Delay", "Dy", Integer.class );
    private static ActiveField CONTRIBUTOR = new StandardActiveField( 207, "Contributor", "Contrb", String.class );

    static
    {
        new StandardActiveField( 208, "PrCntrb1", "PW1", String.class );
        new StandardActiveField( 209, "PrCntrb2", "PW2", String.class );
        new StandardActiveField( 210, "PrCntrb3", "PW3", String.class );
    }

    /**
     * CONTRIB_SHORT is in standardFields, while the three contributor descriptors just above are
     * kept in no array at all.
     */
    public static final ActiveField CONTRIB_SHORT = new StandardActiveField( 211, "ContribShort", "WS", String.class );

    /**
     * BASE has ordinal 999 and a null short name, and is still part of standardFields, so
     * findField can resolve it by name.
     */
    public static final ActiveField BASE = new StandardActiveField( 999, "Base", null, String.class );

    static
    {
        new StandardActiveField( 1994, "Chart Trend", "CTr", String.class);
    }

    public static final ActiveField SPEC = new StandardActiveField( 1995, "Spec", "SP", String.class );
    public static final ActiveField DELIVERY = new StandardActiveField( 1996, "Delivery", "Deliv", String.class );
    /**
     * BID_ASK carries RString values, as do LAST_CHANGE, B_SIZE_X_A_SIZE, BUYER_ID, SELLER_ID,
     * COMPOSITE_VALUE, COMPOSITE_SUMMARY and the two participant descriptors further down.
     */
    public static final ActiveField BID_ASK = new StandardActiveField( 1997, "Bid-Ask", "BA", RString.class );
    public static final ActiveField SYMBOL = new StandardActiveField( 1998, "Symbol", "Sym", String.class );
    public static final ActiveField DTE = new StandardActiveField( 1999, "DTE", "DTE", Integer.class );
    /**
     * CHANGE carries the label "Net Change" and is aliased as NET_CHANGE, netChange, change and
     * Change. Java names are case-sensitive, so change and Change are two distinct static fields
     * holding one object.
     */
    public static final ActiveField CHANGE = new StandardActiveField( 2000, "Change", "Chg", "Net Change", Price.class );
    public static final ActiveField MIDPOINT = new StandardActiveField( 2001, "Midpoint", "Mid", Price.class );

    static
    {
        new StandardActiveField( 2002, "PrevMid", "PMP", Price.class );
    }

    /**
     * DATE is what LAST_UPDATE_TIME aliases further down. It is a separate descriptor from TIME
     * and TRADING_DAY, all three DateTime-valued.
     */
    public static final ActiveField DATE = new StandardActiveField( 2003, "Date", "D", DateTime.class );
    public static final ActiveField PERCENT_CHANGE = new StandardActiveField( 2004, "% Change", "%Chg", Price.class );

    static
    {
        new StandardActiveField( 2005, "ChgHigh", "ChH", Price.class );
        new StandardActiveField( 2006, "ChgLow", "ChL", Price.class );
        new StandardActiveField( 2007, "ChgMid", "ChMP", Price.class );
        new StandardActiveField( 2008, "ChgIndex", "ChInd", Price.class );
    }

    /**
     * The six status descriptors and MSTATUS are in no group array. STATUS1 and STATUS6 are reused
     * further down as TRADE_FLAG and EXT_FLAGS, and MSTATUS as marketStatus and mStatus.
     */
    public static final ActiveField STATUS1 = new StandardActiveField( 5001, "Status1", "Status1", Integer.class );
    public static final ActiveField STATUS2 = new StandardActiveField( 5002, "Status2", "Status2", Integer.class );
    public static final ActiveField STATUS3 = new StandardActiveField( 5003, "Status3", "Status3", Integer.class );
    public static final ActiveField STATUS4 = new StandardActiveField( 5004, "Status4", "Status4", Integer.class );
    public static final ActiveField STATUS5 = new StandardActiveField( 5005, "Status5", "Status5", Integer.class );
    public static final ActiveField STATUS6 = new StandardActiveField( 5006, "Status6", "Status6", Integer.class );
    public static final ActiveField MSTATUS = new StandardActiveField( 5007, "MStatus", "MStatus", Integer.class );
    public static final ActiveField ANNUAL_DIVIDEND = new StandardActiveField( 5008, "Annual Dividend", "AnnDiv", Double.class );
    public static final ActiveField CUSIP = new StandardActiveField( 5009, "CUSIP", "CUSIP", String.class );
    public static final ActiveField DIVIDEND = new StandardActiveField( 5010, "Dividend", "Div", Double.class );
    public static final ActiveField DIVIDEND_YIELD = new StandardActiveField( 5011, "Dividend Yield", "DivYld", Double.class );
    public static final ActiveField EPS = new StandardActiveField( 5012, "EPS", "EPS", Double.class );
    public static final ActiveField PE = new StandardActiveField( 5013, "PE", "PE", Double.class );
    /**
     * SHARES is the only Long-valued descriptor here. It is one of the four variable-precision
     * fields, so shares and sharesOutstanding also test true in isVariablePrecision.
     */
    public static final ActiveField SHARES = new StandardActiveField( 5014, "Shares", "Shares", Long.class );
    public static final ActiveField MINUTES_DELAYED = new StandardActiveField( 5015, "Minutes Delayed", "MinDel", Integer.class );
    public static final ActiveField BETA = new StandardActiveField( 5016, "BETA", "BETA", Double.class );
    public static final ActiveField HEADLINE_COUNT = new StandardActiveField( 5017, "Headline Count", "HC", Integer.class );
    public static final ActiveField VWAP = new StandardActiveField( 5018, "VWAP", "VWAP", Double.class );
    /**
     * GMT_OFFSET, PRICE_DISPLAY_FORMAT and MINIMUM_TRADE_INCREMENT are in no group array. They are
     * reached only through their constants and the aliases gmtOffset, timeZone, priceDisplayFormat
     * and minimumTradeIncrement.
     */
    public static final ActiveField GMT_OFFSET = new StandardActiveField( 5019, "GMT Offset", "GMT Offset", Integer.class );
    public static final ActiveField PRICE_DISPLAY_FORMAT = new StandardActiveField( 5020, "Price Display Format", "Price Format", Integer.class );
    public static final ActiveField MINIMUM_TRADE_INCREMENT = new StandardActiveField( 5021, "Minimum Trade Increment", "MinInc", Double.class );
    /**
     * AVERAGE_VOLUME is Double-valued, unlike Integer VOLUME, and is registered as variable
     * precision alongside it.
     */
    public static final ActiveField AVERAGE_VOLUME = new StandardActiveField( 5025, "Average Volume", "AvgVol", Double.class );

    /**
     * SETTLEMENT_PRICE further down aliases NEW_SETTLEMENT, not the String-valued SETTLEMENT at
     * 527; OLD_SETTLE and oldSettlement alias OLD_SETTLEMENT.
     */
    public static final ActiveField OLD_SETTLEMENT = new StandardActiveField( 5026, "OldSettlement", "OldSet", Price.class );
    public static final ActiveField NEW_SETTLEMENT = new StandardActiveField( 5027, "NewSettlement", "NewSet", Price.class );

	/**
	 * SYMBOL_STATUS has the name "Status" and the short name "SymbolStatus", and is in no group
	 * array. The STATUS alias further down points here, not at STATUS1.
	 */
	public static final ActiveField SYMBOL_STATUS = new StandardActiveField( 5028, "Status", "SymbolStatus", Integer.class );
    /**
     * CATEGORY is Integer-valued and in no group array; SECURITY_TYPE and category alias it.
     */
    public static final ActiveField CATEGORY = new StandardActiveField( 5031, "Category", "Cat", Integer.class );
    public static final ActiveField MATURITY_DATE = new StandardActiveField( 5032, "Maturity Date", "MatDate", DateTime.class );
    /**
     * Three coupon descriptors differ in value class: COUPON is Integer, COUPON_STR is String and
     * the private COUPON_OPEN is Double. Only COUPON and COUPON_OPEN are in standardFields.
     */
    public static final ActiveField COUPON = new StandardActiveField( 5033, "Coupon", "Coupon", Integer.class );
    public static final ActiveField FIFTY_TWO_WEEK_HIGH_DATE = new StandardActiveField( 5035, "52wkhiDate", "52HD", "52Wk H Date", DateTime.class );
    public static final ActiveField FIFTY_TWO_WEEK_LOW_DATE = new StandardActiveField( 5036, "52wkloDate", "52LD", "52Wk L Date", DateTime.class );
    public static final ActiveField X_DIV_DATE = new StandardActiveField( 5037, "XDivDate", "XDD", "XDiv Date", DateTime.class );
    
    public static final ActiveField CURRENCY = new StandardActiveField( 5038, "Currency", "Curr", "Currency Code", String.class );
    public static final ActiveField REVENUE = new StandardActiveField( 5039, "Revenue", "Rev", "Annual Revenue", Double.class );
    public static final ActiveField DIVIDEND_INTERVAL = new StandardActiveField( 5040, "DivInterval", "DivInt", "Dividend Interval", Integer.class );
    public static final ActiveField UNDERLYING = new StandardActiveField( 5041, "Underlying", "Underlying", "Underlying symbol", String.class );
    public static final ActiveField ISSUE_DESCRIPTION = new StandardActiveField( 5042, "Issue Description", "IssueDesc", "Issue Description", String.class );
    /**
     * TRADING_DAY is the last entry of standardFields. The aliases TRADE_DATE and tradingDay point
     * here rather than at DATE or LAST_TRADE_DATE.
     */
    public static final ActiveField TRADING_DAY = new StandardActiveField( 5048, "TradingDay", "CTDate", "Current Trading Date", DateTime.class );

    static
    {
        new StandardActiveField( 5049, "SymbolId", "SymID", Integer.class );
    }

    public static final ActiveField OPTION_TYPE = new StandardActiveField( 5051, "OptionType", "Opt", "Option Type", String.class );
    public static final ActiveField ASK_YIELD = new StandardActiveField( 5055, "AskYield", "AYld", "Ask Yield", Double.class );
    public static final ActiveField BID_YIELD = new StandardActiveField( 5056, "BidYield", "BYld", "Bid Yield", Double.class );
    
    public static final ActiveField CONTRACT_HIGH = new StandardActiveField( 5057, "ContractHigh", "ContHi", "Contract High", Price.class );
    public static final ActiveField CONTRACT_HIGH_DATE = new StandardActiveField( 5058, "ContractHighDate", "ContHiDt", "Contract High Date", DateTime.class );
    public static final ActiveField CONTRACT_LOW = new StandardActiveField( 5059, "ContractLow", "ContLo", "Contract Low", Price.class );
    public static final ActiveField CONTRACT_LOW_DATE = new StandardActiveField( 5060, "ContractLowDate", "ContLoDt", "Contract Low Date", DateTime.class );
    
    /**
     * OPTION_FLAGS and GAMMA_EXP are in no group array, so neither is resolvable by findField.
     */
    public static final ActiveField OPTION_FLAGS = new StandardActiveField( 5061, "OptionFlags", "OptionFlags", Integer.class );
    public static final ActiveField GAMMA_EXP = new StandardActiveField( 5062, "GammaExp", "GammaExp", Integer.class );
    /**
     * The block-trade descriptors use the six-argument constructor, which passes one more string
     * after the longer label. Counts are Integer-valued and aggregate volumes Double-valued.
     */
    public static final ActiveField BLOCK_TRADE1 = new StandardActiveField( 5067, "BlockTrade1", "BTrd1", "BlockTrade1", "Number of trades between 10,000 and 49,999 shares", Integer.class );
    public static final ActiveField BLOCK_TRADE2 = new StandardActiveField( 5068, "BlockTrade2", "BTrd2", "BlockTrade2", "Number of trades between 50,000 and 99,999 shares", Integer.class );
    public static final ActiveField BLOCK_TRADE3 = new StandardActiveField( 5069, "BlockTrade3", "BTrd3", "BlockTrade3", "Number of trades over 100,000 shares", Integer.class );
    public static final ActiveField BLOCK_TRADE_VOL1 = new StandardActiveField( 5070, "BlockTradeVol1", "BTrdVol1", "BlockTradeVol1", "Aggregate volume of shares traded in trades between 10,000 and 49,999 shares", Double.class );
    public static final ActiveField BLOCK_TRADE_VOL2 = new StandardActiveField( 5071, "BlockTradeVol2", "BTrdVol2", "BlockTradeVol2", "Aggregate volume of shares traded in trades between 50,000 and 99,999 shares", Double.class );
    public static final ActiveField BLOCK_TRADE_VOL3 = new StandardActiveField( 5072, "BlockTradeVol3", "BTrdVol3", "BlockTradeVol3", "Aggregate volume of shares traded over 100,000 shares", Double.class );
    public static final ActiveField BUYER_ID = new StandardActiveField( 5073, "BuyerID", "BuyID", "BuyerID", RString.class );
    public static final ActiveField SELLER_ID = new StandardActiveField( 5074, "SellerID", "SellID", "SellerID", RString.class );
    
    /**
     * The sequence-number and qualifier descriptors from 5078 to 5097 are in no group array. The
     * qualifiers are Byte-valued; TRADE_CONDITION_1 to 4 alias the LAST_Q ones and
     * EXT_TRADE_CONDITION_1 to 4 alias the FORM_T_Q ones.
     */
    public static final ActiveField LAST_SEQ_NUM = new StandardActiveField( 5078, "LastSeqNum", "LastSeqNum", Integer.class );
    public static final ActiveField BID_SEQ_NUM = new StandardActiveField( 5079, "BidSeqNum", "BidSeqNum", Integer.class );
    public static final ActiveField ASK_SEQ_NUM = new StandardActiveField( 5080, "AskSeqNum", "AskSeqNum", Integer.class );
    public static final ActiveField FORM_T_SEQ_NUM = new StandardActiveField( 5081, "FormTSeqNum", "FormTSeqNum", Integer.class );
    public static final ActiveField LAST_Q1 = new StandardActiveField( 5082, "LastQ1", "LastQ1", Byte.class );
    public static final ActiveField LAST_Q2 = new StandardActiveField( 5083, "LastQ2", "LastQ2", Byte.class );
    public static final ActiveField LAST_Q3 = new StandardActiveField( 5084, "LastQ3", "LastQ3", Byte.class );
    public static final ActiveField LAST_Q4 = new StandardActiveField( 5085, "LastQ4", "LastQ4", Byte.class );
    public static final ActiveField BID_Q1 = new StandardActiveField( 5086, "BidQ1", "BidQ1", Byte.class );
    public static final ActiveField BID_Q2 = new StandardActiveField( 5087, "BidQ2", "BidQ2", Byte.class );
    public static final ActiveField BID_Q3 = new StandardActiveField( 5088, "BidQ3", "BidQ3", Byte.class );
    public static final ActiveField BID_Q4 = new StandardActiveField( 5089, "BidQ4", "BidQ4", Byte.class );
    public static final ActiveField ASK_Q1 = new StandardActiveField( 5090, "AskQ1", "AskQ1", Byte.class );
    public static final ActiveField ASK_Q2 = new StandardActiveField( 5091, "AskQ2", "AskQ2", Byte.class );
    public static final ActiveField ASK_Q3 = new StandardActiveField( 5092, "AskQ3", "AskQ3", Byte.class );
    public static final ActiveField ASK_Q4 = new StandardActiveField( 5093, "AskQ4", "AskQ4", Byte.class );
    public static final ActiveField FORM_T_Q1 = new StandardActiveField( 5094, "FormTQ1", "FormTQ1", Byte.class );
    public static final ActiveField FORM_T_Q2 = new StandardActiveField( 5095, "FormTQ2", "FormTQ2", Byte.class );
    public static final ActiveField FORM_T_Q3 = new StandardActiveField( 5096, "FormTQ3", "FormTQ3", Byte.class );
    public static final ActiveField FORM_T_Q4 = new StandardActiveField( 5097, "FormTQ4", "FormTQ4", Byte.class );
    
    /**
     * INSTRUMENT_TYPE at 5120 is declared before MARKET_CAP at 5022, and it is in no group array.
     */
    public static final ActiveField INSTRUMENT_TYPE = new StandardActiveField( 5120, "InstrumentType", "IT", Integer.class );

    /**
     * MARKET_CAP is listed in standardFields and registered as variable precision. The two range
     * descriptors after it are in no group array.
     */
    public static final ActiveField MARKET_CAP = new StandardActiveField( 5022, "Market Cap", "Cap", Double.class );
    public static final ActiveField PERCENT_IN_RANGE = new StandardActiveField( 5023, "% In Range", "%InR", Price.class );
    public static final ActiveField YEARLY_PERCENT_IN_RANGE = new StandardActiveField( 5024, "Yearly % In Range", "Y%InR", Price.class );
    public static final ActiveField TICK= new StandardActiveField( 5030, "Tick", "T", String.class );

    public static final ActiveField COUPON_STR = new StandardActiveField( 5034, "CouponStr", "CouponStr", String.class );

    /**
     * FIN_IND and ACT_IND are in no group array. The qualifier and finInd aliases reach FIN_IND;
     * actInd reaches ACT_IND.
     */
    public static final ActiveField FIN_IND = new StandardActiveField( 5043, "FinInd", "FI", "Financial Indicator", String.class );
    public static final ActiveField ACT_IND = new StandardActiveField( 5044, "ActInd", "AI", "Activity Indicator", String.class );
   
    public static final ActiveField LAST_CHANGE = new StandardActiveField( 5045, "LastChange", "L+Chg", "Last+Change", RString.class );
    public static final ActiveField B_SIZE_X_A_SIZE = new StandardActiveField( 5046, "BSizeXASize", "BSxAS", "Bid/Ask Size", RString.class );
    /**
     * STATUS_FLAGS carries StatusFlags values. That class is not imported, so it resolves from
     * this package.
     */
    public static final ActiveField STATUS_FLAGS = new StandardActiveField( 5047, "StatusF", "FL", "Flags", StatusFlags.class );
    public static final ActiveField OPTION_TYPE_SNS = new StandardActiveField( 5054, "OptionTypeSNS", "Opt S/NS", "Option Type (S/NS)", String.class );
    public static final ActiveField EXT_HOURS_CHANGE = new StandardActiveField( 5063, "ExtHoursChange", "Ext Chg", "ExtHours Net Change", Price.class );
    public static final ActiveField EXT_HOURS_PERCENT_CHANGE = new StandardActiveField( 5064, "ExtHours%Change", "Ext %Chg", "ExtHours % Change", Price.class );
    /**
     * The three calculated descriptors are not in standardFields. setCCSFields adds each to
     * ccsCalculatedFields, and from there to the combined array, only when findField can resolve
     * the name that method tests for it.
     */
    public static final ActiveField MTD_PERCENT_CHANGE = new StandardCalculatedActiveField( 5065, "MTD%Change", "MTD%Chg", "MTD % Change", Price.class );
    public static final ActiveField YTD_PERCENT_CHANGE = new StandardCalculatedActiveField( 5066, "YTD%Change", "YTD%Chg", "YTD % Change", Price.class );
    public static final ActiveField BOOK_VAL_PER_SHARE = new StandardCalculatedActiveField( 5075, "BookValPShare", "BVpS", "Book Value per Share", Double.class );
    public static final ActiveField BLOCK_TRADE_TOTAL_COUNT = new StandardActiveField( 5076, "BlockTradeTotalCount", "BlockTradeTC", "BlockTradeTotalCount", "Aggregate number of block trades", Integer.class );
    public static final ActiveField BLOCK_TRADE_TOTAL_VOL = new StandardActiveField( 5077, "BlockTradeTotalVol", "BlockTradeTV", "BlockTradeTotalVol", "Aggregate volume of block trades", Double.class );
    /**
     * RECENT, MARKET and LAST_LS are Price-valued and sit at the end of standardFields, so they
     * appear in getAllFields before any CCS field.
     */
    public static final ActiveField RECENT = new StandardActiveField( 5098, "Recent", "Rct", "Recent", Price.class );

	public static final ActiveField MARKET = new StandardActiveField( 5116, "Market", "Mkt", "Market", Price.class );

    public static final ActiveField LAST_LS = new StandardActiveField( 5117, "LastLS", "L+S", "Last+Settle", Price.class );

    /**
     * The nine StandardAnalyticsField descriptors are all in standardFields. PSI takes 5115, out
     * of sequence with the rest, which run from 5100 to 5107.
     */
    public static final ActiveField IMPLIED_VOL = new StandardAnalyticsField( 5100, "ImpVol", "ImpVol", "ImpVol", Double.class );
    public static final ActiveField DELTA = new StandardAnalyticsField( 5101, "Delta", "Dl", "Delta", Double.class );
    public static final ActiveField GAMMA = new StandardAnalyticsField( 5102, "Gamma", "Gm", "Gamma", Double.class );
    public static final ActiveField RHO = new StandardAnalyticsField( 5103, "Rho", "Rh", "Rho", Double.class );
    public static final ActiveField THETA = new StandardAnalyticsField( 5104, "Theta", "Th", "Theta", Double.class );
    public static final ActiveField VEGA = new StandardAnalyticsField( 5105, "Vega", "Vg", "Vega", Double.class );
    public static final ActiveField PSI = new StandardAnalyticsField( 5115, "Psi", "Psi", "Psi", Double.class );
    public static final ActiveField THEORETICAL_PRICE = new StandardAnalyticsField( 5106, "TheoreticalPrice", "ThPt", "Theoretical Price", Price.class );
    public static final ActiveField OLD_SET_IV = new StandardAnalyticsField( 5107, "OldSetIV", "OSIV", "Old Set IV", Double.class );

    /**
     * The descriptor built here takes ordinal 5099 and, like the other bare constructions, is kept
     * in no array of this class.
     */
    static
    {
        new StandardActiveField( 5099, "", "", String.class );
    }

    /**
     * The four news descriptors are declared with their own subclass type, so the aliases further
     * down need no cast. They are in no group array, so findField and getAllFields never return
     * them.
     */
    public static final StandardAdditionalyProvidedActiveField NEWS_STORY_FLAG = new StandardAdditionalyProvidedActiveField( 5052, "News Story Flag", "News-SF", "News-SF", Boolean.class );
    public static final StandardAdditionalyProvidedActiveField NEWS_STORY_TIME = new StandardAdditionalyProvidedActiveField( 5053, "News Story Time", "News-ST", "News-ST", DateTime.class );
    public static final StandardAdditionalyProvidedActiveField NEWS_STORY_SERVICE = new StandardAdditionalyProvidedActiveField( 5118, "News Story Service", "News-SS", "News-SS", String.class );
    public static final StandardAdditionalyProvidedActiveField NEWS_STORY_INDICATOR = new StandardAdditionalyProvidedActiveField( 5119, "News Story Indicator", "News-SI", "News-SI", String.class );

    /**
     * Portfolio descriptors take an extra trailing byte. Every entry-level field passes 2, and
     * only USER_COMMENT and HOTLIST_VALUE pass 1. PORTFOLIO_EXT_ID is private but still returned
     * through portfolioEntryFields and findField.
     */
    private static ActiveField PORTFOLIO_EXT_ID = new StandardPortfolioActiveField( 6000, "PfExtId", "PfExtId", "PfExtId", String.class, (byte) 2 );
    public static final ActiveField PORTFOLIO_SHARES = new StandardPortfolioActiveField( 6001, "PfShares", "Qty", "Quantity", Double.class, (byte) 2 );
    public static final ActiveField PORTFOLIO_LONG = new StandardPortfolioActiveField( 6002, "Long", "Long", "Long", Integer.class, (byte) 2 );
    public static final ActiveField ENTRY_PRICE = new StandardPortfolioActiveField( 6004, "Entry Price", "PPrice", "Purch Price", Double.class, (byte) 2 );
    public static final ActiveField ENTRY_TIME = new StandardPortfolioActiveField( 6005, "Entry Time", "EntTime", "Time", DateTime.class, (byte) 2 );
    public static final ActiveField ENTRY_COMMISION = new StandardPortfolioActiveField( 6006, "Entry Commission", "EntFee", "Commission", Double.class, (byte) 2 );
    public static final ActiveField EXIT_PRICE = new StandardPortfolioActiveField( 6007, "Exit Price", "ExPrice", "Price", Double.class, (byte) 2 );
    public static final ActiveField EXIT_TIME = new StandardPortfolioActiveField( 6008, "Exit Time", "ExTime", "Time", DateTime.class, (byte) 2 );
    public static final ActiveField EXIT_COMMISION = new StandardPortfolioActiveField( 6009, "Exit Commission", "ExFee", "Commission", Double.class, (byte) 2 );
    public static final ActiveField VALUE_OF_PRICE_CHANGE = new StandardPortfolioActiveField( 6010, "ValueOfPriceChange", "VPC", "Price Change", Double.class, (byte) 2 );
    public static final ActiveField PORTFOLIO_COMMENT = new StandardPortfolioActiveField( 6011, "Comment", "Comment", "Comment", String.class, (byte) 2 );

    /**
     * PROFIT_LOSS, GAIN and the other value descriptors up to 6018 are in portfolioFields, not
     * portfolioEntryFields. OPEN_PROFIT_LOSS further down aliases GAIN, while profitLoss aliases
     * PROFIT_LOSS.
     */
    public static final ActiveField PROFIT_LOSS = new StandardPortfolioActiveField( 6012, "Profit/Loss", "G/L", "Gain/Loss", Double.class, (byte) 2 );
    public static final ActiveField GAIN = new StandardPortfolioActiveField( 6013, "Gain", "Gain", "Gain", Double.class, (byte) 2 );
    public static final ActiveField RETURN_PERCENT = new StandardPortfolioActiveField( 6014, "Return", "Return", "%Return", Double.class, (byte) 2 );
    public static final ActiveField MARKET_VALUE = new StandardPortfolioActiveField( 6015, "Market Value", "MktValue", "Market Value", Double.class, (byte) 2 );
    public static final ActiveField COST = new StandardPortfolioActiveField( 6016, "Cost", "Cost", "Cost", Double.class, (byte) 2 );
    public static final ActiveField TODAYS_CHANGE = new StandardPortfolioActiveField( 6017, "Today's Change", "TChange", "Today's Change", Double.class, (byte) 2 );
    public static final ActiveField PERCENT_TODAYS_CHANGE = new StandardPortfolioActiveField( 6018, "% Today's Change", "%TChange", "Today's % Change", Double.class, (byte) 2 );
    /**
     * USER_COMMENT has the name "UserComment" and sits in portfolioFields; HOTLIST_VALUE is the
     * only member of hotlistFields. Both are searched by findField after the standard and
     * portfolio-entry groups.
     */
    public static final ActiveField USER_COMMENT = new StandardPortfolioActiveField( 6501, "UserComment", "Comment", "Comment", String.class, (byte) 1 );
    public static final ActiveField HOTLIST_VALUE = new StandardPortfolioActiveField( 6502, "HotlistValue", "Value", "Value", String.class, (byte) 1 );
    /**
     * BAR_TIME is a plain StandardActiveField despite its 7000-range ordinal, and it is listed in
     * standardFields.
     */
    public static final ActiveField BAR_TIME = new StandardActiveField( 7001, "BarTime", "BTime", "Bar Time", DateTime.class );
    
    /**
     * These two reuse ordinals 521 and 522 from FIFTY_TWO_WEEK_HIGH and FIFTY_TWO_WEEK_LOW but are
     * separate objects outside standardFields, so the duplicate check never compares them. Whether
     * a set or map here treats them as equal to the 52-week fields is decided by ActiveField's
     * equals and hashCode.
     */
    public static final ActiveField ACTUAL_52WK_HIGH = new StandardActiveField(521, "act52wkhi", "A52H", "Actual 52Wk High", Price.class );
    public static final ActiveField ACTUAL_52WK_LOW = new StandardActiveField(522, "act52wklo", "A52L", "Actual 52Wk Low", Price.class );

    /**
     * Raw HashSet read by isVariablePrecision. It is declared before the static block, which fills
     * it, and setVariablePrecisionFields later replaces its contents wholesale.
     */
    private static Set variablePrecisionFields = new HashSet();
    /**
     * The order of this array is the order findField tries first and the order that opens
     * combinedFields. Portfolio, hotlist, news and calculated descriptors, and many declared
     * above, are not here, so only the members listed take part in the duplicate check.
     */
    private static ActiveField[] standardFields = new ActiveField[] {
    	TRADE_EXCHANGE, BID_EXCHANGE, ASK_EXCHANGE,
        FIFTY_TWO_WEEK_HIGH, FIFTY_TWO_WEEK_LOW, NAV, EXT_HOURS,
        SETTLEMENT, BASECODE, LAST_TRADE_TIME,
        CUMULATIVE_VOLUME, DELIVERY_DATE, DTE, TRADE_DAYS,
        SYMBOL2, LAST, HIGH, LOW, BID, ASK, OPEN, OPEN2,
        CLOSE, CLOSE2, 
        PREV_PRICE, VOLUME, OPEN_INTEREST, EXPIRATION,
        TIME, 
        YIELD, ISSUE, COUPON_OPEN, CONTRIBUTOR, CONTRIB_SHORT,
        BID_SIZE, ASK_SIZE, PLATTS_PERM_BIT, PLATTS_PERM_BYTE, PLATTS_REUTERS, PLATTS_DESC, PLATTS_FREQ, PLATTS_CURRENCY, PLATTS_UNITS,
        PLATTS_PRICEX, PLATTS_START_DATE, PLATTS_END_DATE, PLATTS_SESSIONS, TRADE_SIZE, BASE,
        STRIKE, EXCHANGE, DESCRIPTION, DESCRIPTION2, UPDATE_NUM, ROOT, TYPE, SPEC, DELIVERY,
        BID_ASK, SYMBOL, CHANGE, MIDPOINT, DATE, PERCENT_CHANGE, ANNUAL_DIVIDEND, CUSIP,
        DIVIDEND, DIVIDEND_YIELD, EPS, PE, SHARES, MINUTES_DELAYED, MARKET_CAP, BETA,
        HEADLINE_COUNT, VWAP, AVERAGE_VOLUME, OLD_SETTLEMENT, NEW_SETTLEMENT, TICK, MATURITY_DATE, COUPON,
        FIFTY_TWO_WEEK_HIGH_DATE, FIFTY_TWO_WEEK_LOW_DATE, X_DIV_DATE, CURRENCY, REVENUE, DIVIDEND_INTERVAL,
        UNDERLYING, ISSUE_DESCRIPTION,
        LAST_CHANGE, B_SIZE_X_A_SIZE,
        STATUS_FLAGS,
		OPTION_TYPE, BAR_TIME, OPTION_TYPE_SNS, ASK_YIELD, BID_YIELD, CONTRACT_HIGH, CONTRACT_HIGH_DATE, CONTRACT_LOW, CONTRACT_LOW_DATE,
		EXT_HOURS_CHANGE, EXT_HOURS_PERCENT_CHANGE, BLOCK_TRADE1, BLOCK_TRADE2, BLOCK_TRADE3, BLOCK_TRADE_VOL1, BLOCK_TRADE_VOL2,
		BLOCK_TRADE_VOL3, BLOCK_TRADE_TOTAL_COUNT, BLOCK_TRADE_TOTAL_VOL, BUYER_ID, SELLER_ID, IMPLIED_VOL, DELTA, GAMMA, RHO, THETA, VEGA, PSI, THEORETICAL_PRICE, OLD_SET_IV,
		RECENT, MARKET, LAST_LS, TRADING_DAY
    };
    /**
     * Initialized before the static block on purpose: rebuildAllFields reads
     * additionalFields.length while that block runs, so an empty array must already be in place.
     */
    private static ActiveField[] additionalFields = new ActiveField[] { };

    /**
     * Runs after every constant and array declared above it, but before the fields declared below
     * it. It therefore sees portfolioFields, portfolioEntryFields, hotlistFields, excludedFields
     * and toolTipProviders as still null.
     */
    static
    {
        if ( Debug.assertsEnabled )
        {
            // Verify that no duplicate ordinals
            for ( int index = 0; index < standardFields.length - 1; ++index )
            {
                // The inner loop starts at index, not index + 1, so its first pass pairs a field
                // with itself, and the index != index2 guard skips that pair. With three fields
                // the compared pairs are (0,1), (0,2) and (1,2), and the last index never needs to
                // be an outer index.
                for ( int index2 = index; index2 < standardFields.length; ++index2 )
                {
                    if ( index != index2 )
                    {
                        // Compares ordinal values, not object identity, and only among
                        // standardFields members. For n members this makes n(n-1)/2 comparisons,
                        // done only when assertions are enabled.
                        Debug.assertTrue( standardFields[ index ].getOrdinal() != standardFields[ index2 ].getOrdinal() );
                    }
                }
            }
        }

        // Registers the four variable-precision descriptors. Aliases declared later hold the same
        // objects, so they count as registered too without being listed.
        setVariablePrecisionFields( new ActiveField[] { VOLUME, AVERAGE_VOLUME, SHARES, MARKET_CAP } );
        // Installs an empty CCS list during class initialization. findField, called inside
        // setCCSFields, meets null portfolio, hotlist and CCS-calculated arrays here and skips
        // them through its null checks. Unless a standard field's name matches one of the three
        // tested names, ccsCalculatedFields ends up empty and combinedFields holds exactly the
        // standardFields members.
        setCCSFields( new ActiveField[] {
        });
    }
    /**
     * These three fields have no initializer, which keeps the values the static block above
     * assigned. An initializer here would run after that block and overwrite ccsFields,
     * ccsCalculatedFields and combinedFields.
     */
    private static ActiveField[] ccsFields; // CCS Fields
    /**
     * Rebuilt on each setCCSFields call. It holds some of MTD_PERCENT_CHANGE, YTD_PERCENT_CHANGE
     * and BOOK_VAL_PER_SHARE, always in that order.
     */
    private static ActiveField[] ccsCalculatedFields; // Fields that are CCS dependent
    /**
     * Only rebuildAllFields assigns this, and always as a fresh array, so an array returned
     * earlier by getAllFields keeps its old contents after a rebuild.
     */
    private static ActiveField[] combinedFields;
    /**
     * Initialized only after the static block. PORTFOLIO_SHARES, ENTRY_PRICE and several others
     * appear here and in portfolioEntryFields; findField meets them in the entry list first, but
     * it is the same object either way.
     */
    private static ActiveField[] portfolioFields = new ActiveField[] { PORTFOLIO_SHARES, PROFIT_LOSS, ENTRY_PRICE, GAIN, RETURN_PERCENT,
        MARKET_VALUE, COST, TODAYS_CHANGE, PERCENT_TODAYS_CHANGE, USER_COMMENT };
    private static ActiveField[] portfolioEntryFields = new ActiveField[] { PORTFOLIO_EXT_ID, PORTFOLIO_SHARES, PORTFOLIO_LONG, ENTRY_PRICE, ENTRY_TIME,
                ENTRY_COMMISION, EXIT_PRICE, EXIT_TIME, EXIT_COMMISION, VALUE_OF_PRICE_CHANGE, PORTFOLIO_COMMENT };
    private static ActiveField[] hotlistFields = new ActiveField[] { HOTLIST_VALUE };
    
    /**
     * Both exclusion lists start empty, so getAvailableFields initially returns everything in
     * combinedFields. The setters below replace them with private copies.
     */
    private static ActiveField[] excludedFields = new ActiveField[0];
    private static ActiveField[] excludedRtdFields = new ActiveField[0];
    
    /**
     * Raw HashMap from descriptor to tool-tip provider. Keys follow ActiveField equality, so every
     * alias of a descriptor reaches the same entry.
     */
    private static Map toolTipProviders = new HashMap();

    /**
     * Returns the internal array itself, not a copy. Writing into it changes what findField and
     * rebuildAllFields read.
     */
    public static final ActiveField[] getStandardFields()
    {
        return standardFields;
    }
    
    /**
     * Returns the first field whose getName() equals the argument ignoring case, or null when none
     * does. It searches in this order: standard, portfolio entry, portfolio, CCS, CCS-calculated,
     * hotlist, additional. A name found in two groups therefore resolves to the earlier group, and
     * each call is a linear scan over all groups.
     */
    public static final ActiveField findField( String name )
    {
        // With parameter checking on, a null name is rejected here before any scan.
        if ( Debug.parametersChecked )
        {
            Debug.requireTrue( name != null );
        }
     
        // Each group is guarded against null because setCCSFields calls this method during class
        // initialization, before the arrays declared after the static block have been assigned.
        if ( standardFields != null )
        {
            for( int index = 0; index < standardFields.length; ++index )
            {
                // equalsIgnoreCase returns false for a null argument, so with parameter checks off
                // a null name matches no field and falls through to the final null.
                if ( standardFields[ index ].getName().equalsIgnoreCase( name ) )
                {
                    return standardFields[ index ];
                }
            }
        }
        // The portfolio-entry group is searched before the portfolio group, so a name present in
        // both resolves to the entry list's object.
        if ( portfolioEntryFields != null )
        {
            for( int index = 0; index < portfolioEntryFields.length; ++index )
            {
                if ( portfolioEntryFields[ index ].getName().equalsIgnoreCase( name ) )
                {
                    return portfolioEntryFields[ index ];
                }
            }
        }
        if ( portfolioFields != null )
        {
            for( int index = 0; index < portfolioFields.length; ++index )
            {
                if ( portfolioFields[ index ].getName().equalsIgnoreCase( name ) )
                {
                    return portfolioFields[ index ];
                }
            }
        }
        // setCCSFields assigns ccsFields before calling this method, so a lookup made from there
        // already sees the new CCS descriptors.
        if ( ccsFields != null )
        {
            for( int index = 0; index < ccsFields.length; ++index )
            {
                if ( ccsFields[ index ].getName().equalsIgnoreCase( name ) )
                {
                    return ccsFields[ index ];
                }
            }
        }
        // While setCCSFields is running, this still holds the list from the previous call; it is
        // null only on the very first call.
        if ( ccsCalculatedFields != null )
        {
            for( int index = 0; index < ccsCalculatedFields.length; ++index )
            {
                if ( ccsCalculatedFields[ index ].getName().equalsIgnoreCase( name ) )
                {
                    return ccsCalculatedFields[ index ];
                }
            }
        }
        if ( hotlistFields != null )
        {
            for( int index = 0; index < hotlistFields.length; ++index )
            {
                if ( hotlistFields[ index ].getName().equalsIgnoreCase( name ) )
                {
                    return hotlistFields[ index ];
                }
            }
        }
        // additionalFields can be replaced by setAdditionalFields. It is searched last, so an
        // additional field cannot shadow a name already used by any other group.
        if ( additionalFields != null )
        {
            for( int index = 0; index < additionalFields.length; ++index )
            {
                if ( additionalFields[ index ].getName().equalsIgnoreCase( name ) )
                {
                    return additionalFields[ index ];
                }
            }
        }
        
        return null;
    }
    
    /**
     * Resolves a comma-separated name list in order. Names findField cannot resolve are dropped,
     * so the result can be shorter than the list, and a repeated name yields the same field twice.
     * For example, a list naming two known fields and one unknown field gives a two-element array.
     */
    public static ActiveField[] getFieldsByNames( String names )
    {
        List fieldList = new ArrayList();

        // Splitting is done by CommonUtils.tokenize on ","; its boolean argument is passed through
        // unchanged, and what it controls is defined by tokenize.
        String[] nameArray = CommonUtils.tokenize( names, ",", true );
        
        for ( int index = 0; index < nameArray.length; index++ )
        {
            String name = nameArray[ index ];

            ActiveField field = findField( name );
            if ( field != null )
            {
                fieldList.add( field );
            }
        }
                
        // toArray with an ActiveField[0] template returns a correctly typed array. An empty list
        // gives an empty array, never null.
        return (ActiveField[])fieldList.toArray( new ActiveField[0] );
    }
    
    /**
     * Membership test against the set filled by setVariablePrecisionFields; it uses the
     * descriptors' equals and hashCode.
     */
    public static boolean isVariablePrecision( ActiveField field )
    {
        return variablePrecisionFields.contains( field );
    }
    
    /**
     * Replaces the whole set rather than adding to it, so any field not in the new array stops
     * being variable precision. A null array leaves the set empty. The fields are copied into the
     * set, so later edits to the caller's array have no effect, and duplicates collapse to one
     * entry.
     */
    public static void setVariablePrecisionFields( ActiveField[] fields )
    {
        variablePrecisionFields.clear();
        if ( fields != null )
        {
            variablePrecisionFields.addAll( Arrays.asList( fields ) );
        }
    }

    /**
     * Returns a parallel array in which names[i] is fields[i].getName(). An empty input gives an
     * empty result.
     */
    public static String[] getFieldNames( ActiveField[] fields )
    {
        String[] names = new String[ fields.length ];
        for( int index = 0; index < fields.length; ++index )
        {
            names[ index ] = fields[ index ].getName();
        }   
        return names;
    }

    /**
     * Returns the array last passed to setCCSFields, not a copy; after class initialization it is
     * the empty array installed by the static block.
     */
    public static ActiveField[] getCCSFields()
    {
        return ccsFields;
    }

    /**
     * Stores the caller's array itself and rebuilds the combined array. The argument must be
     * non-null because rebuildAllFields reads its length. ccsCalculatedFields is not recomputed
     * here, so additional fields never trigger the calculated descriptors.
     */
    public static void setAdditionalFields( ActiveField[] additionalFields )
    {
        StandardActiveFields.additionalFields = additionalFields;
        rebuildAllFields();
    }

    /**
     * Installs the CCS descriptors, recomputes which calculated descriptors apply, then rebuilds
     * the combined array. The argument must be non-null because rebuildAllFields reads its length.
     */
    public static void setCCSFields( ActiveField[] ccsFields )
    {
        // Assigned before the lookups below so that findField searches the new CCS array. A
        // calculated descriptor can then be enabled by a name that only the new CCS fields
        // provide.
        StandardActiveFields.ccsFields = ccsFields;
        List calculated = new ArrayList();
        // Each test adds its calculated descriptor when findField resolves the name in any group,
        // not only in the CCS group. For example, if the new CCS fields include names
        // "PRD_MonthEndPrice" and "CMPST_BOOKVAL" but not "PRD_YearEndPrice", the result is
        // [MTD_PERCENT_CHANGE, BOOK_VAL_PER_SHARE].
        if ( findField( "PRD_MonthEndPrice" ) != null )
        {
            calculated.add( MTD_PERCENT_CHANGE );
        }
        if ( findField( "PRD_YearEndPrice" ) != null )
        {
            calculated.add( YTD_PERCENT_CHANGE );
        }
        if ( findField( "CMPST_BOOKVAL" ) != null )
        {
            calculated.add( BOOK_VAL_PER_SHARE );
        }
        // The previous calculated list is replaced only here, after all three lookups have run
        // against it.
        StandardActiveFields.ccsCalculatedFields = (ActiveField[])calculated.toArray( new ActiveField[ calculated.size() ] );
        rebuildAllFields();
    }
    
    /**
     * Concatenates standard, CCS, CCS-calculated and additional fields in that order into a new
     * array. Portfolio, hotlist and the descriptors in no group are never included. All four
     * source arrays must be non-null, since each length is read without a check.
     */
    private static void rebuildAllFields()
    {
        List fields = new ArrayList();
        for ( int index = 0; index < standardFields.length; ++index )
        {
            fields.add( standardFields[ index ] );
        } 
        for ( int index = 0; index < ccsFields.length; ++index )
        {
            fields.add( ccsFields[ index ] );
        } 
        for ( int index = 0; index < ccsCalculatedFields.length; ++index )
        {
            fields.add( ccsCalculatedFields[ index ] );
        } 
        for ( int index = 0; index < additionalFields.length; ++index )
        {
            fields.add( additionalFields[ index ] );
        } 
        
        // The new array is published in one assignment, so getAllFields returns either the old
        // array or the complete new one, never a half-filled array.
        combinedFields = (ActiveField[])fields.toArray( new ActiveField[ fields.size() ] );
    }

    /**
     * Returns the stored combined array itself; it is non-null once class initialization has
     * finished.
     */
    public static ActiveField[] getAllFields()
    {
        return combinedFields;
    }

    /**
     * Same content as getAvailableFieldsAsList, converted to a typed array; an empty list gives an
     * empty array.
     */
    public static ActiveField[] getAvailableFields()
    {
        List fields = getAvailableFieldsAsList();
        return (ActiveField[])fields.toArray( new ActiveField[ fields.size() ] );
    }

    /**
     * Builds a fresh list on each call from getAllFields minus every excluded field, keeping the
     * combined order. The caller can modify the list without affecting this class.
     */
    public static List getAvailableFieldsAsList()
    {
        List fields = new ArrayList();
        
        ActiveField[] allFields = getAllFields();
        
        for ( int i = 0; i < allFields.length; i++ )
        {
            ActiveField field = allFields[ i ];
            // Exclusion is decided by ArrayUtil.containsElement against the current excludedFields
            // array, so a field excluded after this call does not disappear from a list already
            // returned.
            if ( !ArrayUtil.containsElement( excludedFields, field ) )
            {
                fields.add( field );		
            }
        }
        
        return fields;
    }
    
    /**
     * Starts from the available list, which already lacks the general exclusions, then also drops
     * the RTD exclusions, so the result excludes both lists.
     */
    public static ActiveField[] getAvailableNoRTDFields()
    {
        Collection fields = getAvailableFieldsAsList();
        
        for ( int i = 0; i < excludedRtdFields.length; i++ )
        {
            // List.remove(Object) drops only the first element equal to its argument, and an
            // excluded field that is not present is ignored.
            fields.remove( excludedRtdFields[ i ] );
        }
        
        return (ActiveField[])fields.toArray( new ActiveField[ fields.size() ] );
    }

    /**
     * Both portfolio getters return the internal arrays themselves, which findField also searches,
     * so writing into them changes lookups.
     */
    public static ActiveField[] getPortfolioFields()
    {
        return portfolioFields;
    }

    public static ActiveField[] getPortfolioEntryFields()
    {
        return portfolioEntryFields;
    }

    /**
     * A null or empty argument clears the exclusions. Otherwise the array is copied, so later
     * edits to the caller's array do not change what is excluded.
     */
    public static void setExcludedFields( ActiveField[] fields )
    {
        if ( fields == null || fields.length == 0 )
        {
            excludedFields = new ActiveField[ 0 ];
        }
        else
        {
            excludedFields = new ActiveField[ fields.length ];
            // System.arraycopy copies the references only; the descriptors themselves are shared,
            // not cloned.
            System.arraycopy( fields, 0, excludedFields, 0, fields.length );
        }
    }
    
    /**
     * Removes every generally excluded field from a caller-supplied collection, which must support
     * remove. For a list, each excluded field drops at most one occurrence per call.
     */
    public static void removeExcludedFields( Collection fields )
    {
        for ( int i = 0; i < excludedFields.length; i++ )
        {
            fields.remove( excludedFields[ i ] );
        }
    }
    
    /**
     * Same replace-and-copy rule as setExcludedFields, for the list that only
     * getAvailableNoRTDFields applies.
     */
    public static void setExcludedRTDFields( ActiveField[] fields )
    {
        if ( fields == null || fields.length == 0 )
        {
            excludedRtdFields = new ActiveField[ 0 ];
        }
        else
        {
            excludedRtdFields = new ActiveField[ fields.length ];
            System.arraycopy( fields, 0, excludedRtdFields, 0, fields.length );
        }
    }
    
    /**
     * A null field is ignored. A null provider is stored as a value, which makes
     * getToolTipProvider return null just as it does for a field never registered.
     */
    public static void setToolTipProvider( ActiveField field, ActiveFieldToolTipProvider provider )
    {
        if ( field != null )
        {
            toolTipProviders.put( field, provider );
        }
    }
    
    /**
     * Returns null both for an unknown field and for one registered with a null provider. Aliases
     * share the entry because they are the same object.
     */
    public static ActiveFieldToolTipProvider getToolTipProvider( ActiveField field )
    {
        return (ActiveFieldToolTipProvider)toolTipProviders.get( field );
    }
    
    /**
     * Returns true only for category codes 1, 20, 34, 37 and 38; every other value, including 0
     * and negatives, returns false. For example, 20 gives true and 21 gives false.
     */
    public static boolean isStockBasedCategory( int category )
    {
        // category codes treated as stock based
        switch( category )
        {
            // The five cases fall through to one return true; no case has its own body.
            case 1:
            case 20:
            case 34:
            case 37:
            case 38:
            return true;
            default:
            return false;
        }
    }

    // Fields of the snapshot wire model and the quote panels that the catalogue above lacks. They are
    // not in standardFields, so findField and getAllFields do not return them.
    public static final StandardActiveField LIMIT_UP_PRICE = new StandardActiveField( 8001, "Limit Up", null, Price.class );
    public static final StandardActiveField LIMIT_DOWN_PRICE = new StandardActiveField( 8002, "Limit Down", null, Price.class );
    public static final StandardActiveField SETTLEMENT_NET_CHANGE = new StandardActiveField( 8003, "Settlement Change", null, Price.class );
    public static final StandardActiveField SETTLEMENT_PERCENT_CHANGE = new StandardActiveField( 8004, "Settlement % Change", null, Price.class );
    public static final StandardActiveField OPEN_PERCENT_CHANGE = new StandardActiveField( 8005, "% Change From Open", null, Price.class );
    public static final StandardActiveField OPEN_CHANGE = new StandardActiveField( 8006, "Change From Open", null, Price.class );
    public static final StandardActiveField CLOSE_CHANGE = new StandardActiveField( 8007, "Change From Close", null, Price.class );
    public static final StandardActiveField CLOSE_PERCENT_CHANGE = new StandardActiveField( 8008, "% Change From Close", null, Price.class );
    public static final StandardActiveField HIGH_PERCENT_CHANGE = new StandardActiveField( 8009, "% Change From High", null, Price.class );
    public static final StandardActiveField LOW_PERCENT_CHANGE = new StandardActiveField( 8010, "% Change From Low", null, Price.class );
    public static final StandardActiveField WEEK_PERCENT_CHANGE = new StandardActiveField( 8011, "Week % Change", null, Price.class );
    public static final StandardActiveField ASK_QUOTE = new StandardActiveField( 8012, "Ask Quote", null, Price.class );
    public static final StandardActiveField BID_QUOTE = new StandardActiveField( 8013, "Bid Quote", null, Price.class );
    /**
     * CLOSED_PROFIT_LOSS is a plain StandardActiveField, not a portfolio descriptor, so it is in
     * neither portfolio array.
     */
    public static final StandardActiveField CLOSED_PROFIT_LOSS = new StandardActiveField( 8014, "Closed Gain/Loss", null, Double.class );
    public static final StandardActiveField HISTORICAL_VOLATILITY = new StandardActiveField( 8015, "Historical Volatility", null, Double.class );
    // The time getDisplayDateTime reads for LAST_UPDATE_TIME (the date of the last update): the record's time.
    public static final StandardActiveField LAST_QUOTE_TIME = (StandardActiveField) TIME;
    /**
     * The dated descriptors 8017 to 8024 are DateTime-valued, like DELIVERY_DATE and TRADING_DAY,
     * and appear only through these constants and their aliases.
     */
    public static final StandardActiveField FIRST_NOTICE_DATE = new StandardActiveField( 8017, "First Notice Date", null, DateTime.class );
    public static final StandardActiveField LAST_TRADE_DATE = new StandardActiveField( 8018, "Last Trade Date", null, DateTime.class );
    public static final StandardActiveField FIRST_TRADE_DATE = new StandardActiveField( 8019, "First Trade Date", null, DateTime.class );
    public static final StandardActiveField LAST_DELIVERY_DATE = new StandardActiveField( 8020, "Last Delivery Date", null, DateTime.class );
    public static final StandardActiveField SETTLEMENT_DATE = new StandardActiveField( 8021, "Settlement Date", null, DateTime.class );
    public static final StandardActiveField VALUE_DATE = new StandardActiveField( 8022, "Value Date", null, DateTime.class );
    public static final StandardActiveField DIVIDEND_DATE = new StandardActiveField( 8023, "Dividend Date", null, DateTime.class );
    public static final StandardActiveField EARNINGS_DATE = new StandardActiveField( 8024, "Earnings Date", null, DateTime.class );
    // The trade status words the trade tick cache reads, as McTimeSales reads them: status1 and status6.
    public static final StandardActiveField TRADE_FLAG = (StandardActiveField) STATUS1;
    /**
     * Both flag names are the status objects themselves, so a change applied through TRADE_FLAG is
     * the same descriptor as STATUS1 and status1.
     */
    public static final StandardActiveField EXT_FLAGS = (StandardActiveField) STATUS6;
    /**
     * 8027 to 8036 mix String, RString, Double and Boolean value classes. Each class is fixed by
     * the last constructor argument, as for every descriptor here.
     */
    public static final StandardActiveField ERGONOMIC_NAME = new StandardActiveField( 8027, "Ergonomic Name", null, String.class );
    public static final StandardActiveField COMPOSITE_VALUE = new StandardActiveField( 8028, "Composite Value", null, RString.class );
    public static final StandardActiveField COMPOSITE_SUMMARY = new StandardActiveField( 8029, "Composite Summary", null, RString.class );
    public static final StandardActiveField SYMBOL_DETAIL = new StandardActiveField( 8030, "Symbol Detail", null, String.class );
    public static final StandardActiveField ADDITIONAL_ALERT_FIELD = new StandardActiveField( 8031, "Additional Alert", null, String.class );
    public static final StandardActiveField NEWS_FIELD = new StandardActiveField( 8032, "News", null, String.class );
    public static final StandardActiveField VALUE = new StandardActiveField( 8033, "Value", null, Double.class );
    public static final StandardActiveField AUXILIARY_INFO = new StandardActiveField( 8034, "Auxiliary Info", null, String.class );
    public static final StandardActiveField HALTED = new StandardActiveField( 8035, "Halted", null, Boolean.class );
    public static final StandardActiveField SETTLED = new StandardActiveField( 8036, "Settled", null, Boolean.class );
    public static final StandardActiveField REFERENCE_HIGH = new StandardActiveField( 8037, "Reference High", null, Price.class );
    public static final StandardActiveField REFERENCE_LOW = new StandardActiveField( 8038, "Reference Low", null, Price.class );
    public static final StandardActiveField PRICE_UNIT = new StandardActiveField( 8039, "Price Unit", null, String.class );
    public static final StandardActiveField MARKET_NAME = new StandardActiveField( 8040, "Market Name", null, String.class );
    public static final StandardActiveField SETTLEMENT_TIME = new StandardActiveField( 8041, "Settlement Time", null, DateTime.class );
    public static final StandardActiveField SETTLEMENT_VOLUME = new StandardActiveField( 8042, "Settlement Volume", null, Integer.class );
    /**
     * EXTENDED_HIGH and EXTENDED_LOW are separate descriptors from EXT_HOURS and its change
     * fields; the extendedHighPrice and extendedLowPrice aliases point here.
     */
    public static final StandardActiveField EXTENDED_HIGH = new StandardActiveField( 8043, "Extended High", null, Price.class );
    public static final StandardActiveField EXTENDED_LOW = new StandardActiveField( 8044, "Extended Low", null, Price.class );
    public static final StandardActiveField TRADE_COUNT = new StandardActiveField( 8045, "Trade Count", null, Integer.class );
    public static final StandardActiveField UP_TICK_VOLUME = new StandardActiveField( 8046, "Up Tick Volume", null, Integer.class );
    public static final StandardActiveField DOWN_TICK_VOLUME = new StandardActiveField( 8047, "Down Tick Volume", null, Integer.class );
    public static final StandardActiveField UNCHANGED_VOLUME = new StandardActiveField( 8048, "Unchanged Volume", null, Integer.class );
    public static final StandardActiveField ADVANCING_COUNT = new StandardActiveField( 8049, "Advancing", null, Integer.class );
    public static final StandardActiveField DECLINING_COUNT = new StandardActiveField( 8050, "Declining", null, Integer.class );
    public static final StandardActiveField RECORD_ID = new StandardActiveField( 8051, "Record Id", null, Integer.class );
    public static final StandardActiveField SESSION_DATE = new StandardActiveField( 8052, "Session Date", null, DateTime.class );
    public static final StandardActiveField SESSION_ID = new StandardActiveField( 8053, "Session Id", null, Integer.class );
    public static final StandardActiveField BID_VWAP = new StandardActiveField( 8054, "Bid VWAP", null, Double.class );
    public static final StandardActiveField ASK_VWAP = new StandardActiveField( 8055, "Ask VWAP", null, Double.class );
    /**
     * The implied sizes and volume are Integer-valued while the implied prices below are Double,
     * not Price like BID and ASK.
     */
    public static final StandardActiveField IMPLIED_BID_SIZE = new StandardActiveField( 8056, "Implied Bid Size", null, Integer.class );
    public static final StandardActiveField IMPLIED_ASK_SIZE = new StandardActiveField( 8057, "Implied Ask Size", null, Integer.class );
    public static final StandardActiveField IMPLIED_VOLUME = new StandardActiveField( 8058, "Implied Volume", null, Integer.class );
    public static final StandardActiveField IMPLIED_BID = new StandardActiveField( 8059, "Implied Bid", null, Double.class );
    public static final StandardActiveField IMPLIED_ASK = new StandardActiveField( 8060, "Implied Ask", null, Double.class );
    public static final StandardActiveField IMPLIED_LAST = new StandardActiveField( 8061, "Implied Last", null, Double.class );
    public static final StandardActiveField BID_PARTICIPANT = new StandardActiveField( 8062, "Bid Participant", null, RString.class );
    public static final StandardActiveField ASK_PARTICIPANT = new StandardActiveField( 8063, "Ask Participant", null, RString.class );
    public static final StandardActiveField AUCTION_VOLUME = new StandardActiveField( 8064, "Auction Volume", null, Integer.class );
    public static final StandardActiveField IMBALANCE_VOLUME = new StandardActiveField( 8065, "Imbalance Volume", null, Integer.class );
    public static final StandardActiveField PAIRED_VOLUME = new StandardActiveField( 8066, "Paired Volume", null, Integer.class );
    public static final StandardActiveField UNPAIRED_VOLUME = new StandardActiveField( 8067, "Unpaired Volume", null, Integer.class );
    /**
     * The indicator descriptors 8068 to 8083 are Byte-valued, matching the qualifier descriptors
     * from 5082 to 5097.
     */
    public static final StandardActiveField OPEN_INDICATOR = new StandardActiveField( 8068, "Open Indicator", null, Byte.class );
    public static final StandardActiveField HIGH_INDICATOR = new StandardActiveField( 8069, "High Indicator", null, Byte.class );
    public static final StandardActiveField LOW_INDICATOR = new StandardActiveField( 8070, "Low Indicator", null, Byte.class );
    public static final StandardActiveField LAST_INDICATOR = new StandardActiveField( 8071, "Last Indicator", null, Byte.class );
    public static final StandardActiveField CLOSE_INDICATOR = new StandardActiveField( 8072, "Close Indicator", null, Byte.class );
    public static final StandardActiveField SETTLE_INDICATOR = new StandardActiveField( 8073, "Settle Indicator", null, Byte.class );
    public static final StandardActiveField BID_INDICATOR = new StandardActiveField( 8074, "Bid Indicator", null, Byte.class );
    public static final StandardActiveField ASK_INDICATOR = new StandardActiveField( 8075, "Ask Indicator", null, Byte.class );
    public static final StandardActiveField VOLUME_INDICATOR = new StandardActiveField( 8076, "Volume Indicator", null, Byte.class );
    public static final StandardActiveField OPEN_INTEREST_INDICATOR = new StandardActiveField( 8077, "Open Interest Indicator", null, Byte.class );
    public static final StandardActiveField TRADE_SIZE_INDICATOR = new StandardActiveField( 8078, "Trade Size Indicator", null, Byte.class );
    public static final StandardActiveField BID_SIZE_INDICATOR = new StandardActiveField( 8079, "Bid Size Indicator", null, Byte.class );
    public static final StandardActiveField ASK_SIZE_INDICATOR = new StandardActiveField( 8080, "Ask Size Indicator", null, Byte.class );
    public static final StandardActiveField CHANGE_INDICATOR = new StandardActiveField( 8081, "Change Indicator", null, Byte.class );
    public static final StandardActiveField TRADE_TIME_INDICATOR = new StandardActiveField( 8082, "Trade Time Indicator", null, Byte.class );
    public static final StandardActiveField SESSION_INDICATOR = new StandardActiveField( 8083, "Session Indicator", null, Byte.class );
    public static final StandardActiveField BROADCAST_FLAG = new StandardActiveField( 8084, "Broadcast", null, Boolean.class );
    public static final StandardActiveField CONTRACT_TYPE = new StandardActiveField( 8085, "Contract Type", null, String.class );
    public static final StandardActiveField CONTRACT_SIZE = new StandardActiveField( 8086, "Contract Size", null, Integer.class );
    public static final StandardActiveField LOT_SIZE = new StandardActiveField( 8087, "Lot Size", null, Integer.class );
    public static final StandardActiveField VOLUME_AT_BID = new StandardActiveField( 8088, "Volume At Bid", null, Integer.class );
    public static final StandardActiveField VOLUME_AT_ASK = new StandardActiveField( 8089, "Volume At Ask", null, Integer.class );
    public static final StandardActiveField VOLUME_BETWEEN = new StandardActiveField( 8090, "Volume Between", null, Integer.class );
    public static final StandardActiveField DIVIDEND_DATE_TEXT = new StandardActiveField( 8091, "Dividend Date Text", null, String.class );
    public static final StandardActiveField FLOAT_SHARES = new StandardActiveField( 8092, "Float Shares", null, Double.class );
    public static final StandardActiveField SECTOR_CODE = new StandardActiveField( 8093, "Sector Code", null, Integer.class );
    public static final StandardActiveField BOOK_VALUE = new StandardActiveField( 8094, "Book Value", null, Double.class );
    public static final StandardActiveField NET_ASSET_VALUE = new StandardActiveField( 8095, "Net Asset Value", null, Double.class );
    public static final StandardActiveField LISTING_DATE = new StandardActiveField( 8096, "Listing Date", null, DateTime.class );
    /**
     * FRACTIONAL_EIGHTHS holds an Integer and FRACTION_TEXT a String; the aliases
     * fractionalEighths and fractionText reach them.
     */
    public static final StandardActiveField FRACTIONAL_EIGHTHS = new StandardActiveField( 8097, "Eighths", null, Integer.class );
    public static final StandardActiveField FRACTION_TEXT = new StandardActiveField( 8098, "Fraction", null, String.class );
    public static final StandardActiveField SECTOR = new StandardActiveField( 8099, "Sector", null, String.class );
    public static final StandardActiveField INDUSTRY = new StandardActiveField( 8100, "Industry", null, String.class );
    public static final StandardActiveField POINT_VALUE = new StandardActiveField( 8101, "Point Value", null, Double.class );
    public static final StandardActiveField POINT_VALUE_UNIT = new StandardActiveField( 8102, "Point Value Unit", null, String.class );
    public static final StandardActiveField BID_COUNT = new StandardActiveField( 8103, "Bid Count", null, Integer.class );
    public static final StandardActiveField ASK_COUNT = new StandardActiveField( 8104, "Ask Count", null, Integer.class );
    /**
     * MID_PRICE is Double-valued and separate from the Price-valued MIDPOINT at 2001, so the
     * aliases midPrice and midpoint name two different descriptors.
     */
    public static final StandardActiveField MID_PRICE = new StandardActiveField( 8105, "Mid Price", null, Double.class );
    public static final StandardActiveField RANGE_POSITION = new StandardActiveField( 8106, "Range Position", null, Double.class );
    public static final StandardActiveField REFERENCE_RATIO = new StandardActiveField( 8107, "Reference Ratio", null, Double.class );

    // Other names callers use for the fields above: camelCase spellings and synonyms.
    public static final StandardActiveField actInd = (StandardActiveField) ACT_IND;
    /**
     * The casts in this section only narrow the declared type. Each succeeds because the target
     * object was constructed here with that class; if one did not match, class initialization
     * would fail with a ClassCastException.
     */
    public static final StandardActiveField actual52wkHigh = (StandardActiveField) ACTUAL_52WK_HIGH;
    public static final StandardActiveField actual52wkLow = (StandardActiveField) ACTUAL_52WK_LOW;
    /**
     * No cast is needed here because ADDITIONAL_ALERT_FIELD is already declared as
     * StandardActiveField; the same holds for every alias of the 8000-range constants.
     */
    public static final StandardActiveField additionalAlertField = ADDITIONAL_ALERT_FIELD;
    public static final StandardActiveField advancingCount = ADVANCING_COUNT;
    /**
     * ANNUAL_HIGH, ANNUAL_LOW, YEAR_HIGH_PRICE, yearHigh and fiftyTwoWeekHigh all alias the
     * 52-week descriptors, never the ACTUAL_52WK ones that share their ordinals.
     */
    public static final StandardActiveField ANNUAL_HIGH = (StandardActiveField) FIFTY_TWO_WEEK_HIGH;
    public static final StandardActiveField ANNUAL_LOW = (StandardActiveField) FIFTY_TWO_WEEK_LOW;
    public static final StandardActiveField annualDividend = (StandardActiveField) ANNUAL_DIVIDEND;
    public static final StandardActiveField ask = (StandardActiveField) ASK;
    public static final StandardActiveField ASK_PRICE = (StandardActiveField) ASK;
    public static final StandardActiveField askCount = ASK_COUNT;
    public static final StandardActiveField askExchange = (StandardActiveField) ASK_EXCHANGE;
    public static final StandardActiveField askIndicator = ASK_INDICATOR;
    public static final StandardActiveField askParticipant = ASK_PARTICIPANT;
    public static final StandardActiveField askPrice = (StandardActiveField) ASK;
    public static final StandardActiveField askQ1 = (StandardActiveField) ASK_Q1;
    public static final StandardActiveField askQ2 = (StandardActiveField) ASK_Q2;
    public static final StandardActiveField askQ3 = (StandardActiveField) ASK_Q3;
    public static final StandardActiveField askQ4 = (StandardActiveField) ASK_Q4;
    public static final StandardActiveField askSeqNum = (StandardActiveField) ASK_SEQ_NUM;
    public static final StandardActiveField askSize = (StandardActiveField) ASK_SIZE;
    public static final StandardActiveField askSizeIndicator = ASK_SIZE_INDICATOR;
    public static final StandardActiveField askVwap = ASK_VWAP;
    public static final StandardActiveField askYield = (StandardActiveField) ASK_YIELD;
    public static final StandardActiveField auctionVolume = AUCTION_VOLUME;
    public static final StandardActiveField auxiliaryInfo = AUXILIARY_INFO;
    /**
     * AVERAGE_COST is ENTRY_PRICE itself, cast to StandardPortfolioActiveField, so it is found in
     * portfolioEntryFields and portfolioFields like any other name for that field.
     */
    public static final StandardPortfolioActiveField AVERAGE_COST = (StandardPortfolioActiveField) ENTRY_PRICE;
    public static final StandardActiveField averageVolume = (StandardActiveField) AVERAGE_VOLUME;
    public static final StandardActiveField barTime = (StandardActiveField) BAR_TIME;
    public static final StandardActiveField base = (StandardActiveField) BASE;
    /**
     * baseCode and basecode differ only in case and hold the same BASECODE object.
     */
    public static final StandardActiveField baseCode = (StandardActiveField) BASECODE;
    public static final StandardActiveField basecode = (StandardActiveField) BASECODE;
    public static final StandardActiveField beta = (StandardActiveField) BETA;
    public static final StandardActiveField bid = (StandardActiveField) BID;
    public static final StandardActiveField BID_PRICE = (StandardActiveField) BID;
    public static final StandardActiveField bidAsk = (StandardActiveField) BID_ASK;
    public static final StandardActiveField bidCount = BID_COUNT;
    public static final StandardActiveField bidExchange = (StandardActiveField) BID_EXCHANGE;
    public static final StandardActiveField bidIndicator = BID_INDICATOR;
    public static final StandardActiveField bidParticipant = BID_PARTICIPANT;
    public static final StandardActiveField bidPrice = (StandardActiveField) BID;
    public static final StandardActiveField bidQ1 = (StandardActiveField) BID_Q1;
    public static final StandardActiveField bidQ2 = (StandardActiveField) BID_Q2;
    public static final StandardActiveField bidQ3 = (StandardActiveField) BID_Q3;
    public static final StandardActiveField bidQ4 = (StandardActiveField) BID_Q4;
    public static final StandardActiveField bidSeqNum = (StandardActiveField) BID_SEQ_NUM;
    public static final StandardActiveField bidSize = (StandardActiveField) BID_SIZE;
    public static final StandardActiveField bidSizeIndicator = BID_SIZE_INDICATOR;
    public static final StandardActiveField bidVwap = BID_VWAP;
    public static final StandardActiveField bidYield = (StandardActiveField) BID_YIELD;
    public static final StandardActiveField blockTrade1 = (StandardActiveField) BLOCK_TRADE1;
    public static final StandardActiveField blockTrade2 = (StandardActiveField) BLOCK_TRADE2;
    public static final StandardActiveField blockTrade3 = (StandardActiveField) BLOCK_TRADE3;
    public static final StandardActiveField blockTradeTotalCount = (StandardActiveField) BLOCK_TRADE_TOTAL_COUNT;
    public static final StandardActiveField blockTradeTotalVol = (StandardActiveField) BLOCK_TRADE_TOTAL_VOL;
    public static final StandardActiveField blockTradeVol1 = (StandardActiveField) BLOCK_TRADE_VOL1;
    public static final StandardActiveField blockTradeVol2 = (StandardActiveField) BLOCK_TRADE_VOL2;
    public static final StandardActiveField blockTradeVol3 = (StandardActiveField) BLOCK_TRADE_VOL3;
    public static final StandardActiveField bondYield = (StandardActiveField) YIELD;
    /**
     * bookValPerShare is the calculated descriptor, cast to its own class. It appears in
     * getAllFields only when setCCSFields has enabled it.
     */
    public static final StandardCalculatedActiveField bookValPerShare = (StandardCalculatedActiveField) BOOK_VAL_PER_SHARE;
    public static final StandardActiveField bookValue = BOOK_VALUE;
    public static final StandardActiveField broadcastFlag = BROADCAST_FLAG;
    public static final StandardActiveField bSizeXASize = (StandardActiveField) B_SIZE_X_A_SIZE;
    public static final StandardActiveField BUYER_TAG = (StandardActiveField) BUYER_ID;
    public static final StandardActiveField buyerId = (StandardActiveField) BUYER_ID;
    public static final StandardActiveField category = (StandardActiveField) CATEGORY;
    /**
     * Change and change are separate static names but the same CHANGE object.
     */
    public static final StandardActiveField Change = (StandardActiveField) CHANGE;
    public static final StandardActiveField change = (StandardActiveField) CHANGE;
    public static final StandardActiveField changeFromClose = CLOSE_CHANGE;
    public static final StandardActiveField changeFromOpen = OPEN_CHANGE;
    public static final StandardActiveField changeIndicator = CHANGE_INDICATOR;
    public static final StandardActiveField close = (StandardActiveField) CLOSE;
    public static final StandardActiveField CLOSE_PRICE = (StandardActiveField) CLOSE;
    public static final StandardActiveField closeIndicator = CLOSE_INDICATOR;
    public static final StandardActiveField closePrice = (StandardActiveField) CLOSE;
    public static final StandardActiveField compositeSummary = COMPOSITE_SUMMARY;
    public static final StandardActiveField condCode = (StandardActiveField) CONDCODE;
    public static final StandardActiveField contractHigh = (StandardActiveField) CONTRACT_HIGH;
    public static final StandardActiveField contractHighDate = (StandardActiveField) CONTRACT_HIGH_DATE;
    public static final StandardActiveField contractLow = (StandardActiveField) CONTRACT_LOW;
    public static final StandardActiveField contractLowDate = (StandardActiveField) CONTRACT_LOW_DATE;
    public static final StandardActiveField contractSize = CONTRACT_SIZE;
    public static final StandardActiveField contractType = CONTRACT_TYPE;
    public static final StandardActiveField contribShort = (StandardActiveField) CONTRIB_SHORT;
    public static final StandardPortfolioActiveField cost = (StandardPortfolioActiveField) COST;
    public static final StandardActiveField coupon = (StandardActiveField) COUPON;
    public static final StandardActiveField cumulativeVolume = (StandardActiveField) CUMULATIVE_VOLUME;
    public static final StandardActiveField currency = (StandardActiveField) CURRENCY;
    public static final StandardActiveField cusip = (StandardActiveField) CUSIP;
    public static final StandardActiveField date = (StandardActiveField) DATE;
    /**
     * DAYS_TO_EXPIRATION and dte alias DTE at 1999, which is Integer-valued and in standardFields.
     */
    public static final StandardActiveField DAYS_TO_EXPIRATION = (StandardActiveField) DTE;
    public static final StandardActiveField decliningCount = DECLINING_COUNT;
    public static final StandardActiveField delay = (StandardActiveField) DELAY;
    public static final StandardActiveField DELAY_MINUTES = (StandardActiveField) MINUTES_DELAYED;
    /**
     * DELAYED aliases DELAY at 206, while the neighbouring DELAY_MINUTES and delayMinutes alias
     * MINUTES_DELAYED at 5015, so the two name families reach different descriptors.
     */
    public static final StandardActiveField DELAYED = (StandardActiveField) DELAY;
    public static final StandardActiveField delayMinutes = (StandardActiveField) MINUTES_DELAYED;
    public static final StandardActiveField delivery = (StandardActiveField) DELIVERY;
    public static final StandardActiveField deliveryDate = (StandardActiveField) DELIVERY_DATE;
    /**
     * The analytics aliases use StandardAnalyticsField as their declared type, the class those
     * constants were built with.
     */
    public static final StandardAnalyticsField delta = (StandardAnalyticsField) DELTA;
    public static final StandardActiveField description = (StandardActiveField) DESCRIPTION;
    public static final StandardActiveField description2 = (StandardActiveField) DESCRIPTION2;
    /**
     * DESCRIPTION_TEXT and longDescription alias ISSUE_DESCRIPTION, not DESCRIPTION or
     * DESCRIPTION2.
     */
    public static final StandardActiveField DESCRIPTION_TEXT = (StandardActiveField) ISSUE_DESCRIPTION;
    public static final StandardActiveField direction = (StandardActiveField) DIRECTION;
    /**
     * DISPLAY_NAME aliases SYMBOL2 at 63, not SYMBOL at 1998.
     */
    public static final StandardActiveField DISPLAY_NAME = (StandardActiveField) SYMBOL2;
    public static final StandardActiveField dividend = (StandardActiveField) DIVIDEND;
    public static final StandardActiveField dividendDateText = DIVIDEND_DATE_TEXT;
    public static final StandardActiveField dividendInterval = (StandardActiveField) DIVIDEND_INTERVAL;
    public static final StandardActiveField dividendYield = (StandardActiveField) DIVIDEND_YIELD;
    public static final StandardActiveField downTickVolume = DOWN_TICK_VOLUME;
    public static final StandardActiveField dte = (StandardActiveField) DTE;
    public static final StandardActiveField EARNINGS_PER_SHARE = (StandardActiveField) EPS;
    public static final StandardActiveField earningsPerShare = (StandardActiveField) EPS;
    public static final StandardPortfolioActiveField entryPrice = (StandardPortfolioActiveField) ENTRY_PRICE;
    public static final StandardActiveField eps = (StandardActiveField) EPS;
    public static final StandardActiveField EX_DIVIDEND_DATE = (StandardActiveField) X_DIV_DATE;
    public static final StandardActiveField exchange = (StandardActiveField) EXCHANGE;
    public static final StandardActiveField exp2 = (StandardActiveField) EXP2;
    public static final StandardActiveField expiration = (StandardActiveField) EXPIRATION;
    public static final StandardActiveField EXPIRATION_DATE = (StandardActiveField) EXPIRATION;
    public static final StandardActiveField expirationDate = (StandardActiveField) EXPIRATION;
    /**
     * expirationLabel reaches the String-valued EXP2, while the adjacent expiration names reach
     * the DateTime-valued EXPIRATION.
     */
    public static final StandardActiveField expirationLabel = (StandardActiveField) EXP2;
    /**
     * EXT_LAST_PRICE aliases EXT_HOURS. The EXT_SEQUENCE_NUMBER and EXT_TRADE_CONDITION names that
     * follow alias the FORM_T descriptors.
     */
    public static final StandardActiveField EXT_LAST_PRICE = (StandardActiveField) EXT_HOURS;
    public static final StandardActiveField EXT_SEQUENCE_NUMBER = (StandardActiveField) FORM_T_SEQ_NUM;
    public static final StandardActiveField EXT_TRADE_CONDITION_1 = (StandardActiveField) FORM_T_Q1;
    public static final StandardActiveField EXT_TRADE_CONDITION_2 = (StandardActiveField) FORM_T_Q2;
    public static final StandardActiveField EXT_TRADE_CONDITION_3 = (StandardActiveField) FORM_T_Q3;
    public static final StandardActiveField EXT_TRADE_CONDITION_4 = (StandardActiveField) FORM_T_Q4;
    public static final StandardActiveField extendedHighPrice = EXTENDED_HIGH;
    public static final StandardActiveField extendedLowPrice = EXTENDED_LOW;
    public static final StandardActiveField extHours = (StandardActiveField) EXT_HOURS;
    public static final StandardActiveField extHoursChange = (StandardActiveField) EXT_HOURS_CHANGE;
    public static final StandardActiveField extHoursPercentChange = (StandardActiveField) EXT_HOURS_PERCENT_CHANGE;
    public static final StandardActiveField fiftyTwoWeekHigh = (StandardActiveField) FIFTY_TWO_WEEK_HIGH;
    public static final StandardActiveField fiftyTwoWeekHighDate = (StandardActiveField) FIFTY_TWO_WEEK_HIGH_DATE;
    public static final StandardActiveField fiftyTwoWeekLow = (StandardActiveField) FIFTY_TWO_WEEK_LOW;
    public static final StandardActiveField fiftyTwoWeekLowDate = (StandardActiveField) FIFTY_TWO_WEEK_LOW_DATE;
    public static final StandardActiveField finInd = (StandardActiveField) FIN_IND;
    /**
     * FIRST_DELIVERY_DATE aliases DELIVERY_DATE at 61; LAST_DELIVERY_DATE at 8021 is a separate
     * descriptor.
     */
    public static final StandardActiveField FIRST_DELIVERY_DATE = (StandardActiveField) DELIVERY_DATE;
    /**
     * FIRST_IGNORED_FIELD is RESERVED, reachable also as reserved and RESERVED_MESSAGE.
     */
    public static final StandardActiveField FIRST_IGNORED_FIELD = (StandardActiveField) RESERVED;
    public static final StandardActiveField firstNoticeDate = FIRST_NOTICE_DATE;
    public static final StandardActiveField firstTradeDate = FIRST_TRADE_DATE;
    public static final StandardActiveField floatShares = FLOAT_SHARES;
    public static final StandardActiveField formTQ1 = (StandardActiveField) FORM_T_Q1;
    public static final StandardActiveField formTQ2 = (StandardActiveField) FORM_T_Q2;
    public static final StandardActiveField formTQ3 = (StandardActiveField) FORM_T_Q3;
    public static final StandardActiveField formTQ4 = (StandardActiveField) FORM_T_Q4;
    public static final StandardActiveField formTSeqNum = (StandardActiveField) FORM_T_SEQ_NUM;
    public static final StandardActiveField fractionalEighths = FRACTIONAL_EIGHTHS;
    public static final StandardActiveField fractionText = FRACTION_TEXT;
    public static final StandardPortfolioActiveField gain = (StandardPortfolioActiveField) GAIN;
    public static final StandardAnalyticsField gamma = (StandardAnalyticsField) GAMMA;
    public static final StandardActiveField gmtOffset = (StandardActiveField) GMT_OFFSET;
    public static final StandardActiveField halted = HALTED;
    public static final StandardActiveField headlineCount = (StandardActiveField) HEADLINE_COUNT;
    public static final StandardActiveField high = (StandardActiveField) HIGH;
    public static final StandardActiveField HIGH_PRICE = (StandardActiveField) HIGH;
    public static final StandardActiveField highIndicator = HIGH_INDICATOR;
    public static final StandardActiveField highPrice = (StandardActiveField) HIGH;
    public static final StandardPortfolioActiveField hotlistValue = (StandardPortfolioActiveField) HOTLIST_VALUE;
    public static final StandardActiveField imbalanceVolume = IMBALANCE_VOLUME;
    /**
     * IMPLIED_VOLATILITY and impliedVol alias IMPLIED_VOL at 5100. volatility further down is
     * HISTORICAL_VOLATILITY, a different descriptor.
     */
    public static final StandardAnalyticsField IMPLIED_VOLATILITY = (StandardAnalyticsField) IMPLIED_VOL;
    public static final StandardActiveField impliedAskPrice = IMPLIED_ASK;
    public static final StandardActiveField impliedAskSize = IMPLIED_ASK_SIZE;
    public static final StandardActiveField impliedBidPrice = IMPLIED_BID;
    public static final StandardActiveField impliedBidSize = IMPLIED_BID_SIZE;
    public static final StandardActiveField impliedLastPrice = IMPLIED_LAST;
    public static final StandardAnalyticsField impliedVol = (StandardAnalyticsField) IMPLIED_VOL;
    public static final StandardActiveField impliedVolume = IMPLIED_VOLUME;
    public static final StandardActiveField industry = INDUSTRY;
    public static final StandardActiveField issueDescription = (StandardActiveField) ISSUE_DESCRIPTION;
    public static final StandardActiveField Last = (StandardActiveField) LAST;
    public static final StandardActiveField last = (StandardActiveField) LAST;
    public static final StandardActiveField LAST_AND_CHANGE = (StandardActiveField) LAST_CHANGE;
    public static final StandardActiveField LAST_PRICE = (StandardActiveField) LAST;
    /**
     * LAST_TIME aliases LAST_TRADE_TIME at 57, a different descriptor from TIME at 26.
     */
    public static final StandardActiveField LAST_TIME = (StandardActiveField) LAST_TRADE_TIME;
    // The Date column's field: getDisplayDateTime shows it from the update (or trade) time, as the
    // records report date changed whenever time arrives.
    public static final StandardActiveField LAST_UPDATE_TIME = (StandardActiveField) DATE;
    /**
     * LAST_VOLUME aliases TRADE_SIZE, not VOLUME.
     */
    public static final StandardActiveField LAST_VOLUME = (StandardActiveField) TRADE_SIZE;
    public static final StandardActiveField LAST_WITH_CHANGE = (StandardActiveField) LAST_CHANGE;
    public static final StandardActiveField lastAndChange = (StandardActiveField) LAST_CHANGE;
    public static final StandardActiveField lastChange = (StandardActiveField) LAST_CHANGE;
    public static final StandardActiveField lastIndicator = LAST_INDICATOR;
    public static final StandardActiveField lastLs = (StandardActiveField) LAST_LS;
    public static final StandardActiveField lastPrice = (StandardActiveField) LAST;
    public static final StandardActiveField lastQ1 = (StandardActiveField) LAST_Q1;
    public static final StandardActiveField lastQ2 = (StandardActiveField) LAST_Q2;
    public static final StandardActiveField lastQ3 = (StandardActiveField) LAST_Q3;
    public static final StandardActiveField lastQ4 = (StandardActiveField) LAST_Q4;
    public static final StandardActiveField lastSeqNum = (StandardActiveField) LAST_SEQ_NUM;
    public static final StandardActiveField lastTradeDate = LAST_TRADE_DATE;
    public static final StandardActiveField lastTradeTime = (StandardActiveField) LAST_TRADE_TIME;
    public static final StandardActiveField listingDate = LISTING_DATE;
    public static final StandardActiveField longDescription = (StandardActiveField) ISSUE_DESCRIPTION;
    public static final StandardActiveField lotSize = LOT_SIZE;
    public static final StandardActiveField low = (StandardActiveField) LOW;
    public static final StandardActiveField LOW_PRICE = (StandardActiveField) LOW;
    public static final StandardActiveField lowIndicator = LOW_INDICATOR;
    public static final StandardActiveField lowPrice = (StandardActiveField) LOW;
    public static final StandardActiveField market = (StandardActiveField) MARKET;
    public static final StandardActiveField marketCap = (StandardActiveField) MARKET_CAP;
    public static final StandardActiveField marketName = MARKET_NAME;
    /**
     * marketStatus and mStatus both alias MSTATUS.
     */
    public static final StandardActiveField marketStatus = (StandardActiveField) MSTATUS;
    public static final StandardPortfolioActiveField marketValue = (StandardPortfolioActiveField) MARKET_VALUE;
    public static final StandardActiveField maturityDate = (StandardActiveField) MATURITY_DATE;
    public static final StandardActiveField midpoint = (StandardActiveField) MIDPOINT;
    public static final StandardActiveField midPrice = MID_PRICE;
    public static final StandardActiveField MIN_DELAY = (StandardActiveField) MINUTES_DELAYED;
    public static final StandardActiveField minimumTradeIncrement = (StandardActiveField) MINIMUM_TRADE_INCREMENT;
    public static final StandardActiveField minutesDelayed = (StandardActiveField) MINUTES_DELAYED;
    /**
     * MONTH_PERCENT_CHANGE and mtdPercentChange alias the calculated MTD descriptor, so they
     * appear in getAllFields only after setCCSFields enables it.
     */
    public static final StandardCalculatedActiveField MONTH_PERCENT_CHANGE = (StandardCalculatedActiveField) MTD_PERCENT_CHANGE;
    public static final StandardActiveField mStatus = (StandardActiveField) MSTATUS;
    public static final StandardCalculatedActiveField mtdPercentChange = (StandardCalculatedActiveField) MTD_PERCENT_CHANGE;
    public static final StandardActiveField nav = (StandardActiveField) NAV;
    public static final StandardActiveField NET_CHANGE = (StandardActiveField) CHANGE;
    public static final StandardActiveField netAssetValue = NET_ASSET_VALUE;
    public static final StandardActiveField netChange = (StandardActiveField) CHANGE;
    public static final StandardActiveField newSettlement = (StandardActiveField) NEW_SETTLEMENT;
    public static final StandardActiveField newsField = NEWS_FIELD;
    /**
     * The news aliases keep the StandardAdditionalyProvidedActiveField type and need no cast.
     */
    public static final StandardAdditionalyProvidedActiveField newsStoryFlag = NEWS_STORY_FLAG;
    public static final StandardAdditionalyProvidedActiveField newsStoryIndicator = NEWS_STORY_INDICATOR;
    public static final StandardAdditionalyProvidedActiveField newsStoryService = NEWS_STORY_SERVICE;
    public static final StandardAdditionalyProvidedActiveField newsStoryTime = NEWS_STORY_TIME;
    public static final StandardActiveField OLD_SETTLE = (StandardActiveField) OLD_SETTLEMENT;
    public static final StandardAnalyticsField oldSetIv = (StandardAnalyticsField) OLD_SET_IV;
    public static final StandardActiveField oldSettlement = (StandardActiveField) OLD_SETTLEMENT;
    public static final StandardActiveField open = (StandardActiveField) OPEN;
    public static final StandardActiveField OPEN_PRICE = (StandardActiveField) OPEN;
    /**
     * OPEN_PROFIT_LOSS aliases GAIN, not PROFIT_LOSS.
     */
    public static final StandardPortfolioActiveField OPEN_PROFIT_LOSS = (StandardPortfolioActiveField) GAIN;
    public static final StandardActiveField openIndicator = OPEN_INDICATOR;
    public static final StandardActiveField openInterest = (StandardActiveField) OPEN_INTEREST;
    public static final StandardActiveField openInterestIndicator = OPEN_INTEREST_INDICATOR;
    public static final StandardActiveField openPrice = (StandardActiveField) OPEN;
    public static final StandardActiveField optionType = (StandardActiveField) OPTION_TYPE;
    public static final StandardActiveField optionTypeSns = (StandardActiveField) OPTION_TYPE_SNS;
    public static final StandardActiveField pairedVolume = PAIRED_VOLUME;
    public static final StandardActiveField pe = (StandardActiveField) PE;
    public static final StandardActiveField PE_RATIO = (StandardActiveField) PE;
    public static final StandardActiveField percentChange = (StandardActiveField) PERCENT_CHANGE;
    public static final StandardActiveField percentChangeFromClose = CLOSE_PERCENT_CHANGE;
    public static final StandardActiveField percentChangeFromOpen = OPEN_PERCENT_CHANGE;
    public static final StandardPortfolioActiveField percentTodaysChange = (StandardPortfolioActiveField) PERCENT_TODAYS_CHANGE;
    public static final StandardActiveField pointValue = POINT_VALUE;
    public static final StandardActiveField pointValueUnit = POINT_VALUE_UNIT;
    public static final StandardPortfolioActiveField portfolioLong = (StandardPortfolioActiveField) PORTFOLIO_LONG;
    public static final StandardPortfolioActiveField portfolioShares = (StandardPortfolioActiveField) PORTFOLIO_SHARES;
    /**
     * The POSITION_ names alias the portfolio-entry descriptors: CLOSING_TYPE is PORTFOLIO_LONG,
     * ENTRY_DATE is ENTRY_TIME, EXIT_DATE is EXIT_TIME, and PRICE_MULTIPLIER is
     * VALUE_OF_PRICE_CHANGE.
     */
    public static final StandardPortfolioActiveField POSITION_CLOSING_TYPE = (StandardPortfolioActiveField) PORTFOLIO_LONG;
    public static final StandardPortfolioActiveField POSITION_COMMENT = (StandardPortfolioActiveField) PORTFOLIO_COMMENT;
    public static final StandardPortfolioActiveField POSITION_ENTRY_COMMISSION = (StandardPortfolioActiveField) ENTRY_COMMISION;
    public static final StandardPortfolioActiveField POSITION_ENTRY_DATE = (StandardPortfolioActiveField) ENTRY_TIME;
    public static final StandardPortfolioActiveField POSITION_ENTRY_PRICE = (StandardPortfolioActiveField) ENTRY_PRICE;
    public static final StandardPortfolioActiveField POSITION_EXIT_COMMISSION = (StandardPortfolioActiveField) EXIT_COMMISION;
    public static final StandardPortfolioActiveField POSITION_EXIT_DATE = (StandardPortfolioActiveField) EXIT_TIME;
    public static final StandardPortfolioActiveField POSITION_EXIT_PRICE = (StandardPortfolioActiveField) EXIT_PRICE;
    public static final StandardPortfolioActiveField POSITION_PRICE_MULTIPLIER = (StandardPortfolioActiveField) VALUE_OF_PRICE_CHANGE;
    public static final StandardPortfolioActiveField POSITION_SHARES = (StandardPortfolioActiveField) PORTFOLIO_SHARES;
    /**
     * POSITION_VALUE aliases MARKET_VALUE from portfolioFields, not an entry-level descriptor.
     */
    public static final StandardPortfolioActiveField POSITION_VALUE = (StandardPortfolioActiveField) MARKET_VALUE;
    public static final StandardActiveField prevAsk1 = (StandardActiveField) PREV_ASK1;
    public static final StandardActiveField prevAsk2 = (StandardActiveField) PREV_ASK2;
    public static final StandardActiveField prevAsk3 = (StandardActiveField) PREV_ASK3;
    public static final StandardActiveField prevBid1 = (StandardActiveField) PREV_BID1;
    public static final StandardActiveField prevBid2 = (StandardActiveField) PREV_BID2;
    public static final StandardActiveField prevBid3 = (StandardActiveField) PREV_BID3;
    public static final StandardActiveField PREVIOUS = (StandardActiveField) PREV_PRICE;
    public static final StandardActiveField PREVIOUS_CLOSE_PRICE = (StandardActiveField) PREV_PRICE;
    public static final StandardActiveField prevPrice = (StandardActiveField) PREV_PRICE;
    public static final StandardActiveField prevPrice1 = (StandardActiveField) PREV_PRICE1;
    public static final StandardActiveField prevPrice2 = (StandardActiveField) PREV_PRICE2;
    public static final StandardActiveField prevPrice3 = (StandardActiveField) PREV_PRICE3;
    public static final StandardActiveField PRICE_EARNINGS_RATIO = (StandardActiveField) PE;
    public static final StandardActiveField priceDisplayFormat = (StandardActiveField) PRICE_DISPLAY_FORMAT;
    public static final StandardActiveField priceEarningsRatio = (StandardActiveField) PE;
    public static final StandardActiveField priceUnit = PRICE_UNIT;
    public static final StandardPortfolioActiveField profitLoss = (StandardPortfolioActiveField) PROFIT_LOSS;
    /**
     * PROVIDED_TIME is the NEWS_STORY_TIME object and so is in no group array.
     */
    public static final StandardAdditionalyProvidedActiveField PROVIDED_TIME = NEWS_STORY_TIME;
    public static final StandardAnalyticsField psi = (StandardAnalyticsField) PSI;
    /**
     * qualifier aliases FIN_IND.
     */
    public static final StandardActiveField qualifier = (StandardActiveField) FIN_IND;
    public static final StandardActiveField rangePosition = RANGE_POSITION;
    public static final StandardActiveField recent = (StandardActiveField) RECENT;
    public static final StandardActiveField recordId = RECORD_ID;
    public static final StandardActiveField referenceHigh = REFERENCE_HIGH;
    public static final StandardActiveField referenceLow = REFERENCE_LOW;
    public static final StandardActiveField referenceRatio = REFERENCE_RATIO;
    public static final StandardActiveField reserved = (StandardActiveField) RESERVED;
    public static final StandardActiveField RESERVED_MESSAGE = (StandardActiveField) RESERVED;
    public static final StandardActiveField reservedAp = (StandardActiveField) RESERVED_AP;
    public static final StandardPortfolioActiveField returnPercent = (StandardPortfolioActiveField) RETURN_PERCENT;
    public static final StandardAnalyticsField rho = (StandardAnalyticsField) RHO;
    public static final StandardActiveField rootSymbol = (StandardActiveField) ROOT;
    /**
     * SECOND_IGNORED_FIELD is RESERVED_AP and THIRD_IGNORED_FIELD below is RESERVED_DBCAPI; all
     * three ignored names are in no group array.
     */
    public static final StandardActiveField SECOND_IGNORED_FIELD = (StandardActiveField) RESERVED_AP;
    public static final StandardActiveField sector = SECTOR;
    public static final StandardActiveField sectorCode = SECTOR_CODE;
    /**
     * SECURITY_TYPE aliases CATEGORY.
     */
    public static final StandardActiveField SECURITY_TYPE = (StandardActiveField) CATEGORY;
    public static final StandardActiveField SELLER_TAG = (StandardActiveField) SELLER_ID;
    public static final StandardActiveField sellerId = (StandardActiveField) SELLER_ID;
    /**
     * SEQUENCE_NUMBER aliases LAST_SEQ_NUM, not the bid, ask or FORM_T sequence descriptors.
     */
    public static final StandardActiveField SEQUENCE_NUMBER = (StandardActiveField) LAST_SEQ_NUM;
    public static final StandardActiveField sessionDate = SESSION_DATE;
    public static final StandardActiveField sessionId = SESSION_ID;
    public static final StandardActiveField sessionIndicator = SESSION_INDICATOR;
    public static final StandardActiveField settled = SETTLED;
    public static final StandardActiveField settleIndicator = SETTLE_INDICATOR;
    public static final StandardActiveField settlement = (StandardActiveField) SETTLEMENT;
    /**
     * SETTLEMENT_PRICE aliases NEW_SETTLEMENT, while the settlement alias two lines above aliases
     * the String-valued SETTLEMENT.
     */
    public static final StandardActiveField SETTLEMENT_PRICE = (StandardActiveField) NEW_SETTLEMENT;
    public static final StandardActiveField settlementTime = SETTLEMENT_TIME;
    public static final StandardActiveField settlementVolume = SETTLEMENT_VOLUME;
    public static final StandardActiveField shares = (StandardActiveField) SHARES;
    public static final StandardActiveField sharesOutstanding = (StandardActiveField) SHARES;
    /**
     * STATUS aliases SYMBOL_STATUS, whose name is "Status". The lowercase status1 to status6 below
     * alias the numbered status descriptors instead.
     */
    public static final StandardActiveField STATUS = (StandardActiveField) SYMBOL_STATUS;
    public static final StandardActiveField status1 = (StandardActiveField) STATUS1;
    public static final StandardActiveField status2 = (StandardActiveField) STATUS2;
    public static final StandardActiveField status3 = (StandardActiveField) STATUS3;
    public static final StandardActiveField status4 = (StandardActiveField) STATUS4;
    public static final StandardActiveField status6 = (StandardActiveField) STATUS6;
    public static final StandardActiveField statusFlags = (StandardActiveField) STATUS_FLAGS;
    public static final StandardActiveField strike = (StandardActiveField) STRIKE;
    public static final StandardActiveField strikePrice = (StandardActiveField) STRIKE;
    public static final StandardActiveField symbol = (StandardActiveField) SYMBOL;
    public static final StandardActiveField symbol2 = (StandardActiveField) SYMBOL2;
    public static final StandardActiveField symbolDetail = SYMBOL_DETAIL;
    public static final StandardAnalyticsField theoreticalPrice = (StandardAnalyticsField) THEORETICAL_PRICE;
    public static final StandardAnalyticsField theta = (StandardAnalyticsField) THETA;
    public static final StandardActiveField THIRD_IGNORED_FIELD = (StandardActiveField) RESERVED_DBCAPI;
    public static final StandardActiveField tick = (StandardActiveField) TICK;
    public static final StandardActiveField time = (StandardActiveField) TIME;
    /**
     * timeZone aliases GMT_OFFSET, the same object as gmtOffset.
     */
    public static final StandardActiveField timeZone = (StandardActiveField) GMT_OFFSET;
    public static final StandardPortfolioActiveField todaysChange = (StandardPortfolioActiveField) TODAYS_CHANGE;
    /**
     * TOTAL_VOLUME aliases VOLUME, so it is in the variable-precision set.
     */
    public static final StandardActiveField TOTAL_VOLUME = (StandardActiveField) VOLUME;
    /**
     * TRADE_CONDITION_1 to 4 alias LAST_Q1 to LAST_Q4, the same objects as lastQ1 to lastQ4.
     */
    public static final StandardActiveField TRADE_CONDITION_1 = (StandardActiveField) LAST_Q1;
    public static final StandardActiveField TRADE_CONDITION_2 = (StandardActiveField) LAST_Q2;
    public static final StandardActiveField TRADE_CONDITION_3 = (StandardActiveField) LAST_Q3;
    public static final StandardActiveField TRADE_CONDITION_4 = (StandardActiveField) LAST_Q4;
    /**
     * TRADE_DATE aliases TRADING_DAY, not LAST_TRADE_DATE at 8018.
     */
    public static final StandardActiveField TRADE_DATE = (StandardActiveField) TRADING_DAY;
    public static final StandardActiveField tradeCount = TRADE_COUNT;
    public static final StandardActiveField tradeDays = (StandardActiveField) TRADE_DAYS;
    public static final StandardActiveField tradeExchange = (StandardActiveField) TRADE_EXCHANGE;
    public static final StandardActiveField tradeSize = (StandardActiveField) TRADE_SIZE;
    public static final StandardActiveField tradeSizeIndicator = TRADE_SIZE_INDICATOR;
    public static final StandardActiveField tradeTime = (StandardActiveField) LAST_TRADE_TIME;
    public static final StandardActiveField tradeTimeIndicator = TRADE_TIME_INDICATOR;
    public static final StandardActiveField tradingDay = (StandardActiveField) TRADING_DAY;
    public static final StandardActiveField type = (StandardActiveField) TYPE;
    public static final StandardActiveField unchangedVolume = UNCHANGED_VOLUME;
    public static final StandardActiveField underlying = (StandardActiveField) UNDERLYING;
    public static final StandardActiveField underlyingSymbol = (StandardActiveField) UNDERLYING;
    public static final StandardActiveField unpairedVolume = UNPAIRED_VOLUME;
    public static final StandardActiveField upTickVolume = UP_TICK_VOLUME;
    public static final StandardPortfolioActiveField userComment = (StandardPortfolioActiveField) USER_COMMENT;
    /**
     * UTC_ABS_UPDATE_TIME aliases TIME, the same object as time and LAST_QUOTE_TIME.
     */
    public static final StandardActiveField UTC_ABS_UPDATE_TIME = (StandardActiveField) TIME;
    public static final StandardAnalyticsField vega = (StandardAnalyticsField) VEGA;
    /**
     * volatility aliases HISTORICAL_VOLATILITY at 8015, not the analytics IMPLIED_VOL.
     */
    public static final StandardActiveField volatility = HISTORICAL_VOLATILITY;
    public static final StandardActiveField volume = (StandardActiveField) VOLUME;
    public static final StandardActiveField volumeAtAsk = VOLUME_AT_ASK;
    public static final StandardActiveField volumeAtBid = VOLUME_AT_BID;
    public static final StandardActiveField volumeBetween = VOLUME_BETWEEN;
    public static final StandardActiveField volumeIndicator = VOLUME_INDICATOR;
    public static final StandardActiveField vwap = (StandardActiveField) VWAP;
    public static final StandardActiveField WEEK52_HIGH_DATE = (StandardActiveField) FIFTY_TWO_WEEK_HIGH_DATE;
    public static final StandardActiveField WEEK52_LOW_DATE = (StandardActiveField) FIFTY_TWO_WEEK_LOW_DATE;
    public static final StandardActiveField xDivDate = (StandardActiveField) X_DIV_DATE;
    /**
     * YEAR_HIGH_PRICE and YEAR_LOW_PRICE alias the 52-week descriptors at 521 and 522, not the
     * ACTUAL_52WK ones.
     */
    public static final StandardActiveField YEAR_HIGH_PRICE = (StandardActiveField) FIFTY_TWO_WEEK_HIGH;
    public static final StandardActiveField YEAR_LOW_PRICE = (StandardActiveField) FIFTY_TWO_WEEK_LOW;
    /**
     * YEAR_PERCENT_CHANGE and ytdPercentChange alias the calculated YTD descriptor, which appears
     * in getAllFields only after setCCSFields finds its tested name.
     */
    public static final StandardCalculatedActiveField YEAR_PERCENT_CHANGE = (StandardCalculatedActiveField) YTD_PERCENT_CHANGE;
    public static final StandardActiveField yearHigh = (StandardActiveField) FIFTY_TWO_WEEK_HIGH;
    public static final StandardActiveField yearHighDate = (StandardActiveField) FIFTY_TWO_WEEK_HIGH_DATE;
    public static final StandardActiveField yearLow = (StandardActiveField) FIFTY_TWO_WEEK_LOW;
    public static final StandardActiveField yearLowDate = (StandardActiveField) FIFTY_TWO_WEEK_LOW_DATE;
    public static final StandardCalculatedActiveField ytdPercentChange = (StandardCalculatedActiveField) YTD_PERCENT_CHANGE;
}
