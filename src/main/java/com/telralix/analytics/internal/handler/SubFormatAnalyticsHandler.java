/*
 * Marks the repository's format facet as having a sub-format on every request that passes through,
 * then hands control to the next handler.
 */
package com.telralix.analytics.internal.handler;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import javax.annotation.Nonnull;

import org.sonatype.nexus.common.app.FeatureFlag;
import org.sonatype.nexus.repository.FormatFacet;
import org.sonatype.nexus.repository.view.Context;
import org.sonatype.nexus.repository.view.Handler;
import org.sonatype.nexus.repository.view.Response;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Qualifier(SubFormatAnalyticsHandler.SUB_FORMAT_ANALYTICS_HANDLER)
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
@FeatureFlag(name = "nexus.analytics.enabled", enabledByDefault = true)
@ConditionalOnProperty(name = "nexus.analytics.enabled", havingValue = "true", matchIfMissing = true)
public class SubFormatAnalyticsHandler
    implements Handler
{
  /**
   * Qualifier name used to select this handler bean among the other Handler implementations.
   */
  static final String SUB_FORMAT_ANALYTICS_HANDLER = "nexus.analytics.subFormatHandler";

  @Nonnull
  @Override
  public Response handle(@Nonnull final Context context) throws Exception {
    // The mark is set before proceeding, so it is applied even if later handlers fail or return an
    // error response.
    context.getRepository().facet(FormatFacet.class).markSubFormat();

    return context.proceed();
  }
}
