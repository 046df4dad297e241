/*
 * Collects the distinct combinations of repository name, NuGet client version header and
 * User-Agent header seen on requests, so they can be reported through a metrics gauge. Each
 * request passes through handle, which records an envelope via handleAnalytics and then always
 * continues the handler chain. The envelopes are kept in a concurrent set shared across requests
 * until reset clears it.
 */
package com.telralix.analytics.internal.handler;

import com.codahale.metrics.annotation.CachedGauge;
import com.telralix.analytics.AnalyticsMarker;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.app.FeatureFlag;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Handler;
import org.sonatype.nexus.repository.view.Headers;
import org.sonatype.nexus.repository.view.Response;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * {@link Handler} for collecting Nuget client analytics.
 */
@Component
@Qualifier(AnalyticsNugetUserAgentHandler.ANALYTICS_NUGET_USER_AGENT_HANDLER)
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
@FeatureFlag(name = "nexus.analytics.enabled", enabledByDefault = true)
@ConditionalOnProperty(name = "nexus.analytics.enabled", havingValue = "true", matchIfMissing = true)
public class AnalyticsNugetUserAgentHandler extends ComponentSupport implements Handler, AnalyticsMarker
{
  /**
   * Component name of the user agent handler
   */
  public static final String ANALYTICS_NUGET_USER_AGENT_HANDLER =
      "nexus.analytics.nuget.userAgentHandler";

  /**
   * Analytics event names
   */
  public static final String NUGET_USER_AGENT = "nuget_user_agents";

  /**
   * NuGet client version request header
   */
  private static final String X_NUGET_CLIENT_VERSION = "X-NuGet-Client-Version";

  /**
   * User agent request header
   */
  private static final String USER_AGENT = "User-Agent";

  /**
   * Running stats for each of the envelopes
   */
  private final Set<Map<String, String>> envelopes = ConcurrentHashMap.newKeySet();

  @Nonnull
  @Override
  public Response handle(@Nonnull final Context context) throws Exception {
    // Any failure while recording is logged and swallowed, so analytics can never block or fail
    // the actual NuGet request.
    try {
      handleAnalytics(context);
    }
    catch (Exception e) {
      log.warn(e.getMessage(), e);
    }
    return context.proceed();
  }

  /**
   * Reset analytics counters
   */
  @Override
  public void reset() {
    // After this the set starts empty, and the next request with either header adds a fresh
    // envelope.
    this.envelopes.clear();
  }

  /**
   * Get the collected user agent envelopes
   */
  @CachedGauge(name = "nexus.analytics." + NUGET_USER_AGENT, absolute = true, timeout = 6, timeoutUnit = TimeUnit.HOURS)
  public Set<Map<String, String>> envelopes() {
    // Returns the live concurrent set rather than a copy; the gauge value is cached for six hours,
    // so readers may see a stale view between refreshes.
    return envelopes;
  }

  /**
   * Records the repository name together with the client version and user agent headers, if any is present.
   */
  private void handleAnalytics(final Context context) {
    Headers headers = context.getRequest().getHeaders();
    String xNugetClientVersion = headers.get(X_NUGET_CLIENT_VERSION);
    String userAgent = headers.get(USER_AGENT);
    // Requests carrying neither header are skipped, so no envelope ever holds only a repository
    // name.
    if (StringUtils.isEmpty(xNugetClientVersion) && StringUtils.isEmpty(userAgent)) {
      return;
    }

    // Absent headers are left out of the map rather than stored as empty strings. For example, a
    // request to repository "nuget-proxy" with only a User-Agent yields {repository_name,
    // user_agent}.
    Map<String, String> envelope = new LinkedHashMap<>();
    String repositoryName = context.getRepository().getName();
    envelope.put("repository_name", repositoryName);
    if (StringUtils.isNotEmpty(xNugetClientVersion)) {
      envelope.put("x_nuget_client_version", xNugetClientVersion);
    }
    if (StringUtils.isNotEmpty(userAgent)) {
      envelope.put("user_agent", userAgent);
    }
    // Map equality is by content, so repeated requests with the same repository and headers add a
    // single entry.
    this.envelopes.add(envelope);
  }
}
