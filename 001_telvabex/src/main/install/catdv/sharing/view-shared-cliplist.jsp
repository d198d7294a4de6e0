<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="catdv" uri="/WEB-INF/catdv.tld" %>
<%-- The anonymous view of a shared clip list: view-shared-cliplist.jsp?uid=<shared link uid>. The browser reads the
	list through the REST API; each of its clips comes with a link uid of its own, for its media and poster. --%>
<!DOCTYPE html>
<html lang="en">
<head>
<meta charset="utf-8">
<title>Shared clip list</title>
<catdv:pageHeader client="WEB"><link rel="stylesheet" type="text/css" href="${theme}/css/theme.css"></catdv:pageHeader>
</head>
<body>
<main>
<h1 id="name"></h1>
<p id="notes"></p>
<div id="clips"></div>
<p id="error" class="alert"></p>
</main>
<script>
(function() {
	var uid = encodeURIComponent(new URLSearchParams(window.location.search).get('uid') || ''), api = catdv.API_URL + '/7/';
	function add(parent, tag, text) { var element = parent.appendChild(document.createElement(tag)); if (text) element.textContent = text; return element; }
	fetch(api + 'cliplists/' + uid, { credentials: 'same-origin' })
		.then(function(response) { return response.json(); })
		.then(function(reply) {
			if (reply.status != 'OK') throw reply.errorMessage;
			document.title = reply.data.name;
			document.getElementById('name').textContent = reply.data.name;
			document.getElementById('notes').textContent = reply.data.notes || '';
			(reply.data.clips || []).forEach(function(clip) {
				var section = add(document.getElementById('clips'), 'section'), clipUID = encodeURIComponent(clip.sharedLinkUID);
				add(section, 'h2', clip.name);
				var player = add(section, 'video');
				player.className = 'player';
				player.controls = true;
				player.preload = 'none';
				player.width = 480;
				player.poster = api + 'clips/' + clipUID + '/poster';
				player.src = api + 'media/' + clipUID;
				add(section, 'p', clip.notes);
			});
		})
		.catch(function(error) { document.getElementById('error').textContent = String(error); });
})();
</script>
</body>
</html>
