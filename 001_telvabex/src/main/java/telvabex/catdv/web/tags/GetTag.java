package telvabex.catdv.web.tags;

import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.TagSupport;

import telvabex.catdv.server.logic.CacheManager;
import telvabex.catdv.server.restapi.CatDVRestRequestContext;
import telvabex.catdv.server.restapi.CatDVRestService;
import telvabex.catdv.server.restapi.dto.settings.Info;
import telvabex.catdv.shared.SUser;
import telvabex.common.rest.PartialResultSet;
import telvabex.common.rest.Reply;
import telvabex.common.rest.SerializedRequestHandler;
import telvabex.common.rest.serialization.JSONObject;
import telvabex.common.rest.serialization.JSONObjectSerializer;

public class GetTag extends TagSupport {
	private static final long serialVersionUID = 1L;
	private static final int API_VERSION = 2;

	private String[] pathElements;
	private String[][] parameters;
	/**
	 * Mirrors parameters as a name-to-value map; only its default key is consulted.
	 */
	private Map<String,String> arguments = new HashMap<String,String>();
	/**
	 * Rows for the body loop and the position of the next one; both are reset on every doStartTag.
	 */
	private Object[] resultSet = null;
	private int resultSetIndex = 0;
	private String resultVariable;

	
	/**
	 * A parameter without '=' gets the value true, and for a=b=c only b is kept as the value.
	 * Because a request parameter may be read here, pageContext must be set before the path
	 * attribute, which the JSP tag lifecycle does.
	 */
	public void setPath(String path) throws Exception {
		parameters = null;
		arguments.clear();
		int argSeparatorIndex = path.indexOf("?");
		if (argSeparatorIndex != -1) {
      String[] args = path.substring(argSeparatorIndex+1).split("&");
      parameters = new String[args.length][2];
      for (int i=0; i<args.length; i++) {
      	String arg = args[i];
      	String[] nameValue = arg.split("=");
      	parameters[i] = nameValue;
      	arguments.put(nameValue[0], nameValue.length > 1? nameValue[1] : "true");
      }
      
      path = path.substring(0, argSeparatorIndex);
   }
    
		pathElements = path.split("/");

		resultVariable = pathElements[pathElements.length-1];
		
		// if the last path element is a parameter reference rather than an actual element ID e.g "catalogs/$catalogID"
		// substitute the value of the matching request parameter instead: e.g "catalogs/123"
		if ((resultVariable.startsWith("$") || resultVariable.matches("[0-9]+")) && pathElements.length > 1) {
			String urlParameter = resultVariable.startsWith("$") ? pageContext.getRequest().getParameter(resultVariable.substring(1)) : null;
      if (urlParameter != null) {
      	pathElements[pathElements.length-1] = urlParameter;
      }
      resultVariable = pathElements[pathElements.length-2];
		} 

		// turn plurals to singular for the resultVariable
		if (resultVariable.endsWith("ies")) {
			resultVariable = resultVariable.substring(0, resultVariable.length() - 3) + "y";
		} else if (resultVariable.endsWith("ses")) {
			resultVariable = resultVariable.substring(0, resultVariable.length() - 2);
		} else if (resultVariable.endsWith("s")) {
			resultVariable = resultVariable.substring(0, resultVariable.length() - 1);
		}
	}
	
