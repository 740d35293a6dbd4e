package com.pg.android;

import android.util.Base64;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Transport encoding of the server protocol while Globals.m_bAES is on: AES/CBC with a random IV
 * in front of the cipher text, as URL-safe Base64 so that it fits into a query.
 */
public class AesTransport {

    private static final SecretKeySpec KEY = new SecretKeySpec("mbl-transport-k1".getBytes(), "AES");

    public static String encode(String s) throws Exception {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, KEY, new IvParameterSpec(iv));
        byte[] data = cipher.doFinal(s.getBytes("UTF-8"));
        byte[] out = new byte[iv.length + data.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(data, 0, out, iv.length, data.length);
        return Base64.encodeToString(out, Base64.URL_SAFE | Base64.NO_WRAP);
    }

    public static String decode(String s) throws Exception {
        byte[] in = Base64.decode(s, Base64.URL_SAFE);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, KEY, new IvParameterSpec(in, 0, 16));
        return new String(cipher.doFinal(in, 16, in.length - 16), "UTF-8");
    }
}
