/*
 * Builds a theme properties text by merging the theme file named by the themefile parameter with
 * values from the applet's saved session, and shows the result in an editable, searchable text
 * area. generateTheme reads the theme lines through readThemeLines. It copies blank, comment and
 * malformed lines unchanged, and for each key=value line writes the session value when one is
 * found under a matching key, otherwise it keeps the theme line. It runs once during construction
 * and again each time Generate is pressed, replacing the whole text each time. The frame installs
 * its own root pane UI, which dispose uninstalls.
 */
package com.lanvofen.livecharts.utils;

import com.lanvofen.livecharts.applets.MonsoonApplet;
import com.lanvofen.livecharts.common.LCLabel;
import com.lanvofen.livecharts.common.LCPanel;
import com.lanvofen.livecharts.common.LCScrollPane;
import com.lanvofen.livecharts.common.LCTextArea;
import com.lanvofen.livecharts.common.SmallButton;
import com.lanvofen.livecharts.common.TextComponentSearchPanel;
import com.lanvofen.livecharts.dialogs.CommonFrame;
import com.lanvofen.livecharts.dialogs.LCWindowBorder;
import com.lanvofen.livecharts.resources.ResourceManager;
import com.lanvofen.livecharts.runtime.LiveChartState;
import com.lanvofen.livecharts.ui.LCRootPaneUI;
import com.lanvofen.util.common.CommonUtils;
import com.lanvofen.util.struct.LCSessionProperties;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JRootPane;
import javax.swing.border.EmptyBorder;

/**
 * Undecorated frame whose title bar and border come from the LCRootPaneUI and LCWindowBorder
 * installed in the constructor.
 */
public final class ThemeGenerator extends CommonFrame 
{

    /**
     * Source of the theme id shown in the header and of the session properties read on every
     * generation.
     */
    private MonsoonApplet       applet;
    /**
     * Holds the generated theme text, which each generateTheme call replaces in full.
     */
    private LCTextArea themeArea;
    /**
     * Kept so dispose can uninstall it; it is set to null after the first dispose.
     */
    private LCRootPaneUI        rootPaneUI2;

    public ThemeGenerator( MonsoonApplet applet )
    {
        super( "Theme Generator" );
        setStateIconInfo( ResourceManager.pageStateIcon );

        this.applet = applet;
        setDefaultCloseOperation( DISPOSE_ON_CLOSE );

        setSize( 640, 480 );
        setLayout( new BorderLayout() );

        // Must come before the frame becomes displayable, since Swing refuses to change decoration
        // after that; the FRAME decoration style below then draws the title bar.
        setUndecorated( true );
        JRootPane rootPane = getRootPane();
        rootPaneUI2 = new LCRootPaneUI();
        rootPane.setUI( rootPaneUI2 );
        rootPane.setWindowDecorationStyle( JRootPane.FRAME );
        rootPane.setBorder( new LCWindowBorder( false ) );

        setContentPane( new LCPanel( new BorderLayout( 0, 0 ) ) );

        // Final local so the anonymous listener below can reach generateTheme.
        final ThemeGenerator frame = this;
        frame.setDefaultCloseOperation( DISPOSE_ON_CLOSE );
        frame.setSize( 640, 480 );
        frame.setLayout( new BorderLayout() );
        LCPanel northPanel = new LCPanel( new BorderLayout() );
        northPanel.add( new LCPanel(), BorderLayout.CENTER );

        // The theme id is read once here, so the label does not change when the text is
        // regenerated.
        LCLabel currentThemeLabel = new LCLabel(
                "Current Theme: " + frame.applet.getCurrentThemeId() );
        northPanel.add( currentThemeLabel, BorderLayout.WEST );
        frame.add( northPanel, BorderLayout.NORTH );

        frame.themeArea = new LCTextArea();
        frame.themeArea.setHoverColorEnabled( false );
        frame.themeArea.setBorder( new EmptyBorder( 0, 2, 0, 0 ) );
        frame.themeArea.setFont( new Font( "Courier New", Font.PLAIN, 11 ) );
        frame.themeArea.setWrapStyleWord( true );
        frame.themeArea.setLineWrap( true );
        frame.add( new LCScrollPane( frame.themeArea ), BorderLayout.CENTER );

        LCPanel southPanel = new LCPanel( new BorderLayout() );
        southPanel.add( new LCPanel(), BorderLayout.CENTER );

        TextComponentSearchPanel searchPanel =
                new TextComponentSearchPanel( frame.themeArea, false );
        southPanel.add( searchPanel, BorderLayout.WEST );

        LCPanel buttonPanel = new LCPanel();
        southPanel.add( buttonPanel, BorderLayout.EAST );

        // Each press regenerates from a fresh session snapshot, discarding any edits made in the
        // text area.
        SmallButton button = new SmallButton( "Generate" );
        button.addActionListener( new ActionListener()
        {
            @Override
            public final void actionPerformed( ActionEvent event )
            {
                frame.generateTheme();
            }
        } );
        buttonPanel.add( button );
        frame.add( southPanel, BorderLayout.SOUTH );

        // Fills the text area before the frame is shown; if the theme cannot be read, the area
        // stays empty.
        generateTheme();

        // Center the frame on the applet.
        GuiUtil.centerComponentOn( this, applet );
    }

