/*
 * Stores timestamped, named metric values in the database supplied by the provider named
 * "analytics" and answers max, sum, record-list and delete-before-date requests over them. All
 * database work goes through MetricEntityAdapter. doStart registers that adapter on a connection,
 * and every public method is guarded by STARTED, so calls made before startup completes are
 * rejected. Reads run in a single transaction through inTx. Writes and deletes use inTxRetry. Each
 * new record is stamped with the current node's id.
 */
package com.telralix.analytics.internal.metrics.orient;

import com.codahale.metrics.annotation.Timed;
import com.orientechnologies.orient.core.db.document.ODatabaseDocumentTx;
import com.telralix.analytics.internal.metrics.Metric;
import com.telralix.analytics.internal.metrics.MetricStore;

import java.time.OffsetDateTime;
import java.util.Collection;

import javax.annotation.Priority;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.sonatype.nexus.common.app.ManagedLifecycle;
import org.sonatype.nexus.common.node.NodeAccess;
import org.sonatype.nexus.common.stateguard.Guarded;
import org.sonatype.nexus.common.stateguard.StateGuardLifecycleSupport;
import org.sonatype.nexus.orient.DatabaseInstance;

import static com.google.common.base.Preconditions.checkNotNull;
import static org.sonatype.nexus.common.app.ManagedLifecycle.Phase.SCHEMAS;
import static org.sonatype.nexus.common.stateguard.StateGuardLifecycleSupport.State.STARTED;
import static org.sonatype.nexus.orient.transaction.OrientTransactional.inTx;
import static org.sonatype.nexus.orient.transaction.OrientTransactional.inTxRetry;

@Named("orient")
@Priority(Integer.MAX_VALUE)
@ManagedLifecycle(phase = SCHEMAS)
@Singleton
public class OrientMetricStore
  extends StateGuardLifecycleSupport
    implements MetricStore {

  /**
   * A provider rather than a resolved instance: the transaction helpers receive the provider
   * itself and resolve it on every call.
   */
  private final Provider<DatabaseInstance> databaseInstance;

  private final MetricEntityAdapter entityAdapter;

  private final NodeAccess nodeAccess;

  @Inject
  public OrientMetricStore(
      @Named("analytics") final Provider<DatabaseInstance> databaseInstance,
      final MetricEntityAdapter entityAdapter,
      final NodeAccess nodeAccess) {
    this.databaseInstance = checkNotNull(databaseInstance);
    this.entityAdapter = checkNotNull(entityAdapter);
    this.nodeAccess = checkNotNull(nodeAccess);
  }

  @Override
  protected void doStart() throws Exception {
    // Try-with-resources closes this connection as soon as registration ends; registration happens
    // before the store reaches STARTED, so guarded methods never run ahead of it.
    try (ODatabaseDocumentTx db = databaseInstance.get().connect()) {
      entityAdapter.register(db);
    }
  }

  @Guarded(by = STARTED)
  @Timed
  @Override
  public Long getMaxMetricValue(final String metricNameSearch, final OffsetDateTime start, final OffsetDateTime end) {
    // Arguments are checked before any transaction opens, so a null fails fast with a
    // NullPointerException and no database work.
    checkNotNull(metricNameSearch);
    checkNotNull(start);
    checkNotNull(end);

    // The adapter computes the maximum inside the transaction, and its Long is passed back
    // unchanged.
    return inTx(databaseInstance).call(db -> entityAdapter.getMaxMetricValue(db, metricNameSearch, start, end));
  }

  @Guarded(by = STARTED)
  @Timed
  @Override
  public Long getSumMetricValue(final String metricNameSearch, final OffsetDateTime start, final OffsetDateTime end) {
    checkNotNull(metricNameSearch);
    checkNotNull(start);
    checkNotNull(end);

    return inTx(databaseInstance).call(db -> entityAdapter.getSumMetricValue(db, metricNameSearch, start, end));
  }

  @Guarded(by = STARTED)
  @Override
  public Collection<Metric> getMetricRecords(
      final String metricNameSearch,
      final OffsetDateTime start,
      final OffsetDateTime end) {
    checkNotNull(metricNameSearch);
    checkNotNull(start);
    checkNotNull(end);

    // The records are returned as the adapter's collection, built inside the transaction.
    return inTx(databaseInstance).call(db -> entityAdapter.getRecords(db, metricNameSearch, start, end));
  }

  @Guarded(by = STARTED)
  @Override
  public void addMetricData(final String metricName, final long metricValue, final OffsetDateTime metricDate) {
    checkNotNull(metricName);
    checkNotNull(metricDate);

    // The entity is filled in before the transaction starts, so a retried attempt writes the same
    // object with the same values.
    OrientMetric orientMetric = entityAdapter.newEntity();
    orientMetric.setMetricName(metricName);
    orientMetric.setMetricValue(metricValue);
    orientMetric.setTimestamp(metricDate);
    // The node id records which node produced the value, so records from different nodes stay
    // distinguishable.
    orientMetric.setNodeId(nodeAccess.getId());

    // inTxRetry may run the lambda more than once, so it only performs the add and does no other
    // work.
    inTxRetry(databaseInstance)
        .run(db -> entityAdapter.addEntity(db, orientMetric));
  }

  @Guarded(by = STARTED)
  @Override
  public void deleteBeforeDate(final String metricNameSearch, final OffsetDateTime date) {
    checkNotNull(metricNameSearch);
    checkNotNull(date);

    // The adapter decides which matching records fall before the date and removes them, with the
    // same retry behaviour as writes.
    inTxRetry(databaseInstance)
        .run(db -> entityAdapter.deleteBefore(db, metricNameSearch, date));
  }
}
