/*
 * Checks shared by the number adapters.
 */
package com.solvoza.mod.kernel.gson;

final class GsonHelper {
    /**
     * JSON has no NaN and no infinities, so such a value cannot be written.
     */
    static void checkNumber(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            throw new IllegalArgumentException(value + " cannot be written as a JSON number");
        }
    }
}
