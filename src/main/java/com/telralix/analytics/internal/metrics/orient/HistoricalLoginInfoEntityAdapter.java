/*
 * Stores login records in an Orient class built from historical_login_info and answers three
 * queries over them. It can delete rows older than a cutoff, list each user and realm's latest
 * login since a start, and count distinct user names in a half-open period. Dates cross the
 * database boundary as epoch milliseconds: writeFields turns an OffsetDateTime into a long, and
 * readFields turns the long back into a UTC OffsetDateTime. defineType declares the schema and
 * index, and every query method works on the database connection the caller passes in.
 */
package com.telralix.analytics.internal.metrics.orient;

import com.google.common.collect.ImmutableMap;
import com.orientechnologies.orient.core.db.document.ODatabaseDocumentTx;
import com.orientechnologies.orient.core.metadata.schema.OClass;
import com.orientechnologies.orient.core.metadata.schema.OType;
import com.orientechnologies.orient.core.record.impl.ODocument;
import com.orientechnologies.orient.core.sql.OCommandSQL;
import com.orientechnologies.orient.core.sql.query.OSQLSynchQuery;
import com.telralix.analytics.internal.metrics.HistoricalLoginInfo;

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
public class HistoricalLoginInfoEntityAdapter
    extends IterableEntityAdapter<HistoricalLoginInfoEntity>
{
  private static final String DB_CLASS = new OClassNameBuilder()
      .type("historical_login_info")
      .build();

  public static final String P_USERNAME = "username";

  public static final String P_REALM = "realm";

  public static final String P_LOGIN_DATE = "login_date";

  private static final String PERIOD_START = "period_start";

  private static final String PERIOD_END = "period_end";

  /**
   * Names the non-unique index that defineType creates over the three login properties.
   */
  private static final String I_USERNAME_REALM_LOGINDATE = new OIndexNameBuilder()
      .type(DB_CLASS)
      .property(P_LOGIN_DATE)
      .property(P_USERNAME)
      .property(P_REALM)
      .build();

  /**
   * The comparison is strictly less than, so a row logged exactly at the cutoff millisecond is
   * kept.
   */
  private static final String QUERY_DELETE_BEFORE_DATE = String.format("DELETE FROM %s WHERE %s < :period_end",
      DB_CLASS, P_LOGIN_DATE);

  /**
   * Groups by user name and realm and keeps the newest login_date in each group, so a user who
   * logged in five times since the start yields one row. The alias login_date lets readFields read
   * the MAX column as a normal property.
   */
  private static final String QUERY_GET_LOGINS_SINCE_DATE = String.format(
      "SELECT username, realm, MAX(login_date) as login_date FROM %s WHERE %s >= :period_start GROUP BY %s, %s", DB_CLASS, P_LOGIN_DATE,
      P_USERNAME, P_REALM);

  /**
   * The lower bound is inclusive and the upper bound exclusive, so adjacent periods never both
   * count the same login. Grouping by user name alone means a user seen in two realms still yields
   * a single row.
   */
  private static final String QUERY_COUNT_UNIQUE = String.format(
      "SELECT DISTINCT(%s) FROM %s WHERE %s >= :period_start AND %s < :period_end GROUP BY %s", P_USERNAME, DB_CLASS, P_LOGIN_DATE, P_LOGIN_DATE,
      P_USERNAME);

  public HistoricalLoginInfoEntityAdapter() {
    super(DB_CLASS);
  }

  /**
   * The cutoff is reduced to an epoch-millisecond instant, so a +02:00 time and the UTC time
   * naming the same instant delete the same rows.
   */
  public void deleteEntitiesBeforeDate(ODatabaseDocumentTx db, OffsetDateTime date) {
    final Map<String, Object> params = ImmutableMap.of(PERIOD_END, date.toInstant().toEpochMilli());

    db.command(new OCommandSQL(QUERY_DELETE_BEFORE_DATE)).execute(params);
  }

  /**
   * Each returned document is mapped through readEntity into a HistoricalLoginInfoEntity carrying
   * that group's latest login; a null result gives an empty list.
   */
  public Collection<HistoricalLoginInfo> getUniqueLoginsSince(final ODatabaseDocumentTx db, final OffsetDateTime startDate) {
    final Map<String, Object> params = ImmutableMap.of(PERIOD_START, startDate.toInstant().toEpochMilli());

    final List<ODocument> result = db.command(new OSQLSynchQuery(QUERY_GET_LOGINS_SINCE_DATE)).execute(params);
    if (result != null) {
      return result.stream()
          .map(this::readEntity)
          .collect(Collectors.toList());
    }
    else {
      return Collections.emptyList();
    }
  }

  @Override
  protected void defineType(final OClass type) {
    type.createProperty(P_USERNAME, OType.STRING).setMandatory(true).setNotNull(true);
    type.createProperty(P_REALM, OType.STRING).setMandatory(true).setNotNull(true);
    type.createProperty(P_LOGIN_DATE, OType.LONG).setMandatory(true).setNotNull(true);
    type.createIndex(I_USERNAME_REALM_LOGINDATE, OClass.INDEX_TYPE.NOTUNIQUE, P_USERNAME, P_REALM, P_LOGIN_DATE);
  }

  @Override
  protected HistoricalLoginInfoEntity newEntity() {
    return new HistoricalLoginInfoEntity();
  }

  @Override
  protected void readFields(final ODocument document, final HistoricalLoginInfoEntity entity) {
    entity.setUsername(document.field(P_USERNAME, OType.STRING));
    entity.setRealm(document.field(P_REALM, OType.STRING));

    Long metricDate = document.field(P_LOGIN_DATE, OType.LONG);
    // The stored long is read as epoch milliseconds at offset Z; for example, 1000 reads back as
    // one second after the epoch in UTC.
    OffsetDateTime timestamp = OffsetDateTime.ofInstant(Instant.ofEpochMilli(metricDate), ZoneOffset.UTC);

    entity.setLoginDate(timestamp);
  }

  @Override
  protected void writeFields(final ODocument document, final HistoricalLoginInfoEntity entity) {
    document.field(P_USERNAME, entity.getUsername());
    document.field(P_REALM, entity.getRealm());
    // Only the instant is stored, so the original offset is lost. An entity written with a +02:00
    // time reads back at UTC and no longer equals the original, because OffsetDateTime.equals also
    // compares offsets.
    document.field(P_LOGIN_DATE, entity.getLoginDate().toInstant().toEpochMilli());
  }

  /**
   * Counts the distinct user names with a login in the half-open period from start to end by
   * taking the size of the row list; a null result counts as 0.
   */
  public long getUniqueLogins(final ODatabaseDocumentTx db, final OffsetDateTime start, final OffsetDateTime end) {
    final Map<String, Object> params = ImmutableMap.of(PERIOD_START, start.toInstant().toEpochMilli(),
        PERIOD_END, end.toInstant().toEpochMilli());

    final List<ODocument> result = db.command(new OSQLSynchQuery(QUERY_COUNT_UNIQUE)).execute(params);

    if (result != null) {
      return result.size();
    }
    else {
      return 0;
    }
  }
}
