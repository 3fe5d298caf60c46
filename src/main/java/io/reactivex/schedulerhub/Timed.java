/*
 * Pairs a value with a time and a TimeUnit and gives the pair value-based equality, hashing and a
 * text form; a() returns the time and b() the value.
 */
package io.reactivex.schedulerhub;

import io.reactivex.internal.functions.ObjectHelper;

import java.util.concurrent.TimeUnit;

/**
 * 表示带有附加时间戳的值.
 * @param <T>值的类型
 */
public final class  Timed<T> {
    final T value;
    final long time;
    final TimeUnit unit;

    public Timed(T value, long time, TimeUnit unit) {
        this.value = value;
        this.time = time;
        ObjectHelper.e(unit, "unit is null");
        this.unit = unit;
    }

    public long a() {
        return time;
    }

    public T b() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof  Timed) {
            Timed<?> other = (Timed<?>) o;
            return ObjectHelper.c(value, other.value)
                    && time == other.time
                    && ObjectHelper.c(unit, other.unit);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Builds the hash 31-style from value, time and unit; a null value adds 0, and unit is
        // dereferenced here, so it must not be null.
        int result = value != null ? value.hashCode() : 0;
        final long time = this.time;
        result = 31 * result + (int) (time ^ (time >>> 31));
        result = 31 * result + unit.hashCode();
        return result;
    }
    @Override
    public String toString() {
        return "Timed[time=" + time + ", unit=" + unit + ", value=" + value + "]";
    }
}
