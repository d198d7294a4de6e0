/*
 * Builds the JSON form of one field placed in a panel, view or form definition, wrapping an
 * SViewField together with its numeric view-definition type, an optional FieldDefinition and
 * optional nested fields. serializeToJSON first writes the ID and the field reference. It then
 * chooses the parent-ID key and the fixed option flags from viewDefType, and merges in any extra
 * options stored as a JSON string on the SViewField. Finally it recurses into nestedView, so a
 * tree of fields becomes nested JSON objects.
 */
package telvabex.catdv.server.restapi.dto.metadata;

import java.util.ArrayList;
import java.util.List;

import telvabex.catdv.server.restapi.dto.BaseDTO;
import telvabex.catdv.shared.SViewField;
import telvabex.common.rest.serialization.JSONDeserializer;
import telvabex.common.rest.serialization.JSONObject;
import telvabex.common.rest.serialization.JSONSerializable;

public class ViewField extends BaseDTO implements JSONSerializable
{
	public int viewDefType;
	public SViewField viewField;
	public FieldDefinition fieldDefinition = null;
	public ViewField[] nestedView;

	/**
	 * Passes a null nested view, so serializeToJSON writes no "nestedView" key for fields built
	 * this way.
	 */
	public ViewField(int viewDefType, SViewField viewField, FieldDefinition fieldDefinition) {
		this(viewDefType, viewField, fieldDefinition, null);
	}

	public ViewField(int viewDefType, SViewField viewField, FieldDefinition fieldDefinition, ViewField[] nestedViewField) {
		super(viewField);
		this.viewDefType = viewDefType;
		this.viewField = viewField;
		this.fieldDefinition = fieldDefinition;
		this.nestedView = nestedViewField;
	}

	/**
	 * Prefers the numeric field definition ID, turned into a string, and falls back to the
	 * attribute ID when it is null; for example, a fieldDefID of 42 gives "42".
	 */
	public String getFieldDefID() {
		return viewField.fieldDefID != null ? Integer.toString(viewField.fieldDefID) : viewField.attributeID;
	}

	
	@Override
	public JSONObject serializeToJSON() {
		JSONObject jsonViewField = new JSONObject();
		jsonViewField.put("ID", ID);
		jsonViewField.put("fieldDefID", getFieldDefID());

		JSONObject jsonOptions = new JSONObject();
		// Only types 1 to 4 add a parent-ID key. Type 1 writes "panelDefID" with four display
		// flags, 2 writes "viewDefID", and 3 and 4 both write "formDefID", with 4 also adding
		// span, multiline and mandatory flags. Any other value adds neither a parent key nor fixed
		// options.
		switch (viewDefType) {

		case 1:
			jsonViewField.put("panelDefID", viewField.viewDefID);
			jsonOptions.put("spanTwoColumns", viewField.isSpanTwoColumns());
			jsonOptions.put("multiline", viewField.isMultiline());
			jsonOptions.put("readOnly", viewField.isReadOnly());
			jsonOptions.put("hideIfBlank", viewField.isHideIfBlank());
			break;

		case 2:
			jsonViewField.put("viewDefID", viewField.viewDefID);
			break;

		case 3:
			jsonViewField.put("formDefID", viewField.viewDefID);
			break;

		case 4:
			jsonViewField.put("formDefID", viewField.viewDefID);
			jsonOptions.put("spanTwoColumns", viewField.isSpanTwoColumns());
			jsonOptions.put("multiline", viewField.isMultiline());
			jsonOptions.put("mandatory", viewField.isMandatory());
			break;
		}		
		

		// Stored options are parsed and copied key by key over the fixed flags, so a stored
		// "readOnly" replaces the computed one. If parsing fails, or the result is not a
		// JSONObject and the cast throws, the error is only printed and the fixed flags remain.
		if (viewField.options != null) {
			try {
				JSONObject jsonOtherOptions = (JSONObject)JSONDeserializer.deserialise(viewField.options);
				for (String key : jsonOtherOptions.keySet()) {
					jsonOptions.put(key, jsonOtherOptions.get(key));
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		// An empty options object is written as null rather than as {}.
		jsonViewField.put("options", jsonOptions.size() > 0 ? jsonOptions : null);
		
		if (this.fieldDefinition != null) {
			jsonViewField.put("fieldDefinition", fieldDefinition);
		}

		if (this.nestedView != null) {
			List<JSONObject> jsonNestedViewFields = new ArrayList<JSONObject>(); 
			// Each nested field serialises with its own viewDefType and options, so the nesting
			// depth of the output follows the nestedView arrays.
			for (ViewField nestedViewField : nestedView) {
				jsonNestedViewFields.add(nestedViewField.serializeToJSON());
			}
			jsonViewField.put("nestedView", jsonNestedViewFields);
		}

		return jsonViewField;
	}

}
