/*
 * Maps REST selectors onto node requests sent through AsperaManager.makeNodeRequest. GET returns
 * the fixed starting directory or a directory listing. POST sets up downloads and uploads, or
 * creates directories and XML sidecar files. PUT renames or moves a file, and DELETE removes one.
 * Each request body is built here as a JSON string, with caller-supplied paths passed through
 * JSONSerializer.serialise, which must emit a quoted JSON string since no quotes are added around
 * it. Download and upload audit entries are written before the node call, so a failed setup still
 * leaves a log record.
 */
package telvabex.catdv.server.restapi;

import javax.xml.bind.DatatypeConverter;

import org.h2.util.StringUtils;

import telvabex.catdv.server.data.AuditLog;
import telvabex.catdv.server.restapi.dto.assets.Clip;
import telvabex.catdv.server.restapi.logic.AsperaManager;
import telvabex.catdv.server.restapi.logic.ClipManager;
import telvabex.catdv.server.restapi.logic.UploadManager;
import telvabex.common.rest.NotFoundException;
import telvabex.common.rest.PostData;
import telvabex.common.rest.SerializedRequestHandler;
import telvabex.common.rest.serialization.JSONObject;
import telvabex.common.rest.serialization.JSONSerializer;
import telvabex.common.rest.serialization.XMLWriter;
import telvabex.util.DateTime;
import telvabex.util.PathUtils;

public class AsperaHandler extends SerializedRequestHandler<CatDVRestRequestContext> {
	/**
	 * Pattern used to name the folder generated by the upload branch when the caller gives no
	 * path.
	 */
	private static final String ISO_DATE_TIME_MILLIS_FORMAT = "YYYY-MM-dd-HH-mm-ss.SSS";
	private static final String startingDirectory = "/";		// TODO - allow catalog or TMV to specify a base directory?
	
	@Override
	protected Object processGet(CatDVRestRequestContext context) throws Exception {
		// Only the first selector is examined; any name other than the two handled here falls
		// through to NotFoundException.
		final String selector = context.getFirstSelector();
		if(selector.equals("startingDirectory")) {
			return startingDirectory;		// does this need to be in a JSON object?
		}
		if(selector.equals("directory")) {
			String path = context.getMandatoryParameter("path");
			// The browse reply from the node is returned as is.
			return AsperaManager.makeNodeRequest(context, "browse", "{ \"path\" : " + JSONSerializer.serialise(path) + " }");
		}
		throw new NotFoundException(context);
	}
	
