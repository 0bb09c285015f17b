/*
 * Holds the state shared by Fibonacci two-point annotations: three level percentages, defaulting
 * to 38.2, 50 and 61.8, and a control line that subclasses create. The percentage setters do
 * nothing when the values are unchanged. Otherwise they copy the values in, redraw through
 * refreshChart and fire a "percents" property change. activate, deactivate and
 * setControlLineVisible decide whether the control line is in the visual object list. activate
 * adds it when absent, and deactivate removes it only while it is not marked visible. The copy
 * constructor copies the source's percentages.
 */
package com.lanvofen.jmaf.charts.annotation;

import com.lanvofen.util.Debug;

public abstract class Fibonacci
	extends TwoPointAnnotation
{
	protected double percents[] = new double[3];

	private static boolean initialized = false;
	private static double DEFAULT_PERCENTS[] = {38.2,50,61.8};


	protected LineVisualObject controlLine;
	private boolean ready;


	protected boolean controlLineVisible = false;

	public Fibonacci() {
		super();
		System.arraycopy(DEFAULT_PERCENTS, 0, percents, 0, percents.length);
		ready = false;
	}


	/**
	 * controlLine is not copied here, so subclasses must build their own control line after this
	 * runs.
	 */
	public Fibonacci(Fibonacci toClone) {
		super(toClone);

		System.arraycopy(toClone.percents, 0, percents, 0, percents.length);
		ready = toClone.ready;
	}

	public void setControlLineVisible(boolean controlLineVisible) {
		if (this.controlLineVisible == controlLineVisible)
			return;
		if (controlLineVisible) {
			if (!containsVisualObject(controlLine))
				addVisualObject(controlLine);
			this.controlLineVisible = true;
		} else {
			if (containsVisualObject(controlLine))
				removeVisualObject(controlLine);
			this.controlLineVisible = false;
		}
		activate();
		// The old value is taken as the negation of the new one, which holds because an unchanged
		// flag already returned early.
		firePropertyChange("controlLineVisible", !controlLineVisible, controlLineVisible);
	}

	@Override
	public final void activate() {
		if (!containsVisualObject(controlLine))
			addVisualObject(controlLine);
	}

	@Override
	public final void deactivate() {
		// A control line the user chose to show stays in the list even when the annotation is
		// deactivated.
		if (containsVisualObject(controlLine) && !getControlLineVisible()) {
			removeVisualObject(controlLine);
		}

	}

	public boolean getControlLineVisible() {
		return controlLineVisible;
	}


	/**
	 * The array must have exactly three entries. When Debug.PARAMETERS_CHECKED is set, each entry
	 * must lie in [-1000, 1000).
	 */
	public void setPercents(double[] _percents) {
		if (Debug.PARAMETERS_CHECKED) {
			Debug.requireTrue(_percents.length == percents.length);
			for (int i = 0; i < _percents.length; i++) {
				Debug.requireTrue(-1000 <= _percents[i] && _percents[i] < 1000);
			}
		}

		boolean arraysEquals = true;
		for (int i = 0; i < _percents.length; i++) {
			if (percents[i] != _percents[i]) {
				arraysEquals = false;
				break;
			}
		}
		if (arraysEquals)
			return;
		System.arraycopy(_percents, 0, percents, 0, percents.length);
		refreshChart();
		firePropertyChange("percents", null, percents);
	}

	/**
	 * Callers get a copy, so writing into the result does not change the drawn levels.
	 */
	public double[] getPercents() {
		double copy[] = new double[percents.length];
		System.arraycopy(percents, 0, copy, 0, percents.length);
		return copy;
	}


	/**
	 * The checked range here excludes both ends, (-1000, 1000), unlike the array setter.
	 */
	public void setPercents(int index, double _percents) {
		if (Debug.PARAMETERS_CHECKED) {
			Debug.requireTrue(-1000 < _percents && _percents < 1000);
		}

		if (_percents == percents[index])
			return;
		percents[index] = _percents;
		refreshChart();
		firePropertyChange("percents", null, percents);
	}

	public double getPercents(int index) {
		return percents[index];
	}

	@Override
	public Object clone() {
		return null;
	
	}
}
