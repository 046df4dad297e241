/*
 * Gives subclasses a shared way to add the sizes of selected response payloads to per-format byte
 * counters. handle runs the rest of the chain first, asks the subclass hook whether the request
 * and response qualify, and if they do, adds the payload size to the counter for the repository's
 * format.
 */
package com.telralix.analytics.internal.handler;

import com.codahale.metrics.Counter;
import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Preconditions;

import java.util.Optional;

import javax.annotation.Nonnull;

import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.repository.Format;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.Request;
import org.sonatype.nexus.repository.view.Response;
import org.sonatype.nexus.repository.view.handlers.ContributedHandler;

/**
 * Parent class for formats bytes transferred handlers
 */
public abstract class AnalyticsBytesTransferredHandler
        extends ComponentSupport
        implements ContributedHandler
{

    /**
     * Return the payload whose size should be counted, or empty to skip counting this request.
     */
    protected abstract Optional<Payload> isValidRequestType(Request request, Response response);

    /**
     * Prefix of the counter name; the format value is appended after an underscore.
     */
    private final String analyticsConstant;

    protected AnalyticsBytesTransferredHandler(final MetricRegistry metricRegistry, final String analyticsConstant) {
        this.metricRegistry = Preconditions.checkNotNull(metricRegistry);
        this.analyticsConstant = analyticsConstant;
    }

    private final MetricRegistry metricRegistry;

    @Nonnull
    @Override
    public Response handle(@Nonnull final Context context) throws Exception {
        // The response must exist before it can be inspected, so counting happens after the chain
        // runs.
        Response response = context.proceed();
        try {
            Request request = context.getRequest();
            isValidRequestType(request, response).ifPresent(payload -> {
                Repository repository = context.getRepository();
                Format format = repository.getFormat();
                // For example, a prefix of "bytes_downloaded_by_format" and a format value of
                // "npm" give the counter "bytes_downloaded_by_format_npm", created on first use.
                Counter counter = metricRegistry.counter(analyticsConstant + "_" + format.getValue());
                counter.inc(payload.getSize());
            });
        }
        catch (Exception e) {
            // Metering errors are swallowed at debug level, so the response below is still
            // returned.
            log.debug("Failed to record request analytics", e);
        }
        return response;
    }
}
