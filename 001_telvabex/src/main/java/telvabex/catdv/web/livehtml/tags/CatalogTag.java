/*
 * Looks up one catalog by its numeric id and publishes it as page attributes for the tag body,
 * together with the matching clip count and the ResultSet itself. The body is always included.
 * When the query does not return exactly one catalog, a placeholder catalog named NOT FOUND is
 * published instead, so pages can render it without checking for null.
 */
package telvabex.catdv.web.livehtml.tags;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

import telvabex.catdv.shared.QueryDefinition;
import telvabex.catdv.web.livehtml.ResultSet;
import telvabex.catdv.web.livehtml.ServletRequestContext;
import telvabex.catdv.web.livehtml.WebObject;

public class CatalogTag extends TagSupport
{
  private static final long serialVersionUID = 1L;
  private int catalogID;
	
	/**
	 * Throws NumberFormatException for a non-numeric id. The container calls this setter before
	 * doStartTag, which is what catalogID relies on.
	 */
	public void setId(String id)
	{
		catalogID = Integer.parseInt(id);
	}
	
	public int doStartTag() throws JspException
	{
		ServletRequestContext context = null;
		try
		{
			JspWriter out = pageContext.getOut();
			out.write("<!-- <catdv:catalog id='"+catalogID+"'> -->");

			context = new ServletRequestContext(pageContext);
			QueryDefinition query = new QueryDefinition(catalogID, null, -1);
			ResultSet rset = new ResultSet(context, query);

          WebObject catalog;
          // Zero matches and several matches both fall through to the placeholder.
          if (rset.getNumCatalogs() == 1)
          {
            catalog = new WebObject(rset.getCatalog(0));
          }
          else
          {
            catalog = new WebObject("catalog", -1);
            catalog.put("Name", "NOT FOUND");
          }
          pageContext.setAttribute("catalog", catalog,
              PageContext.PAGE_SCOPE);
          pageContext.setAttribute("rowcount", new Integer(rset.getNumClips()),
						PageContext.PAGE_SCOPE);
          pageContext.setAttribute("resultSet", rset,
              PageContext.PAGE_SCOPE);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new JspException(e.toString());
		}
    finally
    {
      // The context is disposed on every path, including success, so the body sees only the stored
      // objects and never an open context.
      if (context != null) context.dispose();
    }
		
		return EVAL_BODY_INCLUDE;
	}

	public int doEndTag() throws JspException 
	{
		return EVAL_PAGE;
	}
}
