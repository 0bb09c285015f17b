/*
 * Lets a window receive one tradable or a list of them from outside, so callers can update it
 * without knowing its type.
 */
package com.peltalor.generalgui.ui.shared;

import java.util.ArrayList;

import com.peltalor.api.Tradable;

/**
 * A window whose tradable(s) can be set from outside, e.g. by dropping contracts on it.
 */
public interface ComponentWhichCanHaveItsTradablesUpdated {

	void setTradable(Tradable tradable);

	void setTradables(ArrayList<Tradable> tradables);
}
