/*
 * Keeps a per-session basket of clips driven by request parameters. Every checked c_<id> box and
 * every add parameter supplies a clip id; basketAction=remove takes those ids out of the basket,
 * and any other request adds them. The basket ResultSet is stored in the session under basket and
 * is created on first use. Each request then publishes the basket's clip count and the set itself
 * as page attributes for nested tags. Parameters are echoed into HTML comments, and errors in the
 * basket step are written to the page instead of being thrown.
 */
package telvabex.catdv.web.livehtml.tags;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

import telvabex.catdv.web.livehtml.ResultSet;
import telvabex.catdv.web.livehtml.ServletRequestContext;

public class ClipBasketTag extends TagSupport
{
	private static final long serialVersionUID = 1L;

	/**
	 * Replaces the five HTML-special characters with entities and copies every other char
	 * unchanged, so a<b becomes a&lt;b. A null input returns null.
	 */
	private static String escapeHtml(String s)
	{
		if (s == null) return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Captures the full printed stack trace as a string so it can be escaped and embedded in the
	 * page.
	 */
	private static String stackTraceText(Throwable t)
	{
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

  public int doStartTag() throws JspException
	{
		ServletRequestContext context = null;
		try
		{
			pageContext.getOut().println("<!-- <catdv:clipBasket> -->");
			
			context = new ServletRequestContext(pageContext);
			
			try
			{
				// create clip basket
                
				ServletRequest request = pageContext.getRequest();
				Enumeration iter = request.getParameterNames();
				ArrayList clipIdList = new ArrayList();
				while (iter.hasMoreElements())
				{
					String param = (String) iter.nextElement();
					String value = request.getParameter(param);
					pageContext.getOut().println("<!-- "+escapeHtml(param)+"="+escapeHtml(value)+" -->");
					// Only a checkbox whose value is exactly on counts; for example, c_42=on
					// yields clip id 42.
					if ((param.startsWith("c_"))&&(value != null)&&(value.equals("on")))
					{
						String clipid = param.substring(2);
						clipIdList.add(clipid);
					}
					else if (param.equals("add"))
					{
						// getParameter returns only the first value, so repeated add parameters
						// contribute a single id.
						clipIdList.add(value);
					}
				}
            
				int[] clipIds = new int[clipIdList.size()];
				for (int i = 0; i < clipIdList.size(); i++)
				{
					String id = (String) clipIdList.get(i);
					// A non-numeric id throws here and is reported by the inner catch before the
					// basket is touched.
					clipIds[i] = Integer.parseInt(id);
				}
              
				String basketAction = request.getParameter("basketAction");
						
				// An empty selection is an error only when a basket action was requested; a plain
				// visit with no ids still shows the basket.
				if ((basketAction != null)&&(clipIds.length == 0))
				{
					pageContext.getOut().write("You didn't select any clips! (Place a check mark alongside clips you are interested in.)");
					return SKIP_BODY;
				}
				
				HttpSession session = pageContext.getSession();
				ResultSet rset = (ResultSet) session.getAttribute("basket");
				if (rset == null)
				{
					rset = new ResultSet();
					session.setAttribute("basket", rset);
					System.out.println("creating basket, max inactive interval = "+session.getMaxInactiveInterval());				}
				// A basketAction other than remove, or none at all, means add. With no ids
				// selected, add receives an empty array.
				if ((basketAction != null)&&(basketAction.equals("remove")))
				{
					rset.remove(clipIds);
        	}
				else
				{
					rset.add(context, clipIds);
				}
					
				pageContext.setAttribute("rowcount", new Integer(rset.getNumClips()),
					PageContext.PAGE_SCOPE);
      	pageContext.setAttribute("resultSet", rset,
              PageContext.PAGE_SCOPE);
			}
			catch (Exception ex)
			{
				// Errors from the basket step are shown to the user and the body is skipped. Only
				// failures writing output or creating the context reach the outer catch.
				pageContext.getOut().write(escapeHtml("An error occurred ("+ex+")"));
            		pageContext.getOut().println("<!--");
            		pageContext.getOut().print(escapeHtml(stackTraceText(ex)));
            		pageContext.getOut().println("-->");					
				return SKIP_BODY;
			}
			
			return EVAL_BODY_INCLUDE;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new JspException(e.toString());
		}
    finally
    {
      if (context != null) context.dispose();
    }
	}

	public int doEndTag() throws JspException 
	{
		return EVAL_PAGE;
	}
}
