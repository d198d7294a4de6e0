package telvabex.catdv.server.restapi.dto.metadata;

import telvabex.common.rest.serialization.JSONObject;

/**
 * The metadata field values of an object, keyed by field identifier. A single value is a String
 * and a multi-value field a String[].
 */
public class MetadataFields extends JSONObject
{
}
