/*
 * Captures the full generic type so the blockRanges JSON can be parsed back into a map of Long
 * pairs.
 */
package com.solvoza.mod.lib.ndownload;

import java.util.HashMap;

class BlockRangesTypeToken extends com.google.gson.reflect.TypeToken<HashMap<Integer, DownloadPair<Long, Long>>> {
}
