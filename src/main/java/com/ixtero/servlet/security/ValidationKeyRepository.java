package com.ixtero.servlet.security;

import java.util.Set;

public interface ValidationKeyRepository {

    /**
     * Returns the names of all keys present in this repository.
     *
     * @return all available key names in the repository.
     */
    public Set getKeyNames();

    /**
     * Returns the key corresponding to the passed name.
     *
     * @param keyName the name of the key searched.
     * @return the key paired with the passed name.
     * @throws ValidationKeyNotFoundException if the given key isn't found.
     */
    public String getKey(final String keyName) throws ValidationKeyNotFoundException;
}
