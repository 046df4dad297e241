/*
 * Counts Conan proxy repositories, grouped by the Conan version stored in each repository's
 * configuration, and publishes the result as a cached metrics gauge. proxyCountByVersion streams
 * every repository from the RepositoryManager, keeps only conan-format proxies, and uses
 * getVersion as the grouping key. A repository with no recorded version is counted under "V1".
 * Because of the cached gauge, the map is rebuilt at most once every six hours.
 */
package com.telralix.analytics.internal.conan;

import com.codahale.metrics.annotation.CachedGauge;
import com.telralix.analytics.AnalyticsMarker;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.util.Map;
import java.util.Optional;

import org.sonatype.nexus.common.app.FeatureFlag;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.types.ProxyType;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;
import static java.util.concurrent.TimeUnit.HOURS;
import static java.util.stream.Collectors.counting;
import static java.util.stream.Collectors.groupingBy;
import static java.util.stream.StreamSupport.stream;
import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_SINGLETON;

/**
 * Helper class for categorizing Conan repositories
 */
@Component
@Scope(SCOPE_SINGLETON)
@ConditionalOnEdition(cloud = true, community = true, pro = true)
@FeatureFlag(name = "nexus.analytics.enabled", enabledByDefault = true)
@ConditionalOnProperty(
    name = "nexus.analytics.enabled",
    havingValue = "true",
    matchIfMissing = true)
public class ConanRepositoryAnalytics
    implements AnalyticsMarker
{
  protected static final String CONAN_FORMAT = "conan";

  protected static final String CONAN_VERSION_KEY = "conanVersion";

  /**
   * Fallback key for repositories whose Conan attributes carry no version.
   */
  private static final String CONAN_V1 = "V1";

  private final RepositoryManager repositoryManager;

  @Autowired
  public ConanRepositoryAnalytics(final RepositoryManager repositoryManager) {
    this.repositoryManager = checkNotNull(repositoryManager);
  }

  /**
   * Within the six-hour timeout the gauge returns the previously computed map instead of browsing
   * the repositories again.
   */
  @CachedGauge(name = "nexus.analytics.conan.proxy_by_version_counts", absolute = true, timeout = 6, timeoutUnit = HOURS)
  public Map<String, Long> proxyCountByVersion() {
    // The stream is sequential. The map has keys only for versions that occur, so it is empty when
    // there are no Conan proxies.
    return stream(repositoryManager.browse().spliterator(), false)
        .filter(repository -> CONAN_FORMAT.equals(repository.getFormat().getValue()))
        .filter(repository -> repository.getType() instanceof ProxyType)
        .collect(groupingBy(ConanRepositoryAnalytics::getVersion, counting()));
  }

  /**
   * Any missing link (configuration, the "conan" attribute map, or the version key) falls back to
   * V1. A proxy with conanVersion "V2" counts under "V2", and one without the key counts under
   * "V1". A non-String attribute value would fail the cast with ClassCastException.
   */
  private static String getVersion(final Repository repository) {
    return Optional.ofNullable(repository)
        .map(Repository::getConfiguration)
        .map(configuration -> configuration.attributes(CONAN_FORMAT))
        .map(attributes -> attributes.get(CONAN_VERSION_KEY))
        .map(String.class::cast)
        .orElse(CONAN_V1);
  }
}
