package com.lanvofen.jmaf.blackscholes;

/**
 * Told when a model it registered with is disposed, so it can drop its references to it.
 */
public interface BlackScholesListener {
    /**
     * Called by BlackScholesModel when it's about to be disposed.
     *
     * @param model Black-Scholes options pricing model that will be disposed.
     */
    public void onModelDisposed(BlackScholesModel model);
}
