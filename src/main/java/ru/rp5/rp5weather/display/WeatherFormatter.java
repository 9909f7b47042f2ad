/*
 * Turns numeric weather codes and amounts into drawable resource IDs and display strings taken
 * from the app's resource arrays. Most lookups first fold out-of-range codes to a fixed default,
 * then clamp against the array's real length with AppUtils.clampIndex, read one entry and recycle
 * the TypedArray. getTimeAgo and getPhenomenonForecast build localized text; the latter returns a
 * Station whose id carries an icon and whose name carries a caption. All methods are static and
 * keep no state; unit choices come from a SharedPreferences passed in or from AppConfig.settings.
 */
package ru.rp5.rp5weather.display;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;

import ru.rp5.rp5weather.R;
import ru.rp5.rp5weather.model.AppConfig;
import ru.rp5.rp5weather.model.Station;

public class WeatherFormatter {
    
    public static int getWindDirectionIcon(Context context, int index, String weatherType) {
        if (weatherType.equals("synop")) {
            // Synop codes 99 and -1 become 17 and 0 before the lookup; other values pass through
            // to the clamp.
            index = (index == 99) ? 17 : (index == -1) ? 0 : index;
            TypedArray images = context.getResources().obtainTypedArray(R.array.wind_direction_images_synop);
            index = AppUtils.clampIndex(images, index);
            // An entry that is not a resource yields -1. The ID is read before recycle releases
            // the array.
            int windId = images.getResourceId(index, -1);
            images.recycle();

            return windId;
        } else {
            // For any type other than synop, 100 becomes 17 and -1 becomes 16, so -1 maps to a
            // different icon than it does for synop.
            index = (index == 100) ? 17 : (index == -1) ? 16 : index;
            TypedArray images = context.getResources().obtainTypedArray(R.array.wind_direction_images_metar);
            index = AppUtils.clampIndex(images, index);
            int windId = images.getResourceId(index, -1);
            images.recycle();

            return windId;
        }
    }
    
    public static int getCloudCoverIcon(Context context, int index, boolean dayState) {
        // Codes outside 0..4 fall back to entry 0, and dayState chooses the day or night array.
        index = (index < 0 || 4 < index) ? 0 : index;
        int imagesId = (!dayState) ? R.array.fact_cloud_cover_night : R.array.fact_cloud_cover_day;
        TypedArray images = context.getResources().obtainTypedArray(imagesId);
        index = AppUtils.clampIndex(images, index);
        int cloudCoverId = images.getResourceId(index, -1);
        images.recycle();

        return cloudCoverId;
    }
    
    public static String getCloudCoverHint(Context context, int index) {
        // Unlike the icon lookup, out-of-range codes here fall back to entry 5, not 0.
        index = (index < 0 || 5 < index) ? 5 : index;
        String[] hints = context.getResources().getStringArray(R.array.fact_cloud_cover_hint);
        index = AppUtils.clampIndex(hints, index);
        return hints[index];
    }
    
    public static String getTimeAgo(Context context, long ticks, long timeStamp, String weatherType) {
        // Converts ticks from milliseconds to seconds so it can be compared with timeStamp, which
        // must already be in seconds. A difference of zero or less leaves the text "0".
        ticks /= 1000;
        long resultTime = ticks - timeStamp;
        String textTime = "0";

        AppUtils.logInfo("TICKED " + resultTime);
        if (resultTime > 0)  {
            int minutes  = (int) resultTime / 60;
            int hours    = (int) resultTime / 3600;
            int countTime;

            // Under an hour, whole minutes are shown; for example 59 minutes gives "59" with the
            // minute plural form.
            if (hours < 1 && minutes < 60) {
                countTime = minutes;

                textTime = countTime + " " + AppUtils.pluralForm(context, countTime, R.array.minute_names);

            } else if (hours < 24) {
                // Rounds up when more than 30 minutes remain past the whole hour. For example,
                // 5400 s gives 90 min and 1 h, and 30 is not over 30, so the result is 1 hour;
                // 5500 s gives 91 min, 31 left over, so 2 hours.
                countTime = (minutes - hours * 60 > 30) ? hours+1 : hours;

                textTime = countTime + " " + AppUtils.pluralForm(context, countTime, R.array.hour_names);

            } else {
                // Rounds to the nearest day: 47 hours gives 2 days.
                countTime = (int) Math.round(hours/24.0);

                textTime = countTime + " " + AppUtils.pluralForm(context, countTime, R.array.day_names);
            }
        }

        // The suffix depends only on weatherType and is added even when the count is "0".
        textTime = (weatherType.equals("synop"))
                ? textTime + " " + context.getString(R.string.synop_ago)
                : textTime + " " + context.getString(R.string.metar_ago);
        return textTime;
    }

