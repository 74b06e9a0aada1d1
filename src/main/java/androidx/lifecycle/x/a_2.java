/*
 * Holds one integer constant, assigned once in the static initializer.
 */
package androidx.lifecycle.x;

public final class a_2 {
    public static final int a;

    static {
        a = 2131296672;
    }
}
