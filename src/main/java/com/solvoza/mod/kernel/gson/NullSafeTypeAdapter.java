/*
 * Puts null handling in front of delegate: null values are written as JSON null, and a JSON null
 * token is consumed and returned as null, so delegate only sees non-null values and tokens.
 */
package com.solvoza.mod.kernel.gson;

import stream.JsonReader;
import stream.JsonWriter;

class NullSafeTypeAdapter extends TypeAdapter {
    public final TypeAdapter delegate;

    public NullSafeTypeAdapter(TypeAdapter delegate) {
        this.delegate = delegate;
    }

    @Override public final void write(JsonWriter out, Object value) {
        if (value == null) {
            out.nullValue();
        } else {
            delegate.write(out, value);
        }
    }

    @Override public final Object read(JsonReader in) {
        // 9: JSON null 标记
        if (in.peek() == 9) {
            in.nextNull();
            return null;
        }
        return delegate.read(in);
    }
}
