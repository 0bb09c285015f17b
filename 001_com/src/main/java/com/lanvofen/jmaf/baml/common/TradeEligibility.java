package com.lanvofen.jmaf.baml.common;

/**
 * Enumerated type used to represent a users relationship with trading.
 */
public enum TradeEligibility {

    /**
     * Only ENROLLED counts in TradeIndicators.isEnrolled. CAN_ENROLL and NOT_ELIGIBLE both give
     * false there.
     */
    NOT_ELIGIBLE("NotEligible"), CAN_ENROLL("CanEnroll"), ENROLLED("Enrolled");

    private TradeEligibility(String name) {
    }

}
