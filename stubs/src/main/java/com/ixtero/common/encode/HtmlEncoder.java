// Stand-in for the maker's common encoding library, which can't be had: only the members this project calls.
package com.ixtero.common.encode;

public final class HtmlEncoder {

    private HtmlEncoder() {
    }

    /**
     * Escapes the characters that are markup in HTML.
     *
     * @param text the text to escape, or null.
     * @return the escaped text, or null for null.
     */
    public static String encode(final String text) {
        if (text == null) {
            return null;
        }
        StringBuilder result = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '&':
                    result.append("&amp;");
                    break;
                case '<':
                    result.append("&lt;");
                    break;
                case '>':
                    result.append("&gt;");
                    break;
                case '"':
                    result.append("&quot;");
                    break;
                case '\'':
                    result.append("&#39;");
                    break;
                default:
                    result.append(c);
                    break;
            }
        }
        return result.toString();
    }
}
