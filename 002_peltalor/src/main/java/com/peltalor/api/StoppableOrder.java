package com.peltalor.api;

/**
 * An order that can be stopped (its execution halted) rather than only cancelled.
 */
public interface StoppableOrder extends Order {
}
