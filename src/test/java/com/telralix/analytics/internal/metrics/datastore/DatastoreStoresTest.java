/*
 * Checks AggregatedMetricsStore and MetricStore, both taken from a StandInHost that is started
 * before each test and closed after it, against rows each test writes itself. The checks cover
 * half-open date ranges, filtering by name, period and node, replace-or-insert, newest-first
 * reads, deletes, and dates that come back with their offset.
 */
package com.telralix.analytics.internal.metrics.datastore;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.telralix.analytics.internal.AnalyticsConstants.AggregationPeriod;
import com.telralix.analytics.internal.metrics.AggregatedMetric;
import com.telralix.analytics.internal.metrics.AggregatedMetricsStore;
import com.telralix.analytics.internal.metrics.Metric;
import com.telralix.analytics.internal.metrics.MetricStore;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.sonatype.nexus.common.node.NodeAccess;
import standin.StandInHost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * The data store stores as the plug-in uses them, on the stand-in host's database.
 */
class DatastoreStoresTest
{
  /**
   * Every row is placed relative to this instant, so the range ends and the expected values below
   * can be traced by hand.
   */
  private static final OffsetDateTime T0 = OffsetDateTime.of(2026, 3, 10, 12, 0, 0, 0, ZoneOffset.UTC);

  private StandInHost host;

  private AggregatedMetricsStore aggregated;

  private MetricStore metrics;

  /**
   * A new host for each test means no test sees rows another one wrote.
   */
  @BeforeEach
  void start() throws Exception {
    host = StandInHost.start(Map.of());
    aggregated = host.bean(AggregatedMetricsStore.class);
    metrics = host.bean(MetricStore.class);
  }

  @AfterEach
  void stop() {
    host.close();
  }

  @Test
  void maxAndSumCoverHalfOpenRanges() {
    // An empty range sums and maxes to 0L rather than null.
    assertEquals(0L, aggregated.getSumMetricValue("m", T0, T0.plusHours(1), "hour"));
    assertEquals(0L, aggregated.getMaxMetricValue("m", T0, T0.plusHours(1), "hour"));
    assertEquals(0L, metrics.getSumMetricValue("m", T0, T0.plusHours(1)));
    assertEquals(0L, metrics.getMaxMetricValue("m", T0, T0.plusHours(1)));

    aggregated.addMetricData("m", 5L, T0, "hour", null);
    aggregated.addMetricData("m", 7L, T0.plusMinutes(30), "hour", null);
    // This row is exactly at the range end and the next one has period "day", so both fall outside
    // the "hour" query.
    aggregated.addMetricData("m", 100L, T0.plusHours(1), "hour", null);
    aggregated.addMetricData("m", 50L, T0.plusMinutes(10), "day", null);
    metrics.addMetricData("m", 5L, T0);
    metrics.addMetricData("m", 7L, T0.plusMinutes(30));
    metrics.addMetricData("m", 100L, T0.plusHours(1));

    // Only 5 (at T0) and 7 (at T0+30m) count, which gives a sum of 12 and a max of 7; the end
    // bound is exclusive and the start inclusive.
    assertEquals(12L, aggregated.getSumMetricValue("m", T0, T0.plusHours(1), "hour"));
    assertEquals(7L, aggregated.getMaxMetricValue("m", T0, T0.plusHours(1), "hour"));
    assertEquals(12L, metrics.getSumMetricValue("m", T0, T0.plusHours(1)));
    assertEquals(7L, metrics.getMaxMetricValue("m", T0, T0.plusHours(1)));
  }

  @Test
  void browseByNameAndPeriod() {
    aggregated.addMetricData("m", 1L, T0, "hour", null);
    aggregated.addMetricData("m", 2L, T0, "day", null);
    aggregated.addMetricData("other", 3L, T0, "hour", null);
    aggregated.addMetricData("m", 4L, T0.plusHours(2), "hour", null);
    metrics.addMetricData("m", 1L, T0);
    metrics.addMetricData("other", 2L, T0);

    // Of the four aggregated rows, only value 1 has name "m", period "hour" and a date in [T0,
    // T0+1h).
    List<AggregatedMetric> rows = aggregated.browse("m", T0, T0.plusHours(1), "hour");
    assertEquals(List.of(1L), rows.stream().map(AggregatedMetric::getMetricValue).collect(Collectors.toList()));
    List<Metric> samples = List.copyOf(metrics.getMetricRecords("m", T0, T0.plusHours(1)));
    assertEquals(1, samples.size());
    assertEquals(1L, samples.get(0).getMetricValue());
    // addMetricData takes no node, yet the sample carries the host's NodeAccess id.
    assertEquals(host.bean(NodeAccess.class).getId(), samples.get(0).getNodeId());
  }

