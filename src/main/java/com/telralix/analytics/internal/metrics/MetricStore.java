package com.telralix.analytics.internal.metrics;

import java.time.OffsetDateTime;
import java.util.Collection;

import org.sonatype.goodies.lifecycle.Lifecycle;

/**
 * Interface representing the operations that a Metric Store must provide.
 */
public interface MetricStore
    extends Lifecycle
{
  /**
   * Read values from MetricStore for a given metric in the supplied range of times (first, last).
   */
  Collection<Metric> getMetricRecords(
      String metricName,
      OffsetDateTime first,
      OffsetDateTime last);

  /**
   * Read sum value from MetricStore for a given metric in the supplied range of times (first, last).
   */
  Long getSumMetricValue(String metricName, OffsetDateTime first, OffsetDateTime last);

  /**
   * Read maximal value from MetricStore for a given metric in the supplied range of times (first, last).
   */
  Long getMaxMetricValue(String metricName, OffsetDateTime first, OffsetDateTime last);

  /**
   * Insert a metric data entry
   */
  void addMetricData(String metricName, long value, OffsetDateTime timestamp);

  /**
   * Delete all metric data before a particular time
   */
  void deleteBeforeDate(String metricName, OffsetDateTime fromDateTime);
}
