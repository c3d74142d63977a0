package com.crittercism.internal;

import java.util.List;

public class SessionRecord extends BaseEvent2 {
  public String dataVersion = "2.1.1";
  public String errorReason;
  public String stacktraceStr;
  public String errorName;
  public Long errorThreadId;
  public Integer suspectLine;
  public boolean tenantOnly = false;
  public List<ThreadInfo> threads;
  public StackTraceReport throwable;

  /**
   * Not a tenant record until tenantOnly is set; it starts false.
   */
  @Override
  public final boolean isTenant() {
    return tenantOnly;
  }
}
