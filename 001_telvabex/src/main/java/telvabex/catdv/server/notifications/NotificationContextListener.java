package telvabex.catdv.server.notifications;

import javax.servlet.ServletContextEvent;
import javax.servlet.http.HttpSession;
import javax.websocket.DeploymentException;
import javax.websocket.HandshakeResponse;
import javax.websocket.server.HandshakeRequest;
import javax.websocket.server.ServerContainer;
import javax.websocket.server.ServerEndpointConfig;

import org.apache.tomcat.websocket.server.WsContextListener;

import telvabex.catdv.server.logic.ServerSettings;

/**
 * This is a little class that just inherits from the Tomcat one, but adds an
 * extra notifications WebSocket endpoint (<code>/catdv/notifications</code> in
 * development mode, <code>/notifications</code> otherwise) for the Notification Service.
 */
public class NotificationContextListener extends WsContextListener {
	
	@Override
	public void contextInitialized(ServletContextEvent sce) {
		super.contextInitialized(sce);

        ServerContainer sc = (ServerContainer) sce.getServletContext().getAttribute(javax.websocket.server.ServerContainer.class.getName());
        try {
        	String endpointURL = ServerSettings.isDevelopmentMode() ? "/catdv/notifications" : "/notifications"; 
            ServerEndpointConfig config = ServerEndpointConfig.Builder.create(WebsocketEndpoint.class, endpointURL).configurator(new ServerEndpointConfig.Configurator() {
            	@Override
            	public void modifyHandshake(ServerEndpointConfig sec, HandshakeRequest request, HandshakeResponse response) {
            		// the endpoint checks the login that the REST API keeps in this HTTP session, if any
            		if (request.getHttpSession() != null)
            			sec.getUserProperties().put(HttpSession.class.getName(), request.getHttpSession());
            	}
            }).build();
            sc.addEndpoint(config);           
        }
        catch (DeploymentException e) {
            throw new IllegalStateException(e);
        }
	}

}
