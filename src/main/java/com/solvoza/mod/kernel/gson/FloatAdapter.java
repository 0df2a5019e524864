/*
 * Float counterpart of the double adapter: read narrows the parsed double, so 0.1 comes back as
 * the nearest float, and write checks the float form before writing the original Number.
 */
package com.solvoza.mod.kernel.gson;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

class FloatAdapter extends TypeAdapter {
    @Override public final Object read(JsonReader in) throws IOException {
        // JSON null 标记
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        return (float) in.nextDouble();
    }

    @Override public final void write(JsonWriter out, Object value) throws IOException {
        Number number = (Number) value;
        if (number == null) {
            out.nullValue();
        } else {
            float floatValue = number.floatValue();
            GsonHelper.checkNumber(floatValue);
            out.value(number);
        }
    }
}
