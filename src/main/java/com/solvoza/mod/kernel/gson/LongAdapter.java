/*
 * Maps nullable longs to and from JSON: read uses nextLong, while write passes the number's
 * toString form to the String overload of value, so 42L goes out as "42".
 */
package com.solvoza.mod.kernel.gson;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

class LongAdapter extends TypeAdapter {
    public LongAdapter() {}

    @Override
    public final void write(JsonWriter out, Object value) throws IOException {
        Number number = (Number) value;
        if (number == null) {
            out.nullValue();
        } else {
            out.value(number.toString());
        }
    }

    @Override
    public final Object read(JsonReader in) throws IOException {
        // JSON null 标记
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        return in.nextLong();
    }
}
