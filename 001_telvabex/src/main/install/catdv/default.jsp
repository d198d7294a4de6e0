<%@ page contentType="text/html; charset=UTF-8" import="telvabex.util.HtmlUtils" %>
<%@ taglib prefix="catdv" uri="/WEB-INF/catdv.tld" %>
<%-- Home page of the web client (the page a SAML login ends on). It asks for a login where the server needs one and
	lists the catalogs. The browser client's scripts (js/...) are shipped separately; the header's script uses them. --%>
<%! static String esc(Object value) { return value == null ? "" : HtmlUtils.escapeHtml(value.toString()); } %>
<!DOCTYPE html>
<html lang="en">
<head>
<meta charset="utf-8">
<title>Web client</title>
<script type="text/javascript" src="js/lib/jquery.js"></script>
<script type="text/javascript" src="js/catdv/RestApi.js"></script>
<catdv:pageHeader client="WEB" loginPage="login.jsp"><link rel="stylesheet" type="text/css" href="${theme}/css/theme.css"></catdv:pageHeader>
</head>
<body>
<%-- ROOT is set only once the header has checked the login; without it the header has redirected --%>
<catdv:if isSet="ROOT">
<header><h1>Catalogs</h1></header>
<main>
<table class="grid">
<tr><th>Catalog</th><th>Owner</th><th>Comment</th></tr>
<catdv:get path="catalogs"><tr><td><%= esc(catalog.get("name")) %></td><td><%= esc(catalog.get("owner")) %></td><td><%= esc(catalog.get("comment")) %></td></tr></catdv:get>
</table>
</main>
</catdv:if>
</body>
</html>
