/*
 * Holds the state of one file upload identified by a ticket: file name and path, size, bytes
 * received, a status string from the four constants, a batch ID and an optional error. The
 * constructor sets only the ticket; the other public fields are assigned directly.
 */
package telvabex.catdv.server.restapi.dto.misc;

import java.io.File;
import java.util.Map;

import telvabex.common.rest.serialization.DoNotSerialize;
import telvabex.common.rest.serialization.DoNotSerializeIfNull;

public class FileUploadSession {
	public static final String STATUS_NEW = "new";
	public static final String STATUS_IN_PROGRESS = "in-progress";
	public static final String STATUS_COMPLETE = "complete";
	public static final String STATUS_FAILED = "failed";

	public String ticket;
	public String filename;
	public String filePath;
	public long fileSize;
	public long bytesUploaded;
	public String status;
	public String batchID;
	
	/**
	 * Left out of the JSON while it is null.
	 */
	@DoNotSerializeIfNull
	public String errorMessage; 

	/**
	 * The server-side file and the metadata map are marked DoNotSerialize and kept out of the JSON
	 * form.
	 */
	@DoNotSerialize
	public File uploadFile;

	@DoNotSerialize
	public Map<String, Object> metadata;

	public FileUploadSession(String ticket) {
		this.ticket = ticket;
	}


}
