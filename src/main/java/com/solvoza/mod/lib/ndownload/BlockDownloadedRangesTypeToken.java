/*
 * Captures the full generic type so the blockDownloadedRanges JSON can be parsed back into a map
 * of Long counts.
 */
package com.solvoza.mod.lib.ndownload;

import java.util.HashMap;

class BlockDownloadedRangesTypeToken extends com.google.gson.reflect.TypeToken<HashMap<Integer, Long>> {
}
