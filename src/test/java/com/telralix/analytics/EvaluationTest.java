/*
 * Checks usage evaluation, the breaker level, the starter-threshold tracker, the calculators, the
 * usage metrics map and the soft limits health check. Each test seeds AggregatedMetricsStore with
 * rows timed as offsets from one captured instant. It then triggers the bean under test and
 * compares the output with values worked out from those rows. JUnit creates a new instance per
 * test method, so the host and that instant are fresh each time, and stop closes the host.
 */
package com.telralix.analytics;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.health.HealthCheck;
import com.codahale.metrics.health.HealthCheckRegistry;
import com.telralix.analytics.internal.ContentUsageCircuitBreakerFeatureFlagStateContributor;
import com.telralix.analytics.internal.circuit.ContentUsageCircuitBreaker;
import com.telralix.analytics.internal.circuit.ContentUsageCircuitBreakerFeatureFlag;
import com.telralix.analytics.internal.community.UsageTracker;
import com.telralix.analytics.internal.evaluator.AggregatePeriodicEntry;
import com.telralix.analytics.internal.evaluator.ContentUsageEvaluator;
import com.telralix.analytics.internal.evaluator.ContentUsageEvaluatorImpl;
import com.telralix.analytics.internal.evaluator.calculator.AverageMonthlyRequestMetricsCalculator;
import com.telralix.analytics.internal.evaluator.calculator.EvaluatorResultCalculator;
import com.telralix.analytics.internal.evaluator.calculator.HighestMonthlyRequestMetricsCalculator;
import com.telralix.analytics.internal.evaluator.calculator.RequestsPerDayWithAggregationCalculator;
import com.telralix.analytics.internal.evaluator.calculator.TotalComponentCountWithAggregationCalculator;
import com.telralix.analytics.internal.evaluator.calculator.TotalMonthlyRequestMetricsCalculator;
import com.telralix.analytics.internal.metrics.AggregatedMetricsStore;
import com.telralix.analytics.internal.metrics.SoftLimitsHealthCheck;
import com.telralix.analytics.internal.metrics.ThroughputRequestMeterGauge;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.sonatype.nexus.common.analytics.UsageMetrics;
import org.sonatype.nexus.common.app.ApplicationVersion;
import org.sonatype.nexus.common.db.DatabaseCheck;
import org.sonatype.nexus.common.event.EventManager;
import org.sonatype.nexus.security.ClientInfo;
import org.sonatype.nexus.security.authc.NexusAuthenticationEvent;
import standin.StandInHost;

import static com.telralix.analytics.limits.ContentUtilization.FREE_TIER;
import static com.telralix.analytics.limits.ContentUtilization.FULL;
import static com.telralix.analytics.limits.ContentUtilization.SOFT_THRESHOLD;
import static com.telralix.analytics.limits.ContentUtilization.STARTER_THRESHOLD;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Usage evaluation, the circuit breaker, usage metrics and the soft limits health check.
 */
class EvaluationTest
{
  private StandInHost host;

  private AggregatedMetricsStore aggregated;

  /**
   * Every seeded timestamp is an offset from this instant, so the windows the calculators read are
   * relative to when the test runs.
   */
  private final OffsetDateTime now = OffsetDateTime.now();

  @BeforeEach
  void start() throws Exception {
    host = StandInHost.start(Map.of());
    aggregated = host.bean(AggregatedMetricsStore.class);
  }

  @AfterEach
  void stop() {
    host.close();
  }

  @Test
  void evaluationSetsTheBreakerAndTracksTheStarterThreshold() {
    ContentUsageEvaluatorManager manager = host.bean(ContentUsageEvaluatorManager.class);
    UsageTracker tracker = host.bean(UsageTracker.class);
    // 40,000 equals COMPONENTS_SOFT_LIMIT, and ContentUsageLimits compares with value >=
    // threshold. This ten-minute-old row therefore lifts the component metric to
    // STARTER_THRESHOLD.
    aggregated.addMetricData("component_total_count", 40_000L, now.minusMinutes(10), "hour", null);

    manager.evaluateUsage();

    assertEquals(Set.of("averageMonthlyRequestMetrics", "highestMonthlyRequestMetrics", "peak_requests_per_day",
            "component_total_count", "totalMonthlyRequestMetrics"),
        manager.getEvaluatorResults().stream().map(EvaluatorResult::getMetricName).collect(Collectors.toSet()));
    // The breaker gets the level reached by the component metric, and the tracker records only
    // that metric because it alone sits at STARTER_THRESHOLD.
    assertEquals(STARTER_THRESHOLD, host.bean(ContentUsageCircuitBreaker.class).getUsageLevel());
    assertEquals(Set.of("component_total_count"), tracker.getLimitsExceededSince().keySet());

    // The seeded row is ten minutes before now, so this empties the metric. The next evaluation
    // falls back to FREE_TIER, and retainAll drops the tracker entry.
    aggregated.deleteBeforeDate("component_total_count", now, "hour");
    manager.evaluateUsage();
    assertEquals(FREE_TIER, host.bean(ContentUsageCircuitBreaker.class).getUsageLevel());
    assertEquals(Map.of(), tracker.getLimitsExceededSince());
  }

