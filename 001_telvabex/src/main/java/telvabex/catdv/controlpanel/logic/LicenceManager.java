/*
 * Static helpers that build RegistrationSupport licence objects from registration user and code
 * strings and answer licence questions from them. When the web registration user is empty, the web
 * licence checks fall back to the server registration user.
 */
package telvabex.catdv.controlpanel.logic;

import telvabex.catdv.server.logic.RegistrationSupport;
import telvabex.util.StringUtils;

public class LicenceManager
{
    public static boolean hasWebCustomisationOption(String webRegUser, String webRegCode) 
    {
        RegistrationSupport.WebLicence webLicence = new RegistrationSupport.WebLicence(webRegCode, webRegUser);
        return webLicence.isValid() && webLicence.hasWebCustomisationOption();
    }

    /**
     * A non-empty web code alone decides the result; the server licence is checked only when there
     * is no web code.
     */
    public static boolean hasAnyWebAccess(String regUser, String regCode, String webRegUser, String webRegCode) 
    {
        if(!StringUtils.isNullOrEmpty(webRegCode)) {
            RegistrationSupport.WebLicence webLicence = new RegistrationSupport.WebLicence(webRegCode, !StringUtils.isNullOrEmpty(webRegUser) ? webRegUser : regUser);
            return webLicence.isValid();
        }
        RegistrationSupport.ServerLicence serverLicence = new RegistrationSupport.ServerLicence(regCode, regUser); 
        return serverLicence.isValid();
    }

    /**
     * Returns -1 for an invalid server licence, otherwise its edition.
     */
    public static int getServerEdition(String regUser, String regCode) 
    {
        RegistrationSupport.ServerLicence serverLicence = new RegistrationSupport.ServerLicence(regCode, regUser); 
        return serverLicence.isValid() ? serverLicence.edition : -1;
    }
	
	public static String getClientLicenceDescription(String regUser, String regCode)
	{
		RegistrationSupport.ClientLicence clientLicence = new RegistrationSupport.ClientLicence(regCode, regUser); 
		return clientLicence.getDescription();
	}

    /**
     * Only a null web code counts as having no web licence here. An empty web code still builds a
     * WebLicence, whereas hasAnyWebAccess treats an empty code as absent.
     */
    public static String getLicenseDescription(boolean detailed, String regUser, String regCode, String webRegUser, String webRegCode)
    {
        RegistrationSupport.ServerLicence serverLicence = new RegistrationSupport.ServerLicence(regCode, regUser); 
        String licenceDescription = serverLicence.getDescription(detailed, webRegCode == null);
        if(webRegCode != null) {
            RegistrationSupport.WebLicence webLicence = new RegistrationSupport.WebLicence(webRegCode, !StringUtils.isNullOrEmpty(webRegUser) ? webRegUser : regUser);
            licenceDescription += ".\n" + webLicence.getDescription(detailed); 
        }
        else {
            licenceDescription += ".\nAdministration only web access";
        }
        return licenceDescription;
    }
}
