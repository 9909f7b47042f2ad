/*
 * Turns a WeatherData snapshot and a request time into the temperature and feels-like value shown
 * for one city. getTemperatureInfo calls resolveTemperature first, then resolveFeelsLike. Each
 * resolver finds the forecast points around the request time with findForecastBracket and
 * interpolates between them. It then checks the result against a fixed range and against the last
 * accepted value, which is kept per city in the RP5_APP_SETTINGS preferences. Feels-like comes
 * from wind-chill or heat-index formulas fed with interpolated wind gust and humidity, and values
 * are converted to Fahrenheit only at the very end.
 */
package ru.rp5.rp5weather.loader;

import android.content.Context;
import android.content.SharedPreferences;

import java.math.BigDecimal;
import java.util.ArrayList;

import ru.rp5.rp5weather.model.WeatherData;

public class TemperatureProvider {

    private int cityId = 0;
    private boolean celsius = true;
    /**
     * Both signs are the same string, so the two units differ only in the number shown.
     */
    private final String celsiusSign = "°";
    private final String fahrenheitSign = "°";
    /**
     * Bounds, in degrees Celsius, applied to both the temperature and the feels-like value; a
     * value outside them makes the resolver return null.
     */
    private final int maxValidTemperature = 71;
    private final int minValidTemperature = -94;
    /**
     * Largest allowed fall below the last stored value, shared by both resolvers; a rise is not
     * limited because diff is computed as stored minus new.
     */
    private final int maxFeelsLikeDelta = 57;
    /**
     * Keys get cityId appended, so each city keeps its own last accepted value.
     */
    private final String lastTemperaturePrefix = "LAST_TEMPERATURE_";
    private final String lastFeelsLikePrefix = "LAST_FEEL_TEMPERATURE_";
    private SharedPreferences settings;

    public TemperatureProvider(Context context, int cityId) {
        this.cityId = cityId;
        settings = context.getSharedPreferences("RP5_APP_SETTINGS", Context.MODE_PRIVATE);
        // Any stored value other than "c" selects Fahrenheit; with nothing stored the default "c"
        // gives Celsius.
        celsius = settings.getString("TEMPERATURE", "c").equals("c");
    }

    /**
     * velocity is a wind speed in m/s and humidity a percentage. The input comes back unchanged
     * outside both branches, for example at 15 °C, at 30 °C with 30 % humidity, or at 5 °C in calm
     * air.
     */
    private int adjustFeelsLike(int temperature, int velocity, int humidity) {
        double feelsLike;
        if (temperature <= 10 && velocity > 0) {
            // wind chill, wind speed converted from m/s to km/h
            int ve = (int) Math.round(velocity * 3.6);
            // Example: 0 °C with a 5 m/s gust gives ve = 18 and 18^0.16 ≈ 1.588, so feelsLike ≈
            // 13.12 − 18.06 = −4.94, returned as −5.
            feelsLike = 13.12 + 0.6215 * temperature - 11.37 * Math.pow(ve, 0.16) + 0.3965 * temperature * Math.pow(ve, 0.16);
            temperature = (int) Math.round(feelsLike);
        } else if (temperature >= 27 && humidity >= 40) {
            // heat index, computed in Fahrenheit and converted back to Celsius
            int TF = (int) Math.round(1.8 * temperature + 32);
            // A to E are the small polynomial coefficients written as a mantissa times a power of
            // ten, so A is −0.006838.
            double A = Math.pow(10, -3) * -6.838;
            double B = Math.pow(10, -2) * -5.482;
            double C = Math.pow(10, -3) * 1.228;
            double D = Math.pow(10, -4) * 8.528;
            double E = Math.pow(10, -6) * -1.99;
            double HI = -42.38 + 2.049 * TF + humidity * 10.14 + TF * -0.2248 * humidity + Math.pow(TF, 2) * A + Math.pow(humidity, 2) * B + Math.pow(TF, 2) * C * humidity + TF * D * Math.pow(humidity, 2) + Math.pow(TF, 2) * E * Math.pow(humidity, 2);
            // Example: 30 °C at 50 % gives TF = 86 and HI ≈ 87.2, rounded to 87; then (87 − 32) /
            // 1.8 ≈ 30.6, returned as 31.
            temperature = (int) Math.round(((int) Math.round(HI) - 32) / 1.8);
        }
        return temperature;
    }

