package telvabex.catdv.server.restapi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;

import javax.servlet.http.HttpServletRequest;

import telvabex.catdv.server.data.AuditLog;
import telvabex.catdv.server.notifications.NotificationService;
import telvabex.catdv.server.restapi.dto.misc.FileUploadSession;
import telvabex.catdv.server.restapi.logic.UploadManager;
import telvabex.common.rest.PostData;
import telvabex.common.rest.Reply;
import telvabex.common.rest.SerializedRequestHandler;
import telvabex.common.rest.serialization.JSONObject;
import telvabex.util.FileUtils;
import telvabex.util.StringUtils;

/**
 * POST creates an upload session and a temporary file. Each PUT appends data to that file, and
 * once all bytes are in, the file is moved under the upload directory.
 */
public class UploadHandler extends SerializedRequestHandler<CatDVRestRequestContext>
{
	private static final int BUFFER_SIZE = 32*1024;
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	@Override
	public void processRequest(CatDVRestRequestContext context) throws Exception
	{
		// Intercept PUT request - handle manually
		
		if (context.getRequestMethod() == 3)
		{
			handlePut(context);
		}
		else
		{
			super.processRequest(context);
		}
	}
	
	@Override
	protected Object processGet(CatDVRestRequestContext context) throws Exception
	{
		throw new UnsupportedOperationException();
	}
	
	@Override
	protected Object processPost(CatDVRestRequestContext context, PostData postData) throws Exception
	{
        // Handle POST requests - these create a new upload session
        
        JSONObject jsonUploadDetails = postData.getJSONObject();
        
        String clientFilename = jsonUploadDetails.getString("filename");
        if (clientFilename == null) 
        {
            throw new IllegalArgumentException("Missing 'filename' parameter");
        }
        String clientFilePath = jsonUploadDetails.getString("filePath");
        // -1 is the marker for an absent value, so a client that sends -1 explicitly is treated as
        // missing. A size of 0 is accepted.
        long clientFileSize = jsonUploadDetails.getLong("fileSize", -1);
        if (clientFileSize == -1) 
        {
            throw new IllegalArgumentException("Missing 'fileSize' parameter");
        }
        System.out.println("Uploading "+clientFilename+" "+clientFileSize);
        
        String batchID = jsonUploadDetails.getString("batchID");
        System.out.println("batchID:"+batchID);
        
        JSONObject metadata = (JSONObject) jsonUploadDetails.get("metadata");
        
        FileUploadSession uploadSession = context.getSessionState().createUploadSession(clientFilename, clientFilePath, clientFileSize, metadata);
        
        // Create temporary file to receive uploaded data
        
        int extensionIndex = clientFilename.lastIndexOf(".");
        // The extension keeps its dot: "clip.mov" gives ".mov" and "a.tar.gz" gives ".gz". A name
        // with no dot gives ".bin".
        String extension = (extensionIndex != -1) ? clientFilename.substring(extensionIndex) : ".bin";
        
        File tempFile = File.createTempFile("catdv", extension);
        System.out.println("Using " + tempFile);
        uploadSession.uploadFile = tempFile;
        
        // The temp file's base name, which is unique for each createTempFile call, is passed
        // alongside the client's batchID.
        uploadSession.batchID = context.getSessionState().getOrCreateUploadBatch(batchID, FileUtils.getNameWithoutExtension(tempFile));
        System.out.println("uploadSession.batchID:"+uploadSession.batchID);
        
        // Return details of the upload - the client will then start to PUT the file data.
        
        return uploadSession;
	}
	
