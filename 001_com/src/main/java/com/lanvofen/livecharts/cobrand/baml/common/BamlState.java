/*
 * Enumerates page states, from ready through downloading and order stages to error.
 */
package com.lanvofen.livecharts.cobrand.baml.common;

/**
 * BAML states.
 */
public enum BamlState {
    ready,
    downloadingbalances,
    downloadingcurrholdings,
    downloadingquotes,
    waitingorderpreview,
    orderpreview,
    waitingorderrefresh,
    waitingorderacknow,
    orderacknow,
    error
}
