/*
 * Exposes f.a publicly; it returns value raised to at least minimumValue.
 */
package kotlin.l;

public final class d_2 extends f {

    public static int a(int value, int minimumValue) {
        return f.a(value, minimumValue);
    }
}
