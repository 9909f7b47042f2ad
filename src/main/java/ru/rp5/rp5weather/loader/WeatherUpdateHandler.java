/*
 * Fills one weather page from a message whose obj is a map of the page time, the point id and a
 * WeatherData. The handler writes the title, the header address and clock, and the temperature
 * texts. It fills four archive cells (condition or cloud cover, the cloud cover value, humidity,
 * wind), hiding each cell whose value is -1. It then builds the description line. If the data
 * expired more than a day earlier, or expires later than the page time, the forecast strip is
 * replaced by a no-data line. Finally a ForecastTable is started on its own thread and given a
 * LoadHandler for the same holder.
 */
package ru.rp5.rp5weather.loader;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;
import java.util.Map;

import ru.rp5.rp5weather.R;
import ru.rp5.rp5weather.display.AppUtils;
import ru.rp5.rp5weather.display.WeatherFormatter;
import ru.rp5.rp5weather.model.AppConfig;
import ru.rp5.rp5weather.model.ViewHolder;
import ru.rp5.rp5weather.model.WeatherData;
import ru.rp5.rp5weather.view.ClockView;

/**
 * Handler used to update UI on the fly.
 */
public class WeatherUpdateHandler extends Handler {

    ViewHolder h;
    Context c;

    /**
     * Creates a WeatherUpdateHandler object.
     * @param context activity context
     * @param holder widgets holder
     */
    public WeatherUpdateHandler(Context context, ViewHolder holder) {
        this.c = context;
        this.h = holder;
    }

    @Override
    public void handleMessage(Message msg) {

        // msg.obj must be a Map holding "time" as a Long, "pointId" as an Integer and "weather" as
        // a WeatherData; a missing key throws on unboxing and any other type throws on the cast.
        Map<String, Object> map = (Map<String, Object>) msg.obj;

        long timestamp = (long) map.get("time");
        int id = (int) map.get("pointId");

        WeatherData data = (WeatherData) map.get("weather");

        // updateTs is compared further down with timestamp / 1000, and type decides the
        // metar-specific wind icon and hints.
        long updateTs = data.updateInfo.getExpiresAt();
        String type = data.updateInfo.getType();

        String archiveText = data.forecast.getSummary();
        String precipitation = data.forecast.getDetail();

        double airTemperature = data.forecast.getTemperature();
        double seaTemperature = data.forecast.getDewPoint();

        double hvValue = data.forecast.getPressure();
        int vvValue = data.forecast.getVisibility();
        int wsValue = data.forecast.getHumidity();

        int archiveWindSpeed = data.forecast.getWindSpeed();
        int cloudCover = data.condition.getCode();
        int pressureValue = data.cloud.getCover();
        int humidity = data.humidity.getPercent();
        int wind = data.wind.getSpeed();
        int windDirectionIndex = data.pressure.getValue();
        String windGusts = data.forecast.getLabel();

        String placeName = WeatherFormatter.truncate(data.updateInfo.getStatus(), 22);
        String placeAddr = data.updateInfo.getMessage();

        // The cover hint and icon are looked up from cloudCover, which is the condition value.
        String cov = WeatherFormatter.getCloudCoverHint(c, cloudCover);
        AppConfig.settings.getString("TEMPERATURE", "c");
        String pp = AppConfig.settings.getString("PRESSURE", "mmhg");
        String wp = AppConfig.settings.getString("WIND", "ms");

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        );

        ClockView clockView = new ClockView(c, timestamp);
        clockView.setLayoutParams(params);
        clockView.setTextAppearance(c, R.style.LightText);
        clockView.setTextSize(14);

        // Footer and header are cleared first, so repeated messages for the same holder don't
        // stack views.
        h.footer.removeAllViews();

        h.title.setText(placeName);

