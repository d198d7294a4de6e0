/*
 * Carries the type member every notification needs; the service serialises subclass instances into
 * JSON objects before delivery.
 */
package telvabex.catdv.server.notifications;

/**
 * Base notification.  Applications create subclasses of this and declare their
 * own fields in the subclass; the notification type is passed to the constructor.
 */
public class Notification {
	
	public String type;	//mandatory.
	
	public Notification(String type) {
		this.type = type;
	}

}
