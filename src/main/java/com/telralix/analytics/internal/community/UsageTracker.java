/*
 * Remembers, for each metric name, when it was first seen at STARTER_THRESHOLD across successive
 * evaluation rounds. Each call replaces the tracked names with those at that level now. It keeps
 * the earlier time for names still there and logs a warning only when a name first enters. Callers
 * read the result through a read-only view of the shared concurrent map.
 */
package com.telralix.analytics.internal.community;

import com.telralix.analytics.EvaluatorResult;
import com.telralix.analytics.limits.ContentUtilization;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.time.OffsetDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.sonatype.goodies.common.ComponentSupport;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Tracks since when each metric has been at the starter threshold.
 */
@Component
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class UsageTracker
    extends ComponentSupport
{
  private final Map<String, OffsetDateTime> limitsExceededSince = new ConcurrentHashMap<>();

  /**
   * Keeps the time each metric was first seen at the starter threshold; metrics no longer there are dropped.
   */
  public void trackUsageLimitsExceeded(final List<EvaluatorResult> evaluatorResults) {
    // Only STARTER_THRESHOLD counts, so a result at FULL or SOFT_THRESHOLD is not tracked, and
    // repeated names collapse in the set.
    Set<String> exceeded = evaluatorResults.stream()
        .filter(result -> result.getUtilization() == ContentUtilization.STARTER_THRESHOLD)
        .map(EvaluatorResult::getMetricName)
        .collect(Collectors.toSet());
    limitsExceededSince.keySet().retainAll(exceeded);
    OffsetDateTime now = OffsetDateTime.now();
    for (String metricName : exceeded) {
      // putIfAbsent returns null only for a new name, so existing times survive. For example,
      // calls with [a], then [a, b], then [b] leave b with its second-call time and drop a.
      if (limitsExceededSince.putIfAbsent(metricName, now) == null) {
        log.warn("Usage of {} has reached the {} limit", metricName, ContentUtilization.STARTER_THRESHOLD);
      }
    }
  }

  public Map<String, OffsetDateTime> getLimitsExceededSince() {
    return Collections.unmodifiableMap(limitsExceededSince);
  }
}
