package com.telralix.analytics.internal.evaluator;

/**
 * Builds the edition and database keys that calculators list as their targets. Each constant must
 * equal a string this class can produce.
 */
public class TargetLicenseAndDbType {

  private static final String POSTGRESQL = "POSTGRESQL";

  private static final String H2 = "H2";

  public static final String PRO_POSTGRESQL = "PRO_POSTGRESQL";

  public static final String PRO_H2 = "PRO_H2";

  public static final String OSS_H2 = "OSS_H2";

  public static final String COMMUNITY_H2 = "COMMUNITY_H2";

  public static final String COMMUNITY_POSTGRESQL = "COMMUNITY_POSTGRESQL";

  public static final String PRO_STARTER_POSTGRESQL = "PRO-STARTER_POSTGRESQL";

  public static final String PRO_STARTER_H2 = "PRO-STARTER_H2";

  private TargetLicenseAndDbType() {
    // private constructor to prevent instantiation
  }

  /**
   * This method takes in a boolean value indicating whether the database is PostgreSQL and a String value for the application edition.
   * It returns a String value indicating the target license and database type.
   */
  public static String determineTargetLicenseAndDbType(boolean isPostgresql, String appEdition) {
    if (isPostgresql) {
      return appEdition + "_" + POSTGRESQL;
    }
    return appEdition + "_" + H2;
  }
}
