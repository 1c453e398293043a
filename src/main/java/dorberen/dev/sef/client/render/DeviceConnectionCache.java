/*
 * Client-side store mapping each device position to the speaker positions it links to, plus a
 * playing flag. A static concurrent map holds it, and DeviceConnectionRenderer reads the map every
 * frame.
 */
package dorberen.dev.sef.client.render;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;

public final class DeviceConnectionCache {

    public record Entry(List<BlockPos> speakers, boolean playing) {}

    private static final Map<BlockPos, Entry> CACHE = new ConcurrentHashMap<>();

    private DeviceConnectionCache() {}

    public static void update(BlockPos devicePos, List<BlockPos> speakers, boolean playing) {
        // A null or empty list removes the device, so no links are drawn for it.
        if (speakers == null || speakers.isEmpty()) {
            CACHE.remove(devicePos);
        } else {
            // List.copyOf stores an unmodifiable snapshot, so later changes to the caller's list
            // do not affect the cache.
            CACHE.put(devicePos, new Entry(List.copyOf(speakers), playing));
        }
    }

    public static void remove(BlockPos devicePos) {
        CACHE.remove(devicePos);
    }

    public static void clear() {
        CACHE.clear();
    }

    public static Map<BlockPos, Entry> getAll() {
        // The view is read-only but live, so it reflects later updates.
        return Collections.unmodifiableMap(CACHE);
    }
}
