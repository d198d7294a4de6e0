/*
 * Loads a stored custom page definition by name and parses its XML into the page title, script and
 * stylesheet imports, data models and a layout tree. `load` fetches the XML from settings of type
 * 12 and hands it to the private constructor, which reads the `<page>` root and then the first
 * `<import>`, `<models>` and `<layout>` elements. The inner classes are non-static so they can use
 * the outer `readAttributes`, and `PageItem` can call `addFieldDefinition`. As a result,
 * `fieldDefinitions` is filled during construction, for every `<field id>` found while the layout
 * tree is built. `Model` and `PageItem` render themselves through `JSONSerializable`.
 */
package telvabex.catdv.web.custom;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import telvabex.catdv.server.data.DataContext;
import telvabex.catdv.server.data.ObjectClassData;
import telvabex.catdv.server.data.SettingsData;
import telvabex.catdv.server.model.Attributes;
import telvabex.catdv.server.model.ClipAttribute;
import telvabex.catdv.server.model.ClipFieldAttribute;
import telvabex.catdv.server.restapi.dto.metadata.FieldDefinition;
import telvabex.catdv.server.restapi.logic.FieldTypes;
import telvabex.catdv.shared.SFieldDefinition;
import telvabex.common.rest.NotFoundException;
import telvabex.common.rest.serialization.JSONObject;
import telvabex.common.rest.serialization.JSONSerializable;
import telvabex.util.StringUtils;

public class PageDefinition {

	/**
	 * Kept so that `addFieldDefinition`, called from `PageItem` while the layout is parsed, can
	 * look up attributes and class identifiers.
	 */
	private DataContext context;

	private String pageTitle;
	/**
	 * `scriptImports` and `stylesheets` stay null when the XML has no `<import>` element; `models`
	 * likewise stays null without `<models>`.
	 */
	private List<ScriptImport> scriptImports;
	private List<Stylesheet> stylesheets;
	private List<Model> models;
	/**
	 * Keyed by the layout field's `id` attribute; a field id that appears twice in the layout is
	 * stored once, the later entry replacing the earlier.
	 */
	private Map<String, FieldDefinition> fieldDefinitions = new HashMap<>();
	private PageItem pageLayout = null;

	public static PageDefinition load(DataContext context, String pageName) throws Exception {
		// custom page definitions are stored as settings of type 12
		String pageDefinition = SettingsData.getSettingsByTypeAndName(context, (short) 12, pageName);

		// A missing setting becomes a `NotFoundException` that names the page in quotes, rather
		// than a null return.
		if (pageDefinition != null)
			return new PageDefinition(context, pageDefinition);
		else
			throw new NotFoundException("Custom page: " + "'" + pageName + "'");
	}

