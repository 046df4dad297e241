package com.telralix.analytics.internal.filter;

import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Preconditions;
import com.telralix.analytics.AnalyticsMarker;
import com.telralix.analytics.internal.metrics.ServiceRestRequestMeterGauge;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.annotation.WebFilter;
import javax.servlet.http.HttpFilter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.sonatype.goodies.common.Loggers;
import org.sonatype.nexus.common.app.FeatureFlag;
import org.sonatype.nexus.siesta.SiestaResourceMethodFinder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * A filter that profiles different API requests to the Nexus, collecting request frequency data per method and path.
 */
@WebFilter({"/service/rest/*"})
@Component
@Scope("singleton")
@FeatureFlag(name = "nexus.analytics.enabled", enabledByDefault = true)
@ConditionalOnEdition(cloud = true, community = true, pro = true)
@ConditionalOnProperty(name = "nexus.analytics.enabled", havingValue = "true", matchIfMissing = true)
public class AnalyticsMeteringFilter
        extends HttpFilter
        implements AnalyticsMarker {
    /**
     * Logger instance
     */
    protected final Logger log = Loggers.getLogger(this);
    // The metric-data key name and the registry gauge name are separate strings.
    public static final String SERVICE_REST_REQUEST_RATES = "service_rest_request_rates";
    public static final String SERVICE_REST_REQUEST_GAUGE_NAME = "nexus.analytics.service_rest_request_rates";
    /**
     * The {@link MetricRegistry} to be used to collect data about API and service usage.
     */
    private final MetricRegistry metricRegistry;

    @Autowired
    public AnalyticsMeteringFilter(final MetricRegistry metricRegistry) {
        this.metricRegistry = Preconditions.checkNotNull(metricRegistry);
    }

    // Metering is best-effort, so failures are logged and the request still goes down the chain.
    @Override
    protected void doFilter(final HttpServletRequest request, final HttpServletResponse response, final FilterChain chain) throws IOException, ServletException {
        try {
            String method = request.getMethod();
            // A missing finder attribute or an unresolved path throws here and is caught below, so
            // the request is simply not counted.
            String path = siestaResourceMethodFinder(request).getResourceMethodPath(request, response);
            log.debug("Collecting analytics for request {} {}", method, path);
            gauge().mark(method, path);
        } catch (Exception ex) {
            // The stack trace is passed to the log only at debug level, to keep error logs short.
            log.error("Error metering request {}", ex.getMessage(), (log.isDebugEnabled() ? ex : null));
        }
        // continue
        chain.doFilter(request, response);
    }

    @Override
    public void reset() {
        // Dropping the gauge throws away the collected counts; the next request registers a fresh
        // gauge.
        metricRegistry.remove(SERVICE_REST_REQUEST_GAUGE_NAME);
    }

    // Repeats the body of doFilter's try block without its exception handling.
    private void mark(final HttpServletRequest request,
                      final HttpServletResponse response) {
        String method = request.getMethod();
        String path = siestaResourceMethodFinder(request).getResourceMethodPath(request, response);
        log.debug("Collecting analytics for request {} {}", method, path);
        gauge().mark(method, path);
    }

    /**
     * Returns the gauge registered with this registry that captures API usage metrics.
     *
     * @return An {@link ServiceRestRequestMeterGauge} that can be used to collect information
     * about various Nexus APIs.
     */
    private ServiceRestRequestMeterGauge gauge() {
        // Registers the gauge on first use and returns the same one afterwards. The cast fails if
        // another metric type already holds this name.
        return metricRegistry.gauge(SERVICE_REST_REQUEST_GAUGE_NAME, ServiceRestRequestMeterGauge::new);
    }

    /**
     * Returns the SIESTA resource method finder used to resolve the path for the specified service request.
     *
     * @param servletRequest Request to resolve the path for.
     * @return SIESTA resource method finder used by the Nexus server.
     */
    private static SiestaResourceMethodFinder siestaResourceMethodFinder(final ServletRequest servletRequest) {
        // Returns null if no finder was stored in the servlet context.
        return (SiestaResourceMethodFinder) servletRequest.getServletContext().getAttribute(SiestaResourceMethodFinder.class.getName());
    }
}
