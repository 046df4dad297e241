// Stand-in for the host (the repository manager that loads this plug-in): counts the components stored in buckets.
package org.sonatype.nexus.repository.storage;

public class ComponentStore
{
  public long countComponents(final Iterable<Bucket> buckets) {
    long count = 0;
    for (Bucket bucket : buckets) {
      count += bucket.getComponentCount();
    }
    return count;
  }
}
