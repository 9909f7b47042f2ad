/*
 * Builds, for one page, a set of daily forecast tables and a row of day buttons that scroll to
 * them. run() walks forecast.dayGroups and, for each day whose last time range in row 0 is later
 * than today, calls buildDayTable to make a 15-row TableLayout and adds a matching day button
 * wired by bindDayButton. The finished views are passed to activity.runOnUiThread, which swaps
 * them into the forecast and dayTable views and messages responseHandler. AppConfig holds the
 * state these steps share: layoutIds links table numbers to view ids, textViewsByDay holds each
 * page's buttons, and toast and isRefreshing are updated from the click handlers. A constructor
 * given a null activity leaves every field unset, and both builders then return at once.
 */
package ru.rp5.rp5weather.loader;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import ru.rp5.rp5weather.R;
import ru.rp5.rp5weather.display.AppUtils;
import ru.rp5.rp5weather.display.WeatherFormatter;
import ru.rp5.rp5weather.model.AppConfig;
import ru.rp5.rp5weather.model.Station;
import ru.rp5.rp5weather.model.WeatherData;
import ru.rp5.rp5weather.view.Rp5ObservableScrollView;

/**
 * ForecastTable
 *
 * This class is used for building forecast table daily and consists of
 * views day buttons and scroll tables.
 *
 **/

public class ForecastTable implements Runnable {

    /**
     * Null only when the constructor got no activity; buildDayTable and run() test it before doing
     * anything.
     */
    private Activity activity;
    private Resources rs;
    private Context ctx;
    private Handler responseHandler;
    private LayoutInflater inflater;
    private View rootView;
    private ScrollView scroll;
    private SharedPreferences preferences;
    /**
     * dayGroups is indexed by day, then by table row 0 to 14, then by time range; each cell is one
     * WeatherData.
     */
    private WeatherData forecast;
    /**
     * Current time in milliseconds, compared against updateTime * 1000L, so update times are
     * treated as seconds.
     */
    private long today;
    /**
     * Page index: the key for this page's buttons in AppConfig.textViewsByDay, also compared with
     * AppConfig.currentPosition before content is revealed.
     */
    private int index;
    private Locale locale;

    /**
     * Constructor
     * @param inflater  inflater
     * @param rootView  root view
     * @param scroll    scroll view
     * @param forecast  forecast data object
     * @param today     current time in milliseconds
     * @param activity  activity
     * @param preferences   shared preferences
     * @param index         day index
     * @param responseHandler   response handler
     * @param locale    locale
     */
    public ForecastTable(LayoutInflater inflater, View rootView, ScrollView scroll, WeatherData forecast,
                         long today, Activity activity, SharedPreferences preferences, int index,
                         Handler responseHandler, Locale locale) {
        // When activity is null no assignment runs, so references stay null and today and index
        // stay 0.
        if (activity != null) {
            this.activity = activity;
            this.rs = activity.getResources();
            this.ctx = activity.getApplicationContext();

            this.inflater = inflater;
            this.rootView = rootView;
            this.scroll = scroll;
            this.preferences = preferences;
            this.forecast = forecast;
            this.today = today;
            this.index = index;
            this.responseHandler = responseHandler;
            this.locale = locale;
        }
    }

