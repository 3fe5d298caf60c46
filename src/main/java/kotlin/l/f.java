/*
 * a clamps from below: a(3, 5) is 5 and a(7, 5) is 7.
 */
package kotlin.l;

class f extends e {

    public static int a(int value, int minimumValue) {
        return value < minimumValue ? minimumValue : value;
    }
}
