/*
 * Forwards each of its static methods to the same-named static method of e.
 */
package kotlin.g;

public final class a_2 extends e {

    public static <T> T d(T[] array) {
        return e.d(array);
    }

    public static char c(char[] array) {
        return e.c(array);
    }

    public static <T> kotlin.l.c_2 a(T[] array) {
        return e.a(array);
    }
}
