/*
 * Drives client-side positional audio for registered speaker tracks each client tick. Tracks live
 * in a UUID-keyed registry alongside smoothed occlusion and directional-gain maps and cached room
 * analyses; registering a track seeds these values. Every unpaused tick updates panning and prunes
 * dead tracks. Every fourth tick recomputes occlusion and directional gain, and every fortieth
 * tick recomputes reverb sends, both only when the sound-physics config is on. Game pause is
 * edge-detected so that only tracks this handler paused are resumed.
 */
package dorberen.dev.sef.audio;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.openal.AL10;

import dorberen.dev.sef.audio.phys.CaveReverbDetector;
import dorberen.dev.sef.audio.phys.ReverbManager;
import dorberen.dev.sef.blocks.entities.speakers.SpeakerBE;
import dorberen.dev.sef.blocks.types.SpeakerType;
import dorberen.dev.sef.config.ConfigManager;

/**
 * Gestisce l'aggiornamento delle tracce audio in base alla posizione del player.
 * Controlla anche la pausa del gioco.
 */
@Mod.EventBusSubscriber(value = Dist.CLIENT)
public class AudioTickHandler {

    /**
     * Entries are never removed while this map is being iterated; removals are collected into
     * TRACKS_TO_REMOVE and applied after the loop.
     */
    private static final Map<UUID, TrackedAudio> ACTIVE_TRACKS = new ConcurrentHashMap<>();

    /**
     * Holds the pause state from the previous tick, so handlePauseChange runs once per transition
     * rather than on every paused tick.
     */
    private static boolean wasGamePaused = false;
    /**
     * Scratch list reused by stopTracksAt, cleanupStoppedTracks and updateTracks; each clears it
     * first, so its contents mean something only within a single call.
     */
    private static final List<UUID> TRACKS_TO_REMOVE = new ArrayList<>();

    /* ===================== OCCLUSION (4 ticks) ===================== */

    private static int occlusionTick = 0;

    /**
     * The counter is pre-incremented in updateTracks, so occlusion runs on every fourth unpaused
     * tick; paused ticks do not advance it.
     */
    private static final int OCCLUSION_INTERVAL = 4;

    /* ===================== REVERB / CAVE (2 sec) ===================== */

    private static int reverbTick = 0;
    private static final int REVERB_INTERVAL = 40; // 40 ticks = 2s @ 20tps

    // Cache listener room to avoid re-analyzing every reverb tick
    private static BlockPos cachedListenerPos = null;
    /**
     * Valid only together with cachedListenerPos; resetAcoustics nulls both, which forces a fresh
     * analysis the next time reverb runs.
     */
    private static CaveReverbDetector.RoomData cachedListenerRoom = null;

    // Smoothed occlusion keyed by speaker UUID
    private static final Map<UUID, Float> smoothOcclusion = new ConcurrentHashMap<>();

    // Smoothed directional gain keyed by speaker UUID
    private static final Map<UUID, Float> smoothDirectionalGain = new ConcurrentHashMap<>();
    /**
     * Exponential smoothing factor for both occlusion and directional gain: each update moves 35%
     * of the remaining distance. From 0 toward a target of 1, successive updates give 0.35, 0.5775
     * and about 0.725, so three updates take 12 ticks.
     */
    private static final float OCCLUSION_LERP = 0.35f;

    // Speaker room cache — avoids re-analyzing a speaker's room every reverb tick
    private static final Map<UUID, CaveReverbDetector.RoomData> cachedSpeakerRooms = new ConcurrentHashMap<>();

    /* ===================== REGISTRAZIONE TRACCE ===================== */

    /**
     * Traccia audio con riferimento a posizione mutabile.
     * Cached BlockPos avoids allocating 2 BlockPos per track per tick.
     */
    public static class TrackedAudio {
        public final IAudioObj track;
        public Vec3 position;
        /**
         * Computed once from the registration position; updatePosition does not change it, so
         * world lookups, stopTracksAt and room analysis all keep using the original block.
         */
        public final BlockPos cachedBlockPos;
        /**
         * Set on entering pause to record that the track was already paused, so unpausing the game
         * does not resume a track the user paused.
         */
        public boolean pausedByUser = false;
        /**
         * Marks tracks this handler paused; it is cleared on every track when the game unpauses.
         */
        public boolean pausedByGame = false;

