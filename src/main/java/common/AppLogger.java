/*
 * Logging for downloads, one logcat line tagged by the request, and the device's ROM, read once
 * for the statistics.
 */
package common;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import brand.RomBrand;
import com.solvoza.mod.kernel.gson.JsonConverter;
import com.solvoza.mod.lib.ndownload.DownloadRequest;
import rom.RomBrandByCode;

public abstract class AppLogger {
    public static volatile RomBrand deviceInfo;

    public static void w(DownloadRequest request, String msg) {
        Log.w("Download-" + (request == null ? "" : request.getFileName()), msg);
    }

    /**
     * The first ROM whose own system property is set names the device; with none set the default
     * of RomBrandByCode stands.
     */
    public static RomBrand createDeviceInfo() {
        JsonConverter properties = new JsonConverter(4);
        RomBrandByCode found = null;
        String version = null;
        for (int code = 0; found == null; code++) {
            RomBrandByCode byCode = new RomBrandByCode(code);
            version = properties.getSystemProperties(byCode.getBrand().versionProperty);
            // Code 8 gives the default brand, which is taken even when its property is unset.
            if (!TextUtils.isEmpty(version) || code == 8) {
                found = byCode;
            }
        }
        if (!TextUtils.isEmpty(version)) {
            found.parseMajorVersion(version);
        }
        RomBrand brand = found.getBrand();
        brand.manufacturer = Build.MANUFACTURER;
        return brand;
    }
}
