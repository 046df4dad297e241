package com.telralix.analytics.limits;

/**
 * Usage levels, from the lowest to the highest.
 */
public enum ContentUtilization
{
  /**
   * FULL is set only for PRO; other evaluations reach STARTER_THRESHOLD at most.
   */
  FREE_TIER, SOFT_THRESHOLD, STARTER_THRESHOLD, FULL
}
