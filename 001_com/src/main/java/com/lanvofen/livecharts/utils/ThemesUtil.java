/*
 * Maps theme ids to a smaller set of converted theme names, falling back to white for anything
 * unknown. Derives the current theme id from the themefile parameter of the live chart state.
 * getCurrentConvertedTheme combines the two, converting the derived id through the same table that
 * convertTheme uses.
 */
package com.lanvofen.livecharts.utils;

import com.lanvofen.livecharts.runtime.LiveChartState;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps theme ids to converted theme names and
 * gets the currently applied theme.
 */
public final class ThemesUtil 
{
    /**
     * Filled only in the static initializer; several ids share one target, e.g. blackprof and
     * edgeblack both map to graphite.
     */
    private static Map themeMap;

    static
    {
        themeMap = new HashMap();
        themeMap.put( "white", "white" );
        themeMap.put( "black", "black" );
        themeMap.put( "gray", "gray" );
        themeMap.put( "blue", "blue" );
        themeMap.put( "green", "green" );
        themeMap.put( "blackprof", "graphite" );
        themeMap.put( "edgewhite", "white" );
        themeMap.put( "edgeblack", "graphite" );
        themeMap.put( "rj", "black" );
    }

    /**
     * Unknown or null ids return white.
     */
    public static String convertTheme( String theme )
    {
        if( themeMap.containsKey( theme ) )
        {
            return ( String ) themeMap.get( theme );
        }

        return "white";
    }

    /**
     * Returns white when there is no state or no themefile parameter.
     */
    public static String getCurrentTheme()
    {
        LiveChartState state =  LiveChartState.getInstance();
        if( state == null )
        {
            return "white";
        }
        String themeName = state.getParameter( "themefile" );
        if( themeName == null )
        {
            return "white";
        }

        // Strips the first "data/" and the first ".properties", so "data/black.properties" becomes
        // "black".
        return ( themeName.replaceFirst( "data/", "" ).replaceFirst( 
            ".properties", "" ) );
    }

    public static String getCurrentConvertedTheme()
    {
        String currentTheme = getCurrentTheme();
        if( themeMap.containsKey( currentTheme ) )
        {
            return ( String ) themeMap.get( currentTheme );
        }

        return "white";
    }

}
