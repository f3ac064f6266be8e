/*
 * Wraps the adapter Gson already has for the type and changes only reading. Writing passes
 * straight through, so a value read from an array is written back as a single value. An empty
 * array reads as null.
 */
package com.client.smarthomeassistant.services;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Reads a value given either alone or as a JSON array: from an array the first element is taken
 * and the rest skipped, so ["rainy", "windy"] reads as "rainy".
 */
public class AlwaysListTypeAdapterFactory implements TypeAdapterFactory {

    @Override
    public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
        // The annotation sits on the field, so the plain adapter of its type does not come back here.
        final TypeAdapter<T> delegate = gson.getAdapter(type);

        return new TypeAdapter<T>() {
            @Override
            public void write(JsonWriter out, T value) throws IOException {
                delegate.write(out, value);
            }

            @Override
            public T read(JsonReader in) throws IOException {
                if (in.peek() != JsonToken.BEGIN_ARRAY)
                    return delegate.read(in);
                T first = null;
                // The rest of the array must be skipped and endArray reached; otherwise the reader
                // stays inside the array and the next field fails to parse.
                in.beginArray();
                if (in.hasNext())
                    first = delegate.read(in);
                while (in.hasNext())
                    in.skipValue();
                in.endArray();
                return first;
            }
        };
    }
}
