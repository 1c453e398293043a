/*
 * Keeps a client-side registry of audio tracks keyed by UUID and drives it from the client tick.
 * Each END-phase tick disposes stopped tracks, drops tracks whose speaker block has turned to air,
 * and re-pans the rest against the player. Opening or closing the pause screen pauses or resumes
 * tracks while remembering which ones the user had already paused. With the sound-physics option
 * on, occlusion and speaker directivity are refreshed every OCCLUSION_INTERVAL ticks and reverb
 * sends every REVERB_INTERVAL ticks. Those passes share the per-track smoothing maps and room
 * caches, which are seeded at registration and cleared on unregistration. Sub directivity comes
 * from scanning neighbouring sub blocks for cardioid or end-fire layouts.
 */
package dorberen.dev.sef.audio.handler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import dorberen.dev.sef.audio.AudioReference;
import dorberen.dev.sef.audio.IAudioObj;
import dorberen.dev.sef.audio.network.AudioStreamReceiver;
import dorberen.dev.sef.audio.network.SpeakerControlPacket;
import dorberen.dev.sef.audio.phys.AudioConfig;
import dorberen.dev.sef.audio.phys.CaveReverbDetector;
import dorberen.dev.sef.audio.phys.PhysicsManager;
import dorberen.dev.sef.blocks.MultiModelSpeakerBlock;
import dorberen.dev.sef.blocks.SpeakerBlock;
import dorberen.dev.sef.blocks.SpeakerLineArrayBlock;
import dorberen.dev.sef.blocks.entities.speakers.SpeakerBE;
import dorberen.dev.sef.blocks.types.SpeakerType;
import dorberen.dev.sef.config.ConfigManager;

/**
 * Client tick handler for audio lifecycle management.
 *
 * Occlusion and speaker directionality are sampled at fixed intervals and
 * smoothed at each update to prevent audible block-boundary steps.
 */
@Mod.EventBusSubscriber(Dist.CLIENT)
public class AudioTickHandler {

    // Map to track active audio by ID
    private static final Map<UUID, TrackedAudio> ACTIVE_TRACKS = new ConcurrentHashMap<>();

    // Track pause state to detect GUI transitions
    private static boolean wasGamePaused = false;

    // Reusable list for collecting tracks to remove
    private static final List<UUID> TRACKS_TO_REMOVE = new ArrayList<>();

    // --- Acoustic physics tick counters ---
    private static int occlusionTick = 0;
    /**
     * Both counters advance on every unpaused in-world tick, even while sound physics is off, so a
     * pass fires on the tick the counter reaches its interval.
     */
    private static int reverbTick = 0;
    private static final int OCCLUSION_INTERVAL = AudioConfig.OCCLUSION_INTERVAL_TICKS;  // every 4 ticks (~200ms)
    private static final int REVERB_INTERVAL = AudioConfig.REVERB_INTERVAL_TICKS;     // every 40 ticks (~2s)

    // Cached listener room data to avoid recomputing geometry
    private static BlockPos cachedListenerPos = null;
    /**
     * Rebuilt only when the player's block position differs from cachedListenerPos. Both fields
     * are nulled together by the reset methods, which forces the next reverb pass to reanalyse the
     * room.
     */
    private static CaveReverbDetector.RoomData cachedListenerRoom = null;

    // Smoothed occlusion values and directional gain per track to avoid abrupt volume changes.
    private static final Map<UUID, Float> smoothOcclusion = new ConcurrentHashMap<>();
    /**
     * Seeded with 1 (no directional attenuation) at registration. updateOcclusion writes the
     * smoothed values, and getDirectionalDebugEntries reads them.
     */
    private static final Map<UUID, Float> smoothDirectionalGain = new ConcurrentHashMap<>();
    /**
     * This factor is the fraction of the gap to the new target that is closed on each occlusion
     * pass. Unlike the directivity lerp, it is used here without clamping.
     */
    private static final float OCCLUSION_LERP = AudioConfig.OCCLUSION_LERP;

    /**
     * Holds the room analysis for each track, computed lazily by updateReverb. Because
     * cachedBlockPos is final, an entry stays valid until registerTrackWithID, unregisterTrack or
     * resetAcousticCaches removes it.
     */
    private static final Map<UUID, CaveReverbDetector.RoomData> cachedSpeakerRooms = new ConcurrentHashMap<>();

    /**
     * Wrapper class to store an audio track along with its current position and state.
     */
    public static class TrackedAudio {
        /**
         * This track object is owned by the registry once registered, which then stops and
         * disposes it on replacement, on stop and on leaving the world.
         */
        public final IAudioObj track;
        public Vec3 position; // Position can be updated when the entity moves
        /** Cached block position to avoid re-deriving from the Vec3 every tick. */
        public final BlockPos cachedBlockPos;

