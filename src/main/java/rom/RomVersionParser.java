/*
 * Finds the first run of digits and dots in a version string and stores its leading integer as the
 * major version of the brand the subclass returns.
 */
package rom;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import brand.RomBrand;

public abstract class RomVersionParser {
    public final void parseMajorVersion(String fullName) {
        // 从版本字符串中解析ROM的主版本号
        Matcher m = Pattern.compile("([\\d.]+)[^\\d]*").matcher(fullName);
        if (m.find()) {
            String value = m.group(1);
            try {
                // For example, "V12.5" stores 12; parse failures only print a stack trace.
                getBrand().majorVersion = Integer.parseInt(value.split("\\.")[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public abstract RomBrand getBrand();
}
