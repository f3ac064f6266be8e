/*
 * Gson model of an "event" message, with its id, type and event.data holding the entity id and the
 * old and new Entity states. DataSyncService reads event.data.newState and sets Back_Result to
 * SOCKET_EVENT before publishing.
 */
package com.client.smarthomeassistant.services;

import com.google.gson.annotations.SerializedName;

public class EventResponse {
    public class EventData {
        @SerializedName("entity_id")
        public String              entityId;
        @SerializedName("old_state")
        public Entity        oldState;
        @SerializedName("new_state")
        public Entity        newState;
    }

    public class Event {
        @SerializedName("data")
        public EventData        data;
    }
    @SerializedName("id")
    public Integer      id;
    @SerializedName("type")
    public String       type;
    @SerializedName("event")
    public Event        event;

    public int Back_Result;
}