        // State caching for GUI pause/resume transitions
        public boolean pausedByUser = false;  // True if the track was already paused when the game paused
        public boolean pausedByGame = false;  // True if we paused it because game was paused (GUI opened)

        public TrackedAudio(IAudioObj t, Vec3 pos) {
            this.track = t;
            this.position = pos;
            // The block position is derived once from the registration position. Chunk checks, air
            // checks, occlusion, room analysis and stopTracksAt all keep using this block, even
            // after position changes.
            this.cachedBlockPos = BlockPos.m_274446_(pos);
        }

        /**
         * Only the panning position moves here; cachedBlockPos is not recomputed.
         */
        public void updatePosition(Vec3 newPos) {
            this.position = newPos;
        }
    }

    // ── Directionality debug info types ─────────────────────────────────────────

    /** Lightweight snapshot of a single track's directional gain — for the debug HUD. */
    public static class DirectionalDebugEntry {
        public final UUID id;
        public final BlockPos pos;
        public final float directionalGain;

        public DirectionalDebugEntry(UUID id, BlockPos pos, float directionalGain) {
            this.id = id;
            this.pos = pos;
            this.directionalGain = directionalGain;
        }
    }

    /**
     * NONE means gain 1. SELF is a single sub whose state sets SELF_CARDIOID, and it shares the
     * cardioid formula. CARDIOID is a contiguous line of two or more subs with opposing facings.
     * END_FIRE is a line of gapped subs that all face the same way.
     */
    public enum SubArrayType {
        NONE,
        SELF,
        CARDIOID,
        END_FIRE
    }

    public static class SubArrayInfo {
        public final SubArrayType type;
        public final Direction direction;
        /**
         * For END_FIRE this is the exponent applied to the cardioid factor, so larger arrays
         * narrow the rear pickup.
         */
        public final int size; // Number of elements in the array

        public SubArrayInfo(SubArrayType type, Direction direction, int size) {
            this.type = type;
            this.direction = direction;
            this.size = size;
        }

        /**
         * The direction here is null, so callers must test the type for NONE before reading the
         * direction.
         */
        public static final SubArrayInfo NONE_INFO = new SubArrayInfo(SubArrayType.NONE, null, 0);
    }

    /**
     * Registers an audio track with a specific ID.
     */
    public static void registerTrackWithID(UUID id, IAudioObj track, Vec3 pos) {
        // Stop and dispose any existing track with this ID
        TrackedAudio existing = ACTIVE_TRACKS.get(id);
        // Replacing an ID stops and disposes the old track first, so two sources never sit under
        // one key.
        if (existing != null) {
            existing.track.stop();
            existing.track.dispose();
        }
        // Store the new track with its entity position
        ACTIVE_TRACKS.put(id, new TrackedAudio(track, pos));
        // Smoothing restarts from no occlusion and full directional gain. The speaker room is
        // dropped so the next reverb pass reanalyses the new track's block.
        smoothOcclusion.put(id, 0f);
        smoothDirectionalGain.put(id, 1f);
        cachedSpeakerRooms.remove(id);

        // Initialize this source in the physics pipeline
        int src = track.getAlSourceId();
        // A negative source ID means the track has no source, so physics setup is skipped; later
        // passes skip it as well.
        if (src >= 0) {
            PhysicsManager physics = PhysicsManager.get();
            // Initialization is lazy. The second check guards against initialize leaving the
            // manager uninitialized.
            if (!physics.isInitialized()) physics.initialize();
            if (physics.isInitialized()) {
                // Register base gain.
                float effectiveGain = physics.getBaseGain(src, 1.0f);
                physics.registerBaseGain(src, effectiveGain);
                // Set initial crossover routing based on speaker band
                physics.applyCrossover(src, track.getSpeakerType());
                // Set initial distance-based direct gain.
                physics.applyDistanceGain(src, 1.0f);
            }
        }
    }

    /**
     * Unregisters a specific audio track by ID.
     */
    public static void unregisterTrack(UUID id) {
        // Removes every per-ID entry even if the track is unknown. The track is stopped only when
        // it is not already stopped.
        TrackedAudio removed = ACTIVE_TRACKS.remove(id);
        // Clean up physics state
        smoothOcclusion.remove(id);
        smoothDirectionalGain.remove(id);
        cachedSpeakerRooms.remove(id);
        if (removed != null && !removed.track.isStopped()) {
            removed.track.stop();
        }
    }

