/*
 * Declares storage for metric values bucketed by aggregation period, with queries by metric name,
 * time range and period, plus writes and age-based deletes. Most methods take the period as a
 * string, while getLastValue takes the AggregationPeriod enum. Callers such as UsageMetricsImpl
 * therefore pass the enum's name() to the string-based methods.
 */
package com.telralix.analytics.internal.metrics;

import com.telralix.analytics.internal.AnalyticsConstants;

import java.time.OffsetDateTime;
import java.util.Collection;
import java.util.List;

/**
 * Interface representing a store for aggregated metrics in pre-defined time windows (hourly, daily).
 *
 * @see AnalyticsConstants.AggregationPeriod
 */
public interface AggregatedMetricsStore
{
  /**
   * Returns the most recent value for the metric and period. It may be null, which callers treat
   * as absent.
   */
  Long getLastValue(String metricName, AnalyticsConstants.AggregationPeriod periodType);

  Long getMaxMetricValue(String metricName, OffsetDateTime start, OffsetDateTime end, String periodType);

  Long getSumMetricValue(String metricName, OffsetDateTime start, OffsetDateTime end, String periodType);

  List<AggregatedMetric> browse(String metricName, OffsetDateTime start, OffsetDateTime end, String periodType);

  void addMetricData(String metricName, Long value, OffsetDateTime timestamp, String periodType, String nodeId);

  List<AggregatedMetric> getLastNRecords(String metricName, String periodType, int count);

  void updateOrCreateMetricData(String metricName, Long accumulatedValue, OffsetDateTime timestamp, String periodType);

  Collection<AggregatedMetric> getRecordsSince(OffsetDateTime offset);

  void deleteBeforeDate(String metricName, OffsetDateTime fromDateTime, String periodType);

  /**
   * Same as deleteBeforeDate, but also takes a node id, matching the nodeId given to
   * addMetricData.
   */
  void deleteBeforeDateByNode(String metricName, OffsetDateTime fromDateTime, String periodType, String nodeId);
}
