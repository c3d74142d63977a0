/*
 * Empty final class that declares no fields, constructors or methods.
 */
package com.crittercism.internal;

public final class ReporterConstants {
}
