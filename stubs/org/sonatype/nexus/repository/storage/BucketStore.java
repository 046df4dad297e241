// Stand-in for the host (the repository manager that loads this plug-in): the buckets, one for each repository name (created on
// first read).
package org.sonatype.nexus.repository.storage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BucketStore
{
  private final Map<String, Bucket> buckets = new ConcurrentHashMap<>();

  public Bucket read(final String repositoryName) {
    return buckets.computeIfAbsent(repositoryName, name -> new Bucket());
  }
}
