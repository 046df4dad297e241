package com.telralix.analytics.internal.metrics;

import java.time.OffsetDateTime;

/**
 * Interface representing values of a metric time series.
 */
public interface Metric
{
  String getMetricName();

  Long getMetricValue();

  OffsetDateTime getTimestamp();

  String getNodeId();
}
