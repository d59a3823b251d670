/*
 * Byte helpers for blocks: joining arrays, 8-byte big-endian longs, SHA-256, 32-byte padding of
 * numbers with unsigned comparison, and decoding a raw block by fixed offsets.
 */
package com.mycompany.blockchainnode;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public class Functions {

    public static byte[] concat(byte[] a, byte[] b) {
        byte[] Result = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, Result, a.length, b.length);
        return Result;
    }

    public static byte[] longToByteArray(long value) {
        return ByteBuffer.allocate(8).putLong(value).array();
    }

    public static byte[] getHash(byte[] Data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(Data);
        } catch (NoSuchAlgorithmException ex) {
            // The checked exception is rethrown unchecked so callers need no try block.
            throw new IllegalStateException(ex);
        }
    }

    // A big-endian number (BigInteger.toByteArray) as exactly 32 bytes, padded on the left
    public static byte[] stretchTo32bits(byte[] Number) {
        byte[] Result = new byte[32];
        int Length = Math.min(Number.length, 32);
        // Keeps the last 32 bytes right-aligned: a 33-byte input with a leading sign byte loses
        // that byte, and a 3-byte one lands in bytes 29 to 31.
        System.arraycopy(Number, Number.length - Length, Result, 32 - Length, Length);
        return Result;
    }

    // Unsigned big-endian comparison of two numbers of the same length
    public static int compare(byte[] a, byte[] b) {
        return Arrays.compareUnsigned(a, b);
    }

    // Raw block: hash (32), nonce (4), previous hash (32), timestamp (8), data (10), padding
    public static Block RawBlocktoObject(byte[] Raw) {
        // The constructor takes fields in a different order from the layout; the timestamp is read
        // big-endian from bytes 68 to 75.
        return new Block(Arrays.copyOfRange(Raw, 36, 68), Arrays.copyOfRange(Raw, 0, 32),
                ByteBuffer.wrap(Raw, 68, 8).getLong(), Arrays.copyOfRange(Raw, 76, 86), Arrays.copyOfRange(Raw, 32, 36));
    }
}