	private void handlePut(CatDVRestRequestContext context) throws Exception
	{
        String ticket = context.getFirstSelector();
        FileUploadSession uploadSession = context.getSessionState().getUploadSession(ticket);
        
        // Copy the data from the HttpServletRequest's input stream to the temporary file.
        
        HttpServletRequest request = context.getRequest();
        
        InputStream is = null;
        OutputStream fileStream = null;
        try
        {
        	is = request.getInputStream();
        	// Opened in append mode so that successive PUT requests add their chunks to the same
        	// temporary file instead of overwriting it. Chunks are joined in the order the PUTs
        	// arrive.
        	fileStream = new FileOutputStream(uploadSession.uploadFile, true);
            
        	byte[] buffer = new byte[BUFFER_SIZE];
        	int numBytes;
        	// read returns -1 at end of stream, which ends the loop.
        	while((numBytes = is.read(buffer)) > 0)
        	{
        		fileStream.write(buffer, 0, numBytes);
        		uploadSession.bytesUploaded += numBytes;
        	}	
        }
        finally
        {
        	if (fileStream != null) fileStream.close();
        	if (is != null) is.close();
        }

        
        // The file is finished only when the byte count exactly matches the declared size. If more
        // bytes arrive than were declared, the counts never match and the status stays
        // "in-progress".
        if (uploadSession.bytesUploaded == uploadSession.fileSize)
        {
        	uploadSession.status = "complete";
        	
    		// Uploaded file is then processed on server
            processUploadedFile(context, uploadSession);
        }
        else
        {
        	uploadSession.status = "in-progress";
        }

        
        // A reply carrying the current status is sent after every PUT, whether or not the file is
        // complete.
        super.sendReply(context, new Reply(uploadSession));
	}
	
	private void processUploadedFile(CatDVRestRequestContext context, FileUploadSession uploadSession) throws Exception
	{
        // Get target upload directory from properties
        
        String uploadDirectory = System.getProperty("web.uploadPath");
        // This property is read only when an upload completes, so a missing path fails after all
        // the data has been received.
        if (StringUtils.isNullOrEmpty(uploadDirectory)) 
        {
            throw new RuntimeException("Web Client Upload Path not set");
        }
        
        File temporaryFile = uploadSession.uploadFile;
        
        // The batch folder under the upload directory
        
        File targetFolder = new File(uploadDirectory, uploadSession.batchID);
        
        // Determine the relative path for the file, relative to the upload directory
        if (uploadSession.filePath != null)
        {
        	// Only the parent folders of the client path are used; the file name always comes from
        	// uploadSession.filename. For example, "shots/day1/a.mov" adds "shots/day1" under the
        	// batch folder.
        	File relativePath = new File(uploadSession.filePath).getParentFile();
        	if (relativePath != null)
        	{
        		targetFolder = new File(targetFolder, relativePath.getPath());
        	}
        }
        
        // Move the file from the temporary directory to its destination
        
        File targetFile = new File(targetFolder, uploadSession.filename);
        
        // Reject client-supplied paths that resolve outside the upload directory
        String uploadRoot = new File(uploadDirectory).getCanonicalPath() + File.separator;
        // The trailing separator stops a sibling folder from passing the prefix test. For example,
        // "/data/uploads2/x" does not start with "/data/uploads/".
        if (!targetFile.getCanonicalPath().startsWith(uploadRoot))
        {
            throw new IllegalArgumentException("Invalid upload file path");
        }
        // The folders are created only once the path is known to stay inside the upload
        // directory. The return value of mkdirs is ignored, so a folder that could not be created
        // shows up as a failed move below.
        targetFolder.mkdirs();
        
        if (!FileUtils.moveFile(temporaryFile, targetFile))
        {
            throw new RuntimeException("Failed to move file into upload directory on server"+
            		(targetFile.exists() ? " (target exists)" : "") );
        }
        
        // Create the metadata sidecar file
        
        UploadManager.createSidecarFile(context, targetFolder, targetFile, uploadSession.metadata);
        
        // Log the upload
        
        AuditLog.log(context, 14, "File Upload", targetFile.getAbsolutePath());
        
		System.out.println("Successfully uploaded " + targetFile);

		
        // Send notification of uploaded file
        
        JSONObject jsonNotification = new JSONObject();
        jsonNotification.put("type", "web.upload");
        jsonNotification.put("file", targetFile.getPath());
        jsonNotification.put("fileSize", uploadSession.fileSize);
        jsonNotification.put("batchID", uploadSession.batchID);
        jsonNotification.put("metadata", uploadSession.metadata);
        
        NotificationService.sendNotification(context, jsonNotification);
	}	
}
