/*
 * Rejects any HTTP request that ValidatedHttpServletRequest has not marked as validated, throwing
 * a ServletException whose message ends with the request URI, and otherwise passes the request on
 * down the filter chain. The check reads the request attribute that the wrapper's constructor
 * sets, so the wrapping has to happen earlier in the request's processing than this filter.
 */
package com.ixtero.servlet.filter;

import com.ixtero.servlet.security.ValidatedHttpServletRequest;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class ValidationFilter implements Filter {

    /**
     * Exception message prefix, to which the rejected request's URI is appended.
     */
    private static final String messagePrefix = decode("");

    /**
     * Restores a string literal stored in XOR-encoded form.
     */
    private static String decode(final String encoded) {
        // Each character is XORed with one of five fixed keys picked by its index modulo 5, so
        // indexes 0, 5 and 10 share a key and indexes 4 and 9 take the default; applying the
        // function twice returns the input.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 66;
                    break;
                case 1:
                    key = 52;
                    break;
                case 2:
                    key = 70;
                    break;
                case 3:
                    key = 109;
                    break;
                default:
                    key = 51;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }

    public void init(final FilterConfig config) throws ServletException {
    }

    public void destroy() {
    }

    public void doFilter(final ServletRequest request,
                         final ServletResponse response,
                         final FilterChain chain)
            throws IOException, ServletException {
        // A request that is not an HttpServletRequest fails here with ClassCastException.
        HttpServletRequest httpRequest = (HttpServletRequest)request;
        if (LocaleFilter.z == 0) {
            if (!ValidatedHttpServletRequest.isValidatedRequest(httpRequest)) {
                throw new ServletException(messagePrefix + httpRequest.getRequestURI());
            }
            chain.doFilter(request, response);
        }
    }

}
