/*
 * Unchecked exception for a validation key name that cannot be resolved; its message is
 * messages[1], then the name, then messages[0].
 */
package com.ixtero.servlet.security;

public class ValidationKeyNotFoundException extends RuntimeException {

    private static final String[] messages = {
        decode(""),
        decode("")
    };

    /**
     * Restores a string literal stored in XOR-encoded form.
     */
    private static String decode(final String encoded) {
        // Uses the same index-modulo-5 XOR scheme as the other classes, with its own five keys.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 10;
                    break;
                case 1:
                    key = 32;
                    break;
                case 2:
                    key = 64;
                    break;
                case 3:
                    key = 11;
                    break;
                default:
                    key = 41;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Package-private, so only this package creates it; a null name is appended as the text null.
     */
    ValidationKeyNotFoundException(final String keyName) {
        super(messages[1] + keyName + messages[0]);
    }

}
