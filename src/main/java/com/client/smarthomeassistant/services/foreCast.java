/*
 * Holds one weather forecast entry as parsed by Gson, with each JSON key mapped to a public string
 * field; condition alone is read and written through AlwaysListTypeAdapterFactory instead of
 * Gson's default string handling.
 */
package com.client.smarthomeassistant.services;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

public class foreCast {
    public foreCast () { }

    @SerializedName("datetime")
    public String datetime;

    @JsonAdapter(AlwaysListTypeAdapterFactory.class)
    @SerializedName("condition")
    public String condition;

    @SerializedName("temperature")
    public String temperature;

    @SerializedName("templow")
    public String templow;

    @SerializedName("precipitation")
    public String precipitation;

    @SerializedName("wind_bearing")
    public String wind_bearing;

    @SerializedName("wind_speed")
    public String wind_speed;
}
