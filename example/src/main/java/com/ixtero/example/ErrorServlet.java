/*
 * Serves as the example webapp's error page. It reads the exception that the container stored
 * under the error-exception request attribute and writes ExceptionHelper's plain-text report of
 * that exception, the request and the response. The annotated static method supplies the line
 * written for a ConcertoEnvironment in that report.
 */
package com.ixtero.example;

import com.ixtero.servlet.state.ConcertoEnvironment;
import com.ixtero.servlet.utility.ExceptionHelper;
import com.ixtero.servlet.utility.ExceptionHelperFormatter;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * ErrorServlet is the error page: it writes the exception report.
 */
public class ErrorServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    protected void service(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
        Throwable exception = (Throwable) request.getAttribute(RequestDispatcher.ERROR_EXCEPTION);
        // The content type is set before getWriter is called because the servlet API fixes the
        // writer's character encoding at that first call.
        response.setContentType("text/plain");
        response.getWriter().print(ExceptionHelper.toString(exception, request, response));
    }

    /**
     * Writes who is logged in, for the report's session part.
     */
    @ExceptionHelperFormatter(ConcertoEnvironment.class)
    public static void formatEnvironment(final PrintWriter out, final String prefix, final ConcertoEnvironment environment) {
        out.println("username " + environment.getUsername());
    }
}
