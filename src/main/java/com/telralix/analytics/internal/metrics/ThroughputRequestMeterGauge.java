package com.telralix.analytics.internal.metrics;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.Meter;
import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Gauge implementation counting requests in per-minute buckets for request throughput measurement.
 *
 * Application is responsible for marking processed requests. At any point, #getValue() method can be called to get the
 * peak values RPM, RPD in the following format:
 *
 * <pre>
 *  {"peak_requests_per_minute_1d": 137, "peak_requests_per_day_30d": 1291}
 * </pre>
 *
 */
public class ThroughputRequestMeterGauge
    implements Gauge<Map<String, Object>>
{

  /**
   * Keyed by minutes since the epoch, one meter per minute bucket. Buckets older than the 30-day
   * window are removed when a new minute is marked.
   */
  private final Map<Long, Meter> meters = new ConcurrentHashMap<>();

  private final long MILLISECONDS_IN_MINUTE = 60 * 1_000L;

  private final long MINUTES_IN_24_HRS = 24 * 60;

  private final long MINUTES_IN_30_DAYS = 30 * 24 * 60;

  @Override
  public Map<String, Object> getValue() {
    long currentTimeMinutes = getCurrentTimeMinutes();
    return ImmutableMap.of(
        "peak_requests_per_minute_1d", getMaxRpmStartingFrom(currentTimeMinutes - MINUTES_IN_24_HRS),
        "peak_requests_per_day_30d", getMaxRpdStartingFrom(currentTimeMinutes - MINUTES_IN_30_DAYS)
    );
  }

  /**
   * Marks a request in the bucket of the current minute.
   */
  public void mark() {
    long currentTimeMinutes = getCurrentTimeMinutes();
    if (!meters.containsKey(currentTimeMinutes)) {
      meters.keySet().removeIf(minute -> minute < currentTimeMinutes - MINUTES_IN_30_DAYS);
    }
    // Concurrent marks in the same minute share one meter.
    meters.computeIfAbsent(currentTimeMinutes, s -> new Meter()).mark();
  }

  /**
   * Converts the current time in minutes granularity.
   *
   * Used for the keying of throughput gauge buckets.
   */
  protected long getCurrentTimeMinutes() {
    // For example, 120,000 ms is minute 2.
    return System.currentTimeMillis() / MILLISECONDS_IN_MINUTE;
  }

  private long getMaxRpmStartingFrom(final long startingFrom) {
    // Each bucket's count is the number of requests in that minute; with no recent buckets the
    // result is 0.
    return meters.entrySet().stream()
        .filter(e -> e.getKey() >= startingFrom)
        .mapToLong(e -> e.getValue().getCount())
        .max()
        .orElse(0);
  }

  private long getMaxRpdStartingFrom(final long startingFrom) {
    // Groups minute keys into epoch days, 1440 minutes each, so days follow UTC and not the moving
    // 30-day window. The first day can be partial, but is still counted.
    Map<Long, Long> rpd = meters.entrySet().stream()
        .filter(e -> e.getKey() >= startingFrom)
        .collect(
            Collectors.groupingBy(e -> e.getKey() / MINUTES_IN_24_HRS,
                Collectors.summingLong(e -> e.getValue().getCount()))
        );
    return rpd.values().stream()
        .mapToLong(v -> v)
        .max()
        .orElse(0);
  }

}