    /**
     * Keeps the theme file's line order, and every output line ends with a newline. Three key
     * families are looked up in the session: ticker and clock keys under their own name,
     * chart.pobject.X under global.chart.defaults.X (cut down to the fields the theme uses), and
     * other dotted keys P.S under global.dflt.P.S. An empty or missing session value keeps the
     * theme line.
     */
    void generateTheme()
    {
        List lines;
        // A theme that is unreadable or has no lines leaves the previous text untouched.
        if( ( lines = readThemeLines() ) == null || lines.size() == 0 )
        {
            return;
        }

        StringBuilder builder = new StringBuilder();
        // One session snapshot is taken per generation and used for every lookup.
        LCSessionProperties properties = applet.saveSession();
        for( Iterator iterator = lines.iterator(); iterator.hasNext(); )
        {
            String rawLine;
            // Blank, '#' and '.' lines are echoed verbatim; the prefix test uses the untrimmed
            // line, so an indented '#' line goes on to parsing.
            if( ( ( rawLine = ( String ) iterator.next() ).trim().length() == 0
                    || rawLine.startsWith( "#" ) || rawLine.startsWith( "." ) ) )
            {
                builder.append( rawLine ).append( "\n" );
                continue;
            }

            String line = rawLine;
            String[] keyValue;
            // Splits at the first '=' only, so values may contain '='; the key keeps its spacing
            // while the value is trimmed, e.g. "a.b = x=1" gives key "a.b " and value "x=1".
            if( !CommonUtils.isEmpty( rawLine )
                    && ( line.indexOf( "=" ) != -1 ) )
            {
                int equalsPos = line.indexOf( "=" );
                keyValue = new String[] { line.substring( 0, equalsPos ),
                    line.substring( equalsPos + 1 ).trim() };
            }
            else
            {
                keyValue = null;
            }

            // Lines without '=', or with an empty key or value, are kept unchanged.
            if( keyValue == null || CommonUtils.isEmpty( keyValue[ 0 ] ) ||
                    CommonUtils.isEmpty( keyValue[ 1 ] ) )
            {
                builder.append( rawLine ).append( "\n" );
                continue;
            }

            String key = keyValue[ 0 ];
            // These keys are looked up in the session under exactly the same name, with no prefix
            // added.
            if( key.startsWith( "snapquote." )
                    || key.startsWith( "quoteticker." )
                    || key.startsWith( "newsticker." )
                    || key.startsWith( "mclock." ) )
            {
                String newValue;
                if( !CommonUtils.isEmpty( newValue = properties.
                        getProperty( key ) ) )
                {
                    System.out.println( "Taking value for " + key
                            + " from application properties." );
                    builder.append( key + "=" + newValue );
                }
                else
                {
                    System.out.println( "Taking value for " + key
                            + " from theme." );
                    builder.append( rawLine );
                }

                builder.append( "\n" );
                continue;
            }

            int dotIndex;
            String property;
            String subproperty;
            // Splits at the first dot only, e.g. "chart.pobject.line" gives property "chart" and
            // subproperty "pobject.line".
            if( ( dotIndex = key.indexOf( "." ) ) != -1 )
            {
                property = key.substring( 0, dotIndex );
                subproperty = key.substring( dotIndex + 1 );
            }
            else
            {
                property = key;
                subproperty = null;
            }

            // Reference comparison holds only when no dot was found, since property was then
            // assigned key itself; such undotted keys are copied unchanged.
            if( property == key )
            {
                builder.append( rawLine );
            }
            else if( property.equals( "chart" ) && subproperty.startsWith(
                    "pobject." ) )
            {
                // Skips the 8 characters of "pobject.", so "pobject.rsi" yields "rsi".
                String subsubprop = subproperty.substring( 8 );

                // Take the chart object style from the application
                // properties if it is set there, otherwise take it from
                // the theme file.
                String newValue = null;
                String chartDefaultKey =
                        "global.chart.defaults." + subsubprop;

                if( CommonUtils.isEmpty( newValue = properties.getProperty(
                        chartDefaultKey ) ) )
                {
                    System.out.println( "Taking value for " + key
                            + " from theme." );
                    builder.append( rawLine );
                }
                else
                {
                    System.out.println( "Taking value for " + key
                            + " from application properties." );
                    // Each branch picks fields from the comma-separated session value; an index
                    // past the end throws, and the catch below falls back to the theme line.
                    try
                    {
                        // For line objects only the second field is kept, and for text only the
                        // first.
                        if( subsubprop.equals( "line" ) )
                        {
                            newValue = newValue.split( "," )[ 1 ];
                        }
                        else if( subsubprop.equals( "text" ) )
                        {
                            newValue = newValue.split( "," )[ 0 ];
                        }
                        else if( subsubprop.equals( "fibonacciarc" ) ||
                                subsubprop.equals( "fibonaccifan" ) )
                        {
                            // Keeps fields 2, 6, 7 and 8, in that order, joined by commas.
                            String[] valuev = newValue.split( "," );
                            newValue = valuev[ 2 ] + "," + valuev[ 6 ] + 
                                "," + valuev[ 7 ] + "," + valuev[ 8 ];
                        }
                        else if( subsubprop.equals( "fibonacciretracement" ) ||
                                subsubprop.equals( "fibonacciextension" ) )
                        {
                            // Keeps fields 2 and 5, followed by fields 34 through 41; a session
                            // value with fewer than 42 fields throws and falls back to the theme
                            // line.
                            String[] valuev = newValue.split( "," );
                            newValue = valuev[ 2 ] + "," + valuev[ 5 ] + "," +
                                valuev[ 34 ] + "," + valuev[ 35 ] + "," +
                                valuev[ 36 ] + "," + valuev[ 37 ] + "," +
                                valuev[ 38 ] + "," + valuev[ 39 ] + "," +
                                valuev[ 40 ] + "," + valuev[ 41 ];
                        }
                        else if( subsubprop.equals( "pricelevel" ) )
                        {
                            newValue = newValue.split( "," )[ 0 ];
                        }
                        else if( subsubprop.equals( "ray" ) || 
                                subsubprop.equals( "gannfan" ) ||
                                subsubprop.equals( "speedresistancefan" ) ||
                                subsubprop.equals( "speedresistancearc" ) ||
                                subsubprop.equals( "atr" ) || 
                                subsubprop.equals( "mfi" ) || 
                                subsubprop.equals( "chop" ) || 
                                subsubprop.equals( "boll" ) ||
                                subsubprop.equals( "env" ) || 
                                subsubprop.equals( "msd" ) || 
                                subsubprop.equals( "ma" ) || 
                                subsubprop.equals( "dma" ) ||
                                subsubprop.equals( "ema" ) || 
                                subsubprop.equals( "sma" ) || 
                                subsubprop.equals( "losc" ) || 
                                subsubprop.equals( "macd" ) ||
                                subsubprop.equals( "hv" ) || 
                                subsubprop.equals( "mom" ) || 
                                subsubprop.equals( "osc" ) || 
                                subsubprop.equals( "eosc" ) ||
                                subsubprop.equals( "sosc" ) || 
                                subsubprop.equals( "roc" ) || 
                                subsubprop.equals( "rsi" ) || 
                                subsubprop.equals( "lin" ) ||
                                subsubprop.equals( "ti_ami" ) ||
                                subsubprop.equals( "vma" ) || 
                                subsubprop.equals( "kc" ) ||
                                subsubprop.equals( "hhll" ) || 
                                subsubprop.equals( "sar" ) ||
                                subsubprop.equals( "hlma" ) || 
                                subsubprop.equals( "stoc" ) ||
                                subsubprop.equals( "sstoc" ) || 
                                subsubprop.equals( "cci" ) ||
                                subsubprop.equals( "dmi" ) || 
                                subsubprop.equals( "vestec_sstoc" ) ||
                                subsubprop.equals( "ti_asi" ) || 
                                subsubprop.equals( "pc" ) ||
                                subsubprop.equals( "%r" ) || 
                                subsubprop.equals( "crack" ) ||
                                subsubprop.equals( "crush" ) )
                        {
                            // Keep only as many trailing values as the
                            // theme file defines for this chart object.
                            int expectedCount = keyValue[ 1 ].split(
                                    "," ).length;
                            // Example: theme value "a,b,c" gives expectedCount 3, and session
                            // value "1,2,3,4,5" yields "3,4,5"; a session value with fewer fields
                            // than the theme value gives a negative index, which the catch below
                            // handles.
                            String[] valuev = newValue.split( "," );
                            newValue = "";
                            for( int i = 0 ; i < expectedCount ; i++ )
                            {
                                if( i != 0 )
                                {
                                    newValue += ",";
                                }
                                newValue += valuev[
                                        valuev.length - expectedCount + i ];
                            }
                        }
                        else
                        {
                            // Use the value from the preferences as is.
                            newValue = newValue.trim(); 
                        }

                        builder.append( key + "=" + newValue );
                    }
                    catch( Exception e )
                    {
                        // Any failure while extracting, such as a missing field, is logged, and
                        // the theme line is written instead.
                        System.out.println( "Exception while extraxting value"
                                + " for " + key + " from application properties."
                                + " Taking it from theme" );
                        e.printStackTrace();
                        builder.append( rawLine );
                    }
                }
            }
            else
            {
                String newValue = null;
                // Example: key "axis.color" is looked up as "global.dflt.axis.color"; everything
                // after the first dot stays in subproperty, so "a.b.c" becomes
                // "global.dflt.a.b.c".
                String dfltKey = "global.dflt." + property + "." + subproperty;
                if( !CommonUtils.isEmpty( newValue = properties.getProperty( 
                        dfltKey ) ) )
                {
                    System.out.println( "Taking value for " + key + 
                            " from application properties." );
                    
                    builder.append( key + "=" + newValue );
                }
                else
                {
                    System.out.println( "Taking value for " + key + 
                            " from theme." );
                    builder.append( rawLine );
                }
            }

            // Ends the line for the dotted-key branches; the other branches have already added
            // their newline and continued.
            builder.append( "\n" );
        }

        // Replaces any manual edits with the freshly generated text.
        themeArea.setText( builder.toString() );

        // Scroll to the top of the text area.
        themeArea.scrollRectToVisible( new Rectangle( 0, 0 ) );
    }

