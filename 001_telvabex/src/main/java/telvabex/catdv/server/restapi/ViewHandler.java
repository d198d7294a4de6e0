/*
 * Serves REST requests on view, panel and form definitions, with the kind chosen from the first
 * path element by getRequestViewDefType (views 2, panels 1, forms FORM_DEF). GET returns one
 * definition by numeric ID, that definition's fields, or a filtered list. POST and PUT build an
 * SViewDefinition from JSON and save it through ViewData, then pass any field list to saveFields,
 * which needs the definition's ID. DELETE removes one definition, and each successful write ends
 * with SettingsData.touchPreferenceSettings. A GET whose selector is a shared-link UID can run
 * without an identity and takes its group from the shared clip's catalog.
 */
package telvabex.catdv.server.restapi;

import java.util.List;

import telvabex.catdv.server.data.CatalogData;
import telvabex.catdv.server.data.ObjectClassData;
import telvabex.catdv.server.data.SettingsData;
import telvabex.catdv.server.data.SharedLinkData;
import telvabex.catdv.server.data.ViewData;
import telvabex.catdv.server.logic.SharedLinkManager;
import telvabex.catdv.server.restapi.dto.metadata.BaseViewDefinition;
import telvabex.catdv.server.restapi.dto.metadata.PanelDefinition;
import telvabex.catdv.server.restapi.dto.metadata.ViewDefinition;
import telvabex.catdv.server.restapi.dto.metadata.VisibilityRules;
import telvabex.catdv.server.restapi.dto.misc.SharedClipInfo;
import telvabex.catdv.server.restapi.logic.ViewManager;
import telvabex.catdv.shared.SCatalog;
import telvabex.catdv.shared.SViewDefinition;
import telvabex.catdv.shared.SViewField;
import telvabex.catdv.shared.SViewSet;
import telvabex.catdv.shared.SVisibilityRules;
import telvabex.common.rest.LinkExpiredException;
import telvabex.common.rest.NotFoundException;
import telvabex.common.rest.PostData;
import telvabex.common.rest.SerializedRequestHandler;
import telvabex.common.rest.ServiceException;
import telvabex.common.rest.StdQueryParams;
import telvabex.common.rest.serialization.JSONArray;
import telvabex.common.rest.serialization.JSONObject;
import telvabex.common.rest.serialization.JSONSerializer;
import telvabex.util.ByRef;
import telvabex.util.StringUtils;

public class ViewHandler extends SerializedRequestHandler<CatDVRestRequestContext> {
	/**
	 * Marks form requests, and is the fallback viewDefType in processPost when no form set was
	 * found.
	 */
	private static final int FORM_DEF = -1;

	/**
	 * Identity is waived only when both conditions hold: the method is GET and the first selector
	 * is a shared-link UID.
	 */
	@Override
	public boolean requiresIdentity(CatDVRestRequestContext context) {
		return !"GET".equals(context.getRequest().getMethod()) || !SharedLinkData.isSharedLinkUID(context.getFirstSelector());
	}