	@Override
	public int doStartTag() throws JspException {
		try {
			Object result = callHandler(1, pathElements, parameters, null);
			// A partial result, list or array becomes one JSONObject row per item, a single Info
			// or other object becomes one row, and a String is published unchanged. A null reply
			// falls back to the default argument when one was given.
			if (result instanceof PartialResultSet<?>) {
				resultSet = new JSONObject[((PartialResultSet<?>)result).items.size()];
				for (int i=0; i<resultSet.length; i++) {
					resultSet[i] = (JSONObject)JSONObjectSerializer.serialise(((PartialResultSet<?>)result).items.get(i));
				}
				resultSetIndex = 0;
			} else if (result instanceof List<?>) {
				resultSet = new JSONObject[((List<?>)result).size()];
				for (int i=0; i<resultSet.length; i++) {
					resultSet[i] = (JSONObject)JSONObjectSerializer.serialise(((List<?>)result).get(i));
				}
				resultSetIndex = 0;
			} else if (result != null && result.getClass().isArray()) {
				int len = Array.getLength(result);
				resultSet = new JSONObject[len];
				for (int i=0; i<resultSet.length; i++) {
					resultSet[i] = (JSONObject)JSONObjectSerializer.serialise(Array.get(result, i));
				}
				resultSetIndex = 0;
			} else if (result instanceof Info) {
				resultSet = new JSONObject[] {(JSONObject)JSONObjectSerializer.serialise(result)};
				resultSetIndex = 0;
			} else if (result instanceof String) {
				resultSet = new String[] {(String)result};
				resultSetIndex = 0;
			} else if (result == null && arguments.containsKey("default")) {
        resultSet = new String[] {arguments.get("default")};
        resultSetIndex = 0;
			} else {
				resultSet = new JSONObject[1];
				resultSet[0] = (JSONObject)JSONObjectSerializer.serialise(result);
				resultSetIndex = 0;
			}
			// An empty result publishes nothing and skips the body entirely.
			return nextRow() ? EVAL_BODY_INCLUDE : SKIP_BODY;
		} catch (Exception e) {
			throw new JspException(e.getMessage(), e);
		}
	}

	@Override
	public int doAfterBody() throws JspException {
		// Returning EVAL_BODY_AGAIN after publishing the next row makes the container run the body
		// once more, until the rows run out.
		return nextRow() ? TagSupport.EVAL_BODY_AGAIN : TagSupport.SKIP_BODY;
	}

	@Override
	public int doEndTag() throws JspException {
		return TagSupport.EVAL_PAGE;
	}
	
	private boolean nextRow() {
		if (resultSetIndex < resultSet.length) {
			pageContext.setAttribute(resultVariable, resultSet[resultSetIndex++], PageContext.PAGE_SCOPE);
			return true;
		}
		return false;
	}
	
	   /**
	    * The first path element selects the handler, and an unknown element raises an error naming
	    * it. Query parameters are passed as single-value arrays, and the page attribute client is
	    * forwarded with the request.
	    */
	   private Object callHandler(int requestMethod, String[] pathElements, String[][] parameters, JSONObject postData) throws Exception {
	  	 
	      SerializedRequestHandler<CatDVRestRequestContext> handler = (SerializedRequestHandler)CatDVRestService.getRequestHandler(pathElements[0]);
	      
	      if (handler == null) {
	    	  throw new Exception("Endpoint '" + pathElements[0] + "' - not found");
	      }
	            
	      Map<String,String[]> parameterMap = new HashMap<String,String[]>();
	      if (parameters != null) {
	         for (int i=0; i<parameters.length; i++) {
	            parameterMap.put(parameters[i][0], new String[] {parameters[i].length > 1 ? parameters[i][1] : "true"});
	         }
	      } 

	      ServletContext servletContext = super.pageContext.getServletContext();
	      HttpServletRequest request = (HttpServletRequest)super.pageContext.getRequest();
	      String client = (String)super.pageContext.getAttribute("client");
	      
	      CatDVRestRequestContext context = null;
	      try {
	      	// wrap servletRequest in REST object
	    	  context = new CatDVRestRequestContext(servletContext, request, requestMethod, API_VERSION, pathElements, parameterMap, client);
	    	  
	    	  // run as the system user
	    	  context.getRepository().setCurrentUser(SUser.SYSTEM_USER, false);
	    	  
	    	// check that caches are up-to-date
	        CacheManager.checkCaches(context);
	    	  
	    	  // A failed reply becomes an exception carrying the handler's error message, or
	    	  // Unknown when there is none, which doStartTag rethrows as a JspException; the
	    	  // context is disposed either way.
	    	  Reply reply = handler.getReply(context, postData);
	    	  if (reply.status != "OK") throw new Exception(reply.errorMessage != null? reply.errorMessage.toString() : "Unknown");
	    	  return reply.data;
	      
	      } finally {
	         if (context != null) {
	            context.dispose();
	         }
	      }
	   }
}
