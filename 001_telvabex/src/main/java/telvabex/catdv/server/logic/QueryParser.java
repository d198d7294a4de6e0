/*
 * Turns an XML query document into a QueryDefinition by running a SAX parse with this object as
 * the handler. parse resets the working state and hands the linted text to the parser. The
 * callbacks then build the result: each QUERY start creates a definition and a fresh term list,
 * each TERM start adds a term to that list, and each QUERY end copies the terms into the
 * definition and queues it. Only the first completed query is returned. The working state lives in
 * fields, so one instance should run one parse at a time.
 */
package telvabex.catdv.server.logic;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import telvabex.catdv.shared.QueryDefinition;
import telvabex.catdv.shared.QueryTerm;
import telvabex.util.Util;
import telvabex.util.XMLUtils;

public class QueryParser extends DefaultHandler {

	
	/**
	 * Collects every completed QUERY; parse keeps only index 0, so later queries in the same
	 * document are dropped.
	 */
	private List<QueryDefinition> tmpQueries;
	
	/**
	 * Replaced at each QUERY start. On an instance's first parse, a TERM outside any QUERY finds
	 * this still null and throws NullPointerException.
	 */
	private List<QueryTerm> tmpTerms;
	
	private QueryDefinition tmpQuery;
	
	public QueryDefinition parse(String xml) throws Exception {
		
		SAXParserFactory parserFactory = Util.getSaxParserFactory();
		SAXParser parser = parserFactory.newSAXParser();

		InputSource source = new InputSource(new StringReader(XMLUtils.xmlLint(xml)));
		
		tmpQuery = null;
		tmpQueries = new ArrayList<QueryDefinition>();

		parser.parse(source, this);
		
		// Returns null when the document holds no QUERY element.
		return tmpQueries.size() > 0 ? tmpQueries.get(0) : null;
	}

	
	@Override
	public void startElement(String uri, String localName, String tag, Attributes attributes) throws SAXException {
		
		// Tags are matched exactly on the qualified name, so a prefixed or differently cased name
		// is ignored.
		if (tag.equals("QUERY")) {
			tmpQuery = new QueryDefinition(false);
			
			tmpQuery.filterName = attributes.getValue("NAME");
			
			String val;				
			
			val = attributes.getValue("CATALOG");
			// Absent numeric attributes become -1. A non-numeric value makes Integer.parseInt
			// throw NumberFormatException, which ends the whole parse.
			tmpQuery.catalogID = val == null ? -1 : Integer.parseInt(val);
			
			val = attributes.getValue("TOOLBAR");
			tmpQuery.showInToolbar = Util.equals(val, "true");

			val = attributes.getValue("LOCAL");
			tmpQuery.applyLocal = Util.equals(val, "true");

			val = attributes.getValue("REMOTE");
			tmpQuery.applyRemote = Util.equals(val, "true");

			val = attributes.getValue("ALLTHUMBNAILS");
			tmpQuery.fetchAllThumbnails = Util.equals(val, "true");

			val = attributes.getValue("FETCHRELATED");
			tmpQuery.fetchRelated = Util.equals(val, "true");

			val = attributes.getValue("SAMETAPE");
			tmpQuery.sameTape = Util.equals(val, "true");

			val = attributes.getValue("SAMECATALOG");
			tmpQuery.sameCatalog = Util.equals(val, "true");

			val = attributes.getValue("SAMEDATE");
			tmpQuery.similarDate = val == null ? -1 : Integer.parseInt(val);

			val = attributes.getValue("SAMETC");
			tmpQuery.similarTimecode = val == null ? -1 : Integer.parseInt(val);
			
			tmpTerms = new ArrayList<QueryTerm>();
			
			// MAXROWS is assigned only when present; otherwise the QueryDefinition keeps whatever
			// its constructor set.
			val = attributes.getValue("MAXROWS");
			if (val != null) {
				tmpQuery.maxRowsToFetch = Integer.parseInt(val);
			}
			
		} else if (tag.equals("TERM")) {
			QueryTerm term = new QueryTerm();

			String val;
			
			val = attributes.getValue("ATTR");
			term.attributeID = val == null ? -1 : Integer.parseInt(val);
			
			val = attributes.getValue("FIELDDEFID");
			term.fieldDefinitionID = val == null ? -1 : Integer.parseInt(val);

			term.localID = attributes.getValue("ID");

			val = attributes.getValue("OP");
			term.op = val == null ? -1 : Integer.parseInt(val);
			
			term.params = attributes.getValue("PARAMS");

			val = attributes.getValue("OR");
			term.logicalOR = Util.equals(val, "true");

			val = attributes.getValue("NOT");
			term.logicalNOT = Util.equals(val, "true");

			val = attributes.getValue("CASE");
			term.ignoreCase = Util.equals(val, "true");
			
			tmpTerms.add(term);
		}
	}

	@Override
	public void endElement(String uri, String localName, String tag) throws SAXException {
		if (tag.equals("QUERY")) {
			// Terms are copied into an array sized to the list, in document order.
			tmpQuery.terms = new QueryTerm[tmpTerms.size()];
			tmpTerms.toArray(tmpQuery.terms);
			tmpQueries.add(tmpQuery);
			tmpQuery = null;
		}			
	}
}
