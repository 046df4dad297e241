// Stand-in for the host (the repository manager that loads this plug-in): base class of tasks; the scheduler calls call().
package org.sonatype.nexus.scheduling;

import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.sonatype.goodies.common.Loggers;

public abstract class TaskSupport
    implements Callable<Object>
{
  protected final Logger log = Loggers.getLogger(this);

  public abstract String getMessage();

  protected abstract Object execute() throws Exception;

  @Override
  public Object call() throws Exception {
    log.info("Task: {}", getMessage());
    return execute();
  }
}