    /**
     * Gives the value at time on the straight line from (timeStart, temp1) to (timeEnd, temp2),
     * with times in seconds. A zero span or a time before timeStart returns temp1. A time after
     * timeEnd is not clamped, so the line runs on past temp2. Example: 10 to 16 over 0..3600 at
     * 1800 gives factor 6/3600 and 10 + 3 = 13.
     */
    private int interpolate(int temp1, int temp2, long time, long timeStart, long timeEnd) {
        // The int casts keep exact values only while the second counts fit in an int.
        int end = (int) timeEnd;
        int start = (int) timeStart;
        int current = (int) time;
        int initDelta = end - start;
        int startDelta = current - start;
        if (initDelta == 0) return temp1;
        if (startDelta < 0) return temp1;
        float factor = (float) (temp2 - temp1) / (float) initDelta;
        return (int) Math.round(new BigDecimal(factor).multiply(new BigDecimal(startDelta)).doubleValue() + temp1);
    }

    /**
     * The result is rounded to the nearest degree: 1 °C gives 33.8, which becomes 34.
     */
    private Integer toFahrenheit(Integer temperature) {
        return (int) Math.round(1.8 * temperature + 32);
    }

    /**
     * Returns null when no forecast point lies after the observation expiry, or when the result
     * fails the range, jump or expiry checks. Otherwise it stores the value as this city's last
     * feels-like and returns it.
     */
    private Integer resolveFeelsLike(WeatherData weatherData, long time, Integer temp) {
        // Request time arrives in milliseconds, while expiry and forecast times are compared in
        // seconds.
        time = time / 1000;
        // The current humidity and gust are the starting values when blending toward the next
        // forecast point.
        int humidity = weatherData.humidity.getPercent();
        int wind = weatherData.wind.getGust();
        long updateExpires = weatherData.updateInfo.getExpiresAt();
        int feelLike = temp;
        ForecastBracket forecastBracket = findForecastBracket(weatherData, time);
        // Both bracket points lie after the observation expires, so wind and humidity are
        // interpolated between the two forecast points.
        if (forecastBracket.prevTime != 0 && updateExpires < forecastBracket.prevTime) {
            int interpolateWind = interpolate(forecastBracket.prevWind, forecastBracket.nextWind, time, forecastBracket.prevTime, forecastBracket.nextTime);
            int interpolateHumidity = interpolate(forecastBracket.prevHumidity, forecastBracket.nextHumidity, time, forecastBracket.prevTime, forecastBracket.nextTime);
            feelLike = adjustFeelsLike(temp, interpolateWind, interpolateHumidity);
        } else if (forecastBracket.nextTime != 0 && updateExpires < forecastBracket.nextTime) {
            // Minutes from the observation expiry to the next forecast point. With more than 180,
            // feels-like is left equal to temp.
            long timeToNext = (forecastBracket.nextTime - updateExpires) / 60;
            if (timeToNext > 180) {
                feelLike = temp;
            } else {
                // Blends from the observed wind and humidity, taken as valid at expiry, toward the
                // next forecast point.
                int interpolateWind = interpolate(wind, forecastBracket.nextWind, time, updateExpires, forecastBracket.nextTime);
                int interpolateHumidity = interpolate(humidity, forecastBracket.nextHumidity, time, updateExpires, forecastBracket.nextTime);
                feelLike = adjustFeelsLike(temp, interpolateWind, interpolateHumidity);
            }
        } else return null;
        // With nothing stored yet the default equals feelLike, so diff is 0 on the first call.
        // Example: stored 20 and new −40 give diff 60, which is above 57, so the value is rejected
        // and not stored.
        int diff = settings.getInt(lastFeelsLikePrefix + cityId, feelLike) - feelLike;
        // time >= updateExpires also rejects any request made before the observation expiry.
        if (feelLike <= maxValidTemperature && feelLike >= minValidTemperature && diff <= maxFeelsLikeDelta && time >= updateExpires) {
            // Only accepted values are stored, so a rejected value leaves the same reference for
            // the next call.
            settings.edit().putInt(lastFeelsLikePrefix + cityId, feelLike).apply();
            return feelLike;
        } else {
            return null;
        }
    }

    /**
     * Same steps as resolveFeelsLike, but when no forecast point applies it keeps the observed
     * value (temperature.getFeelsLike()) instead of returning null.
     */
    private Integer resolveTemperature(WeatherData weatherData, long time) {
        time = time / 1000;
        int temp = weatherData.temperature.getFeelsLike();
        long updateExpires = weatherData.updateInfo.getExpiresAt();
        ForecastBracket forecastBracket = findForecastBracket(weatherData, time);
        if (forecastBracket.prevTime != 0 && updateExpires < forecastBracket.prevTime) {
            temp = interpolate(forecastBracket.prevTemperature, forecastBracket.nextTemperature, time, forecastBracket.prevTime, forecastBracket.nextTime);
        } else if (forecastBracket.nextTime != 0 && updateExpires < forecastBracket.nextTime) {
            long timeToNext = (forecastBracket.nextTime - updateExpires) / 60;
            // Within 180 minutes of the next point the observation is blended toward it; farther
            // away the observed value stays.
            if (timeToNext <= 180) {
                temp = interpolate(temp, forecastBracket.nextTemperature, time, updateExpires, forecastBracket.nextTime);
            }
        }
        // Same one-sided jump check, against this city's last accepted temperature.
        int diff = settings.getInt(lastTemperaturePrefix + cityId, temp) - temp;
        if (temp <= maxValidTemperature && temp >= minValidTemperature && diff <= maxFeelsLikeDelta && time >= updateExpires) {
            settings.edit().putInt(lastTemperaturePrefix + cityId, temp).apply();
            return temp;
        } else {
            return null;
        }
    }

