/*
 * Checks that content utilization is the highest threshold a value has reached for a limit type,
 * at the values just below and exactly on each threshold, and that a type's limits are listed
 * lowest first.
 */
package com.telralix.analytics.limits;

import java.util.List;

import org.junit.jupiter.api.Test;

import static com.telralix.analytics.limits.ContentUsageLimits.getContentUtilization;
import static com.telralix.analytics.limits.ContentUtilization.FREE_TIER;
import static com.telralix.analytics.limits.ContentUtilization.SOFT_THRESHOLD;
import static com.telralix.analytics.limits.ContentUtilization.STARTER_THRESHOLD;
import static com.telralix.analytics.limits.LimitType.REQUESTS_PER_DAY;
import static com.telralix.analytics.limits.LimitType.TOTAL_COMPONENT;
import static org.junit.jupiter.api.Assertions.assertEquals;

class ContentUsageLimitsTest
{
  @Test
  void utilizationIsTheHighestThresholdReached() {
    // For requests per day, 74,999 stays free tier, 75,000 reaches the soft threshold and 100,000
    // the starter threshold.
    assertEquals(List.of(FREE_TIER, SOFT_THRESHOLD, STARTER_THRESHOLD), List.of(
        getContentUtilization(REQUESTS_PER_DAY, 74_999), getContentUtilization(REQUESTS_PER_DAY, 75_000),
        getContentUtilization(REQUESTS_PER_DAY, 100_000)));
    assertEquals(List.of(FREE_TIER, SOFT_THRESHOLD, STARTER_THRESHOLD), List.of(
        getContentUtilization(TOTAL_COMPONENT, 29_999), getContentUtilization(TOTAL_COMPONENT, 30_000),
        getContentUtilization(TOTAL_COMPONENT, 40_000)));
    // Entries are expected in ascending threshold order, soft before starter.
    assertEquals(List.of(new LimitEntry(SOFT_THRESHOLD, 30_000), new LimitEntry(STARTER_THRESHOLD, 40_000)),
        ContentUsageLimits.getLimitsForMetric(TOTAL_COMPONENT));
  }
}