    public static String truncateToLimit(String text) {
        // Texts over 170 characters keep the first 170 and gain "...", so the result can be 173
        // characters long.
        return (text.length() > 170)
                ? text.substring(0, 170) + "..."
                : text;
    }

	// the limit includes the trailing ellipsis
	public static String truncate(String text, int limit)
	{
		// For example, limit 10 on a 12-character text keeps 7 characters plus "...", giving 10. A
		// limit below 3 on a longer text makes the substring end negative and throws.
		return (text.length() > limit)
				? text.substring(0, limit - 3) + "..."
				: text;
	}

    public static String replaceTemperature(String regex, String text, double value, SharedPreferences settings) {
        String tempType = settings.getString("TEMPERATURE", "c");
        // Any stored value other than "c" gives Fahrenheit.
        tempType = (tempType.equals("c")) ? " °C" : " °F";

        // Only positive values get a "+" sign; zero and negatives use String.valueOf as is, so 5.0
        // becomes "+5.0 °C". Only the first regex match is replaced.
        return (value > 0)
                ? text.replaceFirst(regex, "+" + String.valueOf(value) + tempType)
                : text.replaceFirst(regex, String.valueOf(value) + tempType);
    }

    public static Station getPhenomenonForecast(Context context, double addWeather, double mountPrecipitation, int phenomenonState, int mountTemperature) {
        String mountStatus = "";
        int mountStatusIndex = 0;
        int captionStartIndex = 0;
        int condItem = 0;
        int condImagesId;
        Station cond = new Station();
        // This one-decimal value drives both the empty-hint check and the intensity and icon
        // thresholds below; addWeather only supplies the amount printed in the hint.
        mountPrecipitation = AppUtils.roundTo(mountPrecipitation, 1);
        String[] statusOfForecastPhenomenon = context.getResources().getStringArray(R.array.forecast_phenomenon_intensity);
        String precipitationType = AppConfig.settings.getString("PRECIPITATION", "mm");
        String precipitationDisplay = AppUtils.translateUnit(precipitationType, R.array.precipitation_values,
                R.array.precipitation_names, context, -1);

        if (precipitationType.equals("mm")) {
            addWeather = AppUtils.roundTo(addWeather, 1);
            // For phenomenon states 1 to 3 the unit text is swapped for R.string.sm.
            precipitationDisplay = (phenomenonState > 0 && phenomenonState < 4)
                    ? context.getString(R.string.sm)
                    : precipitationDisplay;
            // Millimetre amounts from 0.05 up to 1 show one decimal, smaller ones two, and larger
            // ones drop ".0" when whole, so 3.0 prints "3" and 2.5 prints "2.5".
            if (addWeather < 1 && addWeather >= 0.05) {
                mountStatus = AppUtils.roundTo(addWeather, 1) + " " + precipitationDisplay;
            } else if (addWeather < 0.05) {
                mountStatus = AppUtils.roundTo(addWeather, 2) + " " + precipitationDisplay;
            } else {
                mountStatus = (addWeather % 1 == 0) ? (int) addWeather + " " + precipitationDisplay
                        : addWeather + " " + precipitationDisplay;
            }
        } else {
            // Other units show three decimals below 0.1 and one decimal otherwise, followed by
            // inch_name.
            mountStatus = (addWeather < 0.1) ? AppUtils.roundTo(addWeather, 3) + " "
                    : AppUtils.roundTo(addWeather, 1) + " ";

            mountStatus += context.getString(R.string.inch_name);
        }

        // The "#count" placeholder receives the formatted amount. States 1 to 3 use the snow hint
        // and all others the water hint; the hint is emptied when the rounded precipitation is
        // zero.
        String mountStatusHint = (phenomenonState > 0 && phenomenonState < 4)
                ? context.getString(R.string.forecast_phenomenon_add_hint_snow).replaceFirst("#count", mountStatus)
                : context.getString(R.string.forecast_phenomenon_add_hint_water).replaceFirst("#count", mountStatus);
        mountStatusHint = (mountPrecipitation == 0) ? "" : mountStatusHint;

        // Each branch picks an icon array and captionStartIndex, the offset in
        // forecast_phenomenon_intensity where that family's three intensity captions begin. A
        // temperature of 20 or more switches states 1 to 3 and the mixed states to rain arrays.
        if (phenomenonState == 1) {
            condImagesId = R.array.forecast_continuous_snow;
            captionStartIndex = 2;
            if (mountTemperature >= 20) {
                condImagesId = R.array.forecast_continuous_rain;
                captionStartIndex = 8;
            }
        } else if (phenomenonState == 2 || phenomenonState == 3) {
            condImagesId = R.array.forecast_snow_shower;
            captionStartIndex = 5;
            if (mountTemperature >= 20) {
                condImagesId = R.array.forecast_rain_shower;
                captionStartIndex = 14;
            }
        } else if (phenomenonState == 4) {
            condImagesId = R.array.forecast_continuous_rain;
            captionStartIndex = 8;

            // Below zero with precipitation above 0.3, continuous rain becomes freezing rain with
            // caption offset 17.
            if (mountTemperature < 0 && !(mountPrecipitation <= 0.3)) {
                condImagesId = R.array.forecast_freezing_rain;
                captionStartIndex = 17;
            }
        } else if (phenomenonState == 8 || phenomenonState == 12) {
            condImagesId = R.array.forecast_rain_shower;
            captionStartIndex = 14;

            if (mountTemperature < 0 && !(mountPrecipitation <= 0.3)) {
                condImagesId = R.array.forecast_freezing_rain;
                captionStartIndex = 17;
            }
        } else if ((phenomenonState >= 5 && phenomenonState <= 7) || (phenomenonState >= 9 && phenomenonState <= 11)
                || (phenomenonState >= 13 && phenomenonState <= 15)) {

            condImagesId = R.array.forecast_rain_and_snow;
            captionStartIndex = 11;
            if (mountTemperature >= 20) {
                condImagesId = R.array.forecast_rain_shower;
                captionStartIndex = 14;
            }
        } else {
            // State 0, negative states and states above 15 use continuous-rain icons but keep
            // caption offset 0.
            condImagesId = R.array.forecast_continuous_rain;
        }
        TypedArray condImages = context.getResources().obtainTypedArray(condImagesId);

        // Amounts of 1 or more are rounded to whole numbers before the thresholds. So 10.4 becomes
        // 10 and 10.6 becomes 11, and for states 1 to 3 that moves the intensity index from 1 to
        // 2.
        mountPrecipitation = (mountPrecipitation >= 1) ? Math.round(mountPrecipitation) : mountPrecipitation;
        if (phenomenonState > 0 && phenomenonState < 4) {
            // For states 1 to 3, amounts above 10 get index 2, above 3 up to 10 get 1, and 0.4 to
            // 3 get 0. Amounts matching no branch, such as 0, keep index 0 with the family offset.
            if (10 < mountPrecipitation) {
                mountStatusIndex = 2;
            } else if (3 < mountPrecipitation && mountPrecipitation <= 10) {
                mountStatusIndex = 1;
            } else if (0.4 <= mountPrecipitation && mountPrecipitation <= 3) {
                mountStatusIndex = 0;
            } else if (0 < mountPrecipitation && mountPrecipitation <= 0.3) {
                // Small amounts override the family offset, so every family shares caption 1 here.
                captionStartIndex = 1;
                mountStatusIndex = 0;
            }

            // Because amounts of 1 or more are whole by now, the thresholds act as 26, 11, 5 and
            // 2; for example 7 gives icon entry 2. Zero or less uses entry 5.
            condItem = (mountPrecipitation >= 25.5)
                    ? condImages.getResourceId(4, -1)
                    : (mountPrecipitation >= 10.1)
                    ? condImages.getResourceId(3, -1)
                    : (mountPrecipitation >= 4.1)
                    ? condImages.getResourceId(2, -1)
                    : (mountPrecipitation >= 1.1)
                    ? condImages.getResourceId(1, -1)
                    : (mountPrecipitation > 0)
                    ? condImages.getResourceId(0, -1)
                    : condImages.getResourceId(5, -1);
        } else {
            // For the other states, above 25 gives index 2 and above 7 up to 25 gives 1. Amounts
            // strictly between 0.4 and 7 give 0, and exactly 7 or exactly 0.4 match no branch and
            // keep 0.
            if (25 < mountPrecipitation) {
                mountStatusIndex = 2;
            } else if (7 < mountPrecipitation && mountPrecipitation <= 25) {
                mountStatusIndex = 1;
            } else if (0.4 < mountPrecipitation && mountPrecipitation < 7) {
                mountStatusIndex = 0;
            } else if (0 < mountPrecipitation && mountPrecipitation <= 0.3) {
                captionStartIndex = 1;
                mountStatusIndex = 0;
            }

            // Same icon levels as above, except level 3 starts at 8.1, which acts as 9 once
            // amounts are whole.
            condItem = (mountPrecipitation >= 25.5)
                    ? condImages.getResourceId(4, -1)
                    : (mountPrecipitation >= 8.1)
                    ? condImages.getResourceId(3, -1)
                    : (mountPrecipitation >= 4.1)
                    ? condImages.getResourceId(2, -1)
                    : (mountPrecipitation >= 1.1)
                    ? condImages.getResourceId(1, -1)
                    : (mountPrecipitation > 0)
                    ? condImages.getResourceId(0, -1)
                    : condImages.getResourceId(5, -1);
        }

        condImages.recycle();
        cond.id = condItem;
        // The caption index is the family offset plus the intensity index. An empty hint still
        // leaves a trailing space.
        cond.name = statusOfForecastPhenomenon[mountStatusIndex + captionStartIndex] + " " + mountStatusHint;
        return cond;
    }

