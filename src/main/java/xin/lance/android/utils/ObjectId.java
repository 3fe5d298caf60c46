/*
 * Builds 12-byte identifiers from three big-endian ints: creation time in whole seconds, a
 * process-wide machine id and a counter that starts at a random value. New ids take the clock and
 * the counter, string ids are parsed from 24 hex digits, and toHexString writes the same layout
 * back in lowercase. Until initMachineId runs, the machine part of new ids is 0. Ordering compares
 * time, then machine, then counter as unsigned values, and equality uses the same three fields.
 */
package xin.lance.android.utils;

import java.io.Serializable;
import java.net.NetworkInterface;
import java.nio.ByteBuffer;
import java.util.Enumeration;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

public class ObjectId implements Comparable<ObjectId>, Serializable {
    final int _time;
    final int _machine;
    final int _inc;

    boolean _new;

    private static int machineId;

    private static final long serialVersionUID = -4415279469780082174L;
    /**
     * getAndIncrement wraps from Integer.MAX_VALUE to Integer.MIN_VALUE, so ids made in one second
     * by one machine id stay distinct until 2^32 of them exist.
     */
    private static AtomicInteger counter = new AtomicInteger(new Random().nextInt());

    public ObjectId() {
        // Milliseconds are divided by 1000 and truncated to int, so ids made within the same
        // second share this part.
        _time = (int) (System.currentTimeMillis() / 1000);
        _machine = machineId;
        _inc = counter.getAndIncrement();
        _new = true;
    }

    public ObjectId(String objectString) {
        this(objectString, false);
    }

    /**
     * Creates an ObjectId
     *
     * @param id
     *            a 24-character hex string
     * @param babble
     *            whether the hex pairs of {@code id} are reordered first
     * @throws IllegalArgumentException
     *             if the string is not a legit ObjectId
     */
    @Deprecated
    public ObjectId(String id, boolean babble) {
        if (!isValid(id)) {
            throw new IllegalArgumentException("invalid ObjectId [" + id + "]");
        }

        if (babble) {
            id = swapByteOrder(id);
        }

        byte b[] = new byte[12];
        for (int i = 0; i < b.length; i++) {
            // Each pair becomes 0..255 and the cast keeps its low 8 bits. For example,
            // "000000010000000200000003" yields time 1, machine 2 and inc 3 when read back as
            // three big-endian ints.
            b[i] = (byte) Integer.parseInt(id.substring(i * 2, i * 2 + 2), 16);
        }
        ByteBuffer bb = ByteBuffer.wrap(b);
        _time = bb.getInt();
        _machine = bb.getInt();
        _inc = bb.getInt();
        _new = false;
    }

    static String hexPairAt(final String id, final int position) {
        return id.substring(position * 2, position * 2 + 2);
    }

    /**
     * Returns a byte-swapped version of the given string. Strings with byte-swapped byte orders can be used in the deprecated {@link ObjectId#ObjectId(String, boolean)}
     * constructor.
     *
     * @param string
     *            a valid ObjectId string
     * @return the original string with its byte order swapped
     */
    @Deprecated
    public static String swapByteOrder(final String string) {
        if (!isValid(string)) {
            throw new IllegalArgumentException("invalid object id: " + string);
        }
        final StringBuilder buf = new StringBuilder(24);

        // Reverses pairs 0..7 and then pairs 8..11 separately, so p0..p11 becomes p7 p6 p5 p4 p3
        // p2 p1 p0 p11 p10 p9 p8; applying it twice restores the input.
        for (int i = 7; i >= 0; --i) {
            buf.append(hexPairAt(string, i));
        }
        for (int i = 11; i >= 8; --i) {
            buf.append(hexPairAt(string, i));
        }
        return buf.toString();
    }

    /**
     * Checks if a string could be an <code>ObjectId</code>.<br>
     *
     * @return whether the string could be an object id
     */
    public static boolean isValid(String s) {
        if (s == null) {
            return false;
        }

        final int len = s.length();
        if (len != 24) {
            return false;
        }

        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            if (c >= '0' && c <= '9') {
                continue;
            }
            if (c >= 'a' && c <= 'f') {
                continue;
            }
            if (c >= 'A' && c <= 'F') {
                continue;
            }

            return false;
        }

