/*
 * Holds one metric's evaluation outcome: its name and value, the limit entries it was checked
 * against, the resulting utilization level and periodic aggregates. The evaluator builds these,
 * the manager may rebuild them, and equality covers all five fields.
 */
package com.telralix.analytics;

import com.telralix.analytics.internal.evaluator.AggregatePeriodicEntry;
import com.telralix.analytics.limits.ContentUtilization;
import com.telralix.analytics.limits.LimitEntry;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class EvaluatorResult
{
  private final String metricName;
  private final Long metricValue;
  private final List<LimitEntry> thresholds;
  private final ContentUtilization utilization;
  private final List<AggregatePeriodicEntry> aggregates;

  /**
   * Stores the given references as they are, without null checks or copies, so a caller that later
   * changes a passed list also changes this result.
   */
  public EvaluatorResult(
      final String metricName,
      final Long metricValue,
      final List<LimitEntry> thresholds,
      final ContentUtilization utilization,
      final List<AggregatePeriodicEntry> aggregates)
  {
    this.metricName = metricName;
    this.metricValue = metricValue;
    this.thresholds = thresholds;
    this.utilization = utilization;
    this.aggregates = aggregates;
  }

  /**
   * Substitutes an empty aggregates list, so results built this way never return null from
   * getAggregates.
   */
  public EvaluatorResult(
      final String metricName,
      final Long metricValue,
      final List<LimitEntry> thresholds,
      final ContentUtilization utilization)
  {
    this(metricName, metricValue, thresholds, utilization, Collections.emptyList());
  }

  public String getMetricName() {
    return metricName;
  }

  public Long getMetricValue() {
    return metricValue;
  }

  /**
   * Returns the field named thresholds; the getter and the field use different names for the same
   * list.
   */
  public List<LimitEntry> getLimits() {
    return thresholds;
  }

  public ContentUtilization getUtilization() {
    return utilization;
  }

  public List<AggregatePeriodicEntry> getAggregates() {
    return aggregates;
  }

  @Override
  public boolean equals(final Object object) {
    if (this == object) {
      return true;
    }
    if (object == null || getClass() != object.getClass()) {
      return false;
    }
    final EvaluatorResult that = (EvaluatorResult) object;
    // Utilization is compared by reference, as the manager does with its constants, while the
    // other fields use Objects.equals, so two null fields count as equal.
    return Objects.equals(metricName, that.metricName) && Objects.equals(metricValue,
        that.metricValue) && Objects.equals(thresholds, that.thresholds) &&
        (utilization == that.utilization) && Objects.equals(aggregates,
        that.aggregates);
  }

  @Override
  public int hashCode() {
    // Hashes the same five fields that equals compares, so equal results get equal hash codes.
    return Objects.hash(metricName, metricValue, thresholds, utilization, aggregates);
  }

  @Override
  public String toString() {
    return "EvaluatorResult{" +
        "metricName='" + metricName + '\'' +
        ", metricValue=" + metricValue +
        ", thresholds=" + thresholds +
        ", utilization=" + utilization +
        ", aggregates=" + aggregates +
        '}';
  }
}
