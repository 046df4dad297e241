// Stand-in for the host (the repository manager that loads this plug-in): counts the assets stored in buckets.
package org.sonatype.nexus.repository.storage;

public class AssetStore
{
  public long countAssets(final Iterable<Bucket> buckets) {
    long count = 0;
    for (Bucket bucket : buckets) {
      count += bucket.getAssetCount();
    }
    return count;
  }
}