        public TrackedAudio(IAudioObj t, Vec3 pos) {
            this.track = t;
            this.position = pos;
            this.cachedBlockPos = BlockPos.m_274446_(pos);
        }

        public void updatePosition(Vec3 newPos) {
            this.position = newPos;
        }
    }

    /**
     * Debug snapshot of directional gain per speaker.
     */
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
     * Registra una traccia con un ID esplicito.
     */
    public static void registerTrackWithID(UUID id, IAudioObj track, Vec3 pos) {
        // Re-registering an id stops and disposes the previous track before it is replaced.
        TrackedAudio existing = ACTIVE_TRACKS.get(id);
        if (existing != null) {
            existing.track.stop();
            existing.track.dispose();
        }
        ACTIVE_TRACKS.put(id, new TrackedAudio(track, pos));
        // Seeds unoccluded, full-gain smoothing values, so the first occlusion pass moves from 0
        // toward the measured value.
        smoothOcclusion.put(id, 0f);
        smoothDirectionalGain.put(id, 1.0f);
        // Drops any stale room analysis so that updateReverb analyzes the new position.
        cachedSpeakerRooms.remove(id);

        // Configure reverb correction + crossover for the new source
        int src = track.getAlSourceId();
        // A negative id means the track has no AL source, so the reverb setup is skipped.
        if (src >= 0) {
            ReverbManager reverb = ReverbManager.get();
            if (!reverb.isInitialized()) reverb.initialize();
            // Rechecked after initialize() so nothing is applied if initialization did not
            // succeed.
            if (reverb.isInitialized()) {
                // Reads the source's current gain as the base before any distance gain is applied;
                // the distance gain then starts at 1.0 until the tick updates adjust it.
                float currentGain = AL10.alGetSourcef(src, AL10.AL_GAIN);
                reverb.registerBaseGain(src, currentGain);
                reverb.applyCrossover(src, track.getSpeakerType());
                reverb.applyDistanceGain(src, 1.0f);
            }
        }
    }

    /**
     * Stops the track only if it is not already stopped; an unknown id just clears the side maps.
     */
    public static void unregisterTrack(UUID id) {
        TrackedAudio removed = ACTIVE_TRACKS.remove(id);
        smoothOcclusion.remove(id);
        smoothDirectionalGain.remove(id);
        cachedSpeakerRooms.remove(id);

        if (removed != null && !removed.track.isStopped()) {
            removed.track.stop();
        }
    }

    /**
     * Aggiorna yaw/pitch direzionale per una traccia già registrata.
     * Se id è null, l'aggiornamento viene ignorato.
     */
    public static void updateTrackDirection(UUID id, float yaw, float pitch) {
        if (id == null) return;
        TrackedAudio t = ACTIVE_TRACKS.get(id);
        if (t != null) {
            t.track.setSpeakerDirection(yaw, pitch);
        }
    }