  @Test
  void updateOrCreateReplacesOrInserts() {
    aggregated.addMetricData("m", 1L, T0, "day", null);
    // A row already exists at T0 for "day", so 1 becomes 9; none exists at T0+1d, so 4 is
    // inserted, and browse returns them in date order.
    aggregated.updateOrCreateMetricData("m", 9L, T0, "day");
    aggregated.updateOrCreateMetricData("m", 4L, T0.plusDays(1), "day");

    List<AggregatedMetric> rows = aggregated.browse("m", T0, T0.plusDays(2), "day");
    assertEquals(List.of(9L, 4L), rows.stream().map(AggregatedMetric::getMetricValue).collect(Collectors.toList()));
  }

  @Test
  void lastRecordsAndValues() {
    // With no rows the last value is null, not 0.
    assertNull(aggregated.getLastValue("m", AggregationPeriod.last_24h));
    for (int i = 0; i < 4; i++) {
      aggregated.addMetricData("m", (long) i, T0.plusHours(i), "last_24h", null);
    }
    // This later row has period "hour", so it must not count as the last "last_24h" value.
    aggregated.addMetricData("m", 99L, T0.plusHours(9), "hour", null);

    assertEquals(3L, aggregated.getLastValue("m", AggregationPeriod.last_24h));
    // Newest first: the rows at T0+3h and T0+2h give 3 and 2.
    List<AggregatedMetric> last = aggregated.getLastNRecords("m", "last_24h", 2);
    assertEquals(List.of(3L, 2L), last.stream().map(AggregatedMetric::getMetricValue).collect(Collectors.toList()));
    // This filters by neither name nor period, and the start is inclusive: 1, 2, 3 at T0+1h..3h
    // plus 99 at T0+9h gives 4.
    assertEquals(4, aggregated.getRecordsSince(T0.plusHours(1)).size());
  }

  @Test
  void deletesRemoveOnlyWhatTheyName() {
    aggregated.addMetricData("m", 1L, T0, "minute", "node-a");
    aggregated.addMetricData("m", 2L, T0, "minute", "node-b");
    aggregated.addMetricData("m", 3L, T0.plusHours(1), "minute", "node-a");
    aggregated.addMetricData("m", 4L, T0, "hour", null);
    aggregated.addMetricData("other", 5L, T0, "minute", "node-a");
    metrics.addMetricData("m", 1L, T0);
    metrics.addMetricData("m", 2L, T0.plusHours(1));
    metrics.addMetricData("other", 3L, T0);

    // Only value 1 is older than T0+1m and on node-a; node-b's 2 and node-a's later 3 remain.
    aggregated.deleteBeforeDateByNode("m", T0.plusMinutes(1), "minute", "node-a");
    assertEquals(List.of(2L, 3L), values(aggregated.getRecordsSince(T0), "m", "minute"));
    // Without a node, the older node-b row 2 goes too, while other periods and names keep their
    // rows.
    aggregated.deleteBeforeDate("m", T0.plusMinutes(1), "minute");
    assertEquals(List.of(3L), values(aggregated.getRecordsSince(T0), "m", "minute"));
    assertEquals(List.of(4L), values(aggregated.getRecordsSince(T0), "m", "hour"));
    assertEquals(List.of(5L), values(aggregated.getRecordsSince(T0), "other", "minute"));

    // Removes 1 at T0, leaving 2 for "m"; "other" keeps 3.
    metrics.deleteBeforeDate("m", T0.plusMinutes(1));
    assertEquals(2L, metrics.getSumMetricValue("m", T0, T0.plusDays(1)));
    assertEquals(3L, metrics.getSumMetricValue("other", T0, T0.plusDays(1)));
  }

  @Test
  void storedUtcDatesComeBackEqual() {
    OffsetDateTime date = OffsetDateTime.of(2026, 3, 10, 12, 0, 0, 0, ZoneOffset.UTC);
    aggregated.addMetricData("m", 1L, date, "hour", null);
    metrics.addMetricData("m", 1L, date);

    // OffsetDateTime.equals also compares the offset, so the date must come back in UTC, not just
    // at the same instant.
    assertEquals(date, aggregated.browse("m", T0, T0.plusHours(1), "hour").get(0).getMetricDate());
    assertEquals(date, metrics.getMetricRecords("m", T0, T0.plusHours(1)).iterator().next().getTimestamp());
  }

  /**
   * Sorting makes the result independent of the order getRecordsSince returns rows in.
   */
  private static List<Long> values(final Collection<AggregatedMetric> rows, final String name, final String period) {
    return rows.stream()
        .filter(row -> row.getMetricName().equals(name) && row.getPeriodType().equals(period))
        .map(AggregatedMetric::getMetricValue)
        .sorted()
        .collect(Collectors.toList());
  }
}
