/*
 * Order node that adds a display colour for the group.
 */
package com.peltalor.api;

import java.awt.Color;

/**
 * The group of a stop order and its children.
 */
public interface StopGroup extends OrderNode {

	Color getColor();
}
