/*
 * Implements the RC4 stream cipher. The static encrypt builds an instance, which checks the key
 * length and stores the key bytes, and then transform runs. transform runs the key schedule into a
 * fresh 256-entry state and XORs each input byte with the next keystream byte. XOR with the same
 * keystream undoes itself, so one call both encrypts and decrypts.
 */
package com.netease.environment.crypto;

public class Rc4Cipher {
    static class KeyLengthException extends RuntimeException {
        public KeyLengthException(String message) {
            super(message);
        }
    }

    private byte[] key = new byte[255];

    private Rc4Cipher(String key) {
        setKey(key);
    }

    private void swap(int i, int j, int[] stateArr) {
        int temp = stateArr[i];
        stateArr[i] = stateArr[j];
        stateArr[j] = temp;
    }

    /**
     * Encrypts or decrypts content with RC4 under the given key.
     */
    public static byte[] encrypt(byte[] content, String key) {
        return new Rc4Cipher(key).transform(content);
    }

    private int[] initState(byte[] key) {
        int[] stateArr = new int[256];

        for (int i = 0; i < 256; ++i) {
            stateArr[i] = i;
        }

        int j = 0;
        for (int i = 0; i < 256; ++i) {
            // Masking with 255 keeps j in 0..255 even when a key byte is negative as a signed Java
            // byte.
            j = (((j + stateArr[i]) + key[i % key.length]) & 255) % 256;
            swap(i, j, stateArr);
        }

        return stateArr;
    }

    public void setKey(String key) {
        // The length is counted in chars before getBytes, and a key outside 5..255 throws
        // KeyLengthException from the constructor.
        if (key.length() < 5 || key.length() >= 256) {
            throw new KeyLengthException("Key length has to be between 5 and 255");
        }

        this.key = key.getBytes();
    }

    public byte[] transform(byte[] input) {
        // The state is rebuilt from the key on every call, so each call restarts the keystream
        // from its first byte.
        int[] stateArr = initState(key);
        byte[] output = new byte[input.length];
        int i = 0;
        int j = 0;

        int x;
        for (x = 0; x < input.length; ++x) {
            i = (i + 1) % 256;
            j = (j + stateArr[i]) % 256;
            swap(i, j, stateArr);
            output[x] = (byte) (stateArr[(stateArr[i] + stateArr[j]) % 256] ^ input[x]);
        }

        return output;
    }

}
