/*
 * Plain holder for one clip filter; the constructor stores all four values as given, with no
 * checks, so any of them may be null and values is the caller's own array.
 */
package telvabex.catdv.server.restapi.dto.query;

/**
 * One filter offered for a list of clips: the field it tests (for example "clip.bin" or
 * "clip[identifier]"), the operator a selection uses (eq, isOneOf, between, startsWith, includes)
 * and the values to pick from.
 */
public class Filter
{
	public String name;
	public String field;
	public String op;
	public FilterValue[] values;

	public Filter(String name, String field, String op, FilterValue[] values)
	{
		this.name = name;
		this.field = field;
		this.op = op;
		this.values = values;
	}
}
