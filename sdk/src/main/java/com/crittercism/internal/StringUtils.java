/*
 * Null-tolerant string checks and a separator join.
 */
package com.crittercism.internal;

public final class StringUtils {

    public static boolean isBlank(String string) {
        if (string == null || string.length() == 0) {
            return true;
        }
        int length = string.length();
        // Steps by code point, so characters outside the basic plane are tested whole; for
        // example, "  \t" is blank and " a" is not.
        for (int i = 0; i < length; i = string.offsetByCodePoints(i, 1)) {
            if (!Character.isWhitespace(string.codePointAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static boolean isNotBlank(String string) {
        return !isBlank(string);
    }

    /**
     * Unlike isNotBlank, whitespace-only text counts as not empty.
     */
    public static boolean isNotEmpty(String string) {
        return string != null && string.length() > 0;
    }

    /**
     * For example, join(", ", [a, b]) gives "a, b", an empty iterable gives "", and a null element
     * is appended as "null".
     */
    public static String join(String separator, Iterable<String> strings) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;

        for (String s: strings) {
            if (!first) {
                sb.append(separator);
            } else {
                first = false;
            }
            sb.append(s);
        }
        return sb.toString();
    }

}
