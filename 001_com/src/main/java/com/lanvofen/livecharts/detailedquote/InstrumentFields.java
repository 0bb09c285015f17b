/*
 * Maps instrument category ids to one of ten instrument types, numbered 0 to 9, and holds each
 * type's default list of quote fields for the detailed quote grid. The static initializer pairs
 * each type number with its sorted category-id array and its field array in an
 * InstrumentFieldsInfo. It stores them in infoTypes so that index i holds type i, beside a
 * parallel array of property names. getInstrumentIdForCategory turns a category into a type,
 * getDefaultFieldsForIntrument returns that type's fields, and setDefaultFields can replace those
 * fields from session properties. All state is static and shared, so a replacement is seen by
 * every later lookup.
 */
package com.lanvofen.livecharts.detailedquote;

import com.lanvofen.jmaf.tuple.ActiveField;
import com.lanvofen.jmaf.tuple.StandardActiveFields;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.struct.LCSessionProperties;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Contains list of fields for Detailed Quote Grid, different list for different instrument.
 * 
 */
public final class
InstrumentFields
{
	/**
	 * Category array for type 0, the fallback type. A binary search on an empty array always
	 * returns a negative value (-1), so no category ever resolves to type 0 through a search.
	 */
	private final static int[] emptyCategoryIds = new int [0];
    // kept sorted, they are searched with Arrays.binarySearch
    private final static int[] categoryIds1 = new int []{2, 3, 23, 35};
    /**
     * No category id should appear in two of these arrays, because getInstrumentIdForCategory
     * returns the first type whose array holds the id, in infoTypes order. For example, category 3
     * is found in categoryIds1 and resolves to type 1.
     */
    private final static int[] categoryIds2 = new int []{7};
    private final static int[] categoryIds3 = new int []{5};
    private final static int[] categoryIds4 = new int []{1};
    private final static int[] categoryIds5 = new int []{6};
    private final static int[] categoryIds6 = new int []{9};
    /**
     * Two ids, so ascending order matters here: if the array were not sorted, binarySearch could
     * miss 34 or 38.
     */
    private final static int[] categoryIds7 = new int []{34, 38};
	private final static int[] categoryIds8 = new int []{36};
    private final static int[] categoryIds9 = new int []{37};
    
    /**
     * Set only in the static initializer. infoType0 is also compared by identity in
     * getInstrumentIdForCategory to skip the fallback type.
     */
    private static InstrumentFieldsInfo infoType0;
    private static InstrumentFieldsInfo infoType1;
    private static InstrumentFieldsInfo infoType2;
    private static InstrumentFieldsInfo infoType3;
    private static InstrumentFieldsInfo infoType4;
    private static InstrumentFieldsInfo infoType5;
    private static InstrumentFieldsInfo infoType6;
    private static InstrumentFieldsInfo infoType7;
    private static InstrumentFieldsInfo infoType8;
    private static InstrumentFieldsInfo infoType9;
    /**
     * Index equals instrumentId. getDefaultFieldsForIntrument uses index 0 as its fallback.
     */
    private static InstrumentFieldsInfo [] infoTypes;
    /**
     * Parallel to infoTypes by index. setDefaultFields reads the property "if." plus the name, so
     * index 3 reads "if.fields-so" and can replace type 3's fields.
     */
    private static String [] propertyNames;
    
    /**
     * Columns for type 0. These are also returned for any instrument number that matches no type.
     */
    private static ActiveField [] defaultFieldsType0 =  { 
    StandardActiveFields.last,
    StandardActiveFields.change,
    StandardActiveFields.volume,
    StandardActiveFields.prevPrice,
    StandardActiveFields.bid,
    StandardActiveFields.ask,
    StandardActiveFields.bidSize,
    StandardActiveFields.askSize,
    StandardActiveFields.high,
    StandardActiveFields.low,
    StandardActiveFields.open,
    StandardActiveFields.tradeSize,
    StandardActiveFields.fiftyTwoWeekHigh,
    StandardActiveFields.fiftyTwoWeekLow,
    StandardActiveFields.openInterest,
    StandardActiveFields.extHours,
    StandardActiveFields.date,
    StandardActiveFields.time,
    StandardActiveFields.cusip,
    StandardActiveFields.tradeExchange,
    StandardActiveFields.bidExchange,
    StandardActiveFields.askExchange,
    StandardActiveFields.percentChange,
    StandardActiveFields.eps,
    StandardActiveFields.pe,
    StandardActiveFields.marketCap,
    StandardActiveFields.beta,
    StandardActiveFields.shares,
    StandardActiveFields.dividend,
    StandardActiveFields.annualDividend,
    StandardActiveFields.dividendYield,
    StandardActiveFields.issueDescription};
    
    /**
     * Columns for type 1, which serves categories 2, 3, 23 and 35.
     */
    private static ActiveField [] defaultFieldsType1 =  { 
    	    StandardActiveFields.lastChange, 
    	    StandardActiveFields.last, 
    	    StandardActiveFields.change, 
    	    StandardActiveFields.percentChange,
    	    StandardActiveFields.volume,
    	    StandardActiveFields.prevPrice,
    	    StandardActiveFields.bid,
    	    StandardActiveFields.ask,
    	    StandardActiveFields.bidSize,
    	    StandardActiveFields.askSize,
    	    StandardActiveFields.high,
    	    StandardActiveFields.low,
    	    StandardActiveFields.open,
    	    StandardActiveFields.tradeSize,
    	    StandardActiveFields.openInterest,
    	    StandardActiveFields.delivery,
    	    StandardActiveFields.deliveryDate,
    	    StandardActiveFields.expiration,
    	    StandardActiveFields.lastTradeTime};
    
    /**
     * Columns for type 2, which serves category 7.
     */
    private static ActiveField [] defaultFieldsType2 =  { 
    	   StandardActiveFields.description2,
    	   StandardActiveFields.cusip,
    	   StandardActiveFields.nav,
    	   StandardActiveFields.bid,
    	   StandardActiveFields.ask,
    	   StandardActiveFields.fiftyTwoWeekHigh,
    	   StandardActiveFields.fiftyTwoWeekLow,
    	   StandardActiveFields.fiftyTwoWeekHighDate,
    	   StandardActiveFields.fiftyTwoWeekLowDate,
    	   StandardActiveFields.date,
    	   StandardActiveFields.time};
    
    /**
     * Columns for type 3, which serves category 5.
     */
    private static ActiveField [] defaultFieldsType3 =  { 
    	   StandardActiveFields.underlying,
    	   StandardActiveFields.lastChange,
    	   StandardActiveFields.last,
    	   StandardActiveFields.change,
    	   StandardActiveFields.open,
    	   StandardActiveFields.high,
    	   StandardActiveFields.low,
    	   StandardActiveFields.close,
    	   StandardActiveFields.prevPrice,
    	   StandardActiveFields.bid,
    	   StandardActiveFields.ask,
    	   StandardActiveFields.bidSize,
    	   StandardActiveFields.askSize,
    	   StandardActiveFields.openInterest,
    	   StandardActiveFields.tradeSize,
    	   StandardActiveFields.lastTradeTime,
    	   StandardActiveFields.date,
    	   StandardActiveFields.time,
    	   StandardActiveFields.strike,
    	   StandardActiveFields.expiration,
    	   StandardActiveFields.optionType};
    
    /**
     * Columns for type 4, which serves category 1.
     */
    private static ActiveField [] defaultFieldsType4 =  { 
    	   StandardActiveFields.cusip,
    	   StandardActiveFields.lastChange,
    	   StandardActiveFields.last,
    	   StandardActiveFields.change,
    	   StandardActiveFields.percentChange,
    	   StandardActiveFields.open,
    	   StandardActiveFields.high,
    	   StandardActiveFields.low,
    	   StandardActiveFields.volume,
    	   StandardActiveFields.tradeSize,
    	   StandardActiveFields.bid,
    	   StandardActiveFields.ask,
    	   StandardActiveFields.bidSize,
    	   StandardActiveFields.askSize,
    	   StandardActiveFields.bidExchange,
    	   StandardActiveFields.askExchange,
    	   StandardActiveFields.fiftyTwoWeekHigh,
    	   StandardActiveFields.fiftyTwoWeekLow,
    	   StandardActiveFields.fiftyTwoWeekHighDate,
    	   StandardActiveFields.fiftyTwoWeekLowDate,
    	   StandardActiveFields.dividend,
    	   StandardActiveFields.annualDividend,
    	   StandardActiveFields.xDivDate,
    	   StandardActiveFields.dividendYield,
    	   StandardActiveFields.pe,
    	   StandardActiveFields.eps,
    	   StandardActiveFields.exchange,
    	   StandardActiveFields.marketCap,
    	   StandardActiveFields.tradeExchange,
    	   StandardActiveFields.headlineCount,
    	   StandardActiveFields.extHours,
    	   StandardActiveFields.lastTradeTime,
    	   StandardActiveFields.date,
    	   StandardActiveFields.time};
    
    /**
     * Columns for type 5, which serves category 6.
     */
    private static ActiveField [] defaultFieldsType5 =  { 
    	   StandardActiveFields.lastChange,
    	   StandardActiveFields.change,
    	   StandardActiveFields.percentChange,
    	   StandardActiveFields.last,
    	   StandardActiveFields.open,
    	   StandardActiveFields.high,
    	   StandardActiveFields.low,
    	   StandardActiveFields.close,
    	   StandardActiveFields.prevPrice,
    	   StandardActiveFields.fiftyTwoWeekHigh,
    	   StandardActiveFields.fiftyTwoWeekLow,
    	   StandardActiveFields.fiftyTwoWeekHighDate,
    	   StandardActiveFields.fiftyTwoWeekLowDate,
    	   StandardActiveFields.date,
    	   StandardActiveFields.time,
    	   StandardActiveFields.lastTradeTime};
    
    /**
     * Columns for type 6, which serves category 9.
     */
    private static ActiveField [] defaultFieldsType6 =  { 
    	   StandardActiveFields.description2,
    	   StandardActiveFields.cusip,
    	   StandardActiveFields.fiftyTwoWeekHigh,
    	   StandardActiveFields.fiftyTwoWeekLow,
    	   StandardActiveFields.fiftyTwoWeekHighDate,
    	   StandardActiveFields.fiftyTwoWeekLowDate,
    	   StandardActiveFields.date,
    	   StandardActiveFields.time};
	
    /**
     * Columns for type 7, which serves categories 34 and 38.
     */
    private static ActiveField [] defaultFieldsType7 =  { 
    	   StandardActiveFields.last, 
    	   StandardActiveFields.change, 
    	   StandardActiveFields.prevPrice, 
    	   StandardActiveFields.volume,
    	   StandardActiveFields.bid,
    	   StandardActiveFields.ask,
    	   StandardActiveFields.bSizeXASize,
    	   StandardActiveFields.tradeSize,
    	   StandardActiveFields.open,
    	   StandardActiveFields.high,
    	   StandardActiveFields.low,
    	   StandardActiveFields.fiftyTwoWeekHigh,
    	   StandardActiveFields.fiftyTwoWeekLow,
    	   StandardActiveFields.time,
    	   StandardActiveFields.percentChange,
    	   StandardActiveFields.beta,
    	   StandardActiveFields.marketCap,
    	   StandardActiveFields.dividend,
    	   StandardActiveFields.dividendYield, 
    	   StandardActiveFields.annualDividend, 
    	   StandardActiveFields.xDivDate, 
    	   StandardActiveFields.dividendInterval, 
    	   StandardActiveFields.date, 
    	   StandardActiveFields.cusip};
    
    /**
     * Columns for type 8, which serves category 36.
     */
    private static ActiveField [] defaultFieldsType8 =  { 
 	       StandardActiveFields.coupon,
 	       StandardActiveFields.maturityDate, 
 	       StandardActiveFields.bondYield, 
 	       StandardActiveFields.last,
 	       StandardActiveFields.change, 
 	       StandardActiveFields.bid, 
 	       StandardActiveFields.bidYield, 
 	       StandardActiveFields.ask, 
 	       StandardActiveFields.askYield, 
 	       StandardActiveFields.cusip,
 	       StandardActiveFields.volume, 
 	       StandardActiveFields.tradeSize, 
 	       StandardActiveFields.askSize, 
 	       StandardActiveFields.bidSize, 
 	       StandardActiveFields.open, 
 	       StandardActiveFields.high, 
 	       StandardActiveFields.low,
 	       StandardActiveFields.description, 
 	       StandardActiveFields.description2, 
 	       StandardActiveFields.lastTradeTime,
 	       StandardActiveFields.time,
 	       StandardActiveFields.date};
           
    /**
     * Columns for type 9, which serves category 37.
     */
    private static ActiveField [] defaultFieldsType9 =  { 
    	   StandardActiveFields.last,
    	   StandardActiveFields.change,
    	   StandardActiveFields.percentChange,
    	   StandardActiveFields.open,
    	   StandardActiveFields.high,
    	   StandardActiveFields.low,
    	   StandardActiveFields.volume,
    	   StandardActiveFields.fiftyTwoWeekHigh,
    	   StandardActiveFields.fiftyTwoWeekLow,
    	   StandardActiveFields.fiftyTwoWeekHighDate,
    	   StandardActiveFields.fiftyTwoWeekLowDate,
    	   StandardActiveFields.prevPrice,
    	   StandardActiveFields.cusip,
    	   StandardActiveFields.dividend,
    	   StandardActiveFields.annualDividend,
    	   StandardActiveFields.xDivDate,
    	   StandardActiveFields.dividendYield};
    
    /**
     * Static initializers run in textual order. The field and category arrays declared above are
     * therefore already set when this block builds the info objects.
     */
    static
    {
    	infoType0 = new InstrumentFieldsInfo (0, emptyCategoryIds, defaultFieldsType0);
    	infoType1 = new InstrumentFieldsInfo (1, categoryIds1, defaultFieldsType1);
    	infoType2 = new InstrumentFieldsInfo (2, categoryIds2, defaultFieldsType2);
    	infoType3 = new InstrumentFieldsInfo (3, categoryIds3, defaultFieldsType3);
    	infoType4 = new InstrumentFieldsInfo (4, categoryIds4, defaultFieldsType4);
    	infoType5 = new InstrumentFieldsInfo (5, categoryIds5, defaultFieldsType5);
    	infoType6 = new InstrumentFieldsInfo (6, categoryIds6, defaultFieldsType6);
    	infoType7 = new InstrumentFieldsInfo (7, categoryIds7, defaultFieldsType7);
    	infoType8 = new InstrumentFieldsInfo (8, categoryIds8, defaultFieldsType8);
    	infoType9 = new InstrumentFieldsInfo (9, categoryIds9, defaultFieldsType9);
    	
        // The order must match the instrument ids so that infoTypes[i] is type i. It must also
        // line up with propertyNames, since setDefaultFields indexes both arrays with the same i.
        infoTypes =  new InstrumentFieldsInfo[] {infoType0, infoType1, infoType2, infoType3, infoType4,
        		infoType5, infoType6, infoType7, infoType8, infoType9};
        propertyNames =  new String [] {"fields", "fields-f", "fields-mf", "fields-so", "fields-s", "fields-i",
        		"fields-mmf", "fields-etf", "fields-b", "fields-cef"}; 
    }
      
    /**
     * Ties a type number to the categories that select it and to the fields it shows.
     */
    static final class
    InstrumentFieldsInfo
    {
    	final int      	 	instrumentId;
    	final int[]        	categoryIds;
    	/**
    	 * Not final, because setDefaultFields swaps in a new array when a property overrides the
    	 * defaults.
    	 */
    	ActiveField  []    	defaultFields;
    	      
    	/**
    	 * Keeps the given arrays by reference. The info objects therefore share the static
    	 * category and field arrays rather than copies.
    	 */
    	public
    	InstrumentFieldsInfo (int instrumentId, int[] categoryIds, ActiveField [] defaultFields) 
    	{
    		this.instrumentId = instrumentId; 
    		this.categoryIds = categoryIds;
    		this.defaultFields = defaultFields;
    	}
    }
   
    /**
     * Walks the types in order and binary-searches each one's sorted category ids. It returns the
     * first type that holds the id, or 0 when none does. For example, category 38 is found in
     * categoryIds7 and yields 7, while category 4 is in no array and yields 0.
     */
    public static int 
    getInstrumentIdForCategory (int categoryId)
    {
    	for (InstrumentFieldsInfo info : infoTypes)
    	{
    		// Skips the fallback type by identity. Its empty array could never match anyway.
    		if (info != infoType0 && Arrays.binarySearch (info.categoryIds, categoryId) >= 0)
    			return info.instrumentId;
    	}

    	// 0 is the fallback type, so a caller can always pass the result on to
    	// getDefaultFieldsForIntrument.
    	return  0;
    }
    
    /**
     * Finds the type by a linear match on instrumentId and returns its current field array. That
     * array may have been replaced by setDefaultFields. Any number with no match, such as 12 or
     * -1, gets type 0's fields.
     */
    public static ActiveField []  
    getDefaultFieldsForIntrument (int instrument)
    {
    	for (InstrumentFieldsInfo info : infoTypes)
    	{
    		if (info.instrumentId == instrument)
    			return info.defaultFields;
    	}
    	
    	// Index 0 holds type 0, so this returns the fallback fields.
    	return infoTypes[0].defaultFields;
    }
    
    /**
     * Overrides default fields per type from session properties. Types whose property is absent or
     * empty keep the fields they already have. Calling it again applies the properties on top of
     * whatever an earlier call set.
     */
    public static void
    setDefaultFields (LCSessionProperties props)
    {
    	for (int i = 0; i < propertyNames.length; i++)
    	{
    		// The "" default makes a missing property look the same as an empty one, so the type
    		// is skipped.
    		String str = props.getProperty ("if." + propertyNames[i], ""); 
    		if (CommonUtils.isEmpty ((Object) str))
    			continue;
    		
        	List<ActiveField> list =  new ArrayList<ActiveField> ();
        	// The value is a comma-separated list of field ids, each looked up by
        	// StandardActiveFields.findField.
        	String [] ids = CommonUtils.splitByComma (str);
        	for (String id : ids)
        	{
        		ActiveField as = StandardActiveFields.findField (id);
        		// Ids that findField cannot resolve are dropped without error. The other ids keep
        		// their given order.
        		if (as != null)
        			list.add (as);
        	}
        	
        	// When no id resolves, the list is empty and the existing fields stay. A type
        	// therefore never ends up with an empty column list.
        	if (list.size()  > 0)
        		infoTypes[i].defaultFields = list.toArray (new ActiveField [list.size()]);
    	}
    }
}
