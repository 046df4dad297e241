// Stand-in for the host (the repository manager that loads this plug-in): the README's example. It does
// the host's part on sample input and prints what the host would read.
package standin;

import java.util.Date;
import java.util.List;
import java.util.Map;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.health.HealthCheckRegistry;
import com.telralix.analytics.ContentUsageEvaluatorManager;
import com.telralix.analytics.internal.circuit.ContentUsageCircuitBreaker;
import com.telralix.analytics.internal.contentusage.ContentUsageAggregationTask;
import com.telralix.analytics.internal.contentusage.ContentUsageMetricsCollector;
import com.telralix.analytics.internal.handler.AnalyticsDownloadHandler;
import com.telralix.analytics.internal.handler.AnalyticsMeteringHandler;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.blobstore.api.BlobStoreConfiguration;
import org.sonatype.nexus.blobstore.api.BlobStoreManager;
import org.sonatype.nexus.common.analytics.UsageMetrics;
import org.sonatype.nexus.common.event.EventManager;
import org.sonatype.nexus.repository.Format;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.Type;
import org.sonatype.nexus.repository.config.Configuration;
import org.sonatype.nexus.repository.content.event.component.ComponentCreatedEvent;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.search.event.SearchEvent;
import org.sonatype.nexus.repository.search.event.SearchEvent.SearchEventSource;
import org.sonatype.nexus.repository.search.query.SearchFilter;
import org.sonatype.nexus.repository.storage.BucketStore;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Headers;
import org.sonatype.nexus.repository.view.Request;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.repository.view.Status;
import org.sonatype.nexus.security.ClientInfo;
import org.sonatype.nexus.security.authc.NexusAuthenticationEvent;

public final class Example
{
  private Example() {
  }

  public static void main(final String[] args) throws Exception {
    try (StandInHost host = StandInHost.start(Map.of())) {
      // sample content: a blob store and a repository holding three components
      host.bean(BlobStoreManager.class).create(
          new BlobStore(new BlobStoreConfiguration("default", "File", Map.of()), () -> 4096L));
      Repository repository = host.bean(RepositoryManager.class).create(new Repository("maven-releases",
          new Format("maven2"), new Type("hosted"), new Configuration(Map.of("storage", Map.of("blobStoreName", "default")))));
      // The bucket's counts are raised directly, with nothing written to the blob store, where the
      // host raises them only by storing content.
      host.bean(BucketStore.class).read("maven-releases").addContent(3, 6);

      // events, and a download through the repository's handler chain
      EventManager eventManager = host.bean(EventManager.class);
      eventManager.post(new SearchEvent(SearchEventSource.REST, List.of(new SearchFilter("format", "maven2"))));
      eventManager.post(new NexusAuthenticationEvent(new ClientInfo("admin"), true, new Date()));
      for (int i = 0; i < 3; i++) {
        // Posted by hand, without any component being stored, where the host posts one such event
        // for each component it creates.
        eventManager.post(new ComponentCreatedEvent());
      }
      Context context = new Context(repository, new Request("GET", new Headers(), null), List.of(
          host.bean(AnalyticsMeteringHandler.class),
          host.bean(AnalyticsDownloadHandler.class),
          chain -> new Response(new Status(200), () -> 1024L)));
      System.out.println("response status: " + context.proceed().getStatus().getCode());

      // the periodic collection and the hourly aggregation, run now
      host.bean(ContentUsageMetricsCollector.class).run();
      // The task is taken from the context and called once on this thread, not through the
      // TaskScheduler, which would run it on its cron schedule.
      host.context().getBean(ContentUsageAggregationTask.class).call();

      System.out.println("analytics gauges:");
      host.bean(MetricRegistry.class).getGauges()
          .forEach((name, gauge) -> System.out.println("  " + name + " = " + gauge.getValue()));
      System.out.println("analytics meters:");
      host.bean(MetricRegistry.class).getMeters()
          .forEach((name, meter) -> System.out.println("  " + name + " = " + meter.getCount()));
      System.out.println("usage metrics: " + host.bean(UsageMetrics.class).getMetrics());
      host.bean(HealthCheckRegistry.class).runHealthChecks()
          .forEach((name, result) -> System.out.println("health check " + name + ": " + result));
      host.bean(ContentUsageEvaluatorManager.class).getEvaluatorResults()
          .forEach(result -> System.out.println("evaluator result: " + result));
      System.out.println("circuit breaker level: " + host.bean(ContentUsageCircuitBreaker.class).getUsageLevel());
    }
  }
}
