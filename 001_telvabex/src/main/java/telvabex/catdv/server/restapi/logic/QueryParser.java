/*
 * Turns a bracketed query string such as ((a)eq(1))and((b)eq(2)) into a ParseTreeNode tree, then
 * into a QueryTerm tree inside a QueryDefinition. Each static parse builds a one-shot parser. Its
 * cursor fields are advanced by next() and consumed by the recursive parse and the read helpers.
 * generateQueryTerm then maps AND/OR to operator codes 4097/4098 and maps leaf comparisons to
 * columns and operations. The fetchRelated text is read by small name(value) helpers, and appended
 * terms are folded in by convertToExpressionTree.
 */
package telvabex.catdv.server.restapi.logic;

import telvabex.catdv.server.data.DataContext;
import telvabex.catdv.shared.QueryDefinition;
import telvabex.catdv.shared.QueryTerm;
import telvabex.common.rest.NotFoundException;

/**
 * Class used to generate expression tree from query string
 */
public class QueryParser {
	private DataContext context;
	
	/**
	 * Cursor state: pos starts at -1 so the constructor's first next() loads index 0, and c keeps
	 * its last character once eol is set.
	 */
	private String queryText;
	private int pos;
	private char c;
	private boolean eol;

	/**
	 * A node is either an expression with lhs, op and rhs set, or an operand with only value set,
	 * told apart by type. A comparison is an expression whose lhs names a field and whose rhs
	 * holds the value.
	 */
	public class ParseTreeNode {
		public static final int TYPE_EXPRESSION = 1;
		public static final int TYPE_OPERAND = 2;
		
		public int type;
		
		public ParseTreeNode lhs;
		public String op;
		public ParseTreeNode rhs;
		
		public String value;
		
		public ParseTreeNode(ParseTreeNode lhs, String op, ParseTreeNode rhs) {
			this.type = TYPE_EXPRESSION;
			
			this.lhs = lhs;
			this.op = op;
			this.rhs = rhs;
		}
		
		public ParseTreeNode(String value) {
			this.type = TYPE_OPERAND;
			
			this.value = value;
		}	
	
