package ru.rp5.rp5weather.model;

import java.lang.reflect.Field;

public class FieldLookup {

    // Defaults of the settings keys, the same ones their getString(key, ...) callers use.
    public String TEMPERATURE = "c";
    public String PRESSURE = "mmhg";
    public String PRECIPITATION = "mm";
    public String WIND = "ms";
    public String CLOUD_COVER = "pct";
    public String STYLE = AppConfig.defaultCondition;

    /**
     * Reads a public String field by name through reflection: the default value of that settings
     * key. A key with no field here throws NoSuchFieldException.
     */
    public static String getFieldValue(String key) throws IllegalAccessException, NoSuchFieldException {
        FieldLookup lookup = new FieldLookup();
        Field field = lookup.getClass().getField(key);
        return (String) field.get(lookup);
    }

}
