/*
 * Pairs a station name with its numeric id.
 */
package ru.rp5.rp5weather.model;

public class Station {

    public String name;
    public int id;

}
