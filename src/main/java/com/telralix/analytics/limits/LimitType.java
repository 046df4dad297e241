package com.telralix.analytics.limits;

/**
 * The metrics that have usage limits.
 */
public enum LimitType
{
  /**
   * A new type must also be handled in ContentUsageLimits.getLimitsForMetric.
   */
  REQUESTS_PER_DAY, TOTAL_COMPONENT
}