    public static int getPhenomenonIcon(Context context, int index, boolean dayState) {
        // Codes outside 0..13 fall back to entry 0 before the night swap.
        index = (index < 0 || 13 < index) ? 0 : index;
        // at night phenomenon 10 uses the icon at index 13
        index = (index == 10) ? ((dayState) ? index : 13) : index;
        TypedArray phenomenon = context.getResources().obtainTypedArray(R.array.fact_phenomenon);
        index = AppUtils.clampIndex(phenomenon, index);
        int phenomenonId = phenomenon.getResourceId(index, -1);
        phenomenon.recycle();
        return phenomenonId;
    }
    
    public static String getPhenomenonHint(Context context, int index) {
        // Same 0..13 range and fallback as the icon, but with no day/night swap.
        index = (index < 0 || 13 < index) ? 0 : index;
        String[] hints = context.getResources().getStringArray(R.array.fact_phenomenon_hint);
        index = AppUtils.clampIndex(hints, index);
        return hints[index];
    }
    
    public static String getWindDirectionLittleHint(Context context, int index, String weatherType) {
        String windDirectionHint = "";
        // Only codes 0..16 give a hint; anything else returns "".
        if (index >= 0 && 16 >= index) {
            // For synop, 0 becomes 16 and 1..16 shift down by one (1 becomes 0, 16 becomes 15);
            // other types index directly.
            index = (weatherType.equals("synop")) ? ((index == 0) ? 16 : ((index >= 1 && index <= 16) ? --index : index)) : index;
            String[] windDirectionHints = context.getResources().getStringArray(R.array.wind_direction_little_hints);
            index = AppUtils.clampIndex(windDirectionHints, index);
            windDirectionHint = windDirectionHints[index];
        }
        return windDirectionHint;
    }
    
