package com.crittercism.internal;

import java.util.UUID;

/**
 * Events default to a rate of 1.0. Each subclass decides when it is complete.
 */
public abstract class BaseEvent2
  implements Identifiable
{
  public String name;
  public ClientState clientState;
  public long timestamp;
  public float rate = 1.0F;
  public UUID uuid;
  
  public abstract boolean isComplete();

  public final void setRate(float rate)
  {
    this.rate = rate;
  }
  
  @Override
  public final String getName()
  {
    return name;
  }
}
