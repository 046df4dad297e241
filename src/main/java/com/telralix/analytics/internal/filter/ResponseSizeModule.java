package com.telralix.analytics.internal.filter;

import com.google.inject.AbstractModule;
import com.google.inject.servlet.ServletModule;

import javax.inject.Named;

@Named
public class ResponseSizeModule extends AbstractModule
{
  @Override
  protected void configure() {
    install(new ServletModule()
    {
      @Override
      protected void configureServlets() {
        // The pattern matches every request path, so the interceptor sees all servlet traffic.
        filter("/*").through(ResponseSizeInterceptor.class);
      }
    });
  }
}
