// Stand-in for the host (the repository manager that loads this plug-in): starts the plug-in the way
// the host does and stops it again.
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.sonatype.goodies.common.Loggers;
import org.sonatype.goodies.lifecycle.Lifecycle;
import org.sonatype.nexus.common.app.FeatureFlag;
import org.sonatype.nexus.common.app.ManagedLifecycle;
import org.sonatype.nexus.common.event.EventAware;
import org.sonatype.nexus.common.event.EventManager;
import org.sonatype.nexus.repository.Format;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.util.ClassUtils;

public final class StandInHost
    implements AutoCloseable
{
  private static final Logger log = Loggers.getLogger(StandInHost.class);

  private static final List<String> FORMATS = List.of("maven2", "npm", "nuget", "docker", "conan");

  private final AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();

  private final List<Lifecycle> started = new ArrayList<>();

  private StandInHost() {
  }

  /**
   * Builds the host's context from its services and a scan of the plug-in's bootstrap package, with the given
   * properties in its environment; registers the event subscribers and starts the managed components by phase.
   */
  public static StandInHost start(final Map<String, Object> properties) throws Exception {
    StandInHost host = new StandInHost();
    try {
      host.boot(properties);
    }
    catch (Exception | Error e) {
      host.close();
      throw e;
    }
    return host;
  }

  private void boot(final Map<String, Object> properties) throws Exception {
    ConfigurableEnvironment environment = context.getEnvironment();
    environment.getPropertySources().addFirst(new MapPropertySource("host", properties));
    context.addBeanFactoryPostProcessor(beanFactory -> removeSwitchedOff((BeanDefinitionRegistry) beanFactory));
    context.register(HostServices.class);
    FORMATS.forEach(format -> context.registerBean("format." + format, Format.class, () -> new Format(format)));
    context.scan("com.telralix.nexus.bootstrap");
    context.refresh();

    EventManager eventManager = context.getBean(EventManager.class);
    context.getBeansOfType(EventAware.class).values().forEach(eventManager::register);

    List<String> managed = new ArrayList<>(List.of(context.getBeanNamesForAnnotation(ManagedLifecycle.class)));
    // The sort is stable, so components of equal phase keep the context's name order.
    managed.sort(Comparator.comparing(name -> context.findAnnotationOnBean(name, ManagedLifecycle.class).phase()));
    for (String name : managed) {
      Lifecycle lifecycle = context.getBean(name, Lifecycle.class);
      lifecycle.start();
      // Added at the front so close stops components in reverse start order.
      started.add(0, lifecycle);
    }
  }

  /**
   * Drops the components whose feature flag is off.
   */
  private void removeSwitchedOff(final BeanDefinitionRegistry registry) {
    for (String name : registry.getBeanDefinitionNames()) {
      BeanDefinition definition = registry.getBeanDefinition(name);
      if (definition.getBeanClassName() == null) {
        continue;
      }
      FeatureFlag flag = ClassUtils.resolveClassName(definition.getBeanClassName(), context.getClassLoader())
          .getAnnotation(FeatureFlag.class);
      // A flag missing from the environment falls back to its enabledByDefault value.
      if (flag != null && !context.getEnvironment().getProperty(flag.name(), Boolean.class, flag.enabledByDefault())) {
        registry.removeBeanDefinition(name);
      }
    }
  }

  public <T> T bean(final Class<T> type) {
    return context.getBean(type);
  }

  public AnnotationConfigApplicationContext context() {
    return context;
  }

  /**
   * Stops the managed components in reverse, then the context with the host's executors and OSGi framework.
   */
  @Override
  public void close() {
    for (Lifecycle lifecycle : started) {
      try {
        lifecycle.stop();
      }
      catch (Exception e) {
        log.warn("Failed to stop {}", lifecycle, e);
      }
    }
    started.clear();
    context.close();
  }
}
