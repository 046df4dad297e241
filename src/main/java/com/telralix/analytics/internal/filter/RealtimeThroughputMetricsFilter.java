package com.telralix.analytics.internal.filter;

import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Preconditions;
import com.telralix.analytics.AnalyticsMarker;
import com.telralix.analytics.internal.metrics.ThroughputRequestMeterGauge;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebFilter;
import javax.servlet.http.HttpFilter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.sonatype.goodies.common.Loggers;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Filter that measures content requests (such as downloads/uploads) under /repository and marks a throughput gauge
 * for each of them. The gauge is registered in the {@link com.codahale.metrics.MetricRegistry} instance representing
 * 'usage' metrics.
 */
@WebFilter({"/repository/*"})
@Component
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class RealtimeThroughputMetricsFilter
        extends HttpFilter
        implements AnalyticsMarker {
    /**
     * Logger instance.
     */
    protected final Logger log = Loggers.getLogger(this);

    /**
     * The name of the gauge that is used to capture realtime throughput metrics.
     */
    public static final String CONTENT_REQUEST_REALTIME_GAUGE_NAME = "content_requests";

    /**
     * The {@link MetricRegistry} to be used to collect data about content requests.
     */
    private final MetricRegistry realtimeMetricRegistry;

    // Uses the registry qualified as "usage", not the default registry.
    @Autowired
    public RealtimeThroughputMetricsFilter(@Qualifier("usage") final MetricRegistry realtimeMetricRegistry) {
        this.realtimeMetricRegistry = Preconditions.checkNotNull(realtimeMetricRegistry);
    }

    // Counts every /repository request once, on the way in, whatever the outcome.
    @Override
    protected void doFilter(final HttpServletRequest req, final HttpServletResponse res, final FilterChain chain) throws IOException, ServletException {
        try {
            // Marking happens before the chain runs, so requests that fail later are still
            // counted.
            realtimeGauge().mark();
            // The debug check avoids reading the URI when debug logging is off.
            if (log.isDebugEnabled()) {
                String path = req.getRequestURI();
                log.debug("Collecting analytics for request {}", path);
            }
        } catch (Exception ex) {
            log.error("Error metering request {}", ex.getMessage(), (log.isDebugEnabled() ? ex : null));
        }
        // continue
        chain.doFilter(req, res);
    }

    /**
     * Returns the gauge registered with this registry that captures content request throughput.
     *
     * @return An {@link ThroughputRequestMeterGauge} that can be used to count content requests.
     */
    private ThroughputRequestMeterGauge realtimeGauge() {
        // Created on first use and then reused. The cast fails if another metric type already
        // holds this name.
        return realtimeMetricRegistry.gauge(CONTENT_REQUEST_REALTIME_GAUGE_NAME, ThroughputRequestMeterGauge::new);
    }
}
