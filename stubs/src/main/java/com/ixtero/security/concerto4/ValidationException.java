// Stand-in for the maker's security library, which can't be had: only the members this project calls.
package com.ixtero.security.concerto4;

public class ValidationException extends Exception {

    private static final long serialVersionUID = 1L;

    public ValidationException(final String message) {
        super(message);
    }
}
