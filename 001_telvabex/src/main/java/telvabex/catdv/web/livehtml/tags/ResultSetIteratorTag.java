/*
 * Iterates over the clips of the ResultSet that a previous tag stored in the resultSet page
 * attribute, exposing each clip as the clip page attribute for one pass of the body. doStartTag
 * wraps every clip with its source media and catalog, both looked up in the same result set, and
 * optionally sorts the list by the order request parameter. nextRow then hands out one row per
 * body evaluation.
 */
package telvabex.catdv.web.livehtml.tags;

import java.util.Vector;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

import telvabex.catdv.shared.SCatalog;
import telvabex.catdv.shared.SClip;
import telvabex.catdv.shared.SSourceMedia;
import telvabex.catdv.web.livehtml.ResultSet;
import telvabex.catdv.web.livehtml.WebObject;

public class ResultSetIteratorTag extends TagSupport
{
  private static final long serialVersionUID = 1L;
  private static final boolean LAZY = false;
  private Vector clipList;
  private int row;

  public int doStartTag() throws JspException
  {
    try
    {
      pageContext.getOut().write( "<!-- <catdv:clipList> -->" );

      clipList = new Vector();
      row = 0;

      // Requires a resultSet attribute in page scope, set by the catalog, basket or query tags.
      // Without one, the null dereference becomes a JspException.
      ResultSet rset = (ResultSet) pageContext.getAttribute( "resultSet" );
      for ( int i = 0; i < rset.getNumClips(); i++ )
      {
        SClip clip = rset.getClip( i );

        SSourceMedia sourcemedia = rset.lookupSourceMedia( clip.sourceMediaID );
        SCatalog catalog = rset.lookupCatalog( clip.catalogID );

        // Thumbnails are passed as null, so list rows carry none, unlike the single-clip tag.
        WebObject result = new WebObject( pageContext.getServletContext(), clip,
            sourcemedia, catalog, null );

        clipList.addElement( result );
      }

      // sort into order
      String order = pageContext.getRequest().getParameter( "order" );
      if ( order != null )
      {
        clipList = WebObject.sort( clipList, order );
      }

      return nextRow() ? EVAL_BODY_INCLUDE : SKIP_BODY;
    }
    catch ( Exception e )
    {
      e.printStackTrace();
      throw new JspException( e.toString() );
    }
  }

  public int doAfterBody() throws JspException
  {
    return nextRow() ? EVAL_BODY_AGAIN : SKIP_BODY;
  }

  public int doEndTag() throws JspException
  {
    return EVAL_PAGE;
  }

  private boolean nextRow()
  {
    // The vector is dropped after the last row; both row and clipList are rebuilt only in
    // doStartTag.
    if ( row >= clipList.size() )
    {
      clipList = null;
      return false;
    }

    WebObject result = (WebObject) clipList.elementAt( row );

    row++;

    pageContext.setAttribute( "clip", result, PageContext.PAGE_SCOPE );

    return true;
  }
}
