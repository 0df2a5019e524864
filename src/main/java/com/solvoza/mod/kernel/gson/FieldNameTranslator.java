/*
 * Strategy that maps a reflected Field to the name used in its place.
 */
package com.solvoza.mod.kernel.gson;

import java.lang.reflect.Field;

public interface FieldNameTranslator {
    /**
     * Returns a translated name of the field.
     */
    public String translateName(Field f);
}
