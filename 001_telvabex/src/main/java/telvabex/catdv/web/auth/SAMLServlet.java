/*
 * Signs users in through SAML. A GET redirects the browser to the authentication URL that
 * AuthenticationManager builds from the "fwd" parameter. A POST takes the base64 SAMLResponse,
 * decodes and validates it, and reads the username and role from assertion attributes that are
 * named by system properties; group mappings can replace that role. logon then finds or creates
 * the account. The user is sent to a desktop login page with a one-time token, or a web session is
 * started and the browser is redirected. Any exception in either handler is logged and answered
 * with status 400.
 */
package telvabex.catdv.web.auth;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import telvabex.catdv.server.CatDVServer;
import telvabex.catdv.server.data.PermissionsData;
import telvabex.catdv.server.logic.AuthenticationManager;
import telvabex.catdv.server.logic.LDAPManager;
import telvabex.catdv.server.model.LoginUser;
import telvabex.catdv.server.restapi.CatDVRestRequestContext;
import telvabex.catdv.server.restapi.logic.SessionManager;
import telvabex.catdv.shared.SRole;
import telvabex.catdv.shared.SUser;
import telvabex.common.rest.serialization.JSONSerializer;
import telvabex.util.Log;
import telvabex.util.StringUtils;

public class SAMLServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Names of the form parameters that the identity provider posts back.
	 */
	protected static final String SAML_RESPONSE		= "SAMLResponse";
	protected static final String RELAY_STATE 		= "RelayState";

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    	try {
    		String url = AuthenticationManager.getAuthenticationURL(request.getParameter("fwd"));
    		Log.info("Redirecting to: " + url);
    		response.sendRedirect(url);	 	    		    
    	} catch (Exception e) {
    		Log.error(e);
    		e.printStackTrace();
        	response.setStatus(HttpServletResponse.SC_BAD_REQUEST);    		
		}
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    	try {
    		ServletContext servletContext 		 = this.getServletContext();
    		CatDVRestRequestContext context 	 = new CatDVRestRequestContext(servletContext, 2, request, response, "WEB", false);
        	String base64Assertion				 = request.getParameter(SAML_RESPONSE);
        	if (base64Assertion==null) {
        		throw new Exception("SAMLResponse parameter missing");
        	}
        	// Decode assertion
        	String assertionXml = new String(Base64.getDecoder().decode(base64Assertion), Charset.forName("UTF-8"));
        	Log.info(assertionXml);
        	// Validate assertion and extract username
    		Map<String, Object> assertion = AuthenticationManager.validateAssertion(assertionXml);
        	
        	Log.debug("SAML Assertion: " + JSONSerializer.serialise(assertion));

        	String username = null;
        	Log.info("SAML authentication successful");
        	// If this property is set, the named attribute must be present or the login fails; if
        	// it is not set, the "userIdentifier" entry is used instead.
        	String usernameAttribute = System.getProperty("saml.usernameAttribute");
        	if (usernameAttribute!=null) {
        		Log.debug("SAML usernameAttribute: " + usernameAttribute);
        		username = (String)assertion.get(usernameAttribute);
        		if (username==null) {
        			throw new Exception("Attribute specified in 'saml.usernameAttribute' not found in SAML assertion");
        		}
        	} else {
        		username = (String)assertion.get("userIdentifier");
        	}
        	Log.debug("SAML username: " + username);
        	
        	// Lookup user's role
        	String catDVRole = null;
        	// This role attribute is optional; if the property is unset, catDVRole stays null
        	// until the group check or the default role in logon.
        	String roleAttribute = System.getProperty("saml.roleAttribute");
        	if (roleAttribute!=null) {
        		Log.debug("SAML roleAttribute: " + roleAttribute);
        		catDVRole = (String)assertion.get(roleAttribute);
        		Log.debug("SAML catDVRole: " + catDVRole);
        	}
        	// Group membership mapped to a role overrides the role attribute
        	String groupsAttribute = System.getProperty("saml.groupsAttribute");
        	if (groupsAttribute!=null) {
        		Log.debug("SAML groupsAttribute: " + groupsAttribute);
        		Object groupsAssertionValue = assertion.get(groupsAttribute);
        		List<String> samlGroups = null;
        		// A multi-valued attribute arrives as a List. Any other value is wrapped as a
        		// one-element list, so "editors" becomes ["editors"].
        		if (groupsAssertionValue instanceof List) {
            		samlGroups = (List<String>) groupsAssertionValue;
        		} else {
            		samlGroups = new ArrayList<String>();
            		samlGroups.add((String) groupsAssertionValue);
        		}
        		if (samlGroups!=null) {
        			Log.debug("SAML groups: " + samlGroups.toString());
        			// The lookup result replaces any role taken from the role attribute, even when
        			// no mapping matches and it returns null.
        			catDVRole = lookupRole(context, username, samlGroups);
        			Log.debug("SAML catDVRole: " + (catDVRole!=null ? catDVRole : "Not Found!"));
        		}
        	}
      
        	// Log user on
        	LoginUser loginUser = this.logon(context, username, catDVRole);
        	
            String relay = request.getParameter(RELAY_STATE);
            Log.info("RelayState:" + relay);
	    	// Only the exact, case-sensitive RelayState "RMI" takes the desktop path.
	    	if (relay!=null && relay.equals("RMI")) {
	           	// The server issues a token for this user, which the JSP receives along with the
	           	// UTF-8 URL-encoded user name.
	           	String token = CatDVServer.getInstance().registerSAMLLogin(loginUser);
	        	String redirect = "/catdv/desktop/saml-login.jsp?loginUser=" + URLEncoder.encode(loginUser.getName(),"UTF-8") + "&loginToken=" + token;
	        	Log.info("RMI Login - redirect to saml-login for user:" + loginUser.getName());
	    		response.sendRedirect(redirect);
	    	} else {
	    		// Initialise login session
	    		SessionManager.connectWithCredentials(context, loginUser, null, null);
	    		// RelayState is followed only when it is non-empty and passes isLocalTarget;
	    		// otherwise the browser goes to the relative page default.jsp.
	    		String redirect = (!StringUtils.isNullOrEmpty(relay) && isLocalTarget(request, relay)) ? relay : "default.jsp";
	    		Log.info("REST Login - redirect to:" + redirect);
	    	    response.sendRedirect(redirect);	    		
	    	}
	    	     	 
    	} catch (Exception e) {
    		Log.error(e);
    		e.printStackTrace();
        	// Errors reach the browser as a bare 400 with no redirect.
        	response.setStatus(HttpServletResponse.SC_BAD_REQUEST);       		
		}
    }

	private static boolean isLocalTarget(HttpServletRequest request, String target) {
		if (target.indexOf('\\') >= 0) return false;
		try {
			URI uri = new URI(target);
			String scheme = uri.getScheme();
			if (scheme == null && uri.getRawAuthority() == null) {
				return !target.startsWith("//");
			}
			return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
				&& uri.getHost() != null && uri.getHost().equalsIgnoreCase(request.getServerName());
		} catch (URISyntaxException e) {
			return false;
		}
	}

	/**
	 * Returns the stored account for the identifier, or creates one. The SAML role is applied to
	 * new and existing accounts.
	 */
	private LoginUser logon(CatDVRestRequestContext context, String userIdentifier, String samlRoleName) throws Exception 
	{
		boolean updateUser   = false;
		// Lookup user by username/identifier
		LoginUser loginUser = PermissionsData.getLoginUser(context, userIdentifier);
		if(loginUser == null) { 
			//User not found in DB - create account
	 		SUser newUser 		= new SUser(-1);
	 		newUser.name 		= userIdentifier;
	 		newUser.password 	= 0;
	 		newUser.notes		= "SAML linked account";
 			// Find default role for SAML user
 			if (samlRoleName==null) {
	 			// The default role is consulted only when a new account is created and neither the
	 			// role attribute nor a group mapping supplied a role.
	 			samlRoleName = System.getProperty("saml.defaultRole");
	 			if (samlRoleName==null) throw new Exception("Default SAML Role ('saml.defaultRole') not configured");
 			}
 			SRole sRole = PermissionsData.getRoleByName(context, samlRoleName);
			// A role name that does not exist blocks account creation.
			if (sRole==null) throw new Exception("SAML Login - Role '" + samlRoleName + "' not found");
	 		newUser.roleID = sRole.ID;
	 		updateUser = true;
	 		loginUser = new LoginUser(newUser);
		} else {
	 		if(loginUser.isInactive()) 
	 		{
	 			// A de-activated account is refused; doPost catches this and answers 400.
	 			throw new RuntimeException("This user account has been de-activated.");
	 		}
			// For an existing user, a role name that matches no role is ignored, and the stored
			// role is kept.
			if (samlRoleName!=null) {
		 		SRole samlRole = PermissionsData.getRoleByName(context, samlRoleName);
		 		if (samlRole!=null && loginUser.getRoleID() != samlRole.ID) {
		 			loginUser.setRoleID(samlRole.ID);
		 			updateUser = true;
		 		}
			}			
		}
		
		// Saves only when the account is new or its role changed. The saved copy returned here
		// replaces the in-memory one.
		if (updateUser) {
	 		loginUser = PermissionsData.saveLoginUser(context, loginUser);
		}
		
		return loginUser;
	}
	
	
	/**
	 * Returns the name of the role from the first group mapping, in array order, whose groups are
	 * all in the user's groups and whose role exists, or null if none fits. For example, a mapping
	 * of [A, B] to "Editor" matches groups [A, B, C] but not [A]. A mapping with no groups matches
	 * every user.
	 */
	private String lookupRole(CatDVRestRequestContext context, String username, List<String> usersGroups) throws Exception 
	{
		List<SRole> roles = PermissionsData.getRoles(context, -1);
		// Roles are indexed by name; if two roles share a name, the later one wins.
		Map<String,SRole> roleLookup = new Hashtable<String,SRole>();
		for (SRole role:roles) {
			roleLookup.put(role.name, role);
		}
		LDAPManager.GroupMapping[] groupMappings = LDAPManager.getGroupMap();
		for (int i=0; i<groupMappings.length; i++) {
			LDAPManager.GroupMapping groupMapping = groupMappings[i];
			if (usersGroups.containsAll(Arrays.asList(groupMapping.ldapGroups))) {
				SRole role = roleLookup.get(groupMapping.catDVRole);
				if (role!=null) {
					return role.name;
				} else {
					// A mapping that names an unknown role is reported and skipped, and later
					// mappings are still tried.
					System.out.println("ERROR: Bad LDAP Mapping: '" + groupMapping.catDVRole + "' is not a valid CatDV role");
				}
			}
		}
		return null;
	}	

}
