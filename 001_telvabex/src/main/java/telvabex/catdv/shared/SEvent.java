/*
 * Holds one event row, with group, user and catalog IDs at -1 by default. copy casts copyObject's
 * result to SEvent, so any other type would throw ClassCastException there.
 */
package telvabex.catdv.shared;

/** A row of the event table. */
public class SEvent extends ServerObject {
	private static final long serialVersionUID = 1L;

	public int groupID = -1;
	public int userID = -1;
	public int catalogID = -1;
	public long startTime;
	public long endTime;
	public String name;
	public String notes;
	public String metadata;
	public String history;

	public SEvent(int ID) {
		super(ID);
	}

	public SEvent copy() {
		return (SEvent)copyObject();
	}
}
