/*
 * Guice module sending requests under /repository/ through RealtimeThroughputMetricsFilter, with
 * no analytics property condition on it.
 */
package com.telralix.analytics.internal.filter;

import com.google.inject.AbstractModule;
import com.google.inject.servlet.ServletModule;

import javax.inject.Named;

@Named
public class RealtimeThroughputMetricsFilterModule extends AbstractModule
{
  @Override
  protected void configure() {
    install(new ServletModule()
    {
      @Override
      protected void configureServlets() {
        filter("/repository/*").through(RealtimeThroughputMetricsFilter.class);
      }
    });
  }
}
