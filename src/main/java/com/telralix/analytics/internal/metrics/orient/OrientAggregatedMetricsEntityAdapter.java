/*
 * Maps aggregated metric entities to documents in one OrientDB class and runs the queries the
 * store needs over them. defineType creates four mandatory, non-null properties and a unique
 * composite index on name, period type and date. writeFields stores the date as epoch
 * milliseconds, and readFields turns it back into a UTC OffsetDateTime. Each query method builds a
 * named-parameter map, converting any OffsetDateTime bounds to epoch milliseconds so they compare
 * with the stored long. It then runs one of the fixed SQL strings below and converts the rows
 * through readEntity. Date windows are half-open: metric_date >= start and < end.
 */
package com.telralix.analytics.internal.metrics.orient;

import com.google.common.collect.ImmutableMap;
import com.orientechnologies.orient.core.db.document.ODatabaseDocumentTx;
import com.orientechnologies.orient.core.metadata.schema.OClass;
import com.orientechnologies.orient.core.metadata.schema.OType;
import com.orientechnologies.orient.core.record.impl.ODocument;
import com.orientechnologies.orient.core.sql.OCommandSQL;
import com.orientechnologies.orient.core.sql.query.OSQLSynchQuery;
import com.telralix.analytics.internal.metrics.AggregatedMetric;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.orient.OClassNameBuilder;
import org.sonatype.nexus.orient.OIndexNameBuilder;
import org.sonatype.nexus.orient.entity.IterableEntityAdapter;

@Named
@Singleton
public class OrientAggregatedMetricsEntityAdapter extends IterableEntityAdapter<OrientAggregatedMetric> {
    /**
     * Class name built once from the type string; the index name and every query below embed it,
     * so the schema and the SQL always refer to the same class.
     */
    private static final String DB_CLASS = new OClassNameBuilder()
            .type("aggregated_metric")
            .build();

    private static final String P_METRIC_NAME = "metric_name";

    private static final String P_METRIC_VALUE = "metric_value";

    private static final String P_METRIC_DATE = "metric_date";

    private static final String P_PERIOD_TYPE = "period_type";

    /**
     * P_PERIOD_START and P_PERIOD_END are never stored as properties; they serve only as named
     * bind parameters that are compared against metric_date.
     */
    private static final String P_PERIOD_START = "period_start";

    private static final String P_PERIOD_END = "period_end";

    /**
     * Index name over name, period type and date, in the same order as the unique index created in
     * defineType.
     */
    private static final String I_METRIC_DATA = new OIndexNameBuilder()
            .type(DB_CLASS)
            .property(P_METRIC_NAME)
            .property(P_PERIOD_TYPE)
            .property(P_METRIC_DATE)
            .build();

    /**
     * Matches rows of any name and period type whose date is at or after :period_start; the bound
     * is inclusive.
     */
    private static final String QUERY_FETCH_RECORDS_SINCE = String
            .format("SELECT FROM %s WHERE %s >= :period_start",
                    DB_CLASS,
                    P_METRIC_DATE);

    /**
     * Rows for one name and period type in the window [start, end): with start 1000 and end 2000,
     * a row dated 1000 is returned and one dated 2000 is not.
     */
    private static final String QUERY_FETCH_RECORDS = String
            .format("SELECT FROM %s WHERE %s = :metric_name AND %s = :period_type AND %s >= :period_start AND %s < :period_end",
                    DB_CLASS,
                    P_METRIC_NAME,
                    P_PERIOD_TYPE,
                    P_METRIC_DATE,
                    P_METRIC_DATE);

    /**
     * Newest row for a name and period type, found by sorting metric_date descending and keeping
     * one; ties cannot happen because the unique index allows only one row per name, period type
     * and date.
     */
    private static final String QUERY_LAST_METRIC_VALUE = String
            .format("SELECT * FROM %s WHERE %s = :metric_name AND %s = :period_type ORDER BY %s DESC LIMIT 1;",
                    DB_CLASS,
                    P_METRIC_NAME,
                    P_PERIOD_TYPE,
                    P_METRIC_DATE);

