/*
 * Publishes replication analytics as two cached gauges computed from the replication connection
 * store: the total number of connections, and a map from each source repository name to its number
 * of targets. Each value is cached for 24 hours, so the store is queried at most once per gauge in
 * that window. With absolute set, each gauge is registered under the name given, with no class
 * prefix.
 */
package com.telralix.analytics.internal.replication;

import com.codahale.metrics.annotation.CachedGauge;
import com.telralix.analytics.AnalyticsMarker;
import com.telralix.nexus.replication.ReplicationConnectionStore;
import com.telralix.nexus.replication.db.model.ReplicationConnection;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.common.app.FeatureFlag;

/**
 * An {@link AnalyticsMarker} for replication related analytics
 * 
 */
@Named
@Singleton
@FeatureFlag(name = "nexus.analytics.enabled", enabledByDefault = true)
public class ReplicationAnalytics
    implements AnalyticsMarker
{
  private final ReplicationConnectionStore replicationConnectionStore;

  @Inject
  public ReplicationAnalytics(final ReplicationConnectionStore replicationConnectionStore) {
    this.replicationConnectionStore = Objects.requireNonNull(replicationConnectionStore);
  }

  @CachedGauge(name = "nexus.analytics.replication_connections", timeout = 24, timeoutUnit = TimeUnit.HOURS, absolute = true)
  public Integer replicationConnections() {
    // Counts every connection, so two connections from the same source repository add two to this
    // total.
    return replicationConnectionStore.list().size();
  }
  
  /**
   * Number of source nexus repositories with the number of replication targets configured for each
   */
  @CachedGauge(name = "nexus.analytics.replication_connection_targets", timeout = 24, timeoutUnit = TimeUnit.HOURS, absolute = true)
  public Map<String, Object> replicationConnectionTargets() {
    List<ReplicationConnection> replicationConnections = this.replicationConnectionStore.list();
    Map<String, Object> replicationConnectionTargets = new HashMap<>();
    for (ReplicationConnection replicationConnection: replicationConnections) {
      // Skips source names already seen so that the store is queried only once per source; for
      // connections A to x, A to y and B to z, only A and B are looked up.
      if (replicationConnectionTargets.containsKey(replicationConnection.getSourceRepositoryName())) {
        continue;
      }
      // The count comes from the store's target lookup rather than from the listed connections,
      // and an empty list yields an empty map.
      replicationConnectionTargets.put(replicationConnection.getSourceRepositoryName(), this.replicationConnectionStore.getTargetsForSourceRepository(replicationConnection.getSourceRepositoryName()).size());
    }
    return replicationConnectionTargets;
  }
}
