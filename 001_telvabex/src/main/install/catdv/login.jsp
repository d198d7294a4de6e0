<%@ page contentType="text/html; charset=UTF-8" import="java.net.URLEncoder,telvabex.catdv.server.logic.AuthenticationManager,telvabex.util.HtmlUtils" %>
<%@ taglib prefix="catdv" uri="/WEB-INF/catdv.tld" %>
<%-- Login page: login.jsp?cause=AUTH|BUSY&fwd=<page>[&requires=admin|sysadmin]. It logs in through the REST API
	(POST api/7/session) and then goes on to fwd, a page of this server. --%>
<%
	String cause = request.getParameter("cause"), requires = request.getParameter("requires");
	String fwd = request.getParameter("fwd");
	if (fwd == null || !fwd.startsWith("/") || fwd.startsWith("//") || fwd.indexOf('\\') >= 0) fwd = "default.jsp";
	String provider = AuthenticationManager.getAuthProviderName();
%>
<!DOCTYPE html>
<html lang="en">
<head>
<meta charset="utf-8">
<title>Log in</title>
<catdv:pageHeader client="WEB"><link rel="stylesheet" type="text/css" href="${theme}/css/theme.css"></catdv:pageHeader>
</head>
<body>
<header><h1>Log in</h1></header>
<main>
<% if ("BUSY".equals(cause)) { %><p class="alert">The server is busy: all web licences are in use. Please try again later.</p><% } %>
<% if ("AUTH".equals(cause)) { %><p class="alert">Please log in<%= requires != null ? " as a user with " + HtmlUtils.escapeHtml(requires) + " rights" : "" %>.</p><% } %>
<form id="login" data-fwd="<%= HtmlUtils.escapeHtml(fwd) %>">
	<p><label>User name <input name="username" autofocus></label></p>
	<p><label>Password <input name="password" type="password"></label></p>
	<button>Log in</button>
</form>
<p id="error" class="alert"></p>
<% if (provider != null) { String text = AuthenticationManager.getLoginButtonText(); %>
<p><a class="btn-primary" href="saml?fwd=<%= URLEncoder.encode(fwd, "UTF-8") %>"><%= HtmlUtils.escapeHtml(text != null ? text : "Log in with " + provider) %></a></p>
<% } %>
</main>
<script>
document.getElementById('login').onsubmit = function(event) {
	event.preventDefault();
	var form = event.target;
	fetch('api/7/session', { method: 'POST', credentials: 'same-origin', headers: { 'Content-Type': 'application/json' },
		body: JSON.stringify({ username: form.username.value, password: form.password.value }) })
		.then(function(response) { return response.json(); })
		.then(function(reply) {
			if (reply.status == 'OK') window.location.href = form.getAttribute('data-fwd');
			else document.getElementById('error').textContent = reply.errorMessage;
		})
		.catch(function(error) { document.getElementById('error').textContent = String(error); });
};
</script>
</body>
</html>
