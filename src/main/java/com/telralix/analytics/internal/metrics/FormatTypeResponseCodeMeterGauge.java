package com.telralix.analytics.internal.metrics;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.Meter;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Gauge implementation wrapping {@link Meter} instances.
 *
 * Application is responsible for getting the meter and marking processed requests. At any point, #getValue() method can
 * be called to get the current meter values in the following format:
 *
 * <pre>
 *  [
 *    {"format": "maven2", "type": "hosted", "status": "200", "count": 1, "requests_per_sec": 121.21},
 *    {"format": "npm", "type": "proxy", "status": "200", "count": 1, "requests_per_sec": 121.21},
 *  ]
 * </pre>
 *
 * Format type response code meters can be {@link #reset()} if need arises.
 */
public class FormatTypeResponseCodeMeterGauge
    implements Gauge<List<Map<String, Object>>>
{

  /**
   * Names must not contain this sequence themselves, or splitting the name back apart gives the
   * wrong fields.
   */
  public static final String SEPARATOR = "::";

  private final ConcurrentHashMap<String, Meter> meters;

  public FormatTypeResponseCodeMeterGauge() {
    this.meters = new ConcurrentHashMap<>();
  }

  @VisibleForTesting
  public FormatTypeResponseCodeMeterGauge(final Map<String, Meter> meters) {
    // Copies the supplied map, so later changes to it do not reach this gauge.
    this.meters = new ConcurrentHashMap<>(meters);
  }

  /**
   * Transforms "format::type::status" meter names to requests by format, type and status.
   */
  static List<Map<String, Object>> transformFormatRequestRates(final Map<String, Meter> meters) {
    return meters.entrySet().stream()
        .map(FormatTypeResponseCodeMeterGauge::createRequestRateMap)
        .collect(Collectors.toList());
  }

  private static Map<String, Object> createRequestRateMap(final Map.Entry<String, Meter> e) {
    // Expects exactly "format::type::status"; a name built from fewer than three parts throws
    // ArrayIndexOutOfBoundsException when the gauge is read, and extra parts are ignored.
    String[] parts = e.getKey().split(SEPARATOR);
    // ImmutableMap.of rejects null values, so every part and meter value must be non-null.
    return ImmutableMap.of(
        "format", parts[0],
        "type", parts[1],
        "status", parts[2],
        "count", e.getValue().getCount(),
        "requests_per_sec", e.getValue().getMeanRate()
    );
  }

  @Override
  public List<Map<String, Object>> getValue() {
    // Builds a fresh list on each call; the rate is the mean since the meter was created, not a
    // recent rate.
    return transformFormatRequestRates(meters);
  }

   /**
    * Create or mark a meter for the supplied format repository type and response code.
    *
    * @param meterName       meter name built by {@link #named(String...)}
    */
  public void mark(final String meterName) {
    // computeIfAbsent creates at most one meter per name even under concurrent calls, so no marks
    // are lost.
    meters.computeIfAbsent(meterName, s -> new Meter()).mark();
  }

  /**
   * Concatenates parts into an encoded metric name.
   *
   * @param formatRepositoryTypeResponseCodesParts format, repository type and response code
   */
  public static String named(final String... formatRepositoryTypeResponseCodesParts) {
    // For example, named("maven2", "hosted", "200") gives "maven2::hosted::200".
    return String.join(SEPARATOR, formatRepositoryTypeResponseCodesParts);
  }

  @VisibleForTesting
  public void reset() {
    // Drops all counts and rates, so meters created afterwards start again at zero.
    meters.clear();
  }

}
