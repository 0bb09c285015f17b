/*
 * Holds one symbol's shared 52-week high/low watermarks and reached flags, starting as NaN until
 * first seeded.
 */
package com.lanvofen.jmafkit.marketcenter;

final class GlobalSymbolTrackingState {
	double high52Week = Double.NaN;
	double low52Week = Double.NaN;
	boolean highReached = false;
	boolean lowReached = false;
}