	@Override
	protected Object processPost(CatDVRestRequestContext context, PostData postData) throws Exception {
		final String selector = context.getFirstSelector();
		JSONObject jsonParams = postData.getJSONObject();
		// POST needs both a selector and a JSON body; if either is missing the request is reported
		// as not found rather than as a bad argument.
		if(selector == null || jsonParams == null)
			throw new NotFoundException(context);
		
		if(selector.equals("download")) {
			// An explicit path takes precedence over clipID when the body holds both.
			if(jsonParams.containsKey("path") == true) {
				// Aspera download path by $folder/$file
				String path = jsonParams.getString("path");
				if(StringUtils.isNullOrEmpty(path) == true)
					throw new IllegalArgumentException("Missing 'path'");
				AuditLog.log(context, 12, "Aspera Download", path);
				String spec = "{\"transfer_requests\": [ {\"transfer_request\": {\"paths\": [ {\"source\": "+JSONSerializer.serialise(path)+" } ] } } ] }";
				return AsperaManager.makeNodeRequest(context, "download_setup", spec);

			} else if(jsonParams.containsKey("clipID") == true) {
				// Aspera download by clip ID / media type
				int clipID = jsonParams.getMandatoryInteger("clipID");
				// Defaults to "orig" when the body has no mediaType, and is passed to
				// getAsperaTarget together with the clip's media file path.
				String mediaType = jsonParams.getString("mediaType", "orig");
				Clip clip = ClipManager.getClip(context, clipID, 17, true);
				if(clip == null) {
					throw new NotFoundException(context);
				}
				if(clip.media == null || clip.catalog == null)
					throw new IllegalArgumentException("Clip has no associate media or catalog");
				AsperaManager.AsperaTarget target = AsperaManager.getAsperaTarget(context, clip.media.filePath, mediaType);
				if(target == null)
					throw new IllegalArgumentException("Can't find Aspera target for clips");
	
				// The audit record names the clip's media file path, not the node-side asperaPath
				// that is actually requested.
				AuditLog.log(context, 12, "Aspera Download", clip.media.filePath);
				String spec = "{\"transfer_requests\": [ {\"transfer_request\": {\"paths\": [ { \"source\":"
						+ JSONSerializer.serialise(target.asperaPath)+" } ] } } ] }";
				// Uses the target overload of makeNodeRequest, unlike every other call here, which
				// passes the context.
				return AsperaManager.makeNodeRequest(target, "download_setup", spec);
			} else {
				throw new IllegalArgumentException("Missing 'path' or 'clipID' parameter");
			}
			
		} else if(selector.equals("upload")) {
			String path = jsonParams.getString("path");

			// A target is required even when the caller supplies a path, although upload_path is
			// only read when path is null.
			AsperaManager.AsperaTarget target = AsperaManager.getAsperaTarget(context);
			if(target == null)
				throw new IllegalArgumentException("Can't find Aspera target for files");

			String uploadPath;
			if(path != null) {
				uploadPath = path;
			} else {
				// Without a path, a folder named from the current time is made under
				// target.upload_path. The create call runs before upload_setup so the destination
				// exists.
				uploadPath = PathUtils.append(target.upload_path, "/", DateTime.Now().format(ISO_DATE_TIME_MILLIS_FORMAT));
				AsperaManager.makeNodeRequest(context, "create", "{\"paths\": [ {\"path\":" + JSONSerializer.serialise(uploadPath) +",\"type\":\"directory\" }]}");
			}
			AuditLog.log(context, 14, "Aspera Upload", uploadPath);
			String spec = "{\"transfer_requests\": [ {\"transfer_request\": {\"paths\": [{}],\"destination_root\": "
					+ JSONSerializer.serialise(uploadPath) + " } } ] }";
			Object reply = AsperaManager.makeNodeRequest(context, "upload_setup", spec);
			// Returns the node's setup reply under spec alongside uploadPath, so a caller whose
			// folder was generated learns its name.
			JSONObject jsonReply = new JSONObject();
			jsonReply.put("uploadPath",  uploadPath);
			jsonReply.put("spec", reply);
			return jsonReply;
			
		} else if(selector.equals("directory")) {
			String path = jsonParams.getString("path");
			if(StringUtils.isNullOrEmpty(path))
				throw new IllegalArgumentException("Missing 'path' parameter");

			// Creates one directory at the given path; unlike upload, no audit entry is written.
			return AsperaManager.makeNodeRequest(context, "create", "{\"paths\": [ {\"path\":" + JSONSerializer.serialise(path) +",\"type\":\"directory\" }]}");

		} else if(selector.equals("sidecar")) {
			String path = jsonParams.getString("path");
			if(StringUtils.isNullOrEmpty(path))
				throw new IllegalArgumentException("Missing 'path' parameter");

			JSONObject metadata = jsonParams.getJSONObject("metadata");
			if(metadata == null)
				throw new IllegalArgumentException("Missing 'metadata' parameter");

			AuditLog.log(context, 14, "Aspera Upload", path);
			StringBuilder sb = new StringBuilder();
			XMLWriter xmlWriter = new XMLWriter(sb);
			// metadata is rendered as XML into sb by UploadManager.writeSidecarXml before the
			// create request is built.
			UploadManager.writeSidecarXml(context, metadata, xmlWriter);
			String sidecar = sb.toString();

			// The sidecar is stored beside path with .xml appended. Its UTF-8 bytes are sent as
			// base64 in contents, which needs no JSON escaping, so it is quoted directly instead
			// of going through serialise.
			return AsperaManager.makeNodeRequest(context, "create", "{\"paths\": [ {\"path\": " + JSONSerializer.serialise(path + ".xml") +",\"type\":\"file\",\"contents\":\""
					+ DatatypeConverter.printBase64Binary(sidecar.getBytes("UTF-8"))+"\"}]}");
		}
		throw new NotFoundException(context);
	}
	
	@Override
	protected Object processPut(CatDVRestRequestContext context, PostData postData) throws Exception {
		final String selector = context.getFirstSelector();
		JSONObject jsonParams = postData.getJSONObject();
		if(selector == null || jsonParams == null)
			throw new NotFoundException(context);
		
		if(selector.equals("file")) {
			String path = jsonParams.getString("path");
			if(StringUtils.isNullOrEmpty(path) == true)
				throw new IllegalArgumentException("Missing 'path' parameter");
			String newName = jsonParams.getString("newName");
			if(StringUtils.isNullOrEmpty(newName) == true)
				throw new IllegalArgumentException("Missing 'newName'");
			
			// if newName has path elements this will act as a move
			String spec = "{\"paths\" : [{ \"path\" : " + JSONSerializer.serialise(PathUtils.getFolderPath(path))
					+ ", \"source\" : " + JSONSerializer.serialise(PathUtils.getFilename(path))
					+ ", \"destination\" : " + JSONSerializer.serialise(newName)
					+ " }]}";
			// path is split into its folder part and its filename, with newName as the
			// destination, so the rename is made relative to that folder.
			return AsperaManager.makeNodeRequest(context, "rename", spec);			
		}
		throw new NotFoundException(context);
	}
	
	@Override
	protected Object processDelete(CatDVRestRequestContext context, PostData postData) throws Exception {
		final String selector = context.getFirstSelector();
		JSONObject jsonParams = postData.getJSONObject();
		if(selector == null || jsonParams == null)
			throw new NotFoundException(context);
		
		if(selector.equals("file")) {
			String path = jsonParams.getString("path");
			if(StringUtils.isNullOrEmpty(path) == true)
				throw new IllegalArgumentException("Missing 'path' parameter");

			// Deletes exactly the one path given. Nothing here checks whether it names a file or a
			// directory.
			return AsperaManager.makeNodeRequest(context, "delete", "{\"paths\" : [ { \"path\" : " + JSONSerializer.serialise(path)+" }]}");
		}
		throw new NotFoundException(context);
	}
}
