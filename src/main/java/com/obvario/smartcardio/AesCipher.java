package com.obvario.smartcardio;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 in CBC mode with a zero IV and no padding. The two sides of a link each apply the
 * inverse of what the other applies.
 */
final class AesCipher {
    private AesCipher() {
    }

    /** Enciphers data zero-padded to a multiple of 16 bytes. */
    static byte[] encrypt(byte[] key, byte[] data) throws GeneralSecurityException {
        byte[] padded = Arrays.copyOf(data, (data.length + 15) / 16 * 16);
        return cipher(Cipher.ENCRYPT_MODE, key).doFinal(padded);
    }

    static int encrypt(byte[] key, byte[] input, int inputOffset, int inputLength, byte[] output,
            int outputOffset) throws GeneralSecurityException {
        return cipher(Cipher.ENCRYPT_MODE, key).doFinal(input, inputOffset, inputLength, output,
                outputOffset);
    }

    static int decrypt(byte[] key, byte[] input, int inputOffset, int inputLength, byte[] output,
            int outputOffset) throws GeneralSecurityException {
        return cipher(Cipher.DECRYPT_MODE, key).doFinal(input, inputOffset, inputLength, output,
                outputOffset);
    }

    private static Cipher cipher(int mode, byte[] key) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        return cipher;
    }
}
