/*
 * Holds two integer constants, both assigned once in the static initializer.
 */
package app.legalinfo;

public final class LegalInfoItemRes {
    public static final int informationAbout;
    public static final int legalInfo;

    static {
        informationAbout = 2131492892;
        legalInfo = 2131492896;
    }
}
