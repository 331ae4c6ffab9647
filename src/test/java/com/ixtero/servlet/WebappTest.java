/*
 * Runs the servlet library in an embedded Jetty ServletTester under /app and drives it with raw
 * HTTP requests. start wires login, logout and whoami servlets, and an echo servlet behind two
 * filter setups: /checked, where requests are wrapped before ValidationFilter sees them, and
 * /secure, where ValidationFilter runs alone. Every Throwable is sent to an error page. Helpers
 * build query or form text signed with the same HmacSHA256 key the webapp reads, send requests
 * with an optional session cookie, and read a session's state back through /whoami. All tests
 * share one server, started and stopped once for the class.
 */
package com.ixtero.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixtero.servlet.filter.ValidationFilter;
import com.ixtero.servlet.login.AbstractLoginServlet;
import com.ixtero.servlet.login.LogoutServlet;
import com.ixtero.servlet.security.ValidatedHttpServletRequest;
import com.ixtero.servlet.state.BaseClientState;
import com.ixtero.servlet.state.ConcertoEnvironment;
import com.ixtero.servlet.utility.ExceptionHelper;
import com.ixtero.servlet.utility.ExceptionHelperFormatter;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.eclipse.jetty.http.HttpTester;
import org.eclipse.jetty.servlet.ErrorPageErrorHandler;
import org.eclipse.jetty.servlet.ServletTester;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The library joined as a webapp joins it, in a ServletTester at /app, whose
 * key is in the test validationKeys.properties.
 */
public class WebappTest {

    /**
     * This is shared by every test. Sessions left by one test remain in the server, so each test
     * works only with the cookies it obtains itself.
     */
    private static ServletTester tester;

    @BeforeClass
    public static void start() throws Exception {
        tester = new ServletTester("/app");
        tester.addServlet(LoginServlet.class, "/login");
        tester.addServlet(LogoutServlet.class, "/logout");
        tester.addServlet(WhoAmIServlet.class, "/whoami");
        // Filters on the same path run in the order they were added, so ValidatingFilter wraps the
        // request before ValidationFilter checks it.
        tester.addFilter(ValidatingFilter.class, "/checked/*", EnumSet.of(DispatcherType.REQUEST));
        tester.addFilter(ValidationFilter.class, "/checked/*", EnumSet.of(DispatcherType.REQUEST));
        // /secure has no wrapping filter, so ValidationFilter sees the plain request.
        // validationFilterPassesOnlyValidatedRequests expects that request to fail.
        tester.addFilter(ValidationFilter.class, "/secure/*", EnumSet.of(DispatcherType.REQUEST));
        tester.addServlet(EchoServlet.class, "/checked/*");
        tester.addServlet(EchoServlet.class, "/secure/*");
        tester.addServlet(ErrorServlet.class, "/error");
        ErrorPageErrorHandler errorHandler = new ErrorPageErrorHandler();
        // Mapping Throwable sends every exception to /error, which is where the error-report test
        // reads its report and the 500 status.
        errorHandler.addErrorPage(Throwable.class, "/error");
        tester.getContext().setErrorHandler(errorHandler);
        tester.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        tester.stop();
    }

