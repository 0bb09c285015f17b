/*
 * Keeps one shared registry of study factories: getInstance creates it on first use, and its
 * constructor registers a fixed list of factories, including the two concrete inner factories
 * defined here. Two abstract inner bases serve single-source studies. One accepts a source only if
 * the source exposes a specific field. The other accepts a source that has a default field and
 * picks its creation hook by whether a sparse identifier is given. Both bases make the source-less
 * createStudy path an assertion failure that returns null. The inner factory classes are
 * non-static, so each instance is bound to the registry that creates it.
 */
package com.lanvofen.jmaf.charts.study;

import com.lanvofen.jmaf.charts.ChartDataSource;
import com.lanvofen.jmaf.charts.ChartProperties;
import com.lanvofen.jmaf.charts.StandardFields;
import com.lanvofen.jmaf.charts.TimeSeriesField;
import com.lanvofen.jmaf.charts.study.common.factories.TestADLineFactory;
import com.lanvofen.jmaf.charts.study.common.factories.TestAverageTrueRangeFactory;
import com.lanvofen.jmaf.charts.study.common.factories.TestBollingerBandsFactory;
import com.lanvofen.jmaf.charts.study.common.factories.TestChoppinessFactory;
import com.lanvofen.jmaf.charts.study.common.factories.TestCommodityChannelIndexFactory;
import com.lanvofen.jmaf.charts.study.common.factories.TestCorrelationFactory;
import com.lanvofen.jmaf.charts.study.common.factories.TestCrackSpreadFactory;
import com.lanvofen.jmaf.charts.study.common.factories.TestCrushSpreadFactory;
import com.lanvofen.jmaf.charts.study.common.factories.TestDirectionalMovementIndexFactory;
import com.lanvofen.jmaf.charts.study.common.factories.TestEnvelopeFactory;
import com.lanvofen.jmaf.charts.study.common.factories.TestExponentialMovingAverageFactory;
import com.lanvofen.jmaf.charts.study.common.factories.TestExponentialOscillatorFactory;
import com.lanvofen.jmaf.charts.study.common.factories.TestHighLowMovingAverageFactory;
import com.lanvofen.jmaf.charts.study.common.factories.TestHighestHighLowestLowFactory;
import com.lanvofen.jmaf.charts.study.common.factories.TestHistoricVolatilityFactory;
import com.lanvofen.jmaf.charts.study.common.factories.TestKeltnerChannelFactory;
import com.lanvofen.jmaf.charts.study.common.factories.TestLineOscillatorFactory;
import com.lanvofen.jmaf.charts.study.common.factories.TestMACDFactory;
import com.lanvofen.jmaf.charts.study.common.factories.TestMcClellanOscillatorFactory;
import com.lanvofen.jmaf.charts.study.common.factories.TestMomentumFactory;
import com.lanvofen.jmaf.charts.study.common.factories.TestMoneyFlowIndexFactory;
import com.lanvofen.jmaf.charts.study.common.factories.TestMovingAverageFactory;
import com.lanvofen.jmaf.charts.study.common.factories.TestMovingStandardDeviationFactory;
import com.lanvofen.jmaf.charts.study.common.factories.TestOnBalanceVolumeFactory;
import com.lanvofen.jmaf.charts.study.common.factories.TestOpenInterestFactory;
import com.lanvofen.jmaf.charts.study.common.factories.TestOscillatorFactory;
import com.lanvofen.jmaf.charts.study.common.factories.TestParabolicSARFactory;
import com.lanvofen.jmaf.charts.study.common.factories.TestPercentRFactory;
import com.lanvofen.jmaf.charts.study.common.factories.TestPreviousCloseFactory;
import com.lanvofen.jmaf.charts.study.common.factories.TestRateOfChangeFactory;
import com.lanvofen.jmaf.charts.study.common.factories.TestRelativeStrengthIndexFactory;
import com.lanvofen.jmaf.charts.study.common.factories.TestSlowStochasticFactory;
import com.lanvofen.jmaf.charts.study.common.factories.TestSmoothedMovingAverageFactory;
import com.lanvofen.jmaf.charts.study.common.factories.TestSmoothedOscillatorFactory;
import com.lanvofen.jmaf.charts.study.common.factories.TestStochasticFactory;
import com.lanvofen.jmaf.charts.study.common.factories.TestVariableMovingAverageFactory;
import com.lanvofen.jmaf.charts.study.common.factories.TestVolumeFactory;
import com.lanvofen.jmaf.charts.study.common.factories.TestWeightedCloseFactory;
import com.lanvofen.jmaf.session.Session;
import com.lanvofen.logging.Logger;
import com.lanvofen.util.ArrayUtil;
import com.lanvofen.util.Debug;
import com.lanvofen.util.i18n.LanguageManager;

