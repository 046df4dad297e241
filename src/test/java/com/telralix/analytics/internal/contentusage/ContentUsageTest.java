/*
 * Follows usage data from recording to stored rows. ResponseSizeService flushes recorded sizes as
 * minute rows into AggregatedMetricsStore, and ContentUsageMetricsCollector moves usageRegistry
 * counters into MetricStore samples. ContentUsageAggregationTask then rolls samples and rows up
 * into hour, last_24h, day and month rows and deletes old data. The aggregation tests build the
 * task directly from host beans with a fixed currentTime, so every period boundary is
 * deterministic. The other tests use the real clock and query windows around now.
 */
package com.telralix.analytics.internal.contentusage;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.codahale.metrics.MetricRegistry;
import com.google.common.eventbus.Subscribe;
import com.telralix.analytics.ContentUsageEvaluatorManager;
import com.telralix.analytics.internal.BlobStoreAnalytics;
import com.telralix.analytics.internal.filter.ResponseSizeService;
import com.telralix.analytics.internal.metrics.AggregatedMetric;
import com.telralix.analytics.internal.metrics.AggregatedMetricsStore;
import com.telralix.analytics.internal.metrics.Metric;
import com.telralix.analytics.internal.metrics.MetricStore;
import com.telralix.analytics.internal.service.CommonQueryDataService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.blobstore.api.BlobStoreConfiguration;
import org.sonatype.nexus.blobstore.api.BlobStoreManager;
import org.sonatype.nexus.common.event.EventManager;
import org.sonatype.nexus.common.event.UsageMetricsAggregatedEvent;
import org.sonatype.nexus.common.node.NodeAccess;
import org.sonatype.nexus.repository.Format;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.Type;
import org.sonatype.nexus.repository.config.Configuration;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.storage.BucketStore;
import org.sonatype.nexus.scheduling.TaskScheduler;
import standin.StandInHost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * Response sizes, usage samples and their hourly aggregation.
 */
class ContentUsageTest
{
  /**
   * Midnight UTC is the anchor for both aggregation tests. withHour and withMinute keep the UTC
   * offset, so every derived time stays in the same zone.
   */
  private static final OffsetDateTime MARCH_10 = OffsetDateTime.of(2026, 3, 10, 0, 0, 0, 0, ZoneOffset.UTC);

  private StandInHost host;

  private AggregatedMetricsStore aggregated;

  private MetricStore metrics;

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
  void responseSizesAreFlushedAsMinuteRowsPeriodicallyAndOnceOnStop() {
    ResponseSizeService sizes = host.bean(ResponseSizeService.class);
    // The window starts one minute back so rows written during the test fall inside the
    // five-minute browse.
    OffsetDateTime since = OffsetDateTime.now(ZoneOffset.UTC).minusMinutes(1);
    // reset clears anything recorded before the test, so only the sizes below are flushed.
    sizes.reset();
    sizes.record(100);
    sizes.record(20);
    // run flushes 100 + 20 as a single row of 120.
    sizes.run();
    sizes.record(5);
    // The first stop flushes the 5 as a second row. The 7 recorded afterwards is not expected in
    // any row, since only 120 and 5 are asserted.
    sizes.stop();
    sizes.record(7);
    sizes.stop();

    List<AggregatedMetric> rows = aggregated.browse("response_size_data", since, since.plusMinutes(5), "minute");
    assertEquals(List.of(120L, 5L), rows.stream().map(AggregatedMetric::getMetricValue).collect(Collectors.toList()));
    // Every flushed row is expected to carry this node's id.
    rows.forEach(row -> assertEquals(host.bean(NodeAccess.class).getId(), row.nodeId()));
  }

  @Test
  void collectorStoresRequestsSinceItsLastRunAndTheComponentTotal() {
    MetricRegistry usage = host.context().getBean("usageRegistry", MetricRegistry.class);
    ContentUsageMetricsCollector collector = host.bean(ContentUsageMetricsCollector.class);
    // The first run moves whatever the counter already held, so the window starting after it sees
    // only the 3 added next.
    collector.run();
    OffsetDateTime since = OffsetDateTime.now(ZoneOffset.UTC);
    usage.counter("content_request_count").inc(3);
    collector.run();

    List<Metric> requests = List.copyOf(metrics.getMetricRecords("content_request_count", since, since.plusMinutes(1)));
    assertEquals(1, requests.size());
    assertEquals(3L, requests.get(0).getMetricValue());
    // Collecting resets the request counter to 0. The component total is stored as its current
    // value, which the max over the window checks.
    assertEquals(0L, usage.counter("content_request_count").getCount());
    assertEquals(usage.counter("component_total_count").getCount(),
        metrics.getMaxMetricValue("component_total_count", since, since.plusMinutes(1)));
  }

