/*
 * Holds one integer constant, assigned once in the static initializer.
 */
package app.legalinfo;

public final class LegalInfoStringRes {
    public static final int buttonTextColor;

    static {
        buttonTextColor = 2131099757;
    }
}
