package com.mellevio.license;

/**
 * The licence cipher. Every licence string this library reads is ciphertext under the maker's key,
 * which is not part of this source, so decrypt refuses every string and every licence check fails.
 */
public class EncryptionUtil {

    public static String decrypt(String str) throws Exception {
        throw new Exception("The licence key is not part of this source: the licence string cannot be decrypted");
    }
}