		public String toString() {
			if (type == TYPE_EXPRESSION) 
				return "(" + lhs + ")" + op + "(" + rhs + ")";
			else
				return value;
		}
	}
	
	
	private QueryParser(DataContext context, String queryText) {
		this.context = context;
		// A null query becomes empty, which parse(true) rejects with "expected idenitifier"
		// because there is no '(' and no character to read.
		this.queryText = (queryText != null) ? queryText.trim() : "";
		
		System.out.println("query: " + this.queryText);
		
		pos = -1;
		eol = false;
		next();
	}
	
	
	/**
	 * Get QueryDefinition to represent full search using expression tree, FetchRelated definition, and the terms of appendToQuery
	 */
	public static QueryDefinition parse(DataContext context, String queryText, String fetchRelated, QueryDefinition appendToQuery) throws Exception {
		QueryDefinition queryDef = parse(context, queryText, fetchRelated);
		if (appendToQuery != null && appendToQuery.terms != null && appendToQuery.terms.length > 0) {
			if (queryDef.rootTerm != null) {
				QueryTerm rhs = queryDef.rootTerm;
				QueryTerm lhs = convertToExpressionTree(appendToQuery.terms);
				// The appended terms become the left side and the parsed query the right side,
				// joined by AND (4097).
				queryDef.rootTerm = new QueryTerm(lhs, 4097, rhs);
			}
			else {
				queryDef.terms = appendToQuery.terms;
			}
		}
		return queryDef;
	}
	
	
	public static QueryDefinition parse(DataContext context, String queryText, String fetchRelated) throws Exception  {
		QueryDefinition query = new QueryDefinition(true);
		
		if (fetchRelated != null) {
			query.fetchRelated = true;

			// These are plain substring tests, so each flag is set if the name appears anywhere in
			// fetchRelated.
			query.sameTape = fetchRelated.contains("sameTape");
			query.sameCatalog = fetchRelated.contains("sameCatalog");
			// Gives -1 when the bracketed number is absent or not an integer; similarDate(7) gives
			// 7.
			query.similarDate = getIntParamValue(fetchRelated, "similarDate");
			query.similarTimecode = getIntParamValue(fetchRelated, "similarTimecode");
			query.sameAttributes = getParamValues(context, fetchRelated, "sameFields");
		}
		else
			query.fetchRelated = false;
		
		QueryParser parser = new QueryParser(context, queryText);
		ParseTreeNode parseTree = parser.parse(true);
		
		query.rootTerm = parser.generateQueryTerm(parseTree);
		query.terms = null;
		
		return query;
	}
	
	
	public static ParseTreeNode parse(DataContext context, String queryText) throws Exception  {
		QueryParser parser = new QueryParser(context, queryText);
		return parser.parse(true);
	}
	
	
	/**
	 * AND/OR in any case become branch terms; any other op is a comparison. A leading '!' sets the
	 * not flag, so (a)!eq(1) becomes an EQ term with negation.
	 */
	private QueryTerm generateQueryTerm(ParseTreeNode node) throws Exception {
		if (node.type != ParseTreeNode.TYPE_EXPRESSION) 
			throw new Exception("expected expression");
		String operator = node.op.toUpperCase();

		QueryTerm term;
		if (operator.equals("AND") || operator.equals("OR")) {
			term = new QueryTerm();
			term.lhs = generateQueryTerm(node.lhs);
			term.op = operator.equals("AND") ? 4097 : 4098;
			term.rhs = generateQueryTerm(node.rhs);
		}
		else {
			boolean opNot = false;
			if (operator.startsWith("!")) {
				operator = operator.substring(1);
				opNot = true;
			}
			
			QueryColumn column = QueryColumn.get(context, node.lhs.value);
			if (column == null)
				throw new Exception("Unknown query field '" + node.lhs.value + "'");
			
			QueryOperation queryOp = QueryOperation.get(operator, column.type);
			String operand = node.rhs.value;
			// Only EQ on a boolean column is rescued here: true or false, in any case, maps to
			// isTrue or isFalse with an empty operand.
			if (queryOp == null) {
				// boolean columns accept EQ(true) / EQ(false)
				if (operator.equals("EQ") && (column.type == QueryColumn.TYPE_BOOL)) {
					if (operand.toUpperCase().equals("TRUE")) {
						queryOp = QueryOperation.get("isTrue", QueryColumn.TYPE_BOOL);
						operand = "";
					}
					else if (operand.toUpperCase().equals("FALSE")) {
						queryOp = QueryOperation.get("isFalse", QueryColumn.TYPE_BOOL);
						operand = "";
					}
					else 
						throw new Exception("Invalid argument '" + operand + "' for column type '" + QueryColumn.getTypeName(column.type) + "'");
				}
				else
					throw new Exception("Invalid query operation '" + operator + "' for column type '" + QueryColumn.getTypeName(column.type) + "'");
			}
			// For operations 22 and 23 the operand gets a leading comma, so x is passed as ,x.
			if (queryOp.operationID == 22 || queryOp.operationID == 23)
				operand = "," + operand;
			
			term = new QueryTerm(column.attributeID, column.fieldDefinitionID, queryOp.operationID, operand, false, opNot, true);
		}
		
		return term;
	}
	

	/**
	 * A '(' opens a group whose first child is parsed, then each following op(...) wraps it to the
	 * left. So (a)and(b)or(c) becomes ((a and b) or c), with no precedence. Without '(' a leaf is
	 * read: an identifier on the left side, a value string on the right.
	 */
	private ParseTreeNode parse(boolean isLHS) throws Exception {
		if (c == '(') {
			readChar('(');
			ParseTreeNode lhs = parse(true);
			readChar(')');
			
			while (eol == false && c != ')') {
				String op = readIdentifier(true);
				
				readChar('(');
				ParseTreeNode rhs = parse(false);
				readChar(')');
				
				lhs = new ParseTreeNode(lhs, op, rhs);
			}
			
			return lhs;
		} 
		else {
			if (isLHS)
				return new ParseTreeNode(readIdentifier(true));
			else
				return new ParseTreeNode(readString());
		}
	}
	
	
	private String readIdentifier(boolean mandatory) throws Exception {
		StringBuffer sb = new StringBuffer();
		
		// Stops at either bracket, so names and operators cannot contain '(' or ')'.
		while (eol == false && c != ')' && c != '(') {
			sb.append(c);
			next();
		}
		
		if (mandatory && sb.length() == 0)
			throw new Exception("expected idenitifier");
		
		return sb.toString();
	}
	
	
	private String readString() throws Exception {
		StringBuffer sb = new StringBuffer();
		
		// A value ends only at ')', so a raw '(' is allowed; a value that runs to the end of the
		// text throws with its position.
		while (eol == false && c != ')') {
			sb.append(c);
			next();
		}
		
		if (eol)
			throw new Exception("unterminated string at " + pos);

		// ~28, ~29 and ~7E are unescaped only after the closing ')' is found, so escaped brackets
		// never end a value.
		return sb.toString().replace("~28", "(").replace("~29", ")").replace("~7E", "~");
	}
	

