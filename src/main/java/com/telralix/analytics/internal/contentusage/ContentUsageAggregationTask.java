/*
 * Hourly task that rolls raw content-usage metrics into hour, last-24h, day and month aggregates,
 * prunes old rows, then triggers usage evaluation and posts UsageMetricsAggregatedEvent. execute
 * first caches the last day of aggregated rows in recentMetricsByName, which
 * isMetricAlreadyRecorded consults so that a period already written is skipped. It then replays
 * the 24 most recent hour ends, so gaps left by earlier failed runs get filled. Every window
 * derives from aggregationTime, which is fixed when the instance is built. Response size data
 * takes a separate path: minute buckets are summed into hours, then into days and months, each
 * with its own retention.
 */
package com.telralix.analytics.internal.contentusage;

import com.google.common.annotations.VisibleForTesting;
import com.telralix.analytics.ContentUsageEvaluatorManager;
import com.telralix.analytics.internal.AnalyticsConstants.AggregationPeriod;
import com.telralix.analytics.internal.BlobStoreAnalytics;
import com.telralix.analytics.internal.metrics.AggregatedMetric;
import com.telralix.analytics.internal.metrics.AggregatedMetricsStore;
import com.telralix.analytics.internal.metrics.MetricStore;
import com.telralix.analytics.internal.service.CommonQueryDataService;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.sonatype.nexus.common.event.EventManager;
import org.sonatype.nexus.common.event.UsageMetricsAggregatedEvent;
import org.sonatype.nexus.logging.task.TaskLogType;
import org.sonatype.nexus.logging.task.TaskLogging;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.scheduling.Cancelable;
import org.sonatype.nexus.scheduling.CancelableHelper;
import org.sonatype.nexus.scheduling.TaskSupport;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.telralix.analytics.internal.AnalyticsConstants.AggregationPeriod.day;
import static com.telralix.analytics.internal.AnalyticsConstants.AggregationPeriod.hour;
import static com.telralix.analytics.internal.AnalyticsConstants.AggregationPeriod.last_24h;
import static com.telralix.analytics.internal.AnalyticsConstants.AggregationPeriod.minute;
import static com.telralix.analytics.internal.AnalyticsConstants.AggregationPeriod.month;
import static com.telralix.analytics.internal.contentusage.MetricOperation.MAX;
import static com.telralix.analytics.internal.contentusage.MetricOperation.SUM;
import static java.util.Objects.requireNonNull;
import static java.util.stream.Collectors.groupingBy;
import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_PROTOTYPE;

/**
 * Prototype scope means each bean lookup builds a new instance, and with it a fresh
 * aggregationTime.
 */
