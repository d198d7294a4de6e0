/*
 * Turns a legacy filter string into a QueryDefinition with a flat term list. It walks the string
 * one bracketed condition at a time, checking the "and" or "or" word in front of each one.
 * findClosingBracket finds where each condition ends, and QueryParser parses its inside into a
 * root term, which is then marked as OR or AND.
 */
package telvabex.catdv.server.restapi.logic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import telvabex.catdv.server.data.DataContext;
import telvabex.catdv.shared.QueryDefinition;
import telvabex.catdv.shared.QueryTerm;

/**
 * Parses the legacy 'filter' syntax: a list of and(...) / or(...) groups, each holding one
 * (field)op(value) condition in the syntax of QueryParser, for example
 * "and((clip.name)like(abc))or((clip.notes)like(abc))". The result is a flat list of terms, the
 * "or" ones marked logicalOR, as stored query definitions hold them.
 */
public class LegacyQueryParser
{
	public static QueryDefinition parse(DataContext context, String filter, String fetchRelated) throws Exception
	{
		// This is the same as the four-argument form with nothing to append.
		return parse(context, filter, fetchRelated, null);
	}

	/**
	 * The terms of appendToQuery come first, so the result narrows that query.
	 */
	public static QueryDefinition parse(DataContext context, String filter, String fetchRelated, QueryDefinition appendToQuery) throws Exception
	{
		List<QueryTerm> terms = new ArrayList<QueryTerm>();
		// The appended query's flat terms go first, followed by its rootTerm, so both storage
		// forms of that query are carried over.
		if (appendToQuery != null && appendToQuery.terms != null)
			terms.addAll(Arrays.asList(appendToQuery.terms));
		if (appendToQuery != null && appendToQuery.rootTerm != null)
			terms.add(appendToQuery.rootTerm);

		QueryDefinition query = null;
		String text = filter.trim();
		int pos = 0;
		while (pos < text.length())
		{
			int open = text.indexOf('(', pos);
			if (open < 0)
				throw new Exception("expected '(' at " + pos);
			String conjunction = text.substring(pos, open).trim();
			// An empty conjunction is allowed and counts as AND, since logicalOR is set only for
			// "or". That is how the first condition is usually written.
			if (!conjunction.isEmpty() && !conjunction.equalsIgnoreCase("and") && !conjunction.equalsIgnoreCase("or"))
				throw new Exception("expected 'and' or 'or' at " + pos);
			int close = findClosingBracket(text, open);

			// Each condition is parsed on its own; the first parse also reads the fetchRelated options
			QueryDefinition condition = QueryParser.parse(context, text.substring(open + 1, close), fetchRelated);
			// For example, in "and((clip.name)like(abc))or((clip.notes)like(abc))" the second term
			// gets logicalOR true and the first keeps false.
			condition.rootTerm.logicalOR = conjunction.equalsIgnoreCase("or");
			terms.add(condition.rootTerm);
			if (query == null)
				query = condition;
			pos = close + 1;
		}

		if (query == null)
			query = new QueryDefinition(false);
		// The root term is cleared because every condition now sits in the flat terms array.
		query.rootTerm = null;
		query.terms = terms.toArray(new QueryTerm[terms.size()]);
		return query;
	}

	private static int findClosingBracket(String text, int open) throws Exception
	{
		int depth = 0;
		// Depth counts from the opening bracket itself, so nested "(field)op(value)" brackets
		// inside the condition are skipped over.
		for (int i = open; i < text.length(); i++)
		{
			if (text.charAt(i) == '(')
				depth++;
			else if (text.charAt(i) == ')' && --depth == 0)
				return i;
		}
		throw new Exception("unterminated condition at " + open);
	}
}