	private void readChar(char d) throws Exception {
		if (c == d)
			next();
		else
			throw new Exception("expected '" + d + "' at " + pos);
	}
	
	
	private void next() {
		pos++;
		if (pos >= queryText.length()) 
			eol = true;
		else 
			c = queryText.charAt(pos);
	}
	
	
	/**
	 * Every comma-separated name must resolve to a column, or NotFoundException is thrown; the
	 * result is null when the parameter is absent.
	 */
	private static int[] getParamValues(DataContext context, String parameters, String parameterName) throws Exception {
		int[] attributes = null;
	
		String rawParamValue = getParamValue(parameters, parameterName);
		if (rawParamValue != null) {
			String[] fields = rawParamValue.split(",");
			attributes = new int[fields.length];
			for (int i = 0; i < fields.length; i++) {
				QueryColumn column = QueryColumn.get(context, fields[i]);
				if (column == null)
					throw new NotFoundException("Fetch related field '" + fields[i] + "'");
				attributes[i] = (column != null) ? column.attributeID : null;
			}
		}
		
		return attributes;
	}
	
	
	private static int getIntParamValue(String parameters, String parameterName) {
		int paramValue = -1;
		
		String rawParamValue = getParamValue(parameters, parameterName);
		if (rawParamValue != null) {
			try {
				paramValue = Integer.parseInt(rawParamValue);
			}
			catch (NumberFormatException ex) {}
		}
		
		return paramValue; 
	}
	
	
	private static String getParamValue(String parameters, String parameterName) {
		String paramValue = null;
		
		// Takes the first occurrence of the name, and needs '(' right after it. The value runs to
		// the next ')', so sameFields(a,b) gives a,b.
		int parameterPos = parameters.indexOf(parameterName);
		if (parameterPos != -1) {
			int openBracketPos = parameterPos + parameterName.length();
			if (openBracketPos < parameters.length() && parameters.charAt(openBracketPos) == '(') {
				int closeBracketPos = parameters.indexOf(')', openBracketPos);
				if (closeBracketPos != -1)
					paramValue = parameters.substring(openBracketPos + 1, closeBracketPos);
			}
		}
		
		return paramValue;
	}
	
	
	/**
	 * Convert query terms to logical structure containing AND and OR expressions
	 */
	private static QueryTerm convertToExpressionTree(QueryTerm[] terms){
		// Terms flagged logicalOR are chained with OR (4098), the rest with AND (4097), each left
		// to right, and both groups are then ANDed. For A, B(or), C, D(or) the result is (A and C)
		// and (B or D).
		QueryTerm andExpression = null;
		QueryTerm orExpression = null;
		
		for (int i = 0; i < terms.length; i++) {
			 if (!terms[i].logicalOR) {
				if (andExpression == null)
					andExpression = terms[i];
				else
					andExpression = new QueryTerm(andExpression, 4097, terms[i]);
			}
			else {
				if (orExpression == null)
					orExpression = terms[i];
				else
					orExpression = new QueryTerm(orExpression, 4098, terms[i]);
			}
		}
		
		if (andExpression  != null && orExpression  != null)
			return new QueryTerm(andExpression, 4097, orExpression);
		else if (andExpression != null)
			return andExpression;
		else
			return orExpression;
	}
}
