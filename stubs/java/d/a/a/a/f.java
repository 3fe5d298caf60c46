/*
 * Stand-in (see c_2): a network response handed to a_2.f. This replacement makes no network
 * calls, so the only one is b, the empty response, given to requests that build their result
 * themselves.
 */
package d.a.a.a;

public class f {
    public static final f b = new f();
}
