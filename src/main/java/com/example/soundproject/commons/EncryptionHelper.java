/*
 * Decrypts a device code in one static call: it rejects empty input, Base64-decodes the text,
 * decrypts it with AES under a fixed key and returns the UTF-8 result. A new Cipher is created per
 * call, so calls share no cipher state.
 */
package com.example.soundproject.commons;

import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

//设备码解密：Base64文本，AES/ECB/PKCS5Padding，UTF-8明文
public class EncryptionHelper {
    private static final String KEY = "Qx7mK2vR9tLw4ZpB";//16字节密钥

    //空串、非Base64或不是本密钥的密文时抛出异常
    public static String decrypt(String text) throws Exception {
        if (TextUtils.isEmpty(text)) {
            throw new IllegalArgumentException("密文为空");
        }
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // The key string must encode to exactly 16 UTF-8 bytes to form an AES-128 key.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"));
        // Base64 decoding comes first, so malformed text fails before any decryption, and a wrong
        // key usually fails at the padding check in doFinal.
        return new String(cipher.doFinal(Base64.decode(text, Base64.DEFAULT)), StandardCharsets.UTF_8);
    }
}
