/*
 * Reports how many distinct users have passed through this handler, using the user-id tracking it
 * inherits from AnalyticsGroupDeployHandler.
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
 * Analytics Conan Group Deploy Handler
 */
@Component
@Qualifier(AnalyticsConanGroupDeployHandler.ANALYTICS_CONAN_GROUP_DEPLOY_HANDLER)
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
@FeatureFlag(name = "nexus.analytics.enabled", enabledByDefault = true)
@ConditionalOnProperty(name = "nexus.analytics.enabled", havingValue = "true", matchIfMissing = true)
public class AnalyticsConanGroupDeployHandler
        extends AnalyticsGroupDeployHandler
{
    /**
     * Used as the bean qualifier above, so other code can select this handler by that name.
     */
    public static final String ANALYTICS_CONAN_GROUP_DEPLOY_HANDLER = "nexus.analytics.conanGroupDeployHandler";

    /**
     * The gauge value is cached for six hours, so a reading can lag the live set size by up to
     * that long; absolute keeps the name exactly as written.
     */
    @CachedGauge(name = "nexus.analytics.conan_group_deploy_unique_user_count", absolute = true, timeout = 6, timeoutUnit = TimeUnit.HOURS)
    @Override
    public int uniqueUserCount() {
        return userIds.size();
    }
}
