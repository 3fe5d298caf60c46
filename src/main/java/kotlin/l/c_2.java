/*
 * Closed int range with step 1. Empty ranges (start greater than end) are all equal and hash to
 * -1; otherwise equality compares both bounds and the hash is 31 times start plus end, so 2..5
 * hashes to 67.
 */
package kotlin.l;

public final class c_2 extends a_2 {
    static {
        new c_2(1, 0);
    }

    @Override
    public boolean equals(Object other) {
        if(other instanceof c_2) {
            return !this.isEmpty() || !((c_2)other).isEmpty()
                    ? this.a() == ((c_2)other).a()
                    && this.b() == ((c_2)other).b() : true;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return this.isEmpty()?-1:this.a() * 31 + this.b();
    }

    public boolean isEmpty() {
        return this.a() > this.b();
    }

    @Override
    public String toString() {
        return this.a() + ".." + this.b();
    }

    public c_2(int start, int endInclusive) {
        super(start, endInclusive, 1);
    }
}
