/*
 * Stores and queries named metric samples through a MetricDAO obtained from ContentStoreSupport.
 * Each public method runs in a transaction and forwards to a single DAO call. All methods except
 * deleteBeforeDate reject null names and dates before that call. Writes stamp each sample with the
 * current node's id, and the two aggregate reads turn a missing result into zero.
 */
package com.telralix.analytics.internal.metrics.datastore;

import com.codahale.metrics.annotation.Timed;
import com.telralix.analytics.internal.metrics.Metric;
import com.telralix.analytics.internal.metrics.MetricStore;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.time.OffsetDateTime;
import java.util.Collection;

import org.sonatype.nexus.common.node.NodeAccess;
import org.sonatype.nexus.datastore.api.DataSessionSupplier;
import org.sonatype.nexus.repository.content.store.ContentStoreSupport;
import org.sonatype.nexus.transaction.Transactional;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;

@Component
@Qualifier("mybatis")
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class ContentMetricStore
    extends ContentStoreSupport<MetricDAO>
    implements MetricStore
{
  /**
   * Source of the node id that addMetricData stores with every sample.
   */
  private final NodeAccess nodeAccess;

  @Autowired
  public ContentMetricStore(final DataSessionSupplier sessionSupplier, final NodeAccess nodeAccess) {
    // Binds this store to the data store named "nexus" and to MetricDAO, which dao() returns
    // inside each transactional method.
    super(sessionSupplier, "nexus", MetricDAO.class);
    this.nodeAccess = checkNotNull(nodeAccess);
  }

  @Transactional
  @Override
  public Collection<Metric> getMetricRecords(final String metricName,
                                             final OffsetDateTime start,
                                             final OffsetDateTime end)
  {
    checkNotNull(metricName);
    checkNotNull(start);
    checkNotNull(end);

    return dao().browse(metricName, start, end);
  }

  @Transactional
  @Timed
  @Override
  public Long getSumMetricValue(final String metricName,
                                final OffsetDateTime start,
                                final OffsetDateTime end)
  {
    checkNotNull(metricName);
    checkNotNull(start);
    checkNotNull(end);
    Long value = dao().getSumMetricValue(metricName, start, end);
    // A null aggregate from the DAO is returned as 0L, so callers get zero rather than null.
    return value != null ? value : 0L;
  }

  @Transactional
  @Timed
  @Override
  public Long getMaxMetricValue(final String metricName,
                                final OffsetDateTime start,
                                final OffsetDateTime end)
  {
    checkNotNull(metricName);
    checkNotNull(start);
    checkNotNull(end);
    Long value = dao().getMaxMetricValue(metricName, start, end);
    // The same null-to-zero rule as the sum applies here, so a maximum of 0 cannot be told apart
    // from no data.
    return value != null ? value : 0L;
  }

  @Transactional
  @Override
  public void addMetricData(final String metricName,
                            final long metricValue,
                            final OffsetDateTime metricDate)
  {
    checkNotNull(metricName);
    checkNotNull(metricDate);
    // The value is a primitive long and may be any value, including a negative one. The node id
    // records which node wrote the sample.
    MetricData metricData = new MetricData(metricName, metricValue, metricDate, nodeAccess.getId());
    dao().save(metricData);
  }

  @Transactional
  @Override
  public void deleteBeforeDate(final String metricName,
                               final OffsetDateTime cutoff)
  {
    dao().deleteBeforeDate(metricName, cutoff);
  }
}
