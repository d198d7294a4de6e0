/*
 * Drives shared links, chat channels, boxes and messages, and notifications through RestFixture's
 * HTTP Client as the system user. Fresh Clients without a login check what a link's uid grants on
 * its own. The notification test opens two websockets through socket; both carry the logged-in
 * Client's session cookie. Each socket queues every complete text message it receives, and the
 * test polls those queues with timeouts to see which socket got which message.
 */
package telvabex.catdv.server.restapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static telvabex.catdv.server.restapi.RestFixture.*;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import telvabex.common.rest.serialization.JSONArray;
import telvabex.common.rest.serialization.JSONDeserializer;
import telvabex.common.rest.serialization.JSONObject;

/** W15 shared links, W16 chat, W20 notifications and the notification websocket. */
class SharingChatTest {

	@Test
	void w15SharedLinks() throws Exception {
		Client c = new Client(systemUser());
		// The catalog and clip come from CatalogClipTest's helpers, and the extra JSON gives the
		// clip the notes that the anonymous fetch later reads.
		int cat = CatalogClipTest.catalog(c, "W15");
		int clip = id(CatalogClipTest.clip(c, cat, "Shared", ",\"notes\":\"for you\"").get("ID"));
		JSONObject link = obj(c.post("sharedlinks", "{\"clipID\":" + clip + ",\"mediaType\":\"proxy\",\"validityPeriod\":\"1 week\"}"));
		String uid = (String)link.get("uid");
		int linkID = id(link.get("ID"));
		// A one-week validity must put the expiry more than six days (6 × 86400000 ms) past the
		// current time.
		assertTrue(((Number)link.get("expiryDate")).longValue() > System.currentTimeMillis() + 6 * 86400000L);
		assertEquals(clip, id(obj(c.get("sharedlinks/" + linkID)).get("clipID")));
		// The refreshed listing must hold the new uid exactly once.
		assertEquals(1, arr(obj(c.get("sharedlinks?refresh=true")).get("items")).stream().filter(l -> uid.equals(obj(l).get("uid"))).count());
		// The PUT sends only mediaType, and the next read shows the change.
		c.put("sharedlinks/" + linkID, "{\"mediaType\":\"orig\"}");
		assertEquals("orig", obj(c.get("sharedlinks/" + linkID)).get("mediaType"));

		// whoever holds the link sees the clip without logging in
		Client anonymous = new Client();
		// The uid stands in for a numeric ID on sharedlinks, clips and thumbnails.
		JSONObject info = obj(anonymous.get("sharedlinks/" + uid));
		assertEquals(clip, id(info.get("clipID")));
		JSONObject shared = obj(new Client().get("clips/" + uid));
		assertEquals("for you", shared.get("notes"));
		// A clip fetched through a link reports which link it came through.
		assertEquals(uid, shared.get("sharedLinkUID"));
		assertEquals(200, new Client().send("GET", "thumbnails/" + uid, null).statusCode());

		c.delete("sharedlinks/" + linkID);
		// Once the link is deleted, its uid no longer resolves.
		assertEquals(404, new Client().send("GET", "sharedlinks/" + uid, null).statusCode());
	}

	@Test
	void w16Chat() throws Exception {
		Client c = new Client(systemUser());
		JSONObject channel = obj(c.post("chat/channels", "{\"name\":\"w16\",\"message\":\"Channel for W16\"}"));
		int channelID = id(channel.get("ID"));
		// The PUT changes the channel's message, which is then read back.
		c.put("chat/channels/" + channelID, "{\"message\":\"Renamed topic\"}");
		assertEquals("Renamed topic", obj(c.get("chat/channels/" + channelID)).get("message"));

		// Posting to a channel by name leaves a box for that channel, which is found by its
		// chatChannelID.
		c.post("chat", "{\"toChannel\":\"w16\",\"message\":\"hello\"}");
		// Integer.valueOf(channelID).equals(...) returns false when a box has no chatChannelID,
		// instead of unboxing a null.
		JSONObject box = obj(arr(c.get("chat/boxes")).stream().filter(b -> Integer.valueOf(channelID).equals(obj(b).getInteger("chatChannelID"))).findFirst().get());
		int boxID = id(box.get("ID"));
		c.post("chat/boxes/" + boxID + "/messages", "{\"message\":\"second\"}");
		JSONArray messages = arr(obj(c.get("chat/boxes/" + boxID + "/messages")).get("items"));
		// The box holds the first message, sent to the channel, and the second, posted to the box
		// directly.
		assertEquals(2, messages.size());
		int messageID = id(messages.stream().map(RestFixture::obj).filter(m -> "second".equals(m.get("message"))).findFirst().get().get("ID"));
		// The filter HELLO matches "hello", so message filtering ignores case.
		assertEquals(1, arr(obj(c.get("chat/boxes/" + boxID + "/messages?filter=HELLO")).get("items")).size());

		// The edit goes through the box's path, and the read uses the message's own path.
		c.put("chat/boxes/" + boxID + "/messages/" + messageID, "{\"message\":\"edited\"}");
		assertEquals("edited", obj(c.get("chat/messages/" + messageID)).get("message"));

		c.delete("chat/boxes/" + boxID);
		// After the box is deleted it answers 404, and then the channel is removed as well.
		assertEquals(404, c.send("GET", "chat/boxes/" + boxID, null).statusCode());
		c.delete("chat/channels/" + channelID);
	}

