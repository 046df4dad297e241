package com.telralix.analytics.internal.filter;

import com.telralix.analytics.internal.metrics.AggregatedMetricsStore;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.sonatype.goodies.common.Loggers;
import org.sonatype.goodies.lifecycle.Lifecycle;
import org.sonatype.nexus.common.app.ManagedLifecycle;
import org.sonatype.nexus.common.node.NodeAccess;
import org.sonatype.nexus.common.scheduling.PeriodicJobService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Service that periodically flushes data from the bandwidth counting servlet filter and stores it in the
 * {@link AggregatedMetricsStore}.
 * <p>
 * Data is flushed from this service once a minute. A final flush is attempted when the service is stopped in the
 * {@link ManagedLifecycle.Phase#TASKS} phase or when the JVM shuts down; only the first of these two is executed.
 * <p>
 * The {@link NodeAccess#getId()} value is stored with every metric entry so that data can be attributed to a node.
 */
@Component
@Scope("singleton")
@ConditionalOnEdition(cloud = true, community = true, pro = true)
@ManagedLifecycle(phase = ManagedLifecycle.Phase.TASKS)
public class ResponseSizeService
        implements Runnable,
        Lifecycle {
    /**
     * The {@link Logger} instance for this class.
     */
    private static final Logger log = Loggers.getLogger(ResponseSizeService.class);
    /**
     * The metric data key used to capture metric data for the {@link #addMetricData()} method.
     */
    private static final String RESPONSE_SIZE_DATA = "response_size_data";
    /**
     * The aggregation period stored with each entry; 'minute' because data is flushed every minute.
     */
    private static final String PERIOD_TIME = "minute";
    /**
     * AtomicLong with the total size of the responses from the bandwidth servlet filter.
     */
    private final AtomicLong totalBytes = new AtomicLong();
    /**
     * Only flush data once, to prevent redundancy from the execution of the job in the stop phase and the shutdown thread.
     */
    private final AtomicBoolean shouldFlushData = new AtomicBoolean(false);
    /**
     * The {@link PeriodicJobService} instance used to schedule flush jobs used to capture bandwidth data on a regular
     * basis.
     */
    private final PeriodicJobService jobService;

    /**
     * The {@link AggregatedMetricsStore} instance where this service will store captured bandwidth data.
     */
    private final AggregatedMetricsStore aggregatedMetricStore;
    /**
     * Access for the node identifier that is stored with each metric entry.
     */
    private final NodeAccess nodeAccess;

    @Autowired
    public ResponseSizeService(final PeriodicJobService jobService, final AggregatedMetricsStore aggregatedMetricStore, final NodeAccess nodeAccess) {
        this.jobService = jobService;
        this.aggregatedMetricStore = aggregatedMetricStore;
        this.nodeAccess = nodeAccess;
    }

    /**
     * Schedules the flushing task to regularly capture bandwidth metric values.
     */
    public void scheduleFlushTask() {
        // Runs every 60 seconds, first after a 60-second delay, which matches the "minute" period
        // stored with each entry.
        jobService.schedule(this, Duration.ofSeconds(60), Duration.ofSeconds(60));
        // attempt a flush if shutdown is abruptly executed
        Runtime.getRuntime().addShutdownHook(new Thread(this::flushAfterShutdown));
    }

    @Override
    public void start()
            throws Exception {
        scheduleFlushTask();
    }

    @Override
    public void stop() {
        // do a final run on shutdown; this is best-effort only
        flushAfterShutdown();
    }

    /**
     * Adds the size of a response measured by the filter to the running total.
     *
     * @param sizeInBytes The size of the data measured from the filter.
     */
    public void record(long sizeInBytes) {
        totalBytes.addAndGet(sizeInBytes);
    }

    /**
     * Resets the total bytes counter and returns the value.
     *
     * @return The total number of bytes captured in this window.
     */
    public long reset() {
        return totalBytes.getAndSet(0L);
    }

    @Override
    public void run() {
        addMetricData();
    }

    /**
     * A flush, for use on stop and in the {@link Runtime} shutdown hook, that guarantees only one execution.
     */
    private void flushAfterShutdown() {
        // Only the first of stop() or the shutdown hook stores data. Normal periodic runs do not
        // set this flag.
        if (shouldFlushData.compareAndSet(false, true)) {
            // Read only for logging; addMetricData resets the counter itself.
            var value = totalBytes.get();
            addMetricData();
            log.debug("Egress saved before shutdown: {} bytes", value);
        } else {
            log.debug("Egress already saved; skipping");
        }

    }

    /**
     * Stores data recently captured with the {@link #record(long)} method to the aggregated metric store.
     */
    private void addMetricData() {
        // Reading and zeroing happen in one step, so bytes recorded at the same moment go into the
        // next window and are not lost.
        var total = reset();
        log.debug("Total response size in last minute: {} bytes", total);
        // The timestamp is normalized to UTC, and the node id lets per-node rows be told apart.
        var aggregationTime = OffsetDateTime.now().withOffsetSameInstant(ZoneOffset.UTC);
        // A zero total still writes a row, so every window is stored even when idle.
        aggregatedMetricStore.addMetricData(RESPONSE_SIZE_DATA, total, aggregationTime, PERIOD_TIME, nodeAccess.getId());
    }
}
