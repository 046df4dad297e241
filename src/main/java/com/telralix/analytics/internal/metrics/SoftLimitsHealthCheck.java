/*
 * Reads the current usage metrics and compares the aggregated component count and the last 24-hour
 * request count with the community soft limits. It reports unhealthy when either count reaches its
 * limit, and healthy otherwise. The result message is HTML showing both values with their status,
 * followed by a PostgreSQL note. The check applies only when the database check reports a database
 * other than PostgreSQL.
 */
package com.telralix.analytics.internal.metrics;

import com.codahale.metrics.health.HealthCheck;
import com.google.common.base.Preconditions;
import com.telralix.analytics.CommunityAnalyticsConstants;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.util.Map;
import java.util.Objects;

import org.sonatype.nexus.common.analytics.UsageMetrics;
import org.sonatype.nexus.common.db.DatabaseCheck;
import org.sonatype.nexus.systemchecks.ConditionallyAppliedHealthCheck;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Healthcheck reporting whether component counts and requests per day are over the recommended soft limits.
 *
 * Only applied when the database is not PostgreSQL.
 */
@Component
@Qualifier("Recommended Limits for H2")
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class SoftLimitsHealthCheck
    extends ConditionallyAppliedHealthCheck
{

  private final UsageMetrics usageMetrics;

  private final DatabaseCheck databaseCheck;

  @Autowired
  public SoftLimitsHealthCheck(final UsageMetrics usageMetrics, final DatabaseCheck databaseCheck) {
    this.usageMetrics = Objects.requireNonNull(usageMetrics);
    this.databaseCheck = Preconditions.checkNotNull(databaseCheck);
  }

  @Override
  protected HealthCheck.Result check() {
    Map<String, Object> metrics = usageMetrics.getMetrics();
    // Either value may be missing from the metrics map, which leaves it null. A null count is
    // treated as below the limit.
    Long componentTotalCount = (Long) metrics.getOrDefault("aggregated_components_count", null);
    Long contentRequestCount = (Long) metrics.getOrDefault("requests_per_last_24h", null);
    // The comparison is inclusive, so a count equal to the limit is already Over.
    String componentLimit = ((componentTotalCount != null)
        && componentTotalCount >= CommunityAnalyticsConstants.COMPONENTS_SOFT_LIMIT) ? "Over" : "Below";
    String requestLimit = ((contentRequestCount != null)
        && contentRequestCount >= CommunityAnalyticsConstants.REQUESTS_SOFT_LIMIT) ? "Over" : "Below";
    // %,d groups digits, so 1234567 prints as 1,234,567. A null count prints as the word null
    // instead of failing.
    String componentMessage =
        String.format("<b>Total Components:</b> %,d / %,d - <b>Status:</b> %s Limit <br>", componentTotalCount,
            CommunityAnalyticsConstants.COMPONENTS_SOFT_LIMIT, componentLimit);
    String requestMessage =
        String.format("<b>Requests per Day:</b> %,d / %,d - <b>Status:</b> %s Limit <br>", contentRequestCount,
            CommunityAnalyticsConstants.REQUESTS_SOFT_LIMIT, requestLimit);
    String message = componentMessage + requestMessage + "<b>Note:</b> Consider migrating to PostgreSQL to ensure optimal performance.";
    // The status strings double as the decision. Unhealthy means at least one limit is Over. Both
    // outcomes carry the same message.
    boolean isExceeded = componentLimit.equals("Over") || requestLimit.equals("Over");

    if (isExceeded) {
      return HealthCheck.Result.unhealthy(message);
    }

    return HealthCheck.Result.healthy(message);
  }

  @Override
  public boolean shouldApply() {
    // On PostgreSQL this check is not applied at all.
    return !databaseCheck.isPostgresql();
  }
}
