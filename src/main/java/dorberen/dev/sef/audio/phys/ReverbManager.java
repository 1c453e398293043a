/*
 * Drives OpenAL EFX processing for speaker sources: one shared reverb effect in one auxiliary
 * slot, plus a direct-path filter and a send filter for each source, whose type and gains depend
 * on the speaker type and on occlusion or wet level. initialize must succeed on a thread with a
 * current AL context before sends or room updates have any effect; direct filters and gains are
 * written without that check. Filter ids and base gains live in concurrent maps keyed by AL source
 * id. Entries are created lazily, rebuilt when the required filter type changes, and freed per
 * source by cleanupSource or all together by cleanup. Room data sets the shared reverb parameters,
 * which every source with an active send hears.
 */
package dorberen.dev.sef.audio.phys;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.lwjgl.openal.AL10;
import org.lwjgl.openal.AL11;
import org.lwjgl.openal.ALC;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.ALCCapabilities;
import org.lwjgl.openal.EXTEfx;

import dorberen.dev.sef.SEFMain;
import dorberen.dev.sef.blocks.types.SpeakerType;

/**
 * Manages the OpenAL EFX reverb effect slot and the per-source direct and
 * send filters.
 *
 * The EAX reverb effect is tried first; if the driver rejects it, the
 * standard reverb effect is used instead.
 */
public class ReverbManager {

    /**
     * Single shared instance, reached through get(), so every caller works on the same slot,
     * effect and filter maps.
     */
    private static final ReverbManager INSTANCE = new ReverbManager();

    /**
     * Upper bound for the gain written by applyDistanceGain, applied after the base gain is
     * multiplied in.
     */
    private static final float MAX_SAFE_GAIN = 0.85f;

    /**
     * Both AL object ids stay -1 until initialize generates them; cleanup deletes them but leaves
     * the old values in place.
     */
    private int effectSlot = -1;
    private int reverbEffect = -1;
    private boolean initialized = false;
    private boolean efxSupported = false;
    /**
     * Decides which of the two enum families updateFromRoom writes, because the parameter enums of
     * the two effect types are not interchangeable.
     */
    private boolean usingEax = false; // true = EAX reverb, false = standard reverb

    /**
     * Source id to the filter attached on the direct path; despite the name it holds filters of
     * every speaker type, not only those set by applyCrossover.
     */
    private final Map<Integer, Integer> crossoverFilters = new ConcurrentHashMap<>();
    /**
     * Source id to the filter used on auxiliary send 0 toward the reverb slot.
     */
    private final Map<Integer, Integer> sendFilters = new ConcurrentHashMap<>();
    /**
     * Per-source gain before distance scaling; a source with no entry is treated as 1.0 by both
     * gain methods.
     */
    private final Map<Integer, Float> baseGains = new ConcurrentHashMap<>();

    private ReverbManager() {
    }

    public static ReverbManager get() {
        return INSTANCE;
    }

