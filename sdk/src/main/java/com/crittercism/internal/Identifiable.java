/*
 * Event type the formatters accept; it requires only a name.
 */
package com.crittercism.internal;

public abstract interface Identifiable
{
  public abstract String getName();
}
