/*
 * Loads weather data for one city, either by fetching it from the server or by reading the copy
 * cached in the app's SharedPreferences, and turns the JSON into a WeatherData object. The
 * constructor does all the work. It decides whether to go online, validates and merges the
 * response with the cache, and records the update time and locale. It then calls parseWeather and
 * writes the merged JSON back to the cache through saveResponse. parseWeather picks values out of
 * the JSON in the units chosen in the settings, using hasTypedField to skip any field that is
 * missing or has the wrong type.
 */
package ru.rp5.rp5weather.loader;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.rp5.rp5weather.appinfo.ForecastSync;
import ru.rp5.rp5weather.appinfo.SignedRequest;
import ru.rp5.rp5weather.display.AppUtils;
import ru.rp5.rp5weather.model.AppConfig;
import ru.rp5.rp5weather.model.WeatherData;

/**
 * Does its loading in the constructor, so a caller builds an instance and then reads the result
 * through getWeather.
 */
public class WeatherLoader {
    /**
     * Stays an empty WeatherData when the constructor gets city id 0, because parsing runs only
     * for a non-zero id.
     */
    private WeatherData weather = new WeatherData();
    /**
     * Set first thing in the constructor so that parseWeather can pass the city id to
     * saveDeltaTime; on any other path it stays 0.
     */
    private int cid = 0;

