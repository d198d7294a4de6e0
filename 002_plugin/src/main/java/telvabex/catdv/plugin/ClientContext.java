/*
 * Gives a command the calling client's software, API version, address, user and group, and offers
 * data calls made as that user; getServerContext reaches the server-wide calls.
 */
package telvabex.catdv.plugin;

import java.io.File;

/**
 * The user and client session a command runs for. Data calls use that user's permissions.
 */
public interface ClientContext {

	public ServerContext getServerContext();

	public String getClientSoftware();

	public int getAPIVersion();

	public String getIPAddress();

	public String getUserName();

	public int getUserID();

	public String getGroupName();

	public int getGroupID();

	public Clip loadClip(int clipID) throws Exception;

	/**
	 * The query text is the same <QUERY><TERM ...> XML that the example commands build, and the
	 * result is the matching clips.
	 */
	public Clip[] performQuery(String queryXML) throws Exception;

	public String[] getDistinctValues(int attributeID, int catalogID, int groupID) throws Exception;

	/**
	 * A new directory in the server's transfer share, for files the client downloads (resultMode 10).
	 */
	public File createDownloadDir() throws Exception;

}
