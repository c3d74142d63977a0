/*
 * Fills two int arrays once, when the class is first loaded. Each slot is indexed by an ordinal
 * and holds a case number from 1 up, or 0 where nothing was written.
 */
package com.crittercism.internal;

import com.crittercism.app.Crittercism;

/**
 * Switch tables mapping enum ordinals to case numbers.
 */
public final class LogLevelMap
{
  public static final int[] levelCodes;
  public static final int[] loggingLevelCodes;
  static
  {
    // Sized by the LoggingLevel count at run time; a constant missing then raises
    // NoSuchFieldError, which is swallowed, so its slot just stays 0.
    loggingLevelCodes = new int[Crittercism.LoggingLevel.values().length];
    try { loggingLevelCodes[Crittercism.LoggingLevel.SILENT.ordinal()] = 1; } catch (NoSuchFieldError e) {}
    try { loggingLevelCodes[Crittercism.LoggingLevel.ERROR.ordinal()] = 2; } catch (NoSuchFieldError e) {}
    try { loggingLevelCodes[Crittercism.LoggingLevel.WARNING.ordinal()] = 3; } catch (NoSuchFieldError e) {}
    try { loggingLevelCodes[Crittercism.LoggingLevel.INFO.ordinal()] = 4; } catch (NoSuchFieldError e) {}
    try { loggingLevelCodes[Crittercism.LoggingLevel.DEBUG.ordinal()] = 5; } catch (NoSuchFieldError e) {}
    try { loggingLevelCodes[Crittercism.LoggingLevel.VERBOSE.ordinal()] = 6; } catch (NoSuchFieldError e) {}
    // Slot 3 is never written and keeps 0, as does any slot past 4.
    levelCodes = new int[EventTypes.values(6).length];
    try { levelCodes[0] = 1; } catch (NoSuchFieldError e) {}
    try { levelCodes[1] = 2; } catch (NoSuchFieldError e) {}
    try { levelCodes[2] = 3; } catch (NoSuchFieldError e) {}
    try { levelCodes[4] = 4; } catch (NoSuchFieldError e) {}
  }
}
