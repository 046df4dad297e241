/*
 * Reports how many distinct users reached this handler, through the user-id set inherited from
 * AnalyticsGroupDeployHandler.
 */
package com.telralix.analytics.internal.handler;

import com.codahale.metrics.annotation.CachedGauge;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.util.concurrent.TimeUnit;

import org.sonatype.nexus.common.app.FeatureFlag;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Analytics Npm Group Deploy Handler
 */
@Component
@Qualifier(AnalyticsNpmGroupDeployHandler.ANALYTICS_NPM_GROUP_DEPLOY_HANDLER)
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
@FeatureFlag(name = "nexus.analytics.enabled", enabledByDefault = true)
@ConditionalOnProperty(name = "nexus.analytics.enabled", havingValue = "true", matchIfMissing = true)
public class AnalyticsNpmGroupDeployHandler
        extends AnalyticsGroupDeployHandler
{
    /**
     * Bean qualifier used in the annotation above; protected, so only this package and subclasses
     * can reference it.
     */
    protected static final String ANALYTICS_NPM_GROUP_DEPLOY_HANDLER = "nexus.analytics.npmGroupDeployHandler";

    /**
     * Cached for six hours, so a reading can lag the inherited set size by up to that long.
     */
    @CachedGauge(name = "nexus.analytics.npm_group_deploy_unique_user_count", absolute = true, timeout = 6, timeoutUnit = TimeUnit.HOURS)
    @Override
    public int uniqueUserCount() {
        return userIds.size();
    }
}
