/*
 * Holds the estimated figures of a fund order: a no-load flag, a transaction fee, and the
 * estimated order and total amounts. The class and every accessor are final, so none can be
 * overridden. All members are primitives, so an amount that was never set reads as 0.0 or false
 * rather than null and looks the same as a real zero.
 */
package com.lanvofen.jmaf.baml.orderstatus;

public final class BamlMFEstimatedValues {

    private boolean noLoadFund;
    private double transactionFee;
    private double estimatedOrderAmount;
    private double estimatedTotalAmount;

    public final boolean isNoLoadFund() {
        return noLoadFund;
    }
    public final void setNoLoadFund(final boolean noLoadFund) {
        this.noLoadFund = noLoadFund;
    }
    public final double getTransactionFee() {
        return transactionFee;
    }
    public final void setTransactionFee(final double transactionFee) {
        this.transactionFee = transactionFee;
    }
    public final double getEstimatedOrderAmount() {
        return estimatedOrderAmount;
    }
    public final void setEstimatedOrderAmount(final double estimatedOrderAmount) {
        this.estimatedOrderAmount = estimatedOrderAmount;
    }
    public final double getEstimatedTotalAmount() {
        return estimatedTotalAmount;
    }
    public final void setEstimatedTotalAmount(final double estimatedTotalAmount) {
        this.estimatedTotalAmount = estimatedTotalAmount;
    }
}
