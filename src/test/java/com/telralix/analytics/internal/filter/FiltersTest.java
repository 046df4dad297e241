/*
 * Drives the plug-in's servlet filters directly with spring-test mock requests, responses and
 * chains, then reads the analytics and usageRegistry registries. A MockFilterChain records the
 * request it was called with, so a non-null getRequest() shows that a filter passed the request
 * on. Each test runs on a fresh StandInHost.
 */
package com.telralix.analytics.internal.filter;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import com.codahale.metrics.MetricRegistry;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.sonatype.nexus.siesta.SiestaResourceMethodFinder;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;
import standin.StandInHost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The servlet filters, run by the host's servlet container (spring-test's mocks here).
 */
class FiltersTest
{
  private StandInHost host;

  private MetricRegistry analytics;

  private MetricRegistry usage;

  /**
   * Requests built by rest() and repository() use this context, so the finder attribute set on it
   * is seen by later requests in the same test.
   */
  private final MockServletContext servletContext = new MockServletContext();

  @BeforeEach
  void start() throws Exception {
    host = StandInHost.start(Map.of());
    analytics = host.bean(MetricRegistry.class);
    usage = host.context().getBean("usageRegistry", MetricRegistry.class);
  }

  @AfterEach
  void stop() {
    host.close();
  }

  @Test
  void restRequestsAreMeteredByMethodAndResolvedPath() throws Exception {
    Filter filter = host.bean(AnalyticsMeteringFilter.class);
    MockFilterChain withoutFinder = new MockFilterChain();
    // Without the finder attribute the filter must still continue the chain. It must also record
    // nothing, since the rates later hold a single entry.
    filter.doFilter(rest("GET", "/dependency_snippets"), new MockHttpServletResponse(), withoutFinder);
    assertNotNull(withoutFinder.getRequest());

    // The filter looks the finder up under its class name as the context attribute key.
    servletContext.setAttribute(SiestaResourceMethodFinder.class.getName(), host.bean(SiestaResourceMethodFinder.class));
    filter.doFilter(rest("POST", "/dependency_snippets"), new MockHttpServletResponse(), new MockFilterChain());
    MockFilterChain unresolved = new MockFilterChain();
    // A path the finder cannot resolve still goes down the chain but is not counted.
    filter.doFilter(rest("GET", "/unknown"), new MockHttpServletResponse(), unresolved);
    assertNotNull(unresolved.getRequest());

    List<?> rates = (List<?>) analytics.getGauges().get("nexus.analytics.service_rest_request_rates").getValue();
    assertEquals(1, rates.size());
    Map<?, ?> rate = (Map<?, ?>) rates.get(0);
    // Only the POST to a resolved path is counted, once.
    assertEquals(List.of("POST", "/dependency_snippets", 1L), List.of(rate.get("method"), rate.get("uri"), rate.get("count")));
  }

  @Test
  void repositoryRequestsAreCountedForThroughput() throws Exception {
    // The counter is compared relatively because the host may already hold a count.
    long requestsBefore = usage.counter("content_request_count").getCount();
    MockFilterChain chain = new MockFilterChain();
    host.bean(ThroughputMetricsFilter.class).doFilter(repository(), new MockHttpServletResponse(), chain);
    assertNotNull(chain.getRequest());
    // The realtime filter feeds the per-minute peaks but does not add to content_request_count,
    // which rises by only 1.
    host.bean(RealtimeThroughputMetricsFilter.class).doFilter(repository(), new MockHttpServletResponse(), new MockFilterChain());

    assertEquals(requestsBefore + 1, usage.counter("content_request_count").getCount());
    // The analytics gauge must report exactly 1, while the usage gauge only needs to be at least
    // 1.
    assertEquals(1L, ((Map<?, ?>) analytics.getGauges().get("nexus.analytics.content_request_rates").getValue())
        .get("peak_requests_per_minute_1d"));
    assertTrue((Long) ((Map<?, ?>) usage.getGauges().get("content_requests").getValue())
        .get("peak_requests_per_minute_1d") >= 1);
  }

  @Test
  void responseSizeCountsBodyHeadersAndStatusLine() throws Exception {
    ResponseSizeService sizes = host.bean(ResponseSizeService.class);
    sizes.reset();
    // The chain stands in for the servlet, adding one header and a five-byte body to the wrapped
    // response.
    MockFilterChain writing = new MockFilterChain() {
      @Override
      public void doFilter(final ServletRequest request, final ServletResponse response) throws IOException {
        ((HttpServletResponse) response).setHeader("X-Test", "abc");
        response.getOutputStream().write("hello".getBytes());
      }
    };
    // The interceptor counts what the chain writes. reset returns the accumulated total and clears
    // it.
    host.bean(ResponseSizeInterceptor.class).doFilter(repository(), new MockHttpServletResponse(), writing);

    // body 5, header "X-Test: abc\r\n" 13 and the closing CR LF 2, "HTTP/1.1 200 \r\n" 15
    assertEquals(35L, sizes.reset());
  }

  private MockHttpServletRequest rest(final String method, final String pathInfo) {
    // MockHttpServletRequest does not split the URI itself, so servletPath and pathInfo are set
    // explicitly to match it.
    MockHttpServletRequest request = new MockHttpServletRequest(servletContext, method, "/service/rest" + pathInfo);
    request.setServletPath("/service/rest");
    request.setPathInfo(pathInfo);
    return request;
  }

  private MockHttpServletRequest repository() {
    return new MockHttpServletRequest(servletContext, "GET", "/repository/maven-releases/a/b/1.0/b-1.0.jar");
  }
}