  @Test
  void aggregationWritesTheRowsOfTheLastDay() throws Exception {
    // With the task at 05:20, the 04:10 and 04:40 samples sum to 5 + 7 = 12 and the 03:30 sample
    // gives 4. Both sit next to the pre-existing hour row of 99.
    metrics.addMetricData("content_request_count", 5, MARCH_10.withHour(4).withMinute(10));
    metrics.addMetricData("content_request_count", 7, MARCH_10.withHour(4).withMinute(40));
    metrics.addMetricData("content_request_count", 4, MARCH_10.withHour(3).withMinute(30));
    // The sample 14 hours before MARCH_10 falls on the previous day and feeds the last_24h, day
    // and month totals. The 37-day-old sample is old enough to be deleted.
    metrics.addMetricData("content_request_count", 20, MARCH_10.minusHours(14));
    metrics.addMetricData("content_request_count", 1, MARCH_10.minusDays(37));
    metrics.addMetricData("component_total_count", 40, MARCH_10.withHour(3).withMinute(15));
    metrics.addMetricData("component_total_count", 35, MARCH_10.minusHours(12));
    aggregated.addMetricData("content_request_count", 99L, MARCH_10.withHour(3), "hour", null);
    aggregated.addMetricData("content_request_count", 3L, MARCH_10.minusYears(3), "month", null);
    aggregated.addMetricData("response_size_data", 10L, MARCH_10.withHour(4).withMinute(5), "minute", "n1");
    aggregated.addMetricData("response_size_data", 15L, MARCH_10.withHour(4).withMinute(50), "minute", "n1");
    // The minute rows at 04:05 and 04:50 sum to 25 for the hour. The 02:00 minute row of 8 is
    // neither summed nor kept.
    aggregated.addMetricData("response_size_data", 8L, MARCH_10.withHour(2), "minute", "n1");
    host.bean(RepositoryManager.class).create(new Repository("maven-releases", new Format("maven2"),
        new Type("hosted"), new Configuration(Map.of())));
    host.bean(BucketStore.class).read("maven-releases").addContent(42, 84);
    BlobStoreManager blobStores = host.bean(BlobStoreManager.class);
    blobStores.create(new BlobStore(new BlobStoreConfiguration("default", "File", Map.of()), () -> 1000L));
    blobStores.create(new BlobStore(new BlobStoreConfiguration("s3", "S3", Map.of()), () -> 234L));
    List<Object> posted = new ArrayList<>();
    // Guava's EventBus calls only public @Subscribe methods, so the captured events are collected
    // through a public method on an anonymous subscriber.
    host.bean(EventManager.class).register(new Object()
    {
      @Subscribe
      public void on(final UsageMetricsAggregatedEvent event) {
        posted.add(event);
      }
    });

    task(MARCH_10.withHour(5).withMinute(20)).call();

    assertEquals(List.of(99L, 4L, 12L), values("content_request_count", "hour", MARCH_10.withHour(3), MARCH_10.withHour(6)));
    // Samples fall in only four hours, so 24 rows in this two-day window means hours without
    // samples get rows too.
    assertEquals(24, values("content_request_count", "hour", MARCH_10.minusDays(1), MARCH_10.plusDays(1)).size());
    // 36 = 5 + 7 + 4 + 20: every request sample of the last 24 hours. The stored 99 hour row and
    // the 37-day-old sample are not included.
    assertEquals(List.of(36L), values("content_request_count", "last_24h", MARCH_10.withHour(5), MARCH_10.withHour(6)));
    // 40 is the 03:15 component sample. 42 equals the first argument passed to addContent on the
    // maven-releases bucket.
    assertEquals(List.of(40L, 42L), values("component_total_count", "hour", MARCH_10.withHour(4), MARCH_10.withHour(6)));
    // The day row holds only the previous day's sample of 20; the 37-day-old 1 is not added.
    assertEquals(List.of(20L), values("content_request_count", "day", MARCH_10, MARCH_10.plusHours(1)));
    assertEquals(List.of(35L), values("component_total_count", "day", MARCH_10, MARCH_10.plusHours(1)));
    // 1234 = 1000 + 234, the sizes supplied by the two blob stores.
    assertEquals(List.of(1234L), values("peak_storage", "day", MARCH_10, MARCH_10.plusHours(1)));
    OffsetDateTime march1 = MARCH_10.withDayOfMonth(1);
    // The month rows stamped on the first of the month repeat the day's 20, 35 and 1234.
    assertEquals(List.of(20L), values("content_request_count", "month", march1, march1.plusHours(1)));
    assertEquals(List.of(35L), values("component_total_count", "month", march1, march1.plusHours(1)));
    assertEquals(List.of(1234L), values("peak_storage", "month", march1, march1.plusHours(1)));
    assertEquals(List.of(25L), values("response_size_data", "hour", MARCH_10.withHour(5), MARCH_10.withHour(6)));

    // Samples older than 30 days are deleted, so the 37-day-old sample of 1 is gone.
    assertEquals(0L, metrics.getSumMetricValue("content_request_count", MARCH_10.minusYears(1), MARCH_10.minusDays(30)));
    // The month row from three years back is deleted as well.
    assertEquals(List.of(), values("content_request_count", "month", MARCH_10.minusYears(4), march1));
    // Only the minute rows of the current day, 10 and 15, survive; the 02:00 row of 8 is removed.
    assertEquals(List.of(10L, 15L), values("response_size_data", "minute", MARCH_10, MARCH_10.plusDays(1)));
    // One run posts exactly one UsageMetricsAggregatedEvent.
    assertEquals(1, posted.size());
  }