    /**
     * Reads the resource named by the themefile parameter into a list of lines without
     * terminators. Returns null when the reader reports nothing ready or when any exception
     * occurs, which is logged; the stream is closed in every case, and close errors are ignored.
     */
    private static List readThemeLines()
    {
        InputStream is = null;
        try
        {
            String themeName = LiveChartState.getInstance().
                    getParameter( "themefile" );

            is = ResourceManager.getResourceStream( themeName );

            BufferedReader reader = new BufferedReader( new InputStreamReader( 
                    is ) );
            // Nothing buffered yet is treated as unreadable rather than waited for.
            if( !reader.ready() )
            {
                // Cannot read in theme information at this point.
                return null;
            }

            String line;
            List lines = new ArrayList();
            while( ( line = reader.readLine() ) != null )
            {
                lines.add( line );
            }

            return lines;
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
        finally
        {
            if( is != null )
            {
                try
                {
                    is.close();
                }
                catch( Exception e )
                {
                }
            }
        }

        return null;
    }

    /**
     * Forwards request to cancel operations.
     */
    @Override
    protected final void onConfirm()
    {
        onCancel();
    }

    /**
     * Overriden method also uninstalls the root pane UI.
     */
    @Override
    public final void dispose()
    {
        // Uninstalls after super.dispose; the null check and reset make repeated dispose calls
        // uninstall only once.
        super.dispose();
        
        if( rootPaneUI2 != null )
        {
            rootPaneUI2.uninstallUI( getRootPane() );
            rootPaneUI2 = null;
        }
    }
}
