/*
 * Maps a market depth source, level and sub type to a depth type byte through a fixed table. For
 * sources that isCanadianMarketDepth accepts, all three values must match one entry. For other
 * sources the source alone picks the first entry with that source. Any input without a match
 * yields 2.
 */
package com.lanvofen.jmafkit.marketcenter;

final class MarketDepthCode {

	// member data
	// source, level, sub type -> market depth type
	private static MarketDepthMappingItem[] mappingItems = {
		new MarketDepthMappingItem( 0, -100, -200, (byte) 4 ),
		new MarketDepthMappingItem( 1, -100, -200, (byte) 1 ),
		new MarketDepthMappingItem( 3, -100, -200, (byte) 3 ),
		new MarketDepthMappingItem( 4, -100, -200, (byte) 7 ),
		new MarketDepthMappingItem( 11, -100, -200, (byte) 10 ),
		new MarketDepthMappingItem( 10, -100, -200, (byte) 5 ),
		new MarketDepthMappingItem( 2, 100, 201, (byte) 23 ),
		new MarketDepthMappingItem( 2, 100, 200, (byte) 11 ),
		new MarketDepthMappingItem( 2, 100, 202, (byte) 11 ),
		new MarketDepthMappingItem( 2, 101, 201, (byte) 24 ),
		new MarketDepthMappingItem( 2, 101, 200, (byte) 12 ),
		new MarketDepthMappingItem( 2, 101, 202, (byte) 12 ),
		new MarketDepthMappingItem( 6, 100, 201, (byte) 27 ),
		new MarketDepthMappingItem( 6, 100, 200, (byte) 15 ),
		new MarketDepthMappingItem( 6, 100, 202, (byte) 15 ),
		new MarketDepthMappingItem( 6, 101, 201, (byte) 28 ),
		new MarketDepthMappingItem( 6, 101, 200, (byte) 16 ),
		new MarketDepthMappingItem( 6, 101, 202, (byte) 16 ),
		new MarketDepthMappingItem( 7, 100, 201, (byte) 31 ),
		new MarketDepthMappingItem( 7, 100, 200, (byte) 19 ),
		new MarketDepthMappingItem( 7, 100, 202, (byte) 19 ),
		new MarketDepthMappingItem( 7, 101, 201, (byte) 32 ),
		new MarketDepthMappingItem( 7, 101, 200, (byte) 20 ),
		new MarketDepthMappingItem( 7, 101, 202, (byte) 20 ),
		new MarketDepthMappingItem( 9, 100, 201, (byte) 29 ),
		new MarketDepthMappingItem( 9, 100, 200, (byte) 17 ),
		new MarketDepthMappingItem( 9, 100, 202, (byte) 17 ),
		new MarketDepthMappingItem( 9, 101, 201, (byte) 30 ),
		new MarketDepthMappingItem( 9, 101, 200, (byte) 18 ),
		new MarketDepthMappingItem( 9, 101, 202, (byte) 18 ),
		new MarketDepthMappingItem( 8, 100, 201, (byte) 25 ),
		new MarketDepthMappingItem( 8, 100, 200, (byte) 13 ),
		new MarketDepthMappingItem( 8, 100, 202, (byte) 13 ),
		new MarketDepthMappingItem( 8, 101, 201, (byte) 26 ),
		new MarketDepthMappingItem( 8, 101, 200, (byte) 14 ),
		new MarketDepthMappingItem( 8, 101, 202, (byte) 14 ),
		new MarketDepthMappingItem( 5, 100, 201, (byte) 33 ),
		new MarketDepthMappingItem( 5, 100, 200, (byte) 21 ),
		new MarketDepthMappingItem( 5, 100, 202, (byte) 21 ),
		new MarketDepthMappingItem( 5, 101, 201, (byte) 34 ),
		new MarketDepthMappingItem( 5, 101, 200, (byte) 22 ),
		new MarketDepthMappingItem( 5, 101, 202, (byte) 22 )
	};

	// static functions

	public static boolean isCanadianMarketDepth( int source ) {

		boolean result = false;
		// Accepts sources 2, 5, 6, 7, 8, 9 and 10; any other value, negative ones included,
		// returns false.
		switch ( source ) {
			case 2 : result = true; break;
			case 6 : result = true; break;
			case 7 : result = true; break;
			case 8 : result = true; break;
			case 9 : result = true; break;
			case 5 : result = true; break;
			case 10 : result = true; break;
			default : result = false; break;
		}
		return result;
	}

	/**
	 * Examples: (1, 5, 7) matches the single source-1 entry whatever the level and sub type,
	 * giving 1. (2, 100, 201) gives 23, and (2, 100, 999) finds no entry and gives 2.
	 */
	public static byte mapDepthType( int source, int level, int subType ) {
		byte result = 2;
		for ( int i = 0; i < mappingItems.length; ++i ) {
			MarketDepthMappingItem mappingItem = mappingItems[i];
			if ( mappingItem.source == source ) {
				// isCanadianMarketDepth is called again for each entry with a matching source. It
				// depends only on source, so the same branch is taken throughout the loop.
				if ( !isCanadianMarketDepth( source ) ) {
					result = mappingItem.depthType;
					break;
				}
				else {
					// Source 10 passes isCanadianMarketDepth, but its only entry has level -100
					// and sub type -200. It therefore maps to 5 only for exactly those values and
					// to 2 otherwise.
					if ( (mappingItem.level == level) && (mappingItem.subType == subType) ) {
						result = mappingItem.depthType;
						break;
					}
				}
			}
		}
		return result;
	}

}
