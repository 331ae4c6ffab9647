/*
 * Keeps the username of a logged-in user. The name is read once from the username parameter of a
 * ValidatedHttpServletRequest and does not change afterwards. Being Serializable with a fixed
 * serialVersionUID lets it sit in a session that the container persists or replicates.
 */
package com.ixtero.servlet.state;

import com.ixtero.servlet.security.ValidatedHttpServletRequest;

import java.io.Serializable;

/**
 * ConcertoEnvironment holds what a validated login request tells of its user.
 * It lives in the session.
 */
public class ConcertoEnvironment implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String username;

    /**
     * Parses the environment from a validated request.
     *
     * @param request the validated request.
     * @throws IllegalArgumentException if the request has no username.
     */
    public ConcertoEnvironment(final ValidatedHttpServletRequest request) {
        String username = request.getParameter("username");
        // Only an absent parameter is rejected; an empty username passes.
        if (username == null) {
            throw new IllegalArgumentException("no username");
        }
        this.username = username;
    }

    public String getUsername() {
        return username;
    }
}
