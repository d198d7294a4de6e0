/*
 * Implements DataContext for servlets and JSP pages, built from either a servlet's context,
 * request and response or a PageContext; both constructors load ServerSettings first. The SQL
 * repository is opened lazily on the first getRepository call and closed by dispose, so code that
 * uses it calls dispose when done, as ListClips does in a finally block. User details come from
 * currentUser, which only setCurrentUser assigns; session properties, group ID and client feature
 * queries return fixed values.
 */
package telvabex.catdv.web.livehtml;

import java.sql.SQLException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.PageContext;

import telvabex.catdv.server.data.DataContext;
import telvabex.catdv.server.data.sql.SQLRepository;
import telvabex.catdv.server.logic.ServerSettings;
import telvabex.catdv.server.model.LoginUser;

public class ServletRequestContext implements DataContext {

	private ServletContext servletContext;
	private HttpServletRequest request;
	private HttpServletResponse response;
    private SQLRepository repository;
	private LoginUser currentUser;

	public ServletRequestContext(ServletContext servletContext, HttpServletRequest request, HttpServletResponse response) throws Exception {
		ServerSettings.load(servletContext);
		this.servletContext=servletContext;
		this.request = request;
		this.response = response;
		this.repository = null;
	}

	public ServletRequestContext(PageContext pageContext) {
		
		ServerSettings.load(pageContext.getServletContext());
		this.servletContext=pageContext.getServletContext();
		this.request = (HttpServletRequest)pageContext.getRequest();
		this.response = (HttpServletResponse)pageContext.getResponse();
		this.repository = null;
	}

	
	
	/**
	 * Opens the repository once per context with client name "LiveHTML" and address "localhost",
	 * then returns that same instance until dispose.
	 */
	public SQLRepository getRepository() throws RuntimeException {
		if (repository==null) {
			repository = SQLRepository.newInstance(ServerSettings.getDbConnectionInfo(),
					  "LiveHTML",
					  "localhost", // ip
					  true,
					  ServerSettings.getServerEdition());
			// only an enterprise server has users to connect as (see ServletUtils.getSecInfo)
			if (ServerSettings.isEnterpriseServer()) repository.setCurrentUser(repository.getUser(System.getProperty("web.user"), false), false);
		}
		return repository;
	}

	
	/**
	 * Calling dispose again does nothing because repository is reset to null, and a later
	 * getRepository opens a new repository. A SQLException from close is printed, not rethrown.
	 */
	public void dispose() {
		if (repository!=null) {
			try {
				repository.close();
			} catch (SQLException e) {
				e.printStackTrace();
			}
			repository = null;
		}
	}
	
	public String getCurrentClient() {
		return "JSP";
	}

	public Integer getCurrentGroupID() {
		return null;
	}

	/**
	 * Returns -1 when setCurrentUser has not been called; the name and role getters likewise
	 * return "" and -1.
	 */
	public int getCurrentUserID() {
		return currentUser!=null ?
				currentUser.getUserID() :
				-1;
	}




	public String getCurrentUserName() {
		return currentUser!=null ?
				currentUser.getName() :
				"";
	}

	public Integer getCurrentUsersRoleID() {
		return currentUser!=null ?
				currentUser.getRoleID() :
				-1;
	}

	public LoginUser getCurrentUser() {
		return currentUser;
	}

	/**
	 * user must be non-null because user.getUser() is called on it, and this call opens the
	 * repository if it is not open yet.
	 */
	public void setCurrentUser(LoginUser user, boolean isLogin) {
		currentUser = user;
		getRepository().setCurrentUser(user.getUser(), isLogin);
	}

	
	public boolean clientSupportsNewMetadataModel() {
		return false;
	}




	public boolean clientSupportsNewMarkerModel() {
		return false;
	}




	public boolean clientSupportsFeature(int featureCode) {
		return false;
	}




	public String getClientAddress() {
		return request.getRemoteAddr();
	}




	public String getSessionProperty(String name) {
		return null;
	}




	public void setSessionProperty(String name, String value) {
	}



	public String getSessionKey() {
		return null;
	}

}
