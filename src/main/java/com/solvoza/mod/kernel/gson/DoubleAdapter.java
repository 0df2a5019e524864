/*
 * Reads and writes nullable numbers as JSON doubles, mapping JSON null to and from Java null.
 * write runs GsonHelper.checkNumber on the double form, then writes the original Number unchanged.
 */
package com.solvoza.mod.kernel.gson;

import stream.JsonReader;
import stream.JsonWriter;

class DoubleAdapter extends TypeAdapter {
    @Override
    public final void write(JsonWriter out, Object value) {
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
    public final Object read(JsonReader in) {
        // 9: JSON null 标记
        if (in.peek() == 9) {
            in.nextNull();
            return null;
        }
        return in.nextDouble();
    }
}
