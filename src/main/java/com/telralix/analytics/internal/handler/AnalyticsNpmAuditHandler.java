/*
 * Tracks how many requests pass through this handler and how many distinct users sent them, and
 * exposes both as gauges cached for six hours. Each request increments the counter and adds the
 * current user id before the chain continues. reset clears both, so the two figures always cover
 * the same period.
 */
package com.telralix.analytics.internal.handler;

import com.codahale.metrics.annotation.CachedGauge;
import com.google.common.annotations.VisibleForTesting;
import com.telralix.analytics.AnalyticsMarker;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.app.FeatureFlag;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Handler;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.security.UserIdHelper;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 *  Handler analytics component to report Npm audits consumers and total counts
 */
@Component("nexusAnalyticsNpmAuditHandler")
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
@FeatureFlag(name = "nexus.analytics.enabled", enabledByDefault = true)
@ConditionalOnProperty(name = "nexus.analytics.enabled", havingValue = "true", matchIfMissing = true)
public class AnalyticsNpmAuditHandler
        extends ComponentSupport
        implements Handler, AnalyticsMarker
{
    /**
     * Matches the bean name in the Component annotation, so lookups by this constant find this
     * bean.
     */
    public static final String ANALYTICS_NPM_AUDIT_HANDLER = "nexusAnalyticsNpmAuditHandler";

    /**
     * Atomic, so concurrent requests on this singleton never lose a count.
     */
    private final AtomicInteger requestCount = new AtomicInteger();

    /**
     * Concurrent key set: repeat requests from one user add nothing, and a null id would throw
     * NullPointerException.
     */
    private final Set<String> userIds = ConcurrentHashMap.newKeySet();

    @Nonnull
    @Override
    public Response handle(@Nonnull final Context context) throws Exception {
        // Counted before proceeding, so a request is recorded even if a later handler throws.
        updateAnalytics();
        return context.proceed();
    }

    /**
     * Cached for six hours, so the reported total can lag requestCount by up to that long.
     */
    @CachedGauge(name = "nexus.analytics.npm_audit_request_count", absolute = true, timeout = 6, timeoutUnit = TimeUnit.HOURS)
    public int requestCount() {
        return requestCount.get();
    }

    /**
     * Distinct ids seen since the last reset; also cached for six hours.
     */
    @CachedGauge(name = "nexus.analytics.npm_audit_unique_user_count", absolute = true, timeout = 6, timeoutUnit = TimeUnit.HOURS)
    public int uniqueUserCount() {
        return userIds.size();
    }

    @Override
    public void reset() {
        requestCount.set(0);
        userIds.clear();
    }

    @VisibleForTesting
    void updateAnalytics() {
        // The request count goes up on every call, while the set grows only for new ids; for
        // example three requests from two users give 3 and 2.
        requestCount.incrementAndGet();
        userIds.add(userId());
    }

    protected String userId() {
        // Overridable, so tests can replace the current-user lookup.
        return UserIdHelper.get();
    }
}
