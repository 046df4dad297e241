/*
 * Runs the plug-in's repository view handlers through a Context. The Context is built from a
 * handler list ending in a terminal handler that returns a fixed Response, and the test then reads
 * gauges from the analytics registry. UserIdHelper holds the current user for handlers that count
 * unique users. stop() clears it, so a user set in one test cannot leak into the next.
 */
package com.telralix.analytics.internal.handler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import com.codahale.metrics.MetricRegistry;
import com.telralix.analytics.internal.filter.ResponseSizeService;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.sonatype.nexus.blobstore.api.BlobStore;
import org.sonatype.nexus.blobstore.api.BlobStoreConfiguration;
import org.sonatype.nexus.blobstore.api.BlobStoreManager;
import org.sonatype.nexus.repository.Format;
import org.sonatype.nexus.repository.FormatFacet;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.Type;
import org.sonatype.nexus.repository.config.Configuration;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Handler;
import org.sonatype.nexus.repository.view.Headers;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.Request;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.repository.view.Status;
import org.sonatype.nexus.security.UserIdHelper;
import standin.StandInHost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

/**
 * The plug-in's handlers in a repository's handler chain.
 */
class HandlersTest
{
  /**
   * A 200 response whose payload size is 100; the download total of 100 later comes from this
   * size.
   */
  private static final Response OK = new Response(new Status(200), () -> 100L);

  private final Repository maven = repository("maven-releases", "maven2", Map.of());

  private StandInHost host;

  private MetricRegistry analytics;

  @BeforeEach
  void start() throws Exception {
    host = StandInHost.start(Map.of());
    analytics = host.bean(MetricRegistry.class);
  }

  @AfterEach
  void stop() {
    // The user is cleared before the host closes, because UserIdHelper is not part of the host.
    UserIdHelper.set(null);
    host.close();
  }

  @Test
  void nugetUserAgentsAreRecordedAsEnvelopes() throws Exception {
    Handler handler = host.bean(AnalyticsNugetUserAgentHandler.class);
    Repository nuget = repository("nuget-hosted", "nuget", Map.of());
    Headers headers = new Headers().set("X-NuGet-Client-Version", "6.0").set("user-agent", "NuGet/6.0");

    // Only two envelopes are expected. One holds both headers; the other comes from the
    // capitalised "User-Agent" header, still reported as user_agent. The request without headers
    // adds nothing.
    run(nuget, new Request("GET", headers, null), OK, handler);
    run(nuget, new Request("GET", new Headers().set("User-Agent", "curl"), null), OK, handler);
    run(nuget, new Request("GET", new Headers(), null), OK, handler);
    // With no repository the handler returns the answer unchanged and records nothing.
    assertSame(OK, run(null, new Request("GET", headers, null), OK, handler));

    assertEquals(Set.of(
            Map.of("repository_name", "nuget-hosted", "x_nuget_client_version", "6.0", "user_agent", "NuGet/6.0"),
            Map.of("repository_name", "nuget-hosted", "user_agent", "curl")),
        gauge("nuget_user_agents"));
  }

  @Test
  void deprecatedODataRequestsAreCountedFromTheAttribute() throws Exception {
    Handler handler = host.bean(AnalyticsNugetOdataRequestsHandler.class);
    // The marking handler must run before the counting handler, because it sets the attribute on
    // the shared context first.
    Handler marking = context -> {
      context.getAttributes().set(AnalyticsNugetOdataRequestsHandler.NUGET_V2_DEPRECATED_REQUEST_ATTRIBUTE_KEY, "Search()");
      return context.proceed();
    };
    run(maven, get(), OK, marking, handler);
    run(maven, get(), OK, marking, handler);
    // Without the attribute nothing is counted, so the total stays at 2.
    run(maven, get(), OK, handler);

    assertEquals(Map.of("Search()", 2), gauge("nuget.v2.odataDeprecatedRequestsCount"));
  }

  @Test
  void conanRevisionsAndNpmAuditsAreCounted() throws Exception {
    AnalyticsConanRevisionsRequestsHandler revisions = host.bean(AnalyticsConanRevisionsRequestsHandler.class);
    AnalyticsNpmAuditHandler audits = host.bean(AnalyticsNpmAuditHandler.class);
    UserIdHelper.set("alice");
    run(maven, get(), OK, revisions, audits);
    run(maven, get(), OK, revisions, audits);
    UserIdHelper.set(null);
    // Three audit requests, two from alice and one with no user, are expected to give a unique
    // user count of 2.
    run(maven, get(), OK, audits);

    assertEquals(2, gauge("conan_revisions_requests_count"));
    assertEquals(3, gauge("npm_audit_request_count"));
    assertEquals(2, gauge("npm_audit_unique_user_count"));
    // Both reset methods zero the counts their getters return.
    revisions.reset();
    audits.reset();
    assertEquals(0, revisions.getRequestsCount());
    assertEquals(0, audits.requestCount());
  }

  @Test
  void groupDeploysCountUniqueUsers() throws Exception {
    List<Handler> handlers = List.of(host.bean(AnalyticsDockerGroupDeployHandler.class),
        host.bean(AnalyticsNpmGroupDeployHandler.class), host.bean(AnalyticsConanGroupDeployHandler.class));
    // Each of the three handlers sees alice twice and bob once, so each reports 2 unique users.
    for (String user : List.of("alice", "alice", "bob")) {
      UserIdHelper.set(user);
      run(maven, new Request("PUT", new Headers(), () -> 1L), OK, handlers.toArray(new Handler[0]));
    }

    assertEquals(2, gauge("docker_group_deploy_unique_user_count"));
    assertEquals(2, gauge("npm_group_deploy_unique_user_count"));
    assertEquals(2, gauge("conan_group_deploy_unique_user_count"));
  }

