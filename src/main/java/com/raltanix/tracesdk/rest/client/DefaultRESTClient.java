package com.raltanix.tracesdk.rest.client;

import com.raltanix.tracesdk.Conf;
import com.raltanix.tracesdk.utils.LogUtil;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Small HTTP client over HttpURLConnection: path and query values are collected, then sent by
 * get() in the query string or by post() in the body that the request entity makes.
 */
public class DefaultRESTClient {

	private static final String TAG = "DefaultRESTClient";

	private String url;
	private final Map<String, Object> values = new LinkedHashMap<String, Object>();
	private RequestEntityImplJSON entity;

	private DefaultRESTClient(String server) {
		url = server;
	}

	public static DefaultRESTClient create() {
		return new DefaultRESTClient(Conf.Env.API_SERVER);
	}

	public DefaultRESTClient path(String path) {
		url += path;
		return this;
	}

	public DefaultRESTClient query(String name, Object value) {
		values.put(name, value);
		return this;
	}

	public void setRequestEntity(RequestEntityImplJSON entity) {
		this.entity = entity;
	}

	public Response get() {
		return send("GET", null);
	}

	public Response post() {
		return send("POST", entity);
	}

	/**
	 * Without a body, the values go URL-encoded in the query string. A request that gets no
	 * answer gives a Response with status -1, never null.
	 */
	private Response send(String method, RequestEntityImplJSON body) {
		HttpURLConnection conn = null;
		try {
			StringBuilder address = new StringBuilder(url);
			if (body == null) {
				for (Map.Entry<String, Object> entry : values.entrySet()) {
					Object value = entry.getValue();
					address.append(address.length() == url.length() ? '?' : '&')
							.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
							.append(URLEncoder.encode(value == null ? "" : value.toString(), "UTF-8"));
				}
			}
			conn = (HttpURLConnection) new URL(address.toString()).openConnection();
			conn.setRequestMethod(method);
			if (body != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", body.getContentType());
				OutputStream out = conn.getOutputStream();
				out.write(body.getBody(values));
				out.close();
			}
			return new Response(conn.getResponseCode());
		} catch (Exception e) {
			LogUtil.i(TAG, method + " " + url + " failed: " + e);
			return new Response(-1);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

}
