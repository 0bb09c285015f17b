/*
 * Base class for chart space listeners in which every hook has an empty or permissive body, so a
 * subclass overrides just the events it handles. Two pairs are chained: onChartSpaceUpdated calls
 * chartSpaceUpdated, and onSelectionChanged calls selectionChanged with the same arguments.
 * Overriding either member of a pair therefore receives the event, but overriding the on... method
 * without calling super skips the other one. allowSelectionChange and canDelete return true unless
 * overridden.
 */
package com.lanvofen.jmaf.charts;

/**
 * Told about changes in a chart space. Every method does nothing by default (allowSelectionChange
 * and canDelete allow), so a listener overrides only what it needs. The chart space fires the
 * on... methods; onChartSpaceUpdated and onSelectionChanged pass on to chartSpaceUpdated and
 * selectionChanged.
 */
public abstract class ChartSpaceListener {

    public void onChartToolChanged() {
    }

    public void onChartSpaceUpdated() {
        chartSpaceUpdated();
    }

    public void onMainObjectChanged(MainObject mainObject) {
    }

    public void onSelectableChanged(Selectable selectable) {
    }

    public void onCursorTrackingChanged() {
    }

    public void onSelectionChanged(Selectable oldObject, Selectable newObject) {
        selectionChanged(oldObject, newObject);
    }

    /**
     * Whether the current selection may be replaced by newSelectable.
     */
    public boolean allowSelectionChange(Selectable newSelectable) {
        return true;
    }

    /**
     * Whether the object may be deleted from the chart space.
     */
    public boolean canDelete(Selectable object) {
        return true;
    }

    /**
     * Removes the object from the chart; a chart space with listeners leaves the deletion to them.
     */
    public void delete(Selectable object) {
    }

    public void chartSpaceUpdated() {
    }

    public void selectionChanged(Selectable oldObject, Selectable newObject) {
    }

    public void refreshRequested() {
    }

    public void annotationsChanged() {
    }
}