	@Override
	protected Object processGet(CatDVRestRequestContext context) throws Exception {
		String firstSelector = context.getFirstSelector();
		String[] pathElements = context.getPathElements();
		int requestViewDefType = getRequestViewDefType(context);
		
		// Any selector other than "current" or a shared-link UID is read as a numeric definition
		// ID, which needs at least two path elements, e.g. views/12 or views/12/fields.
		if (firstSelector != null && !firstSelector.equals("current") && !SharedLinkData.isSharedLinkUID(firstSelector)) {
			if (pathElements.length >= 2) {
				int viewDefinitionID = context.getFirstSelectorAsInteger();
				BaseViewDefinition viewDefinition = ViewManager.getViewDefinition(context, viewDefinitionID);
				if (viewDefinition == null) {
					throw new NotFoundException(context);
				}
				// For views/12/fields the field list is looked up with the stored definition's
				// viewDefType, not the type taken from the path.
				if (pathElements.length == 3 && pathElements[2].equals("fields")) {
					return ViewManager.getViewFields(context, viewDefinitionID, viewDefinition.viewDefType);
				}
				return viewDefinition;
			}
			else {
				throw new NotFoundException(context);
			}
		}

		StdQueryParams params = new StdQueryParams(context);

		// "panelset" takes precedence over "viewset" when both are given.
		String viewSetName = context.getParameter("panelset", context.getParameter("viewset"));
		String viewName = context.getParameter("name");
		// When no set parameter is given, a name of the form "set/view" supplies both parts, e.g.
		// name=Default/Summary gives set "Default" and name "Summary"; a name that splits into any
		// other number of parts is used unchanged.
		if (viewName != null && viewSetName == null) {
			String[] nameFields = viewName.split("/");
			if (nameFields.length == 2) {
				viewSetName = nameFields[0];
				viewName = nameFields[1];
			}
		}
		ViewData.ViewIncludeParams includeParams = new ViewData.ViewIncludeParams();
		includeParams.includeBuiltinViews = params.includes("builtin");
		includeParams.includeVisibility = params.includes("visibility");
		includeParams.includeFields = params.includes("fields");
		includeParams.includeFieldDefs = params.includes("fieldDefs");
		includeParams.includePicklists = params.includes("picklists");
		includeParams.includePicklistValues = params.includes("values");
		// The single "invisible" include turns on all four of these flags together.
		includeParams.includeAllClients = includeParams.includeAllGroups = includeParams.includeAllRoles = includeParams.includeNotDisplayed = params.includes("invisible");
		Integer groupID = context.getIntegerParameter("groupID");

		boolean getCurrentForm = firstSelector != null && firstSelector.equals("current");

		// For a shared link the clip must exist and must not have expired; the request then takes
		// the shared-link identity, and the catalog's group replaces any groupID parameter.
		if (firstSelector != null && SharedLinkData.isSharedLinkUID(firstSelector)) {
			SharedClipInfo sharedClip = SharedLinkManager.getSharedClip(context, firstSelector);
			if (sharedClip == null) {
				throw new NotFoundException(context);
			}
			if (sharedClip.hasExpired()) {
				throw new LinkExpiredException("Shared link has expired");
			}
			SharedLinkData.setSharedLinkRequestIdentity(context);
			SCatalog sCatalog = CatalogData.getCatalog(context, sharedClip.catalogID, false);
			groupID = sCatalog.groupID;
		}

		// The object class defaults to ID 2; a leading "!" looks up the rest and passes the
		// negated ID, e.g. "!x" with class ID 5 becomes -5.
		int objectClassID = 2;
		String objectClass = context.getParameter("objectClass");
		if (objectClass != null) {
			boolean negateObjectClass = objectClass.startsWith("!");
			if (negateObjectClass) {
				objectClass = objectClass.substring(1);
			}
			objectClassID = ObjectClassData.getClassIDFromClassIdentifier(context, objectClass);
			if (negateObjectClass) {
				objectClassID = -objectClassID;
			}
		}

		java.util.List<BaseViewDefinition> viewDefinitions;
		// Views and panels are filtered by set name; forms ignore the set name and instead require
		// a formType parameter, whose viewDefType selects the definitions.
		switch(requestViewDefType) {
		case 1:
		case 2:
			viewDefinitions = ViewManager.getViewDefinitions(context, objectClassID, requestViewDefType, groupID, viewSetName, includeParams);
			break;
		default:
			int viewDefType = ViewManager.getFormType(context.getMandatoryParameter("formType")).viewDefType;
			viewDefinitions = ViewManager.getViewDefinitions(context, objectClassID, viewDefType, groupID, null, includeParams);
			// "current" returns only the first matching form, or null when none match; for views
			// and panels "current" goes on to the list path below.
			if (getCurrentForm)
				return viewDefinitions.size() > 0 ? viewDefinitions.get(0) : null;
			break;
		}

		// With a name, the first case-insensitive match is returned and a miss returns null rather
		// than NotFoundException; without a name the whole list is returned.
		if (!StringUtils.isNullOrEmpty(viewName)) {
			for (BaseViewDefinition viewDefinition : viewDefinitions) {
				if (viewDefinition.name.equalsIgnoreCase(viewName)) {
					return viewDefinition;
				}
			}
			return null;
		}
		else {
			return viewDefinitions;
		}
	}

