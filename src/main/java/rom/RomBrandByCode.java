/*
 * Gives the inherited version parser a brand by mapping an integer code to a RomBrand constant, so
 * the parsed major version lands on that constant.
 */
package rom;

import brand.RomBrand;

public final class RomBrandByCode extends RomVersionParser {
    public final int code;

    public RomBrandByCode(int code) {
        this.code = code;
    }

    @Override
    public final RomBrand getBrand() {
        // Codes 0 to 7 each select one brand.
        switch (code) {
            case 0:
                return RomBrand.AmigoOS;
            case 1:
                return RomBrand.ColorOS;
            case 2:
                return RomBrand.EMUI;
            case 3:
                return RomBrand.EUI;
            case 4:
                return RomBrand.Flyme;
            case 5:
                return RomBrand.FuntouchOS;
            case 6:
                return RomBrand.MIUI;
            case 7:
                return RomBrand.Sense;
            // Every other code, including negatives and anything above 8, maps to SmartisanOS.
            default:
                return RomBrand.SmartisanOS;
        }
    }
}