  @Test
  void breakerFlagOffEmptiesTheLimits() throws Exception {
    // A second host with the breaker flag off, open alongside the default host from start.
    try (StandInHost flagOff = StandInHost.start(Map.of("nexus.circuitb.enabled", "false"))) {
      flagOff.bean(AggregatedMetricsStore.class)
          .addMetricData("component_total_count", 40_000L, now.minusMinutes(10), "hour", null);
      ContentUsageEvaluatorManager manager = flagOff.bean(ContentUsageEvaluatorManager.class);

      manager.evaluateUsage();

      // Even with 40,000 components seeded, every result has no limits and FREE_TIER, so the flag
      // removes the thresholds themselves.
      manager.getEvaluatorResults().forEach(result -> {
        assertEquals(List.of(), result.getLimits());
        assertEquals(FREE_TIER, result.getUtilization());
      });
      assertEquals(FREE_TIER, flagOff.bean(ContentUsageCircuitBreaker.class).getUsageLevel());
      assertEquals(Map.of("nexus.circuitb.enabled", false),
          flagOff.bean(ContentUsageCircuitBreakerFeatureFlagStateContributor.class).getState());
    }
  }

  @Test
  void proEditionIsFullAndAnUncoveredEditionThrows() {
    // In the first test this same row yields STARTER_THRESHOLD; with the edition reported as PRO,
    // the manager sets FULL instead.
    aggregated.addMetricData("component_total_count", 40_000L, now.minusMinutes(10), "hour", null);
    ContentUsageCircuitBreaker breaker = host.bean(ContentUsageCircuitBreaker.class);
    ApplicationVersion pro = () -> "PRO";
    new ContentUsageEvaluatorManager(pro, breaker, host.bean(ContentUsageEvaluator.class),
        host.bean(ContentUsageCircuitBreakerFeatureFlag.class), host.bean(UsageTracker.class)).evaluateUsage();
    assertEquals(FULL, breaker.getUsageLevel());

    List<EvaluatorResultCalculator> calculators =
        List.copyOf(host.context().getBeansOfType(EvaluatorResultCalculator.class).values());
    // The calculators are copied from the context so that only the edition differs; the test
    // expects the edition "OSS" to make getEvaluatorResults throw IllegalStateException.
    assertThrows(IllegalStateException.class,
        () -> new ContentUsageEvaluatorImpl(() -> true, () -> "OSS", calculators).getEvaluatorResults());
  }

  @Test
  void calculatorsDefaultToZero() {
    // Runs against an empty store, so every calculator bean must report a null or zero value and
    // zero for each aggregate.
    for (EvaluatorResultCalculator calculator : host.context().getBeansOfType(EvaluatorResultCalculator.class).values()) {
      EvaluatorResult result = calculator.calculate();
      assertTrue(result.getMetricValue() == null || result.getMetricValue() == 0, result::toString);
      result.getAggregates().forEach(aggregate -> assertEquals(0, aggregate.getValue(), result::toString));
    }
  }

  @Test
  void calculatorsReadTheirWindows() {
    // The 31-day-old row lies outside every window checked below. The test expects 80,000, the
    // 30-minute-old row, as the current value and 90,000 as the 30-day peak.
    aggregated.addMetricData("content_request_count", 80_000L, now.minusMinutes(30), "last_24h", null);
    aggregated.addMetricData("content_request_count", 90_000L, now.minusHours(2), "last_24h", null);
    aggregated.addMetricData("content_request_count", 999_999L, now.minusDays(31), "last_24h", null);
    // 31,000 is the current value (at least 30,000 and below 40,000, so SOFT_THRESHOLD). The
    // 30-day peak is 45,000 because the 50,000 row is 40 days old.
    aggregated.addMetricData("component_total_count", 31_000L, now.minusMinutes(20), "hour", null);
    aggregated.addMetricData("component_total_count", 45_000L, now.minusDays(5), "hour", null);
    aggregated.addMetricData("component_total_count", 50_000L, now.minusDays(40), "hour", null);
    // Months one to twelve back hold 10, 20, ... 120, and month thirteen holds 1000. The expected
    // average 65 is 780 / 12 and the highest is 120, so month thirteen falls outside both windows.
    for (int month = 0; month < 13; month++) {
      aggregated.addMetricData("content_request_count", month == 12 ? 1000L : 10L * (month + 1),
          now.minusMonths(month + 1), "month", null);
    }
    // Day rows counted from the first of this month in UTC: 6 + 7 give the expected total 13,
    // while the 500 on the previous month's last day is left out.
    OffsetDateTime monthStart = OffsetDateTime.of(now.getYear(), now.getMonthValue(), 1, 0, 0, 0, 0, ZoneOffset.UTC);
    aggregated.addMetricData("content_request_count", 6L, monthStart, "day", null);
    aggregated.addMetricData("content_request_count", 7L, monthStart.plusDays(1), "day", null);
    aggregated.addMetricData("content_request_count", 500L, monthStart.minusDays(1), "day", null);

    EvaluatorResult requests = host.bean(RequestsPerDayWithAggregationCalculator.class).calculate();
    assertEquals(80_000L, requests.getMetricValue());
    assertEquals(SOFT_THRESHOLD, requests.getUtilization());
    assertEquals(List.of(new AggregatePeriodicEntry("content_request_count", 90_000L, "peak_recorded_count_30d")),
        requests.getAggregates());
    EvaluatorResult components = host.bean(TotalComponentCountWithAggregationCalculator.class).calculate();
    assertEquals(31_000L, components.getMetricValue());
    assertEquals(SOFT_THRESHOLD, components.getUtilization());
    assertEquals(45_000L, components.getAggregates().get(0).getValue());
    assertEquals(65L, host.bean(AverageMonthlyRequestMetricsCalculator.class).calculate().getMetricValue());
    assertEquals(120L, host.bean(HighestMonthlyRequestMetricsCalculator.class).calculate().getMetricValue());
    assertEquals(13L, host.bean(TotalMonthlyRequestMetricsCalculator.class).calculate().getMetricValue());
  }

