/*
 * Steps from first toward last by a fixed step and returns each value until it lands exactly on
 * last; for first 1, last 5 and step 2 it yields 1, 3, 5.
 */
package kotlin.l;

import java.util.NoSuchElementException;

public final class b_2 extends kotlin.g.f {
    private final int d;
    private final int a;
    private boolean b;
    private int c;

    @Override
    public int b() {
        int value = this.c;
        // Reaching last clears hasNext, and any further call throws NoSuchElementException.
        if (value == this.a) {
            if (this.b) {
                this.b = false;
            } else {
                throw new NoSuchElementException();
            }
        } else {
            this.c += this.d;
        }

        return value;
    }

    @Override
    public boolean hasNext() {
        return this.b;
    }

    public b_2(int first, int last, int step) {
        super();
        this.d = step;
        this.a = last;
        boolean empty = this.d > 0? first > this.a : first < this.a;
        this.b = !empty;
        this.c = !this.b ? this.a : first;
    }
}
