/*
 * Logs users in through SAML 2.0 against an identity provider named by system properties. init
 * must run first: it fetches the provider's metadata and keeps the entity ID, sign-on URL and RSA
 * signing key that the other steps need. getAuthenticationURL then builds the redirect that sends
 * the browser to the provider with a compressed AuthnRequest. validateAssertion checks the signed
 * response that comes back and turns it into a map of the subject and attributes.
 */
package telvabex.catdv.server.restapi;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse.BodyHandlers;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import telvabex.catdv.plugin.AuthPlugin;
import telvabex.catdv.plugin.Command;
import telvabex.catdv.plugin.ServerContext;

/**
 * The smallest auth plug-in: a SAML service provider for the identity provider at saml.idpURL,
 * whose metadata (entity ID, sign-on URL, signing key) it reads at init. It asks for assertions
 * at saml.acsURL, which is also its entity ID. It has no activation code.
 */
public class StandInAuthPlugin implements AuthPlugin {
	/**
	 * Set only at the end of init, so it holds an instance whose metadata was read in full. It is
	 * volatile so that other threads see it once set.
	 */
	static volatile StandInAuthPlugin loaded;
	/**
	 * Namespace of the SAML assertion elements, used for every lookup inside an assertion.
	 */
	static final String SAML = "urn:oasis:names:tc:SAML:2.0:assertion";
	private String idpEntityID, ssoURL;
	private PublicKey idpKey;

	public String getPluginName() { return "SAML stand-in"; }
	public String getPluginVersion() { return "1.0"; }
	public String getVendorName() { return "Tests"; }
	public String getVendorDetails() { return null; }
	public String getActivationCode() { return null; }
	public Command[] getCommands() { return new Command[0]; }
	public void shutdown() { }
	public String getAuthProviderName() { return "Stand-in IdP"; }
	public String getLoginButtonText() { return "Sign in with the stand-in"; }
	/** The stand-in has no single logout. */
	public String getLogoutURL() { return null; }

