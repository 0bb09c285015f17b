package com.lanvofen.jmaf.charts.study;

import com.lanvofen.jmaf.charts.ChartObjectPropertiesParser;
import com.lanvofen.livecharts.chart.ChartObjectPropertiesPanel;
import com.lanvofen.livecharts.common.ColorPicker;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.util.StringToColor;
import com.lanvofen.util.common.CommonUtils;

import java.awt.Color;
import java.awt.Component;

/**
 * Editor for the two colors. Edits reach the study only through applyChanges.
 */
final class VolumeOpenInterest$MyPropertyPanel extends ChartObjectPropertiesPanel
{
    private ColorPicker volumeColorPicker;
    private ColorPicker openInterestColorPicker;
    private VolumeOpenInterest interest;

    VolumeOpenInterest$MyPropertyPanel( VolumeOpenInterest interest )
    {
        super();
        this.interest = interest;

        // The pickers start from the layers' current colors, volume at index 0.
        volumeColorPicker = new ColorPicker( interest.layerObjects[0].getColor( 0 ) );
        openInterestColorPicker = new ColorPicker( interest.layerObjects[1].getColor( 0 ) );

        createPanel( "main", 0, 0, 1, 1 );

        // Row 0 is volume and row 1 is open interest.
        addFlowRow( "main", new Component[] {
                    new LCLabel( languageManager.getString( "comp.chart.pd.volumecol" ).concat( ":" ) ),
                    volumeColorPicker
        }, 0, 0, 1, 1, 0, true );

        addFlowRow( "main", new Component[] {
          new LCLabel( languageManager.getString( "comp.chart.pd.openintcol" ).concat( ":" ) ),
          openInterestColorPicker
        }, 0, 1, 1, 1, 0, true );
    }

    public final void applyChanges()
    {
        interest.layerObjects[0].setPrimaryColor( volumeColorPicker.getColor(), 0 );
        interest.layerObjects[1].setPrimaryColor( openInterestColorPicker.getColor(), 0 );
    }

    @Override
    protected final String getPropertiesFromInput()
    {
        // Colors are joined with ',' in PARAMETER_TYPES order, volume first. ';' is passed to
        // formatColor for use within one color.
        return StringToColor.formatColor( volumeColorPicker.getColor(), ';' )
                  + ',' + StringToColor.formatColor( openInterestColorPicker.getColor(), ';' );
    }

    @Override
    protected final void setPropertiesToInput( String properties )
    {
        if ( CommonUtils.isEmpty( properties ) )
        {
            return;
        }

        // The pickers' current values are the defaults. This updates only the inputs, not the
        // study.
        Object params[] = ChartObjectPropertiesParser.parseProperties( VolumeOpenInterest.PARAMETER_TYPES,
                                                                       properties,
                                                                       new Object[] {
                                                                           volumeColorPicker.getColor(),
                                                                           openInterestColorPicker.getColor() } );
        volumeColorPicker.setColor( (Color) params[0] );
        openInterestColorPicker.setColor( (Color) params[1] );
    }
}
