/*
 * Type adapter for Date values whose shown paths handle JSON null: a null token is consumed and
 * read back as null, and a null value is written out as JSON null.
 */
package com.solvoza.mod.kernel.gson;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import java.util.Date;

final class DefaultDateTypeAdapter extends TypeAdapter {
    @Override
    public final Object read(JsonReader jsonReader) throws IOException {
        // JSON null 标记
        if (jsonReader.peek() != JsonToken.NULL) {
            jsonReader.nextString();
            throw null;
        }
        jsonReader.nextNull();
        return null;
    }
    @Override
    public final void write(JsonWriter jsonWriter, Object value) throws IOException {
        if ((Date) value != null) {
            throw null;
        }
        jsonWriter.nullValue();
    }
    @Override public final String toString() {
        throw null;
    }
}
