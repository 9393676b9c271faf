/*
 * Turns strings into Base64 text and back with AES under the KEY constant. Each call builds a
 * fresh Cipher, so an instance holds only the key spec. Both methods return null for a null
 * argument and for any failure, and they log the failure through FileLogger, so a caller cannot
 * tell the two apart.
 */
package com.brasavel.utils;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 本地保存数据用的对称加密：AES/ECB/PKCS5Padding，密文以 Base64 保存。
 */
public class AES {

    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";
    private static final byte[] KEY = "c4p5u1e-l0c4l-k3".getBytes(Charset.forName("UTF-8"));
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private final SecretKeySpec keySpec;

    public AES(Context context) {
        keySpec = new SecretKeySpec(KEY, "AES");
    }

    /**
     * 失败时返回 null。
     */
    public String encrypt(String plain) {
        if (plain == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, keySpec);
            // NO_WRAP keeps the output on one line, and decrypt must decode with the same flag.
            return Base64.encodeToString(cipher.doFinal(plain.getBytes(UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            FileLogger.e("AES encrypt", e);
            return null;
        }
    }

    /**
     * 不是本类加密的数据返回 null。
     */
    public String decrypt(String encrypted) {
        if (encrypted == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, keySpec);
            // A wrong key, bad padding or input that is not Base64 all throw and end in the catch
            // below.
            return new String(cipher.doFinal(Base64.decode(encrypted, Base64.NO_WRAP)), UTF_8);
        } catch (Exception e) {
            FileLogger.e("AES decrypt", e);
            return null;
        }
    }
}
