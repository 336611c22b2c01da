package com.valberia.cms50s.code.tools;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * Makes the 8-byte code that the verify request carries.
 */
public class ByteCodec {

    private ByteCodec() {
    }

    /**
     * The first 8 bytes of the data's MD5 digest.
     */
    public static byte[] encode(byte[] data) {
        try {
            return Arrays.copyOf(MessageDigest.getInstance("MD5").digest(data), 8);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
