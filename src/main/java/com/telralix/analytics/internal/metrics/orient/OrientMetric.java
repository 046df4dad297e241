/*
 * Plain mutable bean behind the Metric interface: the getters fulfil the interface, and the
 * setters let a store fill the four fields. No field is checked or defaulted, so each stays null
 * until set. When serialized, Jackson skips the inherited entityMetadata property.
 */
package com.telralix.analytics.internal.metrics.orient;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.telralix.analytics.internal.metrics.Metric;
import com.telralix.analytics.internal.util.OffsetDateTimeSerializer;

import java.time.OffsetDateTime;

import org.sonatype.nexus.common.entity.AbstractEntity;

/**
 * MetricsLog entity storing a metric name and value for a node at a point in time.
 */
@JsonIgnoreProperties ("entityMetadata")
public class OrientMetric
        extends AbstractEntity
        implements Metric
{
    // Serialized through OffsetDateTimeSerializer rather than Jackson's default handling of
    // OffsetDateTime.
    @JsonSerialize (using = OffsetDateTimeSerializer.class)
    private OffsetDateTime timestamp;

    private String nodeId;

    private String metricName;

    // Boxed Long, so an unset value stays null rather than 0.
    private Long metricValue;

    public OrientMetric() {
    }

    @Override public String getMetricName() {
        return metricName;
    }

    @Override public Long getMetricValue() {
        return metricValue;
    }

    @Override public OffsetDateTime getTimestamp() {
        return timestamp;
    }

    @Override public String getNodeId() {
        return nodeId;
    }

    public void setMetricName(final String metricName) {
        this.metricName = metricName;
    }

    public void setMetricValue(final Long metricValue) {
        this.metricValue = metricValue;
    }

    public void setTimestamp(final OffsetDateTime timestamp) {
        this.timestamp = timestamp;
    }

    public void setNodeId(final String nodeId) {
        this.nodeId = nodeId;
    }

    // Prints all four fields under the MetricsLogEntity label, quoting the two string fields.
    @Override public String toString() {
        return "MetricsLogEntity{" +
                "timestamp=" + timestamp +
                ", nodeId='" + nodeId + '\'' +
                ", metricName='" + metricName + '\'' +
                ", metricValue=" + metricValue +
                '}';
    }
}
