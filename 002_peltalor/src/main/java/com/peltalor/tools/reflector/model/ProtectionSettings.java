package com.peltalor.tools.reflector.model;

import com.peltalor.api.ProtectionOrderSpecification;
import com.peltalor.util.ObservableModel;

import java.util.Arrays;

/** Holds the parameters of protection orders. */
public class ProtectionSettings extends ObservableModel {

    /** Property indicating that the protection method has changed. */
    public static final String PROTECTION1_PROPERTY = "protection1";
    /** Property indicating that the protection method has changed. */
    public static final String PROTECTION2_PROPERTY = "protection2";
    /** Property indicating that the protection method has changed. */
    public static final String PROTECTION3_PROPERTY = "protection3";

    /** Protection method. */
    private int[] protection1 = { 1, 1 };
    /** Protection method. */
    private int[] protection2 = { 1, 1 };
    /** Protection method. */
    private int[] protection3 = { 1, 1 };

    /** Property indicating that the number of profit targets has changed. */
    public static final String NUMB_OF_PROFIT_TARGETS_PROPERTY = "numbOfProfitTargets";
    /** Number of profit targets to place. */
    private int numbOfProfitTargets = 0;

    /** Property indicating that the loss limit has changed. */
    public static final String LOSS_LIMIT_PROPERTY = "lossLimit";
    /** Number of points loss limit. */
    private int lossLimit = 1;

    /** Property indicating that the stop type has changed. */
    public static final String STOP_TYPE_PROPERTY = "stopType";
    /** Stop loss/trigger order type. */
    private ProtectionOrderSpecification.StopType stopType = ProtectionOrderSpecification.StopType.STOP;

    /** Property indicating that the frequency has changed. */
    public static final String FREQ_PROPERTY = "frequency";
    /** Frequency. */
    private int frequency = 1;

    /**
     * getter for protection1.
     * 
     * @return the protection1 values
     */
    public int[] getProtection1() {
        // Returns the stored array itself, so changing its elements fires no property change.
        return protection1;
    }

    /**
     * setter for protection1.
     * 
     * @param protection1 value to set
     */
    public void setProtection1(int[] protection1) {
        // Unchanged means the same reference or equal contents. A null and a non-null array always
        // differ, so setting null fires a change. The array is stored by reference, so later edits
        // by the caller fire nothing.
        boolean noChange = protection1 == this.protection1 || ((this.protection1 != null && protection1 != null && Arrays
                .equals(protection1, this.protection1)));
        if (!noChange) {
            int[] oldProtection1 = this.protection1;
            this.protection1 = protection1;
            this.firePropertyChange(PROTECTION1_PROPERTY, oldProtection1, this.protection1);
        }
    }

    /**
     * getter for protection2.
     * 
     * @return the protection2 values
     */
    public int[] getProtection2() {
        return protection2;
    }

    /**
     * setter for protection2.
     * 
     * @param protection2 value to set
     */
    public void setProtection2(int[] protection2) {
        // Same rule as setProtection1: same reference or equal contents is no change, null versus
        // non-null always differs, and the array is stored by reference.
        boolean noChange = protection2 == this.protection2 || ((this.protection2 != null && protection2 != null && Arrays
                .equals(protection2, this.protection2)));
        if (!noChange) {
            int[] oldProtection2 = this.protection2;
            this.protection2 = protection2;
            this.firePropertyChange(PROTECTION2_PROPERTY, oldProtection2, this.protection2);
        }
    }

    /**
     * getter for protection3.
     * 
     * @return the protection3 values
     */
    public int[] getProtection3() {
        return protection3;
    }

    /**
     * setter for protection3.
     * 
     * @param protection3 value to set
     */
    public void setProtection3(int[] protection3) {
        // Same rule as setProtection1: same reference or equal contents is no change, null versus
        // non-null always differs, and the array is stored by reference.
        boolean noChange = protection3 == this.protection3 || ((this.protection3 != null && protection3 != null && Arrays
                .equals(protection3, this.protection3)));
        if (!noChange) {
            int[] oldProtection3 = this.protection3;
            this.protection3 = protection3;
            this.firePropertyChange(PROTECTION3_PROPERTY, oldProtection3, this.protection3);
        }
    }

    /**
     * getter for lossLimit.
     * 
     * @return the number of points loss limit
     */
    public int getLossLimit() {
        return lossLimit;
    }

    /**
     * setter for lossLimit.
     * 
     * @param l the number of points loss limit to set
     */
    public void setLossLimit(int l) {
        // Events fire only on a real change, carrying the old and new values.
        if (l != this.lossLimit) {
            int oldLossLimit = this.lossLimit;
            this.lossLimit = l;
            this.firePropertyChange(LOSS_LIMIT_PROPERTY, oldLossLimit, l);
        }
    }

    /**
     * getter for stopType.
     * 
     * @return the stop type
     */
    public ProtectionOrderSpecification.StopType getStopType() {
        return stopType;
    }

    /**
     * setter for stopType.
     * 
     * @param st the stop type to set
     */
    public void setStopType(ProtectionOrderSpecification.StopType st) {
        // Compared by identity, so null is accepted and fires a change from the previous type.
        if (stopType != st) {
            ProtectionOrderSpecification.StopType oldStopType = this.stopType;
            this.stopType = st;
            this.firePropertyChange(STOP_TYPE_PROPERTY, oldStopType, stopType);
        }
    }

    /**
     * getter for freqency.
     * 
     * @return the frequency
     */
    public int getFrequency() {
        return frequency;
    }

    /**
     * setter for frequency.
     * 
     * @param f the frequency
     */
    public void setFrequency(int f) {
        // Events fire only on a real change, carrying the old and new values.
        if (this.frequency != f) {
            int oldFrequency = this.frequency;
            this.frequency = f;
            this.firePropertyChange(FREQ_PROPERTY, oldFrequency, f);
        }
    }

    /**
     * getter for numbOfProfitTargets.
     * 
     * @return the number of profit targets to place
     */
    public int getNumbOfProfitTargets() {
        return numbOfProfitTargets;
    }

    /**
     * setter for numbOfProfitTargets.
     * 
     * @param n the number of profit targets to place to set
     */
    public void setNumbOfProfitTargets(int n) {
        // Events fire only on a real change, carrying the old and new values.
        if (this.numbOfProfitTargets != n) {
            int oldNumbOfProfitTargets = this.numbOfProfitTargets;
            this.numbOfProfitTargets = n;
            this.firePropertyChange(NUMB_OF_PROFIT_TARGETS_PROPERTY, oldNumbOfProfitTargets, n);
        }
    }

}
