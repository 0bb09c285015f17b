/*
 * Plain holder pairing two OptionData values in public mutable fields.
 */
package com.lanvofen.jmafkit.marketcenter;

final class TwoOptions {
    public OptionData firstOption;
    public OptionData secondOption;
}
