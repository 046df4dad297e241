// Stand-in for the host (the repository manager that loads this plug-in): the usage of a blob store.
package org.sonatype.nexus.blobstore.api;

public interface BlobStoreMetrics
{
  long getTotalSize();
}
