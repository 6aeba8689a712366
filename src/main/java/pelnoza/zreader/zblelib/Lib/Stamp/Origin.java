/*
 * toString yields each origin's one-digit code, which Badge.SetCustomCode puts first in the stored
 * custom badge, ahead of the Issuer code.
 */
package pelnoza.zreader.zblelib.Lib.Stamp;

public enum Origin {
    IdAndroid("0"), IdEntro("5"), IdRenvalor("8"), IdCustom("9");

    private final String code;

    Origin(String idSource) {
        this.code = idSource;
    }

    @Override
    public String toString() {
        return this.code;
    }
}
