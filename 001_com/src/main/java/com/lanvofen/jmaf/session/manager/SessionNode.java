/*
 * Builds one real session reflectively from a class and an argument array, and holds the finder
 * and matcher shared by every proxy for it. SessionManager reuses nodes through doesMatch and
 * hands out proxies through createSession. SessionProxy.dispose decrements refCount and disposes
 * the session when the count reaches zero.
 */
package com.lanvofen.jmaf.session.manager;

import com.lanvofen.jmaf.session.Session;
import com.lanvofen.util.Debug;
import com.lanvofen.util.PackagedException;

import java.lang.reflect.Constructor;

final class SessionNode
{
  Session session;
  Object []args;
  /**
   * openSession and SessionProxy.dispose change this count under the SessionManager.sessions lock.
   */
  int refCount = 0;
  private int flags = 0;
  MyFacetFinder facetFinder;
  MyTrivialSymbolNameMatcher symbolNameMatcher;

  public SessionNode( Class sessionClass, Object []parms )
  {
    facetFinder = new MyFacetFinder(this);
    symbolNameMatcher = new MyTrivialSymbolNameMatcher(this);
    
    if( Debug.parametersChecked )
    {
      Debug.requireTrue( sessionClass != null );
      Debug.requireTrue( parms != null );
      Debug.requireTrue( Session.class.isAssignableFrom(sessionClass) );
    }

    try {
      // Uses the first public constructor that accepts parms; for example, {"host", Integer 80}
      // fits (String, int) because int is checked as Integer.
      Constructor [] ctors = sessionClass.getConstructors();
      for( int i=0; i< ctors.length; ++i )
      {
        Constructor ctor = ctors[i];
        Class [] ptypes = ctor.getParameterTypes();
        if( ptypes.length != parms.length )
          continue;

        boolean passed = true;
        for( int j=0; j<parms.length; ++j )
        {
          Class clazz = ptypes[j];
          if( clazz == int.class ) 
            clazz = Integer.class;
          else if( clazz == double.class ) 
            clazz = Double.class;
          else if( clazz == char.class ) 
            clazz = Character.class;
          else if( clazz == long.class ) 
            clazz = Long.class;
          // Other primitive types and null arguments never pass, since Class.isInstance is false
          // for them.
          if( !clazz.isInstance( parms[j] ) )
          {
            passed = false;
            break;
          }
        }
        
        if( passed )
        {
          session = (Session)ctor.newInstance( parms );
          this.args = parms;
          return;
        }
      }
    }
    catch( Exception e )
    {
      // Exceptions are wrapped here; the no-match error below lies outside the try and is thrown
      // as is.
      throw PackagedException.wrap(e);
    }

    throw new IllegalArgumentException("No matching constructor found");
  }

  public final Session createSession()
  {
    refCount++;
    return new SessionProxy(this);
  }

  public boolean doesMatch( Class sessionClass, Object []parms )
  {
    // A match needs the exact class, then arguments that are equal in order.
    if( session.getClass() != sessionClass ) return false;
    if( parms.length != args.length ) return false;

    for( int i=0; i<parms.length; ++i )
      if( !parms[i].equals(args[i]) ) return false;
    
    return true;    
  }
}
