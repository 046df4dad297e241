/*
 * Starts the plug-in in a StandInHost and compares what the host created against the candidate
 * components a classpath scan of "com.telralix" finds. It checks that each component is created
 * and each @CachedGauge is registered, that both Analytics features attach under the professional
 * feature, and that turning analytics off drops exactly the components marked with
 * @ConditionalOnProperty or @FeatureFlag.
 */
package standin;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.annotation.CachedGauge;
import com.codahale.metrics.health.HealthCheckRegistry;
import com.telralix.nexus.bootstrap.entrypoint.licensing.NexusProfessionalFeature;
import com.telralix.nexus.licensing.ext.AbstractNexusFeature;
import org.junit.jupiter.api.Test;
import org.sonatype.nexus.common.app.FeatureFlag;
import org.springframework.aop.support.AopUtils;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.util.ClassUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The plug-in starts in the stand-in host as the host starts it.
 */
class StandInHostTest
{
  @Test
  void everyComponentIsCreatedAndEveryGaugeRegistered() throws Exception {
    try (StandInHost host = StandInHost.start(Map.of())) {
      List<Class<?>> components = pluginComponents();
      // Guards the containsAll below, which would pass on an empty or truncated scan.
      assertTrue(components.size() > 60, "components found: " + components.size());
      assertTrue(createdTypes(host).containsAll(components));

      MetricRegistry analytics = host.bean(MetricRegistry.class);
      // getMethods includes inherited public methods, so a gauge declared on a public superclass
      // method is also expected.
      List<String> gauges = components.stream()
          .flatMap(type -> Stream.of(type.getMethods()))
          .filter(method -> method.isAnnotationPresent(CachedGauge.class))
          .map(method -> method.getAnnotation(CachedGauge.class).name())
          .collect(Collectors.toList());
      assertEquals(18, gauges.size());
      // The supplier builds the message from the registered names only when the check fails.
      assertTrue(analytics.getGauges().keySet().containsAll(gauges), () -> "registered: " + analytics.getGauges().keySet());
      // The registry is fetched by its bean name, which is the name of the method that defines it.
      assertTrue(host.context().getBean("getHealthCheckRegistry", HealthCheckRegistry.class)
          .getNames().contains("softLimitsHealthCheck"));
    }
  }

  @Test
  void bothAnalyticsFeaturesRegisterWithTheProfessionalFeature() throws Exception {
    try (StandInHost host = StandInHost.start(Map.of())) {
      List<AbstractNexusFeature> features = host.bean(NexusProfessionalFeature.class).getSubFeatures().get("analytics");

      // The two features share the simple name AnalyticsFeature; sorting by full name fixes the
      // expected order, since the com.telralix.analytics package sorts before com.telralix.nexus.
      assertEquals(List.of(com.telralix.analytics.internal.capability.AnalyticsFeature.class,
              com.telralix.nexus.bootstrap.entrypoint.analytics.AnalyticsFeature.class),
          features.stream().map(Object::getClass).sorted((a, b) -> a.getName().compareTo(b.getName()))
              .collect(Collectors.toList()));
      features.forEach(feature -> assertEquals("Analytics", feature.getName()));
    }
  }

  @Test
  void analyticsSwitchedOffLeavesOutTheSwitchedComponents() throws Exception {
    // With the property set to false, every switched component must be missing.
    try (StandInHost host = StandInHost.start(Map.of("nexus.analytics.enabled", "false"))) {
      List<Class<?>> components = pluginComponents();
      List<Class<?>> switched = components.stream()
          .filter(type -> type.isAnnotationPresent(ConditionalOnProperty.class) || type.isAnnotationPresent(FeatureFlag.class))
          .collect(Collectors.toList());
      assertEquals(24, switched.size(), () -> "switched: " + switched);
      Set<Class<?>> created = createdTypes(host);
      // Both directions are checked: each switched type is absent and each other type is present.
      components.forEach(type -> assertEquals(!switched.contains(type), created.contains(type), type.getName()));
    }
  }

  /**
   * The classes of the beans the host created (behind any proxy).
   */
  private static Set<Class<?>> createdTypes(final StandInHost host) {
    // AopUtils unwraps a proxy to its target and getUserClass strips a CGLIB subclass, so a
    // proxied bean still matches its scanned class.
    return Stream.of(host.context().getBeanDefinitionNames())
        .map(name -> ClassUtils.getUserClass(AopUtils.getTargetClass(host.context().getBean(name))))
        .collect(Collectors.toSet());
  }

  /**
   * The components of the plug-in's build, as the host's scan finds them.
   */
  private static List<Class<?>> pluginComponents() {
    // Passing true applies the default filters, which pick up @Component and its stereotypes; a
    // null class loader makes resolveClassName use the default one.
    return new ClassPathScanningCandidateComponentProvider(true).findCandidateComponents("com.telralix").stream()
        .map(definition -> ClassUtils.resolveClassName(definition.getBeanClassName(), null))
        .collect(Collectors.toList());
  }
}
