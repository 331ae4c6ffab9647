/*
 * Wraps any Throwable as a ServletException, passing it as the root cause so that getRootCause
 * returns it.
 */
package com.ixtero.servlet;

import javax.servlet.ServletException;

/**
 * NestedServletException is a ServletException whose root cause is the
 * exception it wraps.
 */
public class NestedServletException extends ServletException {

    private static final long serialVersionUID = 1L;

    public NestedServletException(final Throwable rootCause) {
        super(rootCause);
    }
}
