/*
 * Describes an int progression with a non-zero step. It stores the start, a bound computed by
 * kotlin.i.c_2.b and the step, and iterating yields a b_2 over those three values.
 */
package kotlin.l;

public class a_2 implements Iterable<Integer> {

    private final int a;
    private final int b;
    private final int c;

    public a_2(int start, int endInclusive, int step) {
        if (step == 0) {
            throw new IllegalArgumentException("Step must be non-zero.");
        } else if (step == Integer.MIN_VALUE) {
            throw new IllegalArgumentException("Step must be greater than Int.MIN_VALUE to avoid overflow on negation.");
        } else {
            this.a = start;
            this.b = kotlin.i.c_2.b(start, endInclusive, step);
            this.c = step;
        }
    }

    public final int a() {
        return this.a;
    }

    public final int b() {
        return this.b;
    }

    @Override
    public kotlin.g.f iterator() {
        return new b_2(this.a, this.b, this.c);
    }
}
