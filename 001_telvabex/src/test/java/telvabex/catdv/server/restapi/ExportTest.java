/*
 * Creates a catalog with three clips and exports them through the clips endpoint: as FCP7 XML
 * selected by catalog ID, and as FCPX XML selected by a query for one clip. It checks the content
 * type, the XML root element and which clips appear. A request with neither catalogID nor query
 * gets an ERROR reply.
 */
package telvabex.catdv.server.restapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static telvabex.catdv.server.restapi.RestFixture.*;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/** W23 clips exported as FCP7 XML and FCPX XML. */
class ExportTest {

	@Test
	void w23ExportClipsAsFcpXml() throws Exception {
		Client c = new Client(systemUser());
		int cat = CatalogClipTest.catalog(c, "W23");
		CatalogClipTest.clip(c, cat, "Interview", ",\"in\":0,\"out\":250,\"timebase\":25,\"media\":{\"filePath\":\"/media/interview.mov\",\"start\":0,\"end\":250,\"videoFormat\":\"H.264 (1920x1080 25fps)\"}");
		CatalogClipTest.clip(c, cat, "Broll", ",\"in\":0,\"out\":100,\"timebase\":25,\"media\":{\"filePath\":\"/media/broll.mov\",\"start\":0,\"end\":100}");
		// no second marks: the selection runs from the clip's in to its out, from its start at 00:00:10:00
		CatalogClipTest.clip(c, cat, "Late", ",\"in\":250,\"out\":1500,\"timebase\":25");

		HttpResponse<byte[]> fcp7 = c.send("GET", "clips?fmt=fcp7&catalogID=" + cat, null);
		String xml = new String(fcp7.body(), "UTF-8");
		assertTrue(fcp7.headers().firstValue("Content-Type").get().startsWith("text/xml"));
		assertTrue(xml.contains("<xmeml"), xml);
		assertTrue(xml.contains("Interview") && xml.contains("Broll"), xml);
		assertTrue(xml.contains("interview.mov"), xml);
		assertTrue(xml.contains("<in>0</in>\n  <out>1250</out>"), xml);

		HttpResponse<byte[]> fcpx = c.send("GET", "clips?fmt=fcpx&query=((catalog.ID)eq(" + cat + "))and((clip.name)eq(Broll))&download=true", null);
		String x = new String(fcpx.body(), "UTF-8");
		// download=true makes the reply application/octet-stream instead of XML.
		assertTrue(fcpx.headers().firstValue("Content-Type").get().startsWith("application/octet-stream"));
		assertTrue(x.contains("<fcpxml"), x);
		assertTrue(x.contains("Broll") && !x.contains("Interview"), x);
		assertEquals("ERROR", c.call("GET", "clips?fmt=fcp7", null).get("status"));
	}
}
