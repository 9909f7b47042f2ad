/*
 * Models one weather data set as a tree of inner value objects, each created with zero or empty
 * defaults when a WeatherData is built, plus nested lists of WeatherData for forecast points. The
 * inner classes are non-static, so each instance belongs to its enclosing WeatherData.
 * TemperatureProvider reads the current humidity, wind gust, feels-like temperature and expiry
 * time here and takes forecast points from days. UpdateInfo also saves and reads a per-id clock
 * offset in the RP5_APP_SETTINGS preferences.
 */
package ru.rp5.rp5weather.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

public class WeatherData {
    public UpdateInfo updateInfo = new UpdateInfo();
    public Temperature temperature = new Temperature();
    public Visibility visibility = new Visibility();
    public Forecast forecast = new Forecast();
    public Condition condition = new Condition();
    public Location2 location = new Location2();
    public Atmosphere atmosphere = new Atmosphere();
    public Cloud cloud = new Cloud();
    public Humidity humidity = new Humidity();
    public Wind wind = new Wind();
    public Precipitation precipitation = new Precipitation();
    public Pressure pressure = new Pressure();
    public TimeRange timeRange = new TimeRange();
    public WeatherDescription description = new WeatherDescription();
    public TextArrays textArrays = new TextArrays();
    /**
     * Starts empty and nests one list level deeper than days.
     */
    public ArrayList<ArrayList<ArrayList<WeatherData>>> dayGroups = new ArrayList<>();
    /**
     * Forecast table by rows. findForecastBracket reads point times from row 0 and each point's
     * temperature, humidity and wind gust from rows 1, 3 and 4 at the same column. Those rows
     * therefore need at least as many entries as row 0 to be read fully.
     */
    public ArrayList<ArrayList<WeatherData>> days = new ArrayList<>();

    /**
     * The fields are private with no accessors, so only code inside WeatherData can reach them.
     */
    public class Location2 {
        private double altitude = 0.0d;
        private int stationId = 0;
        private String stationName = "";
    }

    /**
     * labels and names stay null until their setters run. index starts at 0 and is not checked
     * against either array's length.
     */
    public class TextArrays {
        private String[] labels;
        private String[] names;
        private int index = 0;

        public void setIndex(int index) {
            this.index = index;
        }

        public void setNames(String[] names) {
            this.names = names;
        }

        public String[] getNames() {
            return this.names;
        }

        public void setLabels(String[] labels) {
            this.labels = labels;
        }

        public String[] getLabels() {
            return this.labels;
        }

        public int getIndex() {
            return this.index;
        }
    }

    /**
     * TemperatureProvider uses feelsLike, not value, both as the observed temperature it starts
     * from and as each forecast point's temperature, in whole degrees Celsius.
     */
    public class Temperature {
        private int feelsLike = 0;
        private int value = 0;

        public int getValue() {
            return this.value;
        }

        public void setValue(int value) {
            this.value = value;
        }

        public int getFeelsLike() {
            return this.feelsLike;
        }

        public void setFeelsLike(int feelsLike) {
            this.feelsLike = feelsLike;
        }
    }

    public class Visibility {
        private int distance = 0;

        public int getDistance() {
            return this.distance;
        }

        public void setDistance(int distance) {
            this.distance = distance;
        }
    }

    /**
     * Temperature, dew point and pressure are doubles, while humidity, visibility and wind speed
     * are ints. The text fields start as empty strings, not null.
     */
    public class Forecast {
        private int code = 0;
        private String detail = "";
        private double dewPoint = 0.0d;
        private int humidity = 0;
        private String label = "";
        private double pressure = 0.0d;
        private String summary = "";
        private double temperature = 0.0d;
        private int visibility = 0;
        private int windSpeed = 0;

        public String getSummary() {
            return this.summary;
        }

        public void setSummary(String summary) {
            this.summary = summary;
        }

