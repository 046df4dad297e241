/*
 * Reports blob store usage for analytics. It walks every blob store the BlobStoreManager browses,
 * groups the stores by their configured type and adds up each group's total size. The TreeMap
 * keeps the types in natural string order, so the returned list is sorted by type name, and each
 * entry becomes an immutable two-key map.
 */
package com.telralix.analytics.internal;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.blobstore.api.BlobStoreManager;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Blob store usage grouped by blob store type.
 */
@Component
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class BlobStoreAnalytics
{
  private final BlobStoreManager blobStoreManager;

  @Autowired
  public BlobStoreAnalytics(final BlobStoreManager blobStoreManager) {
    this.blobStoreManager = checkNotNull(blobStoreManager);
  }

  /**
   * One map per blob store type: its "type" and the summed total size of its blob stores as "bytes" (a Long).
   */
  public List<Map<String, Object>> metricsByType() {
    // Example: two File stores of 100 and 50 bytes and one S3 store of 10 bytes give File=150,
    // then S3=10. No stores give an empty list, and a null type makes groupingBy throw
    // NullPointerException.
    Map<String, Long> bytesByType = StreamSupport.stream(blobStoreManager.browse().spliterator(), false)
        .collect(Collectors.groupingBy(blobStore -> blobStore.getBlobStoreConfiguration().getType(), TreeMap::new,
            Collectors.summingLong((BlobStore blobStore) -> blobStore.getMetrics().getTotalSize())));
    return bytesByType.entrySet().stream()
        .map(entry -> Map.<String, Object>of("type", entry.getKey(), "bytes", entry.getValue()))
        .collect(Collectors.toList());
  }
}
