/*
 * Reads the list-request parameters once, in the constructor, into public fields that callers may
 * change afterwards. It also parses the comma-separated include list into an insertion-ordered
 * set. The context is kept so that getIncludeOptions, forceRefesh and cacheKey can read the raw
 * request again later. cacheKey builds from the request's own parameters, not from these fields,
 * so editing the fields never changes the key.
 */
package telvabex.common.rest;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

// The query parameters that list requests share: sorting, query, filter, paging (skip/take) and the "include" options
public class StdQueryParams {
	private final RestRequestContext context;
	private final Set<String> includeOptions = new LinkedHashSet<String>();

	public String sortBy;
	public String sortDir;
	public String query;
	public String filter;
	public Integer skip;
	public Integer take;
	public boolean noDefaultIncludes;

	public StdQueryParams(RestRequestContext context) {
		this.context = context;
		this.sortBy = context.getParameter("sortBy");
		this.sortDir = context.getParameter("sortDir", "asc");
		this.query = context.getParameter("query");
		this.filter = context.getParameter("filter");
		this.skip = context.getIntegerParameter("skip");
		this.take = context.getIntegerParameter("take");
		this.noDefaultIncludes = context.getBooleanParameter("noDefaultIncludes", false);
		String include = context.getParameter("include");
		if (include != null) {
			// Blank entries are dropped and each kept entry is trimmed, so "a, b,,a" yields {a,
			// b}. Entries differing only in case are both kept, and includes() then compares them
			// without case.
			for (String option : include.split(",")) {
				if (option.trim().length() > 0) includeOptions.add(option.trim());
			}
		}
	}

	// Whether the comma-separated "include" parameter names the option (case-insensitive)
	public boolean includes(String option) {
		for (String includeOption : includeOptions) {
			if (includeOption.equalsIgnoreCase(option)) return true;
		}
		return false;
	}

	// null when no "include" is given, which ObjectClassData reads as "no filtering"
	public Set<String> getIncludeOptions() {
		return context.getParameter("include") != null ? includeOptions : null;
	}

	// "refresh=true" asks for the results to be built again rather than taken from the session cache
	public boolean forceRefesh() {
		return context.getBooleanParameter("refresh", false);
	}

	// Identifies the result list a request asks for: every parameter except paging and refresh (and sorting unless includeSorting)
	public String cacheKey(boolean includeSorting) {
		// Copying into a TreeMap leaves the request's map untouched and sorts the names, so the
		// same parameters in any URL order give one key. Path /clips with
		// take=20&sortBy=name&query=x gives "/clips&query=x", or "/clips&query=x&sortBy=name" when
		// sorting is included.
		Map<String, String[]> keyParams = new TreeMap<String, String[]>(context.getParameters());
		keyParams.keySet().removeAll(Arrays.asList("skip", "take", "refresh", "cacheKey"));
		if (!includeSorting) keyParams.keySet().removeAll(Arrays.asList("sortBy", "sortDir"));
		StringBuilder sb = new StringBuilder(context.getPathInfo());
		for (Map.Entry<String, String[]> param : keyParams.entrySet()) {
			sb.append('&').append(param.getKey()).append('=').append(String.join(",", param.getValue()));
		}
		return sb.toString();
	}
}
