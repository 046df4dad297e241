/*
 * Registers ContentUsageAggregationTask with the scheduler under its TASK_ID and TASK_NAME. The
 * task is shown and exposed only when a license is installed and valid and
 * nexus.contentusage.task.visible is true; that property defaults to false. Without those
 * conditions the descriptor still exists but the task stays hidden.
 */
package com.telralix.analytics.internal.contentusage;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import org.sonatype.nexus.common.app.ApplicationLicense;
import org.sonatype.nexus.common.upgrade.AvailabilityVersion;
import org.sonatype.nexus.scheduling.TaskDescriptorSupport;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static org.springframework.beans.factory.config.ConfigurableBeanFactory.SCOPE_SINGLETON;

@AvailabilityVersion(from = "1.0")
@Component
@Scope(SCOPE_SINGLETON)
@ConditionalOnEdition(cloud = true, community = true, pro = true)
public class ContentUsageAggregationTaskDescriptor
    extends TaskDescriptorSupport
{
  @Autowired
  public ContentUsageAggregationTaskDescriptor(
      final ApplicationLicense applicationLicense,
      @Value("${nexus.contentusage.task.visible:false}")
      final boolean visible)
  {
    // Visible and exposed share one condition. For example, with a valid license but the property
    // unset, the result is false for both.
    super(
        ContentUsageAggregationTask.TASK_ID,
        ContentUsageAggregationTask.class,
        ContentUsageAggregationTask.TASK_NAME,
        applicationLicense.isInstalled() && applicationLicense.isValid() && visible, // Visible
        applicationLicense.isInstalled() && applicationLicense.isValid() && visible, // Exposed
        true
    );
  }
}
