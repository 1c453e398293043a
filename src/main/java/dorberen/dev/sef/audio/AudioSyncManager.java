package dorberen.dev.sef.audio;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Manages audio synchronization between multiple speakers.
 */
public class AudioSyncManager {

    /**
     * Created when the class loads, which also starts the clock thread.
     */
    private static final AudioSyncManager INSTANCE = new AudioSyncManager();

    // Master synchronization clock (nanoseconds)
    private final AtomicLong masterClock = new AtomicLong(0);

    // Sync state for each source
    private final Map<UUID, SyncInfo> syncedSources = new ConcurrentHashMap<>();

    // Synchronization parameters
    private static final long SYNC_INTERVAL_NS = 50_000_000; // 50ms sync interval
    private static final int TARGET_BUFFER_COUNT = 2; // Target number of queued buffers

    private AudioSyncManager() {
        // Start master clock thread
        Thread clockThread = new Thread(this::masterClockLoop, "AudioMasterClock");
        // As a daemon, this thread does not keep the JVM running.
        clockThread.setDaemon(true);
        clockThread.start();
    }

    public static AudioSyncManager getInstance() {
        return INSTANCE;
    }

    public static class SyncInfo {
        public volatile long lastSyncTime = 0;
        public volatile int bufferCount = 0;
        public volatile long totalSamplesProcessed = 0;

        public SyncInfo() {
            this.lastSyncTime = System.nanoTime();
        }
    }

    /**
     * Registers a new audio source for synchronization.
     */
    public void registerSource(UUID sourceId) {
        // Registering an id again replaces its state, resetting the counters and the sync time.
        syncedSources.put(sourceId, new SyncInfo());
    }

    /**
     * Unregisters an audio source from synchronization.
     */
    public void unregisterSource(UUID sourceId) {
        syncedSources.remove(sourceId);
    }

    /**
     * Gets the current master time in nanoseconds.
     */
    public long getMasterTime() {
        return masterClock.get();
    }

    /**
     * Checks if a source should update its buffer based on synchronization timing.
     * Returns true if buffer update should be performed.
     */
    public boolean shouldProcessBuffer(UUID sourceId, int currentBufferCount) {
        SyncInfo info = syncedSources.get(sourceId);
        // Ids that are not registered are always processed.
        if (info == null) return true;

        // Check if it's time for a sync check
        long now = System.nanoTime();
        // Only differences between System.nanoTime values are meaningful, so elapsed time is taken
        // by subtraction.
        long timeSinceLastSync = now - info.lastSyncTime;

        // At most once per 50 ms this returns true whatever the count. Otherwise only a count
        // below 2 does, for example 1 gives true and 3 gives false.
        if (timeSinceLastSync >= SYNC_INTERVAL_NS) {
            info.lastSyncTime = now;
            info.bufferCount = currentBufferCount;
            return true;
        }

        // If buffer count is below target, always process
        return currentBufferCount < TARGET_BUFFER_COUNT;
    }

    /**
     * Notifies the sync manager that a buffer has been processed.
     */
    public void notifyBufferProcessed(UUID sourceId, int samplesProcessed) {
        SyncInfo info = syncedSources.get(sourceId);
        if (info != null) {
            info.totalSamplesProcessed += samplesProcessed;
        }
    }

    /**
     * Calculates the optimal buffer fill timing to prevent gaps.
     * Returns the number of milliseconds to wait before next buffer.
     */
    public long calculateSyncDelay(UUID sourceId, int queuedBuffers) {
        // Wait in ms: 10 above 2 queued buffers, 2 below it, and 5 at exactly 2 or when the id is
        // unregistered.
        SyncInfo info = syncedSources.get(sourceId);
        if (info == null) return 5;

        // If we have too many buffers queued, slow down
        if (queuedBuffers > TARGET_BUFFER_COUNT) {
            return 10;
        }

        // If we have too few buffers, speed up
        if (queuedBuffers < TARGET_BUFFER_COUNT) {
            return 2;
        }

        // Normal operation
        return 5;
    }

    /**
     * Master clock loop that provides consistent timing to all sources.
     */
    private void masterClockLoop() {
        long startTime = System.nanoTime();

        // This loop ends only on interrupt. The interrupt flag is restored before exiting.
        while (true) {
            try {
                // Update master clock
                long currentTime = System.nanoTime();
                // Nanoseconds since the loop started, refreshed about once per sleep(1).
                long elapsed = currentTime - startTime;
                masterClock.set(elapsed);

                // Sleep for a short interval
                Thread.sleep(1);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
    }

    /**
     * Gets synchronization statistics for debugging.
     */
    public String getSyncStats(UUID sourceId) {
        SyncInfo info = syncedSources.get(sourceId);
        if (info == null) return "Not registered";

        // Integer division rounds down, for example 49,999,999 ns shows as 49 ms.
        return String.format("Buffers: %d, Samples: %d, LastSync: %dms ago",
                info.bufferCount,
                info.totalSamplesProcessed,
                (System.nanoTime() - info.lastSyncTime) / 1_000_000);
    }
}
