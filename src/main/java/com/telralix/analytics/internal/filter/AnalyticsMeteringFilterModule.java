/*
 * Guice module that installs a servlet module routing every request under the REST service path
 * through AnalyticsMeteringFilter. The Spring condition admits it when nexus.analytics.enabled is
 * true or unset.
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
public class AnalyticsMeteringFilterModule
    extends AbstractModule
{
  public static final String SERVICE_REST_END_POINT = "/service/rest";

  @Override
  protected void configure() {
    install(new ServletModule()
    {
      @Override
      protected void configureServlets() {
        filter(SERVICE_REST_END_POINT + "/*").through(AnalyticsMeteringFilter.class);
      }
    });
  }
}
