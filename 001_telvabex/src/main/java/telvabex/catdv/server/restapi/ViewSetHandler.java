/*
 * Serves REST requests on view sets, panel sets and form sets, with the kind taken from the first
 * path element. GET either lists the sets for an object class, optionally with their members, or
 * returns one set by numeric ID wrapped as a ViewSet with its class identifier. POST creates a
 * set, PUT merges changes into a stored set, and DELETE removes one, each through ViewData.
 */
package telvabex.catdv.server.restapi;

import telvabex.catdv.server.data.ObjectClassData;
import telvabex.catdv.server.data.ViewData;
import telvabex.catdv.server.restapi.dto.metadata.ViewSet;
import telvabex.catdv.server.restapi.dto.metadata.VisibilityRules;
import telvabex.catdv.server.restapi.logic.ViewManager;
import telvabex.catdv.shared.SViewSet;
import telvabex.catdv.shared.SVisibilityRules;
import telvabex.common.rest.NotFoundException;
import telvabex.common.rest.PostData;
import telvabex.common.rest.SerializedRequestHandler;
import telvabex.common.rest.StdQueryParams;
import telvabex.common.rest.serialization.JSONObject;

public class ViewSetHandler extends SerializedRequestHandler<CatDVRestRequestContext> {
	/**
	 * These request codes belong to this handler and are not viewDefType values, e.g.
	 * PANELSET_REQUEST is 2 but panel sets are listed and stored with type 1.
	 */
	private static final int VIEWSET_REQUEST = 1;
	private static final int PANELSET_REQUEST = 2;
	private static final int FORMSET_REQUEST = 3;

	@Override
	protected Object processGet(CatDVRestRequestContext context) throws Exception {
		StdQueryParams params = new StdQueryParams(context);
		String firstSelector = context.getFirstSelector();
		String[] pathElements = context.getPathElements();
		// Any path element other than panelsets or formsets is handled as a view-set request.
		int requestType = getRequestType(pathElements[0]);

		if (firstSelector == null) {
			// Without a selector, objectClass works as in ViewHandler: the class ID defaults to 2,
			// and a leading "!" negates the looked-up ID.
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
			// Any one of the three include names turns on member inclusion, whatever kind of set
			// is requested.
			boolean includeViews = params.includes("views") || params.includes("panels") || params.includes("forms");

			switch (requestType) {
			case PANELSET_REQUEST :
				// Each listing is passed the caller's admin groups from the context.
				return ViewManager.getViewSets(context, objectClassID, 1, includeViews, context.getAdminGroups());
			case FORMSET_REQUEST :
				return ViewManager.getFormSets(context, objectClassID, includeViews, context.getAdminGroups());
			default :
				return ViewManager.getViewSets(context, objectClassID, 2, includeViews, context.getAdminGroups());
			}
		}
		else {
			int viewSetID = context.getFirstSelectorAsInteger();
			SViewSet sViewSet = ViewData.getViewSet(context, viewSetID);
			if (sViewSet == null) {
				throw new NotFoundException(context);
			}
			String objectClass = ObjectClassData.getClassIdentifierFromClassID(context, sViewSet.objectClassID);
			return new ViewSet(sViewSet, objectClass);
		}
	}

	@Override
	protected Object processPost(CatDVRestRequestContext context, PostData postData) throws Exception {
		String[] pathElements = context.getPathElements();
		boolean isPanelRequest = pathElements[0].equals("panelsets");

		JSONObject jsonViewSet = postData.getJSONObject();
		SViewSet sViewSet = new SViewSet();
		// The object class defaults to "clip" when the body leaves it out.
		sViewSet.objectClassID = ObjectClassData.getClassIDFromClassIdentifier(context, jsonViewSet.getString("objectClass", "clip"));
		// panelsets store type 1, formsets the type of their "formType", viewsets type 2.
		sViewSet.viewDefType = isPanelRequest ? 1 : pathElements[0].equals("formsets") ? ViewManager.getFormType(jsonViewSet.getMandatoryString("formType")).viewDefType : 2;
		sViewSet.name = jsonViewSet.getString("name");
		sViewSet.description = jsonViewSet.getString("description");
		sViewSet.viewSetOrder = jsonViewSet.getInteger("order", 0);
		// Missing visibility leaves the new set's rules null.
		sViewSet.visibilityRules = convertJsonVisibility(jsonViewSet.getJSONObject("visibility"), null);

		sViewSet.ID = ViewData.saveViewSet(context, sViewSet);
		return sViewSet.ID;
	}

	@Override
	protected Object processPut(CatDVRestRequestContext context, PostData postData) throws Exception {
		Integer viewSetID = context.getFirstSelectorAsInteger();
		if (viewSetID == null)
			throw new IllegalArgumentException("Missing selector");

		SViewSet sViewSet = ViewData.getViewSet(context, viewSetID);
		if (sViewSet == null) {
			throw new NotFoundException(context);
		}
		JSONObject jsonViewSet = postData.getJSONObject();
		// Properties missing from the body keep their stored values; object class and viewDefType
		// cannot be changed here.
		sViewSet.ID = viewSetID;
		sViewSet.name = jsonViewSet.getString("name", sViewSet.name);
		sViewSet.description = jsonViewSet.getString("description", sViewSet.description);
		sViewSet.viewSetOrder = jsonViewSet.getInt("order", sViewSet.viewSetOrder);
		sViewSet.visibilityRules = convertJsonVisibility(jsonViewSet.getJSONObject("visibility"), sViewSet.visibilityRules);

		return ViewData.saveViewSet(context, sViewSet);
	}

	@Override
	protected Object processDelete(CatDVRestRequestContext context) throws Exception {
		Integer viewSetID = context.getFirstSelectorAsInteger();
		if (viewSetID == null)
			throw new IllegalArgumentException("Missing selector");

		// The set is loaded first only so that an unknown ID gives NotFoundException; the delete
		// result is returned as it is.
		SViewSet sViewSet = ViewData.getViewSet(context, viewSetID);
		if (sViewSet == null) {
			throw new NotFoundException(context);
		}
		return ViewData.deleteViewSet(context, viewSetID);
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
	 * Maps the first path element to one of the three request codes above.
	 */
	private int getRequestType(String requestPath) {
		if (requestPath.equals("panelsets"))
			return PANELSET_REQUEST;
		else if (requestPath.equals("formsets"))
			return FORMSET_REQUEST;
		else
			return VIEWSET_REQUEST;
	}
}
