/*
 * Iterates over all catalogs, setting each in turn as the catalog page attribute and evaluating
 * the tag body once per catalog. doStartTag loads and wraps every catalog up front, optionally
 * sorts them by the order request parameter, and publishes the total as rowcount. doAfterBody then
 * advances through nextRow until the list is exhausted.
 */
package telvabex.catdv.web.livehtml.tags;

import java.util.List;
import java.util.Vector;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

import telvabex.catdv.server.data.CatalogData;
import telvabex.catdv.shared.SCatalog;
import telvabex.catdv.web.livehtml.ServletRequestContext;
import telvabex.catdv.web.livehtml.WebObject;

public class DatabaseIteratorTag extends TagSupport
{
	private static final long serialVersionUID = 1L;
  private Vector catalogs;
	private int row;
	
	public int doStartTag() throws JspException
	{
		try
		{
			pageContext.getOut().write("<!-- <catdv:browseDatabase> -->");

			String order = pageContext.getRequest().getParameter("order");

      List scatalogs = null;      
      ServletRequestContext context = null;
      
      try
      {
        context = new ServletRequestContext(pageContext);

        // The list is read completely before the context is disposed, so the WebObjects built
        // below do not need the context.
        scatalogs = CatalogData.getCatalogs( context, true, true, false );
      }
      finally
      {
        if (context != null) context.dispose();
      }

			// An empty list gives a rowcount of 0, and the first nextRow call then returns false,
			// so the body is skipped.
			pageContext.setAttribute("rowcount", new Integer(scatalogs.size()), PageContext.PAGE_SCOPE);	

			catalogs = new Vector( scatalogs.size() );
			for (int i = 0; i < scatalogs.size(); i++)
			{
        SCatalog scatalog = (SCatalog) scatalogs.get(i);

        catalogs.addElement(new WebObject(scatalog));
			}
			
			if (order != null)
			{
				catalogs = WebObject.sort(catalogs, order);
			}
			
			// The row counter is reset here because a tag handler instance can be reused for later
			// tags.
			row = 0;
			
			return nextRow() ? EVAL_BODY_INCLUDE : SKIP_BODY;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new JspException(e.toString());		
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
		try
		{
			// The vector is dropped after the last row, so only doStartTag can start a new pass. A
			// stray later call would throw and be caught as false.
			if (row >= catalogs.size())
			{
				catalogs = null;//free up some memory
				return false;
			}
			
			WebObject result = (WebObject) catalogs.elementAt(row);
            
			pageContext.setAttribute("catalog", result, PageContext.PAGE_SCOPE);	
		
			row++;
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}

	}
	

}
