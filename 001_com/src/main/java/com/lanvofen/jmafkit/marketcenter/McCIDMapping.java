/*
 * Builds qualifier name lookups from a file. loadMapping asks for the file for codes 0 and 1.
 * parseData turns its XML into two maps keyed by qualifier id and by id plus exchange: short names
 * stored as mapping 0 and long names as mapping 1. Each non-empty map replaces the one held and
 * notifies mapping listeners. loadProperties sets the file name used by all instances.
 */
package com.lanvofen.jmafkit.marketcenter;

import com.lanvofen.util.Debug;
import com.lanvofen.util.web.XmlNode;
import com.lanvofen.util.web.XmlParser;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.xml.sax.InputSource;

public final class McCIDMapping extends McMapping
{
    /**
     * Shared by all instances, and loadProperties can replace it.
     */
    private static String defaultFileName = "qualifiers.tab";

    public static void loadProperties( Properties props )
    {
        // An empty value keeps the previous name rather than clearing it.
        final String fileName = props.getProperty( "filenames.cidmap", defaultFileName );
        if ( fileName != null && !"".equals( fileName ) )
            defaultFileName = fileName;
    }

    public McCIDMapping( final McSession session, final int mappingCode )
    {
        super( session, mappingCode );
    }

    @Override
    protected final HashMap loadMapping( int code )
    {
        // Either code fetches the same file, because one parse fills both maps. The method returns
        // null and leaves filling the maps to parseData.
        if ( code == 0 || code == 1 )
        {
            requestFile( code, defaultFileName );
        }
        return null;
    }

    @Override
    protected final void parseData( int code, byte[] data )
    {
        if ( code == 0 || code == 1 )
        {
            Map cidShortNameMap = new HashMap();
            Map cidFullNameMap = new HashMap();
            try
            {
                String text = new String( data, "UTF-8" );
                // Text before the qualifiers tag is dropped. When the tag is at index 0 or
                // missing, the text is kept whole.
                final int qIndex = text.indexOf( "<qualifiers>" );
                if ( qIndex > 0 )
                {
                    text = text.substring( qIndex );
                }
                text = text.replaceAll( "\"normal\"", "&quot;normal&quot;" );
                byte[] uData = text.getBytes( "UTF-8" );

                XmlNode xml = XmlParser.parse( new InputSource( new ByteArrayInputStream( uData ) ) );
                Object qlist = xml.get( "q" );

                // Only a List result is walked; anything else leaves both maps empty and nothing
                // is stored.
                if ( qlist instanceof List )
                {
                    List qualifierList = (List)qlist;
                    for ( Object aQualifierList : qualifierList )
                    {
                        Object qualifier = aQualifierList;
                        if ( qualifier instanceof XmlNode )
                        {
                            XmlNode qualifierNode = (XmlNode) qualifier;

                            final String cid = qualifierNode.getString( "id" );
                            final String shortName = qualifierNode.getString( "sname" );
                            final String longName = qualifierNode.getString( "lname" );
                            final String exchanges = qualifierNode.getString( "exch" );

                            if ( cid != null )
                            {
                                // The plain id key takes the first name seen, unless a later entry
                                // without exch overwrites it. Example: id 5 with sname A and exch
                                // "X, Y", then id 5 with sname B and no exch, gives 5 to B, 5:X to
                                // A and 5:Y to A.
                                if ( shortName != null &&
                                    ( !cidShortNameMap.containsKey( cid ) || exchanges == null ) )
                                    cidShortNameMap.put( cid, shortName.trim() );

                                if ( longName != null &&
                                    ( !cidFullNameMap.containsKey( cid ) || exchanges == null ) )
                                    cidFullNameMap.put( cid, longName.trim() );

                                if ( exchanges != null )
                                {
                                    // Each exchange is trimmed and empty pieces are skipped, so
                                    // "X,,Y " gives the keys cid:X and cid:Y. These keys always
                                    // take the latest names.
                                    for ( String aExchOut : exchanges.split( "," ) )
                                    {
                                        String exch = aExchOut;
                                        if ( ( exch = exch.trim() ).length() > 0 )
                                        {
                                            final String key = cid + ":" + exch;
                                            if ( shortName != null )
                                                cidShortNameMap.put( key, shortName.trim() );
                                            if ( longName != null )
                                                cidFullNameMap.put( key, longName.trim() );
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            catch ( Exception e )
            {
                // A parse failure is logged, and entries collected before it are still stored
                // below.
                Debug.logUnwrapped( e );
            }

            // An empty map leaves the previous mapping 0 in place and sends no notification.
            if ( !cidShortNameMap.isEmpty() )
            {
                this.mappings.put( 0, cidShortNameMap );
                notifyMappingListeners( 0 );
            }

            if ( !cidFullNameMap.isEmpty() )
            {
                this.mappings.put( 1, cidFullNameMap );
                notifyMappingListeners( 1 );
            }
        }
    }

}