    /**
     * Stops and removes every track whose cached BlockPos matches the target.
     */
    public static void stopTracksAt(BlockPos targetPos) {
        // Matches tracks whose registration block equals targetPos and removes them after
        // iteration.
        TRACKS_TO_REMOVE.clear();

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

    /**
     * Returns false both for unknown ids and for registered tracks that have stopped.
     */
    public static boolean isTrackActive(UUID id) {
        TrackedAudio t = ACTIVE_TRACKS.get(id);
        return t != null && !t.track.isStopped();
    }

    /**
     * Builds a fresh snapshot list; a track without a smoothed entry reports 1.0.
     */
    public static List<DirectionalDebugEntry> getDirectionalDebugEntries() {
        List<DirectionalDebugEntry> list = new ArrayList<>();
        for (Map.Entry<UUID, TrackedAudio> e : ACTIVE_TRACKS.entrySet()) {
            float gain = smoothDirectionalGain.getOrDefault(e.getKey(), 1.0f);
            list.add(new DirectionalDebugEntry(e.getKey(), e.getValue().cachedBlockPos, gain));
        }
        return list;
    }

    /* ===================== PULIZIA ===================== */

    public static void cleanupStoppedTracks() {
        // Disposes and removes stopped tracks using the same collect-then-remove pattern as
        // updateTracks.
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

    /* ===================== TICK ===================== */

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase is handled, so the work runs once per tick.
        if (event.phase != TickEvent.Phase.END) return;

        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        // Without a player or level, every track is stopped, disposed and dropped.
        if (player == null || mc.f_91073_ == null) {
            cleanupAll();
            return;
        }

        boolean paused = mc.m_91104_();

        // The transition is handled before the paused return, so tracks are paused on the very
        // tick the game pauses.
        if (paused != wasGamePaused) {
            handlePauseChange(paused);
            wasGamePaused = paused;
        }

        // While paused, no positions update and neither interval counter advances.
        if (paused) return;

        updateTracks(mc, player);
    }

    /**
     * Empties only ACTIVE_TRACKS; the smoothing maps and room caches keep their entries.
     */
    private static void cleanupAll() {
        for (TrackedAudio t : ACTIVE_TRACKS.values()) {
            t.track.stop();
            t.track.dispose();
        }
        ACTIVE_TRACKS.clear();
    }

    /**
     * On entering pause, only tracks that are currently playing are paused and flagged. On
     * leaving, a track is resumed only if this handler paused it. For example, a track the user
     * paused before the menu opened stays paused afterwards.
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

    /* ===================== UPDATE ===================== */

    private static void updateTracks(Minecraft mc, LocalPlayer player) {
        Vec3 playerPos = player.m_20182_();
        // Listener coordinates are converted to floats once and reused as the pan reference for
        // every track.
        float px = (float) playerPos.f_82479_;
        float py = (float) playerPos.f_82480_;
        float pz = (float) playerPos.f_82481_;

        TRACKS_TO_REMOVE.clear();

        /* ---------- Tracking principale ---------- */

        for (Map.Entry<UUID, TrackedAudio> entry : ACTIVE_TRACKS.entrySet()) {
            TrackedAudio t = entry.getValue();
            IAudioObj track = t.track;

            // Stopped tracks are disposed here and removed after the loop.
            if (track.isStopped()) {
                track.dispose();
                TRACKS_TO_REMOVE.add(entry.getKey());
                continue;
            }

            // Controllo chunk (use cached BlockPos)
            if (!mc.f_91073_.m_46749_(t.cachedBlockPos)) {
                // When the level check on the cached block returns false, a playing track still
                // has its panning updated, but the block-state check and gain update are skipped.
                if (track.isPlaying()) {
                    track.updatePositionWithPan(
                            (float) t.position.f_82479_,
                            (float) t.position.f_82480_,
                            (float) t.position.f_82481_,
                            px, py, pz
                    );
                }
                continue;
            }

            // When the block-state check at the speaker block is true, the mirror source is torn
            // down and the track leaves the registry without a stop or dispose call.
            if (mc.f_91073_.m_8055_(t.cachedBlockPos).m_60795_()) {
                if (track instanceof MirrorAudioRef mir) {
                    mir.destroySource();
                } else {
                    track.disableMirrorSource(track.getAlSourceId());
                }
                TRACKS_TO_REMOVE.add(entry.getKey());
                continue;
            }

            if (track.isPlaying()) {
                track.updatePositionWithPan(
                        (float) t.position.f_82479_,
                        (float) t.position.f_82480_,
                        (float) t.position.f_82481_,
                        px, py, pz
                );
            }

            // Without sound physics, apply the plain distance gain every tick
            if (!Boolean.TRUE.equals(ConfigManager.SOUND_PHYSICS.get())) {
                // With sound physics off, distance gain is refreshed every tick here; with it on,
                // updateOcclusion applies it every fourth tick, combined with directional gain.
                int src = track.getAlSourceId();
                if (src >= 0) {
                    ReverbManager.get().applyDistanceGain(src, track.getDistanceGain());
                }
            }
        }

        // Removal happens after iteration so the loop above never removes entries mid-iteration.
        for (UUID id : TRACKS_TO_REMOVE) ACTIVE_TRACKS.remove(id);

        /* ---------- OCCLUSION ---------- */

        if (++occlusionTick >= OCCLUSION_INTERVAL) {
            occlusionTick = 0;
            if (Boolean.TRUE.equals(ConfigManager.SOUND_PHYSICS.get())) {
                updateOcclusion(mc, player);
            }
        }

        /* ---------- REVERB / CAVE ---------- */

        if (++reverbTick >= REVERB_INTERVAL) {
            reverbTick = 0;
            if (Boolean.TRUE.equals(ConfigManager.SOUND_PHYSICS.get())) {
                updateReverb(mc, player);
            } else {
                // With physics off, this reset repeats every 40 ticks, which clears any reverb
                // applied in the meantime.
                resetAcoustics();
            }
        }
    }

    /**
     * Clears AL reverb sends and resets gains and direct filters when sound physics is disabled.
     */
    public static void resetAcoustics() {
        ReverbManager reverb = ReverbManager.get();
        // Nothing is reset when the reverb manager was never initialized, and the smoothing maps
        // keep their values in that case.
        if (!reverb.isInitialized()) return;

        for (TrackedAudio t : ACTIVE_TRACKS.values()) {
            int src = t.track.getAlSourceId();
            if (src < 0) continue;
            reverb.removeReverbSend(src);
            reverb.resetGain(src);
            reverb.resetDirectFilter(src);
        }
        // Nulling the position forces the listener room to be re-analyzed once physics is enabled
        // again.
        cachedListenerPos = null;
        cachedListenerRoom = null;

        // replaceAll keeps every key and only resets the values to their neutral defaults.
        smoothOcclusion.replaceAll((id, v) -> 0f);
        smoothDirectionalGain.replaceAll((id, v) -> 1.0f);
    }

    /**
     * Computes the smoothed occlusion per speaker and applies it as a direct filter
     * on the source, together with the combined distance × directional gain.
     * occlusion: 0.0 = clear, 1.0 = fully blocked.
     */
    private static void updateOcclusion(Minecraft mc, LocalPlayer player) {
        ReverbManager reverb = ReverbManager.get();
        if (!reverb.isInitialized()) reverb.initialize();

        Vec3 listenerVec = player.m_146892_();
        // The config is read again here, so the else branch applies the plain distance gain if the
        // flag changed.
        boolean soundPhysics = Boolean.TRUE.equals(ConfigManager.SOUND_PHYSICS.get());

        for (Map.Entry<UUID, TrackedAudio> entry : ACTIVE_TRACKS.entrySet()) {
            UUID id = entry.getKey();
            TrackedAudio t = entry.getValue();
            int src = t.track.getAlSourceId();
            if (src < 0) continue;

            SpeakerType type = t.track.getSpeakerType();

            float distanceGain = t.track.getDistanceGain();
            float targetDirectional = 1.0f;

            if (soundPhysics) {
                // Non-SUB speakers: direction = block facing + speaker yaw/pitch
                if (mc.f_91073_ != null && type != SpeakerType.SUB) {
                    BlockEntity be = mc.f_91073_.m_7702_(t.cachedBlockPos);
                    if (be instanceof SpeakerBE speaker) {
                        BlockState state = mc.f_91073_.m_8055_(t.cachedBlockPos);
                        // Uses 0 when the state lacks the property. For example, a facing of 270
                        // plus a speaker yaw of 180 gives 450 % 360 = 90.
                        float facingYaw = state.m_61138_(BlockStateProperties.f_61374_)
                                ? state.m_61143_(BlockStateProperties.f_61374_).m_122435_() : 0f;
                        t.track.setSpeakerDirection((facingYaw + speaker.getYaw()) % 360f, speaker.getPitch());
                    }
                }

                // Directional gain for MID speakers
                targetDirectional = (type == SpeakerType.MID)
                        ? t.track.computeDirectionalGain(t.position.f_82479_, t.position.f_82480_, t.position.f_82481_,
                        listenerVec.f_82479_, listenerVec.f_82480_, listenerVec.f_82481_)
                        : 1.0f;

                float currentDirectional = smoothDirectionalGain.getOrDefault(id, 1.0f);
                // For example, current 1.0 and target 0.4 give 1.0 + (0.4 − 1.0) × 0.35 = 0.79.
                float smoothedDirectional = currentDirectional + (targetDirectional - currentDirectional) * OCCLUSION_LERP;
                smoothDirectionalGain.put(id, smoothedDirectional);

                // Combined client-side gain = distance × directional
                reverb.applyDistanceGain(src, distanceGain * smoothedDirectional);

                // Occlusion between speaker and listener
                float targetOcc = CaveReverbDetector.computeOcclusion(mc.f_91073_, t.cachedBlockPos, listenerVec);
                // Missing entries default to 0 (clear), matching the seed value used at
                // registration.
                float currentOcc = smoothOcclusion.getOrDefault(id, 0f);
                float smoothed = currentOcc + (targetOcc - currentOcc) * OCCLUSION_LERP;
                smoothOcclusion.put(id, smoothed);

                // The speaker type is passed so the filter can be applied per type.
                reverb.applyDirectFilter(src, smoothed, type);
            } else {
                // Keeps the stored directional gain neutral so debug entries report 1.0 while
                // physics is off.
                smoothDirectionalGain.put(id, 1.0f);
                reverb.applyDistanceGain(src, distanceGain);
            }
        }
    }

    /**
     * 2 sec — listener room cached (only re-analyzed when player moves to a new block).
     * Per-speaker rooms are cached until the track is registered again.
     * When listener is not enclosed (outside), we remove all reverb sends entirely.
     */
    private static void updateReverb(Minecraft mc, LocalPlayer player) {
        ReverbManager reverb = ReverbManager.get();
        if (!reverb.isInitialized()) reverb.initialize();

        // The block position is compared rather than the exact position, so moving within one
        // block reuses the cached room.
        BlockPos listenerPos = player.m_20183_();
        if (!listenerPos.equals(cachedListenerPos)) {
            cachedListenerPos = listenerPos;
            cachedListenerRoom = CaveReverbDetector.analyze(mc.f_91073_, listenerPos);
        }
        CaveReverbDetector.RoomData listenerRoom = cachedListenerRoom;

        // Apply listener room to the global reverb
        if (listenerRoom.enclosed) {
            // The global reverb changes only for an enclosed listener room; outdoors, the sends
            // are removed per source below instead.
            reverb.updateFromRoom(listenerRoom);
        }

        for (Map.Entry<UUID, TrackedAudio> entry : ACTIVE_TRACKS.entrySet()) {
            UUID id = entry.getKey();
            TrackedAudio t = entry.getValue();
            int src = t.track.getAlSourceId();
            if (src < 0) continue;

            SpeakerType type = t.track.getSpeakerType();

            // Listener outside → no reverb at all on any speaker
            if (!listenerRoom.enclosed) {
                // Removes each source's send individually, so an outdoor listener hears no reverb
                // from any speaker.
                reverb.removeReverbSend(src);
                continue;
            }

            // Speaker room cached per-track; cleared when the track is registered again
            CaveReverbDetector.RoomData speakerRoom = cachedSpeakerRooms.computeIfAbsent(
                    id, k -> CaveReverbDetector.analyze(mc.f_91073_, t.cachedBlockPos));

            // wetGain: if speaker outside, bleed-through reverb instead of full silence
            float wetGain = speakerRoom.enclosed ? 1.0f : 0.3f;

            // Apply occlusion to the reverb wet signal so occluded speakers lose their
            // reverb tail in sync with direct sound muffling.
            // SUB: reverb only drops by 25%; other types drop by up to 85%.
            float occ = smoothOcclusion.getOrDefault(id, 0f);
            // For example, with occ = 0.5 a SUB keeps 1 − 0.125 = 0.875 of its send, while other
            // types keep 1 − 0.425 = 0.575; with the speaker outside, a non-SUB send becomes 0.3 ×
            // 0.575 = 0.1725.
            float occWetFactor = (type == SpeakerType.SUB) ? (1f - occ * 0.25f) : (1f - occ * 0.85f);
            reverb.applyReverbSend(src, wetGain * occWetFactor, type);
        }
    }
}
