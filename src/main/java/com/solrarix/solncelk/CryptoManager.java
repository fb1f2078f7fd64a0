package com.solrarix.solncelk;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.io.IOException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Encrypts the password saved for fingerprint login with a key kept in the Android key store, and
 * gives the cipher that a fingerprint scan unlocks to decrypt it. A saved secret is the IV and the
 * encrypted text, each in Base64, joined by ':'.
 */
final class CryptoManager {

    private static final String KEY_STORE = "AndroidKeyStore";
    private static final String KEY_ALIAS = "solnce_fingerprint";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static CryptoManager instance;
    private String secret = "";

    static synchronized CryptoManager getInstance() {
        if (instance == null) {
            instance = new CryptoManager();
        }
        return instance;
    }

    /** Returns the secret to save, or null when the key store can't encrypt. */
    String encrypt(String plain) {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, getKey());
            byte[] data = cipher.doFinal(plain.getBytes("UTF-8"));
            return Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP) + ":" + Base64.encodeToString(data, Base64.NO_WRAP);
        } catch (GeneralSecurityException | IOException e) {
            Log.e("CryptoManager", "encrypt", e);
            return null;
        }
    }

    /** The saved secret that the next scan decrypts. */
    void setSecret(String secret) {
        this.secret = secret;
    }

    /** A cipher ready to decrypt the saved secret, or null when there is none. */
    Cipher getCipher() {
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            byte[] iv = Base64.decode(secret.split(":")[0], Base64.NO_WRAP);
            cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(128, iv));
            return cipher;
        } catch (GeneralSecurityException | IOException | RuntimeException e) {
            Log.e("CryptoManager", "cipher", e);
            return null;
        }
    }

    /** Decrypts the saved secret with the cipher the scan unlocked; null when that fails. */
    String decrypt(Cipher cipher) {
        try {
            return new String(cipher.doFinal(Base64.decode(secret.split(":")[1], Base64.NO_WRAP)), "UTF-8");
        } catch (GeneralSecurityException | IOException | RuntimeException e) {
            Log.e("CryptoManager", "decrypt", e);
            return null;
        }
    }

    private SecretKey getKey() throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance(KEY_STORE);
        keyStore.load(null);
        if (keyStore.containsAlias(KEY_ALIAS)) {
            return (SecretKey) keyStore.getKey(KEY_ALIAS, null);
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEY_STORE);
        generator.init(new KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return generator.generateKey();
    }
}