        h.header.removeAllViews();
        // A non-empty address is added before the clock, so the header reads "(address)" and then
        // the clock; an empty address adds only the clock.
        if (!placeAddr.equals("")) {

            String addressText = AppUtils.abbreviateAddress(placeAddr);

            TextView textView = new TextView(c);
            textView.setLayoutParams(params);
            textView.setTextAppearance(c, R.style.LightText);
            textView.setText("(" + addressText + ")");
            textView.setTextSize(14);
            h.header.addView(textView);

        }

        h.header.addView(clockView);

        // Either result field being null leaves the previous text of that view unchanged.
        TemperatureProvider provider = new TemperatureProvider(c, id);
        TemperatureProvider.TemperatureResult result =
                provider.getTemperatureInfo(data, timestamp);

        if (result != null && result.temperature != null) {
            h.temperatureText.setText(String.valueOf(result.temperatureText));
        }

        if (result != null && result.feelsLike != null) {
            String appFeelLike = c.getString(R.string.app_feel_like);
            h.feelsLikeText.setText(String.valueOf(appFeelLike + " " + result.feelsLikeText));
        }

        // Each flag records a cell hidden for -1 data; the whole archive_icons row is hidden only
        // when all four are set.
        boolean empty1 = false, empty2 = false, empty3 = false, empty4 = false;

