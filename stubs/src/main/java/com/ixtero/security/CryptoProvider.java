// Stand-in for the maker's security library, which can't be had: only the members this project calls.
package com.ixtero.security;

import java.nio.charset.StandardCharsets;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class CryptoProvider {

    private static final CryptoProvider INSTANCE = new CryptoProvider();

    private CryptoProvider() {
    }

    public static CryptoProvider getInstance() {
        return INSTANCE;
    }

    /**
     * @param key the key text.
     * @return an HmacSHA256 key over the UTF-8 bytes of the key text.
     */
    public SecretKey generateKey(final String key) {
        return new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256");
    }
}
