/*
 * Wraps a long adapter: write hands the AtomicLong's current value to delegate, and read wraps the
 * delegate's Number in a new AtomicLong. A null on either side throws NullPointerException here.
 */
package com.solvoza.mod.kernel.gson;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import java.util.concurrent.atomic.AtomicLong;

class AtomicLongAdapter extends TypeAdapter {
    public final TypeAdapter delegate;

    public AtomicLongAdapter(TypeAdapter delegate) {
        this.delegate = delegate;
    }

    @Override public final void write(JsonWriter out, Object value) throws IOException {
        Long longValue = ((AtomicLong) value).get();
        delegate.write(out, longValue);
    }

    @Override public final Object read(JsonReader in) throws IOException {
        Number value = (Number) delegate.read(in);
        return new AtomicLong(value.longValue());
    }

}