public class JmafStudyFactoryRegistry extends StudyFactoryRegistry
{
    /**
     * Set on the first getInstance call and returned unchanged by every later call.
     */
    private static JmafStudyFactoryRegistry instance;
    private static final LanguageManager languageManager;
    static
    {
        Logger.getLogger(JmafStudyFactoryRegistry.class);
        // Looked up once in the static initializer; the inner factories use it to build localized
        // descriptions.
        languageManager = LanguageManager.getInstance();
    }

    public static JmafStudyFactoryRegistry getInstance()
    {
        // Only the first call builds the registry, so the register calls in the constructor run
        // once per stored instance.
        if (instance == null)
        {
            instance = new JmafStudyFactoryRegistry();
        }
        
        return instance;
    }

    /**
     * Private, so getInstance is the only way to build the registry; each factory is registered in
     * the order listed.
     */
    private JmafStudyFactoryRegistry()
    {
        register(new TestADLineFactory());
        register(new TestAverageTrueRangeFactory());
        register(new TestBollingerBandsFactory());
        register(new TestCommodityChannelIndexFactory());
        register(new TestChoppinessFactory());
        register(new TestCorrelationFactory());
        register(new TestCrackSpreadFactory());
        register(new TestCrushSpreadFactory());
        register(new TestDirectionalMovementIndexFactory());
        register(new TestEnvelopeFactory());
        register(new TestExponentialMovingAverageFactory());
        register(new TestExponentialOscillatorFactory());
        register(new TestHighestHighLowestLowFactory());
        register(new TestHighLowMovingAverageFactory());
        register(new TestHistoricVolatilityFactory());
        register(new TestKeltnerChannelFactory());
        // This is an inner class, so creating it here binds it to the registry being built.
        register(new LeastSquaresLinearRegressionFactory());
        register(new TestLineOscillatorFactory());
        register(new TestMACDFactory());
        register(new TestMcClellanOscillatorFactory());
        register(new TestMomentumFactory());
        register(new TestMoneyFlowIndexFactory());
        register(new TestMovingAverageFactory());
        register(new TestMovingStandardDeviationFactory());
        register(new TestOnBalanceVolumeFactory());
        register(new TestOpenInterestFactory(null));
        register(new TestOscillatorFactory());
        register(new TestParabolicSARFactory());
        register(new TestPreviousCloseFactory());
        register(new TestRateOfChangeFactory());
        register(new TestRelativeStrengthIndexFactory());
        register(new TestSlowStochasticFactory());
        register(new TestSmoothedMovingAverageFactory());
        register(new TestSmoothedOscillatorFactory());
        register(new TestStochasticFactory());
        register(new TestVariableMovingAverageFactory());
        // One TestVolumeFactory class yields two separate entries, VOL and LVOL, which differ only
        // in name, text key and the boolean flag.
        register(new TestVolumeFactory("VOL",
            "comp.chart.study.vol", false, null));
        register(new TestVolumeFactory("LVOL",
            "comp.chart.study.lvol", true, null));
        register(new VolumeOpenInterestFactory());
        register(new TestWeightedCloseFactory());
        register(new TestPercentRFactory());
    }

