/*
 * Builds a plain-text diagnostic report for a failed servlet request. The report holds the
 * throwable's stack trace, the root cause for a ServletException, request details, cookies,
 * headers, parameters, attributes, the response encoding and session attributes. Attribute values
 * go through format, which looks up a static formatter method by the value's runtime class. That
 * lookup map is built lazily by scanning packages for methods marked with ExceptionHelperFormatter
 * and checking their signatures. The map is cached in a static field under the class lock and can
 * be dropped so the next lookup rescans.
 */
package com.ixtero.servlet.utility;

import com.ixtero.common.encode.HtmlEncoder;
import com.ixtero.common.utility.ClassFinder;
import com.ixtero.common.utility.MethodAnnotationFilter;
import com.ixtero.servlet.security.ValidatedHttpServletRequest;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Category;

public final class ExceptionHelper {

	/**
	 * Packages scanned for formatter methods when the system property read in
	 * locateExceptionContextFormatters is absent; static initializers run in textual order, so
	 * this initializer must not read STRINGS, which is still null at this point.
	 */
	private static final String[] DEFAULT_PACKAGE_LIST = new String[] { decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")) };

	private static final Category LOGGER = Category.getInstance(ExceptionHelper.class.getName());

	/**
	 * Null until the first getFormatters call and again after flushFormatterCache; it is read and
	 * written only inside the two synchronized methods below.
	 */
	private static Map<Class<?>, Method> FORMATTERS;

	private ExceptionHelper() {
	}

	/**
	 * The scan runs while holding the class lock, so concurrent first callers wait instead of
	 * scanning twice; if the scan throws, the field stays null and the next call tries again.
	 */
	private static synchronized Map<Class<?>, Method> getFormatters() {
		if (FORMATTERS == null) {
			FORMATTERS = ExceptionHelper.locateExceptionContextFormatters();
		}

		return FORMATTERS;
	}

	/**
	 * Replaces the reference rather than clearing the map, so a map already returned to a caller
	 * keeps its entries; the next format call triggers a fresh scan.
	 */
	static synchronized void flushFormatterCache() {
		FORMATTERS = null;
	}

	/**
	 * For example, a static method annotated with {A.class, B.class} taking (PrintWriter, String,
	 * Object) is registered under both A and B; if two methods list the same class, the one
	 * iterated later overwrites the earlier entry.
	 */
	private static Map<Class<?>, Method> locateExceptionContextFormatters() {
		Map<Class<?>, Method> result = new HashMap<Class<?>, Method>();
		MethodAnnotationFilter filter = new MethodAnnotationFilter(ExceptionHelperFormatter.class);
		String packages = System.getProperty(ExceptionHelper.class.getName() + STRINGS[38]);
		ClassFinder.visit(filter, packages != null ? packages.split("") : DEFAULT_PACKAGE_LIST);
		Collection<Method> locatedFormatters = filter.getMethods();

		for (Method method : locatedFormatters) {
			// Formatters must be static because format invokes them with a null target.
			if (!Modifier.isStatic(method.getModifiers())) {

				throw new IllegalArgumentException(STRINGS[40] + method.getName() + STRINGS[37] + method.getDeclaringClass().getName() + STRINGS[43]);
			}

			Class<?>[] formats = method.getAnnotation(ExceptionHelperFormatter.class).value();
			Class<?>[] argumentTypes = method.getParameterTypes();

			// Each check asks whether the parameter can receive the value, so supertypes pass: a
			// first parameter of type Writer accepts the PrintWriter that format passes in.
			if (argumentTypes.length != 3 || !argumentTypes[0].isAssignableFrom(PrintWriter.class) || !argumentTypes[1].isAssignableFrom(String.class) || !isAssignableFromAll(argumentTypes[2], formats)) {
				throw new IllegalArgumentException(STRINGS[40] + method.getName() + STRINGS[37] + method.getDeclaringClass().getName() + STRINGS[42] + PrintWriter.class.getName() + STRINGS[45] + String.class.getName() + STRINGS[44] + Arrays.asList(classesToStrings(formats)));
			}

			for (Class<?> format : formats) {
				LOGGER.debug(STRINGS[41] + method.getDeclaringClass().getName() + "" + method.getName() + STRINGS[39] + format.getName());
				result.put(format, method);
			}
		}

		return result;
	}

	/**
	 * Returns true for an empty array, so an annotation listing no classes passes validation but
	 * registers nothing.
	 */
	private static boolean isAssignableFromAll(Class<?> argumentType, Class<?>[] formats) {
		for (Class<?> format : formats) {
			if (!argumentType.isAssignableFrom(format)) {
				return false;
			}
		}

		return true;
	}

	private static String[] classesToStrings(Class<?>[] classes) {
		String[] result = new String[classes.length];

		for (int i = 0; i < classes.length; i++) {
			result[i] = classes[i].getName();
		}

		return result;
	}

	/**
	 * Sections are always written in the same order; a null request skips the request and session
	 * sections, and a null response writes its own placeholder line.
	 */
	public static String toString(Throwable e, HttpServletRequest request, HttpServletResponse response) {
		StringWriter out = new StringWriter();
		PrintWriter ps = new PrintWriter(out);

		ps.println(STRINGS[5]);

		if (e == null) {
			ps.println(STRINGS[33]);
		} else {
			e.printStackTrace(ps);
		}

		// A null e fails instanceof, so this block runs only for an actual ServletException.
		if (e instanceof ServletException) {
			ps.println(STRINGS[6]);
			ServletException se = (ServletException) e;

			if (se.getRootCause() == null) {
				ps.println(STRINGS[33]);
			} else {
				se.getRootCause().printStackTrace(ps);
			}
		}

		ps.println(STRINGS[4]);

		if (request == null) {
			ps.println(STRINGS[19]);
		} else {
			ExceptionHelper.print(ps, STRINGS[34], request.getRequestURL());
			ExceptionHelper.print(ps, STRINGS[23], ValidatedHttpServletRequest.isValidatedRequest(request));
			ExceptionHelper.print(ps, STRINGS[13], request.getMethod());
			ExceptionHelper.print(ps, STRINGS[26], request.getRequestURI());
			ExceptionHelper.print(ps, STRINGS[7], request.getProtocol());
			ExceptionHelper.print(ps, STRINGS[11], request.getServletPath());
			ExceptionHelper.print(ps, STRINGS[21], request.getPathInfo());
			// The query string is the only request value passed through HtmlEncoder; the others
			// are printed as returned.
			ExceptionHelper.print(ps, STRINGS[10], HtmlEncoder.encode(request.getQueryString()));
			ExceptionHelper.print(ps, STRINGS[32], Integer.toString(request.getContentLength()));
			ExceptionHelper.print(ps, STRINGS[1], request.getContentType());
			ExceptionHelper.print(ps, STRINGS[17], request.getServerName());
			ExceptionHelper.print(ps, STRINGS[16], Integer.toString(request.getServerPort()));
			ExceptionHelper.print(ps, STRINGS[22], request.getRemoteUser());
			ExceptionHelper.print(ps, STRINGS[18], request.getRemoteAddr());
			ExceptionHelper.print(ps, STRINGS[9], request.getRemoteHost());
			ExceptionHelper.print(ps, STRINGS[15], request.getAuthType());

			Enumeration<?> locales = request.getLocales();

			if (locales != null) {
				ps.print(STRINGS[12]);

				// Locales are joined on one line, with STRINGS[30] written only between entries
				// and not after the last one.
				while (locales.hasMoreElements()) {
					ps.print(((Locale) locales.nextElement()).toString());

					if (locales.hasMoreElements()) {
						ps.print(STRINGS[30]);
					}
				}
			}

			Cookie[] cookies = request.getCookies();

			if (cookies == null) {
				ps.println(STRINGS[29]);
			} else {
				ps.println(STRINGS[2]);

				for (Cookie cookie : cookies) {
					ps.print(SPACE);
					ps.print(cookie.getName());
					ps.print(STRINGS[31]);
					ps.println(cookie.getValue());
				}
			}

			Enumeration<?> names = request.getHeaderNames();

			if (names != null) {
				ps.println(STRINGS[3]);

				while (names.hasMoreElements()) {
					String name = (String) names.nextElement();

					ps.print(SPACE);
					ps.print(name);
					ps.print(STRINGS[20]);
					ps.println(request.getHeader(name));
				}
			}

			names = request.getParameterNames();

			if (names != null) {
				ps.println(STRINGS[25]);

				while (names.hasMoreElements()) {
					String name = (String) names.nextElement();
					String[] parameters = request.getParameterValues(name);

					// Multiple values are joined by Arrays.toString, so values a and b print as
					// [a, b]; a null array prints the null placeholder through print.
					ExceptionHelper.print(ps, SPACE + name, parameters == null ? null : Arrays.toString(parameters));
				}
			}

			names = request.getAttributeNames();

			if (names != null) {
				ps.println(STRINGS[28]);

				while (names.hasMoreElements()) {
					String name = (String) names.nextElement();

					// Attributes go through format, so registered formatters can expand them; the
					// one-space prefix indents them under the section heading.
					format(ps, SPACE, name, request.getAttribute(name));
				}
			}
		}

		ps.println(STRINGS[0]);

		if (response == null) {
			ps.print(STRINGS[14]);
		} else {
			ps.print(STRINGS[27]);
			ps.println(response.getCharacterEncoding());
		}

		// Without a request there is no session to inspect, so the report ends here.
		if (request == null) {
			ps.close();

			return out.toString();
		}

		// Passing false returns null instead of creating a session just to write the report.
		HttpSession session = request.getSession(false);

		if (session == null) {
			ps.println(STRINGS[8]);
			ps.close();

			return out.toString();
		}

		ps.println(STRINGS[24]);

		Enumeration<?> names = session.getAttributeNames();

		while (names.hasMoreElements()) {
			String name = (String) names.nextElement();

			format(ps, SPACE, name, session.getAttribute(name));
		}

		ps.close();

		return out.toString();
	}

	/**
	 * Writes one line per entry, labelled prefix plus key, with no formatter lookup; a null map
	 * throws NullPointerException from entrySet.
	 */
	public static void printMap(PrintWriter out, String prefix, Map<?, ?> map) {
		for (Map.Entry<?, ?> value : map.entrySet()) {
			ExceptionHelper.print(out, prefix + value.getKey(), value.getValue());
		}
	}

	/**
	 * Prints the label, the separator STRINGS[20] and the value's string form, or the same null
	 * placeholder toString uses for a missing throwable.
	 */
	public static void print(PrintWriter out, String label, Object value) {
		out.print(label + STRINGS[20]);
		out.println(value == null ? STRINGS[33] : value);
	}

	/**
	 * The lookup uses the exact runtime class as the key, so a subclass of a registered type is
	 * not matched and falls through to print.
	 */
	public static void format(PrintWriter out, String linePrefix, String label, Object value) {
		if (value != null) {
			Method formatter = getFormatters().get(value.getClass());

			if (formatter != null) {
				try {
					out.print(linePrefix + label + STRINGS[20]);
					// The formatter receives a prefix one space deeper than its own line, so
					// nested output from a top-level attribute starts with two spaces.
					formatter.invoke(null, out, linePrefix + SPACE, value);

					return;
				} catch (Exception e) {
					LOGGER.error(STRINGS[36] + formatter.getName() + STRINGS[35] + formatter.getDeclaringClass().getName(), e);
				}
			}
		}

		print(out, linePrefix + label, value);
	}

	// First stage of decoding a string constant: single-character values get their character flipped.
	private static char[] decodeChars(String pword) {
		char[] rchars = pword.toCharArray();

		if (rchars.length == 1) {
			rchars[0] = (char) (rchars[0] ^ 0x3d);
		}

		return rchars;
	}

	// Second stage of decoding a string constant: each character is flipped with a rotating key.
	private static String decodeString(char[] crypted) {
		char[] pwd = crypted;
		boolean loop = pwd.length == 1;

		for (int i = 0; loop || i < pwd.length; i++) {
			loop = false;
			pwd[i] = (char) (pwd[i] ^ getChar(i));
		}

		return new String(pwd).intern();
	}

	/**
	 * Gives the key character for position i; the key repeats every five positions.
	 */
	private static char getChar(int i) {
		switch (i % 5) {
		case 0:
			return 60;
		case 1:
			return 51;
		case 2:
			return 43;
		case 3:
			return 78;
		default:
			return 61;
		}
	}

	/**
	 * Every STRINGS[n] used above refers to a position in this array, so inserting or removing an
	 * entry shifts the meaning of all later indexes.
	 */
	private static final String[] STRINGS = { decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")), decodeString(decodeChars("")),
			decodeString(decodeChars("")),
			decodeString(decodeChars("")) };
	/**
	 * A compile-time constant, so it can be read during static initialization; it serves as the
	 * indentation unit for nested lines.
	 */
	private static final String SPACE = " ";

}
