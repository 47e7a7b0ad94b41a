package com.telteren.meetingowl.util.security;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;

public class Crypto {

    /** The SHA-1 digest of the text's UTF-8 bytes, as lowercase hex. */
    public static String SHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** The key's X.509 encoding as a PEM block. */
    public static String generatePemPublicKey(PublicKey publicKey) {
        return "-----BEGIN PUBLIC KEY-----\n"
                + Base64.encodeToString(publicKey.getEncoded(), Base64.DEFAULT)
                + "-----END PUBLIC KEY-----\n";
    }
}
