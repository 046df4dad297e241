/*
 * Reports the symbolic names of installed OSGi bundles that are neither wrapped files nor listed
 * in a bundled text resource of packaged modules. The gauge value is cached for six hours. The
 * constructor reads that resource once into a list, and each gauge read then filters the live
 * bundle list against it. If the list is empty, a single message string is reported instead of
 * names.
 */
package com.telralix.analytics.internal.plugins;

import com.codahale.metrics.annotation.CachedGauge;
import com.google.common.base.Preconditions;
import com.telralix.analytics.AnalyticsMarker;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sonatype.nexus.common.app.FeatureFlag;

@Named
@Singleton
@FeatureFlag(name = "nexus.analytics.enabled", enabledByDefault = true)
public class PluginAnalytics implements AnalyticsMarker
{
  public static final Logger LOG = LoggerFactory.getLogger(PluginAnalytics.class);

  private final BundleContext bundleContext;
  private final List<String> providedModules = new ArrayList<>();

  @Inject
  public PluginAnalytics(final BundleContext bundleContext) {
    this.bundleContext = Preconditions.checkNotNull(bundleContext);
    // Loaded only once, at construction, so later reads never see changes to the resource.
    providedModules.addAll(cacheModuleLocations());
  }

  @CachedGauge(name = "nexus.analytics.external_module_list", absolute = true, timeout = 6, timeoutUnit = TimeUnit.HOURS)
  public List<String> externalModules() {
    return buildModuleList();
  }

  private List<String> buildModuleList() {
    // An empty list means the read failed or the file had no lines; filtering against it would
    // report every bundle.
    if (providedModules.isEmpty()) {
      return List.of("Failed to read packaged_modules.txt, not going to include every module");
    }
    return Stream.of(bundleContext.getBundles())
        .filter(this::isExternal)
        .map(this::toBundleName)
        .collect(Collectors.toList());
  }

  // A bundle is external when it is neither a wrapped file nor one of the packaged modules
  private boolean isExternal(final Bundle bundle) {
    String symbolicName = bundle.getSymbolicName();

    // Matching is exact against trimmed lines, so a line "a.b" excludes bundle "a.b" but not
    // "a.b.c".
    return !symbolicName.startsWith("wrap_file__") && !providedModules.contains(symbolicName);
  }

  private String toBundleName(final Bundle bundle) {
    return bundle.getSymbolicName();
  }

  private List<String> cacheModuleLocations() {
    // The resource is looked up relative to this class's package; any exception, including one
    // caused by an absent resource, falls to the catch.
    try (final InputStream resourceAsStream = getClass().getResourceAsStream("packaged_modules.txt");
         BufferedReader reader = new BufferedReader(new InputStreamReader(resourceAsStream))) {

      return reader.lines()
          .map(String::trim)
          .collect(Collectors.toList());
    }
    catch (Exception e) {
      LOG.error("Failed to read packaged_modules.txt", e);
      return Collections.emptyList();
    }
  }
}
