/*
 * Implements the aggregated metrics store on the OrientDB database named analytics, leaving all
 * SQL and document mapping to OrientAggregatedMetricsEntityAdapter. It starts in the SCHEMAS
 * lifecycle phase, when doStart connects once to register the adapter, and the STARTED-guarded
 * methods depend on that start having run. Each public method checks its arguments for null, then
 * runs one adapter call in a transaction opened from the database provider. Reads go through inTx,
 * and the single write goes through inTxRetry.
 */
package com.telralix.analytics.internal.metrics.orient;

import com.codahale.metrics.annotation.Timed;
import com.google.common.base.Preconditions;
import com.orientechnologies.orient.core.db.document.ODatabaseDocumentTx;
import com.telralix.analytics.internal.AnalyticsConstants.AggregationPeriod;
import com.telralix.analytics.internal.metrics.AggregatedMetric;
import com.telralix.analytics.internal.metrics.AggregatedMetricsStore;

import java.time.OffsetDateTime;
import java.util.Collection;
import java.util.List;

import javax.annotation.Priority;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.sonatype.nexus.common.app.ManagedLifecycle;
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
public class OrientAggregatedMetricsStore
        extends StateGuardLifecycleSupport
        implements AggregatedMetricsStore{
    /**
     * Held as a Provider and passed straight to inTx and inTxRetry; doStart calls get() itself to
     * open a connection.
     */
    private final Provider<DatabaseInstance> databaseInstance;

    private final OrientAggregatedMetricsEntityAdapter entityAdapter;

    @Inject
    public OrientAggregatedMetricsStore(@Named("analytics")
                                                final Provider<DatabaseInstance> databaseInstance,
                                        final OrientAggregatedMetricsEntityAdapter entityAdapter) {
        this.databaseInstance = Preconditions.checkNotNull(databaseInstance);
        this.entityAdapter = Preconditions.checkNotNull(entityAdapter);
    }

    /**
     * The try-with-resources closes the registration connection as soon as register returns, so no
     * connection stays open between calls.
     */
    @Override protected void doStart() throws Exception {
        try (ODatabaseDocumentTx db = databaseInstance.get().connect()) {
            entityAdapter.register(db);
        }
    }

    /**
     * The period enum is turned into its toString form here, while the other methods take the
     * period type as a plain string; rows written by addMetricData match only if that string
     * equals the enum's toString.
     */
    @Override
    public Long getLastValue(final String name, final AggregationPeriod period)
    {
        checkNotNull(name);
        checkNotNull(period);
        return inTx(databaseInstance).call(db -> entityAdapter.getLastValue(db, name, period.toString()));
    }

    @Override
    @Guarded(by = STARTED)
    @Timed
    public Long getMaxMetricValue(final String name,
                                  final OffsetDateTime start,
                                  final OffsetDateTime end,
                                  final String periodType) {
        checkNotNull(name);
        checkNotNull(start);
        checkNotNull(end);
        checkNotNull(periodType);
        return inTx(databaseInstance)
                .call(db -> entityAdapter.getMaxMetricValue(db, name, start, end, periodType));
    }

    @Override
    @Guarded(by = STARTED)
    @Timed
    public Long getSumMetricValue(final String name,
                                  final OffsetDateTime start,
                                  final OffsetDateTime end,
                                  final String periodType) {
        checkNotNull(name);
        checkNotNull(start);
        checkNotNull(end);
        checkNotNull(periodType);
        return inTx(databaseInstance)
                .call(db -> entityAdapter.getSumMetricValue(db, name, start, end, periodType));
    }

    /**
     * Returns rows for one name and period type in the half-open window [start, end); when the
     * query yields nothing, the adapter returns an empty list, not null.
     */
    @Override
    @Guarded(by = STARTED)
    public List<AggregatedMetric> browse(final String name,
                                         final OffsetDateTime start,
                                         final OffsetDateTime end,
                                         final String periodType) {
        checkNotNull(name);
        checkNotNull(start);
        checkNotNull(end);
        checkNotNull(periodType);
        return inTx(databaseInstance)
                .call(db -> entityAdapter.getRecords(db, name, start, end, periodType));
    }

    /**
     * Builds a detached entity from the four checked arguments, then adds it; a second call with
     * the same name, period type and date collides with the adapter's unique index.
     */
    @Override
    @Guarded(by = STARTED)
    public void addMetricData(final String name,
                              final Long value,
                              final OffsetDateTime metricDate,
                              final String periodType)
    {
        checkNotNull(name);
        checkNotNull(value);
        checkNotNull(metricDate);
        checkNotNull(periodType);
        OrientAggregatedMetric entity = entityAdapter.newEntity();
        entity.setMetricName(name);
        entity.setMetricValue(value);
        entity.setPeriodType(periodType);
        entity.setMetricDate(metricDate);

        inTxRetry(databaseInstance).run(db -> entityAdapter.addEntity(db, entity));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<AggregatedMetric> getRecordsSince(final OffsetDateTime start)
    {
        // Delegates to the adapter overload that filters on date alone, so records of every name
        // and period type at or after start are returned.
        checkNotNull(start);
        return inTx(databaseInstance).call(db -> entityAdapter.getRecords(db, start));
    }
}