    private static String sign(final String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        // This key text must match the /app entry of the test validationKeys.properties, or every
        // signed request fails validation.
        mac.init(new SecretKeySpec("test-key".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
            // %02x prints a negative byte as its two-digit unsigned form, so this matches the
            // library's masked hex.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static long future() {
        // The time is in seconds, ten minutes ahead, matching the seconds that "expires" holds.
        return System.currentTimeMillis() / 1000 + 600;
    }

    /** The parameters with an expiry in ten minutes and their signature. */
    private static String signed(final String parameters) throws Exception {
        // For example, signed("a=1") gives "a=1&expires=T&signature=H", where H is the HMAC of
        // "a=1&expires=T". The signature comes last and is never part of the signed text.
        String text = parameters + "&expires=" + future();
        return text + "&signature=" + sign(text);
    }

    private static HttpTester.Response request(final String method, final String uri, final String cookie, final String form) throws Exception {
        HttpTester.Request request = HttpTester.newRequest();
        request.setMethod(method);
        request.setURI(uri);
        request.setHeader("Host", "tester");
        // A fixed header whose name and value errorPageReportsExceptionRequestAndSession looks for
        // in the report.
        request.setHeader("X-Test", "header-value");
        if (cookie != null) {
            request.setHeader("Cookie", cookie);
        }
        if (form != null) {
            request.setHeader("Content-Type", "application/x-www-form-urlencoded");
            request.setContent(form);
        }
        return HttpTester.parseResponse(tester.getResponses(request.generate()));
    }

    private static HttpTester.Response get(final String uri, final String cookie) throws Exception {
        return request("GET", uri, cookie, null);
    }

    /** The session cookie that the response sets, or null. */
    private static String sessionCookie(final HttpTester.Response response) {
        String setCookie = response.get("Set-Cookie");
        // Keeps the name=value part before the first ';' of Set-Cookie, for example
        // "JSESSIONID=abc". The header is expected to carry attributes after a ';'.
        return setCookie == null ? null : setCookie.substring(0, setCookie.indexOf(';'));
    }

    private static String login(final String username, final String cookie) throws Exception {
        // Returns null when the login response sets no cookie, which happens when the session sent
        // in cookie is kept.
        return sessionCookie(get("/app/login?" + signed("username=" + username), cookie));
    }

    /** "sessionId username" of the session of the cookie, "-" for what is not there. */
    private static String whoAmI(final String cookie) throws Exception {
        return get("/app/whoami", cookie).getContent();
    }

    private static String sessionId(final String cookie) throws Exception {
        // The first field of whoami's output is the session id, or "-" when the cookie names no
        // live session.
        return whoAmI(cookie).split(" ")[0];
    }

    @Test
    public void signedPostLogsUserIn() throws Exception {
        // The signed parameters travel only in a form body, so login must read form parameters,
        // not just the query string.
        HttpTester.Response response = request("POST", "/app/login", null, signed("username=alice"));
        assertEquals(200, response.getStatus());
        String cookie = sessionCookie(response);
        assertEquals(sessionId(cookie) + " alice", whoAmI(cookie));
    }

    @Test
    public void existingSessionIsKeptOnlyForItsLoggedInUser() throws Exception {
        String first = login("bob", null);
        String firstId = sessionId(first);
        // Logging the same user in again over that user's session sets no new cookie, so the
        // session stays as it was.
        assertNull(login("bob", first));
        assertEquals(firstId + " bob", whoAmI(first));

        // A different user gets a new session. The old cookie then finds no session at all, which
        // whoami shows as "- -".
        String second = login("carol", first);
        assertEquals("- -", whoAmI(first));
        assertEquals(sessionId(second) + " carol", whoAmI(second));

        get("/app/logout", second);
        String third = login("carol", second);
        assertEquals("- -", whoAmI(second));
        assertNotEquals(sessionId(second), sessionId(third));
        assertEquals(sessionId(third) + " carol", whoAmI(third));
    }

    @Test
    public void badLoginRequestsLogNobodyIn() throws Exception {
        long past = System.currentTimeMillis() / 1000 - 10;
        // The cases, in order: no signature, a signature over different text, an expiry ten
        // seconds in the past, a non-numeric expiry, and a correctly signed request with no
        // username. Each must give 400 and create no session.
        String[] queries = {
            "username=alice",
            "username=alice&expires=" + future() + "&signature=" + sign("username=mallory&expires=" + future()),
            "username=alice&expires=" + past + "&signature=" + sign("username=alice&expires=" + past),
            "username=alice&expires=soon&signature=" + sign("username=alice&expires=soon"),
            signed("user=alice"),
        };
        for (String query : queries) {
            HttpTester.Response response = get("/app/login?" + query, null);
            assertEquals(query, 400, response.getStatus());
            // No Set-Cookie header means the failed login created no session.
            assertNull(query, sessionCookie(response));
        }
    }

    @Test
    public void logoutDisassociatesTheUserAndKeepsTheSession() throws Exception {
        String cookie = login("alice", null);
        String sessionId = sessionId(cookie);
        // Logout answers 200 and keeps the same session id, but whoami now reports "-" for the
        // user.
        assertEquals(200, get("/app/logout", cookie).getStatus());
        assertEquals(sessionId + " -", whoAmI(cookie));

        HttpTester.Response withoutSession = get("/app/logout", null);
        assertEquals(200, withoutSession.getStatus());
        // Logging out without a session must not create one.
        assertNull(sessionCookie(withoutSession));
    }

    @Test
    public void validationFilterPassesOnlyValidatedRequests() throws Exception {
        HttpTester.Response validated = get("/app/checked/page?" + signed("a=1"), null);
        assertEquals(200, validated.getStatus());
        assertTrue(validated.getContent().startsWith("validated=true"));

        HttpTester.Response other = get("/app/secure/page?a=1", null);
        // The unwrapped request makes ValidationFilter throw a ServletException whose message is
        // the request URI. The error page reports it with status 500.
        assertEquals(500, other.getStatus());
        // %n is used because the report separates its lines with the platform line separator.
        assertTrue(other.getContent(), other.getContent().contains(String.format("%njavax.servlet.ServletException: /app/secure/page%n")));
    }

    @Test
    public void validatedRequestAnswersFromSignedQueryParameters() throws Exception {
        String text = "a=1&b=x y&a=2&expires=" + future();
        // Only the space is encoded in the query. The signature covers the decoded text, which is
        // how the marshaller rebuilds it.
        String query = text.replace(" ", "%20") + "&signature=" + sign(text);
        // The expiry value is the text after the last '='.
        String expires = text.substring(text.lastIndexOf('=') + 1);
        // The expected echo shows values grouped by name in first-seen order: a=1&a=2 comes before
        // b, even though b came second in the sent query. The rebuilt query string encodes the
        // space as '+'. getParameter gives the first value, and a missing name gives null for both
        // calls.
        assertEquals("validated=true\n"
                + "query=a=1&a=2&b=x+y&expires=" + expires + "\n"
                + "names=[a, b, expires]\n"
                + "map={a=[1, 2], b=[x y], expires=[" + expires + "]}\n"
                + "b=x y a=[1, 2]\n"
                + "missing=null null\n", get("/app/checked/page?" + query, null).getContent());
    }

    @Test
    public void contentParametersAreSignedAfterTheQuery() throws Exception {
        String form = "b=2&expires=" + future();
        // The signed text is the query followed by the form, here "a=1&b=2&expires=T", so the
        // signature sent in the body covers both.
        String content = request("POST", "/app/checked/page?a=1", null, form + "&signature=" + sign("a=1&" + form)).getContent();
        // getQueryString keeps only the query's a=1, while getParameter also sees the form's b.
        assertTrue(content, content.contains("\nquery=a=1\n") && content.contains("\nb=2 a=[1]\n"));
    }

    @Test
    public void errorPageReportsExceptionRequestAndSession() throws Exception {
        String cookie = login("alice", null);
        // The wrong signature makes the marshaller throw a ValidationException. It reaches the
        // error page together with the session of alice's cookie.
        HttpTester.Response response = get("/app/checked/page?a=1&signature=wrong", cookie);
        assertEquals(500, response.getStatus());
        String report = response.getContent();
        // Each part is matched as a substring of the report. The cookie loses its '=' because the
        // report writes a name directly followed by its value after a one-space prefix.
        String[] expected = {
            "%ncom.ixtero.security.concerto4.ValidationException: wrong or missing signature%n",
            "%nhttp://tester/app/error%nfalse%nGET%n",
            "%n " + cookie.replace("=", "") + "%n",
            "%n X-Testheader-value%n",
            "%n a[1]%n signature[wrong]%n",
            "%n javax.servlet.error.request_uri/app/checked/page%n",
            "%niso-8859-1%n",
            "%n com.ixtero.servlet.state.ConcertoEnvironmentuser alice%n",
        };
        for (String part : expected) {
            assertTrue(report, report.contains(String.format(part)));
        }
        // Serving an error page for a request without a cookie must not create a session.
        assertNull(sessionCookie(get("/app/secure/page", null)));
    }

    @Test
    public void printFormatAndPrintMap() {
        StringWriter text = new StringWriter();
        PrintWriter out = new PrintWriter(text);
        ExceptionHelper.print(out, "label", null);
        ExceptionHelper.format(out, "-", "number", 42);
        ExceptionHelper.printMap(out, "key.", Collections.singletonMap("a", "b"));
        out.flush();
        // The expected text shows that print with a null value writes only the label, format
        // writes prefix, label and value, and printMap writes prefix, key and value, each on its
        // own line.
        assertEquals(String.format("label%n-number42%nkey.ab%n"), text.toString());
    }

    public static class LoginServlet extends AbstractLoginServlet {
        protected void login(final ConcertoEnvironment environment, final HttpServletRequest request) {
            new BaseClientState(request.getSession()).login(environment);
        }
    }

    public static class WhoAmIServlet extends HttpServlet {
        protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
            // getSession(false) keeps whoami from ever creating a session, so its answer cannot
            // change the state it reports.
            HttpSession session = request.getSession(false);
            ConcertoEnvironment environment = session == null ? null : new BaseClientState(session).getConcertoEnvironment();
            response.getWriter().print((session == null ? "-" : session.getId()) + " " + (environment == null ? "-" : environment.getUsername()));
        }
    }

    /** Hands on the request as a ValidatedHttpServletRequest. */
    public static class ValidatingFilter implements Filter {
        public void init(final FilterConfig config) {
        }

        public void doFilter(final ServletRequest request, final ServletResponse response, final FilterChain chain) throws IOException, ServletException {
            HttpServletRequest httpRequest = (HttpServletRequest) request;
            // Passes the context path, /app, which is the name the test validationKeys.properties
            // holds the key under.
            chain.doFilter(new ValidatedHttpServletRequest(httpRequest, httpRequest.getContextPath()), response);
        }

        public void destroy() {
        }
    }

    /** Writes the parameters of the request that it is given. */
    public static class EchoServlet extends HttpServlet {
        protected void service(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
            PrintWriter out = response.getWriter();
            out.println("validated=" + ValidatedHttpServletRequest.isValidatedRequest(request));
            out.println("query=" + request.getQueryString());
            out.println("names=" + Collections.list(request.getParameterNames()));
            StringBuilder map = new StringBuilder();
            // The echo follows the map's own key order, and the expected text in
            // validatedRequestAnswersFromSignedQueryParameters requires first-seen order.
            for (Object name : request.getParameterMap().keySet()) {
                map.append(map.length() == 0 ? "{" : ", ").append(name).append('=').append(Arrays.toString(request.getParameterMap().get(name)));
            }
            out.println("map=" + map + "}");
            out.println("b=" + request.getParameter("b") + " a=" + Arrays.toString(request.getParameterValues("a")));
            out.println("missing=" + request.getParameter("missing") + " " + request.getParameterValues("missing"));
        }
    }

    /** The error page: the exception report. */
    public static class ErrorServlet extends HttpServlet {
        protected void service(final HttpServletRequest request, final HttpServletResponse response) throws IOException {
            Throwable exception = (Throwable) request.getAttribute(RequestDispatcher.ERROR_EXCEPTION);
            // Unlike the example's ErrorServlet, this one sets no content type before writing.
            response.getWriter().print(ExceptionHelper.toString(exception, request, response));
        }
    }

    /**
     * Writes "user <name>" after the session attribute's name, which the error-report test matches
     * as "com.ixtero.servlet.state.ConcertoEnvironmentuser alice".
     */
    @ExceptionHelperFormatter(ConcertoEnvironment.class)
    public static void formatEnvironment(final PrintWriter out, final String prefix, final ConcertoEnvironment environment) {
        out.println("user " + environment.getUsername());
    }
}
