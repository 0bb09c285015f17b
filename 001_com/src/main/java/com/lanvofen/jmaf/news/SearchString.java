/*
 * Wraps a news search query and normalizes it once in the constructor, so toString returns a form
 * where each search term sits in braces and operators stand between them. A query with no AND, OR
 * or NOT anywhere becomes one braced term. Any other query is scanned character by character,
 * copying existing brace groups verbatim and emitting an operator only where isTokenBoundary finds
 * word delimiters around it.
 */
package com.lanvofen.jmaf.news;

import com.lanvofen.util.Debug;
import com.lanvofen.util.NewsUtil;

/**
 * Search string is a News attribute type that can store following information:
 * <br><br>    
 * 1) query string <br>
 * 2) operator ANDs, NOTs and ORs description
 */
public class SearchString 
{
  /**
   * Characters that may begin an operator or are parentheses; only these trigger operator
   * matching, and all others go straight into the current term.
   */
  private String operatorChars = "ANDORTandort()";
  private String query;
  
  
  public SearchString( String query )
  {
    if( Debug.assertsEnabled )
    {
      Debug.requireTrue( query != null );
      Debug.requireTrue( query.trim().length() > 0 );
    }
    
    this.query = normalize( query );
  }
  

  /**
   * Returns normalized query. Works as following:
   * <br><br>
   * 1) substitute &amp; with \0026 <br>
   * 2) remove ;
   */
  @Override
  public final String toString()
  {
    return this.query;
  }
  

  /*
   * Returns normalized version of the original query (raw). Each hit is searched as a whole
   * entity; it begins with '{' and is terminated by '}'.
   */
  private String normalize( String raw )
  {
    String amp = NewsUtil.replace( raw, "&", "\\0026" );
    String rql = NewsUtil.replace( amp, ";", "" );
    String query = rql;
    String phrase = rql;
    String qu = phrase.toUpperCase();
    // A plain substring test, so a word such as ORANGE also sends the query down the scanning
    // path; there it stays one term because the boundary check fails after OR.
    boolean isQuery = qu.indexOf( "AND" ) >= 0 || qu.indexOf( "OR" ) >= 0 || qu.indexOf( "NOT" ) >= 0; 
    
    if( !isQuery )
    {
      return "{" + query + "}";
    }
    else
    {
      String hit = "";
      String result = "";
       
      for( int i = 0; i < query.length(); i++ )
      {
        if( query.charAt( i ) == '{' )
        {
          if( hit.trim().length() > 0 )
          {
            result = result + "{" + hit.trim() + "}";
            hit = "";
          }
          
          int toPos;
          
          // An unclosed brace is closed by appending '}' to the query, so the group runs to the
          // end.
          if( (toPos = query.indexOf( '}', i )) < 0 )
          {
            query = query + '}';
            toPos = query.length() - 1;
          }
          
          result = result + query.substring( i, toPos + 1 );
          
          i = toPos;
        }
        else if( this.operatorChars.indexOf( query.charAt( i ) ) >= 0 )
        {
          String op = "";
          
          if( query.charAt( i ) == '(' )
          {
            op = "(";
          }
          else if( query.charAt( i ) == ')' )
          {
            op = ")";
          }
          else if( i + 2 < query.length() && query.substring( i, i + 3).equalsIgnoreCase( "AND" ) && isTokenBoundary( query, i, 3 ) )
          {
            op = "AND";
          }
          else if( i + 1 < query.length() && query.substring( i, i + 2).equalsIgnoreCase( "OR" ) && isTokenBoundary( query, i, 2 ) )
          {
            op = "OR";
          }
          else if( i + 2 < query.length() && query.substring( i, i + 3).equalsIgnoreCase( "NOT" ) && isTokenBoundary( query, i, 3 ) )
          {
            op = "NOT";
          }
          
          // op is only assigned string literals, so comparing references tells them apart.
          if( op != "" )
          {
            if( hit.trim().length() > 0 )
            {
              result = result + "{" + hit.trim() + "}";
              hit = "";
            }
            
            // A space separates two adjacent keyword operators: "a AND NOT b" becomes "{a}AND
            // NOT{b}", while "apple and pear" becomes "{apple}AND{pear}" with the operator
            // upper-cased.
            if( op != "(" && op != ")" && result.length() > 0 && "(){} ".indexOf( result.charAt( result.length() - 1 ) ) < 0 )
            {
              result = result + " ";
            }
            
            result = result + op;
            
            // Skips the rest of the operator; the loop increment then moves past its last
            // character.
            i += op.length() - 1;
          }
          else
          {
            hit = hit + query.charAt( i );
          }
        }
        else
        {
          hit = hit + query.charAt( i );
        }
      }
      
      if( hit.trim().length() > 0 )
      {
        result = result + "{" + hit.trim() + "}";
      }

      return result;
    }
  }
  
  
  /*
   * This function checks whether there is a word delimiter at given position
   * and 'length' following it.
   */
  private static boolean isTokenBoundary( String text, int pos, int length )
  {
    // Delimiters before are space, parentheses or '}', and after are space, parentheses or '{';
    // either end of the string counts as a space.
    if( pos < 0 || pos >= text.length() ) 
    {
      return false;
    }
    
    char before = ' ';
    char after = ' ';
    
    if( pos > 0 )
    {
      before = text.charAt( pos - 1 );
    }
    
    if( pos + length < text.length() )
    {
      after = text.charAt( pos + length );
    }
    
    if( (before == ' ' || before == '(' || before == ')' || before == '}') && (after == ' ' || after == '(' || after == ')' || after == '{') )
    {
      return true;
    }
    else
    {
      return false;
    }
  }
}
