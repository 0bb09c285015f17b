package com.lanvofen.jmaf.charts.study;

/**
 * The private constructor limits instances to the four constants below, so compare them with ==.
 */
public final class StudyPlacement
{
    public static final StudyPlacement OVERLAY = new StudyPlacement();
    public static final StudyPlacement SEPARATE_PANE = new StudyPlacement();
    public static final StudyPlacement TOP_PANE = new StudyPlacement();
    public static final StudyPlacement BOTTOM_PANE = new StudyPlacement();
    /**
     * In the layer of the object the study is computed from, on its scale.
     */
    public static final StudyPlacement SAME_LAYER = new StudyPlacement();
    /**
     * In a pane of its own whose scale is symmetrical around zero.
     */
    public static final StudyPlacement SYMMETRICAL_PANE = new StudyPlacement();

    private StudyPlacement()
    {
    }
}
