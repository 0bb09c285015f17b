/*
 * A two-layer study named VOI: layer 0 shows volume and layer 1 open interest, each drawn in its
 * own primary color. Colors come from the constructor parameters, with blue and red as defaults,
 * from a property string through setProperties, or from the nested property panel. The property
 * string holds the two colors in PARAMETER_TYPES order, and the panel both writes and reads that
 * form.
 */
package com.lanvofen.jmaf.charts.study;

import com.lanvofen.jmaf.CompoundErgonomicName;
import com.lanvofen.jmaf.charts.ChartDataSource;
import com.lanvofen.jmaf.charts.ChartObjectPropertiesParser;
import com.lanvofen.jmaf.charts.PropertiesUtils;
import com.lanvofen.jmaf.property.PropertyEditor;
import com.lanvofen.jmaf.property.PropertyEditorCollection;
import com.lanvofen.livecharts.chart.ChartObjectPropertiesPanel;
import com.lanvofen.livecharts.common.ColorPicker;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.util.StringToColor;
import com.lanvofen.util.common.CommonUtils;

import java.awt.Color;
import java.awt.Component;

public final class VolumeOpenInterest extends MultiLayerStudy implements PropertyEditorCollection
{
    private static final Color DEFAULT_VOLUME_COLOR = Color.BLUE;
    private static final Color DEFAULT_OPEN_INTEREST_COLOR = Color.RED;
    /**
     * Both slots are colors, index 0 for volume and index 1 for open interest, and the study and
     * its panel share this array.
     */
    final static Class PARAMETER_TYPES[] = {Color.class, Color.class};

    @Override
    public final PropertyEditor getPropertyEditor()
    {
        // A new panel on each call, filled from the current layer colors.
        return new MyPropertyPanel( this );
    }

    @Override
    public final String getName()
    {
        return "VOI";
    }

    @Override
    public final String getParameters()
    {
        return null;
    }

    @Override
    public final String getNonColorProperties()
    {
        return null;
    }

    @Override
    public final void setProperties( String properties )
    {
        // An empty string leaves both colors unchanged.
        if ( CommonUtils.isEmpty( properties ) )
        {
            return;
        }

        // The current layer colors are passed as defaults, in the same order as PARAMETER_TYPES.
        Object params[] = ChartObjectPropertiesParser.parseProperties( PARAMETER_TYPES,
                                                                       properties,
                                                                       new Object[] {
                                                                           layerObjects[ 0 ].getColor( 0 ),
                                                                           layerObjects[ 1 ].getColor( 0 ) } );
        layerObjects[ 0 ].setPrimaryColor( (Color) params[ 0 ], 0 );
        layerObjects[ 1 ].setPrimaryColor( (Color) params[ 1 ], 0 );
    }

    public final void applyDefaultProperties()
    {
        setProperties( defaultProperties.getDefault( "VOI" ) );
    }

    public VolumeOpenInterest( ChartDataSource dataSrc, String parameters )
    {
        super( new CompoundErgonomicName( new Object[]{ "VOI (", dataSrc.getErgonomicName(), ")" } ), 2 );

        // Defaults are passed in the same order as PARAMETER_TYPES, volume first and then open
        // interest.
        Object params[] = PropertiesUtils.extractParameters( "VOI", parameters, dataSrc, PARAMETER_TYPES, PARAMETER_TYPES, PARAMETER_TYPES, new Object[] { DEFAULT_VOLUME_COLOR, DEFAULT_OPEN_INTEREST_COLOR } );
        Color volumeColor = (Color) params[0];
        Color openInterestColor = (Color) params[1];

        // The layers are created after super returns because each needs this study as owner, and
        // the order matters: index 0 must be volume and index 1 open interest, as setProperties
        // and the panel assume.
        layerObjects[0] = new VolumeLayerObject( this, dataSrc, volumeColor );
        layerObjects[1] = new OpenInterestLayerObject(this, dataSrc, openInterestColor );
    }

    /**
     * Property panel with one color picker per layer, laid out in rows 0 and 1 of a single panel
     * named main.
     */
    static final class MyPropertyPanel extends ChartObjectPropertiesPanel
    {
        private ColorPicker volumeColorPicker;
        private ColorPicker openInterestColorPicker;
        private VolumeOpenInterest interest;

        MyPropertyPanel( VolumeOpenInterest interest )
        {
            super();
            this.interest = interest;

            volumeColorPicker = new ColorPicker( interest.layerObjects[0].getColor( 0 ) );
            openInterestColorPicker = new ColorPicker( interest.layerObjects[1].getColor( 0 ) );

            createPanel( "main", 0, 0, 1, 1 );

            addFlowRow( "main", new Component[] {
                        new LCLabel( languageManager.getString( "comp.chart.pd.volumecol" ).concat( ":" ) ),
                        volumeColorPicker
            }, 0, 0, 1, 1, 0, true );

            addFlowRow( "main", new Component[] {
              new LCLabel( languageManager.getString( "comp.chart.pd.openintcol" ).concat( ":" ) ),
              openInterestColorPicker
            }, 0, 1, 1, 1, 0, true );
        }

        /**
         * Writes the picker colors straight to the layers as primary color 0, with no parsing
         * step.
         */
        public final void applyChanges()
        {
            interest.layerObjects[0].setPrimaryColor( volumeColorPicker.getColor(), 0 );
            interest.layerObjects[1].setPrimaryColor( openInterestColorPicker.getColor(), 0 );
        }

        @Override
        protected final String getPropertiesFromInput()
        {
            // Builds the same form setProperties parses: each color formatted with ';' inside it,
            // and a ',' between the two colors.
            return StringToColor.formatColor( volumeColorPicker.getColor(), ';' )
                      + ',' + StringToColor.formatColor( openInterestColorPicker.getColor(), ';' );
        }

        @Override
        protected final void setPropertiesToInput( String properties )
        {
            // Updates only the pickers, using their current colors as parse defaults; the layers
            // change only when applyChanges runs.
            if ( CommonUtils.isEmpty( properties ) )
            {
                return;
            }

            Object params[] = ChartObjectPropertiesParser.parseProperties( VolumeOpenInterest.PARAMETER_TYPES,
                                                                           properties,
                                                                           new Object[] {
                                                                               volumeColorPicker.getColor(),
                                                                               openInterestColorPicker.getColor() } );
            volumeColorPicker.setColor( (Color) params[0] );
            openInterestColorPicker.setColor( (Color) params[1] );
        }
    }
}
