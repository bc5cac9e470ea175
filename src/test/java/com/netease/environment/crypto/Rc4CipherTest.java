/*
 * Checks that Rc4Cipher.encrypt produces a fixed expected output, that running it twice with the
 * same key restores the input, and that keys shorter than five or longer than 255 characters are
 * refused.
 */
package com.netease.environment.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class Rc4CipherTest {
    @Test
    public void encryptsTheKnownVectorAndBack() {
        byte[] plain = "Attack at dawn".getBytes();
        byte[] cipher = Rc4Cipher.encrypt(plain, "Secret");
        assertArrayEquals(new byte[]{0x45, (byte) 0xA0, 0x1F, 0x64, 0x5F, (byte) 0xC3, 0x5B, 0x38, 0x35, 0x52,
                0x54, 0x4B, (byte) 0x9B, (byte) 0xF5}, cipher);
        // RC4 is a symmetric stream cipher, so encrypting the ciphertext again with the same key
        // gives back the plaintext.
        assertArrayEquals(plain, Rc4Cipher.encrypt(cipher, "Secret"));
    }

    @Test
    public void refusesKeysOutsideFiveTo255() {
        assertThrows(RuntimeException.class, () -> Rc4Cipher.encrypt(new byte[1], "1234"));
        assertThrows(RuntimeException.class, () -> Rc4Cipher.encrypt(new byte[1], "k".repeat(256)));
        Rc4Cipher.encrypt(new byte[1], "k".repeat(255));
    }
}
