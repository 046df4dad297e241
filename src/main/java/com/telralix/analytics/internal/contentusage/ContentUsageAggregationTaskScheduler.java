/*
 * Registers the content usage aggregation task with the host's TaskScheduler when the host starts
 * the TASKS lifecycle phase. It uses the task id and schedule declared on
 * ContentUsageAggregationTask. Stop does nothing, so the schedule's lifetime is left to the
 * scheduler itself.
 */
package com.telralix.analytics.internal.contentusage;

import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import org.sonatype.goodies.lifecycle.Lifecycle;
import org.sonatype.nexus.common.app.ManagedLifecycle;
import org.sonatype.nexus.scheduling.TaskScheduler;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkNotNull;

/**
 * Puts {@link ContentUsageAggregationTask} on its schedule when the host starts the tasks phase.
 */
@Component
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
@ManagedLifecycle(phase = ManagedLifecycle.Phase.TASKS)
public class ContentUsageAggregationTaskScheduler
    implements Lifecycle
{
  private final TaskScheduler taskScheduler;

  @Autowired
  public ContentUsageAggregationTaskScheduler(final TaskScheduler taskScheduler) {
    this.taskScheduler = checkNotNull(taskScheduler);
  }

  @Override
  public void start() {
    // The cadence is ContentUsageAggregationTask.SCHEDULE passed through unchanged, so changing it
    // means changing that constant.
    taskScheduler.scheduleTask(ContentUsageAggregationTask.TASK_ID, ContentUsageAggregationTask.SCHEDULE);
  }

  @Override
  public void stop() {
    // the host's scheduler stops the task with itself
  }
}