	@Override
	protected Object processPost(CatDVRestRequestContext context, PostData postData) throws Exception {
		int requestViewDefType = getRequestViewDefType(context);
		JSONObject jsonViewDefinition = postData.getJSONObject();
		String jsonViewType = jsonViewDefinition.getString("type");
		JSONObject jsonOptions = jsonViewDefinition.getJSONObject("options");
		
		SViewSet sViewSet;
		// A new definition starts with ID -1 and takes its parent set from a mandatory ID whose
		// key depends on the kind: panelSetID, viewSetID or formSetID.
		SViewDefinition sViewDefinition = new SViewDefinition(-1);

		switch(requestViewDefType) {
		case 1:
			ByRef<Boolean> isPredefined = new ByRef<Boolean>(false);
			sViewSet = ViewData.getViewSet(context, jsonViewDefinition.getMandatoryInteger("panelSetID"));
			sViewDefinition.viewDefType = 1;
			// getPanelType maps the type string to a viewType and reports through the ByRef
			// whether the panel is predefined.
			sViewDefinition.viewType = PanelDefinition.getPanelType(jsonViewType, isPredefined);
			sViewDefinition.isPredefined = isPredefined.value;
			break;

		case 2:
			sViewSet = ViewData.getViewSet(context, jsonViewDefinition.getMandatoryInteger("viewSetID"));
			sViewDefinition.viewDefType = 2;
			ViewDefinition.applyViewTypeUpdate(sViewDefinition, jsonViewType, jsonOptions);
			break;

		default:
			sViewSet = ViewData.getViewSet(context, jsonViewDefinition.getMandatoryInteger("formSetID"));
			// A form takes its viewDefType from its parent form set and always gets viewType 200.
			sViewDefinition.viewDefType = sViewSet != null ? sViewSet.viewDefType : FORM_DEF;
			sViewDefinition.viewType = 200;
			break;
		}

		// All three kinds reach this check, so a missing parent set rejects the request before
		// anything is saved.
		if (sViewSet == null) {
			throw new IllegalArgumentException("Parent viewSet missing/invalid");
		}

		sViewDefinition.viewSetID = sViewSet.ID;
		// The object class comes from the parent set, not from the JSON.
		sViewDefinition.objectClassID = sViewSet.objectClassID;
		sViewDefinition.name = jsonViewDefinition.getString("name");
		sViewDefinition.description = jsonViewDefinition.getString("description");
		sViewDefinition.viewDefOrder = jsonViewDefinition.getInteger("order", 0);
		sViewDefinition.visibilityRules = convertJsonVisibility(jsonViewDefinition.getJSONObject("visibility"), null);
		// An empty options object is stored as null rather than as serialised empty JSON.
		sViewDefinition.options = (jsonOptions != null && jsonOptions.size() > 0) ? JSONSerializer.serialise(jsonOptions, true) : null;

		// The definition is saved first because saveFields needs its new ID; its fields are then
		// written with update false.
		sViewDefinition.ID = ViewData.saveViewDefinition(context, sViewDefinition);
		JSONArray jsonViewFields = jsonViewDefinition.getJSONArray("fields");
		if (jsonViewFields != null) {
			saveFields(context, sViewDefinition.ID, jsonViewFields, sViewDefinition.viewDefType, false);
		}

		SettingsData.touchPreferenceSettings(context);
		return sViewDefinition.ID;
	}

