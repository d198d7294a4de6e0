/*
 * Loads one clip with its source media, thumbnails and catalog, wraps them in a WebObject and
 * publishes it as the clip page attribute for the tag body. The lookup uses the numeric id first
 * and falls back to the ref request parameter. If neither finds a clip, a not-found heading is
 * written and the body is skipped. All database reads happen inside one request context, which is
 * disposed before the WebObject is built.
 */
package telvabex.catdv.web.livehtml.tags;

import java.util.List;

import javax.servlet.ServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

import telvabex.catdv.server.data.CatalogData;
import telvabex.catdv.server.data.ClipData;
import telvabex.catdv.server.data.sql.SQLRepository;
import telvabex.catdv.server.logic.ServerSettings;
import telvabex.catdv.shared.SCatalog;
import telvabex.catdv.shared.SClip;
import telvabex.catdv.shared.SSourceMedia;
import telvabex.catdv.shared.SThumbnail;
import telvabex.catdv.web.livehtml.ServletRequestContext;
import telvabex.catdv.web.livehtml.WebObject;

public class ClipTag extends TagSupport
{
  private static final long serialVersionUID = 1L;
  private int clipID;

  public void setId( String id )
  {
    // A missing id is rejected explicitly, and a non-numeric one throws NumberFormatException.
    if ( id == null ) throw new RuntimeException( "Missing clip id" );
    clipID = Integer.parseInt( id );
  }

  @Override
  public int doStartTag() throws JspException
  {
    try
    {
      pageContext.getOut().write( "<!-- <catdv:clip id='" + clipID + "'> -->" );

      WebObject result = getClip( clipID );
      if ( result == null )
      {
        pageContext.getOut().write( "<h1>Clip not found</h1>" );
        return SKIP_BODY;
      }

      pageContext.setAttribute( "clip", result,
          PageContext.PAGE_SCOPE );

      return EVAL_BODY_INCLUDE;
    }
    catch ( Exception e )
    {
      e.printStackTrace();
      throw new JspException( e.toString() );
    }
  }

  @Override
  public int doEndTag() throws JspException
  {
    return EVAL_PAGE;
  }

  private WebObject getClip( int clipID ) throws Exception
  {
    SClip clip = null;
    SSourceMedia sourceMedia = null;
    SCatalog catalog = null;
    List<SThumbnail> thumbnails = null;

    long t0 = System.currentTimeMillis();

    ServletRequestContext context = null;

    try
    {
      context = new ServletRequestContext( pageContext );

      clip = ClipData.getClip( context, clipID, true );
      if ( clip == null )
      {
        ServletRequest request = pageContext.getRequest();
        String clipref = request.getParameter( "ref" );

        // Fallback used when the id finds nothing. The ref parameter is null when absent and is
        // passed to ClipData unchanged.
        clip = ClipData.getClip( context, clipref );
        if ( clip == null ) return null;
      }

      SQLRepository repository = context.getRepository();

      // Source media and thumbnails are fetched only for a positive source media id; otherwise
      // both stay null in the WebObject.
      if ( clip.sourceMediaID > 0 )
      {
        sourceMedia = repository.getSourceMedia( clip.sourceMediaID, false );

        // When ServerSettings.ignoreTape() is true, the tape is left out of the thumbnail lookup
        // by passing null.
        thumbnails = repository.getAllThumbnails(
            ServerSettings.ignoreTape() ? null : clip.tape,
            clip.sourceMediaID, clip.inFrame, clip.outFrame, clip.posterID );
      }

      // The same rule applies to the catalog: a zero or negative id leaves it null.
      if ( clip.catalogID > 0 )
      {
        catalog = CatalogData.getCatalog( context,
            clip.catalogID, false );
      }
    }
    finally
    {
      if ( context != null ) context.dispose();
    }

    // The measured time spans the clip, source media, thumbnail and catalog reads, not only
    // getAllThumbnails.
    long t1 = System.currentTimeMillis();
    System.out.println( "getAllThumbnails took " + ( t1 - t0 ) + "ms" );

    WebObject obj = new WebObject(
        pageContext.getServletContext(),
        clip, sourceMedia, catalog, thumbnails );

    return obj;
  }
}
