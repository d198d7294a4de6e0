/*
 * Serves stored settings over REST, with the settings type name as the first path selector. GET
 * lists settings of one type, or of a bracketed list of types, filtered by name and groupID. GET,
 * PUT and DELETE with a numeric ID act on a single record, and POST creates one. Each
 * single-record operation loads the record through SettingsData and rejects it unless its stored
 * type matches the type named in the path, so an ID cannot be reached under the wrong type.
 */
package telvabex.catdv.server.restapi;

import java.util.ArrayList;
import java.util.List;

import telvabex.catdv.server.data.SettingsData;
import telvabex.catdv.server.restapi.dto.settings.Settings;
import telvabex.catdv.shared.SSettings;
import telvabex.common.rest.NotFoundException;
import telvabex.common.rest.PostData;
import telvabex.common.rest.SerializedRequestHandler;
import telvabex.common.rest.serialization.JSONObject;

public class SettingsHandler extends SerializedRequestHandler<CatDVRestRequestContext>
{
	@Override
	protected Object processGet(CatDVRestRequestContext context) throws Exception
	{
		String[] pathElements = context.getPathElements();
		String firstSelector=context.getFirstSelector();
		if (firstSelector==null)
		{
			throw new NotFoundException(context);
		}
		
		// A third path element is the settings ID. If the path's type differs from the stored
		// record's type, an IllegalArgumentException is thrown.
		if (pathElements.length>2)
		{
			short type=Settings.getSettingsType(firstSelector);
			int settingsId=Integer.parseInt(pathElements[2]);
			SSettings sSettings=SettingsData.getSettings(context, settingsId);
			if (sSettings==null) throw new NotFoundException(context);
			if (type!=sSettings.type) throw new IllegalArgumentException("Settings id:"+settingsId+" is not of type '"+firstSelector+"'");
			return new Settings(sSettings);
		}
		else
		{
			short[] types;
			// A selector in brackets is split on commas into several types; for example "[x,y]"
			// gives the two types x and y.
			if (firstSelector.startsWith("[") && firstSelector.endsWith("]"))
			{
				String[] typeNames=firstSelector.substring(1,firstSelector.length()-1).split(",");
				types=new short[typeNames.length];
				for(int i=0; i<typeNames.length; i++)
				{
					types[i]=Settings.getSettingsType(typeNames[i]);
				}
			}
			else
			{
				types=new short[] { Settings.getSettingsType(firstSelector) };
			}
			
			String name=context.getParameter("name");
			// groupID defaults to -1 when absent, the same value that login messages use for
			// settings not tied to a group.
			int groupID=context.getIntegerParameter("groupID", -1);
			List<SSettings> settingsList=SettingsData.findSettings(context, types, name, groupID);
			
			List<Settings> settings=new ArrayList<Settings>();
			for (SSettings sSettings : settingsList)
			{
				settings.add(new Settings(sSettings));
			}
			return settings;
		}
	}
	
	@Override
	protected Object processPost(CatDVRestRequestContext context, PostData postData) throws Exception
	{
		String firstSelector=context.getFirstSelector();
		if (firstSelector==null) throw new NotFoundException(context);
		
		JSONObject jsonSettings=postData.getJSONObject();
		// Settings.toSSettings builds the record from the JSON body, using the selector as the
		// type name, and saveSettings's result becomes the reply.
		SSettings sSettings=Settings.toSSettings(context, jsonSettings, firstSelector);
		
		return SettingsData.saveSettings(context, sSettings);
	}
	
	@Override
	protected Object processPut(CatDVRestRequestContext context, PostData postData) throws Exception
	{
		String[] pathElements = context.getPathElements();
		
		// PUT and DELETE need exactly a type and an ID in the path; the type is read from
		// pathElements[1] and the ID from pathElements[2].
		if (pathElements.length!=3) throw new NotFoundException(context);
		short type=Settings.getSettingsType(pathElements[1]);
		
		int settingsId=Integer.parseInt(pathElements[2]);
		SSettings sSettings=SettingsData.getSettings(context,settingsId);
		if (sSettings==null) throw new NotFoundException(context);
		if (type!=sSettings.type) throw new IllegalArgumentException("Settings id:"+settingsId+" is not of type '"+pathElements[1]+"'");
		
		JSONObject jsonSettings=postData.getJSONObject();
		// applyUpdate changes the loaded record itself, and that same object is then saved.
		Settings.applyUpdate(jsonSettings, sSettings);
		
		return SettingsData.saveSettings(context, sSettings);
	}

	@Override
	protected Object processDelete(CatDVRestRequestContext context) throws Exception
	{
		String[] pathElements = context.getPathElements();
		if (pathElements.length!=3) throw new NotFoundException(context);
		short type=Settings.getSettingsType(pathElements[1]);
		
		int settingsId=Integer.parseInt(pathElements[2]);
		SSettings sSettings=SettingsData.getSettings(context,settingsId);
		if (sSettings==null) throw new NotFoundException(context);
		if (type!=sSettings.type) throw new IllegalArgumentException("Settings id:"+settingsId+" is not of type '"+pathElements[1]+"'");
		
		SettingsData.deleteSettings(context, settingsId);
		// Returns 1 after deletion. A missing or mismatched record has already failed with an
		// exception before this point.
		return 1;
	}
}
