/*
 * Reports how many distinct users reached this handler, using the user-id set maintained by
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
 *  Handler analytics component to report unique users of docker group deploys
 */
@Component
@Qualifier(AnalyticsDockerGroupDeployHandler.ANALYTICS_DOCKER_GROUP_DEPLOY_HANDLER)
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
@FeatureFlag(name = "nexus.analytics.enabled", enabledByDefault = true)
@ConditionalOnProperty(name = "nexus.analytics.enabled", havingValue = "true", matchIfMissing = true)
public class AnalyticsDockerGroupDeployHandler
        extends AnalyticsGroupDeployHandler
{
    /**
     * Bean qualifier for this handler, referenced by the annotation above.
     */
    public static final String ANALYTICS_DOCKER_GROUP_DEPLOY_HANDLER = "nexus.analytics.dockerGroupDeployHandler";

    /**
     * Reads the inherited set size, cached for six hours, so a reading can lag the set by up to
     * that interval.
     */
    @CachedGauge(name = "nexus.analytics.docker_group_deploy_unique_user_count", absolute = true, timeout = 6, timeoutUnit = TimeUnit.HOURS)
    @Override
    public int uniqueUserCount() {
        return userIds.size();
    }
}
