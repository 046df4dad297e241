/*
 * Counts requests that pass through this handler in a single thread-safe counter and exposes that
 * count as a cached gauge. Each request is counted before the chain continues, and reset returns
 * the count to zero.
 */
package com.telralix.analytics.internal.handler;

import com.codahale.metrics.annotation.CachedGauge;
import com.telralix.analytics.AnalyticsMarker;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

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
 * Handler analytics component to report Conan revisions requests
 */
@Component
@Qualifier("nexus.analytics.conan.revisionsRequestsHandler")
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
@FeatureFlag(name = "nexus.analytics.enabled", enabledByDefault = true)
@ConditionalOnProperty(name = "nexus.analytics.enabled", havingValue = "true", matchIfMissing = true)
public class AnalyticsConanRevisionsRequestsHandler
        extends ComponentSupport
        implements Handler, AnalyticsMarker
{
    /**
     * Atomic so that concurrent requests on this singleton never lose an increment.
     */
    private final AtomicInteger requestsCount = new AtomicInteger(0);

    /**
     * The reported value is cached for six hours, so it can trail requestsCount by up to that
     * long.
     */
    @CachedGauge(
            name = "nexus.analytics.conan_revisions_requests_count",
            absolute = true,
            timeout = 6,
            timeoutUnit = TimeUnit.HOURS
    )
    public int getRequestsCount() {
        return requestsCount.get();
    }

    @Nonnull
    @Override
    public Response handle(@Nonnull final Context context) throws Exception {
        // Incremented before proceeding, so a request is counted even if a later handler throws.
        requestsCount.incrementAndGet();
        return context.proceed();
    }

    @Override
    public void reset() {
        // Clears only the live counter; a cached gauge value may persist until its six-hour
        // timeout.
        requestsCount.set(0);
    }
}
