// Stand-in for the host (the repository manager that loads this plug-in): schedules tasks by type id on a Quartz cron expression;
// each run creates a new task from the matching descriptor's task class.
package org.sonatype.nexus.scheduling;

import java.text.ParseException;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.quartz.CronExpression;
import org.slf4j.Logger;
import org.sonatype.goodies.common.Loggers;
import org.springframework.beans.factory.ListableBeanFactory;

public class TaskScheduler
    implements AutoCloseable
{
  private static final Logger log = Loggers.getLogger(TaskScheduler.class);

  private final ListableBeanFactory beans;

  /**
   * Every scheduled run shares this one thread, so a long run delays the runs queued after it.
   */
  private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

  /**
   * Schedules live only in this map and are lost when the process ends, unlike the host's
   * scheduler, which keeps scheduled tasks in its database across restarts.
   */
  private final Map<String, String> schedules = new ConcurrentHashMap<>();

  public TaskScheduler(final ListableBeanFactory beans) {
    this.beans = beans;
  }

  public void scheduleTask(final String typeId, final String cronExpression) {
    TaskDescriptorSupport descriptor = beans.getBeansOfType(TaskDescriptorSupport.class).values().stream()
        .filter(candidate -> candidate.getId().equals(typeId))
        .findFirst()
        .orElseThrow(() -> new IllegalArgumentException("No task descriptor for " + typeId));
    try {
      CronExpression cron = new CronExpression(cronExpression);
      schedules.put(typeId, cronExpression);
      scheduleNext(descriptor, cron);
    }
    catch (ParseException e) {
      throw new IllegalArgumentException("Invalid cron expression " + cronExpression, e);
    }
  }

  /**
   * The cron expression the task of this type id runs on, or null.
   */
  public String getSchedule(final String typeId) {
    return schedules.get(typeId);
  }

  private void scheduleNext(final TaskDescriptorSupport descriptor, final CronExpression cron) {
    Date next = cron.getNextValidTimeAfter(new Date());
    if (next != null && !executor.isShutdown()) {
      executor.schedule(() -> {
        run(descriptor);
        scheduleNext(descriptor, cron);
      }, next.getTime() - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
    }
  }

  private void run(final TaskDescriptorSupport descriptor) {
    try {
      beans.getBean(descriptor.getType()).call();
    }
    catch (Exception e) {
      log.warn("Task {} failed", descriptor.getId(), e);
    }
  }

  @Override
  public void close() {
    executor.shutdownNow();
  }
}