    /**
     * Same filter and half-open window as QUERY_FETCH_RECORDS, but the placeholders reuse property
     * names as parameter names, so the params map keys must be exactly metric_name, period_type,
     * period_start and period_end.
     */
    private static final String QUERY_SUM_METRIC_VALUE = String
            .format("SELECT SUM(%s) FROM %s WHERE %s = :%s AND %s = :%s AND %s >= :%s AND %s < :%s",
                    P_METRIC_VALUE,
                    DB_CLASS,
                    P_METRIC_NAME,
                    P_METRIC_NAME,
                    P_PERIOD_TYPE,
                    P_PERIOD_TYPE,
                    P_METRIC_DATE,
                    P_PERIOD_START,
                    P_METRIC_DATE,
                    P_PERIOD_END);

    /**
     * Same window and parameters as the sum query, selecting the largest metric_value instead of
     * the total.
     */
    private static final String QUERY_MAX_VALUE = String
            .format("SELECT MAX(%s) FROM %s WHERE %s = :%s AND %s = :%s AND %s >= :%s AND %s < :%s",
                    P_METRIC_VALUE,
                    DB_CLASS,
                    P_METRIC_NAME,
                    P_METRIC_NAME,
                    P_PERIOD_TYPE,
                    P_PERIOD_TYPE,
                    P_METRIC_DATE,
                    P_PERIOD_START,
                    P_METRIC_DATE,
                    P_PERIOD_END);

    @Inject
    public OrientAggregatedMetricsEntityAdapter() {
        // Binds this adapter to the class name built above.
        super(DB_CLASS);
    }

    /**
     * Declares the schema: all four stored properties are mandatory and non-null, and the unique
     * index rejects a second row with the same name, period type and date, so adding a metric for
     * an occupied slot fails rather than creating a duplicate.
     */
    protected void defineType(final OClass type) {
        type
                .createProperty(P_METRIC_NAME, OType.STRING)
                .setMandatory(true)
                .setNotNull(true);

        type
                .createProperty(P_METRIC_VALUE, OType.LONG)
                .setMandatory(true)
                .setNotNull(true);

        type
                .createProperty(P_PERIOD_TYPE, OType.STRING)
                .setMandatory(true)
                .setNotNull(true);

        type
                .createProperty(P_METRIC_DATE, OType.LONG)
                .setMandatory(true)
                .setNotNull(true);

        type.createIndex(I_METRIC_DATA, OClass.INDEX_TYPE.UNIQUE, P_METRIC_NAME, P_PERIOD_TYPE, P_METRIC_DATE);
    }

    @Override
    protected OrientAggregatedMetric newEntity() {
        return new OrientAggregatedMetric();
    }

    @Override
    protected void readFields(final ODocument document, final OrientAggregatedMetric entity) throws Exception {
        String metricName = document.field(P_METRIC_NAME, OType.STRING);
        Long metricData = document.field(P_METRIC_VALUE, OType.LONG);
        String periodType = document.field(P_PERIOD_TYPE, OType.STRING);

        entity.setMetricName(metricName);
        entity.setMetricValue(metricData);
        entity.setPeriodType(periodType);

        // The date comes back as epoch milliseconds and is rebuilt at offset UTC, so only the
        // instant survives, not the writer's offset; a value written at +02:00 reads back as the
        // same instant shown at Z.
        Long metricDate = document.field(P_METRIC_DATE, OType.LONG);

        OffsetDateTime timestamp = OffsetDateTime
                .ofInstant(Instant.ofEpochMilli(metricDate), ZoneOffset.UTC);

        entity.setMetricDate(timestamp);
    }

    @Override
    protected void writeFields(final ODocument document, final OrientAggregatedMetric entity) {
        document.field(P_METRIC_NAME, entity.getMetricName());
        document.field(P_METRIC_VALUE, entity.getMetricValue());
        document.field(P_PERIOD_TYPE, entity.getPeriodType());
        // Converting to an instant first makes equal instants at different offsets store the same
        // long, which is what the unique index and the range queries compare.
        document.field(P_METRIC_DATE, entity.getMetricDate().toInstant().toEpochMilli());
    }

