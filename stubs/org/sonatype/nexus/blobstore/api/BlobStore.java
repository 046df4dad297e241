// Stand-in for the host (the repository manager that loads this plug-in): a store of blobs, with its settings and usage.
package org.sonatype.nexus.blobstore.api;

public class BlobStore
{
  private final BlobStoreConfiguration blobStoreConfiguration;

  private final BlobStoreMetrics metrics;

  public BlobStore(final BlobStoreConfiguration blobStoreConfiguration, final BlobStoreMetrics metrics) {
    this.blobStoreConfiguration = blobStoreConfiguration;
    this.metrics = metrics;
  }

  public BlobStoreConfiguration getBlobStoreConfiguration() {
    return blobStoreConfiguration;
  }

  public BlobStoreMetrics getMetrics() {
    return metrics;
  }
}
