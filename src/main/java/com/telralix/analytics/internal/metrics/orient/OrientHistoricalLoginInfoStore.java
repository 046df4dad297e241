package com.telralix.analytics.internal.metrics.orient;

import com.codahale.metrics.annotation.Timed;
import com.orientechnologies.orient.core.db.document.ODatabaseDocumentTx;
import com.telralix.analytics.internal.metrics.HistoricalLoginInfo;
import com.telralix.analytics.internal.metrics.HistoricalLoginInfoStore;

import java.time.OffsetDateTime;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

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

/**
 * Orient-backed store for login history, registered under the name "orient". Its schema is
 * registered during the SCHEMAS phase.
 */
@Priority(Integer.MAX_VALUE)
@Named("orient")
@Singleton
@ManagedLifecycle(phase = SCHEMAS)
public class OrientHistoricalLoginInfoStore
  extends StateGuardLifecycleSupport
  implements HistoricalLoginInfoStore
{
  private final Provider<DatabaseInstance> databaseInstance;

  private final HistoricalLoginInfoEntityAdapter entityAdapter;

  @Inject
  public OrientHistoricalLoginInfoStore(@Named("analytics")
                                        final Provider<DatabaseInstance> databaseInstance,
                                        final HistoricalLoginInfoEntityAdapter entityAdapter)
  {
    this.databaseInstance = checkNotNull(databaseInstance);
    this.entityAdapter = checkNotNull(entityAdapter);
  }

  /**
   * Creates the login-history schema on a short-lived connection before the store is marked
   * started.
   */
  @Override
  protected void doStart() throws Exception
  {
    try (ODatabaseDocumentTx db = databaseInstance.get().connect()) {
      entityAdapter.register(db);
    }
  }

  /**
   * Retrieve all {@link HistoricalLoginInfo}'s from the database
   *
   * @return {@link Collection <HistoricalLoginInfo> } All available {@link HistoricalLoginInfo} entities
   */
  @Override
  @Guarded(by = STARTED)
  public Collection<HistoricalLoginInfo> browse()
  {
    // Copies the lazy result into a list inside the transaction, so it can still be read after the
    // connection is gone.
    return inTx(databaseInstance).call(db -> StreamSupport.stream(entityAdapter.browse(db).spliterator(), false)
                                        .collect(Collectors.toList()));
  }

  /**
   * Saves a {@link HistoricalLoginInfoEntity} to the database
   *
   * @param username  Username of the user who logged in
   * @param realm     Realm where the user logged in
   * @param dateTime  Login date time
   * @return {@link HistoricalLoginInfoEntity} Persisted Historical Login Information Data
   */
  @Override
  @Guarded(by = STARTED)
  public HistoricalLoginInfo save(final String username,
                                  final String realm,
                                  final OffsetDateTime dateTime)
  {
    // Arguments are not null-checked here, unlike the aggregated metrics store.
    HistoricalLoginInfoEntity entity = entityAdapter.newEntity();
    entity.setUsername(username);
    entity.setRealm(realm);
    entity.setLoginDate(dateTime);
    // The stored document is read back, so the returned object comes from what was actually
    // persisted.
    return inTxRetry(databaseInstance)
      .call(db -> entityAdapter.readEntity(entityAdapter.addEntity(db, entity)));
  }

  /**
   * Batch save of multiple {@link HistoricalLoginInfoEntity}
   *
   * @param loginInfos {@link List<HistoricalLoginInfo>} of historical info objects
   */
  @Override
  @Guarded(by = STARTED)
  public void save(final List<HistoricalLoginInfo> loginInfos)
  {
    // All entries are written in one transaction, so a failure rolls back the whole batch and a
    // retry re-adds all of it. An empty list writes nothing.
    inTxRetry(databaseInstance).run(db -> loginInfos.forEach(loginInfo -> {
      HistoricalLoginInfoEntity entity = entityAdapter.newEntity();
      entity.setUsername(loginInfo.getUsername());
      entity.setRealm(loginInfo.getRealm());
      entity.setLoginDate(loginInfo.getLoginDate());
      entityAdapter.addEntity(db, entity);
    }));
  }

  /**
   * Returns unique username count for the given start date and end date
   *
   * @param startDate  The date from which records are needed
   * @param endDate    The date to end until when records are needed
   * @return {@link long} Unique usernames
   */
  @Override
  @Timed
  @Guarded(by = STARTED)
  public long getUniqueLoginsCountForPeriod(final OffsetDateTime startDate, final OffsetDateTime endDate)
  {
    return inTx(databaseInstance).call(db -> entityAdapter.getUniqueLogins(db, startDate, endDate));
  }

  /**
   * Returns unique logins since the given start date
   *
   * @param startDate  The date from which records are needed
   * @return {@link Collection <HistoricalLoginInfo>} logins
   */
  @Override
  @Timed
  @Guarded(by = STARTED)
  public Collection<HistoricalLoginInfo> getUniqueLoginsSince(final OffsetDateTime startDate)
  {
    return inTx(databaseInstance).call(db -> entityAdapter.getUniqueLoginsSince(db, startDate));
  }

  /**
   * Deletes records before the date provided
   *
   * @param date {@link OffsetDateTime} Date
   */
  @Override
  @Guarded(by = STARTED)
  public void deleteEntitiesBeforeDate(final OffsetDateTime date)
  {
    inTxRetry(databaseInstance).run(db -> entityAdapter.deleteEntitiesBeforeDate(db, date));
  }
}
