/*
 * Empty interface with no methods, so implementing it adds no obligations.
 */
package com.lanvofen.jmaf.charts;

public interface LayerGroupListener
{
}