	@Test
	void w20NotificationsAndWebsocket() throws Exception {
		Client c = new Client(systemUser());
		// received collects what the subscribed socket gets, and replies collects the answers to
		// the sender socket.
		BlockingQueue<String> received = new LinkedBlockingQueue<String>(), replies = new LinkedBlockingQueue<String>();
		// the sockets join the HTTP session that has logged in to the REST API
		WebSocket ws = socket(c, received), sender = socket(c, replies);
		// The first message a socket sends sets its filters, and the server answers it with an OK
		// status.
		ws.sendText("{\"filters\":[{\"type\":\"w20.test\"}]}", true).get(10, TimeUnit.SECONDS);
		assertEquals("OK", ((JSONObject)JSONDeserializer.deserialise(received.poll(10, TimeUnit.SECONDS))).get("status"));
		// The listing includes both open sockets, so at least two endpoints appear.
		assertTrue(arr(obj(c.get("notifications")).get("endpoints")).size() >= 2);

		assertTrue(id(c.post("notifications", "{\"type\":\"w20.test\",\"text\":\"hi\"}")) >= 1);
		JSONObject note = (JSONObject)JSONDeserializer.deserialise(received.poll(10, TimeUnit.SECONDS));
		assertEquals("hi", note.get("text"));
		// the reply counts the endpoints; only those whose filters match are sent the notification
		c.post("notifications", "{\"type\":\"other\"}");
		// After a one-second wait nothing has arrived, because the type "other" does not match the
		// socket's filter.
		assertEquals(null, received.poll(1, TimeUnit.SECONDS));

		// a socket forwards a notification to the matching sockets; other payloads are errors
		sender.sendText("{\"hello\":1}", true).get(10, TimeUnit.SECONDS);
		JSONObject reply = (JSONObject)JSONDeserializer.deserialise(replies.poll(10, TimeUnit.SECONDS));
		assertEquals("catdv.notifications.reply", reply.get("type"));
		assertEquals("No recognised payload", reply.get("message"));
		// The upper-case type still matches the filter w20.test. The sender gets OK, and the
		// subscribed socket gets the notification with a numeric time added.
		sender.sendText("{\"notification\":{\"type\":\"W20.TEST\",\"text\":\"hello\"}}", true).get(10, TimeUnit.SECONDS);
		assertEquals("OK", ((JSONObject)JSONDeserializer.deserialise(replies.poll(10, TimeUnit.SECONDS))).get("status"));
		JSONObject forwarded = (JSONObject)JSONDeserializer.deserialise(received.poll(10, TimeUnit.SECONDS));
		assertEquals("hello", forwarded.get("text"));
		assertTrue(forwarded.get("time") instanceof Number);
		ws.sendClose(WebSocket.NORMAL_CLOSURE, "").get(10, TimeUnit.SECONDS);
		sender.sendClose(WebSocket.NORMAL_CLOSURE, "").get(10, TimeUnit.SECONDS);
	}

	/** A socket on /notifications in the client's HTTP session; its messages go to the queue. */
	static WebSocket socket(Client c, BlockingQueue<String> received) throws Exception {
		// The Cookie header puts the socket in the Client's HTTP session, and url builds the ws:
		// address of the fixture's server.
		return HttpClient.newHttpClient().newWebSocketBuilder().header("Cookie", c.sessionCookie).buildAsync(URI.create(url("ws", "/notifications")), new WebSocket.Listener() {
			// Each listener has its own buffer, because a text message may arrive in several
			// fragments.
			StringBuilder text = new StringBuilder();
			@Override
			public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
				text.append(data);
				// Only the last fragment completes a message, which is then queued, and the buffer
				// is cleared for the next one.
				if (last) { received.add(text.toString()); text.setLength(0); }
				// The socket delivers no further message until more are requested, so each call
				// asks for one more.
				webSocket.request(1);
				// Returning null lets the data be reused at once; the buffer has already copied
				// it.
				return null;
			}
		}).get(10, TimeUnit.SECONDS);
	}
}
