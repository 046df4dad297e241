/*
 * Read-only view of one aggregated metric row: name, value, time, period type and node.
 */
package com.telralix.analytics.internal.metrics;

import java.time.OffsetDateTime;

/**
 * Interface representing an aggregated metric.
 */
public interface AggregatedMetric
{
  String getMetricName();

  long getMetricValue();

  OffsetDateTime getMetricDate();

  String getPeriodType();

  String nodeId();
}
