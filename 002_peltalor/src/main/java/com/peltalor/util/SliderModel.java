package com.peltalor.util;

/**
 * The model of a slider that a price feed can be handed (see OrderQueue.setSliderModel). No
 * member of it is used by the feeds in this code.
 */
public interface SliderModel {
}