    /**
     * Updates the speaker forward direction and pitch for a specific tracked audio entry.
     */
    public static void updateTrackDirection(UUID id, float yaw, float pitch) {
        // ConcurrentHashMap.get throws on a null key, so null IDs are rejected first.
        if (id == null) return;
        TrackedAudio t = ACTIVE_TRACKS.get(id);
        if (t != null) {
            t.track.setSpeakerDirection(yaw, pitch);
        }
    }

    /**
     * Stops all tracked audio associated with a specific block position.
     */
    public static void stopTracksAt(BlockPos targetPos) {
        // Use reusable list to avoid allocation
        TRACKS_TO_REMOVE.clear();

        // TRACKS_TO_REMOVE is a shared static buffer, also cleared and refilled by
        // cleanupStoppedTracks and updateTracks, so these methods must not interleave. Matching
        // uses the registration block, not the current position.
        for (Map.Entry<UUID, TrackedAudio> e : ACTIVE_TRACKS.entrySet()) {
            if (e.getValue().cachedBlockPos.equals(targetPos)) {
                e.getValue().track.stop();
                e.getValue().track.dispose();
                TRACKS_TO_REMOVE.add(e.getKey());
            }
        }

        for (UUID id : TRACKS_TO_REMOVE) {
            ACTIVE_TRACKS.remove(id);
        }
    }

    public static boolean isTrackActive(UUID id) {
        TrackedAudio t = ACTIVE_TRACKS.get(id);
        // A paused track still counts as active; only an unknown or stopped one does not.
        return t != null && !t.track.isStopped();
    }

    /**
     * Returns a debug snapshot of all active tracks' directional gains.
     */
    public static List<DirectionalDebugEntry> getDirectionalDebugEntries() {
        List<DirectionalDebugEntry> list = new ArrayList<>();
        for (Map.Entry<UUID, TrackedAudio> e : ACTIVE_TRACKS.entrySet()) {
            // Tracks without a smoothing entry are reported at the neutral gain of 1.
            float gain = smoothDirectionalGain.getOrDefault(e.getKey(), 1.0f);
            list.add(new DirectionalDebugEntry(e.getKey(), e.getValue().cachedBlockPos, gain));
        }
        return list;
    }