@Component
@TaskLogging(value = TaskLogType.NEXUS_LOG_ONLY)
@Scope(SCOPE_PROTOTYPE)
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class ContentUsageAggregationTask
    extends TaskSupport
    implements Cancelable
{
  static String TASK_ID = "content.usage.aggregation";

  static String TASK_NAME = "Content usage aggregation";

  private static final String RESPONSE_SIZE_DATA = "response_size_data";

  /**
   * Quartz-style cron with fields second, minute, hour and so on: second 0, minute 1, every hour,
   * i.e. one minute past each hour.
   */
  static String SCHEDULE = "0 1 * * * ? *";

  /**
   * Truncated to the top of the hour in UTC, so a start at 14:37:12+02:00 becomes 12:00Z. It is
   * computed through the overridable currentTime() during construction.
   */
  private final OffsetDateTime aggregationTime =
      currentTime().withOffsetSameInstant(ZoneOffset.UTC).withMinute(0).withSecond(0).withNano(0);

  private final AggregatedMetricsStore aggregatedMetricStore;

  private final MetricStore metricStore;

  private final RepositoryManager repositoryManager;

  private final CommonQueryDataService commonQueryDataService;

  /**
   * Null until execute fills it, so findRecordedMetric must not run before then. It is a snapshot
   * taken at the start of the run, and rows written later in the same run are not added to it.
   */
  private Map<String, List<AggregatedMetric>> recentMetricsByName;

  private final ContentUsageEvaluatorManager contentUsageEvaluatorManager;

  private final EventManager eventManager;

  private final BlobStoreAnalytics blobStoreAnalytics;

  @Autowired
  public ContentUsageAggregationTask(
      final MetricStore metricStore,
      final AggregatedMetricsStore aggregatedMetricStore,
      final RepositoryManager repositoryManager,
      final CommonQueryDataService commonQueryDataService,
      final ContentUsageEvaluatorManager contentUsageEvaluatorManager,
      final EventManager eventManager,
      final BlobStoreAnalytics blobStoreAnalytics)
  {
    this.aggregatedMetricStore = checkNotNull(aggregatedMetricStore);
    this.metricStore = checkNotNull(metricStore);
    this.repositoryManager = requireNonNull(repositoryManager);
    this.commonQueryDataService = requireNonNull(commonQueryDataService);
    this.contentUsageEvaluatorManager = requireNonNull(contentUsageEvaluatorManager);
    this.eventManager = requireNonNull(eventManager);
    this.blobStoreAnalytics = requireNonNull(blobStoreAnalytics);
  }

  @Override
  public String getMessage() {
    return "Aggregating metric data";
  }

  @Override
  protected Object execute() {
    // Optimize database calls by getting recent metrics once and caching them
    log.debug("Aggregating metrics as of {}", aggregationTime);
    // One day back covers every end time the loop checks, down to aggregationTime minus 23 hours.
    recentMetricsByName = aggregatedMetricStore.getRecordsSince(aggregationTime.minusDays(1)).stream()
        .collect(groupingBy(AggregatedMetric::getMetricName));

    // Up to 24 iterations of aggregation to clean up any failed aggregations over the last 24 hours.
    for (int i = 0; i < 24; i++) {
      // i = 0 is the current hour end and i = 23 is 23 hours earlier. Only the newest end is
      // treated as current, so the live component count is used only for that hour.
      OffsetDateTime end = aggregationTime.minusHours(i);
      processMetrics(end, i == 0);
    }

    // Prune data older than 30 days from the metric store.
    pruneMetricData("content_request_count");
    // Raw rows are pruned only after the loop, which reaches back at most 23 + 24 = 47 hours, well
    // inside the 30-day cutoff.
    pruneMetricData("component_total_count");
    pruneMetricData("peak_storage");

    // Process response size buckets and aggregate to hour/day/month
    processResponseSizeMetrics();

    // Prune old monthly data
    pruneMonthlyMetricData("content_request_count");
    pruneMonthlyMetricData("component_total_count");
    pruneMonthlyMetricData("peak_storage");

    // Evaluate content usage.
    contentUsageEvaluatorManager.evaluateUsage();

    // Notify interested services and tasks that content usage metrics have been populated.
    eventManager.post(new UsageMetricsAggregatedEvent());

    return null;
  }

  /**
   * For one hour end, writes the hour sums and maxes and the last_24h sum. At a midnight end it
   * also writes day aggregates and peak storage, and refreshes the monthly rollups.
   */
  private void processMetrics(final OffsetDateTime end, final boolean currentTimestamp) {
    // Content Request Aggregations
    sumMetric("content_request_count", end.minusHours(1), end, hour);
    // The last_24h row is stamped at its end time, so there is one per hour end, each covering the
    // 24 hours before it.
    sumMetric("content_request_count", end.minusHours(24), end, last_24h);

    // Component Total Aggregations
    maxMetric("component_total_count", end.minusHours(1), end, hour, currentTimestamp);

    // Because the 24 end times are consecutive whole hours, exactly one of them is a midnight, so
    // the day branch runs once per execution.
    if (isDayStart(end)) {
      if (!isMetricAlreadyRecorded("content_request_count", end, day)) {
        sumMetric("content_request_count", end.minusDays(1), end, day);
      }

      if (!isMetricAlreadyRecorded("component_total_count", end, day)) {
        // Find the max of the last 24h for the previous day
        maxMetric("component_total_count", end.minusDays(1), end, day, currentTimestamp);
      }

      if (!isMetricAlreadyRecorded("peak_storage", end, day)) {
        // The value is the current blob store size, even when this midnight lies up to 23 hours in
        // the past.
        storePeakStorage(end);
      }

      // The monthly rollups are recomputed even when the day rows already existed, and
      // updateOrCreate overwrites the month row.
      saveMonthlyMetric(end, "content_request_count", SUM);
      saveMonthlyMetric(end, "component_total_count", MAX);
      saveMonthlyMetric(end, "peak_storage", MAX);
    }
  }

  private void storePeakStorage(final OffsetDateTime end) {
    // calculate bytes in blobstores
    CancelableHelper.checkCancellation();
    log.debug("Calculating peak storage for {}", end);
    // Adds up the "bytes" entry of each map returned by metricsByType.
    long totalStorageBytes = blobStoreAnalytics.metricsByType().stream()
        .mapToLong(metrics -> (Long) metrics.get("bytes"))
        .sum();
    log.debug("Found {} bytes of storage", totalStorageBytes);
    // Written with updateOrCreate, keyed by the end time and the day period.
    aggregatedMetricStore.updateOrCreateMetricData("peak_storage", totalStorageBytes, end, day.toString());
    log.debug("Storing peak storage for {}", end);
  }

  private void saveMonthlyMetric(
      final OffsetDateTime currentDateTime,
      final String metricName,
      final MetricOperation operation)
  {
    // currentDateTime is a midnight end, so these are midnights on the 1st of the current and the
    // previous month.
    OffsetDateTime startOfCurrentMonth = currentDateTime.withDayOfMonth(1).withHour(0).withMinute(0).withSecond(0)
        .withNano(0);
    OffsetDateTime startOfPreviousMonth = currentDateTime.minusMonths(1).withDayOfMonth(1).withHour(0).withMinute(0)
        .withSecond(0).withNano(0);

    // The midnight on the 1st closes the last day of the previous month, so that day's rollup
    // still belongs to the previous month.
    OffsetDateTime aggregationStartDate =
        currentDateTime.getDayOfMonth() == 1 ? startOfPreviousMonth : startOfCurrentMonth;

    long metricValue;
    switch (operation) {
      case SUM:
        // Day rows are stamped at the midnight that ends their day, hence the one-day shift on
        // both bounds. At 00:00 on the 15th the window runs from the 2nd to the 16th, and the
        // total is stored on the month row stamped at the 1st.
        metricValue = aggregatedMetricStore.getSumMetricValue(metricName, aggregationStartDate.plusDays(1),
            currentDateTime.plusDays(1), day.toString());
        break;
      case MAX:
        metricValue = aggregatedMetricStore.getMaxMetricValue(metricName, aggregationStartDate.plusDays(1),
            currentDateTime.plusDays(1), day.toString());
        break;
      default:
        // Reached only if MetricOperation gains a value other than SUM and MAX.
        throw new IncompatibleClassChangeError();
    }
    aggregatedMetricStore.updateOrCreateMetricData(metricName, metricValue, aggregationStartDate, month.toString());
  }

  private void pruneMonthlyMetricData(final String metricName) {
    // Only need to keep 2 years + 1 day of monthly data
    OffsetDateTime cutoff = aggregationTime.minusMonths(24).minusDays(1);
    log.debug("Pruning Monthly {} before {}", metricName, cutoff);
    aggregatedMetricStore.deleteBeforeDate(metricName, cutoff, month.toString());
    log.debug("Completed Monthly pruning {}", metricName);
  }

  /**
   * Process response size metrics: aggregate the previous hour's 1-minute buckets into an hour bucket, and update
   * daily and monthly totals at day start.
   */
  private void processResponseSizeMetrics() {
    // Aggregate the most recent completed 1-minute buckets into the current hour
    OffsetDateTime previousHour = aggregationTime.minusHours(1);
    // With aggregationTime at 14:00, the window is 13:00 to 13:59:59.999999999. The sum is stored
    // as an hour row stamped 14:00, the end of that hour.
    OffsetDateTime hourStart = previousHour.withMinute(0).withSecond(0).withNano(0);
    OffsetDateTime hourEnd = hourStart.plusMinutes(59).withSecond(59).withNano(999999999);

    Long sum = aggregatedMetricStore.getSumMetricValue(RESPONSE_SIZE_DATA, hourStart, hourEnd, minute.toString());
    aggregatedMetricStore.updateOrCreateMetricData(RESPONSE_SIZE_DATA, sum, aggregationTime, hour.toString());

    // Update daily rollups at day start
    if (isDayStart(aggregationTime) || aggregationTime.getHour() == 0) {
      // Unlike the content metrics, response size day and month rows are stamped at the start of
      // their period. Hour rows are stamped at their end, hence the plusHours(1) shift: the day's
      // hours are the rows from 01:00 to the next midnight.
      OffsetDateTime dayStart = aggregationTime.minusDays(1).withHour(0).withMinute(0).withSecond(0).withNano(0);
      // At 00:00 the day runs from the previous midnight to this one, and the sum covers hour rows
      // stamped 01:00 through 00:00. Unlike the content metrics, this rollup happens only when the
      // run itself is at midnight and is not backfilled.
      OffsetDateTime dayEnd = aggregationTime.withHour(0).withMinute(0).withSecond(0).withNano(0);
      Long daySum = aggregatedMetricStore.getSumMetricValue(RESPONSE_SIZE_DATA, dayStart.plusHours(1), dayEnd.plusHours(1),
          hour.toString());
      aggregatedMetricStore.updateOrCreateMetricData(RESPONSE_SIZE_DATA, daySum, dayStart, day.toString());

      // Update monthly rollup for the month containing the aggregation time
      OffsetDateTime monthStart = aggregationTime.withDayOfMonth(1).withHour(0).withMinute(0).withSecond(0).withNano(0);
      OffsetDateTime monthEnd = monthStart.plusMonths(1);
      // Day rows here are stamped at their start, so every day of the month falls inside
      // monthStart to monthEnd.
      long monthSum = aggregatedMetricStore.getSumMetricValue(RESPONSE_SIZE_DATA, monthStart, monthEnd, day.toString());
      aggregatedMetricStore.updateOrCreateMetricData(RESPONSE_SIZE_DATA, monthSum, monthStart, month.toString());

      // Also handle month rollover: if this is the first day of month, ensure previous month is updated
      if (isMonthStart(aggregationTime)) {
        // At midnight on the 1st, the day just rolled up belongs to the previous month, so that
        // month's total is recomputed too.
        OffsetDateTime prevMonthStart = monthStart.minusMonths(1);
        OffsetDateTime prevMonthEnd = monthStart;
        long prevMonthSum =
            aggregatedMetricStore.getSumMetricValue(RESPONSE_SIZE_DATA, prevMonthStart, prevMonthEnd, day.toString());
        aggregatedMetricStore.updateOrCreateMetricData(RESPONSE_SIZE_DATA, prevMonthSum, prevMonthStart,
            month.toString());
      }
    }

    // Maintain retention: keep per-minute 2 hours, per-hour 48 hours, per-day 62 days, per-month 24 months
    pruneResponseSizeMetrics();
  }

  /**
   * When currentTimestamp is set for component_total_count, stores the live count instead of the
   * max of raw samples. Otherwise it takes the max over start to end. The row is written with
   * addMetricData, so only the cache check prevents writing a second row for the same end and
   * period.
   */
  private void maxMetric(
      final String metricName,
      final OffsetDateTime start,
      final OffsetDateTime end,
      final AggregationPeriod periodName,
      final boolean currentTimestamp)
  {
    CancelableHelper.checkCancellation();
    if (isMetricAlreadyRecorded(metricName, end, periodName)) {
      // Metric already aggregated, don't do it again.
      log.debug("Found persisted {} @ {} period {}", metricName, end, periodName);
      return;
    }

    Long metricValue;
    if (currentTimestamp && "component_total_count".equals(metricName)) {
      // If this is the current timestamp the value hasn't been aggregated, so just get the latest value
      log.debug("Finding total {} for {} to {}", metricName, start, end);
      metricValue = getTotalComponents();
    }
    else {
      log.debug("Finding max {} for {} to {}", metricName, start, end);
      metricValue = metricStore.getMaxMetricValue(metricName, start, end);
    }
    log.debug("Found {} {}", metricValue, metricName);
    aggregatedMetricStore.addMetricData(metricName, metricValue, end, periodName.toString(), null);
    log.debug("Finished {}", metricName);
  }

  /**
   * Sums raw samples over start to end and stores the total stamped at end. It returns early when
   * the cache already has that row.
   */
  private void sumMetric(
      final String metricName,
      final OffsetDateTime start,
      final OffsetDateTime end,
      final AggregationPeriod periodName)
  {
    CancelableHelper.checkCancellation();
    if (isMetricAlreadyRecorded(metricName, end, periodName)) {
      // Metric already aggregated, don't do it again.
      log.debug("Found persisted {} @ {} period {}", metricName, end, periodName);
      return;
    }

    log.debug("Summing {} for {} to {}", metricName, start, end);
    Long sum = metricStore.getSumMetricValue(metricName, start, end);
    log.debug("Found {} {}", sum, metricName);
    aggregatedMetricStore.addMetricData(metricName, sum, end, periodName.toString(), null);
    log.debug("Finished {}", metricName);
  }

  private void pruneMetricData(final String metricName) {
    // Applies to the raw metric store only. Aggregated rows are pruned separately.
    OffsetDateTime cutoff = aggregationTime.minusDays(30);
    log.debug("Pruning {} before {}", metricName, cutoff);
    metricStore.deleteBeforeDate(metricName, cutoff);
    log.debug("Completed pruning {}", metricName);
  }

  /**
   * Prunes aggregated rows of a single period type.
   */
  private void pruneMetricData(final String metricName, final OffsetDateTime cutoff, final AggregationPeriod period) {
    log.debug("Pruning {} before {}", metricName, cutoff);
    aggregatedMetricStore.deleteBeforeDate(metricName, cutoff, period.toString());
    log.debug("Completed pruning {} for {}", metricName, period.toString());
  }

  /**
   * Prune response size metrics by periods:
   * - minute buckets: keep 2 hours
   * - hour buckets: keep 48 hours
   * - day buckets: keep 62 days
   * - month buckets: keep 24 months
   */
  private void pruneResponseSizeMetrics() {
    // Find which nodes reported data in the last 3 hours and prune per-minute data per node
    List<String> nodeIds = aggregatedMetricStore.getRecordsSince(aggregationTime.minusHours(3))
        .stream()
        .map(AggregatedMetric::nodeId)
        .filter(Objects::nonNull)
        .distinct()
        .collect(Collectors.toList());

    // Nodes come from aggregated rows seen in the last 3 hours, with null and duplicate ids
    // dropped. Each node's minute rows older than 120 minutes are deleted.
    for (String nodeId : nodeIds) {
      OffsetDateTime cutoff = aggregationTime.minusMinutes(120);
      aggregatedMetricStore.deleteBeforeDateByNode(RESPONSE_SIZE_DATA, cutoff, minute.toString(), nodeId);
      log.debug("Completed pruning per-minute {} for node {}", RESPONSE_SIZE_DATA, nodeId);
    }

    // Cluster-level pruning for hours/day/month
    pruneMetricData(RESPONSE_SIZE_DATA, aggregationTime.minusHours(48), hour);
    pruneMetricData(RESPONSE_SIZE_DATA, aggregationTime.minusDays(62), day);
    pruneMetricData(RESPONSE_SIZE_DATA, aggregationTime.minusMonths(24), month);
  }

  private boolean isMetricAlreadyRecorded(
      final String metricName,
      final OffsetDateTime timestamp,
      final AggregationPeriod period)
  {
    // Matching uses OffsetDateTime.equals, which compares the offset as well as the instant.
    // Stored dates must therefore come back as UTC to match the UTC end times.
    return findRecordedMetric(metricName, timestamp, period).isPresent();
  }

  private Optional<AggregatedMetric> findRecordedMetric(
      final String metricName,
      final OffsetDateTime timestamp,
      final AggregationPeriod period)
  {
    String periodName = period.toString();
    return recentMetricsByName.getOrDefault(metricName, Collections.emptyList()).stream()
        .filter(metric -> periodName.equals(metric.getPeriodType()))
        .filter(metric -> metric.getMetricDate().equals(timestamp))
        .findAny();
  }

  @VisibleForTesting
  protected OffsetDateTime currentTime() {
    return OffsetDateTime.now();
  }

  /**
   * Checks only the hour and minute, in the value's own offset (UTC here), ignoring seconds and
   * the date.
   */
  private static boolean isDayStart(final OffsetDateTime end) {
    // Only the hour and minute are considered.
    if (end.getHour() == 0 && end.getMinute() == 0) {
      return true;
    }

    return false;
  }

  private static boolean isMonthStart(final OffsetDateTime timestamp) {
    // Consider it month start when day-of-month is 1 and time is midnight
    if (timestamp.getDayOfMonth() == 1 && timestamp.getHour() == 0 && timestamp.getMinute() == 0) {
      return true;
    }
    return false;
  }

  /**
   * Counts components across every repository returned by browse(), through
   * commonQueryDataService.
   */
  private long getTotalComponents() {
    Iterable<Repository> repositories = repositoryManager.browse();
    return commonQueryDataService.getComponentCount(repositories);
  }
}
