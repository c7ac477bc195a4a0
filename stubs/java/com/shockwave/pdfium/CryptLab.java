// Stands for the PDF viewer fork's CryptLab: AES for cached PDF files, keyed by their url.
package com.shockwave.pdfium;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128/CBC with PKCS5 padding. The SHA-256 of the url gives the key (first 16 bytes) and the
 * IV (last 16 bytes), so a file decodes only with the url it was downloaded from.
 */
public class CryptLab {
    public static byte[] encodeAES(byte[] bytes, String url) throws Exception {
        return cipher(Cipher.ENCRYPT_MODE, url).doFinal(bytes);
    }

    public static byte[] decodeAES(byte[] bytes, String url) throws Exception {
        return cipher(Cipher.DECRYPT_MODE, url).doFinal(bytes);
    }

    private static Cipher cipher(int mode, String url) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(url.getBytes("UTF-8"));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(Arrays.copyOf(hash, 16), "AES"),
                new IvParameterSpec(Arrays.copyOfRange(hash, 16, 32)));
        return cipher;
    }
}
