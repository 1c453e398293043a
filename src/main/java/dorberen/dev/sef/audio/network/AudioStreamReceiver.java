/*
 * Collects file chunks and ready-callbacks for each stream id, which can arrive in either order.
 * onStreamReady may create a zero-length placeholder entry, and onChunk replaces any zero-length
 * entry with a real one, keeping its callbacks. Once every chunk is present and at least one
 * callback is waiting, fireCallback writes a temp file, runs the callbacks and removes the entry
 * after 10 seconds. The map is concurrent because that removal runs on a separate thread.
 */
package dorberen.dev.sef.audio.network;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import dorberen.dev.sef.SEFMain;
import dorberen.dev.sef.config.ConfigManager;

/**
 * Client-side reassembler for chunked audio stream packets.
 *
 * Singleton which collects {@link AudioStreamPacket} chunks until all arrive,
 * then writes them to a temp file and hands the file off via callback.
 */
public class AudioStreamReceiver {

    public static AudioStreamReceiver get() { return INSTANCE; }
    private static final AudioStreamReceiver INSTANCE = new AudioStreamReceiver();

    private static class PendingStream {
        final String filename;
        final byte[][] chunks;
        int received = 0;
        File assembledFile = null;
        final List<Consumer<File>> callbacks = new ArrayList<>();
        final long createdAtMs = System.currentTimeMillis();
        PendingStream(String filename, int totalChunks) {
            this.filename = filename;
            this.chunks = new byte[totalChunks][];
        }
        /**
         * A zero-length placeholder never counts as complete.
         */
        boolean isComplete() { return chunks.length > 0 && received == chunks.length; }
        boolean wasAssembled() { return assembledFile != null; }
        File assemble() throws IOException {
            // The file is written once; later calls reuse it.
            if (assembledFile != null) return assembledFile;
            // The extension is kept from the name, so "song.ogg" gives ".ogg" and a name with no
            // dot gives ".tmp".
            String ext = filename.contains(".") ? filename.substring(filename.lastIndexOf('.')) : ".tmp";
            assembledFile = File.createTempFile("sef_stream_", ext);
            assembledFile.deleteOnExit();
            try (FileOutputStream fos = new FileOutputStream(assembledFile)) {
                // Chunks are written in index order, and every slot is filled because assemble
                // runs only on complete streams.
                for (byte[] chunk : chunks) fos.write(chunk);
            }
            return assembledFile;
        }
    }

    private final Map<UUID, PendingStream> pending = new ConcurrentHashMap<>();

    /** Registers a callback that receives the file once the stream has been assembled. */
    public void onStreamReady(UUID streamId, Consumer<File> callback) {
        PendingStream ps = pending.get(streamId);
        if (ps == null) {
            // The placeholder holds the callback until onChunk learns the real chunk count.
            ps = new PendingStream("", 0); // placeholder
            pending.put(streamId, ps);
        }
        // A subscriber that arrives in the 10-second window after assembly gets the file at once.
        if (ps.wasAssembled() && ps.assembledFile != null) {
            try { callback.accept(ps.assembledFile); } catch (Exception e) { e.printStackTrace(); }
            return;
        }
        ps.callbacks.add(callback);
        // Covers a stream that finished before any callback was registered.
        if (ps.isComplete()) fireCallback(streamId, ps);
    }

    /** Called by {@link AudioStreamPacket#handle} on the client thread. */
    public void onChunk(AudioStreamPacket pkt) {
        PendingStream ps = pending.get(pkt.streamId);
        // A zero-length entry is a placeholder, so it is replaced, keeping the callbacks already
        // attached.
        if (ps == null || ps.chunks.length == 0) {
            PendingStream newPs = new PendingStream(pkt.filename, pkt.totalChunks);
            if (ps != null) newPs.callbacks.addAll(ps.callbacks);
            pending.put(pkt.streamId, newPs);
            ps = newPs;
        }
        // Duplicate chunks and indexes past the end are ignored, so received counts each slot only
        // once.
        if (pkt.chunkIndex < ps.chunks.length && ps.chunks[pkt.chunkIndex] == null) {
            ps.chunks[pkt.chunkIndex] = pkt.data;
            ps.received++;
            // Logs only the first chunk, the last one and every 16th received.
            if (ConfigManager.canShowDebugInfo() && (pkt.chunkIndex == 0 || ps.received == ps.chunks.length || ps.received % 16 == 0)) {
                SEFMain.LOGGER.debug("[AudioStream][Client] Chunk received: streamId={}, file='{}', chunk={}/{}, received={}/{}",
                    pkt.streamId,
                    ps.filename,
                    pkt.chunkIndex + 1,
                    ps.chunks.length,
                    ps.received,
                    ps.chunks.length
                );
            }
        }
        // A complete stream with no callbacks waits until onStreamReady asks for it.
        if (ps.isComplete() && !ps.callbacks.isEmpty()) fireCallback(pkt.streamId, ps);
    }

    private void fireCallback(UUID streamId, PendingStream ps) {
        try {
            long startNs = System.nanoTime();
            File tmp = ps.assemble();
            long assembleMs = (System.nanoTime() - startNs) / 1_000_000L;
            long totalMs = System.currentTimeMillis() - ps.createdAtMs;

            if (ConfigManager.canShowDebugInfo()) {
                SEFMain.LOGGER.debug("[AudioStream][Client] Stream assembled: streamId={}, file='{}', tmp='{}', chunks={}, assembleMs={}, totalMs={}",
                    streamId, ps.filename, tmp.getName(), ps.chunks.length, assembleMs, totalMs);
            }
            for (Consumer<File> cb : ps.callbacks) cb.accept(tmp);
            // Clearing prevents the callbacks from running a second time.
            ps.callbacks.clear();
            // Remove after 10s so late subscribers can still grab the file briefly
            Thread t = new Thread(() -> {
                // An interrupt only ends the wait early; the entry is still removed.
                try { Thread.sleep(10_000); } catch (InterruptedException ignored) {}
                pending.remove(streamId);
            }, "StreamCleanup-" + streamId);
            // A daemon thread does not keep the JVM running during the wait.
            t.setDaemon(true);
            t.start();
        } catch (IOException e) {
            SEFMain.LOGGER.error("[AudioStream][Client] Could not write stream {} to a temp file", streamId, e);
            // On a write failure the entry is dropped and the waiting callbacks are never called.
            pending.remove(streamId);
        }
    }

    /** Drops all pending streams. */
    public void clear() { pending.clear(); }
}
