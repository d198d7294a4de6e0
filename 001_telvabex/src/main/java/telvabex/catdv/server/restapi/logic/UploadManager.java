/*
 * Records who uploaded a file and with what metadata as an XML document, written either to a
 * sidecar file or to a writer the caller supplies. createSidecarFile builds the XML in memory
 * through writeSidecarXml and then writes it out. writeSidecarXml adds the upload time, remote
 * host and current user with their fields, then writeMetada walks the caller's metadata map.
 */
package telvabex.catdv.server.restapi.logic;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import telvabex.catdv.server.data.FieldData;
import telvabex.catdv.server.data.PermissionsData;
import telvabex.catdv.server.restapi.CatDVRestRequestContext;
import telvabex.catdv.shared.SField;
import telvabex.catdv.shared.SFieldDefinition;
import telvabex.catdv.shared.SUser;
import telvabex.common.rest.serialization.XMLWriter;
import telvabex.util.Util;

public class UploadManager {
    /**
     * SimpleDateFormat is not thread-safe, so this shared instance is only used inside a
     * synchronized block on itself.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * Create a XML sidecar with metadata about the uploaded file.
     */
    public static void createSidecarFile(CatDVRestRequestContext context, File targetFolder, File targetFile, Map<String, Object> metadata) throws Exception {
        // Create meta data in memory:
        StringBuilder sb = new StringBuilder();
        XMLWriter xmlWriter = new XMLWriter(sb);
        UploadManager.writeSidecarXml(context, metadata, xmlWriter);

        // And write out to file:
        File sideCarFile = new File(targetFolder, targetFile.getName() + ".xml");
        // The sidecar takes the target file's name plus ".xml", so clip.mov gives clip.mov.xml in
        // targetFolder, replacing any existing file of that name.
        BufferedWriter sideCarFileOut = new BufferedWriter(new FileWriter(sideCarFile));
        sideCarFileOut.write(sb.toString());
        sideCarFileOut.close();
    }


    /**
     * Write the metadata XML.
     */
    public static void writeSidecarXml(CatDVRestRequestContext context, Map<String, Object> metadata, XMLWriter xmlWriter) throws Exception {
        xmlWriter.writeStartDocument();
        xmlWriter.writeStartTag("upload");

        String uploadDate;
        synchronized (DATE_FORMAT) {
            uploadDate = DATE_FORMAT.format(new Date());
        }
        xmlWriter.writeCompleteTag("upload-date", uploadDate);
        xmlWriter.writeCompleteTag("upload-host", context.getRequest().getRemoteHost());

        // Write out fields for current user:
        SUser user = PermissionsData.getUser(context, context.getCurrentUserID());
        xmlWriter.writeCompleteTag("upload-user", user.name);
        xmlWriter.writeCompleteTag("upload-user-role", user.roleName);
        if (user.fields != null) {
            for (SField field : user.fields) {
                // Each user field becomes a tag named "upload-user." plus its definition's
                // identifier.
                xmlWriter.writeCompleteTag("upload-user." + field.fieldDefinition.identifier, field.value);
            }
        }

        // Write user-supplied metadata:
        if (metadata != null) {
            writeMetada(context, metadata, xmlWriter);
        }

        xmlWriter.writeEndTag(); // upload
        xmlWriter.flush();
    }

    /**
     * Nested maps are flattened: their entries are written at the same level with no enclosing
     * tag, and entries with null values are skipped.
     */
    private static void writeMetada(CatDVRestRequestContext context, Map<String, Object> metadata, XMLWriter xmlWriter) throws Exception {
        for (Iterator<String> iterator = metadata.keySet().iterator(); iterator.hasNext();) {
            String key = iterator.next();
            Object value = metadata.get(key);

            if (value != null) {
                if (value instanceof Map) {
                    writeMetada(context, (Map<String, Object>)value, xmlWriter);

                } else {
                    SFieldDefinition fieldDefinition = FieldData.getFieldDefinition(context, 2, key);

                    if (fieldDefinition != null) {
                        // A key that matches a field definition is written under a numbered tag
                        // built from the zero-based user field index, so index 0 gives USER1, with
                        // the field's name as an attribute.
                        xmlWriter.writeStartTag("USER" + (fieldDefinition.userFieldIndex + 1));
                        xmlWriter.writeAttribute("name", fieldDefinition.name);
                        xmlWriter.write(value.toString());
                        xmlWriter.writeEndTag();
                    } else {
                        // A key with no matching definition becomes the tag name after XML
                        // encoding, with the value's string form as content.
                        xmlWriter.writeCompleteTag(Util.xmlEncode(key, true), value.toString());
                    }
                }
            }
        }
    }
}
