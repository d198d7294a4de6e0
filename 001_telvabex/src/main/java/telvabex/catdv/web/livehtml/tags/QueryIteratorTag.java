/*
 * Runs the search that DoQueryTag.buildQuery builds from the request, in catalog mode, and
 * iterates over the per-catalog summary. Each catalog is exposed as the catalog page attribute for
 * one pass of the tag body. doStartTag builds the query, prepares the search and reads the summary
 * inside a request context that it then disposes, so the body works only with the wrapped
 * WebObjects. Bad or empty parameters and search failures are written to the page as escaped
 * messages and the body is skipped. Iteration then proceeds through doAfterBody and nextRow.
 */
package telvabex.catdv.web.livehtml.tags;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import javax.servlet.ServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

import telvabex.catdv.server.data.CatalogData;
import telvabex.catdv.server.data.ClipData;
import telvabex.catdv.shared.QueryDefinition;
import telvabex.catdv.shared.SCatalog;
import telvabex.catdv.web.livehtml.ServletRequestContext;
import telvabex.catdv.web.livehtml.WebObject;

public class QueryIteratorTag extends TagSupport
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
  private Vector<WebObject> catalogs;
  private int row;

  @Override
  public int doStartTag() throws JspException
  {
    try
    {
      pageContext.getOut().write( "<!-- <catdv:queryDatabase> -->" );

      // build query
      QueryDefinition query = null;
      // This default message remains when buildQuery returns null without throwing.
      String error = "You must enter some valid search parameters";

      try
      {
        ServletRequest request = pageContext.getRequest();
        Enumeration<String> iter = request.getParameterNames();
        while ( iter.hasMoreElements() )
        {
          String param = iter.nextElement();
          String value = request.getParameter( param );
          pageContext.getOut().println(
              "<!-- " + escapeHtml( param ) + "=" + escapeHtml( value ) + " -->" );
        }

        query = DoQueryTag.buildQuery( request );
      }
      catch ( Exception e )
      {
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

      // do the query
      query.findCatalogs = true;

      ServletRequestContext context = null;
      try
      {
        context = new ServletRequestContext( pageContext );

        // getQuerySummary takes only the context, so it depends on prepareSearch having run on
        // that same context first.
        ClipData.prepareSearch( context, query );

        List<SCatalog> scatalogs = CatalogData
            .getQuerySummary( context );

        catalogs = new Vector<WebObject>(
            scatalogs.size() );
        for ( int i = 0; i < scatalogs.size(); i++ )
        {
          SCatalog scatalog = scatalogs.get( i );

          catalogs.addElement( new WebObject(
              scatalog ) );
        }
      }
      catch ( Exception e )
      {
        // Every exception from the search is shown inline here, checked ones included, and the
        // body is skipped.
        error = "There was an error in your query (" + e.getMessage() + ")";
        pageContext.getOut().write( escapeHtml( error ) );
        pageContext.getOut().println( "<!--" );
        pageContext.getOut().print( escapeHtml( stackTraceText( e ) ) );
        pageContext.getOut().println( "-->" );
        return SKIP_BODY;
      }
      finally
      {
        if ( context != null ) context.dispose();
      }

      // The row counter is reset here because a tag handler instance can be reused for later tags.
      row = 0;

      return nextRow() ? EVAL_BODY_INCLUDE : SKIP_BODY;
    }
    catch ( Exception e )
    {
      e.printStackTrace();
      throw new JspException( e.toString() );
    }
  }

  @Override
  public int doAfterBody() throws JspException
  {
    return nextRow() ? EVAL_BODY_AGAIN : SKIP_BODY;
  }

  @Override
  public int doEndTag() throws JspException
  {
    return EVAL_PAGE;
  }

  private boolean nextRow()
  {
    try
    {
      // The vector is kept after the last row. An empty summary makes the first call return false,
      // so the body is skipped at once.
      if ( row >= catalogs.size() ) return false;

      WebObject result = catalogs.elementAt( row );

      pageContext.setAttribute( "catalog", result,
          PageContext.PAGE_SCOPE );

      row++;
      return true;
    }
    catch ( Exception e )
    {
      e.printStackTrace();
      return false;
    }

  }
}
