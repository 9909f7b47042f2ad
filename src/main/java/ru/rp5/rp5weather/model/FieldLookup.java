package ru.rp5.rp5weather.model;

import java.lang.reflect.Field;

public class FieldLookup {

    /**
     * Reads a public String field by name through reflection. This class declares no such fields,
     * so an instance of this exact class throws NoSuchFieldException for any key.
     */
    public static String getFieldValue(String key) throws IllegalAccessException, NoSuchFieldException {
        FieldLookup lookup = new FieldLookup();
        Class<?> c = lookup.getClass();
        Field field = c.getField(key);
        return (String) field.get(lookup);
    }

}
