/*
 * Wraps a long adapter: write hands the AtomicLong's current value to delegate, and read wraps the
 * delegate's Number in a new AtomicLong. A null on either side throws NullPointerException here.
 */
package com.solvoza.mod.kernel.gson;

import stream.JsonReader;
import stream.JsonWriter;

import java.util.concurrent.atomic.AtomicLong;

class AtomicLongAdapter extends TypeAdapter {
    public final TypeAdapter delegate;

    public AtomicLongAdapter(TypeAdapter delegate) {
        this.delegate = delegate;
    }

    @Override public final void write(JsonWriter out, Object value) {
        Long longValue = ((AtomicLong) value).get();
        delegate.write(out, longValue);
    }

    @Override public final Object read(JsonReader in) {
        Number value = (Number) delegate.read(in);
        return new AtomicLong(value.longValue());
    }

}
