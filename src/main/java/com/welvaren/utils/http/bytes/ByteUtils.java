/*
 * Static byte helpers: range checking, byte-order swapping, unchecked rethrowing and range
 * comparison of byte arrays.
 */
package com.welvaren.utils.http.bytes;

import java.nio.charset.Charset;

final class ByteUtils {
    public static final Charset UTF_8 = Charset.forName("UTF-8");

    public static void checkOffsetAndCount(long arrayLength, long offset, long count) {
        // ORing makes the result negative if either value is; length 10, offset 4, count 7 throws
        // since 10 - 4 < 7.
        if ((offset | count) < 0 || offset > arrayLength || arrayLength - offset < count) {
            throw new ArrayIndexOutOfBoundsException(String.format("size=%s offset=%s byteCount=%s",
                    arrayLength, offset, count));
        }
    }

    public static short reverseBytesShort(short s) {
        // The 0xffff mask stops sign extension; 0x1234 becomes 0x3412.
        int i = s & 0xffff;
        int reversed = (i & 0xff00) >>> 8
                | (i & 0x00ff) << 8;
        return (short) reversed;
    }

    public static int reverseBytesInt(int i) {
        return (i & 0xff000000) >>> 24
                | (i & 0x00ff0000) >>> 8
                | (i & 0x0000ff00) << 8
                | (i & 0x000000ff) << 24;
    }

    public static void sneakyRethrow(Throwable t) {
        // T inferred as Error lets checked exceptions escape undeclared; the erased cast throws t
        // unchanged.
        ByteUtils.<Error>sneakyThrow2(t);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void sneakyThrow2(Throwable t) throws T {
        throw (T) t;
    }

    public static boolean rangeEquals(byte[] segmentBytes, int segmentPos,
                               byte[] bytes, int bytesOffset, int byteCount) {
        // Indices are not checked here; a byteCount of 0 yields true.
        for (int i = 0; i < byteCount; i++) {
            if (segmentBytes[i + segmentPos] != bytes[i + bytesOffset]) return false;
        }
        return true;
    }
}
