/*
 * Converts an SViewSet into a REST DTO holding its name, description, visibility rules, order and
 * the view definitions it contains. The constructor builds each definition through
 * ViewManager.ViewDefinitionFactory. serializeToJSON then picks both the list key and the
 * "viewDefType" string from the numeric type.
 */
package telvabex.catdv.server.restapi.dto.metadata;

import java.util.ArrayList;
import java.util.List;

import telvabex.catdv.server.restapi.dto.BaseDTO;
import telvabex.catdv.server.restapi.logic.ViewManager;
import telvabex.catdv.shared.SViewDefinition;
import telvabex.catdv.shared.SViewSet;
import telvabex.common.rest.serialization.JSONObject;
import telvabex.common.rest.serialization.JSONSerializable;

public class ViewSet extends BaseDTO implements JSONSerializable
{
	public String objectClass;

	public int viewDefType;
	public String name;
	public String description;
	public VisibilityRules visibility;
	public int order;

	/**
	 * Non-null after construction; it stays empty when the SViewSet has no definitions.
	 */
	public List<BaseViewDefinition> views;

	public ViewSet(SViewSet viewSet, String objectClass) {
		super(viewSet);
		this.objectClass = objectClass;
		
		this.viewDefType = viewSet.viewDefType; 
		this.name = viewSet.name;
		this.description = viewSet.description;
		this.visibility = new VisibilityRules(viewSet.visibilityRules);
		this.order = viewSet.viewSetOrder;
		
		this.views = new ArrayList<BaseViewDefinition>();
		if (viewSet.viewDefinitions != null) {
			for (SViewDefinition sViewDef : viewSet.viewDefinitions) {
				// Each definition is created with a null second argument and a true flag, using
				// this set's objectClass.
				views.add(ViewManager.ViewDefinitionFactory.createViewDefinition(sViewDef, null, objectClass, true));
			}
		}
	}


	@Override
	public JSONObject serializeToJSON() {
		JSONObject jsonViewSet = new JSONObject();

		jsonViewSet.put("ID", ID);

		jsonViewSet.put("objectClass", objectClass);
		jsonViewSet.put("name", name);
		jsonViewSet.put("description", description);
		jsonViewSet.put("visibility", visibility);
		jsonViewSet.put("order", order);
		// Type 1 gives "panels" and "panel", and type 2 gives "views" and "view". Every other
		// value, including 3 and 4, writes "forms", with the type string taken from
		// ViewManager.getFormType(viewDefType).formType.
		switch (viewDefType) {
		case 1:
			jsonViewSet.put("panels", views);
			jsonViewSet.put("viewDefType", "panel");
			break;
		case 2:
			jsonViewSet.put("views", views);
			jsonViewSet.put("viewDefType", "view");
			break;
		default:
			jsonViewSet.put("forms", views);
			jsonViewSet.put("viewDefType", ViewManager.getFormType(viewDefType).formType);
			break;
		}

		return jsonViewSet;

	}



}
