package com.lanvofen.jmaf.charts.study.common;

import com.lanvofen.jmaf.charts.study.common.calc.StudyCalculator;

/**
 * Factory for creating Study calculators.
 */
public interface IStudyCalculatorFactory {
    /**
     * There are no arguments, so any settings for the calculator must be held by the factory.
     */
    public StudyCalculator createCalculator();
}
