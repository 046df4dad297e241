// Stand-in for the host (the repository manager that loads this plug-in): the services it gives its
// plug-ins, as beans of its Spring context. metrics-spring registers the @CachedGauge methods in the
// analytics registry and the health checks in the health check registry; it also serves both
// registries as beans.
package standin;

import java.io.File;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.ws.rs.Path;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.health.HealthCheckRegistry;
import com.ryantenney.metrics.spring.config.annotation.EnableMetrics;
import com.ryantenney.metrics.spring.config.annotation.MetricsConfigurerAdapter;
import org.apache.felix.framework.Felix;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.sonatype.nexus.blobstore.api.BlobStoreManager;
import org.sonatype.nexus.common.app.ApplicationLicense;
import org.sonatype.nexus.common.app.ApplicationVersion;
import org.sonatype.nexus.common.db.DatabaseCheck;
import org.sonatype.nexus.common.event.EventManager;
import org.sonatype.nexus.common.log.LogManager;
import org.sonatype.nexus.common.node.NodeAccess;
import org.sonatype.nexus.common.scheduling.PeriodicJobService;
import org.sonatype.nexus.datastore.api.DataSessionSupplier;
import org.sonatype.nexus.email.EmailManager;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.rest.SearchMappings;
import org.sonatype.nexus.repository.storage.AssetStore;
import org.sonatype.nexus.repository.storage.BucketStore;
import org.sonatype.nexus.repository.storage.ComponentStore;
import org.sonatype.nexus.rest.Resource;
import org.sonatype.nexus.scheduling.TaskScheduler;
import org.sonatype.nexus.siesta.SiestaResourceMethodFinder;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.util.FileSystemUtils;

@Configuration
@EnableMetrics
public class HostServices
    extends MetricsConfigurerAdapter
{
  private final MetricRegistry analyticsRegistry = new MetricRegistry();

  private final HealthCheckRegistry healthCheckRegistry = new HealthCheckRegistry();

  private Felix felix;

  private File felixStorage;

  /**
   * The analytics registry: the one unqualified injections get.
   */
  @Bean
  @Primary
  public MetricRegistry analyticsRegistry() {
    return analyticsRegistry;
  }

  @Override
  public MetricRegistry getMetricRegistry() {
    return analyticsRegistry;
  }

  @Override
  public HealthCheckRegistry getHealthCheckRegistry() {
    return healthCheckRegistry;
  }

  @Bean
  public EventManager eventManager() {
    return new EventManager();
  }

  @Bean
  public PeriodicJobService periodicJobService() {
    return new PeriodicJobService();
  }

  @Bean
  public TaskScheduler taskScheduler(final ApplicationContext context) {
    return new TaskScheduler(context);
  }

  /**
   * The licence stand-in: it always refuses.
   */
  @Bean
  public ApplicationLicense applicationLicense() {
    return new ApplicationLicense()
    {
      @Override
      public boolean isInstalled() {
        return false;
      }

      @Override
      public boolean isValid() {
        return false;
      }
    };
  }

  @Bean
  public ApplicationVersion applicationVersion(final ApplicationLicense license) {
    return () -> license.isInstalled() && license.isValid() ? "PRO" : "COMMUNITY";
  }

  @Bean
  public DataSessionSupplier dataSessionSupplier() {
    return new DataSessionSupplier();
  }

  @Bean
  public DatabaseCheck databaseCheck(final DataSessionSupplier dataSessionSupplier) throws SQLException {
    boolean postgresql = dataSessionSupplier.getDatabaseProductName().startsWith("PostgreSQL");
    return () -> postgresql;
  }

  @Bean
  public NodeAccess nodeAccess() {
    // A new random id is drawn on each start, while the host's node id stays the same across
    // restarts.
    String nodeId = UUID.randomUUID().toString();
    return () -> nodeId;
  }

  @Bean
  public RepositoryManager repositoryManager() {
    return new RepositoryManager();
  }

  @Bean
  public BlobStoreManager blobStoreManager() {
    return new BlobStoreManager();
  }

  @Bean
  public BucketStore bucketStore() {
    return new BucketStore();
  }

  @Bean
  public ComponentStore componentStore() {
    return new ComponentStore();
  }

  @Bean
  public AssetStore assetStore() {
    return new AssetStore();
  }

  @Bean
  public LogManager logManager() {
    return new LogManager();
  }

  @Bean
  public EmailManager emailManager() {
    return new EmailManager();
  }

  @Bean
  public SearchMappings searchMappings() {
    return new SearchMappings()
    {
    };
  }

  /**
   * Resolves REST requests to the paths of the REST resources in the context.
   */
  @Bean
  public SiestaResourceMethodFinder siestaResourceMethodFinder(final ObjectProvider<Resource> resources) {
    // Only class-level @Path values are collected, so a path that a method-level @Path adds
    // resolves to no template here, unlike JAX-RS, where a method's path extends its class's path.
    List<String> paths = resources.orderedStream()
        .map(resource -> AopUtils.getTargetClass(resource).getAnnotation(Path.class))
        .filter(path -> path != null)
        .map(Path::value)
        .collect(Collectors.toList());
    return new SiestaResourceMethodFinder(paths);
  }

  /**
   * A started OSGi framework; its bundles are the modules installed in the host.
   */
  @Bean(destroyMethod = "stop")
  public Felix felix() throws Exception {
    // Framework storage is a fresh temporary directory that destroy() deletes, so no installed
    // bundle outlives one run.
    felixStorage = Files.createTempDirectory("felix").toFile();
    felix = new Felix(Map.of(
        Constants.FRAMEWORK_STORAGE, felixStorage.getPath(),
        Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT,
        "felix.resolver.parallelism", "1"));
    felix.start();
    return felix;
  }

  @Bean
  public BundleContext bundleContext(final Felix felix) {
    return felix.getBundleContext();
  }

  /**
   * Destroyed after the beans it made: waits for the OSGi framework to stop, then removes its storage.
   */
  @Override
  public void destroy() throws Exception {
    super.destroy();
    if (felix != null) {
      // OSGi's Framework.stop() returns before the framework has stopped, so deleting the storage
      // without this wait could remove files that are still in use.
      felix.waitForStop(10_000);
      FileSystemUtils.deleteRecursively(felixStorage);
    }
  }
}