  @Test
  void usageMetricsComeFromTheRegistriesAndTheStore() {
    EventManager events = host.bean(EventManager.class);
    // The three successful logins 29 days ago are counted. The login 31 days ago falls outside the
    // window and the failed login is not counted, giving the expected 3.
    for (String user : List.of("alice", "bob", "carol")) {
      events.post(new NexusAuthenticationEvent(new ClientInfo(user), true, Date.from(now.minusDays(29).toInstant())));
    }
    events.post(new NexusAuthenticationEvent(new ClientInfo("dave"), true, Date.from(now.minusDays(31).toInstant())));
    events.post(new NexusAuthenticationEvent(new ClientInfo("erin"), false, new Date()));
    // One mark on the request rate gauge, expected below as a peak of 1 request per minute over
    // the last day.
    host.bean(MetricRegistry.class).gauge("nexus.analytics.content_request_rates", ThroughputRequestMeterGauge::new).mark();
    // The day row 30 feeds the 30-day per-day component peak, the hour row 12 feeds the aggregated
    // component count, and the last_24h row 77 feeds the requests of the last 24 hours.
    aggregated.addMetricData("component_total_count", 30L, now.minusDays(2), "day", null);
    aggregated.addMetricData("component_total_count", 12L, now.minusMinutes(30), "hour", null);
    aggregated.addMetricData("content_request_count", 77L, now.minusHours(1), "last_24h", null);
    // Read before getMetrics, so the expected component_total_count is the live usage registry
    // counter, not a stored row.
    long components = host.context().getBean("usageRegistry", MetricRegistry.class).counter("component_total_count").getCount();

    Map<String, Object> metrics = host.bean(UsageMetrics.class).getMetrics();

    // Compared as a list, so the map must keep its keys in exactly this order.
    assertEquals(List.of("date", "component_total_count", "unique_users_last_30d", "peak_component_total_count_per_day_30d",
        "requests_per_last_24h", "aggregated_components_count", "request_rates"), List.copyOf(metrics.keySet()));
    assertEquals(List.of(now.toLocalDate().toString(), components, 3L, 30L, 77L, 12L),
        List.of(metrics.get("date"), metrics.get("component_total_count"), metrics.get("unique_users_last_30d"),
            metrics.get("peak_component_total_count_per_day_30d"), metrics.get("requests_per_last_24h"),
            metrics.get("aggregated_components_count")));
    assertEquals(1L, ((Map<?, ?>) metrics.get("request_rates")).get("peak_requests_per_minute_1d"));
  }

  @Test
  void softLimitsHealthCheckIsUnhealthyAtTheLimitOffPostgresql() {
    HealthCheckRegistry healthChecks = host.context().getBean("getHealthCheckRegistry", HealthCheckRegistry.class);
    SoftLimitsHealthCheck check = host.bean(SoftLimitsHealthCheck.class);
    // With the host's database check the health check applies. Given the DatabaseCheck named
    // postgresql, which returns true, it does not apply.
    assertTrue(check.shouldApply());
    DatabaseCheck postgresql = () -> true;
    assertFalse(new SoftLimitsHealthCheck(host.bean(UsageMetrics.class), postgresql).shouldApply());
    assertTrue(healthChecks.runHealthCheck("softLimitsHealthCheck").isHealthy());

    // 40,000 of 40,000 is reported as Over Limit, so reaching the limit exactly counts as over,
    // matching the >= comparison.
    aggregated.addMetricData("component_total_count", 40_000L, now.minusMinutes(30), "hour", null);
    HealthCheck.Result result = healthChecks.runHealthCheck("softLimitsHealthCheck");

    assertFalse(result.isHealthy());
    assertTrue(result.getMessage().contains("<b>Total Components:</b> 40,000 / 40,000 - <b>Status:</b> Over Limit"),
        result.getMessage());
    assertEquals(Map.of("nexus.circuitb.enabled", true),
        host.bean(ContentUsageCircuitBreakerFeatureFlagStateContributor.class).getState());
  }
}
