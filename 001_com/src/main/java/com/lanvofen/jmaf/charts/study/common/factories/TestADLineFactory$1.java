package com.lanvofen.jmaf.charts.study.common.factories;

import com.lanvofen.jmaf.charts.study.common.CommonStudy;
import com.lanvofen.jmaf.charts.study.common.IStudyCalculatorFactory;
import com.lanvofen.jmaf.charts.study.common.calc.StudyCalculator;

/**
 * Every call returns a new calculator bound to the same study.
 */
final class TestADLineFactory$1
    implements IStudyCalculatorFactory
{
    /**
     * The calculator reads the "type" property from here.
     */
    final CommonStudy study;

    TestADLineFactory$1( com.lanvofen.jmaf.charts.study.common.factories.TestADLineFactory factory, CommonStudy study ) 
    {
        super();
        this.study = study;
    }

    public final StudyCalculator createCalculator()
    {
        return new TestADLineFactory$1$1( this );
    }
}
