// Stand-in for the host (the repository manager that loads this plug-in): the storage bucket of one repository, with the number of
// components and assets stored in it.
package org.sonatype.nexus.repository.storage;

import java.util.concurrent.atomic.AtomicLong;

public class Bucket
{
  private final AtomicLong componentCount = new AtomicLong();

  private final AtomicLong assetCount = new AtomicLong();

  /**
   * Stores content: the given numbers of components and assets are added.
   */
  public void addContent(final long components, final long assets) {
    componentCount.addAndGet(components);
    assetCount.addAndGet(assets);
  }

  long getComponentCount() {
    return componentCount.get();
  }

  long getAssetCount() {
    return assetCount.get();
  }
}
