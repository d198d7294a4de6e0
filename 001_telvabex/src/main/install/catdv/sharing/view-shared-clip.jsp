<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="catdv" uri="/WEB-INF/catdv.tld" %>
<%-- The anonymous view of a shared clip: view-shared-clip.jsp?uid=<shared link uid>. The browser reads the clip
	through the REST API, which checks the link and gives this session the link's identity. --%>
<!DOCTYPE html>
<html lang="en">
<head>
<meta charset="utf-8">
<title>Shared clip</title>
<catdv:pageHeader client="WEB"><link rel="stylesheet" type="text/css" href="${theme}/css/theme.css"></catdv:pageHeader>
</head>
<body>
<main>
<h1 id="name"></h1>
<video id="player" class="player" controls width="640"></video>
<catdv:if isTrue="canDownloadSharedLinkMedia"><p><a id="download" class="btn-primary">Download</a></p></catdv:if>
<p id="notes"></p>
<p id="error" class="alert"></p>
</main>
<script>
(function() {
	var uid = encodeURIComponent(new URLSearchParams(window.location.search).get('uid') || ''), api = catdv.API_URL + '/7/';
	fetch(api + 'clips/' + uid, { credentials: 'same-origin' })
		.then(function(response) { return response.json(); })
		.then(function(reply) {
			if (reply.status != 'OK') throw reply.errorMessage;
			document.title = reply.data.name;
			document.getElementById('name').textContent = reply.data.name;
			document.getElementById('notes').textContent = reply.data.notes || '';
			var player = document.getElementById('player'), download = document.getElementById('download');
			player.poster = api + 'clips/' + uid + '/poster';
			player.src = api + 'media/' + uid;
			if (download) download.href = api + 'media/' + uid + '?download=true';
		})
		.catch(function(error) { document.getElementById('error').textContent = String(error); });
})();
</script>
</body>
</html>
