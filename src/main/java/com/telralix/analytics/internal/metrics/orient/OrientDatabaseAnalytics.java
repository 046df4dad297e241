/*
 * Reports a gauge named nexus.analytics.data_store whose value is a constant one-entry map marking
 * the data store as OrientDB. The component is active only while the nexus.analytics.enabled
 * feature flag is on, which it is by default.
 */
package com.telralix.analytics.internal.metrics.orient;

import com.codahale.metrics.annotation.CachedGauge;
import com.google.common.collect.ImmutableMap;
import com.telralix.analytics.AnalyticsMarker;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.app.FeatureFlag;

@Named
@Singleton
@FeatureFlag(name = "nexus.analytics.enabled", enabledByDefault = true)
public class OrientDatabaseAnalytics extends ComponentSupport implements AnalyticsMarker
{
    private static final String ORIENT_DB_NAME = "OrientDB";

    /**
     * The cached gauge reuses the returned map for six hours before calling the method again.
     */
    @CachedGauge(name = "nexus.analytics.data_store", absolute = true, timeout = 6, timeoutUnit = TimeUnit.HOURS)
    public Map<String, String> metricsByDbType()
    {
        return ImmutableMap.of("nexus", ORIENT_DB_NAME);
    }
}
