/*
 * The phone makers' own Android builds that the statistics tell apart, each with the system
 * property that only that build sets. majorVersion and manufacturer are filled in when the
 * device is read.
 */
package brand;

public enum RomBrand {
    AmigoOS("ro.gn.sv.version"),
    ColorOS("ro.build.version.opporom"),
    EMUI("ro.build.version.emui"),
    EUI("ro.letv.release.version"),
    Flyme("ro.flyme.version.id"),
    FuntouchOS("ro.vivo.os.version"),
    MIUI("ro.miui.ui.version.name"),
    Sense("ro.build.sense.version"),
    SmartisanOS("ro.smartisan.version");

    public final String versionProperty;
    public int majorVersion;
    public String manufacturer;

    RomBrand(String versionProperty) {
        this.versionProperty = versionProperty;
    }
}
