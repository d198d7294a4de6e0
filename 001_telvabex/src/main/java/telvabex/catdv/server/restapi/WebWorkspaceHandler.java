package telvabex.catdv.server.restapi;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import telvabex.catdv.server.data.WebWorkspaceData;
import telvabex.catdv.server.restapi.dto.metadata.VisibilityRules;
import telvabex.catdv.server.restapi.dto.settings.WebWorkspace;
import telvabex.catdv.server.restapi.dto.settings.WebWorkspaceSchemaItem;
import telvabex.catdv.shared.SVisibilityRules;
import telvabex.catdv.shared.SWebWorkspace;
import telvabex.common.rest.NotFoundException;
import telvabex.common.rest.PostData;
import telvabex.common.rest.SerializedRequestHandler;
import telvabex.common.rest.serialization.JSONObject;

/**
 * Serves /webSettings: GET lists, returns the schema or returns one workspace; PUT updates, POST
 * creates and DELETE removes by ID.
 */
public class WebWorkspaceHandler extends SerializedRequestHandler<CatDVRestRequestContext>
{
	@Override
	protected Object processGet(final CatDVRestRequestContext context) throws Exception
	{
		final String firstSelector = context.getFirstSelector();
		if (firstSelector == null)
		{	// Just /webSettings
			// Get a list of ALL web settings
			final Set<Integer> adminGroups = context.getAdminGroups(); // When not null we only return web settings the user has some control over
			final List<SWebWorkspace> webSettingsList =
										WebWorkspaceData.getWebWorkspaces(context); // Get all of them
			final List<WebWorkspace> webSettings = new ArrayList<>();

			// For a non-super-admin, a workspace with null visibility rules is always left out, as
			// is one whose rules don't apply to the caller's admin groups.
			for (final SWebWorkspace sWebSettings : webSettingsList)
			{	// Process web settings
				// Are we returning all UI settings or only those that the current user (from authID) has some control over
				if (adminGroups != null &&			// We are not super-admin and
					(sWebSettings.visibilityRules == null || !sWebSettings.visibilityRules.appliesToGroups(adminGroups))) // visibility rules don't cover the admin groups
					continue; // skip from the list

				webSettings.add(new WebWorkspace(sWebSettings));
			}
			return webSettings;
		}
		// Special selector 'schema'
		if (firstSelector.equals("schema"))
		{
			final WebWorkspaceData.SWebWorkspaceSchemaItem[] sSchemaItems =
					WebWorkspaceData.getWebWorkspaceSchema(context);		// Get definitions from back-end
			final WebWorkspaceSchemaItem[] shemaItems =				// Server objects to JSON objects
								new WebWorkspaceSchemaItem[sSchemaItems.length];
			for (int i=0; i<sSchemaItems.length; i++)
				shemaItems[i] = new WebWorkspaceSchemaItem(sSchemaItems[i]);
			return shemaItems;
		}
		// The 'schema' test must come before this, since 'schema' is not a numeric ID.
		final int webSettingsID = context.getFirstSelectorAsInteger();
		// A specific UI settings object; get it from the data layer
		final SWebWorkspace sWebSettings = WebWorkspaceData.getWebWorkspace(context, webSettingsID);
		// Throw an exception if not found
		if (sWebSettings == null)
			throw new NotFoundException(context);
		return new WebWorkspace(sWebSettings);
	}

	@Override
	protected Object processPut(final CatDVRestRequestContext context, final PostData postData) throws Exception
	{
		final Integer webSettingsId = context.getFirstSelectorAsInteger(); // Get the web settings id selector; throw if not set
		if (webSettingsId == null)
			throw new IllegalArgumentException("Missing 'webSettingsId' selector");

		final SWebWorkspace sWebSettings = // Find the webSettings
					WebWorkspaceData.getWebWorkspace(context, webSettingsId);
		if (sWebSettings == null)
			throw new NotFoundException(context); // Throw if not found

		final JSONObject jsonWebSettings = postData.getJSONObject();
		// Partial update: each field keeps its stored value when its key is absent, so a client
		// may send only what changes.
		sWebSettings.name = jsonWebSettings.getString("name", sWebSettings.name); // Update every field of the web settings ...
		// 'settings' is tested with containsKey, so a present key replaces the stored settings
		// with whatever getJSONObject returns for it.
		sWebSettings.settings = jsonWebSettings.containsKey("settings") ?
													jsonWebSettings.getJSONObject("settings") : sWebSettings.settings;
		// A missing 'visibility' object keeps the old rules, while a present one replaces them
		// whole.
		sWebSettings.visibilityRules = convertJsonVisibility(jsonWebSettings.getJSONObject("visibility"), sWebSettings.visibilityRules);
		sWebSettings.pos = jsonWebSettings.getInt("pos", sWebSettings.pos); // pos

		return WebWorkspaceData.saveWebWorkspace(context, sWebSettings); // Save the web settings ...
	}

	@Override
	protected Object processPost(final CatDVRestRequestContext context, final PostData postData) throws Exception
	{
		final JSONObject jsonWebSettings = postData.getJSONObject();
		// Unlike processPut, 'pos' is not read from the request here.
		final SWebWorkspace sWebSettings = new SWebWorkspace(-1); // Create the new web settings object
		sWebSettings.name = jsonWebSettings.getString("name", null); // Name
		sWebSettings.settings = jsonWebSettings.getJSONObject("settings"); // Settings
		// With no 'visibility' key the rules stay null, so the list GET hides this workspace from
		// every non-super-admin.
		sWebSettings.visibilityRules = convertJsonVisibility(jsonWebSettings.getJSONObject("visibility"), null); // Visibility rules

		// Do the save in the data layer
		return WebWorkspaceData.saveWebWorkspace(context, sWebSettings); // Save the new web settings ...
	}

	@Override
	protected Object processDelete(final CatDVRestRequestContext context) throws Exception
	{
		final Integer webSettingsId = context.getFirstSelectorAsInteger(); // Get the web settings id selector; throw if not set
		if (webSettingsId == null)
			throw new IllegalArgumentException("Missing 'webSettingsId' selector");

		final SWebWorkspace sWebSettings = // Find the web settings ...
					WebWorkspaceData.getWebWorkspace(context, webSettingsId);
		if (sWebSettings == null)
			throw new NotFoundException(context); // Throw if not found

		// The lookup above runs first so that an unknown ID gives NotFoundException instead of
		// reaching the delete.
		WebWorkspaceData.deleteWebWorkspace(context, webSettingsId);

		// Always 1 once the delete call returns.
		return 1;
	}

	/**
	 * Converts JSON object that client sent to the server object
	 * @param jsonObject JSON visibility rules
	 * @param oldValue previous data
	 * @return new visibility rules object
	 */
	private SVisibilityRules convertJsonVisibility(final JSONObject jsonObject, final SVisibilityRules oldValue)
	{
		// Rules are replaced, never merged: null keeps oldValue, and any object builds a fresh
		// rules set.
		if (jsonObject == null)
			return oldValue;
		final VisibilityRules visibilityRules = new VisibilityRules(jsonObject);
		return visibilityRules.toSVisibilityRules();
	}
}
