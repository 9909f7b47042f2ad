/*
 * Adds city, api and io parameters derived from the city id to the URL that UrlBuilder builds.
 */
package ru.rp5.rp5weather.appinfo;

import java.util.HashMap;
import java.util.Map;

import ru.rp5.rp5weather.display.AppUtils;
import ru.rp5.rp5weather.loader.TextCodec;

public class SignedRequest extends UrlBuilder {

	public SignedRequest(String baseUrl, String path, int cityId) {
		super(baseUrl, path);
		// случайный id, если город не задан
		if (cityId == 0) {
			// Gives an id from 1 to 1001 when none is set.
			cityId = (int) Math.round(Math.random() * 1000 + 1);
		}
		this.params.putAll(buildParams(cityId));
	}

	private java.util.Map<String, String> buildParams(int cityId) {
		String api = AppUtils.base64Encode(Integer.toString(cityId).getBytes());
		// io is the encoded MD5 of the already encoded city value, so the two always change
		// together.
		String city = TextCodec.encodeChunks(Double.toString(AppUtils.roundTo(3.141 * cityId, 3))).trim();
		String io = TextCodec.encodeChunks(TextCodec.md5Hex(city)).trim();

		Map<String, String> hm = new HashMap<String, String>();
		hm.put("city", city);
		hm.put("api", api);
		hm.put("io", io);
		return hm;
	}
}
