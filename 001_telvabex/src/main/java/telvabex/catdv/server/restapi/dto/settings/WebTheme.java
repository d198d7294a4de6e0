/*
 * Builds the REST view of a web client theme from an SWebTheme.
 */
package telvabex.catdv.server.restapi.dto.settings;

import java.util.Arrays;
import java.util.Map;

import telvabex.catdv.shared.SWebTheme;

/**
 * A web client colour theme; builtIn marks one of the themes that come with the server.
 */
public class WebTheme
{
	public Integer ID;
	public String name;
	public boolean builtIn;
	public Map<String, Object> settings;

	public WebTheme(SWebTheme theme)
	{
		ID = theme.ID;
		name = theme.name;
		// Built-in status depends only on the name, so any theme whose name is in
		// SWebTheme.BUILTIN_THEMES is marked builtIn.
		builtIn = Arrays.asList(SWebTheme.BUILTIN_THEMES).contains(theme.name);
		// The field refers to the theme's own map, so changes through either are seen by both.
		settings = theme.settings;
	}
}
