package com.telralix.analytics.internal.filter;

import com.codahale.metrics.Counter;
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
import org.sonatype.nexus.common.app.FeatureFlag;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Captures inbound user requests and records consumer counters.
 */
@WebFilter("/repository/*")
@Component
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
@FeatureFlag(name = "nexus.analytics.enabled", enabledByDefault = true)
@ConditionalOnProperty(name = "nexus.analytics.enabled", havingValue = "true", matchIfMissing = true)
public class ThroughputMetricsFilter
        extends HttpFilter
        implements AnalyticsMarker
{
    protected final Logger log = Loggers.getLogger(this);

    private final MetricRegistry metricRegistry;

    /**
     * Held in the usage registry rather than metricRegistry, so reset leaves it alone and it keeps
     * its running total.
     */
    private final Counter counter;

    @Autowired
    public ThroughputMetricsFilter(final MetricRegistry metricRegistry,
                                   @Qualifier("usage") final MetricRegistry usageRegistry)
    {
        this.metricRegistry = Preconditions.checkNotNull(metricRegistry);
        counter = Preconditions.checkNotNull(usageRegistry).counter("content_request_count");
    }

    @Override
    protected void doFilter(final HttpServletRequest req,
                            final HttpServletResponse res,
                            final FilterChain chain) throws IOException, ServletException
    {
        // Only the metering is inside the try; chain.doFilter is outside it, so errors from later
        // filters or the servlet still propagate.
        try {
            counter.inc();
            gauge().mark();

            if (log.isDebugEnabled()) {
                String path = req.getRequestURI();
                log.debug("Collecting analytics for request {}", path);
            }
        }
        catch (Exception e) {
            // SLF4J prints a trailing Throwable as the exception, so the stack trace appears only
            // at debug level; otherwise the extra null argument is ignored.
            log.error("Error metering request {}", e.getMessage(), (log.isDebugEnabled() ? e : null));
        }

        chain.doFilter(req, res);
    }

    @Override
    public void reset() {
        // Drops the accumulated rates; gauge() creates a new instance on the next request.
        metricRegistry.remove("nexus.analytics.content_request_rates");
    }

    private ThroughputRequestMeterGauge gauge() {
        // MetricRegistry.gauge returns the gauge already registered under this name, or registers
        // one from the supplier, so all requests share one instance until reset.
        return metricRegistry.gauge("nexus.analytics.content_request_rates", ThroughputRequestMeterGauge::new);
    }
}