	@Override
	protected Object processPut(CatDVRestRequestContext context, PostData postData) throws Exception {
		String[] pathElements = context.getPathElements();
		int requestViewDefType = getRequestViewDefType(context);
		Integer viewDefinitionID = context.getFirstSelectorAsInteger();
		if (viewDefinitionID == null)
			throw new IllegalArgumentException("Missing selector");

		SViewDefinition sViewDefinition = ViewData.getViewDefinition(context, viewDefinitionID);
		if (sViewDefinition == null) {
			throw new NotFoundException(context);
		}
		
		// A PUT on .../fields replaces only the field list, read from a JSON array body, and
		// leaves the definition's own properties untouched.
		if (pathElements.length == 3 && pathElements[2].equals("fields")) {
			JSONArray jsonFields = postData.getJSONArray();
			saveFields(context, viewDefinitionID, jsonFields, sViewDefinition.viewDefType, true);
		}
		else {
			JSONObject jsonViewDefinition = postData.getJSONObject();
			sViewDefinition.ID = viewDefinitionID;
			JSONObject jsonOptions = jsonViewDefinition.getJSONObject("options");

			// Each property missing from the body keeps its stored value, so a partial body gives
			// a partial update.
			String jsonViewType = jsonViewDefinition.getString("type", null);
			Integer viewSetID = null;
			switch(requestViewDefType) {
			case 1:
				viewSetID = jsonViewDefinition.getInteger("panelSetID");
				if (jsonViewType != null) {
					// The ByRef starts with the stored predefined flag, so the flag keeps that
					// value unless getPanelType changes it.
					ByRef<Boolean> isPredefined = new ByRef<Boolean>(sViewDefinition.isPredefined);
					sViewDefinition.viewType = PanelDefinition.getPanelType(jsonViewType, isPredefined);
					sViewDefinition.isPredefined = isPredefined.value;
				}
				break;

			case 2:
				viewSetID = jsonViewDefinition.getInteger("viewSetID");
				// applyViewTypeUpdate is called even when the body has no type, so jsonViewType
				// may be null here.
				ViewDefinition.applyViewTypeUpdate(sViewDefinition, jsonViewType, jsonOptions);
				break;

			default:
				viewSetID = jsonViewDefinition.getInteger("formSetID");
				break;
			}
			if (viewSetID != null) {
				sViewDefinition.viewSetID = viewSetID;
			}
			sViewDefinition.name = jsonViewDefinition.getString("name", sViewDefinition.name);
			sViewDefinition.description = jsonViewDefinition.getString("description", sViewDefinition.description);
			sViewDefinition.viewDefOrder = jsonViewDefinition.getInteger("order", sViewDefinition.viewDefOrder);
			sViewDefinition.visibilityRules = convertJsonVisibility(jsonViewDefinition.getJSONObject("visibility"), sViewDefinition.visibilityRules);
			// Options have three cases: if absent, the stored string is kept; an empty object
			// clears it to null; a non-empty object replaces it.
			sViewDefinition.options = jsonOptions != null ? (jsonOptions.size() > 0 ? JSONSerializer.serialise(jsonOptions, true) : null) : sViewDefinition.options;

			ViewData.saveViewDefinition(context, sViewDefinition);
			JSONArray jsonFields = jsonViewDefinition.getJSONArray("fields");
			if (jsonFields != null) {
				saveFields(context, viewDefinitionID, jsonFields, sViewDefinition.viewDefType, true);
			}
		}

		SettingsData.touchPreferenceSettings(context);
		// Returns 1 on success; the updated definition is not returned.
		return 1;
	}

	@Override
	protected Object processDelete(CatDVRestRequestContext context) throws Exception {
		Integer viewDefinitionID = context.getFirstSelectorAsInteger();
		if (viewDefinitionID == null)
			throw new IllegalArgumentException("Missing selector");

		// The definition is loaded first so that an unknown ID gives NotFoundException and so that
		// its name is available for the in-use error.
		SViewDefinition sViewDefinition = ViewData.getViewDefinition(context, viewDefinitionID);
		if (sViewDefinition == null) {
			throw new NotFoundException(context);
		}
		int result = ViewData.deleteViewDefinition(context, viewDefinitionID);
		// A result of -1 means the definition still holds fields; this is raised as an INUSE
		// service error and preferences are not touched.
		if (result == -1) {
			throw new ServiceException("INUSE", "View '" + sViewDefinition.name + "' contains fields and cannot be deleted");
		}
		SettingsData.touchPreferenceSettings(context);
		return result;
	}

