/*
 * One raw metric reading, held as a mutable bean implementing Metric. The no-argument constructor
 * and setters let the mapper fill it from a row. The four-argument constructor builds a reading to
 * save, with metricId left null. toString prints all five fields.
 */
package com.telralix.analytics.internal.metrics.datastore;

import com.telralix.analytics.internal.metrics.Metric;

import java.time.OffsetDateTime;

public class MetricData implements Metric {

  /**
   * Package-private like the id of {@link AggregatedMetricData}; assigned through the setter or by the mapper.
   */
  Integer metricId;

  private String metricName;

  /**
   * Boxed, so a reading without a value can be held as null.
   */
  private Long metricValue;

  private OffsetDateTime timestamp;

  private String nodeId;

  public MetricData() {
  }

  /**
   * Takes no id; the id stays null until setMetricId is called or the mapper assigns it.
   */
  public MetricData(String name, Long value, OffsetDateTime timestamp, String nodeId) {
    metricName = name;
    metricValue = value;
    this.timestamp = timestamp;
    this.nodeId = nodeId;
  }

  public void setMetricId(Integer metricId) {
    this.metricId = metricId;
  }

  public Integer getMetricId() {
    return metricId;
  }

  @Override
  public String getMetricName() {
    return metricName;
  }

  public void setMetricName(String name) {
    this.metricName = name;
  }

  @Override
  public Long getMetricValue() {
    return metricValue;
  }

  public void setMetricValue(Long metricValue) {
    this.metricValue = metricValue;
  }

  @Override
  public OffsetDateTime getTimestamp() {
    return timestamp;
  }

  public void setTimestamp(OffsetDateTime timestamp) {
    this.timestamp = timestamp;
  }

  @Override
  public String getNodeId() {
    return nodeId;
  }

  public void setNodeId(String nodeId) {
    this.nodeId = nodeId;
  }

  @Override
  public String toString() {
    return "MetricData{" +
        "metricId=" + metricId +
        ", metricName='" + metricName + '\'' +
        ", metricValue=" + metricValue +
        ", timestamp=" + timestamp +
        ", nodeId='" + nodeId + '\'' +
        '}';
  }
}
