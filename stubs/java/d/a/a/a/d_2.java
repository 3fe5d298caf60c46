/* Stand-in (see c_2): marker of a request's result type. */
package d.a.a.a;

public interface d_2 {
}
