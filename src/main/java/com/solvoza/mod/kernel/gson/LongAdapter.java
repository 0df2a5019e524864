/*
 * Maps nullable longs to and from JSON: read uses nextLong, while write passes the number's
 * toString form to the String overload of value, so 42L goes out as "42".
 */
package com.solvoza.mod.kernel.gson;

import stream.JsonReader;
import stream.JsonWriter;

class LongAdapter extends TypeAdapter {
    public LongAdapter() {}

    @Override
    public final void write(JsonWriter out, Object value) {
        Number number = (Number) value;
        if (number == null) {
            out.nullValue();
        } else {
            out.value(number.toString());
        }
    }

    @Override
    public final Object read(JsonReader in) {
        // 9: JSON null 标记
        if (in.peek() == 9) {
            in.nextNull();
            return null;
        }
        return in.nextLong();
    }
}
