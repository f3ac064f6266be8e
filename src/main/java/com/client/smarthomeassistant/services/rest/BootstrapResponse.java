/*
 * Gson target for a bootstrap reply whose states array becomes a list of Entity objects; toString
 * turns the object back into JSON with a fresh default Gson instance.
 */
package com.client.smarthomeassistant.services.rest;

import com.client.smarthomeassistant.services.Entity;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class BootstrapResponse {
    @SerializedName("states")
    public ArrayList<Entity> states;

    public BootstrapResponse() {
        super();
    }

    @Override
    public String toString() {
        Gson gson = new Gson();

        return gson.toJson(this);
    }
}
