/*
 * Adds a formType string to the shared view fields, looked up from the stored view definition
 * type.
 */
package telvabex.catdv.server.restapi.dto.metadata;

import telvabex.catdv.server.restapi.logic.ViewManager;
import telvabex.catdv.shared.SViewDefinition;

/**
 * A search, upload, subclip or filter form; formType names which.
 */
public class FormDefinition extends BaseViewDefinition
{
	public String formType;

	public FormDefinition(SViewDefinition viewDefinition, ViewField[] fields, String objectClass, boolean includeVisibility)
	{
		super(viewDefinition, fields, objectClass, includeVisibility);
		try
		{
			formType = ViewManager.getFormType(viewDefinition.viewDefType).formType;
		}
		catch (IllegalArgumentException e)
		{
			// An unrecognised type is reported as its number, so type 42 becomes "42", instead of
			// failing the whole response.
			formType = Integer.toString(viewDefinition.viewDefType);
		}
	}
}
