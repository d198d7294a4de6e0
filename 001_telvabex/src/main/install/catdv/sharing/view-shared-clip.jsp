<%@ page contentType="text/html; charset=UTF-8" import="java.net.URLEncoder,telvabex.util.HtmlUtils" %>
<%@ taglib prefix="catdv" uri="/WEB-INF/catdv.tld" %>
<%-- The anonymous view of a shared clip: view-shared-clip.jsp?uid=<shared link uid> --%>
<%! static String esc(Object value) { return value == null ? "" : HtmlUtils.escapeHtml(value.toString()); } %>
<% String media = "../api/7/media/" + URLEncoder.encode(String.valueOf(request.getParameter("uid")), "UTF-8"); %>
<!DOCTYPE html>
<html lang="en">
<head>
<meta charset="utf-8">
<title>Shared clip</title>
<catdv:pageHeader client="WEB"><link rel="stylesheet" type="text/css" href="${theme}/css/theme.css"></catdv:pageHeader>
</head>
<body>
<main>
<catdv:if isParamSet="uid"><catdv:get path="clips/$uid">
<h1><%= esc(clip.get("name")) %></h1>
<video class="player" controls width="640" src="<%= media %>" poster="../api/7/clips/<%= URLEncoder.encode(request.getParameter("uid"), "UTF-8") %>/poster"></video>
<catdv:if isTrue="canDownloadSharedLinkMedia"><p><a class="btn-primary" href="<%= media %>?download=true">Download</a></p></catdv:if>
<p><%= esc(clip.get("notes")) %></p>
</catdv:get></catdv:if>
</main>
</body>
</html>
