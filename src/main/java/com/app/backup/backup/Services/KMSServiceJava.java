package com.app.backup.backup.Services;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Turns text into the plaintext bytes that KMSService hands to KMS.
 */
public class KMSServiceJava {
    public ByteBuffer encrypt(String text) {
        return ByteBuffer.wrap(text.getBytes(StandardCharsets.UTF_8));
    }
}
