/*
 * One row of a status display: a numeric level, a message, details that default to an empty
 * string, and extendedDetails. equals and hashCode use only status, message and details, so two
 * statuses that differ only in extendedDetails count as equal.
 */
package telvabex.catdv.controlpanel.logic;

import java.util.Objects;

/**
 * One status row: 0 waiting, 1 OK, 2 warning, 3 error. Two statuses are equal when status,
 * message and details match, so the monitor only notifies observers of real changes.
 */
public class Status {

	public int status;
	public String message;
	/**
	 * Empty rather than null by default; the three-argument constructor can still set null, which
	 * Objects.equals matches only to another null.
	 */
	public String details = "";
	public String extendedDetails;

	public Status() {
	}

	public Status(int status, String message) {
		this.status = status;
		this.message = message;
	}

	public Status(int status, String message, String details) {
		this(status, message);
		this.details = details;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Status)) return false;
		Status other = (Status) obj;
		return status == other.status && Objects.equals(message, other.message) && Objects.equals(details, other.details);
	}

	@Override
	public int hashCode() {
		return Objects.hash(status, message, details);
	}

	@Override
	public String toString() {
		return status + ": " + message;
	}
}
