/*
 * Plain holder for the server description sent to clients; only details may be left out, and
 * features maps each feature name to whether it is on.
 */
package telvabex.catdv.server.restapi.dto.settings;

import java.util.Map;

import telvabex.common.rest.serialization.DoNotSerializeIfNull;

/**
 * What GET info tells any client about the server.
 */
public class Info
{
	public String version;
	public int apiVersion;
	public int minAPIVersion;
	public String time;
	public String edition;
	public String status;
	@DoNotSerializeIfNull
	public String details;
	public Map<String, Boolean> features;
}
