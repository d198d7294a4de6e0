<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,telvabex.util.HtmlUtils" %>
<%@ taglib prefix="catdv" uri="/WEB-INF/catdv.tld" %>
<!DOCTYPE html>
<%-- One clip, as linked from the clip basket e-mail: clip.jsp?id=N&ref=clipref --%>
<html lang="en">
<head><meta charset="utf-8"><title>Clip</title><link rel="stylesheet" type="text/css" href="themes/default/css/theme.css"></head>
<body>
<main>
<catdv:clip id="${param.id}">
<h1><%= HtmlUtils.escapeHtml(clip.get("Name")) %></h1>
<p><% if (clip.get("Poster") != null) { %><img src="<%= clip.get("Poster") %>" alt="poster"><% } %>
<% for (int i = 1; clip.get("Thumbnail " + i) != null; i++) { %><img src="<%= clip.get("Thumbnail " + i) %>" width="120" alt="thumbnail"><% } %></p>
<% if (clip.get("Media URL") != null) { %><p><a href="<%= HtmlUtils.escapeHtml(clip.get("Media URL")) %>">Media file</a></p><% } %>
<table class="grid">
<% for (String key : new TreeSet<String>(clip.keySet())) { String value = clip.get(key); if (value != null && !key.startsWith("Thumbnail") && !key.equals("Poster") && !key.equals("Media URL")) { %>
<tr><th><%= HtmlUtils.escapeHtml(key) %></th><td><%= HtmlUtils.escapeHtml(value) %></td></tr>
<% } } %>
</table>
</catdv:clip>
</main>
</body>
</html>
