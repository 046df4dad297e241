// Stand-in for the host (the repository manager that loads this plug-in): base class of stores over the data store. The data access
// interface is registered once, when the store is created, and dao() answers its mapper.
package org.sonatype.nexus.repository.content.store;

import org.sonatype.goodies.lifecycle.Lifecycle;
import org.sonatype.nexus.datastore.api.ContentDataAccess;
import org.sonatype.nexus.datastore.api.DataSessionSupplier;

public abstract class ContentStoreSupport<T extends ContentDataAccess>
    implements Lifecycle
{
  private final T dao;

  protected ContentStoreSupport(
      final DataSessionSupplier sessionSupplier,
      final String storeName,
      final Class<T> accessType)
  {
    this.dao = sessionSupplier.register(storeName, accessType);
  }

  protected T dao() {
    return dao;
  }

  @Override
  public void start() {
    // nothing to start: the schema is created on registration
  }

  @Override
  public void stop() {
    // nothing to stop: the host closes the data store
  }
}
