<%@ page contentType="text/html; charset=UTF-8" import="telvabex.catdv.web.livehtml.WebObject,telvabex.util.HtmlUtils" %>
<%@ taglib prefix="catdv" uri="/WEB-INF/catdv.tld" %>
<%-- Example of the Live HTML tags: catalogs, a catalog's clips, a search, a clip basket sent by e-mail, and the server's
	statistics. The tags run as the server's web.user, with no login. --%>
<%! static String esc(String s) { return s == null ? "" : HtmlUtils.escapeHtml(s); }
	static String row(String root, WebObject clip) {
		return "<tr><td><input type='checkbox' name='c_" + clip.get("ID") + "'></td>"
			+ "<td>" + (clip.get("Poster") != null ? "<img src='" + root + "/" + clip.get("Poster") + "' width='64'>" : "") + "</td>"
			+ "<td><a href='" + root + "/clip.jsp?" + esc(clip.getClipLink()) + "'>" + esc(clip.get("Name")) + "</a></td>"
			+ "<td>" + esc(clip.get("Tape")) + "</td><td>" + esc(clip.get("In")) + "</td><td>" + esc(clip.get("Duration")) + "</td></tr>";
	} %>
<% String root = request.getContextPath(); %>
<!DOCTYPE html>
<html lang="en">
<head><meta charset="utf-8"><title>Catalogs</title><link rel="stylesheet" type="text/css" href="<%= root %>/themes/default/css/theme.css"></head>
<body>
<header><h1><a href="catalog.jsp">Catalogs</a></h1> <a href="catalog.jsp?basket=show">Clip basket</a></header>
<main>
<% if (request.getParameter("email") != null) { %>
	<p><catdv:sendEmail/></p>
<% } else if (request.getParameter("basket") != null) { %>
	<catdv:clipBasket>
	<h2>Clip basket (${rowcount} clips)</h2>
	<form method="post" action="catalog.jsp?basket=show"><table class="grid"><catdv:clipList><%= row(root, clip) %></catdv:clipList></table>
	<button name="basketAction" value="remove">Remove the selected clips</button></form>
	<form method="post" action="catalog.jsp">
		<p><label>Your e-mail <input name="email"></label> <label>Your name <input name="name"></label></p>
		<p><label>To <input name="to"></label> <label>Cc <input name="cc"></label> <label>Subject <input name="subject"></label></p>
		<p><textarea name="message" rows="4" cols="60"></textarea></p>
		<button name="submit" value="send">Send the basket</button>
	</form>
	</catdv:clipBasket>
<% } else if (request.getParameter("attr1") != null) { %>
	<h2>Catalogs with matching clips</h2>
	<ul><catdv:queryDatabase><li><a href="catalog.jsp?catalog=${catalog.ID}"><%= esc(catalog.get("Name")) %></a></li></catdv:queryDatabase></ul>
	<catdv:doQuery>
	<h2>Matching clips (${rowcount})</h2>
	<form method="post" action="catalog.jsp?basket=show"><table class="grid"><catdv:clipList><%= row(root, clip) %></catdv:clipList></table>
	<button>Add the selected clips to the basket</button></form>
	</catdv:doQuery>
<% } else if (request.getParameter("catalog") != null) { %>
	<catdv:catalog id="${param.catalog}">
	<h2><%= esc(catalog.get("Name")) %> (${rowcount} clips)</h2>
	<p><%= esc(catalog.get("Comment")) %></p>
	<form method="post" action="catalog.jsp?basket=show"><table class="grid"><catdv:clipList><%= row(root, clip) %></catdv:clipList></table>
	<button>Add the selected clips to the basket</button></form>
	</catdv:catalog>
<% } else { %>
	<form action="catalog.jsp"><input type="hidden" name="attr1" value="NameNotes"><input type="hidden" name="op1" value="0">
		<input type="hidden" name="ignore1" value="on"><input name="val1" placeholder="Name or notes contain"> <button>Search</button></form>
	<table class="grid"><tr><th>Catalog</th><th>Clips</th><th>Owner</th></tr>
	<catdv:browseDatabase><tr><td><a href="catalog.jsp?catalog=${catalog.ID}"><%= esc(catalog.get("Name")) %></a></td>
		<td>${catalog.Clips}</td><td><%= esc(catalog.get("Owner")) %></td></tr></catdv:browseDatabase>
	</table>
	<h2>Server</h2>
	<pre><catdv:serverStats/></pre>
<% } %>
</main>
</body>
</html>
