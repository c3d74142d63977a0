package com.crittercism.internal;

import java.util.ArrayList;
import java.util.List;

public final class ThrowableUtils {

    /**
     * Walk through root causes and return name of root cause exception;
     * returns the name of the given throwable if it has no cause
     *
     * @param throwable a Throwable
     * @return {@link String} name
     */
    public static String getRootCauseName(final Throwable throwable) {
        // Script errors report their own errorName instead of walking the cause chain.
        if (throwable instanceof JavaScriptException) {
            return ((JavaScriptException) throwable).errorName;
        }

        Throwable currentThrowable = throwable;

        // Returns the deepest cause's class name. For example, a RuntimeException caused by an
        // IOException yields "java.io.IOException".
        while (true) {
            final String exceptionName = currentThrowable.getClass().getName();
            final Throwable cause = currentThrowable.getCause();
            // The loop also stops at a throwable that is its own cause.
            if ((cause != null) && (currentThrowable != cause)) {
                currentThrowable = cause;
            } else {
                return exceptionName;
            }
        }
    }


    /**
     * Convert {@link Throwable} to tree of {@link StackTraceReport}'s
     *
     * @param throwable a {@link Throwable}
     * @return a tree of {@link StackTraceReport}
     */
    public static StackTraceReport toExceptionInfo(final Throwable throwable) {
        // Causes are converted first, so recursion depth equals the length of the cause chain.
        final Throwable cause = throwable.getCause();
        StackTraceReport exceptionCause = null;
        if ((cause != null) && (throwable != cause)) {
            exceptionCause = toExceptionInfo(cause);
        }

        final StackTraceElement[] stackTraceElements = throwable.getStackTrace();
        List<StackFrame> traceElements = null;
        // A null stack trace gives a null frame list, not an empty one.
        if (stackTraceElements != null) {
            traceElements = new ArrayList<>();
            for (int i = 0; i < stackTraceElements.length; i++) {
                final StackTraceElement traceElement = stackTraceElements[i];
                final String declaringClass = traceElement.getClassName();
                final String methodName = traceElement.getMethodName();
                final String fileName = traceElement.getFileName();
                final int lineno = traceElement.getLineNumber();
                final StackFrame frame = new StackFrame(declaringClass, methodName, fileName, lineno);

                traceElements.add(frame);
            }
        }

        return new StackTraceReport(traceElements, exceptionCause);
    }
}