    /**
     * In days, row 0 holds the time of each forecast point, and rows 1, 3 and 4 hold its
     * temperature, humidity and wind gust at the same column index. The first column later than
     * time fills next. Each column at or before time overwrites prev, so prev ends as the last
     * such column in row order. Times left at 0 mean that point was not found.
     */
    private ForecastBracket findForecastBracket(WeatherData weatherData, long time) {
        ForecastBracket brackets = new ForecastBracket();
        ArrayList<ArrayList<WeatherData>> days = weatherData.days;
        int c = 0;
        try {
            WeatherData wd;
            for (; c < days.get(0).toArray().length; c++) {
                wd = days.get(0).get(c);
                long currentUpdateTime = wd.updateInfo.getUpdateTime();
                if (currentUpdateTime > time) {
                    if (brackets.nextTime == 0) {
                        brackets.nextTemperature = days.get(1).get(c).temperature.getFeelsLike();
                        brackets.nextHumidity = days.get(3).get(c).humidity.getPercent();
                        brackets.nextWind = days.get(4).get(c).wind.getGust();
                        // Set last, so a row too short for this point leaves next absent.
                        brackets.nextTime = currentUpdateTime;
                    }
                } else {
                    brackets.prevTime = currentUpdateTime;
                    brackets.prevTemperature = days.get(1).get(c).temperature.getFeelsLike();
                    brackets.prevHumidity = days.get(3).get(c).humidity.getPercent();
                    brackets.prevWind = days.get(4).get(c).wind.getGust();
                }
            }
        } catch (Exception e) {
            // incomplete forecast rows leave the bracket partly filled
        }
        return brackets;
    }

    /**
     * requestTime is in milliseconds. Returns null when the temperature is rejected. Feels-like is
     * worked out only after a temperature is accepted, because it starts from that temperature.
     */
    public TemperatureResult getTemperatureInfo(WeatherData weatherData, long requestTime) {
        TemperatureResult result = new TemperatureResult();
        Integer interpolatedTemp = resolveTemperature(weatherData, requestTime);
        if (interpolatedTemp != null) {
            Integer interpolatedFeelTemp = resolveFeelsLike(weatherData, requestTime, interpolatedTemp);
            // A feels-like equal to the temperature is dropped, leaving feelsLike null and
            // feelsLikeText empty.
            if (interpolatedFeelTemp == null || interpolatedTemp.equals(interpolatedFeelTemp)) {
                result.feelsLike = null;
            } else {
                if (celsius) {
                    result.feelsLike = interpolatedFeelTemp;
                    result.feelsLikeText = result.feelsLike + celsiusSign;
                } else {
                    // Conversion happens after all checks, so the values stored in preferences
                    // stay in Celsius.
                    result.feelsLike = toFahrenheit(interpolatedFeelTemp);
                    result.feelsLikeText = toFahrenheit(interpolatedFeelTemp) + fahrenheitSign;
                }
            }
            if (celsius) {
                result.temperature = interpolatedTemp;
                result.temperatureText = result.temperature + celsiusSign;
            } else {
                result.temperature = toFahrenheit(interpolatedTemp);
                result.temperatureText = toFahrenheit(interpolatedTemp) + fahrenheitSign;
            }
        } else {
            result = null;
        }
        return result;
    }

    /**
     * A time of 0 marks a missing prev or next point; its values are meaningful only when its time
     * is set.
     */
    private class ForecastBracket {
        long nextTime = 0;
        long prevTime = 0;
        int nextHumidity = 0;
        int nextWind = 0;
        int nextTemperature = 0;
        int prevHumidity = 0;
        int prevWind = 0;
        int prevTemperature = 0;
    }

    /**
     * Values are already in the user's chosen unit; each text field is the number followed by the
     * degree sign.
     */
    public class TemperatureResult {
        public Integer temperature = 0;
        public Integer feelsLike = 0;
        public String temperatureText = "";
        public String feelsLikeText = "";
    }

}
