<%@ page contentType="text/html; charset=UTF-8" import="telvabex.util.HtmlUtils" %>
<%-- End of a desktop (RMI) SAML login: saml-login.jsp?loginUser=<name>&loginToken=<token>. The desktop application
	takes the user and token from this page (its URL or the meta tags) and logs on over RMI with the token. --%>
<% String user = request.getParameter("loginUser"), token = request.getParameter("loginToken"); %>
<!DOCTYPE html>
<html lang="en">
<head>
<meta charset="utf-8">
<title>Logged in</title>
<meta name="loginUser" content="<%= user != null ? HtmlUtils.escapeHtml(user) : "" %>">
<meta name="loginToken" content="<%= token != null ? HtmlUtils.escapeHtml(token) : "" %>">
<link rel="stylesheet" type="text/css" href="../themes/default/css/theme.css">
</head>
<body>
<main>
<h1>Logged in<%= user != null ? " as " + HtmlUtils.escapeHtml(user) : "" %></h1>
<p>You can close this window and go back to the desktop application.</p>
</main>
</body>
</html>
