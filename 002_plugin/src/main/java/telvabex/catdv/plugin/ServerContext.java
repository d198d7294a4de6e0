/*
 * Server-wide calls for plugins: version, licence details and database URL, plus data calls that
 * take the ID of the user whose permissions apply.
 */
package telvabex.catdv.plugin;

public interface ServerContext {

	public String getVersion();

	public String getLicenseUser();

	public String getLicenseDesc();

	public String getDatabaseURL();

	/**
	 * Data calls run with the permissions of the given user.
	 */
	public Clip loadClip(int id, int userId) throws Exception;

	/**
	 * The query takes the same XML form that ArchiveUtils passes, for example a single TERM with
	 * ATTR, OP and PARAMS.
	 */
	public Clip[] performQuery(String query, int userId) throws Exception;

	/**
	 * Returns the clips that could not be saved as they now are on the server, or null.
	 */
	public Clip[] saveChanges(Clip[] clips, int userId) throws Exception;

	/**
	 * A catalog or group ID of -1 means any.
	 */
	public String[] getDistinctValues(int attributeID, int catalogID, int groupID) throws Exception;

}
