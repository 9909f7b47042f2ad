/*
 * Joins a base URL, a path and a map of query parameters into one string.
 */
package ru.rp5.rp5weather.appinfo;

import java.util.HashMap;
import java.util.Map;

public class UrlBuilder {

	protected String baseUrl;
	protected HashMap<String, String> params;
	protected String path;

	public UrlBuilder(String baseUrl, String path) {
		this.baseUrl = baseUrl;
		this.params = new HashMap<String, String>();
		this.path = path;
	}

	public String buildUrl() {
		String url = baseUrl + path;

		int i = 0;
		// The first entry gets "?" and later ones "&", so a=1,b=2 gives base+path?a=1&b=2 in
		// HashMap order. With no params the result is base+path alone.
		for (Map.Entry<String, String> entry : params.entrySet()) {
			String separator = "&";
			if (i == 0) {
				separator = "?";
			}
			url += separator + entry.getKey() + "=" + entry.getValue();
			i++;
		}
		return url;
	}

	public void addParam(String key, String val) {
		this.params.put(key, val);
	}
}
