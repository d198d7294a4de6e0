/*
 * Holds one selectable filter value, optionally as a range and as a tree of child values; value2
 * and children stay null until set, so a plain value is sent without those keys.
 */
package telvabex.catdv.server.restapi.dto.query;

import java.util.ArrayList;
import java.util.List;

import telvabex.common.rest.serialization.DoNotSerializeIfNull;

/**
 * A value of a filter with its label. Range values ("between") carry the upper bound in value2.
 * Values may nest, for example days within months within years.
 */
public class FilterValue
{
	public String name;
	public String value;
	@DoNotSerializeIfNull
	public String value2;
	@DoNotSerializeIfNull
	public List<FilterValue> children;

	public FilterValue(String name, String value)
	{
		this.name = name;
		this.value = value;
	}

	public FilterValue(String name, String value, String value2)
	{
		this(name, value);
		this.value2 = value2;
	}

	/**
	 * Creates the child list on first use, so a value that never gets a child keeps children null
	 * and is serialized without that key.
	 */
	public void addChild(FilterValue child)
	{
		if (children == null)
			children = new ArrayList<FilterValue>();
		children.add(child);
	}
}