	private PageDefinition(DataContext context, String xmlPageDefinition) throws Exception {
		this.context = context;
		// The factory is set not to load external general or parameter entities or an external
		// DTD, and not to expand entity references, so parsing reads only the given string.
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		dbFactory.setExpandEntityReferences(false);
		DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
		Document doc = dBuilder.parse(new InputSource(new StringReader(xmlPageDefinition)));
		// Normalising merges adjacent text nodes, so the child-node loops and the `html`
		// serialisation see one text node per run of text.
		doc.getDocumentElement().normalize();

		Node pageNode = doc.getDocumentElement();

		if (!pageNode.getNodeName().equals("page"))
			throw new RuntimeException("PageDefinition - Expected <page> tag");

		Map<String, String> attributes = readAttributes(pageNode);

		// Null when the root has no `title` attribute.
		pageTitle = attributes.get("title");

		// Script and stylesheet imports
		NodeList importParentNodes = doc.getElementsByTagName("import");

		// `getElementsByTagName` searches the whole document in order, so the first `<import>`
		// anywhere is used, even if nested elsewhere; any later ones are ignored.
		if (importParentNodes.getLength() > 0) {
			NodeList importNodes = getFirstElementNode(importParentNodes).getChildNodes();

			scriptImports = new ArrayList<>();
			stylesheets = new ArrayList<>();

			for (int i = 0; i < importNodes.getLength(); ++i) {

				Node importNode = importNodes.item(i);

				// Whitespace text nodes between tags are skipped by the element check, and element
				// names other than `script` and `stylesheet` are ignored.
				if (importNode.getNodeType() == Node.ELEMENT_NODE) {
					if (importNode.getNodeName().equals("script")) {
						scriptImports.add(new ScriptImport(importNode));
					} else if (importNode.getNodeName().equals("stylesheet")) {
						stylesheets.add(new Stylesheet(importNode));
					}
				}
			}
		}

		// Models
		NodeList modelsNodes = doc.getElementsByTagName("models");

		if (modelsNodes.getLength() > 0) {
			NodeList modelNodes = getFirstElementNode(modelsNodes).getChildNodes();

			models = new ArrayList<>();

			for (int i = 0; i < modelNodes.getLength(); ++i) {

				Node modelNode = modelNodes.item(i);

				// Only element children named `model` become models; other children of `<models>`
				// are dropped.
				if (modelNode.getNodeType() == Node.ELEMENT_NODE && modelNode.getNodeName().equals("model")) {
					models.add(new Model(modelNode));
				}
			}
		}

		// Layout
		NodeList layoutNodes = doc.getElementsByTagName("layout");

		if (layoutNodes.getLength() > 0) {
			pageLayout = new PageItem(getFirstElementNode(layoutNodes));
		}

		// A layout is mandatory: without one, construction fails even if every other section
		// parsed.
		if (pageLayout == null)
			throw new RuntimeException("PageDefinition - Expected <layout> tag");
	}

	public String getTitle() {
		return pageTitle;
	}

	public List<ScriptImport> getScriptImports() {
		return scriptImports;
	}

	public List<Stylesheet> getStylesheets() {
		return stylesheets;
	}

	public List<Model> getModels() {
		return models;
	}

	public Map<String, FieldDefinition> getFielDefinitions() {
		return fieldDefinitions;
	}

	public boolean isFullPageLayout() {
		// True only when the layout element's `fullPage` attribute is exactly the string `"true"`;
		// any other value or a missing attribute gives false.
		return pageLayout != null && "true".equals(pageLayout.properties.get("fullPage"));
	}

	public PageItem getLayout() {
		return pageLayout;
	}

	/**
	 * Precondition: `nodes` is non-empty, which every caller checks first. Returns the first
	 * element in the list; if none of the items is an element, the last item is returned instead.
	 */
	private Node getFirstElementNode(NodeList nodes) {
		Node node = null;
		int i = 0;

		do {
			node = nodes.item(i++);
		} while (node.getNodeType() != Node.ELEMENT_NODE && i < nodes.getLength());

		return node;
	}

	/**
	 * Copies all attributes of `node` into a new name-to-value map; non-element nodes, whose
	 * attributes are null, yield an empty map.
	 */
	private Map<String, String> readAttributes(Node node) {
		Map<String, String> attributes = new HashMap<>();
		NamedNodeMap attrs = node.getAttributes();

		if (attrs != null) {
			for (int i = 0; i < attrs.getLength(); ++i) {
				Node attr = attrs.item(i);

				attributes.put(attr.getNodeName(), attr.getNodeValue());
			}
		}
		return attributes;
	}

	/**
	 * Only attributes that are `ClipFieldAttribute` produce an entry; any other attribute kind, or
	 * no match (where `instanceof` is false on null), is silently ignored. The stored
	 * `FieldDefinition` carries the member-of and value class identifiers resolved from their
	 * class IDs, plus the JSON form of the field type.
	 */
	private void addFieldDefinition(String fieldID) {
		ClipAttribute attribute = Attributes.getClipAttributeByName(context, fieldID);

		if (attribute instanceof ClipFieldAttribute) {
			SFieldDefinition sFieldDefinition = ((ClipFieldAttribute) attribute).getFieldDefinition();
			String memberOf = ObjectClassData.getClassIdentifierFromClassID(context, sFieldDefinition.memberOfClassID);
			String fieldType = FieldTypes.getJsonFieldType(sFieldDefinition.fieldType);
			String valueClass = ObjectClassData.getClassIdentifierFromClassID(context, sFieldDefinition.valueClassID);

			fieldDefinitions.put(fieldID, new FieldDefinition(sFieldDefinition, memberOf, fieldType, valueClass));
		}
	}

