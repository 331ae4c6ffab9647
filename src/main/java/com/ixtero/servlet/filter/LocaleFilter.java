/*
 * Declares a class whose only member is a package-private static int set to zero.
 */
package com.ixtero.servlet.filter;

public class LocaleFilter {

    static int z = 0;
}
