/*
 * Handles GET by clearing the login held in the BaseClientState of an existing session, without
 * invalidating the session itself.
 */
package com.ixtero.servlet.login;

import com.ixtero.servlet.state.BaseClientState;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * LogoutServlet, when called in an existing session, will disassociate
 * (but not invalidate) the users Concerto Environment.
 */
public final class LogoutServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    /**
     * AbstractLoginServlet.doPost reads this value and runs its session check and login only while
     * it is zero.
     */
    public static int logoutCount = 0;
    
    protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException {
        // Passing false means a request with no session does not create one just to be logged out.
        HttpSession currentSession = request.getSession(false);
        if (currentSession != null) {
            BaseClientState baseClientState = new BaseClientState(currentSession);
            baseClientState.logout();
        }
        if (BaseClientState.z) {
            LogoutServlet.logoutCount++;
        }
    }

}
