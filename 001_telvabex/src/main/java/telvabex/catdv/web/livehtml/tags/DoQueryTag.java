/*
 * Turns search form parameters into a QueryDefinition, runs it as a ResultSet and publishes the
 * result set and its clip count for the tag body. buildQuery is public and static and is also
 * called by the catalog query iterator, so both tags share its parameter scheme. That scheme
 * allows up to twenty numbered terms using attrN, opN, and either valN or valNa and valNb, with
 * optional ignoreN, orN and notN flags. Parse errors and empty queries are written to the page as
 * escaped messages and the body is skipped. Other failures become a JspException, and the context
 * is disposed on every path.
 */
package telvabex.catdv.web.livehtml.tags;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.servlet.ServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

import telvabex.catdv.shared.QueryDefinition;
import telvabex.catdv.shared.QueryTerm;
import telvabex.catdv.web.livehtml.ResultSet;
import telvabex.catdv.web.livehtml.ServletRequestContext;
import telvabex.util.Timestamp;

public class DoQueryTag extends TagSupport
{
  private static final long serialVersionUID = 1L;

  private static String escapeHtml( String s )
  {
    if ( s == null ) return null;
    StringBuilder sb = new StringBuilder( s.length() );
    for ( int i = 0; i < s.length(); i++ )
    {
      char c = s.charAt( i );
      switch ( c )
      {
        case '<': sb.append( "&lt;" ); break;
        case '>': sb.append( "&gt;" ); break;
        case '&': sb.append( "&amp;" ); break;
        case '"': sb.append( "&quot;" ); break;
        case '\'': sb.append( "&#39;" ); break;
        default: sb.append( c );
      }
    }
    return sb.toString();
  }

  private static String stackTraceText( Throwable t )
  {
    StringWriter sw = new StringWriter();
    t.printStackTrace( new PrintWriter( sw ) );
    return sw.toString();
  }

  @Override
  public int doStartTag() throws JspException
  {
    ServletRequestContext context = null;
    try
    {
      pageContext.getOut().println( "<!-- <catdv:doQuery> -->" );

      context = new ServletRequestContext( pageContext );

      QueryDefinition query = null;
      // This default message remains when buildQuery returns null without throwing.
      String error = "You must enter some valid search parameters";

      try
      {
        ServletRequest request = pageContext.getRequest();
        Enumeration iter = request.getParameterNames();
        while ( iter.hasMoreElements() )
        {
          String param = (String) iter.nextElement();
          String value = request.getParameter( param );
          pageContext.getOut().println(
              "<!-- " + escapeHtml( param ) + "=" + escapeHtml( value ) + " -->" );
        }

        query = buildQuery( request );
      }
      catch ( Exception e )
      {
        // The message reaches the page only through the escaped write below; the stack trace is
        // placed inside an HTML comment.
        error = "There was an error in your query (" + e + ")";
        pageContext.getOut().println( "<!--" );
        pageContext.getOut().print( escapeHtml( stackTraceText( e ) ) );
        pageContext.getOut().println( "-->" );
      }

      if ( query == null )
      {
        pageContext.getOut().write( escapeHtml( error ) );
        return SKIP_BODY;
      }

      try
      {
        // Only RuntimeExceptions from running the query are reported inline. Checked exceptions
        // fall to the outer catch and abort the page with a JspException.
        ResultSet rset = new ResultSet( context, query );

        pageContext.setAttribute( "rowcount", new Integer(
            rset.getNumClips() ), PageContext.PAGE_SCOPE );
        pageContext.setAttribute( "resultSet", rset,
            PageContext.PAGE_SCOPE );
      }
      catch ( RuntimeException e )
      {
        error = "There was an error in your query (" + e.getMessage() + ")";
        pageContext.getOut().write( escapeHtml( error ) );
        pageContext.getOut().println( "<!--" );
        pageContext.getOut().print( escapeHtml( stackTraceText( e ) ) );
        pageContext.getOut().println( "-->" );
        return SKIP_BODY;
      }

      return EVAL_BODY_INCLUDE;
    }
    catch ( Exception e )
    {
      e.printStackTrace();
      throw new JspException( e.toString() );
    }
    finally
    {
      if ( context != null ) context.dispose();
    }
  }

  @Override
  public int doEndTag() throws JspException
  {
    return EVAL_PAGE;
  }

