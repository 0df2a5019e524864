/*
 * Holds shared I/O constants: the platform path separator and UTF-8, which also serves as the
 * default charset.
 */
package app.files;

import java.io.File;
import java.nio.charset.Charset;

public abstract class IoConstants {

    public static final String separator = File.separator;
    public static final Charset utf8Charset = Charset.forName("UTF-8");
    public static final Charset defaultCharset = utf8Charset;
}
