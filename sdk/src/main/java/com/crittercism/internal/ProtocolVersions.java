/*
 * Parses a comma-separated list of protocol version strings into one boolean flag per known
 * version. Null, empty or blank input leaves every flag false. The trimmed copy only decides
 * emptiness; the untrimmed input is what gets split. A token therefore matches only if it is
 * exactly the version text: "2.1.0,2.3.0" sets both flags, but "2.1.0, 2.3.0" sets only
 * supports210.
 */
package com.crittercism.internal;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class ProtocolVersions {
  /**
   * String.split treats this value as a regular expression, not literal text.
   */
  public static String DELIMITER = ",";

  private boolean supports200 = false;
  boolean supports120 = false;
  public boolean supports210 = false;
  // 2.3.0, the version the v2 requests are stamped with.
  public boolean supports230 = false;

  public ProtocolVersions(String protocolVersions) {
    if (protocolVersions != null) {
      String trimmed = protocolVersions.trim();
      if (trimmed.length() > 0) {
        String[] versions = protocolVersions.split(DELIMITER);
        Set<String> protocolVersionSet = new HashSet<String>(Arrays.asList(versions));

        if (protocolVersionSet.contains("2.3.0")) {
          supports230 = true;
        }

        if (protocolVersionSet.contains("2.1.0")) {
          supports210 = true;
        }

        if (protocolVersionSet.contains("2.0.0")) {
          supports200 = true;
        }

        if (protocolVersionSet.contains("1.2.0")) {
          supports120 = true;
        }
      }
    }
  }
}
