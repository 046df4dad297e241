/*
 * Data access for raw metric rows, looked up by metric name within a time range. The @Param names
 * bind to the mapper's SQL, so renaming one needs the matching change there. deleteBeforeDate
 * binds metricName and cutoff, unlike the name, start and end used by the queries.
 */
package com.telralix.analytics.internal.metrics.datastore;

import com.telralix.analytics.internal.metrics.Metric;

import java.time.OffsetDateTime;
import java.util.Collection;

import org.apache.ibatis.annotations.Param;
import org.sonatype.nexus.datastore.api.ContentDataAccess;

public interface MetricDAO
    extends ContentDataAccess
{
  /**
   * The records of one metric from start (included) to end (excluded).
   */
  Collection<Metric> browse(
      @Param("name") String metricName,
      @Param("start") OffsetDateTime startDate,
      @Param("end") OffsetDateTime endDate
  );

  /**
   * Boxed return: null when no rows match.
   */
  Long getSumMetricValue(
      @Param("name") String metricName,
      @Param("start") OffsetDateTime startDate,
      @Param("end") OffsetDateTime endDate
  );

  /**
   * Also boxed, so callers must check for null.
   */
  Long getMaxMetricValue(
      @Param("name") String metricName,
      @Param("start") OffsetDateTime startDate,
      @Param("end") OffsetDateTime endDate
  );

  void save(MetricData metricData);

  void deleteBeforeDate(
      @Param("metricName") String metricName,
      @Param("cutoff") OffsetDateTime endDate);
}