	/**
	 * Maps the first path element to a viewDefType; any other element is reported as not found.
	 */
	private int getRequestViewDefType(CatDVRestRequestContext context) throws Exception {
		String[] pathElements = context.getPathElements();
		String requestType = pathElements[0];

		if (requestType.equals("views"))
			return 2;
		else if (requestType.equals("panels"))
			return 1;
		else if (requestType.equals("forms"))
			return FORM_DEF;
		else
			throw new NotFoundException(context);
	}

	/**
	 * Missing visibility keeps oldValue, which is null on create and the stored rules on update.
	 */
	private SVisibilityRules convertJsonVisibility(JSONObject jsonObject, SVisibilityRules oldValue) {
		if (jsonObject == null)
			return oldValue;
		return new VisibilityRules(jsonObject).toSVisibilityRules();
	}

	/**
	 * Builds one SViewField per JSON entry, with fieldOrder set to the entry's array index, and
	 * passes the whole array to saveViewFields; the callers pass the definition's stored type as
	 * requestViewDefType.
	 */
	private void saveFields(CatDVRestRequestContext context, int viewDefinitionID, JSONArray jsonFields, int requestViewDefType, boolean update) {
		SViewField[] sViewFields = new SViewField[jsonFields.size()];
		for (int i = 0; i < jsonFields.size(); i++) {
			JSONObject jsonField = (JSONObject) jsonFields.get(i);
			SViewField field = new SViewField(-1);
			field.viewDefID = viewDefinitionID;
			field.fieldOrder = i;

			String fieldDefID = jsonField.getString("fieldDefID");
			// A numeric fieldDefID string becomes the integer fieldDefID and any other string is
			// kept as attributeID, so only one of the two is set, e.g. "17" gives fieldDefID 17
			// and attributeID null.
			if (StringUtils.isNumber(fieldDefID)) {
				field.fieldDefID = Integer.parseInt(fieldDefID);
				field.attributeID = null;
			}
			else {
				field.attributeID = fieldDefID;
				field.fieldDefID = null;
			}
			JSONObject jsonOptions = jsonField.getJSONObject("options");
			if (jsonOptions != null) {
				try {
					// Types 1 and 4 turn options into setter calls: both get spanTwoColumns and
					// multiline, only type 1 gets readOnly and hideIfBlank, and only type 4 gets
					// mandatory; each flag defaults to false.
					if (requestViewDefType == 1 || requestViewDefType == 4) {
						field.setSpanTwoColumns(jsonOptions.getBoolean("spanTwoColumns", false));
						field.setMultiline(jsonOptions.getBoolean("multiline", false));
						if (requestViewDefType == 1) {
							field.setReadOnly(jsonOptions.getBoolean("readOnly", false));
							field.setHideIfBlank(jsonOptions.getBoolean("hideIfBlank", false));
						}
						if (requestViewDefType == 4) {
							field.setMandatory(jsonOptions.getBoolean("mandatory", false));
						}
					}
					// These five keys are removed for every type so they never appear in the
					// serialised options; the removal changes the caller's JSON object in place.
					jsonOptions.remove("spanTwoColumns");
					jsonOptions.remove("multiline");
					jsonOptions.remove("readOnly");
					jsonOptions.remove("hideIfBlank");
					jsonOptions.remove("mandatory");
					field.options = JSONSerializer.serialise(jsonOptions);
				}
				catch (Exception e) {
					// A failure while reading options is printed and not rethrown, and the field
					// is still saved with whatever had been set before the failure.
					e.printStackTrace();
				}
			}
			sViewFields[i] = field;
		}
		ViewData.saveViewFields(context, viewDefinitionID, sViewFields, update);
	}
}
