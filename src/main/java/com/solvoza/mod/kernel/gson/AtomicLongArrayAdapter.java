/*
 * Serializes an AtomicLongArray as a JSON array, writing each element through delegate, and
 * rebuilds one on read. The length is known only at the closing bracket, so read collects values
 * into a list, then copies them into an array of exactly that size; an empty JSON array yields a
 * zero-length array.
 */
package com.solvoza.mod.kernel.gson;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLongArray;

class AtomicLongArrayAdapter extends TypeAdapter {
    public final TypeAdapter delegate;

    public AtomicLongArrayAdapter(TypeAdapter delegate) {
        this.delegate = delegate;
    }

    @Override public final void write(JsonWriter out, Object value) throws IOException {
        AtomicLongArray array = (AtomicLongArray) value;
        out.beginArray();
        // Each get is a separate volatile read, so concurrent writers can yield output that never
        // existed as a whole array.
        for (int i = 0, length = array.length(); i < length; i++) {
            Long element = array.get(i);
            delegate.write(out, element);
        }
        out.endArray();
    }

    @Override public final Object read(JsonReader in) throws IOException {
        List<Long> list = new ArrayList<Long>();
        in.beginArray();
        while (in.hasNext()) {
            // A null element from delegate throws here on longValue, since the array cannot store
            // nulls.
            long value = ((Number) delegate.read(in)).longValue();
            list.add(value);
        }
        in.endArray();
        int length = list.size();
        AtomicLongArray array = new AtomicLongArray(length);
        for (int i = 0; i < length; ++i) {
            array.set(i, list.get(i));
        }
        return array;
    }
}