    /**
     * Returns true only once the effect and slot are built; repeat calls after success return at
     * once, while a failed or unsupported attempt can be retried.
     */
    public boolean initialize() {
        if (initialized)
            return true;

        try {
            // EFX objects belong to the current context, so this must run on the thread that owns
            // it; a zero context or device gives up without marking EFX as unsupported.
            long ctx = ALC10.alcGetCurrentContext();
            long device = ALC10.alcGetContextsDevice(ctx);
            if (ctx == 0 || device == 0)
                return false;

            // Capabilities are read from the device because ALC_EXT_EFX is a device-level
            // extension.
            ALCCapabilities caps = ALC.createCapabilities(device);
            if (!caps.ALC_EXT_EFX) {
                efxSupported = false;
                return false;
            }
            efxSupported = true;

            // Clears any stale error so the later EAX test reads only errors raised by this setup.
            AL10.alGetError();

            reverbEffect = EXTEfx.alGenEffects();
            checkAl("alGenEffects");

            // Try EAX extended reverb first
            EXTEfx.alEffecti(reverbEffect, EXTEfx.AL_EFFECT_TYPE, EXTEfx.AL_EFFECT_EAXREVERB);
            // The error flag was cleared by checkAl just above, so a non-zero result here can only
            // come from the EAX type being rejected.
            if (AL10.alGetError() == AL10.AL_NO_ERROR) {
                usingEax = true;
            } else {
                // Fall back to the standard reverb effect
                EXTEfx.alEffecti(reverbEffect, EXTEfx.AL_EFFECT_TYPE, EXTEfx.AL_EFFECT_REVERB);
                checkAl("AL_EFFECT_REVERB fallback");
            }

            effectSlot = EXTEfx.alGenAuxiliaryEffectSlots();
            checkAl("alGenAuxiliaryEffectSlots");
            // Attaching copies the effect's current parameters into the slot, which is why
            // updateFromRoom attaches again after every change.
            EXTEfx.alAuxiliaryEffectSloti(effectSlot, EXTEfx.AL_EFFECTSLOT_EFFECT, reverbEffect);
            checkAl("attach effect");

            initialized = true;
        } catch (Exception e) {
            // Any exception leaves initialized false, so the method reports failure through its
            // return value.
            e.getMessage();
        }
        return initialized;
    }

    // ── Crossover ─────────────────────────────────────────────────────────────

    public void applyCrossover(int alSourceId, SpeakerType type) {
        // Zero occlusion gives the unoccluded band split for the speaker type; for SUB, pow(1, c)
        // is 1, so gain is 1 and HF is fully cut.
        applyDirectFilter(alSourceId, 0f, type);
    }

    // ── Gain base + distance attenuation ─────────────────────────────────────

    public void registerBaseGain(int alSourceId, float gain) {
        baseGains.put(alSourceId, gain);
    }

    /**
     * Example: base 1.2 and distanceGain 0.9 give 1.08, clamped to 0.85; base 0.5 and distanceGain
     * 1.5 clamp the distance factor to 1, giving 0.5.
     */
    public void applyDistanceGain(int alSourceId, float distanceGain) {
        if (alSourceId < 0)
            return;
        float base = baseGains.getOrDefault(alSourceId, 1.0f);
        float finalGain = clamp(base * clamp(distanceGain, 0f, 1f), 0f, MAX_SAFE_GAIN);
        AL10.alSourcef(alSourceId, AL10.AL_GAIN, finalGain);
        checkAl("applyDistanceGain");
    }

    public void resetGain(int alSourceId) {
        if (alSourceId < 0)
            return;
        // Restores the stored base gain as is, without the MAX_SAFE_GAIN cap used by
        // applyDistanceGain.
        AL10.alSourcef(alSourceId, AL10.AL_GAIN, baseGains.getOrDefault(alSourceId, 1f));
    }

    public void resetDirectFilter(int alSourceId) {
        if (alSourceId < 0)
            return;
        // Detaches the direct filter from the source only; the filter object stays in
        // crossoverFilters for reuse.
        AL10.alSourcei(alSourceId, EXTEfx.AL_DIRECT_FILTER, EXTEfx.AL_FILTER_NULL);
    }

    // ── Direct path filter (per speaker type) ────────────────────────────────