    /**
     * Cleans up all resources for stopped tracks.
     */
    public static void cleanupStoppedTracks() {
        TRACKS_TO_REMOVE.clear();
        for (Map.Entry<UUID, TrackedAudio> e : ACTIVE_TRACKS.entrySet()) {
            if (e.getValue().track.isStopped()) {
                e.getValue().track.dispose();
                TRACKS_TO_REMOVE.add(e.getKey());
            }
        }
        for (UUID id : TRACKS_TO_REMOVE) {
            ACTIVE_TRACKS.remove(id);
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Work runs only in the END phase, so each client tick is handled once.
        if (event.phase != TickEvent.Phase.END) return;

        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        // With no player or level, for example after leaving a world, every track is stopped and
        // disposed and stream receivers are cleared. This repeats each tick but does nothing once
        // the map is empty.
        if (player == null || mc.f_91073_ == null) {
            cleanupAll();
            return;
        }

        // Detect pause state (GUI open) and handle transitions
        boolean paused = mc.m_91104_();
        // The handler acts only on a change of state, so pause and resume are each called once per
        // transition.
        if (paused != wasGamePaused) {
            handlePauseChange(paused);
            wasGamePaused = paused;
        }

        // When paused, skip all updates — paused tracks don't need spatial updates
        if (paused) return;

        // Update tracks
        updateTracks(mc, player);
    }

    private static void cleanupAll() {
        for (TrackedAudio t : ACTIVE_TRACKS.values()) {
            t.track.stop();
            t.track.dispose();
        }
        ACTIVE_TRACKS.clear();
        AudioStreamReceiver.get().clear();
    }

    /**
     * Example: track A is playing and track B is user-paused. On entering, A is paused and marked
     * pausedByGame, while B gets pausedByUser=true and is left alone. On leaving, only A resumes
     * and both pausedByGame flags reset. pausedByUser is simply overwritten on the next entry.
     */
    private static void handlePauseChange(boolean entering) {
        if (entering) {
            for (TrackedAudio t : ACTIVE_TRACKS.values()) {
                t.pausedByUser = t.track.isPaused();
                if (!t.pausedByUser) {
                    t.track.pause();
                    t.pausedByGame = true;
                }
            }
        } else {
            for (TrackedAudio t : ACTIVE_TRACKS.values()) {
                if (t.pausedByGame && !t.pausedByUser) {
                    t.track.resume();
                }
                t.pausedByGame = false;
            }
        }
    }

    /**
     * Runs one pass over all tracks for cleanup, chunk and air checks and panning, and then the
     * interval-gated physics passes. Panning uses the player's position, cast to float.
     */
    private static void updateTracks(Minecraft mc, LocalPlayer player) {
        Vec3 playerPos = player.m_20182_();
        float px = (float) playerPos.f_82479_;
        float py = (float) playerPos.f_82480_;
        float pz = (float) playerPos.f_82481_;

        TRACKS_TO_REMOVE.clear();

        for (Map.Entry<UUID, TrackedAudio> entry : ACTIVE_TRACKS.entrySet()) {
            TrackedAudio t = entry.getValue();
            IAudioObj track = t.track;

            // Stopped tracks are disposed and queued for removal; the map is edited only after the
            // loop.
            if (track.isStopped()) {
                track.dispose();
                TRACKS_TO_REMOVE.add(entry.getKey());
                continue;
            }

            // Skip block checks while the speaker's chunk is not loaded
            if (!mc.f_91073_.m_46749_(t.cachedBlockPos)) {
                // In an unloaded chunk the block is not read, so the track is kept and still
                // panned; the air check waits until the chunk loads.
                if (track.isPlaying()) {
                    track.updatePositionWithPan(
                        (float) t.position.f_82479_,
                        (float) t.position.f_82480_,
                        (float) t.position.f_82481_,
                        px, py, pz
                    );
                }
                // With physics off, the plain distance gain is reapplied each tick. With physics
                // on, updateOcclusion applies distance gain scaled by directivity instead.
                if (!Boolean.TRUE.equals(ConfigManager.SOUND_PHYSICS.get())) {
                    int src = track.getAlSourceId();
                    if (src >= 0) PhysicsManager.get().applyDistanceGain(src, track.getDistanceGain());
                }
                continue;
            }

            // Check if speaker block was removed
            if (mc.f_91073_.m_8055_(t.cachedBlockPos).m_60795_()) {
                // Dispose any mirror source tied to this track.
                if (track instanceof AudioReference mir) {
                    mir.destroySource();
                } else {
                    track.disableMirrorSource(track.getAlSourceId());
                }
                TRACKS_TO_REMOVE.add(entry.getKey());
                continue;
            }

            // Update position with panning
            if (track.isPlaying()) {
                track.updatePositionWithPan(
                    (float) t.position.f_82479_,
                    (float) t.position.f_82480_,
                    (float) t.position.f_82481_,
                    px, py, pz
                );
            }
            if (!Boolean.TRUE.equals(ConfigManager.SOUND_PHYSICS.get())) {
                int src = track.getAlSourceId();
                if (src >= 0) PhysicsManager.get().applyDistanceGain(src, track.getDistanceGain());
            }
        }

        // Clean up removed tracks
        for (UUID id : TRACKS_TO_REMOVE) {
            ACTIVE_TRACKS.remove(id);
        }

        // ── Acoustic physics updates ────────────────────────────────────────
        if (++occlusionTick >= OCCLUSION_INTERVAL) {
            occlusionTick = 0;
            if (Boolean.TRUE.equals(ConfigManager.SOUND_PHYSICS.get())) {
                updateOcclusion(mc, player);
            }
        }
        if (++reverbTick >= REVERB_INTERVAL) {
            reverbTick = 0;
            if (Boolean.TRUE.equals(ConfigManager.SOUND_PHYSICS.get())) {
                updateReverb(mc, player);
            } else {
                resetAcoustics();
            }
        }
    }

    /**
     * Resets filter and reverb routing to neutral for all sources.
     */
    public static void resetAcoustics() {
        // Does nothing before physics is initialized. Otherwise each source with an ID loses its
        // reverb send and gets its band's crossover reapplied. Speaker rooms and tick counters are
        // left as they are.
        PhysicsManager physics = PhysicsManager.get();
        if (!physics.isInitialized()) return;

        for (TrackedAudio t : ACTIVE_TRACKS.values()) {
            int src = t.track.getAlSourceId();
            if (src < 0) continue;

            physics.removeReverbSend(src);
            physics.applyCrossover(src, t.track.getSpeakerType());
        }

        // Clear caches so next enable starts fresh
        cachedListenerPos = null;
        cachedListenerRoom = null;
        smoothOcclusion.replaceAll((id, v) -> 0f);
        smoothDirectionalGain.replaceAll((id, v) -> 1f);
    }

    /**
     * Clears every acoustic cache, including speaker rooms. Setting the counters to their
     * intervals makes the next pre-increment exceed them, so both physics passes run on the next
     * unpaused tick.
     */
    public static void resetAcousticCaches() {
        cachedListenerPos = null;
        cachedListenerRoom = null;
        cachedSpeakerRooms.clear();
        smoothOcclusion.replaceAll((id, v) -> 0f);
        smoothDirectionalGain.replaceAll((id, v) -> 1f);
        occlusionTick = OCCLUSION_INTERVAL;
        reverbTick = REVERB_INTERVAL;
    }

    /**
     * Computes per-source occlusion between each speaker and the listener.
     * Also applies speaker directionality (mid directivity and sub cardioid arrays).
     */
    private static void updateOcclusion(Minecraft mc, LocalPlayer player) {
        PhysicsManager physics = PhysicsManager.get();
        if (!physics.isInitialized()) {
            physics.initialize();
        }

        Vec3 listenerVec = player.m_146892_();
        // The caller invokes this only with the option on, but the flag is re-read, and the else
        // branch restores plain distance gain with a neutral directivity.
        boolean soundPhysics = Boolean.TRUE.equals(ConfigManager.SOUND_PHYSICS.get());

        for (Map.Entry<UUID, TrackedAudio> entry : ACTIVE_TRACKS.entrySet()) {
            UUID id = entry.getKey();
            TrackedAudio t = entry.getValue();
            int src = t.track.getAlSourceId();
            if (src < 0) continue;

            SpeakerType type = t.track.getSpeakerType();
            float distanceGain = t.track.getDistanceGain();

            float targetDirectional = 1f;
            if (soundPhysics) {
                // ── Speaker rotation from blockstate ──
                if (mc.f_91073_ != null && type != SpeakerType.SUB) {
                    BlockEntity be = mc.f_91073_.m_7702_(t.cachedBlockPos);
                    if (be instanceof SpeakerBE speaker) {

                        BlockState state = mc.f_91073_.m_8055_(t.cachedBlockPos);
                        float yaw = SpeakerControlPacket.computeSpeakerDirectionYaw(state, speaker.getYaw());
                        t.track.setSpeakerDirection(yaw, speaker.getPitch());
                    }
                }

                // MID uses the track's own directional model, SUB uses the array analysis, and any
                // other band keeps a target of 1.
                if (type == SpeakerType.MID) {
                    targetDirectional = t.track.computeDirectionalGain(
                        t.position.f_82479_, t.position.f_82480_, t.position.f_82481_,
                        listenerVec.f_82479_, listenerVec.f_82480_, listenerVec.f_82481_
                    );
                } else if (type == SpeakerType.SUB && mc.f_91073_ != null) {
                    targetDirectional = computeSubCardioidGain(
                        mc.f_91073_, t.cachedBlockPos, t.position, listenerVec
                    );
                }

                float currentDirectional = smoothDirectionalGain.getOrDefault(id, 1f);
                // The clamp keeps smoothing from overshooting. Example: with a current value of 1,
                // a target of 0.4 and a lerp of 0.25, the new value is 1 + (0.4 - 1) * 0.25 =
                // 0.85.
                float directionalLerp = Math.max(0f, Math.min(1f, AudioConfig.DIRECTIVITY_GAIN_LERP));
                float smoothedDirectional = currentDirectional + (targetDirectional - currentDirectional) * directionalLerp;
                smoothDirectionalGain.put(id, smoothedDirectional);

                // Directivity multiplies the distance gain, and this value replaces the plain
                // distance gain set per tick.
                physics.applyDistanceGain(src, distanceGain * smoothedDirectional);

                // ── Occlusion ─────────────────────────────────────────────────────
                float targetOcc = CaveReverbDetector.computeOcclusion(mc.f_91073_, t.cachedBlockPos, listenerVec);
                float currentOcc = smoothOcclusion.getOrDefault(id, 0f);
                float smoothed = currentOcc + (targetOcc - currentOcc) * OCCLUSION_LERP;
                smoothOcclusion.put(id, smoothed);
                physics.applyDirectFilter(src, smoothed, type);
            } else {
                smoothDirectionalGain.put(id, 1f);
                physics.applyDistanceGain(src, distanceGain);
            }
        }
    }

    /**
     * Only the horizontal plane counts, so heights are ignored. The dot product of the unit
     * listener direction with the array facing maps front to 1, side to 0 and rear to -1. Example
     * with minGain 0.2: a cardioid gives 1, 0.6 and 0.2 for front, side and rear. An end-fire
     * array of size 3 at the side gives 0.5^3 = 0.125, which becomes 0.2 + 0.125 * 0.8 = 0.3.
     */
    private static float computeSubCardioidGain(net.minecraft.world.level.Level level,
                                                BlockPos pos,
                                                Vec3 speakerPos,
                                                Vec3 listenerPos) {
        SubArrayInfo arrayInfo = getSubArrayInfo(level, pos);
        if (arrayInfo.type == SubArrayType.NONE) {
            return 1f;
        }

        double dx = listenerPos.f_82479_ - speakerPos.f_82479_;
        double dz = listenerPos.f_82481_ - speakerPos.f_82481_;
        double listenerLen = Math.sqrt(dx * dx + dz * dz);
        // A listener almost straight above or below has no usable direction; returning 1 also
        // avoids dividing by zero.
        if (listenerLen < 0.001) return 1f;

        double fwdX = arrayInfo.direction.m_122429_();
        double fwdZ = arrayInfo.direction.m_122431_();
        float dot = (float) ((dx / listenerLen) * fwdX + (dz / listenerLen) * fwdZ);
        // The clamp keeps floating rounding from pushing the dot product outside [-1, 1].
        dot = Math.max(-1f, Math.min(1f, dot));

        if (arrayInfo.type == SubArrayType.END_FIRE) {
            float minGain = Math.max(0f, Math.min(1f, AudioConfig.DIR_ENDFIRE_SUB_MIN_GAIN));
            float cardioidFactor = (dot + 1f) * 0.5f;
            float endFireFactor = (float) Math.pow(cardioidFactor, arrayInfo.size);
            return minGain + endFireFactor * (1f - minGain);
        }

        // SELF and CARDIOID both end up in this first-order cardioid formula.
        float minGain = Math.max(0f, Math.min(1f, AudioConfig.DIR_CARDIOID_SUB_MIN_GAIN));
        return minGain + ((dot + 1f) * 0.5f) * (1f - minGain);
    }

    /**
     * Checks run in a fixed order, and the first non-NONE result wins: self-cardioid, vertical
     * column, X line, Z line, then end-fire. A sub in an opposing vertical stack is therefore
     * never treated as part of a horizontal array.
     */
    private static SubArrayInfo getSubArrayInfo(net.minecraft.world.level.Level level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        if (!isSubBlock(state)) {
            return SubArrayInfo.NONE_INFO;
        }

        Direction facing = getHorizontalFacing(state);
        if (facing == null) {
            return SubArrayInfo.NONE_INFO;
        }

        if (isSelfCardioidSub(state)) {
            return new SubArrayInfo(SubArrayType.SELF, facing, 1);
        }

        // Try vertical cardioid first (stacked column)
        SubArrayInfo verticalCardioid = getVerticalCardioidArrayInfo(level, pos);
        if (verticalCardioid.type != SubArrayType.NONE) {
            return verticalCardioid;
        }

        // Try horizontal cardioid (X-axis)
        SubArrayInfo horizontalCardioidX = getHorizontalCardioidArrayInfo(level, pos, Direction.WEST, Direction.EAST);
        if (horizontalCardioidX.type != SubArrayType.NONE) {
            return horizontalCardioidX;
        }

        // Try horizontal cardioid (Z-axis)
        SubArrayInfo horizontalCardioidZ = getHorizontalCardioidArrayInfo(level, pos, Direction.NORTH, Direction.SOUTH);
        if (horizontalCardioidZ.type != SubArrayType.NONE) {
            return horizontalCardioidZ;
        }

        // Then try end-fire (FACING-axis)
        SubArrayInfo endFire = getEndFireArrayInfo(level, pos);
        if (endFire.type != SubArrayType.NONE) {
            return endFire;
        }

        return SubArrayInfo.NONE_INFO;
    }

    private static SubArrayInfo getVerticalCardioidArrayInfo(net.minecraft.world.level.Level level, BlockPos pos) {
        // Rewind to the lowest blockpos in the column
        BlockPos bottom = pos;
        // Walks down to the lowest contiguous sub, so every member of a column scans the same
        // cells from the same start.
        while (isArrayCardioidSub(level.m_8055_(bottom.m_7495_()))) {
            bottom = bottom.m_7495_();
        }
        return getCardioidArrayInfoInLine(level, bottom, Direction.UP);
    }

    private static SubArrayInfo getHorizontalCardioidArrayInfo(net.minecraft.world.level.Level level, BlockPos pos, Direction backward, Direction forward) {
        // Rewind to the furthest blockpos in the backward direction
        BlockPos start = pos;
        // Walks back along the axis so the forward scan covers the whole contiguous line,
        // whichever member started.
        while (isArrayCardioidSub(level.m_8055_(start.m_121945_(backward)))) {
            start = start.m_121945_(backward);
        }
        return getCardioidArrayInfoInLine(level, start, forward);
    }

    /**
     * Counts the facings of contiguous subs from start along step. Example for a column: NORTH,
     * NORTH, SOUTH gives north=2 and south=1, so the result is CARDIOID facing NORTH with size 3.
     * A line where nothing opposes the first facing returns NONE and can still qualify as
     * end-fire. Perpendicular facings add to the total only.
     */
    private static SubArrayInfo getCardioidArrayInfoInLine(net.minecraft.world.level.Level level, BlockPos start, Direction step) {
        int north = 0;
        int south = 0;
        int west = 0;
        int east = 0;
        int total = 0;
        Direction firstFacing = null;

        BlockPos cursor = start;
        while (isArrayCardioidSub(level.m_8055_(cursor))) {
            Direction facing = getHorizontalFacing(level.m_8055_(cursor));
            if (facing == null) return SubArrayInfo.NONE_INFO;

            if (cursor.equals(start)) {
                firstFacing = facing;
            }

            switch (facing) {
                case NORTH -> north++;
                case SOUTH -> south++;
                case WEST -> west++;
                case EAST -> east++;
                default -> {
                    return SubArrayInfo.NONE_INFO;
                }
            }
            total++;
            // Going up, and for horizontal steps then down and sideways, always moves exactly one
            // block along step.
            cursor = cursor.m_7494_(); // Move to next block in chain
            if (step != Direction.UP) {
                cursor = cursor.m_7495_().m_121945_(step);
            }
        }

        // A lone sub is not an array.
        if (total < 2 || firstFacing == null) {
            return SubArrayInfo.NONE_INFO;
        }

        // The facing with more elements wins, and a tie goes to the starting element's facing.
        int firstCount = countFacing(firstFacing, north, south, west, east);
        int oppositeCount = countFacing(firstFacing.m_122424_(), north, south, west, east);
        if (oppositeCount == 0) {
            return SubArrayInfo.NONE_INFO;
        }

        Direction dir = firstCount >= oppositeCount ? firstFacing : firstFacing.m_122424_();
        return new SubArrayInfo(SubArrayType.CARDIOID, dir, total);
    }

    /**
     * Elements sit two blocks apart along the facing axis with empty gaps between them. Example:
     * subs at z=0, 2 and 4, all facing SOUTH, with no subs at z=1 or 3, give END_FIRE SOUTH with
     * size 3. A direct neighbour on that axis means a contiguous line, so it is rejected.
     */
    private static SubArrayInfo getEndFireArrayInfo(net.minecraft.world.level.Level level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        if (!isSubBlock(state)) {
            return SubArrayInfo.NONE_INFO;
        }

        Direction facing = getHorizontalFacing(state);
        if (facing == null) {
            return SubArrayInfo.NONE_INFO;
        }

        if (isSubBlock(level.m_8055_(pos.m_121945_(facing)))
            || isSubBlock(level.m_8055_(pos.m_121945_(facing.m_122424_())))) {
            return SubArrayInfo.NONE_INFO;
        }

        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        int countSame = 0;
        int totalInLine = 0;

        // Check positive direction (facing)
        cursor.m_122190_(pos);
        while (isSubBlock(level.m_8055_(cursor))) {
            // The gap block between elements must stay free of subs
            if (totalInLine > 0 && isSubBlock(level.m_8055_(cursor.m_121945_(facing.m_122424_())))) {
                return SubArrayInfo.NONE_INFO;
            }

            BlockState cs = level.m_8055_(cursor);
            Direction cf = getHorizontalFacing(cs);
            if (cf == facing) {
                countSame++;
            }
            totalInLine++;
            // Moves two blocks in place on the mutable cursor, skipping the gap cell.
            cursor.m_122173_(facing).m_122173_(facing);
        }

        // Check negative direction (opposite of facing)
        cursor.m_122190_(pos).m_122173_(facing.m_122424_()).m_122173_(facing.m_122424_());
        while (isSubBlock(level.m_8055_(cursor))) {
            // The gap block between elements must stay free of subs
            if (isSubBlock(level.m_8055_(cursor.m_121945_(facing)))) {
                return SubArrayInfo.NONE_INFO;
            }

            BlockState cs = level.m_8055_(cursor);
            Direction cf = getHorizontalFacing(cs);
            if (cf == facing) {
                countSame++;
            }
            totalInLine++;
            cursor.m_122173_(facing.m_122424_()).m_122173_(facing.m_122424_());
        }

        // Any element facing a different way rejects the whole array.
        if (totalInLine < 2 || countSame != totalInLine) {
            return SubArrayInfo.NONE_INFO;
        }

        return new SubArrayInfo(SubArrayType.END_FIRE, facing, totalInLine);
    }

    /**
     * Counts as a sub only when some speaker block reports the SUB type and the state has a
     * horizontal facing, so every caller can rely on facing being non-null.
     */
    private static boolean isSubBlock(BlockState state) {
        return getSpeakerType(state) == SpeakerType.SUB && getHorizontalFacing(state) != null;
    }

    /**
     * The property is read only after confirming the state has it, since blocks without
     * SELF_CARDIOID also reach here.
     */
    private static boolean isSelfCardioidSub(BlockState state) {
        return isSubBlock(state)
            && state.m_61138_(SpeakerBlock.SELF_CARDIOID)
            && state.m_61143_(SpeakerBlock.SELF_CARDIOID);
    }

    private static boolean isArrayCardioidSub(BlockState state) {
        // Any SUB block in a stack/line is considered part of the array.
        return isSubBlock(state);
    }

    private static int countFacing(Direction facing, int north, int south, int west, int east) {
        return switch (facing) {
            case NORTH -> north;
            case SOUTH -> south;
            case WEST -> west;
            case EAST -> east;
            default -> 0;
        };
    }

    /**
     * Returns null for states without the horizontal facing property; callers treat that as "not
     * an array member".
     */
    private static Direction getHorizontalFacing(BlockState state) {
        return state.m_61138_(BlockStateProperties.f_61374_)
            ? state.m_61143_(BlockStateProperties.f_61374_)
            : null;
    }

    /**
     * Checks the TYPE property of the three speaker block classes in order, and the first one
     * present wins. Non-speaker states give null, which isSubBlock treats as not a sub.
     */
    private static SpeakerType getSpeakerType(BlockState state) {
        if (state.m_61138_(SpeakerBlock.TYPE)) {
            return state.m_61143_(SpeakerBlock.TYPE);
        }
        if (state.m_61138_(SpeakerLineArrayBlock.TYPE)) {
            return state.m_61143_(SpeakerLineArrayBlock.TYPE);
        }
        if (state.m_61138_(MultiModelSpeakerBlock.TYPE)) {
            return state.m_61143_(MultiModelSpeakerBlock.TYPE);
        }
        return null;
    }

    /**
     * Updates reverb sends based on listener and speaker room analysis.
     */
    private static void updateReverb(Minecraft mc, LocalPlayer player) {
        PhysicsManager physics = PhysicsManager.get();
        if (!physics.isInitialized()) {
            physics.initialize();
        }

        BlockPos listenerPos = player.m_20183_();
        // The listener room is reanalysed only when the player enters a different block, which
        // spares the geometry scan on most passes.
        if (!listenerPos.equals(cachedListenerPos)) {
            cachedListenerPos = listenerPos;
            cachedListenerRoom = CaveReverbDetector.analyze(mc.f_91073_, listenerPos);
        }
        CaveReverbDetector.RoomData listenerRoom = cachedListenerRoom;

        // Room parameters are pushed to physics only when the listener is enclosed or in a cave
        // context, matching the per-source skip below.
        if (listenerRoom.enclosed || listenerRoom.hasCaveContext) {
            physics.updateFromRoom(listenerRoom);
        }

        for (Map.Entry<UUID, TrackedAudio> entry : ACTIVE_TRACKS.entrySet()) {
            UUID id = entry.getKey();
            TrackedAudio t = entry.getValue();
            int src = t.track.getAlSourceId();
            if (src < 0) continue;

            SpeakerType type = t.track.getSpeakerType();

            if (!listenerRoom.enclosed && !listenerRoom.hasCaveContext) {
                // Player is outside — disable reverb
                physics.removeReverbSend(src);
                continue;
            }
            //Strength of fx
            CaveReverbDetector.RoomData speakerRoom = cachedSpeakerRooms.computeIfAbsent(id,
                k -> CaveReverbDetector.analyze(mc.f_91073_, t.cachedBlockPos));
            float wetGain = speakerRoom.enclosed ? AudioConfig.REVERB_SEND_WET_ENCLOSED : AudioConfig.REVERB_SEND_WET_OPEN;
            // This is the value from the latest occlusion pass, or 0 when sound physics never ran
            // for this ID.
            float occ = smoothOcclusion.getOrDefault(id, 0f);

            // Sub is less affected by occlusion; mids/highs get stronger reverb attenuation.
            float occWetFactor = type == SpeakerType.SUB
                ? (1.0f - occ * AudioConfig.REVERB_OCCLUSION_WET_SUB)
                : (1.0f - occ * AudioConfig.REVERB_OCCLUSION_WET_FULL);

            // Example: with a wet gain of 0.5, an occlusion of 0.5 and a full-range factor of 0.8,
            // the send is 0.5 * (1 - 0.4) = 0.3.
            physics.applyReverbSend(src, wetGain * occWetFactor, type);
        }
    }
}
