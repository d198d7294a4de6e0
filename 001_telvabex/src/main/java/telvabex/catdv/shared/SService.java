/*
 * Holds one service row: the service type whose jobs it runs, a unique ID, a name, a template for
 * showing job data, and its own data. It starts with ID -1.
 */
package telvabex.catdv.shared;

import telvabex.catdv.shared.annotations.DbColumn;

/** A row of the service table: a service that runs jobs of its serviceType. */
public class SService extends ServerObject {
	private static final long serialVersionUID = 1L;

	@DbColumn public String serviceType;
	@DbColumn public String serviceUID;
	@DbColumn public String name;
	/** HTML template that shows a job's data. */
	@DbColumn public String jobDataDesc;
	@DbColumn public String data;

	public SService() {
		super(-1);
	}

	@Override
	public String toString() {
		return name;
	}
}