    public void applyDirectFilter(int alSourceId, float occlusion, SpeakerType type) {
        // Unlike the send methods this does not check initialized, only that the source id is
        // valid.
        if (alSourceId < 0)
            return;
        occlusion = clamp(occlusion, 0f, 1f);

        // MID uses a highpass filter, every other speaker type a lowpass filter
        int requiredType = type == SpeakerType.MID
                ? EXTEfx.AL_FILTER_HIGHPASS
                : EXTEfx.AL_FILTER_LOWPASS;

        // Reuses the source's existing filter when its type already matches, so repeated calls
        // only rewrite gains.
        int filter = getOrCreateDirectFilter(alSourceId, requiredType);

        if (type == SpeakerType.SUB) {
            // SUB: lowpass with HF fully cut; overall gain drops gently with occlusion
            // and never goes below 0.4 so rumbles still reach the subwoofer.
            float subGain = clamp((float) Math.pow(1.0f - occlusion, AudioPhysicsConfig.OCCLUSION_CURVE_SUB), AudioPhysicsConfig.OCCLUSION_FLOOR_SUB, 1.0f);
            EXTEfx.alFilterf(filter, EXTEfx.AL_LOWPASS_GAIN, subGain);
            EXTEfx.alFilterf(filter, EXTEfx.AL_LOWPASS_GAINHF, 0.0f);
        } else if (type == SpeakerType.MID) {
            // MID: highpass on DIRECT path.
            // Gain solo sul gain principale — gainlf deve restare basso, altrimenti
            // annulla il taglio delle basse frequenze.
            float midGainLF = clamp(AudioPhysicsConfig.OCCLUSION_MID_LF_BASE + occlusion * AudioPhysicsConfig.OCCLUSION_MID_LF_SLOPE, 0f, 0.27f);
            // At occlusion 0 the power term is 1, giving full gain; as occlusion rises it shrinks
            // by the MID curve and stops at the MID floor.
            float midGain = clamp((float) Math.pow(1.0f - occlusion, AudioPhysicsConfig.OCCLUSION_CURVE_MID), AudioPhysicsConfig.OCCLUSION_FLOOR_MID, 1.0f);
            EXTEfx.alFilterf(filter, EXTEfx.AL_HIGHPASS_GAIN, midGain);
            // The LF gain grows linearly with occlusion but is capped at 0.27 so the highpass
            // still removes most of the low band.
            EXTEfx.alFilterf(filter, EXTEfx.AL_HIGHPASS_GAINLF, midGainLF);
        } else {
            // FULL: lowpass. Any noticeable occlusion muffles HF sharply
            // for a closed-door effect, while overall gain falls more gradually.
            float fullGain = clamp((float) Math.pow(1.0f - occlusion, AudioPhysicsConfig.OCCLUSION_CURVE_FULL), AudioPhysicsConfig.OCCLUSION_FLOOR_FULL, 1.0f);
            // Below 0.01 occlusion the HF band passes untouched; above it the HF gain is a scaled
            // power curve plus the floor, and never drops below that floor.
            float fullGainHF = occlusion < 0.01f
                    ? 1.0f
                    : clamp((float) Math.pow(1.0f - occlusion, AudioPhysicsConfig.OCCLUSION_HF_CURVE_FULL) * AudioPhysicsConfig.OCCLUSION_HF_SCALE_FULL + AudioPhysicsConfig.OCCLUSION_HF_FLOOR_FULL, AudioPhysicsConfig.OCCLUSION_HF_FLOOR_FULL, 1.0f);

            EXTEfx.alFilterf(filter, EXTEfx.AL_LOWPASS_GAIN, fullGain);
            EXTEfx.alFilterf(filter, EXTEfx.AL_LOWPASS_GAINHF, fullGainHF);
        }

        // The filter's parameters are copied when it is attached, so the attach has to follow the
        // gain writes to take effect.
        AL10.alSourcei(alSourceId, EXTEfx.AL_DIRECT_FILTER, filter);
        checkAl("applyDirectFilter type=" + type);
    }

    /**
     * Switching a source between MID and another type deletes the old filter and creates one of
     * the new type, replacing the map entry.
     */
    private int getOrCreateDirectFilter(int alSourceId, int requiredType) {
        Integer existing = crossoverFilters.get(alSourceId);
        if (existing != null) {
            if (EXTEfx.alGetFilteri(existing, EXTEfx.AL_FILTER_TYPE) == requiredType)
                return existing;
            EXTEfx.alDeleteFilters(existing);
        }
        int f = EXTEfx.alGenFilters();
        EXTEfx.alFilteri(f, EXTEfx.AL_FILTER_TYPE, requiredType);
        crossoverFilters.put(alSourceId, f);
        return f;
    }

    // ── Reverb send (per speaker type) ───────────────────────────────────────