  public static QueryDefinition buildQuery( ServletRequest request )
  {
    ArrayList terms = new ArrayList();
    // Slots 1 to 20 are probed independently, so gaps are allowed: attr1 and attr5 alone yield two
    // terms. An absent or empty attrN skips its slot.
    for ( int i = 1; i <= 20; i++ )
    {
      String attr = request.getParameter( "attr" + i );
      if ( attr == null || attr.length() == 0 ) continue;
      String op = request.getParameter( "op" + i );
      String val = request.getParameter( "val" + i );
      String val_a = request.getParameter( "val" + i + "a" );
      String val_b = request.getParameter( "val" + i + "b" );

      // An @@= prefix makes the value indirect: val3=@@=kw uses the value of parameter kw, or null
      // if kw is absent.
      if ( val != null && val.startsWith( "@@=" ) )
      {
        val = request.getParameter( val.substring( 3 ) );
      }

      boolean ignoreCase = ( request.getParameter( "ignore" + i ) != null );
      boolean logicalOR = ( request.getParameter( "or" + i ) != null );
      boolean logicalNOT = ( request.getParameter( "not" + i ) != null );

      QueryTerm term;
      // A # prefix gives the attribute id directly, and the op is also numeric; for example,
      // attr2=#1000 with op2=5. Both values throw NumberFormatException on bad input.
      if ( attr.charAt( 0 ) == '#' )
      {
        int attributeID = Integer.parseInt( attr.substring( 1 ) );
        int opCode = Integer.parseInt( op );

        term = new QueryTerm( attributeID, opCode, val, logicalOR,
            logicalNOT, ignoreCase );
      }
      else if ( val != null )
      {
        // Any present valN, even an empty one, selects a text term. Only when valN is absent are
        // valNa and valNb read as a date range.
        term = buildTextQueryTerm( attr, op, val, ignoreCase );
      }
      else
      {
        term = buildDateQueryTerm( attr, op, val_a, val_b );
      }

      // The flags are set again here because the text and date builders construct their terms with
      // these flags false.
      term.logicalOR = logicalOR;
      term.logicalNOT = logicalNOT;
      term.ignoreCase = ignoreCase;

      // Terms that report isNull are dropped rather than sent to the query.
      if ( !term.isNull() ) terms.add( term );
    }

    QueryDefinition query = new QueryDefinition( true );

    String maxRows = request.getParameter( "maxRows" );
    // Defaults to 1000 rows. A non-numeric maxRows throws, and the calling tag reports it.
    query.maxRowsToFetch = ( maxRows == null ? 1000 : Integer
        .parseInt( maxRows ) );

    query.terms = new QueryTerm[ terms.size() ];
    terms.toArray( query.terms );

    // A definition that reports isNull becomes null, so callers show the default message instead
    // of running it.
    return query.isNull() ? null : query;
  }

  private static QueryTerm buildTextQueryTerm( String attr, String op,
      String param, boolean ignoreCase )
  {
    // A missing attribute or op returns a default QueryTerm instead of throwing.
    if ( attr == null || op == null ) return new QueryTerm();

    // Unrecognised names keep -1 and still produce a term.
    int attrID = -1;

    if ( attr.equals( "Name" ) )
    {
      attrID = 1;
    }
    else if ( attr.equals( "Notes" ) )
    {
      attrID = 3;
    }
    else if ( attr.equals( "AnyField" ) )
    {
      attrID = 998;
    }
    else if ( attr.equals( "AnyLogMediaField" ) )
    {
      attrID = 999;
    }
    else if ( attr.equals( "NameNotes" ) )
    {
      attrID = 23;
    }
    else if ( attr.equals( "Tape" ) )
    {
      attrID = 2;
    }
    else if ( attr.equals( "Bin" ) )
    {
      attrID = 10;
    }
    else if ( attr.equals( "Format" ) )
    {
      attrID = 21;
    }
    else if ( attr.equals( "ImportNotes" ) )
    {
      attrID = 13;
    }
    else if ( attr.equals( "SourceMedia" ) )
    {
      attrID = 107;
    }
    else if ( attr.startsWith( "User" ) )
    {
      // user1 = 1000, user2 = 1001, etc
      attrID = 999 + Integer.parseInt( attr.substring( 4 ) );
    }

    // A non-numeric op throws NumberFormatException up through buildQuery to the calling tag.
    int opCode = Integer.parseInt( op );

    return new QueryTerm( attrID, opCode, param, false, false, ignoreCase );
  }

  private static QueryTerm buildDateQueryTerm( String attr, String op,
      String param1, String param2 )
  {
    // A missing attribute or op returns a default QueryTerm instead of throwing.
    if ( attr == null || op == null ) return new QueryTerm();

    int attrID = -1;
    if ( attr.equals( "RecDate" ) )
    {
      attrID = 12;
    }
    else if ( attr.equals( "ImportDate" ) )
    {
      attrID = 302;
    }
    else if ( attr.equals( "ImportSourceDate" ) )
    {
      attrID = 304;
    }
    else if ( attr.equals( "MediaDate" ) )
    {
      attrID = 101;
    }
    else if ( attr.equals( "ModifiedDate" ) )
    {
      attrID = 17;
    }
    else if ( attr.equals( "GMTDate" ) )
    {
      attrID = 18;
    }
    else if ( attr.equals( "CatalogCreated" ) )
    {
      attrID = 204;
    }
    else if ( attr.equals( "CatalogExtended" ) )
    {
      attrID = 205;
    }
    else if ( attr.equals( "CatalogSaved" ) )
    {
      attrID = 206;
    }
    else if ( attr.equals( "CatalogPublished" ) )
    {
      attrID = 207;
    }
    else
    {
      // Unlike text terms, an unknown date attribute is an error, reported through the calling
      // tag's catch.
      throw new RuntimeException( "Unknown attribute " + attr );
    }

    int opCode = Integer.parseInt( op );

    // Each end is parsed independently, and an absent field leaves that end open.
    Timestamp d1 = ( param1 == null ? null : Timestamp
        .parse( param1 ) );
    Timestamp d2 = ( param2 == null ? null : Timestamp
        .parse( param2 ) );

    // a range with one open end becomes a one-sided comparison
    if ( opCode == 19 )
    {
      // Traced: with opCode 19 and only valNb, the op becomes 17; with only valNa, it becomes 18;
      // with both or neither, it stays 19.
      if ( d1 == null )
      {
        opCode = 17;
      }
      else if ( d2 == null )
      {
        opCode = 18;
      }
    }

    // Uses the getTime value of whichever ends exist, comma-joined when both do; for example, ends
    // of 1000 and 2000 give 1000,2000. With neither end the parameter is null.
    String param = ( d1 == null && d2 == null ? null : d1 == null ? ""
         + d2.getTime() : d2 == null ? "" + d1.getTime() : ""
        + d1.getTime() + "," + d2.getTime() );

    return new QueryTerm( attrID, opCode, param, false, false, false );
  }
}
