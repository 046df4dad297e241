/*
 * Changes host state through its beans (dependency snippets resource, log and email configuration,
 * repositories, OSGi bundles) and reads the resulting gauges from the analytics MetricRegistry
 * under the "nexus.analytics." prefix. Each change is made before its gauge is read, so the gauges
 * are expected to reflect the host's current state at read time. Each test runs on its own
 * StandInHost with no properties.
 */
package com.telralix.analytics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import com.codahale.metrics.MetricRegistry;
import com.telralix.analytics.internal.dependencysnippets.DependencySnippetsResource;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.osgi.framework.BundleContext;
import org.sonatype.nexus.common.log.LogManager;
import org.sonatype.nexus.email.EmailConfiguration;
import org.sonatype.nexus.email.EmailManager;
import org.sonatype.nexus.repository.Format;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.Type;
import org.sonatype.nexus.repository.config.Configuration;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.types.ProxyType;
import standin.StandInHost;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The dependency snippets resource and the gauges the host reads.
 */
class GaugesTest
{
  private StandInHost host;

  private MetricRegistry analytics;

  @BeforeEach
  void start() throws Exception {
    host = StandInHost.start(Map.of());
    analytics = host.bean(MetricRegistry.class);
  }

  @AfterEach
  void stop() {
    host.close();
  }

  @Test
  void dependencySnippetPostsAreCounted() {
    DependencySnippetsResource resource = host.bean(DependencySnippetsResource.class);
    // The two identical posts are expected to become one row with count 2. The empty-format post
    // and the null-snippet post are expected to add no rows.
    resource.post("maven2", "pom");
    resource.post("maven2", "pom");
    resource.post("", "gradle");
    resource.post("npm", null);

    assertEquals(List.of(Map.of("format", "maven2", "snippet", "pom", "count", 2L)), gauge("dependency_snippets"));
  }

  @Test
  void loggingAndEmailConfigurationAreReported() {
    host.bean(LogManager.class).setRemoteTimeBasedRollingPolicyEnabled(true);
    EmailConfiguration email = host.bean(EmailManager.class).getConfiguration();
    email.setEnabled(true);
    // Only whether a host is set matters here: hostConfigured must be true, and the value itself
    // is never checked.
    email.setHost("smtp.example.com");
    email.setPort(25);
    email.setStartTlsEnabled(true);

    assertEquals(true, gauge("logging.remote_time_based_rolling_policy.enabled"));
    Map<?, ?> configuration = (Map<?, ?>) gauge("email_configuration");
    // The map has 11 entries but only six are checked. Password and username were never set, so
    // their configured flags are false.
    assertEquals(11, configuration.size());
    assertEquals(List.of(true, true, true, true, false, false),
        List.of(configuration.get("enabled"), configuration.get("hostConfigured"), configuration.get("portConfigured"),
            configuration.get("startTlsEnabled"), configuration.get("passwordConfigured"),
            configuration.get("usernameConfigured")));
  }

  @Test
  void conanProxiesAreCountedByVersion() {
    RepositoryManager repositories = host.bean(RepositoryManager.class);
    // Only conan proxies are counted. An explicit V2 counts as V2. A conan map with no version, or
    // no conan map at all, counts as V1, giving 2. The hosted conan repository and the maven proxy
    // are left out.
    repositories.create(conan("conan-v2", new ProxyType(), Map.of("conan", Map.of("conanVersion", "V2"))));
    repositories.create(conan("conan-unversioned", new ProxyType(), Map.of("conan", Map.of())));
    repositories.create(conan("conan-plain", new ProxyType(), Map.of()));
    repositories.create(conan("conan-hosted", new Type("hosted"), Map.of("conan", Map.of("conanVersion", "V2"))));
    repositories.create(new Repository("maven-central", new Format("maven2"), new ProxyType(), new Configuration(Map.of())));

    assertEquals(Map.of("V1", 2L, "V2", 1L), gauge("conan.proxy_by_version_counts"));
  }

  @Test
  void externalPluginsAreTheInstalledBundlesNotPackaged() throws Exception {
    BundleContext bundles = host.bean(BundleContext.class);
    bundles.installBundle("mem:extra", bundle("com.example.extra"));
    // Only com.example.extra is expected in the list, so the bundle named wrap_file__lib.jar is
    // not reported as an external module.
    bundles.installBundle("mem:wrapped", bundle("wrap_file__lib.jar"));

    assertEquals(List.of("com.example.extra"), gauge("external_module_list"));
  }

  @Test
  void dataStoreTypeIsReported() {
    // The default host is expected to report OrientDB for the "nexus" store.
    assertEquals(Map.of("nexus", "OrientDB"), gauge("data_store"));
  }

  private Object gauge(final String name) {
    // getGauges() returns a map, so an unregistered name gives null and the test fails with a
    // NullPointerException rather than an assertion message.
    return analytics.getGauges().get("nexus.analytics." + name).getValue();
  }

  private static Repository conan(final String name, final Type type, final Map<String, Map<String, Object>> attributes) {
    return new Repository(name, new Format("conan"), type, new Configuration(attributes));
  }

  /**
   * A bundle jar holding only its manifest.
   */
  private static ByteArrayInputStream bundle(final String symbolicName) throws IOException {
    Manifest manifest = new Manifest();
    // java.util.jar.Manifest writes its main attributes only when Manifest-Version is present, so
    // without it the symbolic name would not reach the jar.
    manifest.getMainAttributes().putValue("Manifest-Version", "1.0");
    // Bundle-ManifestVersion 2 makes the OSGi framework read Bundle-SymbolicName from this
    // manifest.
    manifest.getMainAttributes().putValue("Bundle-ManifestVersion", "2");
    manifest.getMainAttributes().putValue("Bundle-SymbolicName", symbolicName);
    ByteArrayOutputStream jar = new ByteArrayOutputStream();
    // Closing the stream writes the manifest entry and finishes the zip; no other entries are
    // added.
    new JarOutputStream(jar, manifest).close();
    return new ByteArrayInputStream(jar.toByteArray());
  }
}
