/*
 * Reads and writes nullable numbers as JSON doubles, mapping JSON null to and from Java null.
 * write runs GsonHelper.checkNumber on the double form, then writes the original Number unchanged.
 */
package com.solvoza.mod.kernel.gson;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

class DoubleAdapter extends TypeAdapter {
    @Override
    public final void write(JsonWriter out, Object value) throws IOException {
        Number number = (Number) value;
        if (number == null) {
            out.nullValue();
        } else {
            double doubleValue = number.doubleValue();
            GsonHelper.checkNumber(doubleValue);
            out.value(number);
        }
    }

    @Override
    public final Object read(JsonReader in) throws IOException {
        // JSON null 标记
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        return in.nextDouble();
    }
}
