/*
 * Stand-in for a SAML 2.0 identity provider (the sign-in service behind an auth plug-in), for tests
 * and local runs. It serves over plain HTTP:
 *   GET  /metadata   its EntityDescriptor: entity ID, single sign-on URL and RSA signing key (ds:KeyValue)
 *   GET  /sso?SAMLRequest=&RelayState=   the sign-in form for an AuthnRequest (HTTP-Redirect binding:
 *        deflated, base64)
 *   POST /sso (username, password, SAMLRequest, RelayState)   with the right password, a page whose form
 *        posts a SAMLResponse and the RelayState to the request's AssertionConsumerServiceURL (HTTP-POST
 *        binding); otherwise 401 and the form again.
 * The response holds one assertion, signed (enveloped XML signature, RSA-SHA256) with a key pair made
 * at start: NameID is the user name, the attributes are the user's, and it is valid for five minutes.
 * Run: java -cp stubs.jar telvabex.stubs.SamlIdpStandIn PORT user:password[:attribute=value,value...]...
 */
package telvabex.stubs;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class SamlIdpStandIn {

	private static final String SAML = "urn:oasis:names:tc:SAML:2.0:assertion", SAMLP = "urn:oasis:names:tc:SAML:2.0:protocol";

	private final KeyPair keys;
	private final Map<String, String> passwords = new ConcurrentHashMap<>();
	private final Map<String, Map<String, List<String>>> attributes = new ConcurrentHashMap<>();
	private HttpServer server;

	private SamlIdpStandIn() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		keys = generator.generateKeyPair();
	}

	/** Starts the server on the port (0 for any free one), with no users yet. */
	public static SamlIdpStandIn start(int port) throws Exception {
		SamlIdpStandIn idp = new SamlIdpStandIn();
		idp.server = HttpServer.create(new InetSocketAddress(port), 0);
		idp.server.createContext("/", idp::handle);
		idp.server.start();
		return idp;
	}

	/** Adds or replaces a user; attribute values are sent in the assertion's attribute statement. */
	public void addUser(String name, String password, Map<String, List<String>> userAttributes) {
		passwords.put(name, password);
		attributes.put(name, new LinkedHashMap<>(userAttributes));
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The entity ID, which is also the metadata URL. */
	public String getEntityID() {
		return "http://localhost:" + getPort() + "/metadata";
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			if (path.equals("/metadata") && exchange.getRequestMethod().equals("GET")) {
				RSAPublicKey key = (RSAPublicKey)keys.getPublic();
				send(exchange, 200, "application/samlmetadata+xml", "<md:EntityDescriptor xmlns:md=\"urn:oasis:names:tc:SAML:2.0:metadata\""
						+ " xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" entityID=\"" + getEntityID() + "\"><md:IDPSSODescriptor"
						+ " protocolSupportEnumeration=\"" + SAMLP + "\"><md:KeyDescriptor use=\"signing\"><ds:KeyInfo><ds:KeyValue><ds:RSAKeyValue>"
						+ "<ds:Modulus>" + base64(key.getModulus()) + "</ds:Modulus><ds:Exponent>" + base64(key.getPublicExponent())
						+ "</ds:Exponent></ds:RSAKeyValue></ds:KeyValue></ds:KeyInfo></md:KeyDescriptor><md:SingleSignOnService"
						+ " Binding=\"urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect\" Location=\"http://localhost:" + getPort()
						+ "/sso\"/></md:IDPSSODescriptor></md:EntityDescriptor>");
				return;
			}
			if (!path.equals("/sso")) {
				send(exchange, 404, "text/plain", "Not found");
				return;
			}
			Map<String, String> form = form(exchange.getRequestURI().getRawQuery());
			if (exchange.getRequestMethod().equals("POST"))
				form.putAll(form(StandInHttp.readBody(exchange)));
			if (form.get("SAMLRequest") == null) {
				send(exchange, 400, "text/plain", "SAMLRequest missing");
				return;
			}
			// The SAMLRequest is always inflated, as the HTTP-Redirect binding sends it; a request
			// posted under the HTTP-POST binding is only base64 encoded, not deflated, so here it
			// fails to inflate and gets the 400 reply. Any Signature or SigAlg parameter of a
			// redirect is never read.
			Element request = parse(new InflaterInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(form.get("SAMLRequest"))),
					new Inflater(true)).readAllBytes()).getDocumentElement();
			String user = form.get("username");
			boolean posted = exchange.getRequestMethod().equals("POST");
			// IsPassive and ForceAuthn of the AuthnRequest are not read: the sign-in form is shown
			// every time, unlike the SAML protocol, under which a passive request must not bring
			// up a sign-in page.
			if (!posted || user == null || !form.getOrDefault("password", "").equals(passwords.get(user))) {
				send(exchange, posted ? 401 : 200, "text/html", page("Sign in", "/sso", hidden("SAMLRequest", form.get("SAMLRequest"))
						+ hidden("RelayState", form.get("RelayState")) + (posted ? "<p>Wrong user name or password</p>" : "")
						+ "<p>User <input name=\"username\"> Password <input name=\"password\" type=\"password\"></p><button>Sign in</button>"));
				return;
			}
			// Only an AssertionConsumerServiceURL attribute is used, taken as it stands; a request
			// naming its endpoint by AssertionConsumerServiceIndex, or naming none, is not looked
			// up in service provider metadata as a SAML identity provider does.
			String acs = request.getAttribute("AssertionConsumerServiceURL");
			String samlResponse = Base64.getEncoder().encodeToString(response(request, acs, user).getBytes(StandardCharsets.UTF_8));
			send(exchange, 200, "text/html", page("Signed in", acs, hidden("SAMLResponse", samlResponse) + hidden("RelayState", form.get("RelayState"))
					+ "<button>Continue</button>") + "<script>document.forms[0].submit()</script>");
		} catch (Exception e) {
			send(exchange, 400, "text/plain", String.valueOf(e));
		}
	}

	/** A Response with the user's signed assertion, made for the request. */
	private String response(Element request, String acs, String user) throws Exception {
		Instant now = Instant.now();
		StringBuilder attributeStatement = new StringBuilder();
		for (Map.Entry<String, List<String>> attribute : attributes.get(user).entrySet()) {
			attributeStatement.append("<saml:Attribute Name=\"").append(xml(attribute.getKey())).append("\">");
			for (String value : attribute.getValue())
				attributeStatement.append("<saml:AttributeValue>").append(xml(value)).append("</saml:AttributeValue>");
			attributeStatement.append("</saml:Attribute>");
		}
		String assertionID = "_" + UUID.randomUUID(), requestID = xml(request.getAttribute("ID"));
		String issuer = "<saml:Issuer>" + getEntityID() + "</saml:Issuer>";
		// The request's NameIDPolicy is ignored: NameID is always the bare user name with no
		// Format, and only the assertion is signed, not the Response around it.
		Document doc = parse(("<samlp:Response xmlns:samlp=\"" + SAMLP + "\" xmlns:saml=\"" + SAML + "\" ID=\"_" + UUID.randomUUID()
				+ "\" Version=\"2.0\" IssueInstant=\"" + now + "\" Destination=\"" + xml(acs) + "\" InResponseTo=\"" + requestID + "\">" + issuer
				+ "<samlp:Status><samlp:StatusCode Value=\"urn:oasis:names:tc:SAML:2.0:status:Success\"/></samlp:Status>"
				+ "<saml:Assertion ID=\"" + assertionID + "\" Version=\"2.0\" IssueInstant=\"" + now + "\">" + issuer
				+ "<saml:Subject><saml:NameID>" + xml(user) + "</saml:NameID><saml:SubjectConfirmation Method=\"urn:oasis:names:tc:SAML:2.0:cm:bearer\">"
				+ "<saml:SubjectConfirmationData InResponseTo=\"" + requestID + "\" Recipient=\"" + xml(acs) + "\" NotOnOrAfter=\"" + now.plusSeconds(300)
				+ "\"/></saml:SubjectConfirmation></saml:Subject><saml:Conditions NotBefore=\"" + now.minusSeconds(60) + "\" NotOnOrAfter=\""
				+ now.plusSeconds(300) + "\"><saml:AudienceRestriction><saml:Audience>" + xml(issuer(request)) + "</saml:Audience>"
				+ "</saml:AudienceRestriction></saml:Conditions><saml:AuthnStatement AuthnInstant=\"" + now + "\"><saml:AuthnContext>"
				+ "<saml:AuthnContextClassRef>urn:oasis:names:tc:SAML:2.0:ac:classes:Password</saml:AuthnContextClassRef></saml:AuthnContext>"
				+ "</saml:AuthnStatement><saml:AttributeStatement>" + attributeStatement + "</saml:AttributeStatement></saml:Assertion></samlp:Response>")
				.getBytes(StandardCharsets.UTF_8));
		// the signature goes after the assertion's Issuer and covers the assertion
		Element assertion = (Element)doc.getElementsByTagNameNS(SAML, "Assertion").item(0);
		assertion.setIdAttribute("ID", true);
		XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM");
		factory.newXMLSignature(factory.newSignedInfo(factory.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec)null),
				factory.newSignatureMethod("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", null),
				List.of(factory.newReference("#" + assertionID, factory.newDigestMethod(DigestMethod.SHA256, null),
						List.of(factory.newTransform(Transform.ENVELOPED, (TransformParameterSpec)null),
								factory.newTransform(CanonicalizationMethod.EXCLUSIVE, (TransformParameterSpec)null)), null, null))), null)
				.sign(new DOMSignContext(keys.getPrivate(), assertion, assertion.getFirstChild().getNextSibling()));
		StringWriter out = new StringWriter();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
		return out.toString();
	}

	private static String issuer(Element request) {
		return request.getElementsByTagNameNS(SAML, "Issuer").getLength() > 0 ? request.getElementsByTagNameNS(SAML, "Issuer").item(0).getTextContent() : "";
	}

	private static Document parse(byte[] xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
	}

	private static String base64(BigInteger n) {
		byte[] bytes = n.toByteArray();
		int skip = bytes[0] == 0 && bytes.length > 1 ? 1 : 0;
		return Base64.getEncoder().encodeToString(Arrays.copyOfRange(bytes, skip, bytes.length));
	}

	private static Map<String, String> form(String encoded) {
		Map<String, String> form = new LinkedHashMap<>();
		for (String pair : encoded == null || encoded.isEmpty() ? new String[0] : encoded.split("&")) {
			int eq = pair.indexOf('=');
			form.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
					eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return form;
	}

	private static String xml(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String hidden(String name, String value) {
		return value == null ? "" : "<input type=\"hidden\" name=\"" + name + "\" value=\"" + xml(value) + "\">";
	}

	private static String page(String title, String action, String form) {
		return "<!DOCTYPE html><html><head><title>" + title + "</title></head><body><form method=\"post\" action=\"" + xml(action) + "\">" + form
				+ "</form></body></html>";
	}

	private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws Exception {
		SamlIdpStandIn idp = start(Integer.parseInt(args[0]));
		for (int i = 1; i < args.length; i++) {
			String[] parts = args[i].split(":", 3);
			Map<String, List<String>> userAttributes = new LinkedHashMap<>();
			if (parts.length > 2 && parts[2].indexOf('=') > 0)
				userAttributes.put(parts[2].substring(0, parts[2].indexOf('=')), List.of(parts[2].substring(parts[2].indexOf('=') + 1).split(",")));
			idp.addUser(parts[0], parts[1], userAttributes);
		}
		System.out.println("SAML identity provider at " + idp.getEntityID());
	}
}