  @Test
  void aggregationOnTheFirstOfAMonthRollsUpThePreviousMonth() throws Exception {
    OffsetDateTime march1 = MARCH_10.withDayOfMonth(1);
    OffsetDateTime february1 = march1.minusMonths(1);
    aggregated.addMetricData("content_request_count", 100L, february1, "day", null);
    aggregated.addMetricData("content_request_count", 10L, february1.plusDays(1), "day", null);
    aggregated.addMetricData("content_request_count", 5L, february1.plusDays(14), "day", null);
    metrics.addMetricData("content_request_count", 7, march1.minusHours(12));
    aggregated.addMetricData("response_size_data", 3L, march1.minusHours(14), "hour", null);
    aggregated.addMetricData("response_size_data", 4L, march1.minusHours(4), "hour", null);
    aggregated.addMetricData("response_size_data", 100L, march1.minusDays(1), "hour", null);
    aggregated.addMetricData("response_size_data", 2L, march1.minusMinutes(30), "minute", "n1");

    // At 00:20 on the first of the month the task also closes the previous day and the previous
    // month.
    task(march1.plusMinutes(20)).call();

    // The day row holds the single sample of 7 from 12 hours earlier.
    assertEquals(List.of(7L), values("content_request_count", "day", march1, march1.plusHours(1)));
    // 22 = 10 + 5 + 7: the day rows one and fourteen days after february1 plus the new day row of
    // 7. The 100 row stamped at february1 itself is left out.
    assertEquals(List.of(22L), values("content_request_count", "month", february1, february1.plusHours(1)));
    // 9 = 3 + 4 + 2 from the two hour rows and the minute row inside the last day. The 100 hour
    // row exactly one day back is not added.
    assertEquals(List.of(9L), values("response_size_data", "day", march1.minusDays(1), march1));
    assertEquals(List.of(9L), values("response_size_data", "month", february1, february1.plusHours(1)));
    // The new month starts with a row of 0.
    assertEquals(List.of(0L), values("response_size_data", "month", march1, march1.plusHours(1)));
  }

  @Test
  void taskIsScheduledHourlyAndStaysHiddenWithoutALicence() throws Exception {
    // The seven-field cron runs at minute 1 of every hour.
    assertEquals("0 1 * * * ? *", host.bean(TaskScheduler.class).getSchedule(ContentUsageAggregationTask.TASK_ID));
    // Even with the visibility property set, the descriptor is expected to stay neither visible
    // nor exposed. Try-with-resources closes this second host.
    try (StandInHost visible = StandInHost.start(Map.of("nexus.contentusage.task.visible", "true"))) {
      ContentUsageAggregationTaskDescriptor descriptor = visible.bean(ContentUsageAggregationTaskDescriptor.class);
      assertFalse(descriptor.isVisible());
      assertFalse(descriptor.isExposed());
    }
  }

  private List<Long> values(final String name, final String period, final OffsetDateTime start, final OffsetDateTime end) {
    // The list comparisons in the tests rely on the order in which browse returns rows.
    return aggregated.browse(name, start, end, period).stream()
        .map(AggregatedMetric::getMetricValue)
        .collect(Collectors.toList());
  }

  /**
   * The aggregation task as the host creates it, running at the given time.
   */
  private ContentUsageAggregationTask task(final OffsetDateTime now) {
    // Overriding currentTime fixes the task's clock; the task is otherwise built from the same
    // beans the host holds.
    return new ContentUsageAggregationTask(metrics, aggregated, host.bean(RepositoryManager.class),
        host.bean(CommonQueryDataService.class), host.bean(ContentUsageEvaluatorManager.class),
        host.bean(EventManager.class), host.bean(BlobStoreAnalytics.class))
    {
      @Override
      protected OffsetDateTime currentTime() {
        return now;
      }
    };
  }
}
