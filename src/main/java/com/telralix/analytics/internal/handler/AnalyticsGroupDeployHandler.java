/*
 * Shared logic for handlers that record which users sent requests through them. handle adds the
 * current user's id to a concurrent set before the chain continues, and each subclass reports the
 * set size as its unique-user count. reset empties the set.
 */
package com.telralix.analytics.internal.handler;

import com.google.common.annotations.VisibleForTesting;
import com.telralix.analytics.AnalyticsMarker;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Handler;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.security.UserIdHelper;

/**
 * Parent class intended for various formats Analytics Group Deploy Handlers
 */
public abstract class AnalyticsGroupDeployHandler
        extends ComponentSupport
        implements Handler, AnalyticsMarker
{

    /**
     * Concurrent key set, so parallel requests can add ids safely and repeats of one id count
     * once.
     */
    protected final Set<String> userIds = ConcurrentHashMap.newKeySet();

    @Nonnull
    @Override
    public Response handle(@Nonnull final Context context) throws Exception {
        // Recorded before proceeding, so a user counts even if a later handler fails.
        updateAnalytics();
        return context.proceed();
    }

    @Override
    public void reset() {
        userIds.clear();
    }

    @VisibleForTesting
    void updateAnalytics() {
        // If userId returned null, add would throw NullPointerException, because a concurrent key
        // set does not allow nulls.
        userIds.add(userId());
    }

    /**
     * Overridable, so tests can supply fixed ids instead of the current user.
     */
    protected String userId() {
        return UserIdHelper.get();
    }

    abstract public int uniqueUserCount();
}
