package com.telralix.analytics.internal.dependencysnippets;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;
import com.telralix.analytics.AnalyticsMarker;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.app.FeatureFlag;
import org.sonatype.nexus.rest.Resource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;
import static java.util.stream.Collectors.toList;
import static org.sonatype.nexus.common.text.Strings2.isEmpty;
import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_SINGLETON;

/**
 * Store dependency snippet actions via Codahale metrics.
 */
@Component
@Scope(SCOPE_SINGLETON)
@ConditionalOnEdition(cloud = true, community = true, pro = true)
@Path(DependencySnippetsResource.RESOURCE_URI)
@FeatureFlag(name = "nexus.analytics.enabled", enabledByDefault = true)
@ConditionalOnProperty(value = "nexus.analytics.enabled", havingValue = "true", matchIfMissing = true)
public class DependencySnippetsResource
    extends ComponentSupport
    implements Resource, AnalyticsMarker
{
  public static final String RESOURCE_URI = "/dependency_snippets";

  private static final String SEPARATOR = "::";

  @VisibleForTesting
  static final String FORMAT_KEY = "format";

  @VisibleForTesting
  static final String SNIPPET_KEY = "snippet";

  @VisibleForTesting
  static final String COUNT_KEY = "count";

  @VisibleForTesting
  static final String GAUGE_NAME = "nexus.analytics.dependency_snippets";

  private MetricRegistry metricRegistry;

  @Autowired
  public DependencySnippetsResource(MetricRegistry metricRegistry) {
    this.metricRegistry = checkNotNull(metricRegistry);
  }

  /**
   * Incrementing counters for each snippet copied.
   */
  @POST
  public void post(@QueryParam(FORMAT_KEY) final String format, @QueryParam(SNIPPET_KEY) final String snippet) {
    // Missing or empty parameters are dropped without an error, so the caller never sees a failure
    // and nothing is counted.
    if (isEmpty(format) || isEmpty(snippet)) {
      return; // fail silently and do not barf on the user
    }

    // Returns the gauge already registered under GAUGE_NAME or registers a new one, so every post
    // feeds one shared gauge. After reset() the next post starts a fresh, empty one.
    final DependencySnippetMeterGauge gauge =
        metricRegistry.gauge(GAUGE_NAME, () -> new DependencySnippetMeterGauge());

    // The key always contains SEPARATOR, which createMap relies on to split it. For example,
    // format "maven2" and snippet "pom" give "maven2::pom".
    final String meterName = format + SEPARATOR + snippet;
    gauge.mark(meterName);
  }

  @Override
  public void reset() {
    // Drops the gauge together with every meter it holds, so all counts restart from zero on the
    // next post.
    metricRegistry.remove(GAUGE_NAME);
  }

  /**
   * Gauge implementation that can hold an arbitrary number of unique keys. Contains a lookup of meters based on unique
   * keys composed from format and snippet.
   */
  private static final class DependencySnippetMeterGauge
      implements Gauge<List<Map<String, Object>>>
  {
    /*
     * The Codahale MetricRegistry is not suitable for tracking meters for unique parameters in that the name of the
     * metric is the unique identifier used in the internal lookup.
     */
    private final ConcurrentHashMap<String, Meter> meters = new ConcurrentHashMap<>();

    /**
     * Turns the map into a list of maps contain the values belonging to the meters.
     */
    private List<Map<String, Object>> transform(final Map<String, Meter> meters) {
      return meters.entrySet()
          .stream()
          .map(this::createMap)
          .collect(toList());
    }

    /**
     * Creates a map for one key and meter's value.
     */
    private Map<String, Object> createMap(final Entry<String, Meter> e) {
      // The limit of 2 splits only at the first SEPARATOR. "a::b::c" gives format "a" and snippet
      // "b::c", so a format containing "::" is reported split at the wrong place. The key always
      // holds SEPARATOR, so parts[1] exists.
      final String[] parts = e.getKey().split(SEPARATOR, 2);

      // Reports only the total count, not the meter's rates.
      return ImmutableMap.of(
          FORMAT_KEY, parts[0],
          SNIPPET_KEY, parts[1],
          COUNT_KEY, e.getValue().getCount());
    }

    @Override
    public List<Map<String, Object>> getValue() {
      return transform(meters);
    }

    /**
     * computeIfAbsent is atomic on ConcurrentHashMap, so two concurrent first marks of the same
     * key share one Meter and neither count is lost.
     */
    private void mark(final String meterName) {
      meters
          .computeIfAbsent(meterName, s -> new Meter())
          .mark();
    }
  }
}