        public void setTemperature(double temperature) {
            this.temperature = temperature;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public double getTemperature() {
            return this.temperature;
        }

        public void setDetail(String detail) {
            this.detail = detail;
        }

        public void setDewPoint(double dewPoint) {
            this.dewPoint = dewPoint;
        }

        public void setHumidity(int humidity) {
            this.humidity = humidity;
        }

        public double getDewPoint() {
            return this.dewPoint;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public void setPressure(double pressure) {
            this.pressure = pressure;
        }

        public void setWindSpeed(int windSpeed) {
            this.windSpeed = windSpeed;
        }

        public int getCode() {
            return this.code;
        }

        public void setVisibility(int visibility) {
            this.visibility = visibility;
        }

        public String getDetail() {
            return this.detail;
        }

        public double getPressure() {
            return this.pressure;
        }

        public int getHumidity() {
            return this.humidity;
        }

        public int getWindSpeed() {
            return this.windSpeed;
        }

        public String getLabel() {
            return this.label;
        }

        public int getVisibility() {
            return this.visibility;
        }
    }

    /**
     * name starts as null, unlike most text fields in this model, which start empty.
     */
    public class Condition {
        private int code = 0;
        private String name;

        public int getCode() {
            return this.code;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getName() {
            return this.name;
        }
    }

    public class Atmosphere {
        private int flag = 0;
        private double heightValue = 0.0d;
        private int precision = 0;
        private double pressureValue = 0.0d;

        public int getPrecision() {
            return this.precision;
        }

        public void setPressureValue(double pressureValue) {
            this.pressureValue = pressureValue;
        }

        public void setPrecision(int precision) {
            this.precision = precision;
        }

        public double getPressureValue() {
            return this.pressureValue;
        }

        public void setHeightValue(double heightValue) {
            this.heightValue = heightValue;
        }

        public void setFlag(int flag) {
            this.flag = flag;
        }

        public double getHeightValue() {
            return this.heightValue;
        }

        public int getFlag() {
            return this.flag;
        }
    }

    public class Cloud {
        private int base = 0;
        private int cover = 0;
        private int height = 0;

        public int getCover() {
            return this.cover;
        }

        public void setCover(int cover) {
            this.cover = cover;
        }

        public int getHeight() {
            return this.height;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        public int getBase() {
            return this.base;
        }

        public void setBase(int base) {
            this.base = base;
        }
    }

    /**
     * percent feeds the heat-index branch of TemperatureProvider, which applies only at 40 or
     * more.
     */
    public class Humidity {
        private int dewPoint = 0;
        private int percent = 0;

        public int getPercent() {
            return this.percent;
        }

        public void setPercent(int percent) {
            this.percent = percent;
        }

        public int getDewPoint() {
            return this.dewPoint;
        }

        public void setDewPoint(int dewPoint) {
            this.dewPoint = dewPoint;
        }
    }

    /**
     * TemperatureProvider uses gust, not speed, as a value in m/s and multiplies it by 3.6 for
     * km/h. A gust of 0 skips wind chill.
     */
    public class Wind {
        private int direction = 0;
        private int gust = 0;
        private int speed = 0;

        public int getSpeed() {
            return this.speed;
        }

        public void setSpeed(int speed) {
            this.speed = speed;
        }

        public int getGust() {
            return this.gust;
        }

        public void setGust(int gust) {
            this.gust = gust;
        }

        public int getDirection() {
            return this.direction;
        }

        public void setDirection(int direction) {
            this.direction = direction;
        }
    }

    public class Precipitation {
        private int amount = 0;

        public int getAmount() {
            return this.amount;
        }

        public void setAmount(int amount) {
            this.amount = amount;
        }
    }

    public class Pressure {
        private int change = 0;
        private int value = 0;

        public int getValue() {
            return this.value;
        }

        public void setValue(int value) {
            this.value = value;
        }

        public int getChange() {
            return this.change;
        }

        public void setChange(int change) {
            this.change = change;
        }
    }

    /**
     * start and end are stored as given, with no check that start is at most end.
     */
    public class TimeRange {
        private long end = 0;
        private long start = 0;

        public long getStart() {
            return this.start;
        }

        public void setStart(long start) {
            this.start = start;
        }

        public long getEnd() {
            return this.end;
        }

        public void setEnd(long end) {
            this.end = end;
        }
    }

    public class WeatherDescription {
        private int code = 0;
        private String icon = "";
        private String text = "";
        private String title = "";

        public String getTitle() {
            return this.title;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getText() {
            return this.text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public int getCode() {
            return this.code;
        }

        public void setIcon(String icon) {
            this.icon = icon;
        }

        public String getIcon() {
            return this.icon;
        }
    }

    /**
     * TemperatureProvider compares expiresAt and updateTime with request times in seconds. A
     * request before expiresAt gets no temperature. A forecast point's updateTime places it before
     * or after the request.
     */
    public class UpdateInfo {
        private long requestTime = 0;
        private long expiresAt = 0;
        private long fetchTime = 0;
        private String message = "";
        /**
         * status and type start as "n/a" and "synop" rather than empty strings.
         */
        private String status = "n/a";
        private String type = "synop";
        private String url = "";
        private long updateTime = 0;

        public long getUpdateTime() {
            return this.updateTime;
        }

        /**
         * Reads the offset saved by saveDeltaTime under the same id, or 0 when none was saved.
         */
        public long getDeltaTime(Context context, int id) {
            return context.getSharedPreferences("RP5_APP_SETTINGS", Context.MODE_PRIVATE).getLong("delta_time_" + id, 0L);
        }

        public void setRequestTime(long requestTime) {
            this.requestTime = requestTime;
        }

        // stores the offset between the local clock and the given time in seconds
        public void saveDeltaTime(Context context, long serverTime, int id, boolean save) {
            // serverTime is taken in seconds and scaled to milliseconds before subtracting, so the
            // offset is in milliseconds. Example: a local clock of 10,500 ms and serverTime 10
            // give 500.
            long offsetMillis = System.currentTimeMillis() - serverTime * 1000;
            // With save false the offset is computed and discarded, and the stored value stays
            // unchanged.
            if (save) {
                SharedPreferences.Editor edit = context.getSharedPreferences("RP5_APP_SETTINGS", Context.MODE_PRIVATE).edit();
                // The key ends in id, so each id keeps its own offset; apply commits the write
                // asynchronously.
                edit.putLong("delta_time_" + id, offsetMillis);
                edit.apply();
            }
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public String getMessage() {
            return this.message;
        }

        public long getFetchTime() {
            return this.fetchTime;
        }

        public void setUpdateTime(long updateTime) {
            this.updateTime = updateTime;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public String getStatus() {
            return this.status;
        }

        public void setFetchTime(long fetchTime) {
            this.fetchTime = fetchTime;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getUrl() {
            return this.url;
        }

        public void setExpiresAt(long expiresAt) {
            this.expiresAt = expiresAt;
        }

        public void setType(String type) {
            this.type = type;
        }

        public long getExpiresAt() {
            return this.expiresAt;
        }

        public String getType() {
            return this.type;
        }
    }
}