    /**
     * Base for factories whose study needs exactly one data source carrying one particular field,
     * named by getField; subclasses also supply createStudyFromSources.
     */
    public abstract class SpecificFieldStudyFactory implements StudyFactory
    {
        public abstract TimeSeriesField getField();

        /**
         * @see com.lanvofen.jmaf.charts.study.StudyFactory#getDataSourceCount()
         */
        public int getDataSourceCount()
        {
            // Matches the single-element array that acceptsDataSources expects.
            return 1;
        }

        /**
         * @see com.lanvofen.jmaf.charts.study.StudyFactory#
         *      acceptsDataSources(ChartDataSource[])
         */
        public final boolean acceptsDataSources(ChartDataSource[] sources)
        {
            // The length is checked only in debug builds; otherwise an empty array makes
            // sources[0] throw, and any sources after the first are ignored.
            if (Debug.parametersChecked)
            {
                Debug.requireTrue(sources.length == 1);
            }
            
            // A source is accepted when getField() is found among its fields, where -1 means not
            // found; for example, a source offering only open, high, low and close is rejected by
            // a factory whose field is openInterest.
            if (ArrayUtil.indexOfIdentical(
                sources[0].getFields(), getField()) != -1)
            {
                return true;
            }
            
            return false;
        }

        /**
         * @see com.lanvofen.jmaf.charts.study.StudyFactory#
         *      isAggregationCompatible()
         */
        public final boolean isAggregationCompatible()
        {
            // Always true for every subclass, so these studies are never excluded because of
            // aggregation.
            return true;
        }

        public boolean isBasedOnStringAndAggregation()
        {
            return false;
        }
        
        public boolean isRewireable()
        {
            return false;
        }
        
        /**
         * @see com.lanvofen.jmaf.charts.study.StudyFactory#
         *      createStudy(Session, ChartProperties, String)
         */
        public final Study createStudy(Session session,
            ChartProperties properties,
            String sparseIdentifier)
        {
            // Studies from this factory need a data source, so the no-source path is treated as a
            // programming error: it fails in assertion builds and otherwise returns null, which
            // callers must handle.
            if (Debug.assertionsEnabled)
            {
                Debug.assertTrue(false);
            }
            return null;
        }
    }

    /**
     * Base for one-source studies that work on the source's default field unless a name is
     * supplied; subclasses implement the field-based and name-based creation hooks.
     */
    public abstract class OneInputWithDefaultFieldStudyFactory 
        implements StudyFactory
    {
        public abstract Study createStudyForField(ChartDataSource source, TimeSeriesField field);

        public abstract Study createStudyForName(ChartDataSource source, String name);
        
        /**
         * @see com.lanvofen.jmaf.charts.study.StudyFactory#
         *      getDataSourceCount()
         */
        public int getDataSourceCount()
        {
            return 1;
        }
        
        /**
         * @see com.lanvofen.jmaf.charts.study.StudyFactory#
         *      acceptsDataSources(ChartDataSource[])
         */
        public final boolean acceptsDataSources(ChartDataSource[] sources)
        {
            if (Debug.parametersChecked)
            {
                // As in the other base, this is a debug-only check, and without it an empty array
                // fails at index 0.
                Debug.requireTrue(sources.length == 1);
            }
            
            // Any source with a non-null default field qualifies, whatever that field is.
            if (sources[0].getDefaultField() != null)
            {
                return true;
            }
            
            return false;
        }
        
        /**
         * @see com.lanvofen.jmaf.charts.study.StudyFactory#
         *      isAggregationCompatible()
         */
        public final boolean isAggregationCompatible()
        {
            return true;
        }
        
        /**
         * @see com.lanvofen.jmaf.charts.study.StudyFactory#
         *      createStudyFromSources(
         *      ChartDataSource[], Session, ChartProperties, String)
         */
        public final Study createStudyFromSources(
            ChartDataSource[] dataSources,
            Session session,
            ChartProperties chartProperties,
            String sparseIdentifier)
        {
            // A non-null sparseIdentifier takes precedence and the default field is not consulted;
            // with null, the study is built on the source's default field, which
            // acceptsDataSources has required to be non-null.
            if (sparseIdentifier != null)
            {
                return createStudyForName(dataSources[0], sparseIdentifier);
            }
            else
            {
                return createStudyForField(dataSources[0],
                    dataSources[0].getDefaultField());
            }
        }
        
        public boolean isBasedOnStringAndAggregation()
        {
            return false;
        }
        
        public boolean isRewireable()
        {
            return false;
        }

        /**
         * @see com.lanvofen.jmaf.charts.study.StudyFactory#
         *      createStudy(Session, ChartProperties, String)
         */
        public final Study createStudy(Session session,
            ChartProperties properties,
            String sparseIdentifier)
        {
            // Same rule as the other base: creation without sources fails in assertion builds and
            // otherwise returns null.
            if (Debug.assertionsEnabled)
            {
                Debug.assertTrue(false);
            }
            return null;
        }
    }

