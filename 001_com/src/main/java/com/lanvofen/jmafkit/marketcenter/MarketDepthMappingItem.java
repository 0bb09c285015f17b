/*
 * Immutable value holder: the constructor copies four values into final package-visible fields,
 * which code in the same package reads directly.
 */
package com.lanvofen.jmafkit.marketcenter;

/**
 * One row of MarketDepthCode's table: a depth source, level and sub type and the depth type byte
 * they map to.
 */
final class MarketDepthMappingItem {
	final int source;
	final int level;
	final int subType;
	final byte depthType;

	MarketDepthMappingItem( int source, int level, int subType, byte depthType ) {
		this.source = source;
		this.level = level;
		this.subType = subType;
		this.depthType = depthType;
	}
}
