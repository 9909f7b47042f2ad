/*
 * Maps each measurement settings key to its default unit code, matching the defaults in
 * FieldLookup. unitForKey scans all five constants in order and returns null for an unknown or
 * null key.
 */
package ru.rp5.rp5weather.model;

public enum MeasureType {

    CLOUD_COVER("CLOUD_COVER","pct"),
    PRESSURE("PRESSURE", "mmhg"),
    PRECIPITATION("PRECIPITATION","mm"),
    TEMPERATURE("TEMPERATURE", "c"),
    WIND("WIND","ms");

    private String key;
    private String unit;

    MeasureType(String key, String unit) {
        this.key = key;
        this.unit = unit;
    }

    public static String unitForKey(String key) {
        for (MeasureType measureType : MeasureType.values()) {
            if (measureType.getKey().equals(key))
                return measureType.getUnit();
        }
        return null;
    }

    public String getKey() {
        return key;
    }

    public String getUnit() {
        return unit;
    }

}
