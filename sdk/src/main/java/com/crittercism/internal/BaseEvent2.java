package com.crittercism.internal;

import java.util.UUID;

/**
 * Events default to a rate of 1.0. Each subclass says whether it is a tenant event.
 */
public abstract class BaseEvent2
  implements Identifiable
{
  public String name;
  public ClientState clientState;
  public long timestamp;
  public float rate = 1.0F;
  public UUID uuid;
  
  public abstract boolean isTenant();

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
