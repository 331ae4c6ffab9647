/*
 * Wraps an HttpSession to read, store and remove the logged-in user's ConcertoEnvironment under a
 * single attribute. The wrapper holds nothing but the session, so any number of instances over the
 * same session see the same login. isLoggedIn is simply whether getConcertoEnvironment finds a
 * value.
 */
package com.ixtero.servlet.state;

import javax.servlet.http.HttpSession;

/**
 * BaseClientState is the state of a client kept in its session: the
 * ConcertoEnvironment of the user logged in.
 */
public class BaseClientState {

    /**
     * The attribute name is the class's fully qualified name,
     * com.ixtero.servlet.state.ConcertoEnvironment.
     */
    private static final String ATTRIBUTE_ENVIRONMENT = ConcertoEnvironment.class.getName();

    public static boolean z = false;

    private final HttpSession session;

    public BaseClientState(final HttpSession session) {
        this.session = session;
    }

    public ConcertoEnvironment getConcertoEnvironment() {
        // A value of another type stored under the same name would make this cast throw
        // ClassCastException.
        return (ConcertoEnvironment) session.getAttribute(ATTRIBUTE_ENVIRONMENT);
    }

    public boolean isLoggedIn() {
        return getConcertoEnvironment() != null;
    }

    /**
     * Associates the environment with the session.
     *
     * @param environment the environment of the user logged in.
     */
    public void login(final ConcertoEnvironment environment) {
        // Passing null acts like logout, since the servlet API treats setting a null value as
        // removing the attribute.
        session.setAttribute(ATTRIBUTE_ENVIRONMENT, environment);
    }

    /**
     * Disassociates the environment from the session; the session stays valid.
     */
    public void logout() {
        session.removeAttribute(ATTRIBUTE_ENVIRONMENT);
    }
}
