/*
 * Converts prices between doubles and display strings in three modes chosen at construction:
 * standard (plain decimals, or a whole part plus a count of primary-denominator units, optionally
 * split further by a secondary denominator), truncated (like standard, but the final digit is
 * dropped and the one before it is snapped to 0, 2, 5 or 7), and Platts (plain decimals with
 * separate display and maximum digit counts). One of three init methods sets the fields and builds
 * the DecimalFormat objects that formatValue uses. roundValue snaps values to a grid of ticks, and
 * formatValue applies it first when the format is fractional or has a fixed digit count.
 * parseWithDefault reverses the fractional layout, including custom separators and end-code
 * replacements. Static helpers abbreviate large numbers with K, M, B, T and Q suffixes and read
 * them back.
 */
package com.lanvofen.jmaf.util;

import com.lanvofen.logging.Logger;
import com.lanvofen.util.Debug;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class FormatDefinition {
    private static final Logger LOG = Logger.getLogger(FormatDefinition.class);
    /**
     * The index is the power of 1000 a value was divided by, so index 2 ("M") means millions;
     * formatAbbreviated caps the index at the last entry.
     */
    private static String[] UNIT_SUFFIXES = new String[]   {"", "K", "M", "B", "T", "Q"};
    /**
     * The three small patterns serve formatAbbreviated; GROUPED_FORMAT adds thousands separators
     * for whole-number decimal formats in formatDecimalSpecial.
     */
    private static DecimalFormat INTEGER_FORMAT = new DecimalFormat("###");
    private static DecimalFormat ONE_DECIMAL_FORMAT = new DecimalFormat("##.#");
    private static DecimalFormat TWO_DECIMAL_FORMAT = new DecimalFormat("#.##");
    private static DecimalFormat GROUPED_FORMAT = new DecimalFormat("#,###");
    private int numDecimals;
    private int maxNumDecimals;
    /**
     * A fractional price shows its fractional part as a count of 1/primaryDenominator units; a
     * secondary denominator above 1 lets that count carry a sub-unit, as in 16.5 thirty-seconds.
     * When both are 1 the format is plain decimal.
     */
    private int primaryDenominator;
    private int secondaryDenominator;
    /**
     * Minimum number of decimals a Platts format shows; the other modes copy numDecimals here.
     */
    private int dispDecimals;
    /**
     * Tick multiples used by roundValue: minimumMove when the caller asks for it, scaleMinimumMove
     * otherwise; a 0 in either is replaced by 1 the first time a fractional value is rounded.
     */
    private int minimumMove = 1;
    private int scaleMinimumMove = 1;
    private boolean truncateLastDigit = false;
    private boolean platts = false;
    private boolean subPennyFormatting = false;
    private String fractionSeparator = null;
    private String decimalPoint = null;
    /**
     * Parallel to fractionReplacements: when the last character of the fraction string equals
     * fractionCodes[i], it is swapped for fractionReplacements[i], and parsing swaps it back.
     */
    private char[] fractionCodes = null;
    private String[] fractionReplacements = null;
    /**
     * useFullPrecision routes formatValue to formatDecimalSpecial; fullPrecision then picks the
     * grouped output over the abbreviated K/M form.
     */
    private boolean useFullPrecision = false;
    private boolean fullPrecision = false;
    /**
     * wholeFormat prints the decimal value or the whole part; fractionFormat, which is null for
     * decimal formats, prints the fractional count at a fixed digit width.
     */
    private DecimalFormat wholeFormat;
    private DecimalFormat fractionFormat;
    /**
     * Dividing a natural log by this gives a base-10 log in getNumDigitsIn.
     */
    private static final double LN_10 = Math.log(10.0);

    public FormatDefinition(int numDecimals, int maxNumDecimals, int primaryDenominator, int secondaryDenominator, int minimumMove, boolean truncateLastDigit) {
        this(false, numDecimals, maxNumDecimals, primaryDenominator, secondaryDenominator, minimumMove, truncateLastDigit);
    }

    /**
     * The truncation flag takes priority; otherwise a minimum move of 0 selects Platts, in which
     * case the primaryDenominator argument is used as the number of decimals to display.
     */
    public FormatDefinition(boolean subPennyFormatting, int numDecimals, int maxNumDecimals, int primaryDenominator, int secondaryDenominator, int minimumMove, boolean truncateLastDigit) {
        if (truncateLastDigit) {
            this.initTruncated(numDecimals, maxNumDecimals, primaryDenominator, secondaryDenominator);
        } else if (minimumMove == 0) {
            this.initPlatts(numDecimals, primaryDenominator);
        } else {
            this.initStandard(numDecimals, maxNumDecimals, primaryDenominator, secondaryDenominator, minimumMove, subPennyFormatting);
        }

    }

    public FormatDefinition(int numDecimals, int primaryDenominator, int secondaryDenominator, int minimumMove, boolean truncateLastDigit) {
        this(numDecimals, numDecimals, primaryDenominator, secondaryDenominator, minimumMove, truncateLastDigit);
    }

    public FormatDefinition(int formatType, int numDecimals, int maxNumDecimals, int primaryDenominator, int secondaryDenominator, int minimumMove) {
        this(formatType, numDecimals, maxNumDecimals, primaryDenominator, secondaryDenominator, minimumMove, false);
    }

    /**
     * formatType 1 selects truncated and 2 selects Platts; any other value gives standard, which
     * every convenience constructor below requests with format type 0.
     */
    public FormatDefinition(int formatType, int numDecimals, int maxNumDecimals, int primaryDenominator, int secondaryDenominator, int minimumMove, boolean subPennyFormatting) {
        if (formatType == 1) {
            this.initTruncated(numDecimals, maxNumDecimals, primaryDenominator, secondaryDenominator);
        } else if (formatType == 2) {
            this.initPlatts(numDecimals, primaryDenominator);
        } else {
            this.initStandard(numDecimals, maxNumDecimals, primaryDenominator, secondaryDenominator, minimumMove, subPennyFormatting);
        }

    }

    public FormatDefinition(int numDecimals, int primaryDenominator, int secondaryDenominator) {
        this(0, numDecimals, numDecimals, primaryDenominator, secondaryDenominator, 1, false);
    }

    public FormatDefinition(int numDecimals, int primaryDenominator, int secondaryDenominator, boolean useFullPrecision) {
        this(0, numDecimals, numDecimals, primaryDenominator, secondaryDenominator, 1, false);
        // This is set after initialisation, so the init methods leave it false and only this
        // constructor turns it on.
        this.useFullPrecision = useFullPrecision;
    }

    public FormatDefinition(int numDecimals, int maxNumDecimals, int primaryDenominator, int secondaryDenominator) {
        this(0, numDecimals, maxNumDecimals, primaryDenominator, secondaryDenominator, 1, false);
    }

    public FormatDefinition(int numDecimals, int maxNumDecimals, int primaryDenominator, int secondaryDenominator, int minimumMove) {
        this(0, numDecimals, maxNumDecimals, primaryDenominator, secondaryDenominator, minimumMove, false);
    }

    public FormatDefinition(boolean subPennyFormatting, int numDecimals, int maxNumDecimals, int primaryDenominator, int secondaryDenominator, int minimumMove) {
        this(0, numDecimals, maxNumDecimals, primaryDenominator, secondaryDenominator, minimumMove, subPennyFormatting);
    }

    /**
     * The separator, decimal point and code arrays override the defaults after standard
     * initialisation; a null fractionSeparator keeps the apostrophe, and formatValue reads
     * fractionReplacements at each index of fractionCodes.
     */
    public FormatDefinition(int numDecimals, int maxNumDecimals, int primaryDenominator, int secondaryDenominator, int minimumMove, String fractionSeparator, String decimalPoint, char[] fractionCodes, String[] fractionReplacements) {
        this(0, numDecimals, maxNumDecimals, primaryDenominator, secondaryDenominator, minimumMove, false);
        this.fractionSeparator = fractionSeparator;
        this.decimalPoint = decimalPoint;
        this.fractionCodes = fractionCodes;
        this.fractionReplacements = fractionReplacements;
    }

    private void initStandard(int numDecimals, int maxNumDecimals, int primaryDenominator, int secondaryDenominator, int minimumMove, boolean subPennyFormatting) {
        if (Debug.parametersChecked) {
            Debug.requireTrueWithMessage(numDecimals >= 0, "Illegal number of decimals for standard format: " + numDecimals);
            Debug.requireTrueWithMessage(primaryDenominator > 0, "Illegal primary denominator for standard format: " + primaryDenominator);
            Debug.requireTrueWithMessage(secondaryDenominator > 0, "Illegal secondary denominator for standard format: " + secondaryDenominator);
        }

        this.platts = false;
        this.truncateLastDigit = false;
        this.numDecimals = numDecimals;
        this.maxNumDecimals = maxNumDecimals;
        this.dispDecimals = numDecimals;
        this.primaryDenominator = primaryDenominator;
        this.secondaryDenominator = secondaryDenominator;
        this.minimumMove = minimumMove;
        this.scaleMinimumMove = minimumMove;
        this.subPennyFormatting = subPennyFormatting;
        this.wholeFormat = new DecimalFormat();
        // Grouping is off so whole parts print as plain digits such as 101, with no separators.
        this.wholeFormat.setGroupingUsed(false);
        int numDigits;
        // Decimal case: the number of fraction digits ranges from numDecimals to maxNumDecimals,
        // so with 2 and 4 the value 1.5 prints as 1.50 and 1.23456 as 1.2346.
        if (this.primaryDenominator == 1 && this.secondaryDenominator == 1) {
            this.wholeFormat.setMinimumFractionDigits(this.numDecimals);
            this.wholeFormat.setMaximumFractionDigits(this.maxNumDecimals);
            this.fractionFormat = null;
        } else {
            this.fractionFormat = new DecimalFormat();
            // The width is the digit count of the largest possible count; primary 32 gives
            // getNumDigitsIn(31) = 2, so 5/32 prints as 05.
            numDigits = getNumDigitsIn(this.primaryDenominator - 1);
            this.fractionFormat.setMinimumIntegerDigits(numDigits);
            this.fractionFormat.setMaximumIntegerDigits(numDigits);
            // Secondary 2 gives getNumDigitsIn(1) = 1 fraction digit, so a half unit prints as
            // 16.5.
            if (this.secondaryDenominator != 1) {
                numDigits = getNumDigitsIn(this.secondaryDenominator - 1);
                this.fractionFormat.setMinimumFractionDigits(numDigits);
                this.fractionFormat.setMaximumFractionDigits(numDigits);
            }
        }

    }

    private void initTruncated(int numDecimals, int maxNumDecimals, int primaryDenominator, int secondaryDenominator) {
        if (Debug.parametersChecked) {
            Debug.requireTrueWithMessage(numDecimals >= 0, "Illegal number of decimals for truncated format: " + numDecimals);
            Debug.requireTrueWithMessage(primaryDenominator > 0, "Illegal primary denominator for truncated format: " + primaryDenominator);
            Debug.requireTrueWithMessage(secondaryDenominator > 0, "Illegal secondary denominator for truncated format: " + secondaryDenominator);
        }

        this.platts = false;
        this.truncateLastDigit = true;
        this.numDecimals = numDecimals;
        this.maxNumDecimals = maxNumDecimals;
        this.dispDecimals = numDecimals;
        this.primaryDenominator = primaryDenominator;
        this.secondaryDenominator = secondaryDenominator;
        // Fixed tick sizes replace whatever the caller passed, and subPennyFormatting keeps its
        // field default of false.
        this.minimumMove = 25;
        this.scaleMinimumMove = 10;
        this.wholeFormat = new DecimalFormat();
        this.wholeFormat.setGroupingUsed(false);
        int numDigits;
        if (this.primaryDenominator == 1 && this.secondaryDenominator == 1) {
            this.wholeFormat.setMinimumFractionDigits(this.numDecimals);
            this.wholeFormat.setMaximumFractionDigits(this.maxNumDecimals);
            this.fractionFormat = null;
        } else {
            this.fractionFormat = new DecimalFormat();
            numDigits = getNumDigitsIn(this.primaryDenominator - 1);
            this.fractionFormat.setMinimumIntegerDigits(numDigits);
            this.fractionFormat.setMaximumIntegerDigits(numDigits);
            if (this.secondaryDenominator != 1) {
                numDigits = getNumDigitsIn(this.secondaryDenominator - 1);
                // One more fraction digit than in standard mode, because formatValue drops the
                // last character afterwards; secondary 4 gives 2 digits, so 16.75 prints in full
                // before truncation.
                this.fractionFormat.setMinimumFractionDigits(numDigits + 1);
                this.fractionFormat.setMaximumFractionDigits(numDigits + 1);
            }
        }

    }

    /**
     * Called with the constructor's primaryDenominator argument as dispDecimals; the checks
     * require 0 <= dispDecimals <= numDecimals.
     */
    private void initPlatts(int numDecimals, int dispDecimals) {
        if (Debug.parametersChecked) {
            Debug.requireTrueWithMessage(numDecimals >= 0, "Platts: Illegal number of decimals: " + numDecimals);
            Debug.requireTrueWithMessage(dispDecimals >= 0, "Platts: Illegal number of decimals to display: " + dispDecimals);
            Debug.requireTrueWithMessage(numDecimals >= dispDecimals, "Platts: DispX > Number of digits: " + dispDecimals + " > " + numDecimals);
        }

        this.platts = true;
        this.numDecimals = numDecimals;
        this.maxNumDecimals = numDecimals;
        this.dispDecimals = dispDecimals;
        // Both denominators are 1, so isDecimal is true for Platts formats; this is why merge
        // tests isPlatts before anything else.
        this.primaryDenominator = 1;
        this.secondaryDenominator = 1;
        this.minimumMove = 1;
        this.scaleMinimumMove = 1;
        this.truncateLastDigit = false;
        this.wholeFormat = new DecimalFormat();
        this.wholeFormat.setGroupingUsed(false);
        // Shows between dispDecimals and numDecimals digits: with 2 and 4, the value 1.5 shows as
        // 1.50 and 1.23456 as 1.2346.
        this.wholeFormat.setMinimumFractionDigits(this.dispDecimals);
        this.wholeFormat.setMaximumFractionDigits(this.numDecimals);
        this.fractionFormat = null;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality covers the decimal counts, the denominators, both minimum moves and the
        // truncation flag; the other fields take no part.
        if (obj instanceof FormatDefinition) {
            FormatDefinition fd = (FormatDefinition) obj;
            return fd.getNumDecimals() == this.numDecimals && fd.getMaxNumDecimals() == this.maxNumDecimals && fd.getPrimaryDenominator() == this.primaryDenominator && fd.getSecondaryDenominator() == this.secondaryDenominator && fd.getMinimumMove() == this.minimumMove && fd.getScaleMinimumMove() == this.scaleMinimumMove && fd.getTruncateLastDigit() == this.truncateLastDigit;
        } else {
            return false;
        }
    }

    /**
     * Euclid's algorithm after ordering the inputs so that a >= b; gcd(12, 8) steps through
     * (12,8), (8,4), (4,0) and returns 4.
     */
    private int gcd(int a, int b) {
        if (a < b) {
            int v = a;
            a = b;
            b = v;
        }

        while (b != 0) {
            int r = b;
            b = a % b;
            a = r;
        }

        return a;
    }

    private int lcm(int a, int b) {
        // lcm(16, 32) = 512 / 16 = 32, the finest grid that both denominators divide.
        return a * b / this.gcd(a, b);
    }

    /**
     * Builds one format able to show values of both inputs; returns null when either input is
     * Platts.
     */
    public final FormatDefinition merge(FormatDefinition that) {
        if (!this.isPlatts() && !that.isPlatts()) {
            if (this.isDecimal() && that.isDecimal() && this.getTruncateLastDigit() == that.getTruncateLastDigit()) {
                // Two decimal formats with matching truncation keep the larger digit counts and
                // the smaller minimum move; a minimum move of 0 becomes 1 because this constructor
                // would read 0 as a request for Platts.
                return new FormatDefinition(Math.max(this.getNumDecimals(), that.getNumDecimals()), Math.max(this.getMaxNumDecimals(), that.getMaxNumDecimals()), 1, 1, Math.min(this.getMinimumMove(), that.getMinimumMove()) == 0 ? 1 : Math.min(this.getMinimumMove(), that.getMinimumMove()), this.getTruncateLastDigit());
            } else {
                // Two formats whose primary denominators are both other than 1, with matching
                // sub-penny flags, merge onto the lcm of their denominators, so 1/16 and 1/32
                // merge to 1/32; any other mix falls back to a plain decimal with the larger
                // numDecimals.
                return this.getPrimaryDenominator() != 1 && that.getPrimaryDenominator() != 1 && this.getSubPennyFormatting() == that.getSubPennyFormatting() ? new FormatDefinition(this.getSubPennyFormatting(), Math.max(this.getNumDecimals(), that.getNumDecimals()), Math.max(this.getMaxNumDecimals(), that.getMaxNumDecimals()), this.lcm(this.getPrimaryDenominator(), that.getPrimaryDenominator()), this.lcm(this.getSecondaryDenominator(), that.getSecondaryDenominator()), Math.min(this.getMinimumMove(), that.getMinimumMove())) : new FormatDefinition(Math.max(this.getNumDecimals(), that.getNumDecimals()), 1, 1);
            }
        } else {
            return null;
        }
    }

    public String format(double value) {
        // Rounds to minimumMove ticks; formatAlternate rounds to scaleMinimumMove ticks instead,
        // because the alwaysRound argument reaches roundValue as its calculateMinimumMove flag.
        return formatValue(value, true, true);
    }

    public String formatAlternate(double value) {
        return this.formatValue(value, false, true);
    }

    /**
     * Whole-number decimal formats take the grouped or abbreviated form; everything else falls
     * back to formatAlternate, including NaN, which then gives an empty string.
     */
    public final String formatWithFallback(double value, boolean grouped) {
        String result = this.formatDecimalSpecial(value, grouped);
        if (result == null) {
            result = this.formatAlternate(value);
        }

        return result;
    }

    private String formatDecimalSpecial(double value, boolean grouped) {
        String result = null;
        // Only decimal formats with no fraction digits qualify; otherwise, and for NaN, the result
        // is null.
        if (this.isDecimal() && this.maxNumDecimals == 0) {
            if (grouped) {
                result = Double.isNaN(value) ? null : GROUPED_FORMAT.format(value);
            } else {
                result = formatAbbreviated(value);
            }
        }

        return result;
    }

    public final String formatValue(double price, boolean alwaysRound, boolean calculateMinimumMove) {
        if (Double.isNaN(price)) {
            return "";
        } else if (this.useFullPrecision) {
            String result = this.formatDecimalSpecial(price, this.fullPrecision);
            return result;
        } else {
            double newPrice = price;
            // Fractional formats always round first; decimal formats round only when their digit
            // range is fixed and sub-penny output is off, and otherwise rely on wholeFormat's own
            // digit limits.
            if (!this.isDecimal() || this.numDecimals == this.maxNumDecimals && !this.subPennyFormatting) {
                newPrice = this.roundValue(price, alwaysRound, true);
            }

            String formattedPrice;
            if (this.primaryDenominator == 1 && this.secondaryDenominator == 1) {
                boolean valueMismatch;
                // With sub-penny output on, a value that rounds to zero at tick precision is
                // flagged so that it can still show up to 4 decimals instead of 0.
                if (calculateMinimumMove && this.subPennyFormatting) {
                    valueMismatch = this.roundValue(newPrice, alwaysRound, true) == 0.0D;
                } else {
                    valueMismatch = false;
                }

                int max = 0;
                // wholeFormat is shared instance state, so its maximum digit count is narrowed to
                // the minimum (or widened to 4) only for this call and is restored right after
                // formatting.
                if (!calculateMinimumMove) {
                    max = this.wholeFormat.getMaximumFractionDigits();
                    this.wholeFormat.setMaximumFractionDigits(this.wholeFormat.getMinimumFractionDigits());
                } else if (valueMismatch) {
                    max = this.wholeFormat.getMaximumFractionDigits();
                    this.wholeFormat.setMaximumFractionDigits(4);
                }

                formattedPrice = this.wholeFormat.format(newPrice);
                if (!calculateMinimumMove || valueMismatch) {
                    this.wholeFormat.setMaximumFractionDigits(max);
                }
            } else {
                boolean negative = false;
                // The sign is removed so that the cast to long truncates the magnitude and the
                // fraction stays positive; with primary 32, -101.5 prints as -101'16.
                if (newPrice < 0.0D) {
                    negative = true;
                    newPrice = -newPrice;
                }

                String wholeString = this.wholeFormat.format((long) newPrice);
                double decimalFraction = newPrice - (double) ((long) newPrice);
                // Multiplying by 10^numDecimals × secondaryDenominator before Math.round snaps the
                // count to that grid. With primary 32, secondary 2 and numDecimals 0, a fraction
                // of 0.515625 gives 32 × 0.515625 = 16.5; times 2 that is 33, which rounds to 33,
                // and dividing by 2 gives 16.5, printed as 16.5.
                double roundedDisplayPrice = Math.pow(10.0D, this.numDecimals) * (double) this.secondaryDenominator;
                String fractionString = this.fractionFormat.format((double) Math.round((double) this.primaryDenominator * decimalFraction * roundedDisplayPrice) / roundedDisplayPrice);
                StringBuffer formattedPriceBuf = new StringBuffer(10);
                if (negative) {
                    formattedPriceBuf.append('-');
                }

                formattedPriceBuf.append(wholeString);
                // Without a custom separator an apostrophe joins the two parts, as in 101'16.
                if (this.fractionSeparator == null) {
                    formattedPriceBuf.append('\'');
                } else {
                    formattedPriceBuf.append(this.fractionSeparator);
                }

                // A custom decimal point replaces the first '.' of the fraction, and then the last
                // character may be swapped by its code; with decimalPoint "", code '5' and
                // replacement "+", 16.5 becomes 165 and then 16+.
                if (this.decimalPoint != null) {
                    fractionString = fractionString.replaceFirst("\\.", this.decimalPoint);
                    if (this.fractionCodes != null && fractionString.length() > 0) {
                        char lastChar = fractionString.charAt(fractionString.length() - 1);

                        for (int i = 0; i < this.fractionCodes.length; ++i) {
                            if (lastChar == this.fractionCodes[i]) {
                                fractionString = fractionString.substring(0, fractionString.length() - 1) + this.fractionReplacements[i];
                                break;
                            }
                        }
                    }
                }

                formattedPriceBuf.append(fractionString);
                formattedPrice = new String(formattedPriceBuf);
            }

            // Drops the extra digit that initTruncated added and snaps the new last digit to 0, 2,
            // 5 or 7; a formatted 101'16.75 becomes 101'16.7, and 101'16.37 becomes 101'16.3 and
            // then 101'16.2.
            if (this.truncateLastDigit && formattedPrice.length() > 0) {
                formattedPrice = formattedPrice.substring(0, formattedPrice.length() - 1);
                String str = formattedPrice;
                // A one-character result is empty after the drop and is returned as it is.
                if (str == null || str.length() == 0) {
                    return formattedPrice;
                }

                switch (str.charAt(str.length() - 1)) {
                    case '0':
                    case '1':
                        str = str.substring(0, str.length() - 1) + '0';
                        break;
                    case '2':
                    case '3':
                    case '4':
                        str = str.substring(0, str.length() - 1) + '2';
                        break;
                    case '5':
                    case '6':
                        str = str.substring(0, str.length() - 1) + '5';
                        break;
                    case '7':
                    case '8':
                    case '9':
                        str = str.substring(0, str.length() - 1) + '7';
                }

                formattedPrice = str;
            }

            return formattedPrice;
        }
    }

    /**
     * Same as parseLenient without locale-aware parsing; null, blank or unreadable text yields
     * NaN.
     */
    public final double parse(String s) {
        double price = this.parseLenient(s, false);
        return price;
    }

    public final double parseLenient(String formattedPrice, boolean highAvail) {
        return this.parseWithDefault(formattedPrice, highAvail, Double.NaN);
    }

    public final double parseWithDefault(String priceString, boolean isHigh, double defaultValue) {
        // Null or blank input returns defaultValue, and so does any exception raised while
        // parsing, which is logged.
        if (priceString != null && priceString.trim().length() != 0) {
            LOG.trace("parsePrice: " + priceString);
            String originalString = priceString;

            double price;
            try {
                priceString = priceString.trim();
                int sign = 1;
                // A leading minus is removed here and applied to the whole result at the end, so
                // -101'16 parses as -(101 + 16/32).
                if (priceString.startsWith("-")) {
                    sign = -1;
                    priceString = priceString.substring(1);
                }

                String fractionSeparatorString = this.fractionSeparator == null ? "'" : this.fractionSeparator;
                if (this.primaryDenominator == 1 && this.secondaryDenominator == 1) {
                    // Decimal formats accept the fraction separator in place of a point, so 101'5
                    // reads as 101.5; replaceFirst and split below treat the separator as a
                    // regular expression.
                    if (priceString.indexOf(fractionSeparatorString) != -1) {
                        priceString = priceString.replaceFirst(fractionSeparatorString, ".");
                        price = Double.parseDouble(priceString);
                    } else {
                        // With isHigh the text goes through the default-locale NumberFormat, which
                        // accepts grouped input such as 1,234.5 in a locale that uses those
                        // symbols; this branch returns directly with the sign applied.
                        return Double.parseDouble(isHigh ? NumberFormat.getInstance().parse(priceString).toString() : priceString) * (double) sign;
                    }
                } else {
                    String[] priceSegments = priceString.split(fractionSeparatorString);
                    // Text without a separator is read as an ordinary decimal number.
                    if (priceSegments.length == 1) {
                        price = Double.parseDouble(priceString);
                    } else {
                        int integerPart = Integer.parseInt(priceSegments[0]);
                        String fractionalPart = priceSegments[1];
                        if (this.decimalPoint != null) {
                            int priceStrFracLen = fractionalPart.length();
                            boolean emptyDecimalPoint = this.decimalPoint.length() == 0;
                            // When the decimal point is empty or not found, it is taken to sit
                            // after the fraction's fixed integer width, which is 2 digits for
                            // primary 32.
                            int decPtPos = emptyDecimalPoint ? -1 : fractionalPart.indexOf(this.decimalPoint);
                            if (decPtPos == -1) {
                                decPtPos = this.fractionFormat.getMaximumIntegerDigits();
                            }

                            String fracStr = fractionalPart;
                            String extraStr = "";
                            if (priceStrFracLen >= decPtPos) {
                                fracStr = fractionalPart.substring(0, decPtPos);
                                extraStr = fractionalPart.substring(decPtPos);
                                if (!emptyDecimalPoint && extraStr.startsWith(this.decimalPoint)) {
                                    extraStr = extraStr.substring(this.decimalPoint.length());
                                }
                            }

                            // Reverses the end-code swap made in formatValue: for 16+ with
                            // replacement "+" and code '5', fracStr is 16, extraStr "+" becomes 5,
                            // and the fraction reads 16.5.
                            if (extraStr.length() > 0) {
                                for (int i = 0; i < this.fractionReplacements.length; ++i) {
                                    String replacement = this.fractionReplacements[i];
                                    if (replacement.length() > 0 && extraStr.endsWith(replacement)) {
                                        extraStr = extraStr.substring(0, extraStr.lastIndexOf(replacement)) + this.fractionCodes[i];
                                    }
                                }
                            }

                            fractionalPart = fracStr + "." + extraStr;
                        }

                        // The fractional count is divided by the primary denominator: 101'16.5
                        // with primary 32 gives 101 + 16.5/32 = 101.515625.
                        price = (double) integerPart + this.fractionFormat.parse(fractionalPart).doubleValue() / (double) this.primaryDenominator;
                    }
                }

                price *= (double) sign;
                LOG.trace("price = " + price);
            } catch (Exception e) {
                LOG.error("Error while parsing price: " + originalString);
                price = defaultValue;
            }

            return price;
        } else {
            return defaultValue;
        }
    }

    /**
     * Rounds to a whole number, divides by 1000 until the magnitude is below 1000, then picks 2, 1
     * or 0 decimals by size: 1234567 gives 1.23M, 45600 gives 45.6K, 999 gives 999, and NaN gives
     * null.
     */
    public static String formatAbbreviated(double value) {

        if (Double.isNaN(value)) {
            return null;
        }

        value = Math.round(value);
        int scale = 0;
        double scaledValue;

        // find the largest power of 1000 that keeps the scaled value below 1000
        for (; Math.abs((scaledValue = value / Math.pow(1000.0, (double) scale))) >= 1000.0; ++scale) {
            ;
        }

        if (Math.abs(scaledValue) < 10.0) {
            return TWO_DECIMAL_FORMAT.format(scaledValue) + UNIT_SUFFIXES[Math.min(UNIT_SUFFIXES.length - 1, scale)];
        } else if (Math.abs(scaledValue) < 100.0) {
            return ONE_DECIMAL_FORMAT.format(scaledValue) + UNIT_SUFFIXES[Math.min(UNIT_SUFFIXES.length - 1, scale)];
        } else {
            return INTEGER_FORMAT.format(scaledValue) + UNIT_SUFFIXES[Math.min(UNIT_SUFFIXES.length - 1, scale)];
        }
    }

    public static double parseAbbreviated(String s, double defaultValue) {
        long mult = 1;
        boolean foundSuffix = false;
        String[] suffixes = UNIT_SUFFIXES;
        int count = suffixes.length;

        // The multiplier grows by 1000 for each non-empty suffix before that suffix is tested, so
        // K gives 1000, M gives 1,000,000 and Q gives 10^15; 2.5M parses as 2,500,000.
        for(int i = 0; i < count; ++i) {
            String suffix = suffixes[i];
            if (suffix != "") {
                mult *= 1000;
                if (s.endsWith(suffix)) {
                    foundSuffix = true;
                    break;
                }
            }
        }

        String str = s;
        if (foundSuffix) {
            // Each suffix is a single character, so exactly one character is removed.
            str = s.substring(0, s.length() - 1);
        }

        try {
            double value = Double.parseDouble(str);
            if (foundSuffix) {
                value *= (double) mult;
            }

            return value;
        } catch (NumberFormatException e) {
            return 0.0D;
        }
    }

    public int getNumDecimals() {
        return this.numDecimals;
    }

    public int getMaxNumDecimals() {
        return this.maxNumDecimals;
    }

    public int getDispDecimals() {
        return this.dispDecimals;
    }

    public int getPrimaryDenominator() {
        return this.primaryDenominator;
    }

    public int getSecondaryDenominator() {
        return this.secondaryDenominator;
    }

    private int getMinimumMove() {
        return this.minimumMove;
    }

    private int getScaleMinimumMove() {
        return this.scaleMinimumMove;
    }

    public boolean getTruncateLastDigit() {
        return this.truncateLastDigit;
    }

    public boolean getFullPrecision() {
        return this.fullPrecision;
    }

    public boolean getSubPennyFormatting() {
        return this.subPennyFormatting;
    }

    public void setFullPrecision(boolean val) {
        this.fullPrecision = val;
    }

    /**
     * Rounds to scaleMinimumMove ticks, with the secondary denominator included in the grid.
     */
    public final double round(double price) {
        double rndPrice = this.roundValue(price, false, true);
        return rndPrice;
    }

    public final double roundValue(double price, boolean calculateMinimumMove, boolean useSecondaryDenominator) {
        double newPrice;
        if (this.isDecimal()) {
            // Decimal formats round to maxNumDecimals places: with 2 places, 1.2345 becomes
            // round(123.45) = 123, and then 1.23.
            double factor = Math.pow(10.0D, (double)this.maxNumDecimals);
            newPrice = Math.round(price * factor) / factor;
        } else {
            // Zero moves are rewritten to 1 in the fields themselves, which prevents a division by
            // zero below.
            if (this.minimumMove == 0) {
                this.minimumMove = 1;
            }

            if (this.scaleMinimumMove == 0) {
                this.scaleMinimumMove = 1;
            }

            // p is the number of ticks per unit, each 1/p wide, and the value is rounded to a
            // multiple of mm ticks. With primary 32, numDecimals 0, no secondary and mm 1, 101.52
            // × 32 = 3248.64 rounds to 3249, giving 101.53125.
            double p = (double)this.primaryDenominator * Math.pow(10.0D, (double)this.numDecimals) * (double) (useSecondaryDenominator ? this.secondaryDenominator : 1);
            int mm = calculateMinimumMove ? this.minimumMove : this.scaleMinimumMove;
            newPrice = Math.round(price * p / (double)mm) * mm / p;
        }

        return newPrice;
    }

    public boolean isDecimal() {
        return this.primaryDenominator == 1 && this.secondaryDenominator == 1;
    }

    /**
     * Requires both denominators to be other than 1, so primary 32 with secondary 1 counts as
     * neither decimal nor fractional.
     */
    public boolean isFractional() {
        return this.primaryDenominator != 1 && this.secondaryDenominator != 1;
    }

    public boolean isPlatts() {
        return this.platts;
    }

    /**
     * Counts the base-10 digits of |n|, with 0 taken as one digit: 31 gives (int) 1.49 + 1 = 2,
     * and 3 gives 1.
     */
    private static int getNumDigitsIn(int n) {
        int digits;
        if (n < 0) {
            n = -n;
        } else if (n == 0) {
            return 1;
        }

        digits = (int)(Math.log((double)n) / LN_10) + 1;
        return digits;
    }

}
