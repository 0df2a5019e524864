/*
 * Placeholder adapter that forwards read and write to delegate once it is set; any use before then
 * throws IllegalStateException. Each call copies the field into a local, so the check and the call
 * see the same adapter.
 */
package com.solvoza.mod.kernel.gson;

import stream.JsonReader;
import stream.JsonWriter;

class FutureTypeAdapter<T> extends TypeAdapter {
    public TypeAdapter delegate;

    public FutureTypeAdapter() {}

    @Override public final Object read(JsonReader in) {
        TypeAdapter delegate = this.delegate;
        if (delegate == null) {
            throw new IllegalStateException();
        }
        return delegate.read(in);
    }

    @Override public final void write(JsonWriter out, Object value) {
        TypeAdapter delegate = this.delegate;
        if (delegate == null) {
            throw new IllegalStateException();
        }
        delegate.write(out, value);
    }
}