        return true;
    }

    /**
     * Converts an ObjectId or its string representation to an ObjectId
     *
     * @param o
     *            an ObjectId-like value: either an ObjectId or its string representation
     * @return the converted ObjectId, or null if it cannot be converted
     */
    @Deprecated
    public static ObjectId from(Object o) {
        // Returns null for null, for objects that are neither ObjectId nor String, and for strings
        // that isValid rejects, so it never throws.
        if (o == null) {
            return null;
        }
        if (o instanceof ObjectId) {
            return (ObjectId) o;
        }
        ObjectId result = null;
        if (o instanceof String) {
            final String s = (String) o;
            if (isValid(s)) {
                result = new ObjectId(s);
            }
        }
        return result;
    }

    /**
     * Initializes the machine id component from the network interfaces and the given string; falls back to a random value if they
     * cannot be read
     */
    public static final void initMachineId(final String propertyName) {
        int machinePiece;
        try {
            // build a 2-byte machine piece based on NICs info
            StringBuilder sb = new StringBuilder();
            {
                // Any failure here, such as a SocketException, falls to the catch below and gives
                // a random machine piece instead.
                Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
                while (e.hasMoreElements()) {
                    NetworkInterface ni = e.nextElement();
                    sb.append(ni.toString());
                }
                sb.append(propertyName);
            }
            machinePiece = sb.toString().hashCode();
        } catch (Throwable t) {
            // fall back to random
            try {
                machinePiece = (new Random()).nextInt();
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }
        // Only the low 16 bits of the hash survive, moved to the top half; for example, hash
        // 0x12345678 becomes 0x56780000.
        machinePiece = (machinePiece << 16);

        // add a 2 byte process piece
        int processPiece;
        try {
            processPiece = (new Random()).nextInt();
            try {
                processPiece = Runtime.getRuntime().hashCode();
            } catch (Throwable ignore) {
                // if Runtime.getRuntime() fails, just use the random
            }
            ClassLoader loader = ObjectId.class.getClassLoader();
            int loaderId = loader != null ? System.identityHashCode(loader) : 0;
            StringBuilder sb = new StringBuilder();
            sb.append(Integer.toHexString(processPiece));
            sb.append(Integer.toHexString(loaderId));
            // Joins the runtime hash and the class loader's identity hash (0 without a loader) as
            // hex text, then hashes that text.
            processPiece = sb.toString().hashCode();
        } catch (Exception t) {
            throw new RuntimeException(t);
        }
        // Keeps the low 16 bits: with machinePiece 0x56780000 and a masked processPiece of 0xABCD,
        // machineId becomes 0x5678ABCD.
        processPiece &= 0x0000FFFF;

        // machine + process = 4 byte machine id component
        machineId = machinePiece | processPiece;
    }

    /**
     * Computes the difference {@code i - j} of the unsigned values, saturated to the int range
     */
    int saturatedSubtract(int i, int j) {
        // Masking after widening reads each int as unsigned, so -1 counts as 4294967295 rather
        // than -1.
        long l = ((long) i) & 0xFFFFFFFFL;
        long m = ((long) j) & 0xFFFFFFFFL;
        long diff = l - m;
        // The unsigned difference spans about plus or minus 2^32, so it is clamped: i = -1 and j =
        // 0 give 4294967295, which is returned as Integer.MAX_VALUE.
        if (diff < Integer.MIN_VALUE)
            return Integer.MIN_VALUE;
        if (diff > Integer.MAX_VALUE)
            return Integer.MAX_VALUE;
        return (int) diff;
    }

    public int compareTo(ObjectId id) {
        // A null argument makes this id compare as smaller, so non-null ids sort before null.
        if (id == null)
            return -1;

        int x = saturatedSubtract(_time, id._time);
        if (x != 0)
            return x;

        x = saturatedSubtract(_machine, id._machine);
        if (x != 0)
            return x;
        return saturatedSubtract(_inc, id._inc);
    }

    public boolean equals(Object o) {
        if (this == o)
            return true;

        // from also converts a valid hex String, so an ObjectId equals its own 24-digit string
        // form; other types give false.
        ObjectId id = from(o);
        if (id == null) {
            return false;
        }

        return _time == id._time
                && _machine == id._machine
                && _inc == id._inc;
    }

    /**
     * Converts this instance into a byte array.
     *
     * @return the byte array
     */
    public byte[] toBytes() {
        final byte b[] = new byte[12];
        final ByteBuffer bb = ByteBuffer.wrap(b);
        // by default BB is big endian like we need
        bb.putInt(_time);
        bb.putInt(_machine);
        bb.putInt(_inc);

        return b;
    }

    /**
     * Combines the three parts with fixed multipliers, and int overflow simply wraps; equal ids
     * always get equal hashes because equals compares the same fields.
     */
    public int hashCode() {
        int x = _time;
        x += (_machine * 111);
        x += (_inc * 17);
        return x;
    }

    /**
     * Converts this object to a lowercase hex string representation
     *
     * @return the hex string
     * @see #ObjectId(String)
     */
    @Deprecated
    public String toHexString() {
        final StringBuilder buf = new StringBuilder(24);

        for (final byte b : toBytes()) {
            // Masking with 0xff turns negative bytes into 0..255, so a byte of -1 prints as ff
            // instead of a sign-extended value.
            buf.append(String.format("%02x", b & 0xff));
        }

        return buf.toString();
    }

    public String toString() {
        return toHexString();
    }

}
