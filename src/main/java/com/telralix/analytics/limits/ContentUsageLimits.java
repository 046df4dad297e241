/*
 * Keeps two fixed threshold lists, one for requests per day and one for total components, each
 * ordered lowest first. It maps a metric value to the highest utilization that value reaches.
 */
package com.telralix.analytics.limits;

import java.util.List;

import static com.telralix.analytics.CommunityAnalyticsConstants.COMPONENTS_SOFT_LIMIT;
import static com.telralix.analytics.CommunityAnalyticsConstants.REQUESTS_SOFT_LIMIT;
import static com.telralix.analytics.limits.ContentUtilization.FREE_TIER;
import static com.telralix.analytics.limits.ContentUtilization.SOFT_THRESHOLD;
import static com.telralix.analytics.limits.ContentUtilization.STARTER_THRESHOLD;

/**
 * The usage thresholds of each limited metric, lowest first.
 */
public final class ContentUsageLimits
{
  private static final List<LimitEntry> REQUESTS_PER_DAY_LIMITS = List.of(
      new LimitEntry(SOFT_THRESHOLD, 75_000L),
      new LimitEntry(STARTER_THRESHOLD, REQUESTS_SOFT_LIMIT));

  private static final List<LimitEntry> TOTAL_COMPONENT_LIMITS = List.of(
      new LimitEntry(SOFT_THRESHOLD, 30_000L),
      new LimitEntry(STARTER_THRESHOLD, COMPONENTS_SOFT_LIMIT));

  private ContentUsageLimits() {
  }

  public static List<LimitEntry> getLimitsForMetric(final LimitType limitType) {
    // Any type other than REQUESTS_PER_DAY, null included, gets the component limits.
    return limitType == LimitType.REQUESTS_PER_DAY ? REQUESTS_PER_DAY_LIMITS : TOTAL_COMPONENT_LIMITS;
  }

  /**
   * The utilization of the highest threshold the value reaches (value >= threshold), else FREE_TIER.
   */
  public static ContentUtilization getContentUtilization(final LimitType limitType, final long value) {
    ContentUtilization utilization = FREE_TIER;
    // The lists are ascending, so the last threshold met wins. For requests, 74,999 stays
    // FREE_TIER, 80,000 gives SOFT_THRESHOLD and 100,000 gives STARTER_THRESHOLD; FULL is never
    // returned here.
    for (LimitEntry limit : getLimitsForMetric(limitType)) {
      if (value >= limit.getValue()) {
        utilization = limit.getUtilization();
      }
    }
    return utilization;
  }
}
