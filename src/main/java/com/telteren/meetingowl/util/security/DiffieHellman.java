/*
 * Creates P-256 key pairs, then combines our private key with a peer's PEM public key into a raw
 * ECDH shared secret. generateKeys wraps the checked provider exception in IllegalStateException,
 * while deriveSecret passes GeneralSecurityException on to its caller. The secret is returned
 * unhashed.
 */
package com.telteren.meetingowl.util.security;

import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.KeyAgreement;

/**
 * Elliptic-curve Diffie-Hellman on P-256: each side sends its public key as PEM and both derive
 * the same secret.
 */
public class DiffieHellman {

    public KeyPair generateKeys() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            return generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public byte[] deriveSecret(PrivateKey privateKey, String pemPublicKey) throws GeneralSecurityException {
        // Removing the BEGIN and END lines and all whitespace leaves the bare Base64 of the X.509
        // key encoding. This is the reverse of the PEM that Crypto.generatePemPublicKey builds.
        String base64 = pemPublicKey.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
        PublicKey publicKey = KeyFactory.getInstance("EC")
                .generatePublic(new X509EncodedKeySpec(Base64.decode(base64, Base64.DEFAULT)));
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(privateKey);
        agreement.doPhase(publicKey, true);
        return agreement.generateSecret();
    }
}
