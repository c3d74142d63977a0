/*
 * Builds three int tables at class load that map enum positions to case numbers starting at 1. Two
 * tables are sized by EventTypes.values(3) and EventTypes.values(18) and filled by fixed position,
 * with slot i getting i + 1. The third is sized by the count of
 * GeneratedMessageLite.MethodToInvoke constants and indexed by each constant's ordinal. Slots that
 * are not written stay 0. Each write sits in its own try, so a NoSuchFieldError in one lookup
 * still leaves the others filled.
 */
package com.crittercism.internal;

import com.google.protobuf.GeneratedMessageLite;

/**
 * Ordinal lookup tables used by switch statements over enum values.
 */
public final class LiteSwitchMaps {
  /**
   * Indexed by MethodToInvoke.ordinal(). It holds 1 through 8 for the eight constants written in
   * the static block and 0 for any other constant.
   */
  public static final int[] $SwitchMap$com$google$protobuf$GeneratedMessageLite$MethodToInvoke;
  /**
   * Slots 0 to 17 hold 1 to 18. The array needs at least 18 slots, or the static block fails with
   * ArrayIndexOutOfBoundsException.
   */
  public static final int[] eighteenValueSwitchMap;
  /**
   * Slots 0 to 2 hold 1 to 3.
   */
  public static final int[] threeValueSwitchMap;

  static {
    // The array length comes from EventTypes.values(3). The writes below need at least 3
    // slots; a shorter array throws ArrayIndexOutOfBoundsException, which these catches do not
    // handle.
    threeValueSwitchMap = new int[EventTypes.values(3).length];
    try {
      threeValueSwitchMap[0] = 1;
    } catch (NoSuchFieldError e) {}
    try {
      threeValueSwitchMap[1] = 2;
    } catch (NoSuchFieldError e) {}
    try {
      threeValueSwitchMap[2] = 3;
    } catch (NoSuchFieldError e) {}
    // Follows the same pattern with eighteen writes; for example, slot 9 gets 10.
    eighteenValueSwitchMap = new int[EventTypes.values(18).length];
    try {
      eighteenValueSwitchMap[0] = 1;
    } catch (NoSuchFieldError e) {}
    try {
      eighteenValueSwitchMap[1] = 2;
    } catch (NoSuchFieldError e) {}
    try {
      eighteenValueSwitchMap[2] = 3;
    } catch (NoSuchFieldError e) {}
    try {
      eighteenValueSwitchMap[3] = 4;
    } catch (NoSuchFieldError e) {}
    try {
      eighteenValueSwitchMap[4] = 5;
    } catch (NoSuchFieldError e) {}
    try {
      eighteenValueSwitchMap[5] = 6;
    } catch (NoSuchFieldError e) {}
    try {
      eighteenValueSwitchMap[6] = 7;
    } catch (NoSuchFieldError e) {}
    try {
      eighteenValueSwitchMap[7] = 8;
    } catch (NoSuchFieldError e) {}
    try {
      eighteenValueSwitchMap[8] = 9;
    } catch (NoSuchFieldError e) {}
    try {
      eighteenValueSwitchMap[9] = 10;
    } catch (NoSuchFieldError e) {}
    try {
      eighteenValueSwitchMap[10] = 11;
    } catch (NoSuchFieldError e) {}
    try {
      eighteenValueSwitchMap[11] = 12;
    } catch (NoSuchFieldError e) {}
    try {
      eighteenValueSwitchMap[12] = 13;
    } catch (NoSuchFieldError e) {}
    try {
      eighteenValueSwitchMap[13] = 14;
    } catch (NoSuchFieldError e) {}
    try {
      eighteenValueSwitchMap[14] = 15;
    } catch (NoSuchFieldError e) {}
    try {
      eighteenValueSwitchMap[15] = 16;
    } catch (NoSuchFieldError e) {}
    try {
      eighteenValueSwitchMap[16] = 17;
    } catch (NoSuchFieldError e) {}
    try {
      eighteenValueSwitchMap[17] = 18;
    } catch (NoSuchFieldError e) {}
    // Here the slot is found by ordinal rather than by fixed position, so the table matches
    // whatever constant order the library has at runtime. A constant missing at runtime raises
    // NoSuchFieldError, which is caught, so only that constant's slot stays 0.
    $SwitchMap$com$google$protobuf$GeneratedMessageLite$MethodToInvoke =
        new int[GeneratedMessageLite.MethodToInvoke.values().length];
    try {
      $SwitchMap$com$google$protobuf$GeneratedMessageLite$MethodToInvoke[
          GeneratedMessageLite.MethodToInvoke.NEW_MUTABLE_INSTANCE.ordinal()] = 1;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$google$protobuf$GeneratedMessageLite$MethodToInvoke[
          GeneratedMessageLite.MethodToInvoke.IS_INITIALIZED.ordinal()] = 2;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$google$protobuf$GeneratedMessageLite$MethodToInvoke[
          GeneratedMessageLite.MethodToInvoke.MAKE_IMMUTABLE.ordinal()] = 3;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$google$protobuf$GeneratedMessageLite$MethodToInvoke[
          GeneratedMessageLite.MethodToInvoke.NEW_BUILDER.ordinal()] = 4;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$google$protobuf$GeneratedMessageLite$MethodToInvoke[
          GeneratedMessageLite.MethodToInvoke.VISIT.ordinal()] = 5;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$google$protobuf$GeneratedMessageLite$MethodToInvoke[
          GeneratedMessageLite.MethodToInvoke.MERGE_FROM_STREAM.ordinal()] = 6;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$google$protobuf$GeneratedMessageLite$MethodToInvoke[
          GeneratedMessageLite.MethodToInvoke.GET_DEFAULT_INSTANCE.ordinal()] = 7;
    } catch (NoSuchFieldError e) {}
    try {
      $SwitchMap$com$google$protobuf$GeneratedMessageLite$MethodToInvoke[
          GeneratedMessageLite.MethodToInvoke.GET_PARSER.ordinal()] = 8;
    } catch (NoSuchFieldError e) {}
  }
}
