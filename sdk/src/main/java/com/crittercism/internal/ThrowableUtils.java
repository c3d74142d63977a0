package com.crittercism.internal;

import java.io.PrintWriter;
import java.io.StringWriter;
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
    public static StackTraceReport toStackTraceReport(final Throwable throwable) {
        // Causes are converted first, so recursion depth equals the length of the cause chain.
        final Throwable cause = throwable.getCause();
        StackTraceReport exceptionCause = null;
        if ((cause != null) && (throwable != cause)) {
            exceptionCause = toStackTraceReport(cause);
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

    /**
     * The throwable's message, or "" when it has none.
     */
    public static String getReason(final Throwable throwable) {
        final String reason = throwable.getMessage();
        return (reason == null) ? "" : reason;
    }

    /**
     * 1-based index of the first frame whose class is not loaded by the system class loader or one
     * of its parents, or -1. Frames whose class cannot be loaded are skipped.
     */
    public static int getSuspect(final Throwable throwable) {
        final StackTraceElement[] stackTrace = throwable.getStackTrace();
        for (int i = 0; i < stackTrace.length; i++) {
            final Class<?> cls;
            try {
                cls = Class.forName(stackTrace[i].getClassName());
            } catch (ClassNotFoundException ignore) {
                continue;
            }
            boolean system = false;
            for (ClassLoader cl = ClassLoader.getSystemClassLoader(); cl != null; cl = cl.getParent()) {
                if (cls.getClassLoader() == cl) {
                    system = true;
                    break;
                }
            }
            if (!system) {
                return i + 1;
            }
        }
        return -1;
    }

    /**
     * The printed stack trace, "Caused by" sections included.
     */
    public static String getStackTraceString(final Throwable throwable) {
        final StringWriter result = new StringWriter();
        throwable.printStackTrace(new PrintWriter(result));
        return result.toString();
    }

    /**
     * Convert {@link Throwable} to a tree of {@link ThrowableInfo}, causes included.
     */
    public static ThrowableInfo getThrowableInfo(final Throwable throwable) {
        final ThrowableInfo.ThrowableInfoBuilder builder = ThrowableInfo.newBuilder().setThrowable(throwable);
        final Throwable cause = throwable.getCause();
        if ((cause != null) && (throwable != cause)) {
            builder.builtCause = getThrowableInfo(cause);
        }
        return builder.build();
    }
}
