package com.crittercism.internal;

import java.util.List;

public class SessionRecord extends BaseEvent2 {
  public String label;
  public String title;
  public String token;
  public Long timestamp2;
  public Integer code;
  public boolean enabled = false;
  public List<ThreadInfo> entries;
  public StackTraceReport session;

  /**
   * Stays incomplete until enabled is set; it starts false.
   */
  @Override
  public final boolean isComplete() {
    return enabled;
  }
}