        boolean dayTime = AppUtils.isDaytime(data, timestamp);
        // A non-negative atmosphere flag takes the first cell for the phenomenon icon and hint;
        // otherwise the cell falls back to the cloudCover icon and hint.
        if (data.atmosphere.getFlag() >= 0) {

            Drawable icon = c.getResources().getDrawable(
                    WeatherFormatter.getPhenomenonIcon(c, data.atmosphere.getFlag(), dayTime));

            String phenomenonHint = WeatherFormatter.getPhenomenonHint(c, data.atmosphere.getFlag());

            h.pressureText.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
            h.pressureText.setText(phenomenonHint);

            h.pressureText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppConfig.toast = AppUtils.showToast(c, AppConfig.toast, h.inflater, h.root, phenomenonHint);
                }
            });

        } else {

            Drawable d = c.getResources().getDrawable(WeatherFormatter.getCloudCoverIcon(c, cloudCover, dayTime));
            // The single-line form is used only as toast text; the cell itself is given cov.
            String coverHint = cov.replace("\n", " ");

            // cloudCover -1 hides the cell and separator_1 and switches the toast text to the
            // no-data string.
            if (cloudCover == -1) {
                coverHint = c.getString(R.string.no_data_text);
                h.pressureText.setVisibility(View.GONE);
                h.root.findViewById(R.id.separator_1).setVisibility(View.GONE);
                empty1 = true;
            }

            h.pressureText.setCompoundDrawablesWithIntrinsicBounds(null, d, null, null);
            h.pressureText.setText(cov);

            final String coverToastText = coverHint;
            h.pressureText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppConfig.toast = AppUtils.showToast(c, AppConfig.toast, h.inflater, h.root, coverToastText);
                }
            });

        }

        // Declared final and assigned on both branches, because the click listener below captures
        // it.
        final String pressureClickable;

        // pressureValue holds data.cloud.getCover(), and the unit name comes from the "PRESSURE"
        // setting pp.
        String pressureText = pressureValue + " " +
                AppUtils.translateUnit(pp, R.array.pressure_values, R.array.pressure_names, c, pressureValue);

        Drawable d2 = c.getResources().getDrawable(
                WeatherFormatter.getPressureIcon(c, data.cloud.getBase()));
        h.humidityText.setCompoundDrawablesWithIntrinsicBounds(null, d2, null, null);

        // A longer label, for example a three-digit value plus a space plus a five-letter unit (9
        // characters), switches to 10sp text with 5px drawable padding.
        if (pressureText.length() > 8) {
            h.humidityText.setTextSize(10);
            h.humidityText.setCompoundDrawablePadding(5);
        }

        // -1 hides the cell and separator_2, and the toast shows the no-data string.
        if (pressureValue == -1) {
            pressureClickable = c.getString(R.string.no_data_text);
            h.humidityText.setText("N/A");
            h.humidityText.setVisibility(View.GONE);
            h.root.findViewById(R.id.separator_2).setVisibility(View.GONE);
            empty2 = true;
        } else {
            pressureClickable = WeatherFormatter.getPressureHint(c, data.cloud.getHeight());
            h.humidityText.setText(pressureText);
        }

        h.humidityText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppConfig.toast = AppUtils.showToast(c, AppConfig.toast, h.inflater, h.root, pressureClickable);
            }
        });

        final String humidityClickable;
        // humidity -1 hides the cell and separator_3; otherwise the text is the value plus " %",
        // e.g. 64 gives "64 %".
        if (humidity == -1) {
            humidityClickable = c.getString(R.string.no_data_text);
            h.cloudText.setText("N/A");
            h.cloudText.setVisibility(View.GONE);
            h.root.findViewById(R.id.separator_3).setVisibility(View.GONE);
            empty3 = true;
        } else {
            humidityClickable = WeatherFormatter.getHumidityHint(c, data.humidity.getDewPoint());
            h.cloudText.setText(humidity + " %");
        }

        h.cloudText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppConfig.toast = AppUtils.showToast(c, AppConfig.toast, h.inflater, h.root, humidityClickable);
            }
        });

        // wv is the speed with the unit name for the "WIND" setting, and it is reused below for
        // the #wv placeholder.
        String wv = wind + " " +
                AppUtils.translateUnit(wp, R.array.wind_values, R.array.wind_names, c, wind);

        // Zero wind picks icon index 16 for metar data and 0 for other types; any other speed uses
        // windDirectionIndex, which comes from data.pressure.getValue().
        int windValue = windDirectionIndex;
        if (wind == 0 && type.equals("metar")) {
            windValue = 16;
        } else if (wind == 0) {
            windValue = 0;
        }

        Drawable d3 = c.getResources().getDrawable(
                WeatherFormatter.getWindDirectionIcon(c, windValue, type));

        String windHint = WeatherFormatter.getWindVelocityHint(c, data.wind.getDirection());
        String windDirection = WeatherFormatter.getWindDirectionLittleHint(c, windDirectionIndex, type);

        String windText = wv;
        // The direction is added on a second line only when archiveWindSpeed is positive and both hints are
        // non-empty.
        if (archiveWindSpeed > 0 && !windHint.equals("") && !windDirection.equals("")) {
            windText = wv + ",\n" + windDirection;
        }

        // A wind of -1 overrides the text built above with "N/A" and the no-data hint, and hides
        // the cell.
        if (wind == -1) {
            windText = "N/A";
            windHint = c.getString(R.string.no_data_text);
            h.precipText.setVisibility(View.GONE);
            h.root.findViewById(R.id.separator_3).setVisibility(View.GONE);
            empty4 = true;
        }
        
        h.precipText.setCompoundDrawablesWithIntrinsicBounds(null, d3, null, null);
        h.precipText.setText(windText);

        final String windClickable = windHint;
        h.precipText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppConfig.toast = AppUtils.showToast(c, AppConfig.toast, h.inflater, h.root, windClickable);
            }
        });

        // descrText is timeAgo followed by archiveText with placeholders filled. #tw_sea is filled
        // before #t, whose text is its prefix; then #hv, #vv, #sss, #pr, #wv and #wg are filled
        // once each. The first number-plus-"ago" phrase of each kind is blanked, and ",," or ", ,"
        // collapses to ",", e.g. "rain,, fog" becomes "rain, fog".
        String timeAgo = WeatherFormatter.getTimeAgo(c, timestamp, updateTs, type);
        final String descrText = timeAgo + WeatherFormatter.replaceTemperature("#t",
                WeatherFormatter.replaceTemperature("#tw_sea", archiveText, seaTemperature, AppConfig.settings), airTemperature, AppConfig.settings)
                .replaceFirst("#hv", hvValue + " " + c.getString(R.string.km))
                .replaceFirst("#vv", vvValue + " " + c.getString(R.string.m))
                .replaceFirst("#sss", wsValue + " " + c.getString(R.string.sm))
                .replaceFirst("#pr", precipitation)
                .replaceFirst("#wv", wv)
                .replaceFirst("#wg", windGusts)
                .replaceFirst("\\d+\\s.*?" + c.getString(R.string.synop_ago), " ")
                .replaceFirst("\\d+\\s.*?" + c.getString(R.string.metar_ago), " ")
                .replaceAll(",,|,\\s,", ",")
                .replaceFirst(",\\s\\.", ".");

        // The view shows the shortened text, and tapping it shows the full descrText.
        String dat = WeatherFormatter.truncateToLimit(descrText);

        String descr = timeAgo;
        // A positive forecast code is appended in km, e.g. 12 appends " (12 " plus the km string
        // plus ")".
        if (data.forecast.getCode() > 0) {
            descr += " (" + data.forecast.getCode() + " " + c.getString(R.string.km) + ")";
        }

        String loc = AppUtils.getLocale(c);
        String colon = "";

        // Only the "ua" and "ru" locales end the date label with a colon.
        if (loc.equals("ua") || loc.equals("ru")) {
            colon = ":";
        }

        String datText = descr + colon;

        h.windText.setText(dat);
        h.dateText.setText(datText);

        h.windText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.showMessage(c, descrText);
            }
        });

        if (empty1 && empty2 && empty3 && empty4) {
            h.root.findViewById(R.id.archive_icons).setVisibility(View.GONE);
        }

        // timestamp is in milliseconds, so diff is seconds past expiresAt. E.g. timestamp
        // 1,000,000,000 gives 1,000,000 s; with expiresAt 900,000 diff is 100,000, above 86,400,
        // so the page shows no data.
        long nowTs = timestamp / 1000;
        long diff = nowTs - data.updateInfo.getExpiresAt();

        boolean invalidate = diff > 60 * 60 * 24 || diff < 0;
        if (invalidate) {

            final int px_2 = (int) AppUtils.dpToPx(12, c);
            final int px_3 = (int) AppUtils.dpToPx(20, c);

            LinearLayout ll = new LinearLayout(c);
            ll.setOrientation(LinearLayout.HORIZONTAL);
            ll.setGravity(Gravity.CENTER_HORIZONTAL);
            ll.setPadding(0, px_2, 0, px_2);

            TextView tv = new TextView(c);
            tv.setGravity(Gravity.CENTER_HORIZONTAL);
            tv.setWidth(AppConfig.screenHeight - px_3);
            tv.setTextAppearance(c, R.style.DayTableText);
            tv.setText(c.getString(R.string.no_data_text));
            ll.addView(tv);

            h.feelsLikeText.setVisibility(View.INVISIBLE);

            h.horizontalScroll.removeAllViews();
            h.horizontalScroll.setMinimumHeight((int) AppUtils.dpToPx(110, c));
            h.horizontalScroll.addView(ll);

            for (View v : new View[] { h.dateText }) {
                if (v != null) {
                    v.setVisibility(View.INVISIBLE);
                }
            }

        }

        // This LoadHandler is bound to the same holder and point id; c must be an Activity, or the
        // cast for ForecastTable throws.
        LoadHandler hnd = new LoadHandler(c, h, id);
        ForecastTable table = new ForecastTable(
                h.inflater,
                h.root,
                h.scrollView,
                data,
                timestamp,
                (Activity)c,
                AppConfig.settings,
                h.index,
                hnd,
                new Locale(loc)
        );

        // The table is built on a new thread, so this handler returns without waiting for it.
        new Thread(table).start();

    }

}
