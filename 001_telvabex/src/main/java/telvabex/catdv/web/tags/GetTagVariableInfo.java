/*
 * Tells the JSP translator which scripting variable a GetTag declares. It derives the name from
 * the path attribute with the same rules GetTag applies: the query string is dropped, a $reference
 * or numeric last element is replaced by the element before it, and a plural ending is made
 * singular. The variable is declared as a JSONObject visible only inside the tag body, so
 * catalogs/$catalogID yields catalog.
 */
package telvabex.catdv.web.tags;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class GetTagVariableInfo extends TagExtraInfo {

	public VariableInfo[] getVariableInfo(TagData data) {
		String path = data.getAttribute("path").toString();

		int argSeparatorIndex = path.indexOf("?");
    if (argSeparatorIndex != -1) {
      path = path.substring(0, argSeparatorIndex);
    }
		
		String[] pathElements = path.split("/");
		String variableName = pathElements[pathElements.length-1];
		
		// if the last path element is a parameter reference rather than an actual element ID e.g "catalogs/$catalogID"
		// name the variable after the preceding element instead: e.g "catalog"
		if ((variableName.startsWith("$") || variableName.matches("[0-9]+")) && pathElements.length > 1) {
			variableName = pathElements[pathElements.length-2];
		} 

		// turn plurals to singular for the resultVariable
		if (variableName.endsWith("ies")) {
			variableName = variableName.substring(0, variableName.length() - 3) + "y";
		} else if (variableName.endsWith("ses")) {
			variableName = variableName.substring(0, variableName.length() - 2);
		} else if (variableName.endsWith("s")) {
			variableName = variableName.substring(0, variableName.length() - 1);
		}
		
		return new VariableInfo[] {
			new VariableInfo(variableName, "telvabex.common.rest.serialization.JSONObject", true, VariableInfo.NESTED)
		};
	}
}