    public void applyReverbSend(int alSourceId, float wetGain, SpeakerType type) {
        // Needs initialized because the send routes into effectSlot, which exists only after
        // initialize.
        if (!initialized || alSourceId < 0)
            return;

        int requiredType = type == SpeakerType.MID
                ? EXTEfx.AL_FILTER_HIGHPASS
                : EXTEfx.AL_FILTER_LOWPASS;

        int filter = getOrRecreateSendFilter(alSourceId, requiredType);

        if (type == SpeakerType.SUB) {
            // SUB: lowpass send with HF fully cut
            EXTEfx.alFilterf(filter, EXTEfx.AL_LOWPASS_GAIN, clamp(wetGain, 0f, 1f));
            EXTEfx.alFilterf(filter, EXTEfx.AL_LOWPASS_GAINHF, 0f);
        } else if (type == SpeakerType.MID) {
            // MID: highpass send with a fixed low LF gain
            EXTEfx.alFilterf(filter, EXTEfx.AL_HIGHPASS_GAIN, clamp(wetGain, 0f, 1f));
            EXTEfx.alFilterf(filter, EXTEfx.AL_HIGHPASS_GAINLF, AudioPhysicsConfig.REVERB_SEND_LF_MID);
        } else {
            // FULL: lowpass send
            EXTEfx.alFilterf(filter, EXTEfx.AL_LOWPASS_GAIN, clamp(wetGain, 0f, 1f));
            // The FULL send's HF gain rises linearly with the wet gain from the configured base,
            // limited to 0 through 1.
            EXTEfx.alFilterf(filter, EXTEfx.AL_LOWPASS_GAINHF, clamp(AudioPhysicsConfig.REVERB_SEND_HF_BASE_FULL + wetGain * AudioPhysicsConfig.REVERB_SEND_HF_SLOPE_FULL, 0f, 1f));
        }

        // Routes send 0 of the source through this filter into the shared reverb slot; the value 0
        // is the send index.
        AL11.alSource3i(alSourceId, EXTEfx.AL_AUXILIARY_SEND_FILTER,
                effectSlot, 0, filter);
        checkAl("applyReverbSend type=" + type);
    }

    public void removeReverbSend(int alSourceId) {
        if (!initialized || alSourceId < 0)
            return;
        // Disconnects send 0 from the slot and its filter; the filter object stays in sendFilters
        // until cleanupSource or cleanup.
        AL11.alSource3i(alSourceId, EXTEfx.AL_AUXILIARY_SEND_FILTER, EXTEfx.AL_EFFECTSLOT_NULL, 0, EXTEfx.AL_FILTER_NULL);
    }

    /**
     * Same reuse-or-replace rule as getOrCreateDirectFilter, applied to the send filter map.
     */
    private int getOrRecreateSendFilter(int alSourceId, int requiredType) {
        Integer existing = sendFilters.get(alSourceId);
        if (existing != null) {
            if (EXTEfx.alGetFilteri(existing, EXTEfx.AL_FILTER_TYPE) == requiredType)
                return existing;
            EXTEfx.alDeleteFilters(existing);
        }
        int f = EXTEfx.alGenFilters();
        EXTEfx.alFilteri(f, EXTEfx.AL_FILTER_TYPE, requiredType);
        sendFilters.put(alSourceId, f);
        return f;
    }

    // ── Room update ───────────────────────────────────────────────────────────

