/*
 * Counts components and assets across a set of repositories. For each repository it looks up the
 * storage bucket by the repository's name, asks the component or asset store to count within that
 * one bucket, and sums the per-repository results. The two public methods follow the same pattern
 * and share only the injected stores.
 */
package com.telralix.analytics.internal.service.orient;

import com.telralix.analytics.internal.service.CommonQueryDataService;

import java.util.Collections;
import java.util.Objects;
import java.util.stream.StreamSupport;

import javax.annotation.Priority;
import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.storage.AssetStore;
import org.sonatype.nexus.repository.storage.Bucket;
import org.sonatype.nexus.repository.storage.BucketStore;
import org.sonatype.nexus.repository.storage.ComponentStore;

@Singleton
@Named
@Priority(Integer.MAX_VALUE)
public class OrientCommonQueryDataService
    implements CommonQueryDataService
{
  private final BucketStore bucketStore;

  private final ComponentStore componentStore;

  private final AssetStore assetStore;

  @Inject
  public OrientCommonQueryDataService(
      final BucketStore bucketStore,
      final ComponentStore componentStore,
      final AssetStore assetStore)
  {
    this.bucketStore = Objects.requireNonNull(bucketStore);
    this.componentStore = Objects.requireNonNull(componentStore);
    this.assetStore = Objects.requireNonNull(assetStore);
  }

  @Override
  public long getComponentCount(final Iterable<Repository> repositories) {
    // The stream is sequential and sums one count query per repository, so an empty iterable
    // yields 0. For example, repositories holding 3 and 5 components give 8.
    return StreamSupport.stream(repositories.spliterator(), false)
        .mapToLong(this::getComponentCount)
        .sum();
  }

  private long getComponentCount(final Repository repository) {
    // The bucket is found by repository name, and the count is restricted to that single bucket by
    // wrapping it in a singleton collection.
    Bucket bucket = bucketStore.read(repository.getName());
    return componentStore.countComponents(Collections.singleton(bucket));
  }

  @Override
  public long getAssetCount(final Iterable<Repository> repositories) {
    return StreamSupport.stream(repositories.spliterator(), false)
        .mapToLong(this::getAssetCount)
        .sum();
  }

  private long getAssetCount(final Repository repository) {
    // This follows the same per-bucket lookup as the component count, but queries the asset store
    // instead.
    Bucket bucket = bucketStore.read(repository.getName());
    return assetStore.countAssets(Collections.singleton(bucket));
  }
}
