package com.crittercism.internal;

import java.util.UUID;

/**
 * Events default to a rate of 1.0. Each subclass decides when it is complete.
 */
public abstract class BaseEvent2
  implements Identifiable
{
  public String name;
  public EventMetadata metadata;
  public long timestamp;
  public float rate = 1.0F;
  public UUID uuid;
  
  public abstract boolean isComplete();
  
  @Override
  public final String getName()
  {
    return name;
  }
}
