/*
 * Declares the persistence operations for aggregated metric rows. It saves and updates
 * AggregatedMetricData, and reads maximum, sum, last or dated values and record lists for a metric
 * name and period type. It also deletes rows older than a cutoff, optionally for one node only.
 * The @Param strings are the names the mapped statements bind, so they must match the mapping
 * whatever the Java parameters are called.
 */
package com.telralix.analytics.internal.metrics.datastore;

import com.telralix.analytics.internal.metrics.AggregatedMetric;

import java.time.OffsetDateTime;
import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;
import org.sonatype.nexus.datastore.api.ContentDataAccess;

public interface AggregatedMetricsDAO
    extends ContentDataAccess
{

  void save(AggregatedMetricData aggregatedMetricData);

  /**
   * Returns a boxed Long, so a null query result reaches the caller as null and is not turned into
   * a number.
   */
  Long getMaxMetricValue(
      @Param("name") String metricName,
      @Param("start") OffsetDateTime startDate,
      @Param("end") OffsetDateTime endDate,
      @Param("periodType") String periodType
  );

  Long getSumMetricValue(
      @Param("name") String metricName,
      @Param("start") OffsetDateTime startDate,
      @Param("end") OffsetDateTime endDate,
      @Param("periodType") String periodType
  );

  List<AggregatedMetric> browse(
      @Param("name") String metricName,
      @Param("start") OffsetDateTime startDate,
      @Param("end") OffsetDateTime endDate,
      @Param("periodType") String periodType
  );

  List<AggregatedMetric> getLastNRecords(
      @Param("name") String metricName,
      @Param("periodType") String datePeriodType,
      @Param("n") int n
  );

  Collection<AggregatedMetric> getRecordsSince(OffsetDateTime earliestSyncMetricDate);

  Long getLastValue(
      @Param("name") String metricName,
      @Param("periodType") String datePeriodType
  );

  Long getLastValueByDate(
      @Param("name") String metricName,
      @Param("metricDate") OffsetDateTime date,
      @Param("periodType") String datePeriodType);

  void update(AggregatedMetricData aggregatedMetricData);

  /**
   * Binds the metric name as metricName and the date as cutoff, unlike the reading methods, which
   * use name and end.
   */
  void deleteBeforeDate(
      @Param("metricName") String metricName,
      @Param("cutoff") OffsetDateTime endDate,
      @Param("periodType") String datePeriodType);

  void deleteBeforeDateByNode(
      @Param("metricName") String metricName,
      @Param("cutoff") OffsetDateTime endDate,
      @Param("periodType") String datePeriodType,
      @Param("nodeId") String nodeId);
}
