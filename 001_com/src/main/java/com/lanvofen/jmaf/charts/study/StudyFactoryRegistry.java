/*
 * Keeps registered study factories in registration order, with a parallel list of their names, so
 * index i of studyNames and of factories refer to the same factory. register appends to both
 * lists, and getAllStudies and getFactories copy the current contents into new arrays.
 */
package com.lanvofen.jmaf.charts.study;

import com.lanvofen.util.Debug;

import java.util.ArrayList;
import java.util.List;

public class StudyFactoryRegistry
{
    public List studyNames = new ArrayList();
    /**
     * The same list as studyNames.
     */
    public final List names = studyNames;
    public List factories = new ArrayList();

    public String[] getAllStudies()
    {
        String result[] = new String[ studyNames.size() ];
        return (String[]) studyNames.toArray( result );
    }

    public StudyFactory[] getFactories()
    {
        StudyFactory result[] = new StudyFactory[ factories.size() ];
        return (StudyFactory[]) factories.toArray( result );
    }

    public final void register( StudyFactory factory )
    {
        if ( Debug.parametersChecked )
            Debug.requireTrue( factory != null && factory.getName() != null );

        // With parameter checks off, a null factory is skipped; a factory whose name is null is
        // still added, putting null into studyNames.
        if ( factory != null )
        {
            studyNames.add( factory.getName() );
            factories.add( factory );
        }
    }
}
