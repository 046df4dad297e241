/*
 * Reports download and upload byte counts for every known repository format, and clears them on
 * reset. Counters live in the shared MetricRegistry under names built from a prefix plus the
 * format. The gauge reads them, and reset removes them, so the totals start again from zero.
 */
package com.telralix.analytics.internal.handler;

import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.annotation.CachedGauge;
import com.google.common.collect.ImmutableMap;
import com.telralix.analytics.AnalyticsMarker;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.sonatype.nexus.common.app.FeatureFlag;
import org.sonatype.nexus.repository.Format;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Analytics marker reporting and resetting bytes downloaded and bytes uploaded counters per format.
 */
@Component
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro=true)
@FeatureFlag(name = "nexus.analytics.enabled", enabledByDefault = true)
@ConditionalOnProperty(name = "nexus.analytics.enabled", havingValue = "true", matchIfMissing = true)
public class BytesTransferredAnalyticsMarker
    implements AnalyticsMarker
{
  /**
   * The formats to report on; every entry produces one element of the gauge output.
   */
  private final List<Format> formats;

  private final MetricRegistry metricRegistry;

  @Autowired
  public BytesTransferredAnalyticsMarker(final List<Format> formats,
                                         final MetricRegistry metricRegistry)
  {
    this.formats = formats;
    this.metricRegistry = metricRegistry;
  }

  /**
   * Resets all measurements kept in the {@link MetricRegistry}.
   */
  @Override
  public void reset() {
    // Both the aggregate entry and every per-format counter are removed, so no old totals survive
    // a reset.
    metricRegistry.remove("nexus.analytics.bytes_downloaded_by_format");
    formats.forEach(format -> metricRegistry.remove("bytes_downloaded_by_format_" + format));

    metricRegistry.remove("nexus.analytics.bytes_uploaded_by_format");
    formats.forEach(format -> metricRegistry.remove("bytes_uploaded_by_format_" + format));
  }

  /**
   * Cached for six hours, so a value read soon after reset may still show the earlier totals.
   */
  @CachedGauge(name = "nexus.analytics.bytes_transferred_by_format", absolute = true, timeout = 6, timeoutUnit = TimeUnit.HOURS)
  public List<Map<String, Map<String, Long>>> bytesTransferredByFormat() {
    return formats.stream().map(format -> {
      // MetricRegistry.counter returns the existing counter or registers a new one, so a format
      // with no traffic, or one just reset, reports 0.
      Counter downloadCounter = metricRegistry.counter("bytes_downloaded_by_format_" + format);
      Counter uploadedCounter = metricRegistry.counter("bytes_uploaded_by_format_" + format);
      // The output key uses the format's value, while the counter names use its string form.
      return toMap(format.getValue(), downloadCounter.getCount(), uploadedCounter.getCount());
    }).collect(Collectors.toList());
  }

  /**
   * Builds one entry such as {maven2: {bytes_downloaded: 10, bytes_uploaded: 5}}.
   */
  private Map<String, Map<String, Long>> toMap(final String format, final long downloadCount, final long uploadCount) {
    return ImmutableMap.of(format, ImmutableMap.of("bytes_downloaded", downloadCount, "bytes_uploaded", uploadCount));
  }
}
