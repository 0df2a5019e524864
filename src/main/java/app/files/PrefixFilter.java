/*
 * Filters directory listings down to names that start with the given prefix followed by a dot.
 */
package app.files;

import java.io.File;
import java.io.FilenameFilter;

public final class PrefixFilter implements FilenameFilter {
    public final String prefix;

    public PrefixFilter(String prefix) {
        this.prefix = prefix;
    }

    @Override
    public final boolean accept(File dir, String name) {
        // With prefix "log", "log.1" is accepted but "logs.1" is rejected.
        return name.startsWith(prefix + ".");
    }
}
