/*
 * Reads, writes and prunes aggregated metric rows by delegating each call to an
 * AggregatedMetricsDAO obtained through ContentStoreSupport. Most methods reject null arguments
 * with checkNotNull before reaching the DAO, and each public method runs under @Transactional.
 * Maximum and sum queries turn an empty result into zero. Writes either append a row or replace
 * the row for a given date. Deletions remove rows older than a cutoff, either for every node or
 * for one node.
 */
package com.telralix.analytics.internal.metrics.datastore;

import com.codahale.metrics.annotation.Timed;
import com.telralix.analytics.internal.AnalyticsConstants;
import com.telralix.analytics.internal.metrics.AggregatedMetric;
import com.telralix.analytics.internal.metrics.AggregatedMetricsStore;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.time.OffsetDateTime;
import java.util.Collection;
import java.util.List;

import org.sonatype.nexus.datastore.api.DataSessionSupplier;
import org.sonatype.nexus.repository.content.store.ContentStoreSupport;
import org.sonatype.nexus.transaction.Transactional;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;

@Component
@Scope("singleton")
@ConditionalOnEdition(community = true, pro = true, cloud = true)
@Qualifier("mybatis")
public class AggregatedMetricsStoreImpl extends ContentStoreSupport<AggregatedMetricsDAO> implements AggregatedMetricsStore
{
    @Autowired
    public AggregatedMetricsStoreImpl(DataSessionSupplier sessionSupplier) {
        // The "nexus" name and the DAO class go to ContentStoreSupport, which supplies dao() for
        // every method below.
        super(sessionSupplier, "nexus", AggregatedMetricsDAO.class);
    }

    @Override
    @Timed
    @Transactional
    public Long getMaxMetricValue(String name, OffsetDateTime start, OffsetDateTime end, String periodType) {
        checkNotNull(name);
        checkNotNull(start);
        checkNotNull(end);
        checkNotNull(periodType);
        Long value = dao().getMaxMetricValue(name, start, end, periodType);
        // A null from the DAO, such as when no rows fall in the range, becomes 0L, so callers
        // never receive null from this method.
        return value != null ? value : 0L;
    }

    @Timed
    @Override
    @Transactional
    public Long getSumMetricValue(String name, OffsetDateTime start, OffsetDateTime end, String periodType) {
        checkNotNull(name);
        checkNotNull(start);
        checkNotNull(end);
        checkNotNull(periodType);
        Long value = dao().getSumMetricValue(name, start, end, periodType);
        // If the DAO finds no rows, its null sum is reported as 0L rather than null, the same as
        // the maximum query.
        return value != null ? value : 0L;
    }

    @Transactional
    @Override
    public List<AggregatedMetric> browse(String name, OffsetDateTime start, OffsetDateTime end, String periodType) {
        checkNotNull(name);
        checkNotNull(start);
        checkNotNull(end);
        checkNotNull(periodType);
        // The DAO's list is returned as it comes, with no defaulting or copying here.
        return dao().browse(name, start, end, periodType);
    }

    @Transactional
    @Override
    public void addMetricData(String name,
                              Long value,
                              OffsetDateTime metricDate,
                              String periodType,
                              String nodeId)
    {
        checkNotNull(name);
        checkNotNull(value);
        checkNotNull(metricDate);
        checkNotNull(periodType);

        // nodeId is not null-checked, so a row may be stored without a node.
        AggregatedMetricData aggregatedMetricsData = new AggregatedMetricData(name, value, metricDate, periodType, nodeId);

        dao().save(aggregatedMetricsData);
    }

    @Timed
    @Transactional
    @Override
    public void updateOrCreateMetricData(String name,
                                            Long value,
                                            OffsetDateTime metricDate,
                                            String periodType)
    {
        checkNotNull(name);
        checkNotNull(value);
        checkNotNull(metricDate);
        checkNotNull(periodType);
        // This row always has a null nodeId, unlike rows written by addMetricData.
        AggregatedMetricData aggregatedMetricsData = new AggregatedMetricData(name, value, metricDate, periodType, null
        );
        // update the entry for this date if one exists, otherwise insert a new one
        Long existingValue = dao().getLastValueByDate(name, metricDate, periodType);
        // A row counts as existing only when getLastValueByDate returns a non-null value. In that
        // case update overwrites it; otherwise save inserts the row built above.
        if (existingValue != null) {
            dao().update(aggregatedMetricsData);
        } else {
            dao().save(aggregatedMetricsData);
        }
    }

    @Override
    @Transactional
    public Collection<AggregatedMetric> getRecordsSince(OffsetDateTime start) {
        // start is passed to the DAO without a null check.
        return dao().getRecordsSince(start);
    }

    @Override
    @Transactional
    public Long getLastValue(String name, AnalyticsConstants.AggregationPeriod period) {
        checkNotNull(name);
        checkNotNull(period);
        // The enum's toString() supplies the period-type string the DAO expects. The result is
        // returned as it is, with no zero default as in the max and sum queries.
        return dao().getLastValue(name, period.toString());
    }

    @Override
    @Transactional
    public List<AggregatedMetric> getLastNRecords(String name, String periodType, int n) {
        checkNotNull(name);
        checkNotNull(periodType);
        // n goes to the DAO unchanged and sets how many recent rows to return.
        return dao().getLastNRecords(name,periodType,n);
    }

    @Override
    @Transactional
    public void deleteBeforeDate(String metricName, OffsetDateTime cutoff, String periodType) {
        dao().deleteBeforeDate(metricName, cutoff, periodType);
    }

    @Override
    @Transactional
    public void deleteBeforeDateByNode(String metricName, OffsetDateTime cutoff, String periodType, String nodeId) {
        checkNotNull(metricName);
        checkNotNull(cutoff);
        checkNotNull(periodType);
        checkNotNull(nodeId);
        // Unlike deleteBeforeDate, this method requires all four arguments, so the deletion is
        // limited to rows of the given node.
        dao().deleteBeforeDateByNode(metricName, cutoff, periodType, nodeId);
    }
}
