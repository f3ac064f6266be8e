/*
 * Bundles an event string with an optional single entity, entity list, event response or result
 * response. getInstance builds a payload with only the event set, and toString serializes the
 * filled fields to JSON, with default Gson leaving null fields out of the output.
 */
package com.client.smarthomeassistant.services.rest;

import com.client.smarthomeassistant.services.Entity;
import com.client.smarthomeassistant.services.EventResponse;
import com.client.smarthomeassistant.services.ResultResponse;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class RxPayload {
    @SerializedName("entity")
    public Entity entity;

    @SerializedName("entities")
    public ArrayList<Entity> entities;

    @SerializedName("event")
    public String event;

    public EventResponse evt_response;
    public ResultResponse rst_response;

    public RxPayload() {
        super();
    }

    public static RxPayload getInstance(String event) {
        RxPayload rxPayload = new RxPayload();

        rxPayload.event = event;

        return rxPayload;
    }

    @Override
    public String toString() {
        Gson gson = new Gson();

        return gson.toJson(this);
    }
}
