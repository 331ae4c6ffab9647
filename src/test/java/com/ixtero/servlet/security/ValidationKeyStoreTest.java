/*
 * Tests the singleton ValidationKeyStore. Keys come from the validationKeys.properties on the test
 * classpath as HmacSHA256 SecretKeySpecs of the key text's UTF-8 bytes. An unknown or null name
 * throws ValidationKeyNotFoundException. setValidationKeyRepository changes the source of keys
 * both for the existing instance and for one made afterwards. The last test reaches the private
 * static fields repository and instance by reflection and puts the repository back in finally, so
 * later tests read the properties again.
 */
package com.ixtero.servlet.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class ValidationKeyStoreTest {

    /**
     * SecretKeySpec equality compares the algorithm and the key bytes, so assertEquals can check a
     * stored key against one built here.
     */
    private static SecretKeySpec key(final String text) {
        return new SecretKeySpec(text.getBytes(StandardCharsets.UTF_8), "HmacSHA256");
    }

    @Test
    public void keysComeFromValidationKeysProperties() {
        ValidationKeyStore store = ValidationKeyStore.getInstance();
        assertEquals(key("test-key"), store.getValidationKey("/app"));
        assertEquals(key("other-key"), store.getValidationKey("my context"));
        // Set equality ignores order, so this checks that exactly these two names are present.
        assertEquals(new HashSet<String>(Arrays.asList("/app", "my context")), store.getValidationKeyNames());
    }

    @Test
    public void missingNameThrows() {
        for (String name : new String[] {"/nokey", null}) {
            try {
                ValidationKeyStore.getInstance().getValidationKey(name);
                // This is reached only if no exception was thrown. The message is the name, which
                // prints as "null" for the null case.
                fail(name);
            } catch (ValidationKeyNotFoundException expected) {
                // the name has no key
            }
        }
    }

    @Test
    public void anotherRepositoryCanBePluggedIn() throws Exception {
        ValidationKeyStore store = ValidationKeyStore.getInstance();
        Field field = ValidationKeyStore.class.getDeclaredField("repository");
        field.setAccessible(true);
        ValidationKeyRepository original = (ValidationKeyRepository) field.get(null);
        ValidationKeyStore.setValidationKeyRepository(new ValidationKeyRepository() {
            public Set getKeyNames() {
                return Collections.singleton("custom");
            }

            public String getKey(final String keyName) {
                // Derives each key's text from its name, so "custom" gives "custom-key".
                return keyName + "-key";
            }
        });
        try {
            // This store was fetched before the swap, yet it already reads the new repository, so
            // the repository is looked up on each call.
            assertEquals(key("custom-key"), store.getValidationKey("custom"));
            assertEquals(Collections.singleton("custom"), store.getValidationKeyNames());
            Field instance = ValidationKeyStore.class.getDeclaredField("instance");
            instance.setAccessible(true);
            // Clearing the singleton forces getInstance to build a new store. That store still
            // uses the plugged-in repository, showing that making an instance does not reset the
            // repository.
            instance.set(null, null);
            assertEquals(key("custom-key"), ValidationKeyStore.getInstance().getValidationKey("custom"));
        } finally {
            ValidationKeyStore.setValidationKeyRepository(original);
        }
    }
}
