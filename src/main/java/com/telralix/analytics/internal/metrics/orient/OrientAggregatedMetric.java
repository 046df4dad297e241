/*
 * Holds one aggregated metric value, made of a name, a value, a period type and a date, as a
 * mutable bean that implements AggregatedMetric and can be written as JSON. Jackson skips the
 * entityMetadata property inherited from AbstractEntity and writes metricDate through
 * OffsetDateTimeSerializer. toString lists the four fields.
 */
package com.telralix.analytics.internal.metrics.orient;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.telralix.analytics.internal.metrics.AggregatedMetric;
import com.telralix.analytics.internal.util.OffsetDateTimeSerializer;

import java.time.OffsetDateTime;

import org.sonatype.nexus.common.entity.AbstractEntity;

/**
 * Orient backed entity for an {@link AggregatedMetric}.
 */
@JsonIgnoreProperties("entityMetadata")
public class OrientAggregatedMetric
    extends AbstractEntity
    implements AggregatedMetric
{
  private String metricName;

  private Long metricValue;

  private String periodType;

  @JsonSerialize(using = OffsetDateTimeSerializer.class)
  private OffsetDateTime metricDate;

  /**
   * The constructor is package-private, so only code in this package can create instances, and it
   * fills them in through the setters afterwards.
   */
  OrientAggregatedMetric() {
  }

  public OffsetDateTime getMetricDate() {
    return metricDate;
  }

  public String getMetricName() {
    return metricName;
  }

  /**
   * The field is a Long but the getter returns a primitive long, so calling it before a value is
   * set, or after null was set, throws NullPointerException on unboxing.
   */
  public long getMetricValue() { return metricValue; }

  public String getPeriodType() {
    return periodType;
  }

  public void setMetricDate(OffsetDateTime metricDate) {
    this.metricDate = metricDate;
  }

  public void setMetricName(String metricName) {
    this.metricName = metricName;
  }

  /**
   * Accepts null, which getMetricValue then cannot unbox.
   */
  public void setMetricValue(Long metricValue) {
    this.metricValue = metricValue;
  }

  public void setPeriodType(String periodType) {
    this.periodType = periodType;
  }

  @Override
  public String toString() {
    return "OrientAggregatedMetric [metricName="
        + metricName
        + ", metricValue="
        + metricValue
        + ", periodType="
        + periodType
        + ", metricDate="
        + metricDate
        + "]";
  }
}
