// Stand-in for the host (the repository manager that loads this plug-in): the blob stores of the host, by name.
package org.sonatype.nexus.blobstore.api;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import javax.annotation.Nullable;

public class BlobStoreManager
{
  private final Map<String, BlobStore> blobStores = new ConcurrentSkipListMap<>();

  public BlobStore create(final BlobStore blobStore) {
    blobStores.put(blobStore.getBlobStoreConfiguration().getName(), blobStore);
    return blobStore;
  }

  @Nullable
  public BlobStore get(final String name) {
    return blobStores.get(name);
  }

  public Iterable<BlobStore> browse() {
    return List.copyOf(blobStores.values());
  }
}
