/*
 * Maps SImportSource to the ImportSource DTO and back. The constructor copies the file details and
 * adds the import source's metadata fields only when asked. toImportSource creates an object with
 * defaults, which applyJsonUpdatesToImportSource then overrides; that method also edits existing
 * import sources.
 */
package telvabex.catdv.server.restapi.dto.assets;

import telvabex.catdv.server.data.DataContext;
import telvabex.catdv.server.restapi.dto.BaseDTO;
import telvabex.catdv.server.restapi.dto.metadata.MetadataFields;
import telvabex.catdv.server.restapi.logic.FieldManager;
import telvabex.catdv.shared.SImportSource;
import telvabex.common.rest.serialization.DoNotSerializeIfNull;
import telvabex.common.rest.serialization.JSONObject;

/**
 * The file a clip was imported from, and when.
 */
public class ImportSource extends BaseDTO
{
	public String file;
	/**
	 * Sizes and dates are boxed Longs taken from size, mtime and imported.
	 */
	public Long fileSize;
	public Long fileDate;
	public Long importedDate;
	@DoNotSerializeIfNull
	public MetadataFields metadata;

	public ImportSource(SImportSource importSource, boolean includeMetadata, int apiVersion)
	{
		super(importSource);
		file = importSource.file;
		fileSize = importSource.size;
		fileDate = importSource.mtime;
		importedDate = importSource.imported;
		// Metadata needs both the include flag and stored fields; otherwise it stays null and is
		// omitted.
		if (includeMetadata && importSource.fields != null)
			metadata = FieldManager.convertFieldsToMetadataFields(importSource.fields, apiVersion >= 8);
	}

	/**
	 * ID -1 (a new import source) unless the JSON names one; a new one is imported now.
	 */
	public static SImportSource toImportSource(DataContext context, JSONObject jsonImportSource)
	{
		SImportSource importSource = new SImportSource(jsonImportSource.getInt("ID", -1));
		// Set before the JSON is applied, so an "importedDate" key overrides the current time.
		importSource.imported = System.currentTimeMillis();
		applyJsonUpdatesToImportSource(context, importSource, jsonImportSource);
		return importSource;
	}

	public static void applyJsonUpdatesToImportSource(DataContext context, SImportSource importSource, JSONObject jsonImportSource)
	{
		// Each key falls back to the current value, so absent keys leave it unchanged, and
		// "metadata" is merged into the existing fields.
		importSource.file = jsonImportSource.getString("file", importSource.file);
		importSource.size = jsonImportSource.getLong("fileSize", importSource.size);
		importSource.mtime = jsonImportSource.getLong("fileDate", importSource.mtime);
		importSource.imported = jsonImportSource.getLong("importedDate", importSource.imported);
		importSource.fields = FieldManager.applyUpdatesToFields(context, importSource.fields, jsonImportSource.getJSONObject("metadata"), 5);
	}
}
