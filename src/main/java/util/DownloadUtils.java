/*
 * Download keys and the text of the size line.
 */
package util;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public abstract class DownloadUtils {
    /**
     * A stable key for a name: the MD5 of its UTF-8 bytes as 32 hex digits.
     */
    public static String toKey(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Speed in KB/s and the bytes done of the total in whole MB, e.g. "12.50KB/s (3MB / 10MB)".
     */
    public static String formatProgress(int progress, float speedKBs, long totalBytes) {
        long totalMB = Math.round(totalBytes / 1048576.0);
        long doneMB = Math.round(totalBytes * (progress / 100.0) / 1048576.0);
        return String.format(Locale.US, "%.2fKB/s (%dMB / %dMB)", speedKBs, doneMB, totalMB);
    }
}