    public static int getPressureIcon(Context context, int index) {
        // Codes outside 0..4 fall back to entry 0.
        index = (index < 0 || 4 < index) ? 0 : index;
        TypedArray pressureIcons = context.getResources().obtainTypedArray(R.array.fact_pressure_icon);
        index = AppUtils.clampIndex(pressureIcons, index);
        int pressureIcon = pressureIcons.getResourceId(index, -1);
        pressureIcons.recycle();
        return pressureIcon;
    }
    
    public static int getForecastCloudCoverIcon(Context context, int index, boolean dayState) {
        TypedArray images = (dayState) 
                            ? context.getResources().obtainTypedArray(R.array.forecast_cloud_cover_day)
                            :context.getResources().obtainTypedArray(R.array.forecast_cloud_cover_night);
        
        // Buckets the code into eight entries: 0 or less gives 0, 1..19 gives 1, 20..29 gives 2,
        // 30..49 gives 3, 50..69 gives 4, 70..79 gives 5, 80..98 gives 6, and 99 or more gives 7.
        // For example, 45 gives entry 3. The index variable is reused to hold the resulting
        // resource ID.
        index = (index >= 99)
                ? images.getResourceId(7, -1)
                : (index >= 80)
                ? images.getResourceId(6, -1)
                : (index >= 70)
                ? images.getResourceId(5, -1)
                : (index >= 50)
                ? images.getResourceId(4, -1)
                : (index >= 30)
                ? images.getResourceId(3, -1)
                : (index >= 20)
                ? images.getResourceId(2, -1)
                :(index > 0)
                ? images.getResourceId(1, -1)
                : images.getResourceId(0, -1);

        images.recycle();
        return index;
    }

