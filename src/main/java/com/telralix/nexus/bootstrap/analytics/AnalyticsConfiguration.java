/*
 * Enables component scanning of the analytics package for the listed editions and publishes a
 * MetricRegistry bean qualified "usage" for usage gauges.
 */
package com.telralix.nexus.bootstrap.analytics;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.SharedMetricRegistries;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * Configuration for analytics-related components.
 */
@Configuration
@ComponentScan("com.telralix.analytics")
@ConditionalOnEdition(cloud=true, community=true, pro=true)
public class AnalyticsConfiguration
{
  /**
   * Returns the <code>MetricRegistry</code> for usage gauges
   * @return the <code>MetricRegistry</code> for usage gauges
   */
  @Qualifier("usage")
  @Bean
  public MetricRegistry usageRegistry() {
    // getOrCreate returns the same instance for the same name on every call, so anything looking
    // up the shared "usage" registry sees the metrics written through this bean.
    return SharedMetricRegistries.getOrCreate("usage");
  }
}
