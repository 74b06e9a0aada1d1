package app.legalinfo;

/**
 * Assigned in the static block rather than the declaration, so callers read it at runtime.
 */
public final class LegalInfoStringRes {
    public static final int id;

    static {
        id = 2131099757;
    }
}
