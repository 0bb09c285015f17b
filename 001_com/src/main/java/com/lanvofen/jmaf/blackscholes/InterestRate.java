package com.lanvofen.jmaf.blackscholes;

/**
 * Interest rate for the purpose of Black Scholes calculations
 */
public final class InterestRate {

    /**
     * currency must be non-null for equals, which dereferences it. rate is a percent that the
     * calculators divide by 100, so 5.0 means 0.05.
     */
    private String currency;
    private double rate;

    /**
     * Creates a new InterestRate consisting of the specified parameters
     */
    public InterestRate(final String currency, final double rate) {
        this.currency = currency;
        this.rate = rate;
    }

    /**
     * Clone constructor
     * @param template The interest rate to copy
     */
    public InterestRate(final InterestRate template) {
        // Copies both fields; later setters on the template do not change the copy.
        currency = template.currency;
        rate = template.rate;
    }

    /**
     * Return the currency to which this interest rate applies
     * @return The currency mnemonic
     */
    public final String getCurrency() {
        return currency;
    }

    /**
     * Sets the currency to which this interest rate applies
     * @param currMnem The currency mnemonic
     */
    public final void setCurrency(final String currMnem) {
        currency = currMnem;
    }

    /**
     * Gets the current interest rate for this currency
     * @return The interest rate
     */
    public final double getRate() {
        return rate;
    }

    /**
     * Changes the current interest rate for this currency
     * @param rate The new interest rate
     */
    public final void setRate(final double rate) {
        this.rate = rate;
    }

    /**
     * Clones this interest rate record
     * @return The exact current interest rate record
     */
    @Override
    public final Object clone() {
        return new InterestRate(this);
    }

    /**
     * Determines if the rates represent the same values
     * @see Object#equals(java.lang.Object)
     */
    @Override
    public final boolean equals(final Object obj) {
        if (!(obj instanceof InterestRate)) {
            return false;
        }
        final InterestRate r = (InterestRate) obj;
        // Rates must match exactly with no tolerance, so 5.0 and 5.0000001 differ.
        if (currency.equals(r.currency) && (rate == r.rate)) {
            return true;
        }
        return false;
    }

}
