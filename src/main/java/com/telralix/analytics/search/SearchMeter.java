/*
 * Counts searches for usage analytics by listening on the event bus for SearchEvent and updating
 * meters in a MetricRegistry. Each event marks one meter for its source (UI or REST), one criteria
 * meter per filter, meters for values with "*", "?" or a double quote, and either the format or
 * the non-format meter. Filter property names are also tallied in a concurrent map, which the
 * cached gauge drains on each read so every read reports only the window since the last one. reset
 * removes the meters; the registry's meter() lookups create them again on the next search.
 */
package com.telralix.analytics.search;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.annotation.CachedGauge;
import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.Subscribe;
import com.telralix.analytics.AnalyticsMarker;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.sonatype.nexus.common.app.FeatureFlag;
import org.sonatype.nexus.common.event.EventAware;
import org.sonatype.nexus.repository.rest.SearchMappings;
import org.sonatype.nexus.repository.search.event.SearchEvent;
import org.sonatype.nexus.repository.search.query.SearchFilter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;
import static java.util.concurrent.TimeUnit.HOURS;

/**
 * Subscribes to {@link SearchEvent}s and then interprets and tracks their filters to update a {@link MetricRegistry}.
 */
@Component
@Scope("singleton")
@ConditionalOnEdition(cloud=true, community=true, pro=true)
@FeatureFlag(name = "nexus.analytics.enabled", enabledByDefault = true)
@ConditionalOnProperty(name = "nexus.analytics.enabled", havingValue = "true", matchIfMissing = true)
public class SearchMeter
    implements AnalyticsMarker, EventAware
{
  /**
   * Matched case-sensitively against the raw filter properties, so a property "Format" is tallied
   * under "format" in the property map but still counts as a non-format search.
   */
  private static final String FORMAT_CRITERIA_KEY = "format";

  public static final String NEXUS_ANALYTICS_REST_SEARCH_COUNT_GAUGE_NAME = "nexus.analytics.rest_search_count";

  public static final String NEXUS_ANALYTICS_UI_SEARCH_COUNT_GAUGE_NAME = "nexus.analytics.ui_search_count";

  public static final String NEXUS_ANALYTICS_FORMAT_SEARCH_COUNT_GAUGE_NAME = "nexus.analytics.format_search_count";

  public static final String NEXUS_ANALYTICS_WILDCARD_STAR_SEARCH_COUNT_GAUGE_NAME = "nexus.analytics.wildcard_star_search_count";

  public static final String NEXUS_ANALYTICS_WILDCARD_QUESTION_MARK_SEARCH_COUNT_GAUGE_NAME = "nexus.analytics.wildcard_question_mark_search_count";

  public static final String NEXUS_ANALYTICS_QUOTED_SEARCH_COUNT_GAUGE_NAME = "nexus.analytics.quoted_search_count";

  public static final String NEXUS_ANALYTICS_NON_FORMAT_SEARCH_COUNT_GAUGE_NAME = "nexus.analytics.non_format_search_count";

  public static final String NEXUS_ANALYTICS_SEARCH_CRITERIA_COUNT = "nexus.analytics.search_criteria_count";

  public static final String NEXUS_ANALYTICS_SEARCH_CRITERIA = "nexus.analytics.search_criteria";

  private final MetricRegistry metricRegistry;

  private final List<SearchMappings> allSearchMappings;

  private final Map<String, Integer> searchFilterPropertyCount;

  @Autowired
  public SearchMeter(final MetricRegistry metricRegistry, final List<SearchMappings> allSearchMappings) {
    this.metricRegistry = checkNotNull(metricRegistry);
    this.allSearchMappings = checkNotNull(allSearchMappings);
    this.searchFilterPropertyCount = new ConcurrentHashMap<>();
  }

  /**
   * The cached gauge publishes this map under the exact name given (absolute) and keeps a computed
   * value for six hours before calling the method again.
   */
  @CachedGauge(name = NEXUS_ANALYTICS_SEARCH_CRITERIA, absolute = true, timeout = 6, timeoutUnit = HOURS)
  public Map<String, Integer> getSearchFilterProperties() {
    // Each count is taken out on its own, so a search counted during the read stays for the next
    // window.
    Map<String, Integer> returnValue = new HashMap<>();
    // Example: with {maven=3, npm=1} the result is {maven=3, npm=1} and the map is left empty, so
    // the next window starts from zero.
    searchFilterPropertyCount.keySet()
        .forEach(property -> returnValue.put(property, searchFilterPropertyCount.remove(property)));
    return returnValue;
  }

  @Subscribe
  @AllowConcurrentEvents
  public void markSearch(final SearchEvent event) {
    // A source other than UI or REST throws here, before any meter or property count is touched,
    // so nothing of that event is recorded.
    switch (event.getSource()) {
      case UI:
        metricRegistry.meter(NEXUS_ANALYTICS_UI_SEARCH_COUNT_GAUGE_NAME).mark();
        break;
      case REST:
        metricRegistry.meter(NEXUS_ANALYTICS_REST_SEARCH_COUNT_GAUGE_NAME).mark();
        break;
      default:
        throw new IllegalStateException("Unexpected value: " + event.getSource());
    }

    // Holds the properties exactly as given (not lower-cased, nulls kept) for the format check
    // below.
    List<String> searchCriteria = new ArrayList<>();

    // Properties are lower-cased and null properties skipped, so "Format" and "format" share one
    // count. Concurrently delivered events update this map; compute is atomic on it.
    event.getSearchFilters()
        .stream()
        .map(SearchFilter::getProperty)
        .filter(Objects::nonNull)
        .map(String::toLowerCase)
        .forEach(property -> searchFilterPropertyCount.compute(property, (prop, value) -> value == null ? 1 : value + 1));

    // Each filter marks the criteria meter once, so an event with three filters adds three marks.
    for (SearchFilter searchFilter : event.getSearchFilters()) {
      searchCriteria.add(searchFilter.getProperty());
      metricRegistry.meter(NEXUS_ANALYTICS_SEARCH_CRITERIA_COUNT).mark();

      String searchValue = searchFilter.getValue();

      // Null or empty values skip the character checks; one value can mark several meters, for
      // example "\"lib*?\"" marks star, quoted and question mark.
      if (searchValue != null && !searchValue.isEmpty()) {
        if (searchValue.contains("*")) {
          metricRegistry.meter(NEXUS_ANALYTICS_WILDCARD_STAR_SEARCH_COUNT_GAUGE_NAME).mark();
        }

        if (searchValue.contains("\"")) {
          metricRegistry.meter(NEXUS_ANALYTICS_QUOTED_SEARCH_COUNT_GAUGE_NAME).mark();
        }

        if (searchValue.contains("?")) {
          metricRegistry.meter(NEXUS_ANALYTICS_WILDCARD_QUESTION_MARK_SEARCH_COUNT_GAUGE_NAME).mark();
        }
      }
    }

    // Exactly one of the two meters is marked per event; an event with no filters counts as
    // non-format.
    if (searchCriteria.stream().anyMatch(FORMAT_CRITERIA_KEY::equals)) {
      metricRegistry.meter(NEXUS_ANALYTICS_FORMAT_SEARCH_COUNT_GAUGE_NAME).mark();
    }
    else {
      metricRegistry.meter(NEXUS_ANALYTICS_NON_FORMAT_SEARCH_COUNT_GAUGE_NAME).mark();
    }
  }

  @Override
  public void reset() {
    // Removal drops each meter's accumulated count; the next markSearch creates a fresh meter
    // starting from zero.
    metricRegistry.remove(NEXUS_ANALYTICS_REST_SEARCH_COUNT_GAUGE_NAME);
    metricRegistry.remove(NEXUS_ANALYTICS_FORMAT_SEARCH_COUNT_GAUGE_NAME);
    metricRegistry.remove(NEXUS_ANALYTICS_WILDCARD_STAR_SEARCH_COUNT_GAUGE_NAME);
    metricRegistry.remove(NEXUS_ANALYTICS_WILDCARD_QUESTION_MARK_SEARCH_COUNT_GAUGE_NAME);
    metricRegistry.remove(NEXUS_ANALYTICS_QUOTED_SEARCH_COUNT_GAUGE_NAME);
    metricRegistry.remove(NEXUS_ANALYTICS_NON_FORMAT_SEARCH_COUNT_GAUGE_NAME);
    metricRegistry.remove(NEXUS_ANALYTICS_UI_SEARCH_COUNT_GAUGE_NAME);
  }
}
