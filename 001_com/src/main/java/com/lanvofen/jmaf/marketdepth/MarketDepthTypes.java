/*
 * Defines the fixed catalogue of depth book types, views and grouping types as static instances.
 * It indexes them by integer id in hash maps built once at class load, and offers lookups plus a
 * check that a type, view and grouping id form an allowed combination. Only some types carry view
 * and grouping lists; the others accept only the sentinel ids of allViews (-100) and allGroupings
 * (-200). The sentinels and noType are never put in the maps, so looking them up returns null.
 */
package com.lanvofen.jmaf.marketdepth;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public final class MarketDepthTypes 
{
  //
  // Views.
  //
  public static MarketDepthView allViews = new MarketDepthView( -100, null );
  /**
   * Views and groupings are declared above the book types because static initializers run in text
   * order; moving them below tsxType and the types that share its lists would put nulls into those
   * lists.
   */
  private static MarketDepthView boardView = new MarketDepthView( 100, "comp.mardep.viewboard" );
  private static MarketDepthView oddLotView = new MarketDepthView( 101, "comp.mardep.viewodd" );
  
  //
  // Groupings.
  //
  public static MarketDepthGroupingType allGroupings = new MarketDepthGroupingType( -200, null, null, null, null );
  private static MarketDepthGroupingType orderGrouping = new MarketDepthGroupingType( 200, "comp.mardep.gtypeorder", "comp.mardep.gtypeorderlong", null, null );
  private static MarketDepthGroupingType priceGrouping = new MarketDepthGroupingType( 201, "comp.mardep.gtypeprice", "comp.mardep.gtypepricelong", null, null );
  /**
   * Only the broker grouping gets its own field lists; the other groupings pass null for both.
   */
  private static MarketDepthGroupingType brokerGrouping = new MarketDepthGroupingType( 202, "comp.mardep.gtypebroker", "comp.mardep.gtypebrokerlong", MarketDepthFieldSets.getFields( 5 ), MarketDepthFieldSets.getDefaultFields( 5 ) );
  
  //
  // Depth book types.
  //
  public static MarketDepthType noType = new MarketDepthType( -1, null, null, null, null, null );
  
  public static MarketDepthType level2Type = new MarketDepthType( 1, 
      "comp.mardep.l2",
      MarketDepthFieldSets.getFields( 1 ),
      MarketDepthFieldSets.getDefaultFields( 1 ),
      null,
      null );
      
  public static MarketDepthType totalViewType = new MarketDepthType( 0, 
      "comp.mardep.totv",
      MarketDepthFieldSets.getFields( 0 ),
      MarketDepthFieldSets.getDefaultFields( 0 ),
      null,
      null );
      
  public static MarketDepthType nyseOpenBookType = new MarketDepthType( 3, 
      "comp.mardep.nyob",
      MarketDepthFieldSets.getFields( 3 ),
      MarketDepthFieldSets.getDefaultFields( 3 ),
      null,
      null );

  public static MarketDepthType tsxType = new MarketDepthType( 2, 
      "comp.mardep.tsx",
      MarketDepthFieldSets.getFields( 2 ),
      MarketDepthFieldSets.getDefaultFields( 2 ),
      Arrays.asList( new MarketDepthView[] { boardView, oddLotView } ),
      Arrays.asList( new MarketDepthGroupingType[] { orderGrouping, priceGrouping, brokerGrouping } ) );
      
  public static MarketDepthType arcaType = new MarketDepthType( 4, 
      "comp.mardep.arca",
      MarketDepthFieldSets.getFields( 4 ),
      MarketDepthFieldSets.getDefaultFields( 4 ),
      null,
      null );

  /**
   * Several types from here on reuse field set 2 and the same views and groupings as tsxType, so
   * they validate the same combinations as it.
   */
  public static MarketDepthType caCombinedType = new MarketDepthType( 5, 
      "comp.mardep.cacombined",
      MarketDepthFieldSets.getFields( 2 ),
      MarketDepthFieldSets.getDefaultFields( 2 ),
      Arrays.asList( new MarketDepthView[] { boardView, oddLotView } ),
      Arrays.asList( new MarketDepthGroupingType[] { orderGrouping, priceGrouping, brokerGrouping } ) );

  public static MarketDepthType atsAlphaType = new MarketDepthType( 6, 
      "comp.mardep.atsalpha",
      MarketDepthFieldSets.getFields( 2 ),
      MarketDepthFieldSets.getDefaultFields( 2 ),
      Arrays.asList( new MarketDepthView[] { boardView, oddLotView } ),
      Arrays.asList( new MarketDepthGroupingType[] { orderGrouping, priceGrouping, brokerGrouping } ) );

  public static MarketDepthType atsScaType = new MarketDepthType( 7, 
      "comp.mardep.atsca",
      MarketDepthFieldSets.getFields( 2 ),
      MarketDepthFieldSets.getDefaultFields( 2 ),
      Arrays.asList( new MarketDepthView[] { boardView, oddLotView } ),
      Arrays.asList( new MarketDepthGroupingType[] { orderGrouping, priceGrouping, brokerGrouping } ) );

  public static MarketDepthType atsPureType = new MarketDepthType( 8, 
      "comp.mardep.atspure",
      MarketDepthFieldSets.getFields( 2 ),
      MarketDepthFieldSets.getDefaultFields( 2 ),
      Arrays.asList( new MarketDepthView[] { boardView, oddLotView } ),
      Arrays.asList( new MarketDepthGroupingType[] { orderGrouping, priceGrouping, brokerGrouping } ) );
      
  public static MarketDepthType atsOmegaType = new MarketDepthType( 9, 
      "comp.mardep.atsomega",
      MarketDepthFieldSets.getFields( 2 ),
      MarketDepthFieldSets.getDefaultFields( 2 ),
      Arrays.asList( new MarketDepthView[] { boardView, oddLotView } ),
      Arrays.asList( new MarketDepthGroupingType[] { orderGrouping, priceGrouping, brokerGrouping } ) );
      
  /**
   * tsxAltType uses field set 2 and tsxType's display key but lists no views or groupings, so only
   * the sentinel ids pass validation for it.
   */
  public static MarketDepthType tsxAltType = new MarketDepthType( 10, 
      "comp.mardep.tsx",
      MarketDepthFieldSets.getFields( 2 ),
      MarketDepthFieldSets.getDefaultFields( 2 ),
      null,
      null );

  public static MarketDepthType pinkSheetType = new MarketDepthType( 11, 
      "comp.mardep.pinksheet",
      MarketDepthFieldSets.getFields( 6 ),
      MarketDepthFieldSets.getDefaultFields( 6 ),
      null,
      null );

  /**
   * Raw maps keyed by Integer, since ints are autoboxed on put and get; each holds only the
   * entries put in the static block below.
   */
  private static Map typeMap;
  private static Map viewMap;
  private static Map groupingMap;

  /**
   * Runs after every static field initializer above, so all instances exist when they are indexed.
   * Keys come from each instance's getType(), so two instances with the same id would leave only
   * the later one in the map.
   */
  static
  {
    typeMap = new HashMap();
    
    typeMap.put( level2Type.getType(), level2Type );
    typeMap.put( totalViewType.getType(), totalViewType );
    typeMap.put( nyseOpenBookType.getType(), nyseOpenBookType );
    typeMap.put( tsxType.getType(), tsxType );
    typeMap.put( arcaType.getType(), arcaType );
    typeMap.put( caCombinedType.getType(), caCombinedType );
    typeMap.put( atsAlphaType.getType(), atsAlphaType );
    typeMap.put( atsScaType.getType(), atsScaType );
    typeMap.put( atsPureType.getType(), atsPureType );
    typeMap.put( atsOmegaType.getType(), atsOmegaType );
    typeMap.put( tsxAltType.getType(), tsxAltType );
    typeMap.put( pinkSheetType.getType(), pinkSheetType );
    
    viewMap = new HashMap();
    
    viewMap.put( boardView.getType(), boardView );
    viewMap.put( oddLotView.getType(), oddLotView );
    
    groupingMap = new HashMap();
    
    groupingMap.put( orderGrouping.getType(), orderGrouping );
    groupingMap.put( priceGrouping.getType(), priceGrouping );
    groupingMap.put( brokerGrouping.getType(), brokerGrouping );
  }
  
  
  /**
   * Returns null for any id not registered, including -1.
   */
  public static MarketDepthType getType( int typeId )
  {
    return (MarketDepthType)typeMap.get( typeId );
  }
  
  
  public static MarketDepthView getView( int viewId )
  {
    return (MarketDepthView)viewMap.get( viewId );
  }
  
  
  public static MarketDepthGroupingType getGroupingType( int groupingId )
  {
    return (MarketDepthGroupingType)groupingMap.get( groupingId );
  }
  
  
  public static boolean isValidCombination( int typeId, int viewId, int groupingId )
  {
    // Checked before the lookup as well, although typeMap has no entry for -1 either.
    if( typeId == -1 ) 
    {
      return false;
    }
    
    MarketDepthType mty = MarketDepthTypes.getType( typeId );
    if( mty == null ) 
    {
      return false;
    }

    MarketDepthView mv;

    // A type that reports views needs a view id registered in viewMap and present in its own list;
    // one that does not must be given exactly -100.
    if( mty.hasViews() )
    {
      mv = MarketDepthTypes.getView( viewId );
      // Both tests are needed because a view can be registered yet not offered by this type.
      if( mv == null || !mty.getViews().contains( mv ) ) 
      {
        return false;
      }
    }
    else if( viewId != -100 ) 
    {
      return false;
    }
    
    MarketDepthGroupingType mgt;

    // Groupings follow the same rule with sentinel -200; for tsxType, grouping 202 passes but -200
    // fails because the sentinel is not in groupingMap.
    if( mty.hasGroupingTypes() )
    {
      if( (mgt = MarketDepthTypes.getGroupingType( groupingId )) == null || !mty.getGroupingTypes().contains( mgt ) ) 
      {
        return false;
      }
    }
    else if( groupingId != -200 ) 
    {
      return false;
    }
    
    return true;
  }
}