    public static int getMoonPhaseIcon(Context context, int index) {
        // Codes outside 0..8 fall back to entry 0.
        index = (index < 0 || 8 < index) ? 0 : index;
        TypedArray moonImages = context.getResources().obtainTypedArray(R.array.moon_phase_forecast);
        index = AppUtils.clampIndex(moonImages, index);
        int moonPhase = moonImages.getResourceId(index, -1);
        moonImages.recycle();
        return moonPhase;
    }
    
    public static String getWindDirectionText(Context context, int index) {
        String windDirection = null;
        String[] windDirs = context.getResources().getStringArray(R.array.wind_direction_text_forecast);
        
        // Only the codes 359 to 366 and 400 match, with 361 down to 359 taking entries 0 to 2 and
        // 366 down to 362 taking entries 3 to 7. Every other code returns null, not an empty
        // string.
        windDirection = (index == 361)
                ? windDirs[0]
                : (index == 360)
                ?  windDirs[1]
                : (index == 359)
                ?  windDirs[2]
                : (index == 366)
                ?  windDirs[3]
                : (index == 365)
                ?  windDirs[4]
                : (index == 364)
                ?  windDirs[5]
                : (index == 363)
                ?  windDirs[6]
                : (index == 362)
                ?  windDirs[7]
                : (index == 400)
                ?  windDirs[8]
                : null;
        
        return windDirection;
    }
    
    public static int getFractionIcon(Context context, int index) {
        // Out-of-range codes fall back to entry 3, and a non-resource entry yields 0 rather than
        // -1.
        index = (index < 0 || 3 < index) ? 3 : index;
        TypedArray fractionIcons = context.getResources().obtainTypedArray(R.array.forecast_fraction);
        index = AppUtils.clampIndex(fractionIcons, index);
        int fractionIcon = fractionIcons.getResourceId(index, 0);
        fractionIcons.recycle();
        return fractionIcon;
    }
    
    public static String getPhenomenonFractionHint(Context context, int index) {
        String phenomenonFractionHint = "";
        // Only codes 0..2 give a hint; others return "".
        if (index >= 0 && 2 >= index) {
            String[] hints = context.getResources().getStringArray(R.array.forecast_phenomenon_fraction);
            index = AppUtils.clampIndex(hints, index);
            phenomenonFractionHint = hints[index];
        }
        return phenomenonFractionHint;
    }
    
    public static String getPressureHint(Context context, int index) {
        String pressureHint = "";
        // Only codes 0..4 give a hint; others return "".
        if (index >= 0 && 4 >= index) {
            String[] hints = context.getResources().getStringArray(R.array.pressure_hints);
            index = AppUtils.clampIndex(hints, index);
            pressureHint = hints[index];
        }
        return pressureHint;
    }
    
    public static String getHumidityHint(Context context, int index) {
        String humidityHint = "";
        // Only codes 0..4 give a hint; others return "".
        if (index >= 0 && 4 >= index) {
            String[] hints = context.getResources().getStringArray(R.array.humidity_hints);
            index = AppUtils.clampIndex(hints, index);
            humidityHint = hints[index];
        }
        return humidityHint;
    }
    
    public static String getWindDirectionHint(Context context, int index) {
        String windDirectionHint = "";
        // Only codes 0..8 give a hint; others return "".
        if (index >= 0 && 8 >= index) {
            String[] hints = context.getResources().getStringArray(R.array.wind_direction_hints);
            index = AppUtils.clampIndex(hints, index);
            windDirectionHint = hints[index];
        }
        return windDirectionHint;
    }
    
    public static String getWindVelocityHint(Context context, int index) {
        String windVelocityHint = "";
        // Only codes 0..12 give a hint; others return "".
        if (index >= 0 && 12 >= index) {
            String[] hints = context.getResources().getStringArray(R.array.wind_velocity_hints);
            index = AppUtils.clampIndex(hints, index);
            windVelocityHint = hints[index];
        }
        return windVelocityHint;
    }

}
