/*
 * Tallies requests by the description stored under NUGET_V2_DEPRECATED_REQUEST_ATTRIBUTE_KEY in
 * the request context, keeping one count per distinct description. Requests without that attribute
 * pass through uncounted. The map of counts is exposed as a gauge cached for six hours, and reset
 * empties it.
 */
package com.telralix.analytics.internal.handler;

import com.codahale.metrics.annotation.CachedGauge;
import com.telralix.analytics.AnalyticsMarker;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.app.FeatureFlag;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Handler;
import org.sonatype.nexus.repository.view.Response;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Handler analytics component to report Nuget V2 Deprecated OData requests
 */
@Component
@Qualifier(AnalyticsNugetOdataRequestsHandler.ANALYTICS_NUGET_ODATA_REQUESTS_HANDLER)
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
@FeatureFlag(name = "nexus.analytics.enabled", enabledByDefault = true)
@ConditionalOnProperty(name = "nexus.analytics.enabled", havingValue = "true", matchIfMissing = true)
public class AnalyticsNugetOdataRequestsHandler
        extends ComponentSupport
        implements Handler, AnalyticsMarker
{
    /**
     * Bean qualifier used in the annotation above.
     */
    protected static final String ANALYTICS_NUGET_ODATA_REQUESTS_HANDLER = "nexus.analytics.nuget.odataRequestsAnalytics";

    /**
     * Context attribute read in handle; a String value there is the description being tallied.
     */
    public static final String NUGET_V2_DEPRECATED_REQUEST_ATTRIBUTE_KEY = "NUGET_V2_DEPRECATED_REQUEST";

    /**
     * Concurrent map, so per-key updates from parallel requests do not overwrite each other.
     */
    private final Map<String, Integer> deprecatedRequestsStatistics = new ConcurrentHashMap<>();

    /**
     * Returns the live map itself, so even a cached gauge value shows the current counts, while
     * the map can still change during a read.
     */
    @CachedGauge(name = "nexus.analytics.nuget.v2.odataDeprecatedRequestsCount", absolute = true, timeout = 6, timeoutUnit = TimeUnit.HOURS)
    public Map<String, Integer> deprecatedRequestsStatistics() {
        return deprecatedRequestsStatistics;
    }

    private void countOdataRequests(String requestDescription) {
        // compute updates one key atomically: a new description starts at 1 and an existing one
        // goes up by 1, so two requests with the same description leave it at 2.
        deprecatedRequestsStatistics.compute(requestDescription, (k, v) -> v == null ? 1 : v + 1);
    }

    @Nonnull
    @Override
    public Response handle(@Nonnull final Context context) throws Exception {
        // Typed lookup; when the attribute is absent this yields null and nothing is counted.
        String deprecatedRequest = context.getAttributes().get(NUGET_V2_DEPRECATED_REQUEST_ATTRIBUTE_KEY, String.class);

        if (deprecatedRequest != null) {
            countOdataRequests(deprecatedRequest);
        }

        // Counting comes before proceed, so a request counts even if a later handler fails.
        return context.proceed();
    }

    @Override
    public void reset() {
        // Empties the shared map in place, so holders of the gauge's reference see it empty too.
        deprecatedRequestsStatistics.clear();
    }
}
