/*
 * Gson model of a "result" message. For a lovelace/config reply, result holds views, and each view
 * holds badges and cards. Cards can hold further cards through card, and their entities go through
 * EntitiesListJsonAdapter. DataSyncService publishes an instance only when result.view is present
 * and sets Back_Result to SOCKET_RESULT. Notify_Disconnect builds a bare instance with only
 * Back_Result, set to SOCKET_DISCONNECTED.
 */
package com.client.smarthomeassistant.services;

import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;

public class ResultResponse {

    /**
     * A named subclass gives the adapter a concrete, non-generic type to return.
     */
    public static class Entities_List extends ArrayList<Entities> {}

    /**
     * Accepts card entities given either as plain strings or as objects. For example, ["light.a",
     * {"entity": "light.b"}] gives two Entities with entity set and type left null. Other elements
     * (null, numbers, booleans, arrays) are skipped.
     */
    public static class EntitiesListJsonAdapter extends TypeAdapter<Entities_List> {

        @Override
        public Entities_List read(JsonReader in) throws IOException {
            Entities_List entities_list = new Entities_List();

            JsonToken peek = in.peek();
            if (JsonToken.BEGIN_ARRAY.equals(peek)) {
                in.beginArray();
                while (in.hasNext()) {
                    Entities entities = new Entities();
                    JsonToken token = in.peek();
                    if (JsonToken.STRING.equals(token)) {
                        // A string row sets only entity.
                        entities.entity = in.nextString();
                        entities_list.add(entities);
                    } else if (JsonToken.BEGIN_OBJECT.equals(token)) {
                        // An object row keeps its "entity" member; the others are skipped.
                        in.beginObject();
                        while (in.hasNext()) {
                            if (in.nextName().equals("entity"))
                                entities.entity = in.nextString();
                            else
                                in.skipValue();
                        }
                        entities_list.add(entities);
                        in.endObject();
                    } else
                        in.skipValue();
                }
                in.endArray();
            }
            return entities_list;
        }

        @Override
        public void write(JsonWriter out, Entities_List value) throws IOException {

        }
    }

    public static class Entities {
        @SerializedName("entity")
        public String entity;
        @SerializedName("type")
        public String type;
    }

    /**
     * Cards nest through card.
     */
    public class Cards {
        /**
         * Most fields here are Strings; Gson also reads JSON numbers and booleans into them as
         * text, so hours_to_show: 24 becomes "24".
         */
        @SerializedName("hours_to_show")
        public String hours_to_show;
        @SerializedName("tap_action")
        public Action tap_action;
        @SerializedName("camera_image")
        public String camera_image;
        @SerializedName("hold_action")
        public Action hold_action;
        @SerializedName("max")
        public String max;
        @SerializedName("min")
        public String min;
        @SerializedName("detail")
        public String detail;
        @SerializedName("type")
        public String type;
        @SerializedName("entity")
        public String entity;
        @SerializedName("title")
        public String title;
        @SerializedName("name")
        public String name;
        @SerializedName("show_name")
        public String show_name;
        @SerializedName("show_icon")
        public String show_icon;
        /**
         * Mixed string and object rows are parsed by the adapter above rather than by Gson's
         * default list handling.
         */
        @JsonAdapter(EntitiesListJsonAdapter.class)
        @SerializedName("entities")
        public Entities_List entities;
        @SerializedName("cards")
        public ArrayList<Cards> card;
        @SerializedName("content")
        public String content;
    }

    public class Badges {
        @SerializedName("entity")
        public String entity;
    }

    public class Views {
        @SerializedName("badges")
        public ArrayList<Badges> badge;
        @SerializedName("path")
        public String path;
        @SerializedName("cards")
        public ArrayList<Cards> card;
        /**
         * The field is spelled tittle but holds the JSON "title".
         */
        @SerializedName("title")
        public String tittle;
    }

    public class Action {
        @SerializedName("action")
        public String action;
    }

    public class Result {
        @SerializedName("views")
        public ArrayList<Views> view;
    }

    @SerializedName("success")
    public Boolean          success;
    @SerializedName("id")
    public Integer      id;
    @SerializedName("type")
    public String       type;
    @SerializedName("result")
    public Result       result;

    /**
     * Not filled from the JSON in practice. DataSyncService sets it, and it stays null until then.
     */
    public Integer      Back_Result;
    public EventResponse.Event        event;
}