    /**
     * Caches the JSON under the weather key prefix plus the city id. The string is parsed again
     * first, so text that is not a JSON object throws JSONException before anything is written. A
     * null string writes nothing, which leaves any earlier cache in place. commit writes at once,
     * so the cache is up to date when the constructor returns.
     */
    private void saveResponse(String jsonString, Context context, int cityId) throws JSONException {
        if (jsonString != null) {
            JSONObject response = new JSONObject(jsonString);
            SharedPreferences settings = context.getSharedPreferences("RP5_APP_SETTINGS", Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = settings.edit();
            ed.putString(AppConfig.weatherKeyPrefix + cityId, response.toString());
            ed.commit();
        }
    }

    /**
     * Returns the object built by the constructor, or an empty WeatherData if the city id was 0.
     */
    public WeatherData getWeather() {
        return weather;
    }

    ///Проверка на наличие в объекте данных с нужным типом
    private boolean hasTypedField(JSONObject object, String field, String type) throws JSONException {
        // Compares the type name by exact string, so an unknown name such as "Float" always gives
        // false. "Double&Integer" accepts both number kinds, so a whole number like 5 still passes
        // and can then be read with getDouble as 5.0.
        if (object.has(field)) {
            Object obj = object.get(field);
            if (type.equals("Integer") && (obj instanceof Integer)) {
                return true;
            }
            if (type.equals("Long") && (obj instanceof Long)) {
                return true;
            }
            if (type.equals("Double") && (obj instanceof Double)) {
                return true;
            }
            if (type.equals("Double&Integer") && ((obj instanceof Double) || (obj instanceof Integer))) {
                return true;
            }
            if (type.equals("String") && (obj instanceof String)) {
                return true;
            }
            if (type.equals("JSONArray") && (obj instanceof JSONArray)) {
                return true;
            }
            if (type.equals("JSONObject") && (obj instanceof JSONObject)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The flags choose the path. If showNotif is true, the loader reads only the cache and never
     * touches the network. If checkStatus is true and showNotif is false, the server is probed
     * first, and a failed probe also falls back to the cache. weatherFields is sent as the
     * "fields" parameter. A non-empty value is also reported to ForecastSync before the request is
     * made.
     */
    public WeatherLoader(Context context, int cityId, boolean showNotif, boolean checkStatus, String weatherFields)
            throws JSONException {
        cid = cityId;
        // Starts true, so when the server probe is skipped the fetch depends only on network
        // availability.
        boolean isDataUrlOk = true;
        SharedPreferences settings = context.getSharedPreferences("RP5_APP_SETTINGS", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = settings.edit();
        String locale = AppUtils.getLocale(context);
        String response = null;
        // Becomes true only when the server returns text that parses as a JSON object. Cached data
        // is always parsed with false.
        boolean sync = false; //Признак синхронизации данных
        // City id 0 skips everything, including the cache write, so no preferences change.
        if (cityId != 0) {
            if (checkStatus && !showNotif) {
                isDataUrlOk = NetworkUtil.isServerReachable();
            }
            if (!showNotif && NetworkUtil.isNetworkAvailable(context) && isDataUrlOk) { //интернет есть? Бежим за новыми данными
                // The signed request targets the server URL joined with the city code, plus the
                // info script path, and carries the city id.
                SignedRequest webGet = new SignedRequest(AppConfig.getServerUrl(context) + AppConfig.cityCode, AppConfig.infoScriptPath, cityId);
                webGet.addParam("v", String.valueOf(AppConfig.maxRetries));
                // The locale goes out Base64-encoded from the platform default byte encoding of
                // the locale string.
                webGet.addParam("l", AppUtils.base64Encode(locale.getBytes()));
                webGet.addParam("fields", weatherFields);
                // Recorded before the fetch, so the mark is set even if the request then fails.
                if (!weatherFields.equals("")) { //Сообщим, что обновленные данные были запрошены
                    new ForecastSync(context, cityId).markUpdated();
                }
                //**DEBUG**
                AppUtils.logInfo("------- CLI START PARAM LOG -------");
                AppUtils.logInfo("------- FIELDS: " + weatherFields);
                AppUtils.logInfo("------- POINT ID: " + cityId);
                AppUtils.logInfo("------- URL: " + webGet.buildUrl());
                AppUtils.logInfo("------- AUTO: " + showNotif + "");
                AppUtils.logInfo("------- CLI END PARAM LOG -------");
                //**DEBUG**
                response = UrlFetchTask.fetchUrl(webGet.buildUrl());
                if (response != null) {
                    response = TextCodec.decodeChunks(response);
                    sync = true;
                } else {
                    sync = false;
                }
                // Parsing here only validates the text. If it is not a JSON object, the response
                // is dropped so that later steps use the cache instead.
                if (response != null) { //Проверим, что пришел именно JSON объект, а не что-то еще
                    try {
                        new JSONObject(response);
                    } catch (JSONException e) {
                        response = null;
                        sync = false;
                    }
                }
                // On failure the cached JSON for this city is used, which may itself be null if
                // nothing was ever cached.
                if (response == null) { //Если почему-то пустой момент запроса - возьмем из кэша, но признаем, что синхронизации данных не было
                    response = settings.getString(AppConfig.weatherKeyPrefix + cityId, null);
                } else {   //ответ получен. Погода обновлена.
                    // Both keys are written only after a valid fresh response and reach storage at
                    // the apply call further down.
                    ed.putLong("last_update_" + cityId, System.currentTimeMillis());
                    ed.putString("locale_" + cityId, locale);
                }
                // Merges the chosen response with the cached JSON under the same key. On the
                // fallback path this merges the cache with itself.
                response = AppUtils.mergeJson(response, settings.getString(AppConfig.weatherKeyPrefix + cityId, null));
            } else { //сеть не доступна или требуется загрузка данных в фоновом режиме
                // The offline and background path: only the cache is read, and sync stays false.
                response = settings.getString(AppConfig.weatherKeyPrefix + cityId, null);
            }
            // Applied before parsing, so the timestamps are queued even if parseWeather or
            // saveResponse then throws.
            ed.apply();
            // Parsed before saving, so a response that fails to parse throws here and the cache is
            // left as it was.
            weather = parseWeather(response, context, sync);
            saveResponse(response, context, cityId);
        }
    }

    /**
     * Returns an empty WeatherData for a null string. Anything else must parse as a JSON object or
     * JSONException is thrown. Every read sits under a "response" object. Most sub-objects are
     * keyed by unit, and the key chosen in settings decides which value is read: TEMPERATURE
     * defaults to "c", PRECIPITATION to "mm", PRESSURE to "mmhg", WIND to "ms" and CLOUD_COVER to
     * "pct". Fields that are missing or of the wrong type are skipped and keep the defaults of
     * WeatherData.
     */
    public WeatherData parseWeather(String resp, Context context, boolean sync) throws JSONException {
        SharedPreferences settings = context.getSharedPreferences("RP5_APP_SETTINGS", Context.MODE_PRIVATE);
        WeatherData result = new WeatherData();
        if (resp != null) {
            JSONObject response;
            JSONArray hours;
            JSONObject base_data = new JSONObject(resp);
            if (hasTypedField(base_data, "response", "JSONObject")) {
                response = base_data.getJSONObject("response");
                // Each field is checked as an Integer and then read with getLong, so a number that
                // org.json holds as a Long fails the check and is skipped.
                if (hasTypedField(response, "created", "Integer")) result.updateInfo.setRequestTime(response.getLong("created"));
                if (hasTypedField(response, "local_time", "Integer")) result.updateInfo.setUpdateTime(response.getLong("local_time"));
                if (hasTypedField(response, "gmt_add", "Integer")) result.updateInfo.setFetchTime(response.getLong("gmt_add"));
                // The time delta is stored only when both local_time and gmt_add are present,
                // together with the city id from cid and the sync flag.
                if (hasTypedField(response, "local_time", "Integer") && hasTypedField(response, "gmt_add", "Integer"))
                    result.updateInfo.saveDeltaTime(context, response.getLong("local_time"), cid, sync);
                if (hasTypedField(response, "current_weather", "JSONObject")) {
                    JSONObject nt, cur_w_all;
                    cur_w_all = response.getJSONObject("current_weather");
                    //Текущая погода:
                    if (hasTypedField(cur_w_all, "temperature", "JSONObject")) {
                        nt = cur_w_all.getJSONObject("temperature");
                        String tempUnit = settings.getString("TEMPERATURE", "c");
                        // The main value comes from the selected unit key, while setFeelsLike
                        // always reads the "c" key with no check, so that key must be present or
                        // JSONException propagates.
                        if (hasTypedField(nt, tempUnit, "Integer")) {
                            result.temperature.setValue(nt.getInt(tempUnit));
                            result.temperature.setFeelsLike(nt.getInt("c"));
                        }
                    }
                    if (hasTypedField(cur_w_all, "feel_temperature", "JSONObject")) {
                        nt = cur_w_all.getJSONObject("feel_temperature");
                        String tempUnit = settings.getString("TEMPERATURE", "c");
                        if (hasTypedField(nt, tempUnit, "Integer"))
                            result.visibility.setDistance(nt.getInt(tempUnit)); //Значение "По ощущению"
                    }
                    // The archive block reads mixed types: temperatures accept Double or Integer
                    // and are read as doubles, while precipitation under "pr" is a String keyed by
                    // the precipitation unit.
                    if (hasTypedField(cur_w_all, "archive", "JSONObject")) {
                        JSONObject cur_w_archive = cur_w_all.getJSONObject("archive");
                        if (hasTypedField(cur_w_archive, "archive_string", "String"))
                            result.forecast.setSummary(cur_w_archive.getString("archive_string"));
                        if (hasTypedField(cur_w_archive, "temperature", "JSONObject")) {
                            nt = cur_w_archive.getJSONObject("temperature");
                            String tempUnit = settings.getString("TEMPERATURE", "c");
                            if (hasTypedField(nt, tempUnit, "Double&Integer"))
                                result.forecast.setTemperature(nt.getDouble(tempUnit));
                        }
                        if (hasTypedField(cur_w_archive, "temperature_sea", "JSONObject")) {
                            nt = cur_w_archive.getJSONObject("temperature_sea");
                            String tempUnit = settings.getString("TEMPERATURE", "c");
                            if (hasTypedField(nt, tempUnit, "Double&Integer"))
                                result.forecast.setDewPoint(nt.getDouble(tempUnit));
                        }
                        if (hasTypedField(cur_w_archive, "horizontal_v", "Double&Integer"))
                            result.forecast.setPressure(cur_w_archive.getDouble("horizontal_v"));
                        if (hasTypedField(cur_w_archive, "vertical_c", "Integer"))
                            result.forecast.setVisibility(cur_w_archive.getInt("vertical_c"));
                        if (hasTypedField(cur_w_archive, "sss", "Integer"))
                            result.forecast.setHumidity(cur_w_archive.getInt("sss"));
                        if (hasTypedField(cur_w_archive, "pr", "JSONObject")) {
                            nt = cur_w_archive.getJSONObject("pr");
                            String precUnit = settings.getString("PRECIPITATION", "mm");
                            if (hasTypedField(nt, precUnit, "String"))
                                result.forecast.setDetail(nt.getString(precUnit));
                        }
                        if (hasTypedField(cur_w_archive, "wind_velocity", "Integer"))
                            result.forecast.setWindSpeed(cur_w_archive.getInt("wind_velocity"));
                    }
                    if (hasTypedField(cur_w_all, "distance", "Integer"))
                        result.forecast.setCode(cur_w_all.getInt("distance"));
                    if (hasTypedField(cur_w_all, "last", "Integer"))
                        result.updateInfo.setExpiresAt(cur_w_all.getLong("last"));
                    if (hasTypedField(cur_w_all, "source", "String"))
                        result.updateInfo.setType(cur_w_all.getString("source"));
                    if (hasTypedField(cur_w_all, "cloud_cover", "Integer"))
                        result.condition.setCode(cur_w_all.getInt("cloud_cover"));
                    if (hasTypedField(cur_w_all, "phenomenon", "Integer"))
                        result.atmosphere.setFlag(cur_w_all.getInt("phenomenon"));
                    // The pressure value in the chosen unit (default "mmhg") is stored through
                    // cloud.setCover, and pressure_icon and pressure_hint go to cloud base and
                    // height.
                    if (hasTypedField(cur_w_all, "pressure", "JSONObject")) {
                        nt = cur_w_all.getJSONObject("pressure");
                        String pressureUnit = settings.getString("PRESSURE", "mmhg");
                        if (hasTypedField(nt, pressureUnit, "Integer"))
                            result.cloud.setCover(nt.getInt(pressureUnit));
                    }
                    if (hasTypedField(cur_w_all, "pressure_icon", "Integer"))
                        result.cloud.setBase(cur_w_all.getInt("pressure_icon"));
                    if (hasTypedField(cur_w_all, "pressure_hint", "Integer"))
                        result.cloud.setHeight(cur_w_all.getInt("pressure_hint"));
                    if (hasTypedField(cur_w_all, "humidity", "Integer"))
                        result.humidity.setPercent(cur_w_all.getInt("humidity"));
                    if (hasTypedField(cur_w_all, "humidity_hint", "Integer"))
                        result.humidity.setDewPoint(cur_w_all.getInt("humidity_hint"));
                    // The speed uses the chosen wind unit, and setGust always takes the "ms"
                    // value, so for a setting of "ms" both hold the same number.
                    if (hasTypedField(cur_w_all, "wind_velocity", "JSONObject")) {
                        nt = cur_w_all.getJSONObject("wind_velocity");
                        String windUnit = settings.getString("WIND", "ms");
                        if (hasTypedField(nt, windUnit, "Integer"))
                            result.wind.setSpeed(nt.getInt(windUnit));
                        if (hasTypedField(nt, "ms", "Integer"))
                            result.wind.setGust(nt.getInt("ms"));
                    }
                    if (hasTypedField(cur_w_all, "wind_velocity_hint", "Integer"))
                        result.wind.setDirection(cur_w_all.getInt("wind_velocity_hint"));
                    if (hasTypedField(cur_w_all, "wind_direction", "Integer"))
                        result.pressure.setValue(cur_w_all.getInt("wind_direction"));
                    if (hasTypedField(cur_w_all, "wind_direction_hint", "Integer"))
                        result.pressure.setChange(cur_w_all.getInt("wind_direction_hint"));
                    // Unlike wind_velocity, the gusts object holds String values, so it is read
                    // with the String type check.
                    if (hasTypedField(cur_w_all, "wind_gusts", "JSONObject")) {
                        nt = cur_w_all.getJSONObject("wind_gusts");
                        String windUnit = settings.getString("WIND", "ms");
                        if (hasTypedField(nt, windUnit, "String"))
                            result.forecast.setLabel(nt.getString(windUnit));
                    }
                }
                if (hasTypedField(response, "where", "String"))
                    result.updateInfo.setStatus(response.getString("where"));
                if (hasTypedField(response, "where_unique", "String"))
                    result.updateInfo.setMessage(response.getString("where_unique"));
                if (hasTypedField(response, "backgrounds", "JSONObject")) {
                    JSONObject ob = response.getJSONObject("backgrounds");
                    // All three fields must be present with the right types, or no background data
                    // is stored at all.
                    if (hasTypedField(ob, "day", "JSONArray") && hasTypedField(ob, "night", "JSONArray") && hasTypedField(ob, "update", "Integer")) {
                        JSONArray day, night;
                        day = ob.getJSONArray("day");
                        night = ob.getJSONArray("night");
                        int update = ob.getInt("update");
                        String[] bd = new String[day.length()];
                        String[] bn = new String[night.length()];
                        // The loop runs over the day array's length and fills both arrays by the
                        // same index. optString gives an empty string for a null entry instead of
                        // throwing.
                        for (int i = 0; i < day.length(); i++) {
                            bd[i] = day.optString(i);
                            bn[i] = night.optString(i);
                        }
                        result.textArrays.setLabels(bd);
                        result.textArrays.setNames(bn);
                        result.textArrays.setIndex(update);
                    }
                }
                // Builds exactly 5 rows in result.days, and each row has one WeatherData for every
                // object in "hours". Row i fills only category i: 0 time label, 1 temperature, 2
                // feels-like, 3 humidity, 4 wind. Every entry also gets its gmt time. For example,
                // 3 hour objects give 5 lists of 3 entries each, and all 15 entries carry a gmt.
                if (hasTypedField(response, "hours", "JSONArray")) {
                    hours = response.getJSONArray("hours");
                    JSONObject hour;
                    for (int i = 0; i < 5; i++) {
                        ArrayList<WeatherData> wd = new ArrayList<WeatherData>(); //день
                        for (int j = 0; j < hours.length(); j++) {
                            // An entry that is not a JSON object is skipped, so each row's length
                            // equals the number of object entries, not hours.length().
                            try {
                                hour = hours.getJSONObject(j);
                            } catch (JSONException e) {
                                continue;
                            }
                            WeatherData h = new WeatherData();
                            if (hasTypedField(hour, "gmt", "Integer")) {
                                h.updateInfo.setUpdateTime(hour.getInt("gmt"));
                            }
                            switch (i) {
                                case 0: //время
                                    if (hasTypedField(hour, "gmt_string", "String"))
                                        h.updateInfo.setUrl(hour.getString("gmt_string"));
                                    break;
                                case 1: //температура
                                    if (hasTypedField(hour, "temperature", "JSONObject")) {
                                        String tempUnit = settings.getString("TEMPERATURE", "c");
                                        JSONObject temp = hour.getJSONObject("temperature");
                                        if (hasTypedField(temp, tempUnit, "Integer")) {
                                            h.temperature.setValue(temp.getInt(tempUnit));
                                            // As in current weather, the "c" key is read without a
                                            // check whenever the chosen unit is present.
                                            h.temperature.setFeelsLike(temp.getInt("c"));
                                        }
                                    }
                                    break;
                                case 2: //ощущается как
                                    if (hasTypedField(hour, "feel_temperature", "JSONObject")) {
                                        String tempUnit = settings.getString("TEMPERATURE", "c");
                                        JSONObject temp = hour.getJSONObject("feel_temperature");
                                        if (hasTypedField(temp, tempUnit, "Integer"))
                                            h.visibility.setDistance(temp.getInt(tempUnit)); //значение "По ощущению"
                                    }
                                    break;
                                case 3:
                                    if (hasTypedField(hour, "humidity", "Integer"))
                                        h.humidity.setPercent(hour.getInt("humidity"));
                                    break;
                                case 4:
                                    // Both keys are read with no type check, so a wind_velocity
                                    // object missing either the chosen unit or "ms" throws
                                    // JSONException and aborts the whole parse.
                                    if (hasTypedField(hour, "wind_velocity", "JSONObject")) {
                                        JSONObject wind_velocity = hour.getJSONObject("wind_velocity");
                                        String windUnit = settings.getString("WIND", "ms");
                                        h.wind.setSpeed(wind_velocity.getInt(windUnit));
                                        h.wind.setGust(wind_velocity.getInt("ms"));
                                    }
                                    break;
                                default:
                                    break;
                            }
                            wd.add(h);
                        }
                        result.days.add(wd);
                    }
                }
                // Each element of "items" must itself be a JSON array of JSON objects. Unlike the
                // hours loop, a wrong element type throws here instead of being skipped.
                if (hasTypedField(response, "forecast", "JSONObject")) {
                    JSONObject series = response.getJSONObject("forecast");
                    if (hasTypedField(series, "items", "JSONArray")) {
                        JSONArray items = series.getJSONArray("items");
                        JSONObject data;
                        // For every item there are 15 rows, and each row has one WeatherData per
                        // object in the item. For example, 2 items of 8 objects give dayGroups 2
                        // entries, each holding 15 lists of 8.
                        for (int j = 0; j < items.length(); j++) {
                            JSONArray item = items.getJSONArray(j);
                            ArrayList<ArrayList<WeatherData>> out_item = new ArrayList<ArrayList<WeatherData>>(); //день
                            for (int i = 0; i < 15; i++) {
                                ArrayList<WeatherData> wd = new ArrayList<WeatherData>(); //день
                                for (int k = 0; k < item.length(); k++) {
                                    data = item.getJSONObject(k);
                                    WeatherData h = new WeatherData();
                                    if (hasTypedField(data, "gmt", "Integer"))
                                        h.updateInfo.setUpdateTime(data.getInt("gmt"));
                                    JSONObject nt;
                                    // Row index 6 has no case and falls to default, so its entries
                                    // carry only the gmt time. Row 1 also repeats the time label
                                    // next to cloud cover and sun times.
                                    switch (i) {
                                        case 0://время
                                            if (hasTypedField(data, "gmt_string", "String"))
                                                h.updateInfo.setUrl(data.getString("gmt_string"));
                                            break;
                                        case 1: //облачность
                                            if (hasTypedField(data, "cloud_cover", "JSONObject")) {
                                                nt = data.getJSONObject("cloud_cover");
                                                if (hasTypedField(nt, "pct", "Integer"))
                                                    h.condition.setCode(nt.getInt("pct"));
                                            }
                                            if (hasTypedField(data, "gmt_string", "String"))
                                                h.updateInfo.setUrl(data.getString("gmt_string"));
                                            if (hasTypedField(data, "cloud_cover_hint", "JSONObject")) {
                                                nt = data.getJSONObject("cloud_cover_hint");
                                                String cloudUnits = settings.getString("CLOUD_COVER", "pct");
                                                if (hasTypedField(nt, cloudUnits, "String"))
                                                    h.condition.setName(nt.getString(cloudUnits));
                                            }
                                            if (hasTypedField(data, "sunrise", "Integer"))
                                                h.timeRange.setStart(data.getLong("sunrise"));
                                            if (hasTypedField(data, "sunset", "Integer"))
                                                h.timeRange.setEnd(data.getLong("sunset"));
                                            break;
                                        case 2: //осадки
                                            if (hasTypedField(data, "phenomenon", "JSONObject")) {
                                                nt = data.getJSONObject("phenomenon");
                                                if (hasTypedField(nt, "code", "Integer"))
                                                    h.atmosphere.setFlag(nt.getInt("code"));
                                                // The precipitation amount is checked as a Double,
                                                // so an amount that JSON gives as a whole number
                                                // such as 0 is skipped, and no amount is set.
                                                if (hasTypedField(nt, "count", "JSONObject")) {
                                                    String precUnit = settings.getString("PRECIPITATION", "mm");
                                                    JSONObject ntt = nt.getJSONObject("count");
                                                    if (hasTypedField(ntt, precUnit, "Double"))
                                                        h.atmosphere.setHeightValue(ntt.getDouble(precUnit));
                                                    if (hasTypedField(ntt, "mm", "Double"))
                                                        h.atmosphere.setPressureValue(ntt.getDouble("mm"));
                                                }
                                                if (hasTypedField(nt, "fraction", "Integer"))
                                                    h.atmosphere.setPrecision(nt.getInt("fraction"));
                                            }
                                            if (hasTypedField(data, "temperature", "JSONObject")) {
                                                String tempUnit = settings.getString("TEMPERATURE", "c");
                                                nt = data.getJSONObject("temperature");
                                                if (hasTypedField(nt, tempUnit, "Integer"))
                                                    h.temperature.setValue(nt.getInt(tempUnit));
                                            }
                                            break;
                                        case 3: //вероятность
                                            if (hasTypedField(data, "phenomenon", "JSONObject")) {
                                                nt = data.getJSONObject("phenomenon");
                                                if (hasTypedField(nt, "fraction", "Integer"))
                                                    h.atmosphere.setPrecision(nt.getInt("fraction"));
                                            }
                                            break;
                                        case 4: //температура прогноз
                                            if (hasTypedField(data, "temperature", "JSONObject")) {
                                                String tempUnit = settings.getString("TEMPERATURE", "c");
                                                nt = data.getJSONObject("temperature");
                                                if (hasTypedField(nt, tempUnit, "Integer"))
                                                    h.temperature.setValue(nt.getInt(tempUnit));
                                            }
                                            break;
                                        // The temperature object is fetched with no presence
                                        // check, so feel_temperature without temperature makes
                                        // this row throw JSONException.
                                        case 5: //ощущается как
                                            if (hasTypedField(data, "feel_temperature", "JSONObject")) {
                                                String tempUnit = settings.getString("TEMPERATURE", "c");
                                                nt = data.getJSONObject("feel_temperature");
                                                JSONObject nt2 = data.getJSONObject("temperature");
                                                if (hasTypedField(nt, tempUnit, "Integer"))
                                                    h.visibility.setDistance(nt.getInt(tempUnit));
                                                if (hasTypedField(nt2, tempUnit, "Integer"))
                                                    h.temperature.setValue(nt2.getInt(tempUnit));
                                            }
                                            break;
                                        case 7: //вятер скорость
                                            // As in the hours loop, the unit and "ms" keys are
                                            // read unchecked and must both exist inside
                                            // wind_velocity.
                                            if (hasTypedField(data, "wind_velocity", "JSONObject")) {
                                                nt = data.getJSONObject("wind_velocity");
                                                String windUnit = settings.getString("WIND", "ms");
                                                h.wind.setSpeed(nt.getInt(windUnit));
                                                h.wind.setGust(nt.getInt("ms"));
                                            }
                                            if (hasTypedField(data, "wind_velocity_hint", "Integer"))
                                                h.wind.setDirection(data.getInt("wind_velocity_hint"));
                                            break;
                                        // The gust value in the chosen wind unit goes to
                                        // precipitation.setAmount, while the "ms" speed from
                                        // wind_velocity is stored as the gust.
                                        case 8: //Порывы
                                            if (hasTypedField(data, "wind_gusts", "JSONObject")) {
                                                nt = data.getJSONObject("wind_gusts");
                                                String windUnit = settings.getString("WIND", "ms");
                                                if (hasTypedField(nt, windUnit, "Integer"))
                                                    h.precipitation.setAmount(nt.getInt(windUnit));
                                            }
                                            if (hasTypedField(data, "wind_velocity", "JSONObject")) {
                                                nt = data.getJSONObject("wind_velocity");
                                                h.wind.setGust(nt.getInt("ms"));
                                            }
                                            break;
                                        case 9: //Направление ветра
                                            if (hasTypedField(data, "wind_direction", "Integer"))
                                                h.pressure.setValue(data.getInt("wind_direction"));
                                            if (hasTypedField(data, "wind_direction_hint", "Integer"))
                                                h.pressure.setChange(data.getInt("wind_direction_hint"));
                                            if (hasTypedField(data, "wind_velocity_hint", "Integer"))
                                                h.wind.setDirection(data.getInt("wind_velocity_hint"));
                                            break;
                                        case 10: //влажность
                                            if (hasTypedField(data, "humidity", "Integer"))
                                                h.humidity.setPercent(data.getInt("humidity"));
                                            if (hasTypedField(data, "humidity_hint", "Integer"))
                                                h.humidity.setDewPoint(data.getInt("humidity_hint"));
                                            break;
                                        // The same mapping as current weather: pressure in the
                                        // chosen unit goes to cloud cover, and pressure_hint goes
                                        // to cloud height.
                                        case 11: //Давление
                                            if (hasTypedField(data, "pressure", "JSONObject")) {
                                                nt = data.getJSONObject("pressure");
                                                String pressureUnit = settings.getString("PRESSURE", "mmhg");
                                                if (hasTypedField(nt, pressureUnit, "Integer"))
                                                    h.cloud.setCover(nt.getInt(pressureUnit));
                                            }
                                            if (hasTypedField(data, "pressure_hint", "Integer"))
                                                h.cloud.setHeight(data.getInt("pressure_hint"));
                                            break;
                                        case 12: //закат и восход Солнца
                                            if (hasTypedField(data, "sunrise", "Integer"))
                                                h.timeRange.setStart(data.getLong("sunrise"));
                                            if (hasTypedField(data, "sunset", "Integer"))
                                                h.timeRange.setEnd(data.getLong("sunset"));
                                            break;
                                        // Moonrise and moonset are kept as strings, in the
                                        // description's title and text.
                                        case 13: //закат и восход Луны
                                            if (hasTypedField(data, "moonrise", "String"))
                                                h.description.setTitle(data.getString("moonrise"));
                                            if (hasTypedField(data, "moonset", "String"))
                                                h.description.setText(data.getString("moonset"));
                                            break;
                                        case 14: //фаза
                                            if (hasTypedField(data, "moon_phase", "Integer"))
                                                h.description.setCode(data.getInt("moon_phase"));
                                            if (hasTypedField(data, "moon_phase_hint", "String"))
                                                h.description.setIcon(data.getString("moon_phase_hint"));
                                            break;
                                        default:
                                            break;
                                    }
                                    wd.add(h);
                                }
                                out_item.add(wd);
                            }
                            result.dayGroups.add(out_item);
                        }
                    }
                }
            }
        }
        // Contains only what passed the type checks. The constructor stores this object as
        // weather, then caches the JSON it came from.
        return result;
    }
}
