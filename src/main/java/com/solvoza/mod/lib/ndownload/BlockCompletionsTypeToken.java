/*
 * Captures the full generic type so the blockCompletions JSON can be parsed back into a map of
 * Boolean flags.
 */
package com.solvoza.mod.lib.ndownload;

import java.util.HashMap;

class BlockCompletionsTypeToken extends com.google.gson.reflect.TypeToken<HashMap<Integer, Boolean>> {
}