	public class ScriptImport {

		public String path;
		public String name;

		public ScriptImport(Node node) {
			Map<String, String> attributes = readAttributes(node);

			path = attributes.get("path");
			name = attributes.get("name");
		}
	}

	public class Stylesheet {

		public String name;

		public Stylesheet(Node node) {
			Map<String, String> attributes = readAttributes(node);

			name = attributes.get("name");
		}
	}

	public class Model implements JSONSerializable {

		private Map<String, Object> properties;

		/**
		 * Attribute values are typed: `"true"` or `"false"` become `Boolean`, values accepted by
		 * `StringUtils.isNumber` become `Integer`, and the rest stay strings. For example,
		 * `pageSize="25"` gives 25 and `live="true"` gives true.
		 */
		public Model(Node node) {
			Map<String, String> attributes = readAttributes(node);

			properties = new HashMap<>();

			for (Entry<String, String> entry : attributes.entrySet()) {
				String name = entry.getKey();
				String value = entry.getValue();

				if (value.equals("true") || value.equals("false"))
					properties.put(name, Boolean.parseBoolean(value));
				else if (StringUtils.isNumber(value))
					properties.put(name, Integer.parseInt(value));
				else
					properties.put(name, value);
			}
		}

		@Override
		public Object serializeToJSON() {
			return properties;
		}
	}

	/**
	 * One node of the layout tree: the element name is `type`, its attributes are `properties`,
	 * and its element children become nested `PageItem`s, built recursively.
	 */
	private class PageItem implements JSONSerializable {

		protected String type;
		protected Map<String, String> properties;
		protected List<PageItem> children = null;

		public PageItem(Node node) {
			type = node.getNodeName();
			properties = readAttributes(node);

			// A `field` item registers its `id` in the outer `fieldDefinitions` map, so the map is
			// complete once the layout constructor returns.
			if (type != null && type.equals("field")) {
				String fieldID = properties.get("id");

				if (fieldID != null)
					addFieldDefinition(fieldID);
			}

			// An `html` item keeps its content as markup, not as children. Each child node is
			// serialised without an XML declaration or indentation, and CR, LF and tab characters
			// are then removed. If serialisation fails, the exception text is stored as the `html`
			// property instead.
			if (type != null && type.equals("html")) {
				try {
					TransformerFactory transformerFactory = TransformerFactory.newInstance();
					Transformer transformer = transformerFactory.newTransformer();

					transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
					transformer.setOutputProperty(OutputKeys.INDENT, "no");

					StringWriter writer = new StringWriter();
					NodeList htmlNodes = node.getChildNodes();
					for (int i = 0; i < htmlNodes.getLength(); ++i)
						transformer.transform(new DOMSource(htmlNodes.item(i)), new StreamResult(writer));
					String html = writer.toString().replaceAll("\n|\r|\t", "");

					properties.put("html", html);

				} catch (Exception ex) {
					properties.put("html", ex.toString());
				}

			} else {
				NodeList childNodes = node.getChildNodes();

				// The list is created whenever any child node exists, so an item with only text
				// content gets an empty `children` list, not null.
				if (childNodes != null && childNodes.getLength() > 0) {
					children = new ArrayList<>();

					for (int i = 0; i < childNodes.getLength(); ++i) {
						Node childNode = childNodes.item(i);

						if (childNode.getNodeType() == Node.ELEMENT_NODE)
							children.add(new PageItem(childNode));
					}
				}
			}
		}

		@Override
		public Object serializeToJSON() {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("type", type);
			// Properties are added after `type`, so an attribute named `type` would replace the
			// element name in the JSON.
			jsonObject.putAll(properties);

			if (children != null)
				jsonObject.put("children", children);

			return jsonObject;
		}
	}
}