    /**
     * This method is used for creating and applying parameters to a TableLayout
     * with the 15 rp5 forecast table rows.
     *
     * @param dayIndex index of the day in the forecast data
     * @param layoutID index of the TableLayout id
     * @return @TableLayout@
     */
    private TableLayout buildDayTable(final int dayIndex, final int layoutID) {

        // Same guard as in run(), which returns before ever calling this with a null activity.
        if (activity == null) {
            return null;
        }

        final Context ctx = this.ctx;
        TableRow tableRow;

        // layoutID picks the table's view id from AppConfig.layoutIds; run() passes its
        // tableNumber, which starts at 1, and the day buttons later look tables up by that same
        // number.
        TableLayout tableLayout = createTableLayout(ctx, layoutID);

        // Indexed by row number i; rows 1 to 14 read it, so the array needs at least 15 entries,
        // and entry 0 is unused because row 0 shows a date.
        String[] rowText = rs.getStringArray(R.array.table_title);

        // Unit settings only choose the label suffix shown after each row title; the cell values
        // below are displayed as stored, with no conversion here.
        String cloudCoverUnits = AppConfig.settings.getString("CLOUD_COVER", "pct");
        String temperatureUnits = AppConfig.settings.getString("TEMPERATURE", "c");
        String pressureUnits = AppConfig.settings.getString("PRESSURE", "mmhg");
        String windUnits = AppConfig.settings.getString("WIND", "ms");

        // Every day must carry 15 row lists, because row i reads dayGroups.get(dayIndex).get(i).
        // Row 6 gets a 9dp height and a -3dp bottom margin and never gets cells, rows 2 and 3 get
        // 30dp with no margin, and all others get 33dp with a 7dp bottom margin.
        for (int i = 0; i < 15; i++) {
            if (i == 6) {
                tableRow = createTableRow(ctx, 9f, 0, -3);
            } else if (i == 2) {
                tableRow = createTableRow(ctx, 30f, 0, 0);
            } else if (i == 3) {
                tableRow = createTableRow(ctx, 30f, 0, 0);
            } else {
                tableRow = createTableRow(ctx, 33f, 0, 7);
            }

            // First column of every row: a dimmed 17sp title, restyled below for row 0.
            TextView rowTitle = new TextView(ctx);
            rowTitle.setTextAppearance(ctx, R.style.DayTableText);
            rowTitle.setTextSize(17);
            rowTitle.setAlpha(0.7f);

            switch (i) {
                case 0: // Day and date
                    SimpleDateFormat sdfDayDate = new SimpleDateFormat("EEE, dd.MM", locale);
                    rowTitle.setTextAppearance(ctx, R.style.WeatherTableTitle);
                    // The date label comes from time range 0 of row 0 even if that range has
                    // already passed; updateTime is in seconds, hence the * 1000L.
                    long updateTime = forecast.dayGroups.get(dayIndex).get(i).get(0).updateInfo.getUpdateTime();
                    rowTitle.setText(String.valueOf(sdfDayDate.format(new Date(updateTime * 1000L))));
                    break;
                case 1: // Cloud cover
                    // The cloud-cover unit name goes on a new line under the title, except for the
                    // "pct" unit, which stays on the same line after a space.
                    String units = "\n";
                    if (cloudCoverUnits.equals("pct") == true) { units = " ";}
                    String cloudCoverRow = AppUtils.translateUnit(cloudCoverUnits, R.array.cloud_cover_values,
                            R.array.cloud_cover_names_another, ctx, -1);
                    rowTitle.setText(rowText[i] + units + cloudCoverRow);
                    break;
                case 2: // Phenomenon symbol
                    TableRow.LayoutParams layoutImagePhenomenon = new TableRow.LayoutParams(
                            TableRow.LayoutParams.WRAP_CONTENT,
                            TableRow.LayoutParams.WRAP_CONTENT);
                    // Moves this title down by 3dp inside its row.
                    layoutImagePhenomenon.setMargins(0,
                            (int) AppUtils.dpToPx(3, ctx), 0, 0);
                    rowTitle.setLayoutParams(layoutImagePhenomenon);
                    rowTitle.setText(rowText[i]);
                    break;
                case 3: // Precipitation
                    TableRow.LayoutParams layoutImagePrecipitation = new TableRow.LayoutParams(
                            TableRow.LayoutParams.WRAP_CONTENT,
                            TableRow.LayoutParams.WRAP_CONTENT);
                    // The negative 8dp top margin pulls this title upward inside its row.
                    layoutImagePrecipitation.setMargins(0,
                            (int) AppUtils.dpToPx(-8, ctx), 0, 0);
                    rowTitle.setLayoutParams(layoutImagePrecipitation);
                    rowTitle.setText(rowText[i]);
                    break;
                case 4: // Temperature
                    String temperatureRow = AppUtils.translateUnit(temperatureUnits, R.array.temperature_values,
                            R.array.temperature_names, ctx, -1);
                    rowTitle.setText(rowText[i] + temperatureRow);
                    break;
                case 7: // Wind
                    String windRow = AppUtils.translateUnit(windUnits, R.array.wind_values, R.array.wind_names, ctx, -1);
                    rowTitle.setText(rowText[i] + windRow);
                    break;
                case 8: // Gusts
                    String gustsRow = AppUtils.translateUnit(windUnits, R.array.wind_values, R.array.wind_names, ctx, -1);
                    rowTitle.setText(rowText[i] + gustsRow);
                    break;
                case 11: // Pressure
                    String pressureRow = AppUtils.translateUnit(pressureUnits, R.array.pressure_values,
                            R.array.pressure_names, ctx, -1);
                    rowTitle.setText(rowText[i] + pressureRow);
                    break;
                default:
                    rowTitle.setText(rowText[i]);
                    break;
            }

            tableRow.addView(rowTitle);

            // Counts the time ranges skipped because they are past. If a row's ranges are in
            // ascending time order, those come first, so timeRangeIndex == pastTimeRanges marks
            // the first cell drawn; rows 12 to 14 rely on this.
            int pastTimeRanges = 0;

            // One pass per time range in this row; toArray().length is simply the list size.
            for (int timeRangeIndex = 0; timeRangeIndex < forecast.dayGroups.get(dayIndex).get(i).toArray().length; timeRangeIndex++) {

                TextView textViewTimeRanges = new TextView(ctx);
                textViewTimeRanges.setGravity(Gravity.CENTER);
                textViewTimeRanges.setTextAppearance(ctx, R.style.DayTableText);

                WeatherData weatherData = forecast.dayGroups.get(dayIndex).get(i).get(timeRangeIndex);
                // A fresh set of formatters per cell; sdfHour may be swapped for sdfDate in row 0.
                SimpleDateFormat sdfHour = new SimpleDateFormat("HH", locale); // 00-24
                SimpleDateFormat sdfMinute = new SimpleDateFormat("mm", locale); // 00-59
                SimpleDateFormat sdfDate = new SimpleDateFormat("HH:mm", locale); // date's format

                // These params are applied only to the feels-like icon in row 5.
                TableRow.LayoutParams textParamsTimeRanges = new TableRow.LayoutParams(
                        TableLayout.LayoutParams.MATCH_PARENT,
                        TableLayout.LayoutParams.WRAP_CONTENT);
                textParamsTimeRanges.gravity = Gravity.CENTER_VERTICAL;

                // Each row tests its own cell's update time, so the columns of different rows line
                // up only while their cells carry matching times.
                if (today > weatherData.updateInfo.getUpdateTime() * 1000L) {
                    // time range already passed: count it and draw nothing
                    pastTimeRanges++;
                    continue;
                }

                switch (i) {
                    case 0: // Day cycle measured in time ranges
                        long timeMillis = weatherData.updateInfo.getUpdateTime() * 1000L;
                        textViewTimeRanges.setTextAppearance(ctx, R.style.WeatherTableTitle);
                        textViewTimeRanges.setAlpha(0.7f);
                        // Example: 14:00 shows "14" in the default size, while 14:30 fails the
                        // "00" test and shows "14:30" at 16sp.
                        if (sdfMinute.format(timeMillis).equals("00") == true) {
                        } else { // if minutes are not zero, show HH:mm in a smaller text size
                            textViewTimeRanges.setTextSize(16);
                            sdfHour = sdfDate;
                        }
                        textViewTimeRanges.setText(String.valueOf(sdfHour.format(weatherData.updateInfo.getUpdateTime() * 1000L)));
                        tableRow.addView(textViewTimeRanges);
                        break;
                    case 1: // Phenomenon image (cloudy|fair)
                        ImageView imageViewCondition = new ImageView(ctx);
                        // The daytime icon is used when updateInfo falls between timeRange.getStart() and
                        // timeRange.getEnd(), or when timeRange.getStart() carries the 462 marker.
                        if (weatherData.updateInfo.getUpdateTime() >= weatherData.timeRange.getStart()
                                && weatherData.updateInfo.getUpdateTime() < weatherData.timeRange.getEnd()
                                || weatherData.timeRange.getStart() == 462) {
                            // The boolean argument chooses between two icon variants for the same
                            // condition code, based on the test above.
                            imageViewCondition.setImageResource(WeatherFormatter.getForecastCloudCoverIcon(ctx,
                                    weatherData.condition.getCode(), true));
                        } else {
                            imageViewCondition.setImageResource(WeatherFormatter.getForecastCloudCoverIcon(ctx,
                                    weatherData.condition.getCode(), false));
                        }

                        final String conditionInfo = weatherData.condition.getName();
                        imageViewCondition.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Every hint handler in this table passes AppConfig.toast in and
                                // stores the returned toast back, so the shared reference always
                                // holds the latest one.
                                AppConfig.toast = AppUtils.showToast(ctx, AppConfig.toast, inflater, rootView, conditionInfo);
                            }
                        });

                        tableRow.addView(imageViewCondition);
                        break;
                    case 2: // Phenomenon description info
                        ImageView imagePhenomenonDescription = new ImageView(ctx);
                        // The returned Station is used only as a pair: id is the image resource
                        // and name is the tap hint.
                        Station atmPhenObject = WeatherFormatter.getPhenomenonForecast(ctx,
                                weatherData.atmosphere.getHeightValue(),
                                weatherData.atmosphere.getPressureValue(),
                                weatherData.atmosphere.getFlag(),
                                weatherData.temperature.getValue());
                        imagePhenomenonDescription.setImageResource(atmPhenObject.id); // id image, name desc. phen.

                        String precipitationInfo = atmPhenObject.name; // if no precipitation, hint: fair weather
                        // This fraction hint is used only to decide whether the no-phenomenon text
                        // replaces the Station name.
                        String phenomenon = WeatherFormatter.getPhenomenonFractionHint(ctx, weatherData.atmosphere.getPrecision());
                        // With atmosphere.getFlag() equal to 0 and no phenomenon hint, the tap hint
                        // becomes the no-phenomenon text.
                        if (weatherData.atmosphere.getFlag() == 0 && phenomenon.equals("")) {
                            precipitationInfo = ctx.getString(R.string.forecast_no_phenomenons);
                        }

                        final String phenomenonHint = precipitationInfo;
                        imagePhenomenonDescription.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AppConfig.toast = AppUtils.showToast(ctx, AppConfig.toast, inflater,
                                        rootView, phenomenonHint);
                            }
                        });

                        tableRow.addView(imagePhenomenonDescription); // id image of phenomenon description
                        break;
                    case 3: // Precipitation info
                        ImageView imagePhenomenons = new ImageView(ctx);
                        imagePhenomenons.setImageResource(WeatherFormatter.getFractionIcon(ctx, weatherData.atmosphere.getPrecision()));
                        String phenomenons = WeatherFormatter.getPhenomenonFractionHint(ctx, weatherData.atmosphere.getPrecision());
                        // A null or empty hint leaves the icon without a click listener.
                        if (phenomenons != null && phenomenons.isEmpty() == false) {
                            final String hint = phenomenons;
                            imagePhenomenons.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    AppConfig.toast = AppUtils.showToast(ctx, AppConfig.toast, inflater,
                                            rootView, hint);
                                }
                            });
                        }
                        // The hint is attached only if there are any phenomenons
                        tableRow.addView(imagePhenomenons);
                        break;
                    case 4: // Celsius|Fahrenheit
                        textViewTimeRanges.setTextSize(20);
                        textViewTimeRanges.setTypeface(null, Typeface.BOLD);
                        // Negative values keep the default color and their own minus sign; zero
                        // turns orange with no sign; positive values turn orange with a "+".
                        // Example: 5 shows "+5", -3 shows "-3".
                        if (weatherData.temperature.getValue() < 0) { // < zero
                            textViewTimeRanges.setText(String.valueOf(weatherData.temperature.getValue()));
                        } else if (weatherData.temperature.getValue() == 0) {
                            textViewTimeRanges.setTextColor(Color.parseColor("#ff5900"));
                            textViewTimeRanges.setText(String.valueOf(weatherData.temperature.getValue()));
                        } else {
                            textViewTimeRanges.setTextColor(Color.parseColor("#ff5900"));
                            textViewTimeRanges.setText("+" + weatherData.temperature.getValue());
                        }
                        tableRow.addView(textViewTimeRanges);
                        break;
                    case 5: // Feels like
                        // When visibility.getDistance() equals the temperature, an icon with a hint replaces
                        // the number.
                        if (weatherData.visibility.getDistance() == weatherData.temperature.getValue()) {
                            // This icon replaces the number only when visibility.getDistance()
                            // equals temperature.getValue(); the break below then skips the
                            // numeric branch.
                            ImageView imageViewFeelsLikeSymbol = new ImageView(ctx);
                            imageViewFeelsLikeSymbol.setImageResource(R.drawable.ic_forecast_no_precipitation);
                            imageViewFeelsLikeSymbol.setLayoutParams(textParamsTimeRanges);
                            final String hintMeansSAME = ctx.getString(R.string.feel_string);
                            imageViewFeelsLikeSymbol.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    AppConfig.toast = AppUtils.showToast(ctx, AppConfig.toast, inflater,
                                            rootView, hintMeansSAME);
                                }
                            });
                            tableRow.addView(imageViewFeelsLikeSymbol);
                            break; // when FeelsLike = Temp a symbol is shown instead of the value
                        }
                        // Same sign and color rules as the temperature row, applied to
                        // visibility.getDistance().
                        if (weatherData.visibility.getDistance() < 0) { // < zero
                            textViewTimeRanges.setText(String.valueOf(weatherData.visibility.getDistance()));
                        } else if (weatherData.visibility.getDistance() == 0) {
                            textViewTimeRanges.setTextColor(Color.parseColor("#ff5900"));
                            textViewTimeRanges.setText(String.valueOf(weatherData.visibility.getDistance()));
                        } else {
                            textViewTimeRanges.setTextColor(Color.parseColor("#ff5900"));
                            textViewTimeRanges.setText("+" + weatherData.visibility.getDistance());
                        }
                        tableRow.addView(textViewTimeRanges);
                        break;
                    // Row 6 gets no cells, only its title and its short row height from
                    // createTableRow.
                    case 6:
                        break;
                    case 7: // Wind
                        // The wind value is colored red when wind.getGust() is above 10.
                        if (weatherData.wind.getGust() > 10) {
                            textViewTimeRanges.setTextColor(Color.parseColor("#d9534f"));
                        }
                        // Concatenating with "" turns the speed into text; the tap hint is built
                        // from wind.getDirection(), not from the speed.
                        textViewTimeRanges.setText("" + weatherData.wind.getSpeed());
                        final String windHint = WeatherFormatter.getWindVelocityHint(ctx, weatherData.wind.getDirection());
                        textViewTimeRanges.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AppConfig.toast = AppUtils.showToast(ctx, AppConfig.toast, inflater,
                                        rootView, windHint);
                            }
                        });
                        tableRow.addView(textViewTimeRanges);
                        break;
                    case 8: // Wind gusts
                        // A number is shown only when both values are non-zero; with
                        // precipitation.getAmount() zero and wind.getGust() non-zero the cell is empty with a
                        // no-gusts hint.
                        if (weatherData.precipitation.getAmount() != 0 && weatherData.wind.getGust() != 0) {
                            textViewTimeRanges.setText(String.valueOf(weatherData.precipitation.getAmount()));
                        } else if (weatherData.wind.getGust() != 0) {
                            final String gustsHint = ctx.getResources().getString(R.string.no_gusts);
                            textViewTimeRanges.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    AppConfig.toast = AppUtils.showToast(ctx, AppConfig.toast, inflater,
                                            rootView, gustsHint);
                                }
                            });
                        }
                        // Worked cases: amount 12 with gust 3 shows "12"; amount 0 with gust 5
                        // shows an empty cell with the no-gusts hint; gust 0 shows an empty cell
                        // with no hint. The view is added in every case, so the column is kept.
                        tableRow.addView(textViewTimeRanges);
                        break;
                    case 9:
                        // The cell text comes from pressure.getValue(). The value 400 switches the
                        // hint to the wind-velocity text for wind.getDirection(); any other value
                        // uses pressure.getChange().
                        textViewTimeRanges.setText(WeatherFormatter.getWindDirectionText(ctx, weatherData.pressure.getValue()));
                        textViewTimeRanges.setAlpha(0.7f);
                        String directionHint;
                        if (weatherData.pressure.getValue() == 400) {
                            directionHint = WeatherFormatter.getWindVelocityHint(ctx, weatherData.wind.getDirection());
                        } else {
                            directionHint = WeatherFormatter.getWindDirectionHint(ctx, weatherData.pressure.getChange());
                        }
                        textViewTimeRanges.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AppConfig.toast = AppUtils.showToast(ctx, AppConfig.toast, inflater,
                                        rootView, directionHint);
                            }
                        });
                        tableRow.addView(textViewTimeRanges);
                        break;
                    case 10: // Humidity
                        // Shows humidity.getPercent(); the tap hint is built from
                        // humidity.getDewPoint().
                        textViewTimeRanges.setText(String.valueOf(weatherData.humidity.getPercent()));
                        final String humidityHint = WeatherFormatter.getHumidityHint(ctx, weatherData.humidity.getDewPoint());
                        textViewTimeRanges.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AppConfig.toast = AppUtils.showToast(ctx, AppConfig.toast, inflater,
                                        rootView, humidityHint);
                            }
                        });
                        tableRow.addView(textViewTimeRanges);
                        break;
                    case 11: // Pressure
                        // Shows cloud.getCover(), and the tap hint comes from cloud.getHeight().
                        textViewTimeRanges.setText(String.valueOf(weatherData.cloud.getCover()));
                        final String pressureHint = WeatherFormatter.getPressureHint(ctx, weatherData.cloud.getHeight());
                        textViewTimeRanges.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AppConfig.toast = AppUtils.showToast(ctx, AppConfig.toast, inflater,
                                        rootView, pressureHint);
                            }
                        });
                        tableRow.addView(textViewTimeRanges);
                        break;
                    case 12: // Sunrise|Sunset
                        // drawn once, spanning all remaining time ranges
                        if (timeRangeIndex == pastTimeRanges) {
                            // Sun times are read from the last time range of this row (after
                            // clampIndex), not from the cell where the block is drawn.
                            int validTimeRangeIndex = AppUtils.clampIndex(forecast.dayGroups.get(dayIndex).get(i),
                                    forecast.dayGroups.get(dayIndex).get(i).toArray().length - 1);
                            WeatherData sunTimes = forecast.dayGroups.get(dayIndex).get(i).get(validTimeRangeIndex);

                            LinearLayout layoutSunRiseSunset = new LinearLayout(ctx);
                            layoutSunRiseSunset.setOrientation(LinearLayout.HORIZONTAL);
                            layoutSunRiseSunset.setGravity(Gravity.CENTER_HORIZONTAL);

                            TextView textViewSunriseTime = new TextView(ctx);
                            textViewSunriseTime.setGravity(Gravity.CENTER_HORIZONTAL);
                            textViewSunriseTime.setTextAppearance(ctx, R.style.DayTableText);

                            TextView textViewSunsetTime = new TextView(ctx);
                            textViewSunsetTime.setGravity(Gravity.CENTER_HORIZONTAL);
                            textViewSunsetTime.setTextAppearance(ctx, R.style.DayTableText);

                            String[] polar = ctx.getResources().getStringArray(R.array.polar);

                            // Start values of 462 and 463 show polar[0] or polar[1] with an empty
                            // sunset view. Any other start shows "HH:mm / " for the start and a
                            // dimmed "HH:mm" for the end.
                            if (sunTimes.timeRange.getStart() == 462) {
                                textViewSunriseTime.setText(polar[0]);
                            } else if (sunTimes.timeRange.getStart() == 463) {
                                textViewSunriseTime.setText(polar[1]);
                            } else {
                                textViewSunriseTime.setText(sdfDate.format(sunTimes.timeRange.getStart() * 1000L) + " / ");
                                textViewSunsetTime.setText(sdfDate.format(sunTimes.timeRange.getEnd() * 1000L) + "");
                                textViewSunsetTime.setAlpha(0.7f);
                            }

                            layoutSunRiseSunset.addView(textViewSunriseTime);
                            layoutSunRiseSunset.addView(textViewSunsetTime);

                            TableRow.LayoutParams textParams = new TableRow.LayoutParams(
                                    TableRow.LayoutParams.MATCH_PARENT,
                                    TableRow.LayoutParams.WRAP_CONTENT);

                            textParams.gravity = Gravity.CENTER_VERTICAL;
                            textParams.span = forecast.dayGroups.get(dayIndex).get(i).toArray().length - timeRangeIndex;

                            layoutSunRiseSunset.setLayoutParams(textParams);
                            tableRow.addView(layoutSunRiseSunset);
                        }
                        break;
                    case 13: // Moonrise|Moonset
                        // Same single spanning cell as row 12, but its text comes from the first
                        // drawn cell's description as "title / text".
                        if (timeRangeIndex == pastTimeRanges) {
                            LinearLayout layoutMoon = new LinearLayout(ctx);
                            layoutMoon.setOrientation(LinearLayout.HORIZONTAL);
                            layoutMoon.setGravity(Gravity.CENTER_HORIZONTAL);

                            TextView textViewMoonRise = new TextView(ctx);
                            textViewMoonRise.setGravity(Gravity.CENTER_HORIZONTAL);
                            textViewMoonRise.setTextAppearance(ctx, R.style.DayTableText);
                            textViewMoonRise.setText(String.valueOf(weatherData.description.getTitle() + " / "));

                            TextView textViewMoonSet = new TextView(ctx);
                            textViewMoonSet.setGravity(Gravity.CENTER_HORIZONTAL);
                            textViewMoonSet.setTextAppearance(ctx, R.style.DayTableText);
                            textViewMoonSet.setText(weatherData.description.getText());
                            textViewMoonSet.setAlpha(0.7f);

                            layoutMoon.addView(textViewMoonRise);
                            layoutMoon.addView(textViewMoonSet);

                            TableRow.LayoutParams textParams = new TableRow.LayoutParams(
                                    TableRow.LayoutParams.MATCH_PARENT,
                                    TableRow.LayoutParams.WRAP_CONTENT);

                            textParams.gravity = Gravity.CENTER_VERTICAL;
                            textParams.span = forecast.dayGroups.get(dayIndex).get(i).toArray().length - timeRangeIndex;

                            layoutMoon.setLayoutParams(textParams);

                            String[] moonHints = ctx.getResources().getStringArray(R.array.moon_hints);
                            String hint = "";
                            // A "-" in either field attaches a hint. A "-" title picks
                            // moonHints[0], even when the text is also "-"; otherwise moonHints[1]
                            // is used. With no "-", the block gets no listener.
                            if (weatherData.description.getTitle().equals("-")
                                    || weatherData.description.getText().equals("-")) {
                                if (weatherData.description.getTitle().equals("-")) {
                                    hint = moonHints[0];
                                } else {
                                    hint = moonHints[1];
                                }
                                final String hintMoonStates = hint;
                                layoutMoon.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        AppConfig.toast = AppUtils.showToast(ctx, AppConfig.toast, inflater,
                                                rootView, hintMoonStates);
                                    }
                                });
                            }

                            tableRow.addView(layoutMoon);
                        }
                        break;
                    case 14: // Moon phase
                        // A single spanning icon again. The image comes from description.getCode()
                        // and the tap hint from description.getIcon(), both read from the first
                        // drawn cell.
                        if (timeRangeIndex == pastTimeRanges) {
                            ImageView imageViewMoonPhase = new ImageView(ctx);
                            imageViewMoonPhase.setImageResource(WeatherFormatter.getMoonPhaseIcon(ctx, weatherData.description.getCode()));
                            TableRow.LayoutParams textParams = new TableRow.LayoutParams(
                                    TableRow.LayoutParams.MATCH_PARENT,
                                    TableLayout.LayoutParams.WRAP_CONTENT);
                            textParams.span = forecast.dayGroups.get(dayIndex).get(i).toArray().length - timeRangeIndex;
                            imageViewMoonPhase.setLayoutParams(textParams);

                            String moonPhaseHint = weatherData.description.getIcon();
                            imageViewMoonPhase.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    AppConfig.toast = AppUtils.showToast(ctx, AppConfig.toast, inflater,
                                            rootView, moonPhaseHint);
                                }
                            });
                            tableRow.addView(imageViewMoonPhase);
                        }
                        break;
                }
            }

            // A row whose time ranges have all passed is still added, holding only its title.
            tableLayout.addView(tableRow);

        }

        return tableLayout;

    }

    /**
     * Creates table layout
     * @param ctx
     * @param layoutID  index of the id of the TableLayout
     * @return {@link TableLayout}
     */
    private TableLayout createTableLayout(Context ctx, int layoutID) {
        TableLayout tableLayout = new TableLayout(ctx);
        TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams(
                TableLayout.LayoutParams.MATCH_PARENT,
                TableLayout.LayoutParams.WRAP_CONTENT);

        // 5dp converted to pixels, used for both the outer margin and the inner padding.
        int indent = (int) AppUtils.dpToPx(5, ctx);
        layoutParams.setMargins(indent, indent, indent, indent);
        tableLayout.setLayoutParams(layoutParams);
        tableLayout.setBackgroundResource(R.drawable.tbe);
        tableLayout.setPadding(indent, indent, indent, indent);

        // AppConfig.layoutIds must have an entry for every layoutID passed; bindDayButton finds
        // the scroll target through the same array.
        tableLayout.setId(AppConfig.layoutIds[layoutID]);
        // Stretching lets the cells share the width, and the span values of rows 12 to 14 count in
        // these columns.
        tableLayout.setStretchAllColumns(true);

        return tableLayout;
    }

    /**
     * Creates table row
     * @param ctx
     * @param minHeight Min height
     * @param top       Margin top
     * @param bottom    Margin bottom
     * @return {@link TableRow}
     */
    private TableRow createTableRow(Context ctx, float minHeight, int top, int bottom) {
        TableRow tableRow = new TableRow(ctx);
        TableLayout.LayoutParams layoutParamsTableRows = new TableLayout.LayoutParams(
                TableLayout.LayoutParams.MATCH_PARENT,
                TableLayout.LayoutParams.WRAP_CONTENT);

        // The margins are given in dp and converted here; a negative bottom value, as for row 6,
        // pulls the next row up.
        layoutParamsTableRows.setMargins(0,
                (int) AppUtils.dpToPx(top, ctx),
                0,
                (int) AppUtils.dpToPx(bottom, ctx));
        tableRow.setLayoutParams(layoutParamsTableRows);
        tableRow.setMinimumHeight((int) AppUtils.dpToPx(minHeight, ctx));
        return tableRow;
    }

    /**
     * Creates day button
     * @param ctx
     * @param index
     * @param string
     * @return  {@link TextView}
     */
    private TextView createDayButton(Context ctx, int index, String string) {

        // Labels come from table_days_names by index only when no string is passed; run() passes
        // weekday names for later buttons.
        String[] rowText = rs.getStringArray(R.array.table_days_names);

        // Weight 1 on each button shares the button row's width equally.
        TableRow.LayoutParams layoutParamsDayButtons = new TableRow.LayoutParams(
                TableLayout.LayoutParams.MATCH_PARENT,
                TableLayout.LayoutParams.MATCH_PARENT, 1);

        TextView textView = new TextView(ctx);
        textView.setGravity(Gravity.CENTER);
        textView.setTextAppearance(ctx, R.style.DayButtonText);
        textView.setTextSize(15);
        textView.setLayoutParams(layoutParamsDayButtons);

        if (string != null) {
            textView.setText(string);
        } else {
            textView.setText(rowText[index]);
        }

        return textView;
    }

    /**
     * Binds day button
     * @param textView  day button
     * @param atTop     if true, scrolls to the table without the additional scroll offset
     * @param ctx
     * @param index
     */
    private void bindDayButton(TextView textView, final boolean atTop, final Context ctx, final int index) {
        // Button 0 starts highlighted; later clicks move the highlight to whichever button was
        // pressed.
        if (index == 0) {
            textView.setBackgroundResource(R.drawable.app_day_button_background_test);
            textView.setTextAppearance(ctx, R.style.DayButtonTextInverse);
        }

        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Marks a scroll in progress; the end listener below clears it when the animation
                // finishes.
                AppConfig.isRefreshing = true;

                // The target is the top edge of the view whose id is AppConfig.layoutIds[index];
                // for indexes 1 and up, that is the table run() built with this number.
                int y = rootView.findViewById(AppConfig.layoutIds[index]).getTop();
                // Animates over 200ms from the current scroll position to that top.
                final ValueAnimator animator = ValueAnimator.ofInt(scroll.getScrollY(), y);

                animator.setDuration(200);

                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        final int scrollOffset = (Integer) valueAnimator.getAnimatedValue();
                        // Example: a target top of 600 with a dayScrollOffset of 40 ends the
                        // scroll at 640 for non-first buttons, and at 600 for the first.
                        if (atTop == true) {
                            scroll.scrollTo(0, scrollOffset);
                        } else {
                            // Buttons other than the first add AppConfig.dayScrollOffset to the target
                            // scroll position.
                            scroll.scrollTo(0, scrollOffset + AppConfig.dayScrollOffset);
                        }
                    }
                });

                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        AppConfig.isRefreshing = false;
                    }
                });

                animator.start();

                // The list is looked up by the page index in the outer instance, while index here
                // is the clicked button. Positions match button indexes because run() adds button
                // 0 first and then one button per tableNumber, in order.
                final ArrayList<TextView> dayButtons = AppConfig.textViewsByDay.get(ForecastTable.this.index);
                int i = 0;
                if (dayButtons != null) {
                    for (TextView t : dayButtons) {
                        if (index == i) {
                            t.setBackgroundResource(R.drawable.app_day_button_background_test);
                            t.setTextAppearance(ctx, R.style.DayButtonTextInverse);
                        } else {
                            t.setBackgroundResource(0);
                            t.setTextAppearance(ctx, R.style.DayButtonText);
                        }
                        i++;
                    }
                }

            }
        });
    }

    @Override
    public void run() {

        // Nothing is built when the constructor got no activity, since no fields were set.
        if (activity == null) {
            return;
        }

        // Table Layout & Table Rows
        final ArrayList<TableLayout> listTableLayout = new ArrayList<>();

        final Context ctx = this.ctx;

        // Set once the first built day falls on a later date than today; after that, every
        // remaining button shows a weekday name.
        int daysFlag = 0;

        // sdfDay gives the weekday text for later buttons; sdfDate gives the day of the month for
        // the same-date test.
        SimpleDateFormat sdfDay = new SimpleDateFormat("EEE", locale);
        SimpleDateFormat sdfDate = new SimpleDateFormat("d", locale);

        final ArrayList<TextView> btns = new ArrayList<>();
        // Day buttons
        final TableRow btnTableRow = new TableRow(ctx);
        // 35dp converted to pixels is the minimum height of the button row.
        btnTableRow.setMinimumHeight((int) AppUtils.dpToPx(35, ctx));
        // Button 0 uses label 0 and atTop true; the loop below builds no table numbered 0.
        TextView textView = createDayButton(ctx, 0, null);
        bindDayButton(textView, true, ctx, 0);
        btnTableRow.addView(textView);
        btns.add(textView);
        int tableNumber = 1;

        int dayGroupsArraySize = forecast.dayGroups.toArray().length;

        for (int dayIndex = 0; dayIndex < dayGroupsArraySize; dayIndex++) {
            // A day is judged by the last time range of its row 0; a day whose last range is
            // already past gets no table and no button, and uses up no tableNumber.
            int lastTimeRangeIndex = forecast.dayGroups.get(dayIndex).get(0).toArray().length - 1;
            long time = forecast.dayGroups.get(dayIndex).get(0).get(lastTimeRangeIndex).updateInfo.getUpdateTime() * 1000L;
            if (today < time) {
                listTableLayout.add(buildDayTable(dayIndex, tableNumber));
                int differentDay = 0;
                // Only the day of the month is compared. Example: a last time on the 14th while
                // today is the 13th gives differentDay 1.
                if (Integer.parseInt(sdfDate.format(time))
                        != Integer.parseInt(sdfDate.format(today))) {
                    differentDay = 1;
                }
                // Worked labels: when table 1 ends today, tables 1 and 2 use labels 1 and 2 and
                // table 3 onward use weekdays. When table 1 ends on another date, it uses label 2,
                // daysFlag becomes 1, and every later button shows a weekday.
                if (tableNumber == 1 && differentDay == 1) {
                    textView = createDayButton(ctx, tableNumber + 1, null);
                    daysFlag = 1;
                } else if (tableNumber < 3 && daysFlag == 0) {
                    textView = createDayButton(ctx, tableNumber, null);
                }
                else {
                    textView = createDayButton(ctx, tableNumber, sdfDay.format(new Date(time)));
                }
                if (textView != null) {
                    btns.add(textView);
                    bindDayButton(textView, false, ctx, tableNumber);
                    btnTableRow.addView(textView);
                }
                // tableNumber rises only for built days, keeping button index, list position and
                // layoutIds entry in step.
                tableNumber++;
                // A static counter raised once per built table; nothing in this class resets it.
                AppConfig.builtTableCount++;
            }
        }
        // Publishes this page's buttons for the click handlers bound above; a rerun for the same
        // index replaces the list.
        AppConfig.textViewsByDay.put(index, btns);

        // UI Thread
        if (activity != null) {

            // Looked up here, before posting, and captured by the UI runnable.
            final LinearLayout forecastLayout = rootView.findViewById(R.id.forecast);

            // The posted runnable attaches all views built above to the on-screen layouts.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    final TableLayout tableDayButtons = rootView.findViewById(R.id.dayTable);
                    final LinearLayout progress = rootView.findViewById(R.id.progress);
                    final Rp5ObservableScrollView scrollView = rootView.findViewById(R.id.scroll);

                    // Both containers are cleared first, so a rerun replaces the old tables and
                    // buttons instead of appending to them.
                    tableDayButtons.removeAllViews();
                    forecastLayout.removeAllViews();

                    for (TableLayout table : listTableLayout) {
                        forecastLayout.addView(table);
                    }

                    tableDayButtons.addView(btnTableRow);

                    // Message 0 goes out only after the new tables and buttons are attached.
                    responseHandler.sendEmptyMessage(0);

                    // Content is revealed unless AppConfig.currentPosition equals this table's index.
                    if (AppConfig.currentPosition != index) {
                        if (tableDayButtons != null) {
                            tableDayButtons.setVisibility(View.VISIBLE);
                        }
                        if (progress != null) {
                            progress.setVisibility(View.GONE);
                        }
                        if (scrollView != null) {
                            scrollView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
        }
    }
}
