package com.ixtero.servlet.login;

import com.ixtero.servlet.security.ValidatedHttpServletRequest;
import com.ixtero.servlet.state.BaseClientState;
import com.ixtero.servlet.state.ConcertoEnvironment;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * AbstractLoginServlet is an abstract implementation of HttpServlet that
 * floats up query parameters and, if they are signed correctly, calls
 * the login method.
 *
 */
public abstract class AbstractLoginServlet extends HttpServlet {

    private static final String errorMessage = decode("");
    private static final Logger LOGGER = Logger.getLogger(AbstractLoginServlet.class);

    /**
     * Restores a string literal stored in XOR-encoded form.
     */
    private static String decode(final String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 61;
                    break;
                case 1:
                    key = 33;
                    break;
                case 2:
                    key = 16;
                    break;
                case 3:
                    key = 100;
                    break;
                default:
                    key = 77;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    protected final void doGet(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
        doPost(request, response);
    }

    protected final void doPost(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
        int logoutCount = LogoutServlet.logoutCount;
        try {
            ValidatedHttpServletRequest validationRequest = new ValidatedHttpServletRequest(request, request.getContextPath() + ("").intern());
            ConcertoEnvironment environment = new ConcertoEnvironment(validationRequest);

            HttpSession currentSession = request.getSession(false);
            if (logoutCount == 0) {
sessionCheck:   do {
                    if (currentSession != null) {
                        BaseClientState baseClientState = new BaseClientState(currentSession);
                        boolean keepSession = baseClientState.isLoggedIn();
                        if (logoutCount == 0) {
                            if (!keepSession) {
                                currentSession.invalidate();
                                break sessionCheck;
                            }
                            keepSession = environment.getUsername().equals(baseClientState.getConcertoEnvironment().getUsername());
                        }
                        if (!keepSession) {
                            currentSession.invalidate();
                        }
                    }
                } while (false);
                login(environment, validationRequest);
            }
        } catch (RuntimeException e) {
            LOGGER.error(errorMessage, e);
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
        } catch (ServletException e) {
            LOGGER.error(errorMessage, e);
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
        }
        if (logoutCount != 0) {
            BaseClientState.z = !BaseClientState.z;
        }
    }

    /**
     * Method that, upon successful validation of query parameters, allows the
     * servlet to perform the login.
     *
     * @param environment the successfully parsed ConcertoEnvironment; if this method
     * gets called, it means the environment passed all security checks and is parsed
     * correctly.
     * @param request a ValidatedHttpServletRequest, available if needed by this
     * method.
     * @throws ServletException if anything prevents the login to continue.
     */
    protected abstract void login(ConcertoEnvironment environment, HttpServletRequest request) throws ServletException;
}
