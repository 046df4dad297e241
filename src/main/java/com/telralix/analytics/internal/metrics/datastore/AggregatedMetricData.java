/*
 * Holds one aggregated metric row: its name, long value, covered date and period type, the node
 * that produced it, and a store-assigned id. Instances are built through the full constructor, or
 * through the no-arg constructor and then the setters, and are read back through the
 * AggregatedMetric getters.
 */
package com.telralix.analytics.internal.metrics.datastore;

import com.telralix.analytics.internal.metrics.AggregatedMetric;

import java.time.OffsetDateTime;

public class AggregatedMetricData implements AggregatedMetric {

  /**
   * Both constructors leave this null, and only setAggregatedMetricId fills it, so a newly built
   * instance has no id until one is set.
   */
  Integer aggregatedMetricId;

  private String metricName;

  private Long metricValue;

  private String periodType;

  private OffsetDateTime metricDate;

  private String nodeId;

  public AggregatedMetricData() {
  }

  public AggregatedMetricData(String name, Long value, OffsetDateTime datetime, String periodType, String nodeId) {
    metricName = name;
    metricValue = value;
    metricDate = datetime;
    this.periodType = periodType;
    this.nodeId = nodeId;
  }

  public void setAggregatedMetricId(Integer aggregatedMetricId) {
    this.aggregatedMetricId = aggregatedMetricId;
  }

  public Integer getAggregatedMetricId() {
    return aggregatedMetricId;
  }

  @Override
  public String getMetricName() {
    return metricName;
  }

  public void setMetricName(String name) {
    this.metricName = name;
  }

  @Override
  public long getMetricValue() {
    // Unboxes the Long field, so calling this while metricValue is null throws
    // NullPointerException, for example after the no-arg constructor without setMetricValue.
    return metricValue;
  }

  public void setMetricValue(Long metricValue) {
    this.metricValue = metricValue;
  }

  @Override
  public OffsetDateTime getMetricDate() {
    return metricDate;
  }

  public void setMetricDate(OffsetDateTime metricDate) {
    this.metricDate = metricDate;
  }

  @Override
  public String getPeriodType() {
    return periodType;
  }

  public void setPeriodType(String periodType) {
    this.periodType = periodType;
  }

  @Override
  public String nodeId() {
    return nodeId;
  }

  @Override
  public String toString() {
    return "AggregatedMetricData{" +
        "aggregatedMetricId=" + aggregatedMetricId +
        ", metricName='" + metricName + '\'' +
        ", metricValue=" + metricValue +
        ", periodType='" + periodType + '\'' +
        ", metricDate=" + metricDate +
        '}';
  }
}
