/*
 * Persists per-node metric samples in an Orient class built from metrics_log and queries them by
 * metric name over half-open time windows. The queries list rows, sum or take the maximum of their
 * values, and delete old rows in batches. Each row holds a name, a node id, a long value and a
 * timestamp stored as epoch milliseconds and read back in UTC. The SQL placeholders :metric_name,
 * :start and :end are literal text, so they must stay equal to the P_METRIC_NAME, P_START and
 * P_END values that each method uses as parameter-map keys.
 */
package com.telralix.analytics.internal.metrics.orient;

import com.google.common.collect.ImmutableMap;
import com.orientechnologies.orient.core.db.document.ODatabaseDocumentTx;
import com.orientechnologies.orient.core.metadata.schema.OClass;
import com.orientechnologies.orient.core.metadata.schema.OType;
import com.orientechnologies.orient.core.record.impl.ODocument;
import com.orientechnologies.orient.core.sql.OCommandSQL;
import com.orientechnologies.orient.core.sql.query.OSQLSynchQuery;
import com.telralix.analytics.internal.metrics.Metric;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.orient.OClassNameBuilder;
import org.sonatype.nexus.orient.OIndexNameBuilder;
import org.sonatype.nexus.orient.entity.IterableEntityAdapter;

@Named
@Singleton
public class MetricEntityAdapter
    extends IterableEntityAdapter<OrientMetric>
{
  public static final String DB_NAME = "metrics_log";

  private static final String DB_CLASS = new OClassNameBuilder().type(DB_NAME).build();

  private static final String P_METRIC_NAME = "metric_name";

  private static final String P_TIMESTAMP = "timestamp";

  private static final String P_NODE_ID = "node_id";

  private static final String P_METRIC_VALUE = "metric_value";

  private static final String P_START = "start";

  private static final String P_END = "end";

  /**
   * The index is on metric name, then timestamp, which matches every query here: an equality
   * filter on the name plus a range on the timestamp.
   */
  private static final String I_METRIC_DATA = new OIndexNameBuilder()
      .type(DB_CLASS)
      .property(P_METRIC_NAME)
      .property(P_TIMESTAMP)
      .build();

  /**
   * The window starts inclusive and ends exclusive, so two consecutive windows sharing a boundary
   * never both contain the same sample.
   */
  private static final String QUERY_RECORDS_FOR_PERIOD = String.format("SELECT FROM %s WHERE %s = :metric_name AND %s >= :start AND %s < :end",
      DB_CLASS, P_METRIC_NAME, P_TIMESTAMP, P_TIMESTAMP);

  /**
   * The queries do not filter by node_id, so samples from every node under the same metric name
   * are combined.
   */
  private static final String QUERY_SUM_METRIC_VALUE = String
      .format("SELECT SUM(metric_value) FROM %s WHERE %s = :metric_name AND %s >= :start AND %s < :end", DB_CLASS, P_METRIC_NAME, P_TIMESTAMP,
          P_TIMESTAMP);

  private static final String QUERY_MAX_VALUE = String
      .format("SELECT MAX(metric_value) FROM %s WHERE %s = :metric_name AND %s >= :start AND %s < :end", DB_CLASS, P_METRIC_NAME, P_TIMESTAMP,
          P_TIMESTAMP);

  /**
   * LIMIT 500 caps each delete at 500 rows, so when more older rows exist the caller must call
   * deleteBefore again to remove the rest.
   */
  private static final String QUERY_DELETE_RECORDS_BEFORE = String.format("DELETE FROM %s WHERE %s = :metric_name AND %s < :end LIMIT 500",
      DB_CLASS, P_METRIC_NAME, P_TIMESTAMP);

  public MetricEntityAdapter() {
    super(DB_CLASS);
  }

  /**
   * All four properties are mandatory and not null. The non-unique index allows several samples
   * with the same name and timestamp, for example from different nodes.
   */
  @Override
  protected void defineType(final OClass type) {
    type.createProperty(P_METRIC_NAME, OType.STRING).setMandatory(true).setNotNull(true);
    type.createProperty(P_NODE_ID, OType.STRING).setMandatory(true).setNotNull(true);
    type.createProperty(P_TIMESTAMP, OType.LONG).setMandatory(true).setNotNull(true);
    type.createProperty(P_METRIC_VALUE, OType.LONG).setMandatory(true).setNotNull(true);
    type.createIndex(I_METRIC_DATA, OClass.INDEX_TYPE.NOTUNIQUE, P_METRIC_NAME, P_TIMESTAMP);
  }

  @Override
  protected OrientMetric newEntity() {
    return new OrientMetric();
  }

  @Override
  protected void readFields(final ODocument document, final OrientMetric entity) throws Exception {
    entity.setMetricName(document.field(P_METRIC_NAME, OType.STRING));
    entity.setNodeId(document.field(P_NODE_ID, OType.STRING));
    entity.setMetricValue(document.field(P_METRIC_VALUE, OType.LONG));

    Long metricDate = document.field(P_TIMESTAMP, OType.LONG);
    // The timestamp comes back at offset Z; a stored 60000 reads as one minute after the epoch,
    // whatever offset it was written with.
    OffsetDateTime timestamp = OffsetDateTime.ofInstant(Instant.ofEpochMilli(metricDate), ZoneOffset.UTC);

    entity.setTimestamp(timestamp);
  }

  @Override
  protected void writeFields(final ODocument document, final OrientMetric entity) throws Exception {
    document.field(P_METRIC_NAME, entity.getMetricName());
    document.field(P_NODE_ID, entity.getNodeId());
    document.field(P_METRIC_VALUE, entity.getMetricValue());

    // Only the instant is stored, so any offset on the entity's timestamp is dropped on write.
    document.field(P_TIMESTAMP, entity.getTimestamp().toInstant().toEpochMilli());
  }

  /**
   * Returns every sample of the named metric in the window, mapped through readEntity into
   * OrientMetric objects; a null result gives an empty list.
   */
  public Collection<Metric> getRecords(final ODatabaseDocumentTx db, final String metricName, final OffsetDateTime start,
      final OffsetDateTime end) {
    final Map<String, Object> params = ImmutableMap.of(P_METRIC_NAME, metricName,
        P_START, start.toInstant().toEpochMilli(), P_END, end.toInstant().toEpochMilli());

    final List<ODocument> result = db.command(new OSQLSynchQuery(QUERY_RECORDS_FOR_PERIOD)).execute(params);

    if (result != null) {
      return result.stream()
          .map(this::readEntity)
          .collect(Collectors.toList());
    }
    else {
      return Collections.emptyList();
    }
  }

  /**
   * Reads the SUM column from the first result document, and a null there becomes 0. For example,
   * samples of 3, 4 and 5 inside the window give 12, while a sample exactly at end is excluded.
   */
  public Long getSumMetricValue(final ODatabaseDocumentTx db, final String name, final OffsetDateTime start, final OffsetDateTime end) {
    final Map<String, Object> params = ImmutableMap.of(P_METRIC_NAME, name,
        P_START, start.toInstant().toEpochMilli(),
        P_END, end.toInstant().toEpochMilli());
    final List<ODocument> results = db.command(new OCommandSQL(QUERY_SUM_METRIC_VALUE)).execute(params);

    Long sum = results.get(0).field("SUM", Long.class);
    return sum != null ? sum : 0;
  }

  /**
   * Reads the MAX column from the first result document the same way, and a null there becomes 0.
   * For example, samples of 3, 9 and 5 from any nodes give 9.
   */
  public Long getMaxMetricValue(final ODatabaseDocumentTx db, final String metricName, final OffsetDateTime start, final OffsetDateTime end) {
    final Map<String, Object> params = ImmutableMap.of(P_METRIC_NAME, metricName,
        P_START, start.toInstant().toEpochMilli(),
        P_END, end.toInstant().toEpochMilli());

    final List<ODocument> results = db.command(new OCommandSQL(QUERY_MAX_VALUE)).execute(params);

    Long max = results.get(0).field("MAX", Long.class);
    return max != null ? max : 0;
  }

  /**
   * Deletes up to 500 rows of this metric with a timestamp before the cutoff. Rows at the cutoff
   * itself, and rows of other metric names, stay.
   */
  public void deleteBefore(final ODatabaseDocumentTx db, final String metricName, final OffsetDateTime cutoff) {
    final Map<String, Object> params = ImmutableMap.of(P_METRIC_NAME, metricName,
        P_END, cutoff.toInstant().toEpochMilli());

    db.command(new OCommandSQL(QUERY_DELETE_RECORDS_BEFORE)).execute(params);
  }
}
