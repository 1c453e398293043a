/*
 * Keeps one process-wide registry of tracks keyed by UUID and sets up the OpenAL listener the
 * first time a track is added. Adding a track stores it and hands it, with its position, to
 * AudioTickHandler. Stopping a track removes it from the registry, disposes it and then
 * unregisters it from the tick handler.
 */
package dorberen.dev.sef.audio;

import java.nio.FloatBuffer;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.phys.Vec3;

import org.lwjgl.BufferUtils;
import org.lwjgl.openal.AL10;

import dorberen.dev.sef.SEFMain;
import dorberen.dev.sef.audio.handler.AudioTickHandler;
import dorberen.dev.sef.audio.phys.PhysicsManager;

public class AudioManager {

    private static final AudioManager INSTANCE = new AudioManager();
    /**
     * A ConcurrentHashMap lets tracks be added, looked up and removed from different threads
     * without external locking.
     */
    private final Map<UUID, IAudioObj> tracks = new ConcurrentHashMap<>();
    /**
     * Set only after OpenAL reports no error, so a failed setup is tried again on the next track
     * added.
     */
    private static boolean listenerInitialized = false;

    private AudioManager() {}

    public static AudioManager get() {
        return INSTANCE;
    }

    //Initialize the audio listener (call this once when OpenAL context is ready)
    public static void initializeListener() {
        if (listenerInitialized) return;

        try {
            //Try to initialize the OpenAL listener
            AL10.alListener3f(AL10.AL_POSITION, 0, 0, 0);
            AL10.alListener3f(AL10.AL_VELOCITY, 0, 0, 0);
            // The orientation packs the facing vector (0, 0, -1) and then the up vector (0, 1, 0);
            // flip rewinds the buffer so OpenAL reads all six floats.
            FloatBuffer orientation = BufferUtils.createFloatBuffer(6);
            orientation.put(new float[]{0, 0, -1, 0, 1, 0});
            orientation.flip();
            AL10.alListenerfv(AL10.AL_ORIENTATION, orientation);

            //Check for OpenAL errors
            int error = AL10.alGetError();
            if (error != AL10.AL_NO_ERROR) {
                SEFMain.LOGGER.error("OpenAL listener initialization error: " + error);
            } else {
                SEFMain.LOGGER.info("Listener OpenAL Correctly initialized");
                listenerInitialized = true;
                // PhysicsManager is initialized here only after the listener setup succeeds.
                PhysicsManager.get().initialize();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void addTrackWithSpecificID(UUID id, IAudioObj track, Vec3 position) {
        if (!listenerInitialized) {
            initializeListener();
        }
        // put replaces any track already held under the same id.
        tracks.put(id, track);
        AudioTickHandler.registerTrackWithID(id, track, position);
    }

    public IAudioObj getTrack(UUID id) {
        return tracks.get(id);
    }

    public void stopTrack(UUID id) {
        // Removing first makes a second stop for the same id a no-op, so dispose and unregister
        // run at most once per registration.
        IAudioObj track = tracks.remove(id);
        if (track != null) {
            track.dispose();
            AudioTickHandler.unregisterTrack(id);
        }
    }

    public boolean exists(UUID id) {
        // A track still in the map but already stopped counts as not existing.
        return tracks.containsKey(id) && !tracks.get(id).isStopped();
    }

}
