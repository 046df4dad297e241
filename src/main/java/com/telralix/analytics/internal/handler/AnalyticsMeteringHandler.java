/*
 * Records one mark per request in a single rate gauge, keyed by repository format, repository type
 * and the status family of the response. A context attribute is set before the chain runs, so a
 * nested pass through this handler with the same context sees it and skips marking. The gauge is
 * looked up by name on every mark, so after reset removes it the next mark registers a new one.
 * Metering errors are logged and the response is still returned.
 */
package com.telralix.analytics.internal.handler;

import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Preconditions;
import com.telralix.analytics.AnalyticsMarker;
import com.telralix.analytics.internal.metrics.FormatTypeResponseCodeMeterGauge;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import javax.annotation.Nonnull;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.app.FeatureFlag;
import org.sonatype.nexus.repository.Format;
import org.sonatype.nexus.repository.Type;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Handler;
import org.sonatype.nexus.repository.view.Response;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Collects response meters.
 *
 * 1. Accumulates client requests by repository format
 * 2. Accumulates client requests by http response code
 */
@Component
@Qualifier(AnalyticsMeteringHandler.METERING_HANDLER)
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
@FeatureFlag(name = "nexus.analytics.enabled", enabledByDefault = true)
@ConditionalOnProperty(name = "nexus.analytics.enabled", havingValue = "true", matchIfMissing = true)
public class AnalyticsMeteringHandler
        extends ComponentSupport
        implements Handler, AnalyticsMarker
{
    /**
     * Suffix shared by the gauge name and, through it, the marker attribute name.
     */
    public static final String FORMAT_REQ_RATES = "format_request_rates";

    /**
     * Gauge name for format request rates
     */
    public static final String FORMAT_REQ_RATE_GAUGE_NAME = "nexus.analytics." + FORMAT_REQ_RATES;

    /**
     * Bean qualifier for this handler, referenced in the annotation above.
     */
    public static final String METERING_HANDLER = "nexus.analytics.meteringHandler";

    /**
     * Context attribute recording whether the request has been marked yet, so that only one mark is recorded
     * per request.
     */
    private static final String MARKED = FORMAT_REQ_RATE_GAUGE_NAME + ".marked";

    private final MetricRegistry metricRegistry;

    @Autowired
    public AnalyticsMeteringHandler(final MetricRegistry metricRegistry) {
        this.metricRegistry = Preconditions.checkNotNull(metricRegistry);
    }

    @Nonnull
    @Override
    public Response handle(@Nonnull final Context context) throws Exception {
        // Mark only once per request.
        boolean shouldMark = !context.getAttributes().contains(MARKED);
        if (shouldMark) {
            // Set before proceed, not after, so any inner invocation that shares this context
            // during the chain finds it already set.
            context.getAttributes().set(MARKED, Boolean.TRUE);
        }
        // The status family comes from the response, so marking has to wait until the chain
        // returns.
        Response response = context.proceed();
        try {
            // Only the invocation that set the attribute marks, so each request is counted once.
            if (shouldMark) {
                mark(context, response);
            }
        }
        catch (Exception e) {
            // Logged and swallowed, so a metering error never replaces the response.
            log.error("Error metering request", e);
        }

        return response;
    }

    @Override
    public void reset() {
        // Removes every accumulated rate; the next mark re-creates the gauge.
        metricRegistry.remove(FORMAT_REQ_RATE_GAUGE_NAME);
    }

    private void mark(final Context context, final Response response) {
        Type type = context.getRepository().getType();
        Format format = context.getRepository().getFormat();

        // format meter name and mark
        String meterName = FormatTypeResponseCodeMeterGauge.named(format.getValue(), type.getValue(), getStatusFamily(response.getStatus().getCode()));
        // Gets the registered gauge, or registers one from the supplier, so every request shares
        // one instance between resets.
        FormatTypeResponseCodeMeterGauge gauge = metricRegistry.gauge(FORMAT_REQ_RATE_GAUGE_NAME, FormatTypeResponseCodeMeterGauge::new);
        gauge.mark(meterName);
    }

    private String getStatusFamily(final int status) {
        // Integer division keeps the hundreds digit; for example 404 / 100 = 4 gives "4xx", and
        // 503 gives "5xx".
        int group = status / 100;
        // Codes below 100, including 0 and negative values, give a group of 0 or less and are
        // reported as "unknown".
        if (group > 0) {
            return group + "xx";
        }
        return "unknown";
    }
}
