/*
 * Plain holder that Gson fills by the SerializedName keys. A key the server omits leaves its field
 * null, so every reader must check for null; the class has no logic of its own.
 */
package com.client.smarthomeassistant.services;

import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * Gson model of an entity's "attributes". Fields are public because ShowDetailActivity paints
 * them by reflection, by these very names. Values kept as String may arrive as JSON numbers.
 */
public class Attribute {
    @SerializedName("friendly_name")
    public String friendlyName;
    @SerializedName("icon")
    public String icon;
    @SerializedName("unit_of_measurement")
    public String unitOfMeasurement;
    @SerializedName("device_class")
    public String deviceClass;
    @SerializedName("temperature")
    public String temperature;
    @SerializedName("humidity")
    public String humidity;
    @SerializedName("pressure")
    public String pressure;
    @SerializedName("battery")
    public String battery;
    @SerializedName("linkquality")
    public String linkquality;
    @SerializedName("wind_speed")
    public String wind_speed;
    /**
     * A list of foreCast entries, null when the entity sends no forecast.
     */
    @SerializedName("forecast")
    public ArrayList<foreCast> Forecast;
    /**
     * Each channel is read as a BigDecimal, in the order the JSON gives them.
     */
    @SerializedName("rgb_color")
    public ArrayList<BigDecimal> rgbColors;
    @SerializedName("brightness")
    public BigDecimal brightness;
    @SerializedName("entity_picture")
    public String entityPicture;
}
