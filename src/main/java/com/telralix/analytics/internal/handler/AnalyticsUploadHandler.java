/*
 * Narrows the shared bytes-transferred handling to uploads by deciding which request and response
 * pairs carry a payload worth counting. The superclass receives the metric name; this class only
 * supplies the request filter.
 */
package com.telralix.analytics.internal.handler;

import com.codahale.metrics.MetricRegistry;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.util.Optional;

import org.sonatype.nexus.common.app.FeatureFlag;
import org.sonatype.nexus.repository.view.Payload;
import org.sonatype.nexus.repository.view.Request;
import org.sonatype.nexus.repository.view.Response;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
@FeatureFlag(name = "nexus.analytics.enabled", enabledByDefault = true)
@ConditionalOnProperty(name = "nexus.analytics.enabled", havingValue = "true", matchIfMissing = true)
public class AnalyticsUploadHandler
    extends AnalyticsBytesTransferredHandler
{
  @Autowired
  public AnalyticsUploadHandler(final MetricRegistry metricRegistry) {
    // This name matches the prefix under which BytesTransferredAnalyticsMarker reads and removes
    // the per-format upload counters.
    super(metricRegistry, "bytes_uploaded_by_format");
  }

  @Override
  protected Optional<Payload> isValidRequestType(final Request request, final Response response) {
    String action = request.getAction();
    Payload payload = request.getPayload();

    // A GET, a PUT answered with an error status, a missing body or a size of -1 all give an empty
    // result, so nothing is counted for them.
    if (!("POST".equals(action) || "PUT".equals(action))
        || !response.getStatus().isSuccessful()
        || payload == null
        || payload.getSize() == -1) {
      return Optional.empty();
    }

    return Optional.of(payload);
  }
}