  @Test
  void meteringMarksOncePerRequestByStatusFamily() throws Exception {
    Handler metering = host.bean(AnalyticsMeteringHandler.class);
    // The same handler twice in one chain must mark only once. The 404 response is marked under
    // 4xx.
    run(maven, get(), OK, metering, metering);
    run(maven, get(), new Response(new Status(404), null), metering);
    Repository untyped = new Repository("untyped", new Format("npm"), null, new Configuration(Map.of()));
    // A repository with no type is passed through unchanged and not marked.
    assertSame(OK, run(untyped, get(), OK, metering));

    @SuppressWarnings("unchecked")
    List<Map<String, Object>> rates = (List<Map<String, Object>>) gauge("format_request_rates");
    // Fields are joined into strings so the comparison ignores the order of the rates.
    assertEquals(Set.of("maven2/hosted/2xx=1", "maven2/hosted/4xx=1"), Set.copyOf(rates.stream()
        .map(rate -> rate.get("format") + "/" + rate.get("type") + "/" + rate.get("status") + "=" + rate.get("count"))
        .collect(Collectors.toList())));
  }

  @Test
  void subFormatIsMarkedOnTheRepositoryFacet() throws Exception {
    AtomicInteger marks = new AtomicInteger();
    // The facet counts its calls, so one request must mark the sub-format exactly once.
    FormatFacet facet = marks::incrementAndGet;
    Repository repository = new Repository("npm-hosted", new Format("npm"), new Type("hosted"),
        new Configuration(Map.of()), facet);

    run(repository, get(), OK, host.bean(SubFormatAnalyticsHandler.class));

    assertEquals(1, marks.get());
  }

  @Test
  void bytesTransferredAreCountedByFormat() throws Exception {
    Handler download = host.bean(AnalyticsDownloadHandler.class);
    Handler upload = host.bean(AnalyticsUploadHandler.class);
    // Only this GET adds to downloads: the 404 and the -1 size add nothing, and the PUT answered
    // with a null payload adds nothing. Uploads are 30 + 20 = 50, from the PUT and the successful
    // POST. The POST answered 500 and the DELETE are not counted.
    run(maven, get(), OK, download, upload);
    run(maven, get(), new Response(new Status(404), () -> 50L), download);
    run(maven, get(), new Response(new Status(200), () -> -1L), download);
    run(maven, new Request("PUT", new Headers(), () -> 30L), new Response(new Status(201), null), download, upload);
    run(maven, new Request("POST", new Headers(), () -> 20L), OK, upload);
    run(maven, new Request("POST", new Headers(), () -> 7L), new Response(new Status(500), null), upload);
    run(maven, new Request("DELETE", new Headers(), () -> 9L), OK, upload);

    List<?> byFormat = (List<?>) gauge("bytes_transferred_by_format");
    assertEquals(Map.of("maven2", Map.of("bytes_downloaded", 100L, "bytes_uploaded", 50L)), byFormat.get(0));
    // The npm entry appears with zeros even though no npm request ran; the list order puts maven2
    // first.
    assertEquals(Map.of("npm", Map.of("bytes_downloaded", 0L, "bytes_uploaded", 0L)), byFormat.get(1));
  }

  @Test
  void s3EgressIsRecordedForPreSignedUrlBlobStoresOnly() throws Exception {
    BlobStoreManager blobStores = host.bean(BlobStoreManager.class);
    // Only this blob store enables pre-signed URLs; the file store below does not.
    blobStores.create(new BlobStore(new BlobStoreConfiguration("s3", "S3",
        Map.of("s3", Map.of("preSignedUrlEnabled", true))), () -> 0L));
    blobStores.create(new BlobStore(new BlobStoreConfiguration("file", "File", Map.of()), () -> 0L));
    ResponseSizeService sizes = host.bean(ResponseSizeService.class);
    Handler egress = host.bean(S3EgressContributedHandler.class);
    sizes.reset();

    // The 300-byte response on the pre-signed store goes into the response size total; the
    // file-store request adds 0.
    run(repository("on-s3", "raw", Map.of("blobStoreName", "s3")), get(), new Response(new Status(200), () -> 300L), egress);
    assertEquals(300L, sizes.reset());
    run(repository("on-file", "raw", Map.of("blobStoreName", "file")), get(), OK, egress);
    assertEquals(0L, sizes.reset());
  }

  private Object gauge(final String name) {
    return analytics.getGauges().get("nexus.analytics." + name).getValue();
  }

  private static Request get() {
    return new Request("GET", new Headers(), null);
  }

  private static Repository repository(final String name, final String format, final Map<String, Object> storage) {
    // The attributes go under "storage", where blobStoreName is read from for the S3 egress test.
    return new Repository(name, new Format(format), new Type("hosted"), new Configuration(Map.of("storage", storage)));
  }

  /**
   * Runs a request through the handlers, then a terminal handler that answers.
   */
  private static Response run(final Repository repository, final Request request, final Response answer,
                              final Handler... handlers) throws Exception
  {
    // The copy makes the list mutable so the terminal handler can be added last. proceed then
    // starts at the first handler.
    List<Handler> chain = new ArrayList<>(List.of(handlers));
    chain.add(context -> answer);
    return new Context(repository, request, chain).proceed();
  }
}
