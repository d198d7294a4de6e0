/*
 * Writes a plain-text status report to the page: the product version, a masked database connection
 * URL, repository statistics, the application server info and further ServletUtils statistics, in
 * that order. A failure to collect repository statistics is appended to the report instead of
 * aborting it, while any other failure writes the exception text in place of the report.
 */
package telvabex.catdv.web.livehtml.tags;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import telvabex.catdv.server.logic.ServerSettings;
import telvabex.catdv.web.livehtml.ServletRequestContext;
import telvabex.catdv.web.livehtml.ServletUtils;

public class ServerStatsTag extends TagSupport {

	private static final long serialVersionUID = 1L;

	@Override
	public int doStartTag() throws JspException {
		try {
			StringBuffer buff = new StringBuffer();
			buff.append("Version: ").append(ServletUtils.getVersion()).append("\n");
			String db = ServerSettings.getDbConnectionInfo().getUrl();
			if (db != null && db.startsWith("jdbc:oracle:thin:")) {
				int p = db.indexOf('@');
				if (p > 0) db = "jdbc:oracle:thin:???/???" + db.substring(p);
			} else {
				int p = (db == null) ? -1 : db.replace(';', '?').indexOf('?');
				if (p > 0) db = db.substring(0, p);
			}
			buff.append("Database: ").append(db).append("\n");

			ServletRequestContext context = null;
			try {
				context = new ServletRequestContext(pageContext);
				context.getRepository().appendStats(buff);
			} catch (Exception ex) {
				ex.printStackTrace();
				buff.append(ex).append("\n");
			} finally {
				if (context != null) context.dispose();
			}

			buff.append("App Server: ").append(pageContext.getServletContext().getServerInfo()).append("\n");

			ServletUtils.appendStats(buff);

			pageContext.getOut().write(buff.toString());
		} catch (Exception e) {
			try {
				pageContext.getOut().write(e.toString());
			} catch (IOException e1) {
			}
			e.printStackTrace();
		}
		return TagSupport.SKIP_BODY;
	}
}
