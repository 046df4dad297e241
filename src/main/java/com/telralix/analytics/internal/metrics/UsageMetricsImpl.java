/*
 * Builds the usage metrics map from two metric registries and the aggregated metrics store. Each
 * key is added only when its source yields a non-null value. The map keeps insertion order,
 * starting with today's date and ending with the request rates. Store queries use hourly, daily
 * and last-24h periods. Registry lookups use fixed gauge and counter names, so a metric that is
 * not registered simply drops its key from the result.
 */
package com.telralix.analytics.internal.metrics;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;
import com.telralix.analytics.internal.AnalyticsConstants;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.time.OffsetDateTime;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.analytics.UsageMetrics;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Implementations of usage metrics to be collected.
 *
 * <p>The collected metrics, when available, are:</p>
 * <ul>
 * <li>date, the current date</li>
 * <li>component_total_count, taken from the usage registry counter</li>
 * <li>unique_users_last_30d, the successful unique user authentications in the last 30 days</li>
 * <li>peak_component_total_count_per_day_30d, the maximal daily aggregated component count in the last 30 days</li>
 * <li>requests_per_last_24h, the last aggregated content request count for the last 24 hours</li>
 * <li>aggregated_components_count, the maximal hourly aggregated component count in the last hour</li>
 * <li>request_rates, the content request rates</li>
 * </ul>
 */
@Component
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class UsageMetricsImpl
    extends ComponentSupport
    implements UsageMetrics
{

  private static final String UNIQUE_USERS_LAST_30_D_KEY = "unique_users_last_30d";

  private static final String REQUEST_RATES_KEY = "request_rates";

  /**
   * Key inside the map returned by the unique-user gauge. It differs from the key this class
   * publishes under.
   */
  private static final String SUCCESSFUL_LAST_30_D_METRIC = "successful_last_30d";

  private static final String DATE = "date";

  private static final String DATE_FORMAT_YYYY_MM_DD = "yyyy-MM-dd";

  /**
   * Registry searched by name for the unique-user and content-request-rate gauges.
   */
  private final MetricRegistry analyticsRegistry;

  /**
   * The usage-qualified registry, read only for the component_total_count counter.
   */
  private final MetricRegistry usageRegistry;

  private final AggregatedMetricsStore aggregatedMetricsStore;

  @Autowired
  public UsageMetricsImpl(
      final MetricRegistry analyticsRegistry,
      @Qualifier("usage") final MetricRegistry usageRegistry,
      final AggregatedMetricsStore aggregatedMetricsStore)
  {
    this.analyticsRegistry = Objects.requireNonNull(analyticsRegistry);
    this.usageRegistry = Objects.requireNonNull(usageRegistry);
    this.aggregatedMetricsStore = Objects.requireNonNull(aggregatedMetricsStore);
  }

  @Override
  public Map<String, Object> getMetrics() {
    Map<String, Object> counts = new LinkedHashMap<>();

    // Joda's DateTime.now() uses the JVM default time zone, so the date entry follows that zone.
    DateTimeFormatter dateTimeFormatter = DateTimeFormat.forPattern(DATE_FORMAT_YYYY_MM_DD);
    counts.put(DATE, dateTimeFormatter.print(DateTime.now()));

    //add total components count
    Counter componentsCount = usageRegistry.getCounters().get("component_total_count");
    if (componentsCount != null) {
      counts.put("component_total_count", componentsCount.getCount());
    }

    //add unique users count
    Gauge<?> usersCountGauge = analyticsRegistry.getGauges().get("nexus.analytics.unique_user_authentications_count");
    // The gauge value is expected to be a map holding successful_last_30d. A missing gauge, a null
    // value or a missing entry leaves unique_users_last_30d out.
    if (usersCountGauge != null && usersCountGauge.getValue() != null
        && ((Map) usersCountGauge.getValue()).get(SUCCESSFUL_LAST_30_D_METRIC) != null) {
      counts.put(UNIQUE_USERS_LAST_30_D_KEY, ((Map) usersCountGauge.getValue()).get(SUCCESSFUL_LAST_30_D_METRIC));
    }

    // A store result of null, for example when no daily rows fall in the window, omits this key.
    Long peakComponentTotalCountsPerDay30d = getPeakComponentTotalCountsPerDay30d();
    if (peakComponentTotalCountsPerDay30d != null) {
      counts.put("peak_component_total_count_per_day_30d", peakComponentTotalCountsPerDay30d);
    }

    Long requestsPerLast24Hours = getRequestsPerLast24Hours();
    if (requestsPerLast24Hours != null) {
      counts.put("requests_per_last_24h", requestsPerLast24Hours);
    }

    Long aggregatedComponentsCount = getAggregatedComponentsCount();
    if (aggregatedComponentsCount != null) {
      counts.put("aggregated_components_count", aggregatedComponentsCount);
    }

    //add content request rates
    Gauge<?> requestCountsGauge = analyticsRegistry.getGauges().get("nexus.analytics.content_request_rates");
    // Whatever the content request rates gauge returns is stored unchanged under request_rates.
    if (requestCountsGauge != null && requestCountsGauge.getValue() != null) {
      counts.put(REQUEST_RATES_KEY, requestCountsGauge.getValue());
    }

    return counts;
  }

  /**
   * Takes the maximum hourly component_total_count between one hour ago and now. A null result
   * omits aggregated_components_count, which SoftLimitsHealthCheck then treats as below its limit.
   */
  private Long getAggregatedComponentsCount() {
    OffsetDateTime now = OffsetDateTime.now();
    OffsetDateTime minusOneHour = now.minusHours(1);
    return aggregatedMetricsStore.getMaxMetricValue(
        "component_total_count",
        minusOneHour,
        now,
        AnalyticsConstants.AggregationPeriod.hour.name());
  }

  /**
   * Same query over the last 30 days with daily buckets, giving the peak daily component count.
   */
  private Long getPeakComponentTotalCountsPerDay30d() {
    OffsetDateTime now = OffsetDateTime.now();
    OffsetDateTime minusDays = now.minusDays(30);
    return aggregatedMetricsStore.getMaxMetricValue(
        "component_total_count",
        minusDays,
        now,
        AnalyticsConstants.AggregationPeriod.day.name());
  }

  /**
   * Takes the latest stored last_24h value of content_request_count rather than summing hourly
   * rows. SoftLimitsHealthCheck reads the result as requests per day.
   */
  private Long getRequestsPerLast24Hours() {
    return aggregatedMetricsStore.getLastValue("content_request_count",
        AnalyticsConstants.AggregationPeriod.last_24h);
  }
}
