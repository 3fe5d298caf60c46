/* Stand-in (see c_2): the listener of a request, called on the main thread with its result. */
package d.a.a.a;

public interface b_2<T extends d_2> {
    void a(T data);
}
