/*
 * Placeholder adapter that forwards read and write to delegate once it is set; any use before then
 * throws IllegalStateException. Each call copies the field into a local, so the check and the call
 * see the same adapter.
 */
package com.solvoza.mod.kernel.gson;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

class FutureTypeAdapter<T> extends TypeAdapter {
    public TypeAdapter delegate;

    public FutureTypeAdapter() {}

    @Override public final Object read(JsonReader in) throws IOException {
        TypeAdapter delegate = this.delegate;
        if (delegate == null) {
            throw new IllegalStateException();
        }
        return delegate.read(in);
    }

    @Override public final void write(JsonWriter out, Object value) throws IOException {
        TypeAdapter delegate = this.delegate;
        if (delegate == null) {
            throw new IllegalStateException();
        }
        delegate.write(out, value);
    }
}
