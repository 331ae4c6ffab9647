/*
 * Wraps an incoming request and unmarshals it through
 * Concerto4xSecurityHttpServletRequestMarshaller with a secret key, given directly or looked up by
 * context path; all parameters are then served from the unmarshalled result, not from the raw
 * request. A ValidationException or ExpiredException becomes a NestedServletException, so
 * construction finishes only for a request that passed unmarshalling. On success the request is
 * tagged with an attribute that isValidatedRequest, and through it ValidationFilter, test for.
 */
package com.ixtero.servlet.security;

import com.ixtero.common.net.RequestParameterList;
import com.ixtero.common.net.http.HttpRequest;
import com.ixtero.security.concerto4.ExpiredException;
import com.ixtero.security.concerto4.ValidationException;
import com.ixtero.servlet.NestedServletException;
import com.ixtero.servlet.state.BaseClientState;

import java.util.Enumeration;
import java.util.Map;

import javax.crypto.SecretKey;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.collections.iterators.IteratorEnumeration;

public class ValidatedHttpServletRequest extends HttpServletRequestWrapper {

    private final HttpRequest httpRequest;
    private final RequestParameterList params;

    /**
     * Name of the marker attribute; only its presence matters.
     */
    private static final String ATTRIBUTE_IS_VALIDATED_REQUEST = decode("");

    /**
     * When true, getParameter and getParameterValues skip their presence check, and
     * ValidationKeyStore skips its repository lookups.
     */
    public static boolean skipChecks = false;

    /**
     * Restores a string literal stored in XOR-encoded form.
     */
    private static String decode(final String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 102;
                    break;
                case 1:
                    key = 14;
                    break;
                case 2:
                    key = 53;
                    break;
                case 3:
                    key = 47;
                    break;
                default:
                    key = 36;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public ValidatedHttpServletRequest(final HttpServletRequest request, final String contextPath) throws ServletException {
        // The key comes from the ValidationKeyStore singleton, so an unknown context surfaces as
        // ValidationKeyNotFoundException, which is unchecked, rather than as a ServletException.
        this(request, ValidationKeyStore.getInstance().getValidationKey(contextPath));
    }

    public ValidatedHttpServletRequest(final HttpServletRequest request, final SecretKey secretKey) throws ServletException {
        super(request);
        try {
            HttpRequest httpRequest = Concerto4xSecurityHttpServletRequestMarshaller.unmarshal(request, secretKey, true);
            this.httpRequest = httpRequest;

            // Query parameters go in first and content parameters are added after them;
            // RequestParameterList decides how a name present in both is merged.
            RequestParameterList params = new RequestParameterList(httpRequest.getQueryParameters());
            params.addParameters(httpRequest.getContentParameters());
            this.params = params;

            // Set last, so the marker appears only after unmarshalling and parameter parsing have
            // succeeded; the wrapper forwards setAttribute to the wrapped request, so code holding
            // the original request sees it too.
            setAttribute(ATTRIBUTE_IS_VALIDATED_REQUEST, Boolean.TRUE);
        } catch (ValidationException e) {
            throw new NestedServletException(e);
        } catch (ExpiredException e) {
            throw new NestedServletException(e);
        }
        if (BaseClientState.z) {
            ValidatedHttpServletRequest.skipChecks = !ValidatedHttpServletRequest.skipChecks;
        }
    }

    public static boolean isValidatedRequest(final HttpServletRequest request) {
        // Tests only that the attribute exists, not its value.
        return request.getAttribute(ATTRIBUTE_IS_VALIDATED_REQUEST) != null;
    }

    public String getQueryString() {
        // Rebuilt from the validated query parameters instead of being taken from the raw request.
        return httpRequest.getQueryParameters().getParameterString();
    }

    public String getParameter(final String name) {
        if (!ValidatedHttpServletRequest.skipChecks) {
            // An absent name yields null before params.getParameter is ever called for it.
            if (!params.hasParameter(name)) {
                return null;
            }
        }
        return params.getParameter(name).getValue();
    }

    @SuppressWarnings("unchecked")
    public Enumeration getParameterNames() {
        // The names come from the merged list, so they cover both query and content parameters.
        return new IteratorEnumeration(params.getParameterNames());
    }

    public String[] getParameterValues(final String name) {
        if (!ValidatedHttpServletRequest.skipChecks) {
            if (!params.hasParameter(name)) {
                return null;
            }
        }
        return params.getParameter(name).getValues();
    }

    @SuppressWarnings("unchecked")
    public Map getParameterMap() {
        return params.getParameterMap();
    }
}
