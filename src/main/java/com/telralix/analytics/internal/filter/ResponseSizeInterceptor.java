package com.telralix.analytics.internal.filter;

import com.google.common.base.Preconditions;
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
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * A filter that measures the size of every response, to collect bandwidth usage data.
 */
@WebFilter({"/*"})
@Component
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class ResponseSizeInterceptor
        extends HttpFilter {
    /**
     * The {@link ResponseSizeService} instance used to record the measured response sizes.
     */
    final private ResponseSizeService sizeService;

    /**
     * The {@link Logger} instance for this class.
     */
    protected final Logger log = Loggers.getLogger(this);

    @Autowired
    public ResponseSizeInterceptor(final ResponseSizeService sizeService) {
        this.sizeService = Preconditions.checkNotNull(sizeService);
    }

    @Override
    protected void doFilter(final HttpServletRequest req, final HttpServletResponse res, final FilterChain chain) throws IOException, ServletException {
        // Captured before the chain runs, because the URL is only needed for the debug log
        // afterwards.
        var requestUrl = req.getRequestURL().toString();

        // wrap the response buffer
        var response = new CountingHttpServletResponseWrapper(res);
        // run the chain (wrapping in try/finally to ensure that outputs are flushed)
        try {
            // Downstream code must write through the wrapper for its bytes to be counted.
            chain.doFilter(req, response);
        } finally {
            // flush the wrapped response
            response.flushBuffer();
        }

        // Size is measured after the flush, so buffered writer output is included. A recording
        // failure never reaches the client.
        try {
            var responseSize = response.calculateFullHttpResponseSize();
            log.debug("Response for URL {} from {} is {} bytes", requestUrl, req.getRemoteAddr(), responseSize);
            sizeService.record(responseSize);
        } catch (Exception e) {
            log.warn("An error occurred recording size information {}", e.getMessage(), (log.isDebugEnabled() ? e : null));
        }
    }
}
