package com.telralix.analytics.internal.metrics;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.Meter;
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
 *    {"method": "POST", "uri": "service/rapture/siesta/repositories", "count": 301, "requests_per_sec": 141.43},
 *    {"method": "POST", "uri": "service/rapture/siesta/rest/other/urls", "count": 1000, "requests_per_sec": 3.98},
 *  ]
 * </pre>
 *
 */
public class ServiceRestRequestMeterGauge
    implements Gauge<List<Map<String, Object>>>
{
  private static final String SEPARATOR = "::";

  private final Map<String, Meter> meters;

  public ServiceRestRequestMeterGauge() {
    this.meters = new ConcurrentHashMap<>();
  }

  @Override
  public List<Map<String, Object>> getValue() {
    return transformFormatRequestRates(meters);
  }

  /**
   * Create or mark a meter for the supplied HTTP method and uri.
   *
   * @param method HTTP method.
   * @param uri HTTP uri.
   */
  public void mark(final String method, final String uri) {
    // A uri containing "::" splits into more than two parts and is cut short when read back.
    mark(named(method, uri));
  }

  private void mark(final String meterName) {
    // One meter per method and uri pair, created on first use.
    meters.computeIfAbsent(meterName, s -> new Meter()).mark();
  }

  /**
   * Transforms "method::uri" meter names to requests by method and uri.
   */
  private List<Map<String, Object>> transformFormatRequestRates(final Map<String, Meter> meters) {
    return meters.entrySet().stream()
        .map(this::createRequestRateMap)
        .collect(Collectors.toList());
  }

  private Map<String, Object> createRequestRateMap(final Map.Entry<String, Meter> e) {
    // Reads only the first two parts; a name without "::" throws ArrayIndexOutOfBoundsException
    // when the gauge is read.
    String[] parts = e.getKey().split(SEPARATOR);
    return ImmutableMap.of(
        "method", parts[0],
        "uri", parts[1],
        "count", e.getValue().getCount(),
        "requests_per_sec", e.getValue().getMeanRate()
    );
  }

  /**
   * Concatenates parts into an encoded metric name.
   *
   * @param formatRepositoryTypeResponseCodesParts method and uri to use for creating a meter name
   */
  private String named(final String... formatRepositoryTypeResponseCodesParts) {
    return String.join(SEPARATOR, formatRepositoryTypeResponseCodesParts);
  }
}
