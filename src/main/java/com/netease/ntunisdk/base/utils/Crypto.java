/*
 * RSA-encrypts data of any length with a public key, splitting it into blocks that PKCS#1 padding
 * can take and joining the encrypted blocks into one Base64 string.
 */
package com.netease.ntunisdk.base.utils;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class Crypto {
    /**
     * Encrypts data with the RSA public key given as Base64 text (X.509, PEM armour allowed),
     * block by block with PKCS#1 padding, and returns the result as Base64 text.
     */
    public static String rsaEncrypt(byte[] data, String key) throws Exception {
        // Removes PEM header and footer lines and all whitespace, leaving the bare Base64 of the
        // X.509 key.
        String base64 = key.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        RSAPublicKey publicKey = (RSAPublicKey) KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.decode(base64, Base64.DEFAULT)));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        // The largest plaintext per block is the modulus size in bytes minus 11 bytes of PKCS#1
        // v1.5 padding; a 2048-bit key gives 256 - 11 = 245.
        int block = (publicKey.getModulus().bitLength() + 7) / 8 - 11;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Each block is encrypted on its own and yields a full modulus-length output. With a
        // 2048-bit key, 500 bytes become blocks of 245, 245 and 10 and give 768 encrypted bytes.
        for (int offset = 0; offset < data.length; offset += block) {
            out.write(cipher.doFinal(data, offset, Math.min(block, data.length - offset)));
        }
        // NO_WRAP keeps the Base64 text on a single line.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }
}
