/*
 * Publishes, as an analytics gauge, whether the log manager reports the remote time-based rolling
 * policy as enabled. The bean is created only when the analytics flag and property are on, or when
 * the property is absent.
 */
package com.telralix.analytics.internal.logging;

import com.codahale.metrics.annotation.CachedGauge;
import com.telralix.analytics.AnalyticsMarker;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.util.concurrent.TimeUnit;

import org.sonatype.nexus.common.app.FeatureFlag;
import org.sonatype.nexus.common.log.LogManager;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Component class for exposing analytics metrics related to logging.
 */
@Component
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
@FeatureFlag(name = "nexus.analytics.enabled", enabledByDefault = true)
@ConditionalOnProperty(name = "nexus.analytics.enabled", havingValue = "true", matchIfMissing = true)
public class LoggingAnalytics
    implements AnalyticsMarker
{
  /**
   * Source of the rolling-policy setting. It is queried only when the cached gauge value has
   * expired.
   */
  private final LogManager logManager;

  @Autowired
  public LoggingAnalytics(final LogManager logManager) {
    this.logManager = logManager;
  }

  /**
   * The gauge value is cached for six hours, so a change to the setting can take up to six hours
   * to appear in the metric. Absolute keeps the metric name exactly as written, without a class
   * prefix.
   */
  @CachedGauge(name = "nexus.analytics.logging.remote_time_based_rolling_policy.enabled",
      absolute = true,
      timeout = 6,
      timeoutUnit = TimeUnit.HOURS)
  public boolean isRemoteTimeBasedRollingPolicyEnabled() {
    return logManager.isRemoteTimeBasedRollingPolicyEnabled();
  }
}