    /**
     * Offers the VOI study for any source that has the standard open-interest field and places it
     * in its own pane.
     */
    public final class VolumeOpenInterestFactory
        extends SpecificFieldStudyFactory
    {
        public final String getName()
        {
            return "VOI";
        }

        public final String getDescription()
        {
            // The description is only the localized text for this key, with no parameter suffix.
            return languageManager.getText("comp.chart.study.voi");
        }

        /**
         * @see SpecificFieldStudyFactory#getField()
         */
        @Override
        public final TimeSeriesField getField()
        {
            return StandardFields.openInterest;
        }

        public final Study createStudyFromSources(
            ChartDataSource[] dataSources,
            Session session,
            ChartProperties chartProperties,
            String sparseIdentifier)
        {
            // sparseIdentifier is passed to VolumeOpenInterest unchanged, including null; session
            // and chartProperties are not used.
            return new VolumeOpenInterest(dataSources[0], sparseIdentifier);
        }

        /**
         * @see StudyFactory#getStudyPlacement()
         */
        public final StudyPlacement getStudyPlacement()
        {
            return StudyPlacement.SEPARATE_PANE;
        }
    }

    /**
     * Offers the LIN study on a source's default field, or on a named field when a sparse
     * identifier is given, drawn over the main chart.
     */
    public final class LeastSquaresLinearRegressionFactory
        extends OneInputWithDefaultFieldStudyFactory
    {
        public final String getName()
        {
            return "LIN";
        }
        
        public final String getDescription()
        {
            // The description combines the localized name with the study's defaults in
            // parentheses, in the form "<localized text> (<defaults>)".
            return languageManager.getText("comp.chart.study.lin") +
               " (" + LeastSquaresLinearRegression.getDefaultsAsString() + ")";
        }
        
        /**
         * @see OneInputWithDefaultFieldStudyFactory#createStudyForField(
         *      ChartDataSource, TimeSeriesField)
         */
        @Override
        public final Study createStudyForField(
            ChartDataSource dataSource,
            TimeSeriesField field)
        {
            // Reached through createStudyFromSources when no sparse identifier was given.
            return new LeastSquaresLinearRegression(
                dataSource, 
                field);
        }

        @Override
        public final Study createStudyForName(
            ChartDataSource dataSource,
            String name)
        {
            // Reached when a sparse identifier was given; the name is passed through as is.
            return new LeastSquaresLinearRegression(
                dataSource,
                name);
        }

        /**
         * @see StudyFactory#getStudyPlacement()
         */
        public final StudyPlacement getStudyPlacement()
        {
            // Overlay places the regression on the source's pane, unlike the separate pane VOI
            // uses.
            return StudyPlacement.OVERLAY;
        }
    }
}
