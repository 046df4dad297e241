/*
 * Guice module routing requests under /repository/ through ThroughputMetricsFilter, gated like the
 * metering module, so a missing nexus.analytics.enabled property leaves it active.
 */
package com.telralix.analytics.internal.filter;

import com.google.inject.AbstractModule;
import com.google.inject.servlet.ServletModule;

import javax.inject.Named;

import org.sonatype.nexus.common.app.FeatureFlag;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;

@Named
@FeatureFlag(name = "nexus.analytics.enabled", enabledByDefault = true)
@ConditionalOnProperty(name = "nexus.analytics.enabled", havingValue = "true", matchIfMissing = true)
public class ThroughputMetricsFilterModule extends AbstractModule
{
  @Override
  protected void configure() {
    install(new ServletModule()
    {
      @Override
      protected void configureServlets() {
        // This is the same pattern the realtime module uses, so both filters apply to repository
        // requests when both modules are installed.
        filter("/repository/*").through(ThroughputMetricsFilter.class);
      }
    });
  }
}
