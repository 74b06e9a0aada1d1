package app.legalinfo;

/**
 * Assigned in the static block rather than the declaration, so callers read them at runtime.
 */
public final class LegalInfoItemRes {
    public static final int firstId;
    public static final int secondId;

    static {
        firstId = 2131492892;
        secondId = 2131492896;
    }
}
