/*
 * Supplies the login step of AbstractLoginServlet. It stores the given ConcertoEnvironment in the
 * request's session through BaseClientState, and getSession() creates that session if the request
 * has none.
 */
package com.ixtero.example;

import com.ixtero.servlet.login.AbstractLoginServlet;
import com.ixtero.servlet.state.BaseClientState;
import com.ixtero.servlet.state.ConcertoEnvironment;

import javax.servlet.http.HttpServletRequest;

/**
 * ExampleLoginServlet logs the user of a signed request in by associating its
 * environment with the session.
 */
public class ExampleLoginServlet extends AbstractLoginServlet {

    private static final long serialVersionUID = 1L;

    protected void login(final ConcertoEnvironment environment, final HttpServletRequest request) {
        new BaseClientState(request.getSession()).login(environment);
    }
}
