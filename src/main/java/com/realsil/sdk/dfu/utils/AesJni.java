package com.realsil.sdk.dfu.utils;

import com.realsil.sdk.core.logger.ZLogger;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES in ECB mode without padding, block by block, over javax.crypto.
 */
public class AesJni {

    private Cipher mCipher;

    /**
     * @param keyType 1 for AES-128, 2 for AES-192, 3 for AES-256: the key's first 16, 24 or 32
     *                bytes are used
     * @return false when the key is too short or the cipher cannot be set up
     */
    public boolean aesInit(int keyType, byte[] key) {
        int keyLength = 8 + 8 * keyType;
        if (key == null || key.length < keyLength) {
            ZLogger.w("aes key too short for type " + keyType);
            return false;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(key, keyLength), "AES"));
            mCipher = cipher;
            return true;
        } catch (GeneralSecurityException e) {
            ZLogger.e("aes init failed: " + e.toString());
            return false;
        }
    }

    /**
     * Encrypts len bytes (whole 16-byte blocks) of data from offset; null on failure.
     */
    public byte[] aesEncrypt(byte[] data, int offset, int len) {
        try {
            return mCipher.doFinal(data, offset, len);
        } catch (GeneralSecurityException e) {
            ZLogger.e("aes encrypt failed: " + e.toString());
            return null;
        }
    }
}
