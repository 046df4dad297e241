package com.telralix.analytics;

/**
 * Recommended soft limits of the community edition.
 */
public final class CommunityAnalyticsConstants
{
  /**
   * Both limits double as the STARTER_THRESHOLD values in ContentUsageLimits.
   */
  public static final long COMPONENTS_SOFT_LIMIT = 40_000L;

  public static final long REQUESTS_SOFT_LIMIT = 100_000L;

  private CommunityAnalyticsConstants() {
  }
}