    public void updateFromRoom(CaveReverbDetector.RoomData room) {
        // Open rooms leave the last reverb settings in place instead of resetting them.
        if (!initialized || !room.enclosed)
            return;

        // Room size is mapped to t in 0 to 1. Example: avgDist at half of REVERB_ROOM_SCALE gives
        // t = 0.5, placing every parameter midway between its min and max, with gainHF = 1 - 0.5 ×
        // 0.6 = 0.7.
        float t = clamp(room.avgDist / AudioPhysicsConfig.REVERB_ROOM_SCALE, 0f, 1f);

        // EAX ranges
        float decayTime = AudioPhysicsConfig.REVERB_DECAY_MIN + t * (AudioPhysicsConfig.REVERB_DECAY_MAX - AudioPhysicsConfig.REVERB_DECAY_MIN); // 0.4 – 2.0 s
        float density = AudioPhysicsConfig.REVERB_DENSITY_MIN + t * (AudioPhysicsConfig.REVERB_DENSITY_MAX - AudioPhysicsConfig.REVERB_DENSITY_MIN);
        float diffusion = AudioPhysicsConfig.REVERB_DIFFUSION_MIN + t * (AudioPhysicsConfig.REVERB_DIFFUSION_MAX - AudioPhysicsConfig.REVERB_DIFFUSION_MIN);
        float gain = AudioPhysicsConfig.REVERB_GAIN_MIN + t * (AudioPhysicsConfig.REVERB_GAIN_MAX - AudioPhysicsConfig.REVERB_GAIN_MIN);
        float gainHF = 1.0f - t * 0.6f;
        float reflGain = AudioPhysicsConfig.REVERB_REFL_GAIN_MIN + t * (AudioPhysicsConfig.REVERB_REFL_GAIN_MAX - AudioPhysicsConfig.REVERB_REFL_GAIN_MIN);
        float reflDelay = AudioPhysicsConfig.REVERB_REFL_DELAY_MIN + t * (AudioPhysicsConfig.REVERB_REFL_DELAY_MAX - AudioPhysicsConfig.REVERB_REFL_DELAY_MIN);
        float lateGain = AudioPhysicsConfig.REVERB_LATE_GAIN_MIN + t * (AudioPhysicsConfig.REVERB_LATE_GAIN_MAX - AudioPhysicsConfig.REVERB_LATE_GAIN_MIN);
        float lateDelay = AudioPhysicsConfig.REVERB_LATE_DELAY_MIN + t * (AudioPhysicsConfig.REVERB_LATE_DELAY_MAX - AudioPhysicsConfig.REVERB_LATE_DELAY_MIN);

        try {
            if (usingEax) {
                // Write via EAX named enums
                EXTEfx.alEffectf(reverbEffect, EXTEfx.AL_EAXREVERB_DENSITY, clamp(density, 0f, 1f));
                EXTEfx.alEffectf(reverbEffect, EXTEfx.AL_EAXREVERB_DIFFUSION, clamp(diffusion, 0f, 1f));
                EXTEfx.alEffectf(reverbEffect, EXTEfx.AL_EAXREVERB_GAIN, clamp(gain, 0f, 1f));
                EXTEfx.alEffectf(reverbEffect, EXTEfx.AL_EAXREVERB_GAINHF, clamp(gainHF, 0f, 1f));
                EXTEfx.alEffectf(reverbEffect, EXTEfx.AL_EAXREVERB_DECAY_TIME, decayTime);
                EXTEfx.alEffectf(reverbEffect, EXTEfx.AL_EAXREVERB_DECAY_HFRATIO, AudioPhysicsConfig.REVERB_DECAY_HF_RATIO);
                // Each value is clamped to the range the reverb parameters accept; the same limits
                // are applied in both branches.
                EXTEfx.alEffectf(reverbEffect, EXTEfx.AL_EAXREVERB_REFLECTIONS_GAIN, clamp(reflGain, 0f, 3.16f));
                EXTEfx.alEffectf(reverbEffect, EXTEfx.AL_EAXREVERB_REFLECTIONS_DELAY, clamp(reflDelay, 0f, 0.3f));
                EXTEfx.alEffectf(reverbEffect, EXTEfx.AL_EAXREVERB_LATE_REVERB_GAIN, clamp(lateGain, 0f, 10f));
                EXTEfx.alEffectf(reverbEffect, EXTEfx.AL_EAXREVERB_LATE_REVERB_DELAY, clamp(lateDelay, 0f, 0.1f));
                EXTEfx.alEffectf(reverbEffect, EXTEfx.AL_EAXREVERB_AIR_ABSORPTION_GAINHF, AudioPhysicsConfig.REVERB_AIR_ABSORPTION_GAINHF);
                // Only the EAX branch sets room rolloff to 0, so reverb level is not reduced by
                // distance there.
                EXTEfx.alEffectf(reverbEffect, EXTEfx.AL_EAXREVERB_ROOM_ROLLOFF_FACTOR, 0.0f);
            } else {
                // Write via standard reverb named enums
                EXTEfx.alEffectf(reverbEffect, EXTEfx.AL_REVERB_DENSITY, clamp(density, 0f, 1f));
                EXTEfx.alEffectf(reverbEffect, EXTEfx.AL_REVERB_DIFFUSION, clamp(diffusion, 0f, 1f));
                EXTEfx.alEffectf(reverbEffect, EXTEfx.AL_REVERB_GAIN, clamp(gain, 0f, 1f));
                EXTEfx.alEffectf(reverbEffect, EXTEfx.AL_REVERB_GAINHF, clamp(gainHF, 0f, 1f));
                EXTEfx.alEffectf(reverbEffect, EXTEfx.AL_REVERB_DECAY_TIME, decayTime);
                EXTEfx.alEffectf(reverbEffect, EXTEfx.AL_REVERB_DECAY_HFRATIO, AudioPhysicsConfig.REVERB_DECAY_HF_RATIO);
                EXTEfx.alEffectf(reverbEffect, EXTEfx.AL_REVERB_REFLECTIONS_GAIN, clamp(reflGain, 0f, 3.16f));
                EXTEfx.alEffectf(reverbEffect, EXTEfx.AL_REVERB_REFLECTIONS_DELAY, clamp(reflDelay, 0f, 0.3f));
                EXTEfx.alEffectf(reverbEffect, EXTEfx.AL_REVERB_LATE_REVERB_GAIN, clamp(lateGain, 0f, 10f));
                EXTEfx.alEffectf(reverbEffect, EXTEfx.AL_REVERB_LATE_REVERB_DELAY, clamp(lateDelay, 0f, 0.1f));
                EXTEfx.alEffectf(reverbEffect, EXTEfx.AL_REVERB_AIR_ABSORPTION_GAINHF, AudioPhysicsConfig.REVERB_AIR_ABSORPTION_GAINHF);
            }
            // Re-attaching pushes the new parameters into the slot; without it the slot keeps the
            // values copied at the last attach.
            EXTEfx.alAuxiliaryEffectSloti(effectSlot, EXTEfx.AL_EFFECTSLOT_EFFECT, reverbEffect);
            checkAl("updateFromRoom");
        } catch (Exception ignored) {
        }
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    public void cleanupSource(int alSourceId) {
        // Called when a source is released, so its filters are deleted and its map entries removed
        // instead of accumulating.
        Integer cf = crossoverFilters.remove(alSourceId);
        if (cf != null)
            EXTEfx.alDeleteFilters(cf);
        Integer sf = sendFilters.remove(alSourceId);
        if (sf != null)
            EXTEfx.alDeleteFilters(sf);
        baseGains.remove(alSourceId);
    }

    public boolean isInitialized() {
        return initialized;
    }

    public boolean isEfxSupported() {
        return efxSupported;
    }

    /**
     * Deletes every filter, the slot and the effect, then clears initialized so a later initialize
     * builds new objects; efxSupported keeps its value.
     */
    public void cleanup() {
        if (!initialized)
            return;
        for (int f : crossoverFilters.values())
            EXTEfx.alDeleteFilters(f);
        for (int f : sendFilters.values())
            EXTEfx.alDeleteFilters(f);
        crossoverFilters.clear();
        sendFilters.clear();
        baseGains.clear();
        EXTEfx.alDeleteAuxiliaryEffectSlots(effectSlot);
        EXTEfx.alDeleteEffects(reverbEffect);
        initialized = false;
        SEFMain.LOGGER.info("ReverbManager: cleanup");
    }

    private static float clamp(float v, float min, float max) {
        return Math.max(min, Math.min(max, v));
    }

    /**
     * Reads and discards the pending AL error, so the next alGetError check sees only errors from
     * calls made after this point.
     */
    private static void checkAl(@SuppressWarnings("unused") String tag) {
        AL10.alGetError();
    }
}
