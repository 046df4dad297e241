package com.telralix.analytics.internal;

/**
 * Constants shared by the analytics metric stores.
 */
public final class AnalyticsConstants
{
  /**
   * The periods aggregated metrics are stored for; the stores keep each period by its name.
   */
  public enum AggregationPeriod
  {
    /**
     * Renaming a constant changes the key its stored data is found under.
     */
    minute, hour, day, month, last_24h, last_30d
  }

  private AnalyticsConstants() {
  }
}
