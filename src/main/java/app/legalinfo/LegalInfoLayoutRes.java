/*
 * Holds three integer constants, each assigned once in the static initializer, with no further
 * logic.
 */
package app.legalinfo;

public final class LegalInfoLayoutRes {
    public static final int buttonBackground;
    public static final int secondId;
    public static final int thirdId;

    static {
        buttonBackground = 2131230814;
        secondId = 2131230815;
        thirdId = 2131230883;
    }
}
