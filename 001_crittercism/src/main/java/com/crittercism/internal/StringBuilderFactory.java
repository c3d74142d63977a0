package com.crittercism.internal;

public final class StringBuilderFactory {

    /**
     * A null argument yields a builder holding the text "null".
     */
    public static StringBuilder newBuilder(String s) {
        return new StringBuilder()
            .append(s);
    }

}
