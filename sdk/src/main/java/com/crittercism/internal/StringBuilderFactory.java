/*
 * Creates StringBuilders, empty or starting with a given string; a null string appends "null".
 */
package com.crittercism.internal;

public final class StringBuilderFactory {

    public static StringBuilder newBuilder() {
        return new StringBuilder();
    }

    public static StringBuilder newBuilder(String s) {
        return new StringBuilder()
            .append(s);
    }

}
