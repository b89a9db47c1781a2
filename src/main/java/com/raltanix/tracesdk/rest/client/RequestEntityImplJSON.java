package com.raltanix.tracesdk.rest.client;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Writes the client's query values as one JSON object: a JSONArray stays an array, null becomes
 * JSON null.
 */
public class RequestEntityImplJSON {

	public String getContentType() {
		return "application/json";
	}

	public byte[] getBody(Map<String, Object> values) throws JSONException {
		JSONObject json = new JSONObject();
		for (Map.Entry<String, Object> entry : values.entrySet()) {
			json.put(entry.getKey(), entry.getValue() == null ? JSONObject.NULL : entry.getValue());
		}
		return json.toString().getBytes(StandardCharsets.UTF_8);
	}

}
