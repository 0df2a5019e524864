package app.download;

import java.util.List;

import com.google.gson.reflect.TypeToken;

/**
 * Fixes the type parameter of TypeToken to a list of strings.
 */
class StringListBase extends TypeToken<List<String>> {
}