    /**
     * Returns the value of the newest row, or null when the query result is null or has no rows;
     * each row passes through readEntity, and therefore readFields, before its value is taken.
     */
    public Long getLastValue(final ODatabaseDocumentTx db, final String name, final String periodType) {
        Map<String, Object> params = ImmutableMap
                .of(P_METRIC_NAME, name,
                    P_PERIOD_TYPE, periodType);

        List<ODocument> result = db.command(new OSQLSynchQuery<>(QUERY_LAST_METRIC_VALUE)).execute(params);

        if (result != null)
        {
            return result
                    .stream()
                    .map(this::readEntity)
                    .map(AggregatedMetric::getMetricValue)
                    .findFirst()
                    .orElse(null);
        }

        return null;
    }

    public List<AggregatedMetric> getRecords(final ODatabaseDocumentTx db,
                                             final String name,
                                             final OffsetDateTime start,
                                             final OffsetDateTime end,
                                             final String periodType) {
        Map<String, Object> params = ImmutableMap
                .of(P_METRIC_NAME, name,
                    P_PERIOD_TYPE, periodType,
                    P_PERIOD_START, start.toInstant().toEpochMilli(),
                    P_PERIOD_END, end.toInstant().toEpochMilli());
        List<ODocument> result = db.command(new OSQLSynchQuery<>(QUERY_FETCH_RECORDS)).execute(params);
        if (result != null)
        {
            return result
                    .stream()
                    .map(this::readEntity)
                    .collect(Collectors.toList());
        }
        // A null query result maps to an empty list, never to null.
        return Collections.emptyList();
    }

    public Long getSumMetricValue(final ODatabaseDocumentTx db,
                                  final String name,
                                  final OffsetDateTime start,
                                  final OffsetDateTime end,
                                  final String periodType) {
        Map<String, Object> params = ImmutableMap
                .of(P_METRIC_NAME, name,
                    P_PERIOD_TYPE, periodType,
                    P_PERIOD_START, start.toInstant().toEpochMilli(),
                    P_PERIOD_END, end.toInstant().toEpochMilli());
        // The aggregate runs as an OCommandSQL; the total is read from the SUM field of the first
        // returned row, and a null total is reported as 0.
        List<ODocument> results = db.command(new OCommandSQL(QUERY_SUM_METRIC_VALUE)).execute(params);
        Long sum = results.get(0).field("SUM", Long.class);
        return (sum != null) ? sum : 0;
    }

    public Long getMaxMetricValue(final ODatabaseDocumentTx db,
                                  final String name,
                                  final OffsetDateTime start,
                                  final OffsetDateTime end,
                                  final String periodType) {
        Map<String, Object> params = ImmutableMap
                .of(P_METRIC_NAME, name,
                    P_PERIOD_TYPE, periodType,
                    P_PERIOD_START, start.toInstant().toEpochMilli(),
                    P_PERIOD_END, end.toInstant().toEpochMilli());
        // Mirrors getSumMetricValue: reads the MAX field of the first returned row and reports 0
        // when it is null.
        List<ODocument> results = db.command(new OCommandSQL(QUERY_MAX_VALUE)).execute(params);
        Long max = results.get(0).field("MAX", Long.class);
        return (max != null) ? max : 0;
    }

    /**
     * Overload that ignores name and period type and returns every record dated at or after start;
     * only the period_start parameter is bound.
     */
    public List<AggregatedMetric> getRecords(final ODatabaseDocumentTx db,
                                             final OffsetDateTime start) {
        Map<String, Object> params = ImmutableMap
                .of(P_PERIOD_START, start.toInstant().toEpochMilli());
        List<ODocument> result = db.command(new OSQLSynchQuery<>(QUERY_FETCH_RECORDS_SINCE)).execute(params);
        if (result != null)
        {
            return result
                    .stream()
                    .map(this::readEntity)
                    .collect(Collectors.toList());
        }
        return Collections.emptyList();
    }
}
