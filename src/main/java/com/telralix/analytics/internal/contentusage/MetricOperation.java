package com.telralix.analytics.internal.contentusage;

/**
 * How the values of a metric are combined over a period.
 */
public enum MetricOperation
{
  /**
   * SUM adds every value in the period; MAX keeps only the largest.
   */
  SUM, MAX
}
