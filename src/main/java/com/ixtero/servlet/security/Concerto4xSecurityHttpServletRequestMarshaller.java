/*
 * Checks the HMAC signature of a request's parameters and, optionally, their expiry, then returns
 * the parameters as an HttpRequest. unmarshal first parses the query string and then any
 * URL-encoded form body through parse. Both calls share one StringBuilder of signed text and a
 * one-slot array for the signature, so the signed text is the query pairs followed by the body
 * pairs. sign recomputes the hex HMAC of that text with the key's own algorithm, and the result is
 * compared in constant time with the received value. The class keeps no state and cannot be
 * instantiated.
 */
package com.ixtero.servlet.security;

import com.ixtero.common.net.RequestParameterList;
import com.ixtero.common.net.http.HttpRequest;
import com.ixtero.security.concerto4.ExpiredException;
import com.ixtero.security.concerto4.ValidationException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.servlet.http.HttpServletRequest;

/**
 * Concerto4xSecurityHttpServletRequestMarshaller reads the signed parameters
 * of a request. The parameter "signature" is the lowercase hex HMAC, under the
 * validation key, of all the other parameters written name=value (decoded
 * values) and joined by '&amp;': the query string's first, in their order, then
 * the form parameters of the body. The parameter "expires" holds the Unix
 * time, in seconds, after which the request is expired.
 */
public final class Concerto4xSecurityHttpServletRequestMarshaller {

    private static final String SIGNATURE = "signature";
    private static final String EXPIRES = "expires";
    private static final String FORM_CONTENT_TYPE = "application/x-www-form-urlencoded";

    private Concerto4xSecurityHttpServletRequestMarshaller() {
    }

    /**
     * Checks the signature of the request and returns its parameters.
     *
     * @param request the request.
     * @param secretKey the key that the request is signed with.
     * @param checkExpiry whether "expires" must be there and not past.
     * @return the request's query and content parameters, less the signature.
     * @throws ValidationException if the signature is missing or wrong, or the
     *         expiry is missing or not a number.
     * @throws ExpiredException if the request is expired.
     */
    public static HttpRequest unmarshal(final HttpServletRequest request, final SecretKey secretKey, final boolean checkExpiry)
            throws ValidationException, ExpiredException {
        StringBuilder signedText = new StringBuilder();
        // A one-element array lets parse hand back the signature as well as its list. A later
        // "signature" pair overwrites an earlier one, so a body signature wins over a query
        // signature.
        String[] signature = new String[1];
        RequestParameterList queryParameters = parse(request.getQueryString(), signedText, signature);
        // The body is parsed second, so its pairs follow the query's in the signed text. Non-form
        // bodies give null and add nothing. Reading the body consumes the input stream, so the
        // container can no longer parse those form parameters itself.
        RequestParameterList contentParameters = parse(readForm(request), signedText, signature);

        // The null check must come first, or getBytes would throw. MessageDigest.isEqual takes the
        // same time wherever the bytes first differ. The comparison is case-sensitive, so an
        // uppercase hex signature is rejected.
        if (signature[0] == null || !MessageDigest.isEqual(sign(signedText.toString(), secretKey).getBytes(StandardCharsets.UTF_8),
                signature[0].getBytes(StandardCharsets.UTF_8))) {
            throw new ValidationException("wrong or missing signature");
        }

        if (checkExpiry) {
            // The expiry is taken from the query if it is there, otherwise from the body. When
            // both carry one, the body's is not looked at.
            RequestParameterList parameters = queryParameters.hasParameter(EXPIRES) ? queryParameters : contentParameters;
            String expires = parameters.hasParameter(EXPIRES) ? parameters.getParameter(EXPIRES).getValue() : null;
            // Allowing at most 15 digits keeps seconds times 1000 below 10^18, which is under
            // Long.MAX_VALUE (about 9.2e18), so the multiplication cannot overflow. Signs, spaces,
            // decimals and an empty value all fail the pattern.
            if (expires == null || !expires.matches("\\d{1,15}")) {
                throw new ValidationException("missing or malformed expiry");
            }
            // For example, expires=100 becomes 100000 ms, and the request passes until the clock
            // reads more than 100000 ms since the epoch.
            if (Long.parseLong(expires) * 1000 < System.currentTimeMillis()) {
                throw new ExpiredException("expired at " + expires);
            }
        }

        return new HttpRequest(queryParameters, contentParameters);
    }

    /**
     * Splits on '&' and decodes each name and value as UTF-8. For example, "b=x%20y&signature=ab"
     * yields b=[x y], appends "b=x y" and sets the signature to "ab". A pair without '=' gets an
     * empty value. An empty pair, as in "a=1&&b=2", becomes an empty name with an empty value and
     * is signed as "=". Trailing empty pairs are dropped by split. Null or empty text gives an
     * empty list and touches neither shared argument.
     */
    private static RequestParameterList parse(final String text, final StringBuilder signedText, final String[] signature) {
        RequestParameterList parameters = new RequestParameterList();
        if (text == null || text.length() == 0) {
            return parameters;
        }
        try {
            for (String pair : text.split("&")) {
                int equals = pair.indexOf('=');
                // URLDecoder turns '+' into a space. It throws IllegalArgumentException on a
                // malformed % escape, which this method does not catch.
                String name = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), "UTF-8");
                String value = equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), "UTF-8");
                if (SIGNATURE.equals(name)) {
                    signature[0] = value;
                } else {
                    parameters.addParameter(name, value);
                    // This tests the shared builder rather than the list, so the '&' between the
                    // last query pair and the first body pair is still written.
                    if (signedText.length() > 0) {
                        signedText.append('&');
                    }
                    signedText.append(name).append('=').append(value);
                }
            }
        } catch (UnsupportedEncodingException e) {
            // Every JVM must support UTF-8, so this branch is not reached in practice.
            throw new IllegalStateException(e);
        }
        return parameters;
    }

    /**
     * The type check uses a case-sensitive startsWith, so "application/x-www-form-urlencoded;
     * charset=..." matches. The body is still decoded as UTF-8 whatever charset it names.
     */
    private static String readForm(final HttpServletRequest request) throws ValidationException {
        String contentType = request.getContentType();
        if (contentType == null || !contentType.startsWith(FORM_CONTENT_TYPE)) {
            return null;
        }
        try {
            InputStream in = request.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                body.write(buffer, 0, n);
            }
            return new String(body.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // An I/O failure is reported as a ValidationException, so callers handle a single
            // failure type.
            throw new ValidationException("unreadable content: " + e);
        }
    }

    /**
     * Builds the MAC from the key's own algorithm name, so the key must be a MAC key such as
     * HmacSHA256. An unknown algorithm or an unusable key becomes a ValidationException. A new Mac
     * is made per call because Mac instances hold state. Each byte is printed as two lowercase hex
     * digits, so a 32-byte HmacSHA256 result gives 64 characters.
     */
    private static String sign(final String text, final SecretKey secretKey) throws ValidationException {
        try {
            Mac mac = Mac.getInstance(secretKey.getAlgorithm());
            mac.init(secretKey);
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (GeneralSecurityException e) {
            throw new ValidationException("cannot sign: " + e);
        }
    }
}