	/**
	 * The metadata is fetched from saml.idpURL plus /metadata. A failed request or parse throws,
	 * and loaded stays unset.
	 */
	public void init(ServerContext context) throws Exception {
		Document metadata = parse(HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(System.getProperty("saml.idpURL") + "/metadata")).build(),
				BodyHandlers.ofByteArray()).body());
		idpEntityID = metadata.getDocumentElement().getAttribute("entityID");
		// The first SingleSignOnService element, in any namespace, gives the URL that requests are
		// sent to.
		ssoURL = ((Element)metadata.getElementsByTagNameNS("*", "SingleSignOnService").item(0)).getAttribute("Location");
		// The public key is rebuilt from the Modulus and Exponent elements in the XML-signature
		// namespace.
		idpKey = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(number(metadata, "Modulus"), number(metadata, "Exponent")));
		loaded = this;
	}

	public String getAuthenticationURL(String relayState) throws Exception {
		// The assertion consumer URL also serves as the Issuer, and validateAssertion later
		// expects it as the Audience.
		String acs = System.getProperty("saml.acsURL");
		// The request ID gets a leading underscore because a UUID may begin with a digit and XML
		// IDs may not.
		String request = "<samlp:AuthnRequest xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" xmlns:saml=\"" + SAML + "\" ID=\"_" + UUID.randomUUID()
				+ "\" Version=\"2.0\" IssueInstant=\"" + Instant.now() + "\" Destination=\"" + ssoURL + "\" AssertionConsumerServiceURL=\"" + acs
				+ "\"><saml:Issuer>" + acs + "</saml:Issuer></samlp:AuthnRequest>";
		ByteArrayOutputStream deflated = new ByteArrayOutputStream();
		// nowrap true gives raw DEFLATE with no zlib header or checksum, as the SAML redirect
		// binding expects. Closing the stream in the try finishes the output before the bytes are
		// read.
		try (DeflaterOutputStream out = new DeflaterOutputStream(deflated, new Deflater(Deflater.DEFAULT_COMPRESSION, true))) {
			out.write(request.getBytes(UTF_8));
		}
		// The compressed bytes are Base64-encoded, then URL-encoded because Base64 uses +, / and
		// =. RelayState is appended only when it is given.
		return ssoURL + "?SAMLRequest=" + URLEncoder.encode(Base64.getEncoder().encodeToString(deflated.toByteArray()), UTF_8)
				+ (relayState != null ? "&RelayState=" + URLEncoder.encode(relayState, UTF_8) : "");
	}

	/** The subject and attributes of an assertion signed with the identity provider's key, issued by it for us, and not expired. */
	public Map<String, Object> validateAssertion(String xml) throws Exception {
		// Exactly one assertion is accepted; zero or several throw.
		NodeList assertions = parse(xml.getBytes(UTF_8)).getElementsByTagNameNS(SAML, "Assertion");
		if (assertions.getLength() != 1) throw new Exception("Expected one assertion");
		Element assertion = (Element)assertions.item(0);
		// Marks ID as an ID attribute so that the signature's #ID reference resolves to this
		// element during validation.
		assertion.setIdAttribute("ID", true);
		NodeList signatures = assertion.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
		// The assertion must contain exactly one signature of its own.
		if (signatures.getLength() != 1) throw new Exception("The assertion is not signed");
		DOMValidateContext validation = new DOMValidateContext(idpKey, signatures.item(0));
		XMLSignature signature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(validation);
		// As well as a valid signature with the provider's key, the first reference must point at
		// this assertion's own ID, so a signature over some other element is rejected.
		if (!signature.validate(validation) || !("#" + assertion.getAttribute("ID")).equals(((Reference)signature.getSignedInfo().getReferences().get(0)).getURI()))
			throw new Exception("Bad signature");
		// Issuer must be the provider's entity ID, Audience must be saml.acsURL, and the current
		// time must be before NotOnOrAfter of the first Conditions element. A missing Issuer,
		// Audience or Conditions element makes the lookup throw instead.
		if (!idpEntityID.equals(first(assertion, "Issuer")) || !System.getProperty("saml.acsURL").equals(first(assertion, "Audience"))
				|| Instant.now().isAfter(Instant.parse(((Element)assertion.getElementsByTagNameNS(SAML, "Conditions").item(0)).getAttribute("NotOnOrAfter"))))
			throw new Exception("The assertion is not for us, or has expired");
		Map<String, Object> result = new HashMap<>();
		// The subject's NameID becomes userIdentifier.
		result.put("userIdentifier", first(assertion, "NameID"));
		NodeList attributes = assertion.getElementsByTagNameNS(SAML, "Attribute");
		for (int i = 0; i < attributes.getLength(); i++) {
			NodeList values = ((Element)attributes.item(i)).getElementsByTagNameNS(SAML, "AttributeValue");
			List<String> list = new ArrayList<>();
			for (int j = 0; j < values.getLength(); j++)
				list.add(values.item(j).getTextContent());
			// A single value is stored as a String, while no values or several are stored as a
			// List. For example, an attribute with two AttributeValue elements maps to a List of
			// two strings. If an attribute name repeats, the last one wins.
			result.put(((Element)attributes.item(i)).getAttribute("Name"), list.size() == 1 ? list.get(0) : list);
		}
		return result;
	}

	/**
	 * Returns the text of the first descendant with that name in the SAML namespace, and throws
	 * NullPointerException when there is none.
	 */
	private static String first(Element e, String name) {
		return e.getElementsByTagNameNS(SAML, name).item(0).getTextContent();
	}

	private static BigInteger number(Document d, String name) {
		// Reads the decoded Base64 bytes as an unsigned big-endian number, so a leading high bit
		// does not make the modulus negative.
		return new BigInteger(1, Base64.getDecoder().decode(d.getElementsByTagNameNS(XMLSignature.XMLNS, name).item(0).getTextContent()));
	}

	private static Document parse(byte[] xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Namespace awareness is needed for every getElementsByTagNameNS lookup. Documents with a
		// DOCTYPE are refused, so no entity declarations are processed.
		factory.setNamespaceAware(true);
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
	}
}
