<%@ page contentType="text/html; charset=UTF-8" import="java.net.URLEncoder,java.util.List,telvabex.util.HtmlUtils" %>
<%@ taglib prefix="catdv" uri="/WEB-INF/catdv.tld" %>
<%-- The anonymous view of a shared clip list: view-shared-cliplist.jsp?uid=<shared link uid>. Each clip of the list
	comes with a link uid of its own, for its media and poster. --%>
<%! static String esc(Object value) { return value == null ? "" : HtmlUtils.escapeHtml(value.toString()); } %>
<!DOCTYPE html>
<html lang="en">
<head>
<meta charset="utf-8">
<title>Shared clip list</title>
<catdv:pageHeader client="WEB"><link rel="stylesheet" type="text/css" href="${theme}/css/theme.css"></catdv:pageHeader>
</head>
<body>
<main>
<catdv:if isParamSet="uid"><catdv:get path="cliplists/$uid">
<h1><%= esc(cliplist.get("name")) %></h1>
<p><%= esc(cliplist.get("notes")) %></p>
<% List<?> clips = (List<?>) cliplist.get("clips"); for (int i = 0; clips != null && i < clips.size(); i++) {
	java.util.Map<?,?> clip = (java.util.Map<?,?>) clips.get(i);
	String uid = URLEncoder.encode(String.valueOf(clip.get("sharedLinkUID")), "UTF-8"); %>
<section>
<h2><%= esc(clip.get("name")) %></h2>
<video class="player" controls preload="none" width="480" src="../api/7/media/<%= uid %>" poster="../api/7/clips/<%= uid %>/poster"></video>
<p><%= esc(clip.get("notes")) %></p>
</section>
<% } %>
</catdv:get></catdv:if>
</main>
</body>
</html>
