/*
 * Answers GET requests for search suggestions by taking the text from the query or the path and
 * passing it, with the request context, to SuggestionManager.suggest.
 */
package telvabex.catdv.server.restapi;

import telvabex.catdv.server.restapi.logic.SuggestionManager;
import telvabex.common.rest.SerializedRequestHandler;

/**
 * REST handler for search suggestions: GET suggest?text=... (or suggest/{text}) returns the
 * completions SuggestionManager finds.
 */
public class SuggestionHandler extends SerializedRequestHandler<CatDVRestRequestContext>
{
	@Override
	protected Object processGet(CatDVRestRequestContext context) throws Exception
	{
		// The "text" query parameter wins, and the first path selector is used only when that
		// parameter is absent, so suggest?text=a and suggest/a ask the same thing.
		String text = context.getParameter("text", context.getFirstSelector());
		if (text == null)
			throw new IllegalArgumentException("Missing 'text' parameter");
		return SuggestionManager.suggest(context, text);
	}
}
