/*
 * toString yields each issuer's code, which Badge.SetCustomCode appends after the Origin digit;
 * IdRenvalor's empty code adds nothing.
 */
package pelnoza.zreader.zblelib.Lib.Stamp;

public enum Issuer {
    IdBorsetti("0001"), IdEniGL("0002"), IdOltreMare("0003"), IdRenvalor("");

    private final String code;

    Issuer(String idSource) {
        this.code = idSource;
    }

    @Override
    public String toString() {
        return this.code;
    }
}
