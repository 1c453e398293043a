/*
 * Drives the OpenAL EFX side of speaker playback: one shared reverb effect attached to one
 * auxiliary slot, plus per-source direct and send filters and a per-source base gain. initialize
 * must succeed against the current ALC context before the reverb methods do anything; the
 * direct-filter and gain methods do not check that flag. Room data feeds two paths: updateFromRoom
 * reshapes the shared reverb, while applyReverbSendFromRoom sets how much of each source reaches
 * it. Filters are created lazily per source id and kept until cleanupSource or cleanup deletes
 * them.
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
 * Manages OpenAL EXT_EFX resources: one reverb effect, one auxiliary slot and per-source filters.
 */
public class PhysicsManager {

    /**
     * Single shared instance; every caller reaches the same slot, effect and filter maps through
     * get().
     */
    private static final PhysicsManager INSTANCE = new PhysicsManager();

    /**
     * OpenAL object names for the slot and reverb effect; -1 until initialize creates them, and
     * again after cleanup.
     */
    private int effectSlot   = -1;
    private int reverbEffect = -1;

    private boolean initialized   = false;
    private boolean efxSupported  = false;
    /**
     * Records whether the EAX reverb type was accepted, which decides the parameter set
     * updateFromRoom writes.
     */
    private boolean usingEax      = false;

    /**
     * Keyed by OpenAL source id. A source can hold one direct filter and one send filter at once,
     * in separate maps, because the direct path and the reverb send are set independently.
     */
    private final Map<Integer, Integer> crossoverFilters = new ConcurrentHashMap<>();
    private final Map<Integer, Integer> sendFilters      = new ConcurrentHashMap<>();
    private final Map<Integer, Float>   baseGains        = new ConcurrentHashMap<>();

    private PhysicsManager() {}

    public static PhysicsManager get() {
        return INSTANCE;
    }

    // initialise

    public boolean initialize() {
        // Once setup has succeeded, repeat calls return at once; a failed attempt leaves the flag
        // false, so a later call tries again.
        if (initialized) return true;

        try {
            // Works against whichever context is current on the calling thread; with none, setup
            // is abandoned and false is returned.
            long ctx    = ALC10.alcGetCurrentContext();
            long device = ALC10.alcGetContextsDevice(ctx);

            if (ctx == 0 || device == 0) {
                return false;
            }

            ALCCapabilities caps = ALC.createCapabilities(device);
            if (!caps.ALC_EXT_EFX) {
                efxSupported = false;
                return false;
            }
            efxSupported = true;

            // Discards any earlier pending AL error, so the alGetError check after setting the
            // effect type reflects only that call.
            checkAl("pre-init");

            reverbEffect = EXTEfx.alGenEffects();
            checkAl("alGenEffects");

            // Tries the EAX reverb first; if the implementation rejects that type, the standard
            // reverb is used instead.
            EXTEfx.alEffecti(reverbEffect, EXTEfx.AL_EFFECT_TYPE, EXTEfx.AL_EFFECT_EAXREVERB);
            if (AL10.alGetError() == AL10.AL_NO_ERROR) {
                usingEax = true;
            } else {
                EXTEfx.alEffecti(reverbEffect, EXTEfx.AL_EFFECT_TYPE, EXTEfx.AL_EFFECT_REVERB);
                checkAl("AL_EFFECT_REVERB fallback");
            }

            effectSlot = EXTEfx.alGenAuxiliaryEffectSlots();
            checkAl("alGenAuxiliaryEffectSlots");

            // Sources later send into this slot through AL_AUXILIARY_SEND_FILTER, so the effect
            // must be attached here.
            EXTEfx.alAuxiliaryEffectSloti(effectSlot, EXTEfx.AL_EFFECTSLOT_EFFECT, reverbEffect);
            checkAl("attach effect");

            // Only reached when no call above threw; any exception is discarded and leaves
            // initialized false, so the return value is the only sign of failure.
            initialized = true;

        } catch (Exception e) {
        }

        return initialized;
    }

    // direct crossover filter without occlusion

    public void applyCrossover(int alSourceId, SpeakerType type) {
        // Zero occlusion gives the unattenuated crossover: SUB gain 1.0, MID high-pass gain 1.0
        // with LF gain 0.15.
        applyDirectFilter(alSourceId, 0.0f, type);
    }

    // register base gain

    public void registerBaseGain(int alSourceId, float gain) {
        // Stored per source and multiplied in by applyDistanceGain; resetGain restores it, and
        // cleanupSource removes it.
        baseGains.put(alSourceId, gain);
    }

    public float getBaseGain(int alSourceId, float defaultValue) {
        return baseGains.getOrDefault(alSourceId, defaultValue);
    }

    // distance gain, scaled by the registered base gain

    public void applyDistanceGain(int alSourceId, float distanceGain) {
        if (alSourceId < 0) return;
        // Unregistered sources use 1.0. Both factors are clamped, e.g. base 0.8 with distanceGain
        // 1.5 gives 0.8 × 1.0 = 0.8, and base 2.0 with 0.7 gives 1.4, capped to 1.0.
        float base = baseGains.getOrDefault(alSourceId, 1.0f);
        float finalGain = clamp(base * clamp(distanceGain, 0f, 1f), 0f, 1f);
        AL10.alSourcef(alSourceId, AL10.AL_GAIN, finalGain);
        checkAl("applyDistanceGain");
    }

    public void resetGain(int alSourceId) {
        if (alSourceId < 0) return;
        // Writes the registered base gain as is, without the [0,1] clamp that applyDistanceGain
        // uses.
        AL10.alSourcef(alSourceId, AL10.AL_GAIN, baseGains.getOrDefault(alSourceId, 1.0f));
    }

    // RESET DIR FILTER

    public void resetDirectFilter(int alSourceId) {
        if (alSourceId < 0) return;
        // Detaches the direct filter but leaves it in crossoverFilters, so the next
        // applyDirectFilter reuses it.
        AL10.alSourcei(alSourceId, EXTEfx.AL_DIRECT_FILTER, EXTEfx.AL_FILTER_NULL);
    }

    // APPLY DIR FILTER using an EXT_efx filter

    public void applyDirectFilter(int alSourceId, float occlusion, SpeakerType type) {
        if (alSourceId < 0) return;

        occlusion = clamp(occlusion, 0f, 1f);

        // MID uses a high-pass so only its upper band passes; every other type gets a low-pass.
        final int requiredType = (type == SpeakerType.MID)
                ? EXTEfx.AL_FILTER_HIGHPASS
                : EXTEfx.AL_FILTER_LOWPASS;

        int filter = getOrCreateDirectFilter(alSourceId, requiredType);

        // The SUB curve is gentle and floored: occlusion 0.5 gives 0.5^0.2 ≈ 0.87, and full
        // occlusion gives 0, which is raised to the 0.40 floor. GAINHF 0 keeps only the low band.
        if (type == SpeakerType.SUB) {
            float subGain = clamp((float) Math.pow(1.0f - occlusion, AudioConfig.OCCLUSION_CURVE_SUB),
                    AudioConfig.OCCLUSION_FLOOR_SUB, 1.0f);

            EXTEfx.alFilterf(filter, EXTEfx.AL_LOWPASS_GAIN,   subGain);
            EXTEfx.alFilterf(filter, EXTEfx.AL_LOWPASS_GAINHF, 0.0f);

        } else {
            // Non-SUB types take the steep curve: occlusion 0.5 gives 0.5^2.5 ≈ 0.18, and full
            // occlusion falls to the 0.02 floor.
            float midGain = clamp((float) Math.pow(1.0f - occlusion, AudioConfig.OCCLUSION_CURVE_MID),
                    AudioConfig.OCCLUSION_FLOOR_MID, 1.0f);

            // The LF bleed rises with occlusion, from 0.15 at none to 0.15 + 0.12 = 0.27 at full,
            // which is also the clamp ceiling.
            float midGainLF = clamp(AudioConfig.OCCLUSION_MID_LF_BASE + occlusion * AudioConfig.OCCLUSION_MID_LF_SLOPE,
                    0.0f, 0.27f);

            EXTEfx.alFilterf(filter, EXTEfx.AL_HIGHPASS_GAIN,   midGain);
            EXTEfx.alFilterf(filter, EXTEfx.AL_HIGHPASS_GAINLF, midGainLF);
        }

        // Filter parameters are set before this assignment because OpenAL copies a filter's
        // settings into the source when it is attached.
        AL10.alSourcei(alSourceId, EXTEfx.AL_DIRECT_FILTER, filter);
        checkAl("applyDirectFilter type=" + type);
    }

    /**
     * Reuses the source's stored filter when its type already matches; a type change, such as a
     * speaker switching between MID and another type, deletes it and generates a fresh one that
     * replaces the map entry.
     */
    private int getOrCreateDirectFilter(int alSourceId, int requiredType) {
        Integer existing = crossoverFilters.get(alSourceId);
        if (existing != null) {
            if (EXTEfx.alGetFilteri(existing, EXTEfx.AL_FILTER_TYPE) == requiredType) return existing;
            EXTEfx.alDeleteFilters(existing);
        }
        int f = EXTEfx.alGenFilters();
        EXTEfx.alFilteri(f, EXTEfx.AL_FILTER_TYPE, requiredType);
        crossoverFilters.put(alSourceId, f);
        return f;
    }

    // reverb send

    public void applyReverbSendFromRoom(int alSourceId, CaveReverbDetector.RoomData room,
                                        float occlusion, SpeakerType type) {
        if (!initialized || alSourceId < 0) return;

        // The base wet gain comes from the room data, given the enclosed (0.9) and open-air (0.24)
        // send levels.
        float baseWet = room.suggestedWetGain(AudioConfig.REVERB_SEND_WET_ENCLOSED, AudioConfig.REVERB_SEND_WET_OPEN);

        float occFactor = (type == SpeakerType.SUB)
                ? AudioConfig.REVERB_OCCLUSION_WET_SUB
                : AudioConfig.REVERB_OCCLUSION_WET_FULL;

        // Occlusion trims the send by a type-dependent share: with base 0.9 and occlusion 0.5, SUB
        // keeps 0.9 × (1 − 0.075) ≈ 0.83 and others keep 0.9 × (1 − 0.35) = 0.585.
        float wetGain = clamp(baseWet * (1.0f - occlusion * occFactor), 0f, 1f);

        applyReverbSend(alSourceId, wetGain, type);
    }

    public void applyReverbSend(int alSourceId, float wetGain, SpeakerType type) {
        if (!initialized || alSourceId < 0) return;

        int requiredType = (type == SpeakerType.MID)
                ? EXTEfx.AL_FILTER_HIGHPASS
                : EXTEfx.AL_FILTER_LOWPASS;

        // Send filters live apart from direct filters, so changing one never replaces the other.
        int filter = getOrRecreateSendFilter(alSourceId, requiredType);

        if (type == SpeakerType.SUB) {
            EXTEfx.alFilterf(filter, EXTEfx.AL_LOWPASS_GAIN,   clamp(wetGain, 0f, 1f));
            EXTEfx.alFilterf(filter, EXTEfx.AL_LOWPASS_GAINHF, 0.0f);
        } else if (type == SpeakerType.MID) {
            EXTEfx.alFilterf(filter, EXTEfx.AL_HIGHPASS_GAIN,   clamp(wetGain, 0f, 1f));
            EXTEfx.alFilterf(filter, EXTEfx.AL_HIGHPASS_GAINLF, AudioConfig.REVERB_SEND_LF_MID);
        } else {
            // Types other than SUB and MID get a low-pass whose HF gain follows the wet gain: wet
            // 0.585 gives 0.25 + 0.585 × 0.55 ≈ 0.57, so quieter sends also sound darker.
            EXTEfx.alFilterf(filter, EXTEfx.AL_LOWPASS_GAIN, clamp(wetGain, 0f, 1f));

            float hfGain = clamp(
                    AudioConfig.REVERB_SEND_HF_BASE_FULL + wetGain * AudioConfig.REVERB_SEND_HF_SLOPE_FULL,
                    0f, 1f
            );
            EXTEfx.alFilterf(filter, EXTEfx.AL_LOWPASS_GAINHF, hfGain);
        }

        // Routes send 0 of the source through the filter into the shared reverb slot; it is
        // re-sent on each call so the new filter values are copied in.
        AL11.alSource3i(alSourceId, EXTEfx.AL_AUXILIARY_SEND_FILTER, effectSlot, 0, filter);
        checkAl("applyReverbSend type=" + type);
    }

    public void removeReverbSend(int alSourceId) {
        if (!initialized || alSourceId < 0) return;
        // Clears send 0 only; the send filter stays mapped until cleanupSource.
        AL11.alSource3i(alSourceId, EXTEfx.AL_AUXILIARY_SEND_FILTER,
                EXTEfx.AL_EFFECTSLOT_NULL, 0, EXTEfx.AL_FILTER_NULL);
    }

    // get or recreate the send filter

    private int getOrRecreateSendFilter(int alSourceId, int requiredType) {
        Integer existing = sendFilters.get(alSourceId);
        if (existing != null) {
            if (EXTEfx.alGetFilteri(existing, EXTEfx.AL_FILTER_TYPE) == requiredType) return existing;
            EXTEfx.alDeleteFilters(existing);
        }
        int f = EXTEfx.alGenFilters();
        EXTEfx.alFilteri(f, EXTEfx.AL_FILTER_TYPE, requiredType);
        sendFilters.put(alSourceId, f);
        return f;
    }

    // update the room

    public void updateFromRoom(CaveReverbDetector.RoomData room) {
        if (!initialized) return;

        // open air: keep the last effect
        if (!room.enclosed && !room.hasCaveContext) {
            return;
        }

        float dist       = room.reverbAvgDist();
        // t maps the average distance onto 0..1 over 30 units, e.g. 15 gives 0.5, and 30 or more
        // gives 1.
        float t          = clamp(dist / AudioConfig.REVERB_ROOM_SCALE, 0f, 1f);

        // Absorbent materials shorten decay: absorption 0.1 gives a factor of 0.7, and anything
        // from about 0.27 up is held at 0.2.
        float absorbFactor = clamp(1.0f - room.materialAbsorption * 3.0f, 0.2f, 1.0f);
        // Cave context without full enclosure stretches t by 1.3, still capped at 1.
        if (!room.enclosed && room.hasCaveContext) t = clamp(t * 1.3f, 0f, 1f);

        // With t 0.5 and factor 0.7, decay is (0.25 + 0.5 × 1.25) × 0.7 ≈ 0.61 s.
        float decayTime  = lerp(AudioConfig.REVERB_DECAY_MIN,      AudioConfig.REVERB_DECAY_MAX,      t) * absorbFactor;
        float density    = lerp(AudioConfig.REVERB_DENSITY_MIN,    AudioConfig.REVERB_DENSITY_MAX,    t);
        float diffusion  = lerp(AudioConfig.REVERB_DIFFUSION_MIN,  AudioConfig.REVERB_DIFFUSION_MAX,  t);
        float gain       = lerp(AudioConfig.REVERB_GAIN_MIN,       AudioConfig.REVERB_GAIN_MAX,       t);
        // GainHF runs from MAX down to MIN, so larger spaces lose more of the high end.
        float gainHF     = lerp(AudioConfig.REVERB_GAINHF_MAX, AudioConfig.REVERB_GAINHF_MIN, t);
        float reflGain   = lerp(AudioConfig.REVERB_REFL_GAIN_MIN,  AudioConfig.REVERB_REFL_GAIN_MAX,  t);
        float reflDelay  = lerp(AudioConfig.REVERB_REFL_DELAY_MIN, AudioConfig.REVERB_REFL_DELAY_MAX, t);
        float lateGain   = lerp(AudioConfig.REVERB_LATE_GAIN_MIN,  AudioConfig.REVERB_LATE_GAIN_MAX,  t);
        float lateDelay  = lerp(AudioConfig.REVERB_LATE_DELAY_MIN, AudioConfig.REVERB_LATE_DELAY_MAX, t);

        try {
            if (usingEax) {
                // Each value is clamped to the range EFX accepts for that parameter before it is
                // written.
                EXTEfx.alEffectf(reverbEffect, EXTEfx.AL_EAXREVERB_DENSITY,           clamp(density,  0f, 1f));
                EXTEfx.alEffectf(reverbEffect, EXTEfx.AL_EAXREVERB_DIFFUSION,         clamp(diffusion, 0f, 1f));
                EXTEfx.alEffectf(reverbEffect, EXTEfx.AL_EAXREVERB_GAIN,              clamp(gain,     0f, 1f));
                EXTEfx.alEffectf(reverbEffect, EXTEfx.AL_EAXREVERB_GAINHF,            clamp(gainHF,   0f, 1f));
                EXTEfx.alEffectf(reverbEffect, EXTEfx.AL_EAXREVERB_DECAY_TIME,        clamp(decayTime, 0.1f, 20f));
                EXTEfx.alEffectf(reverbEffect, EXTEfx.AL_EAXREVERB_DECAY_HFRATIO,     AudioConfig.REVERB_DECAY_HF_RATIO);
                EXTEfx.alEffectf(reverbEffect, EXTEfx.AL_EAXREVERB_REFLECTIONS_GAIN,  clamp(reflGain,   0f,  3.16f));
                EXTEfx.alEffectf(reverbEffect, EXTEfx.AL_EAXREVERB_REFLECTIONS_DELAY, clamp(reflDelay,  0f,  0.3f));
                EXTEfx.alEffectf(reverbEffect, EXTEfx.AL_EAXREVERB_LATE_REVERB_GAIN,  clamp(lateGain,   0f, 10f));
                EXTEfx.alEffectf(reverbEffect, EXTEfx.AL_EAXREVERB_LATE_REVERB_DELAY, clamp(lateDelay,  0f,  0.1f));
                EXTEfx.alEffectf(reverbEffect, EXTEfx.AL_EAXREVERB_AIR_ABSORPTION_GAINHF, AudioConfig.REVERB_AIR_ABSORPTION_GAINHF);
                // A room rolloff of 0 keeps source distance from attenuating the reverberated
                // sound.
                EXTEfx.alEffectf(reverbEffect, EXTEfx.AL_EAXREVERB_ROOM_ROLLOFF_FACTOR,   0.f);

            } else {
                EXTEfx.alEffectf(reverbEffect, EXTEfx.AL_REVERB_DENSITY,           clamp(density,  0f, 1f));
                EXTEfx.alEffectf(reverbEffect, EXTEfx.AL_REVERB_DIFFUSION,         clamp(diffusion, 0f, 1f));
                EXTEfx.alEffectf(reverbEffect, EXTEfx.AL_REVERB_GAIN,              clamp(gain,     0f, 1f));
                EXTEfx.alEffectf(reverbEffect, EXTEfx.AL_REVERB_GAINHF,            clamp(gainHF,   0f, 1f));
                EXTEfx.alEffectf(reverbEffect, EXTEfx.AL_REVERB_DECAY_TIME,        clamp(decayTime, 0.1f, 20f));
                EXTEfx.alEffectf(reverbEffect, EXTEfx.AL_REVERB_DECAY_HFRATIO,     AudioConfig.REVERB_DECAY_HF_RATIO);
                EXTEfx.alEffectf(reverbEffect, EXTEfx.AL_REVERB_REFLECTIONS_GAIN,  clamp(reflGain,   0f,  3.16f));
                EXTEfx.alEffectf(reverbEffect, EXTEfx.AL_REVERB_REFLECTIONS_DELAY, clamp(reflDelay,  0f,  0.3f));
                EXTEfx.alEffectf(reverbEffect, EXTEfx.AL_REVERB_LATE_REVERB_GAIN,  clamp(lateGain,   0f, 10f));
                EXTEfx.alEffectf(reverbEffect, EXTEfx.AL_REVERB_LATE_REVERB_DELAY, clamp(lateDelay,  0f,  0.1f));
                EXTEfx.alEffectf(reverbEffect, EXTEfx.AL_REVERB_AIR_ABSORPTION_GAINHF, AudioConfig.REVERB_AIR_ABSORPTION_GAINHF);
            }

            // An effect slot holds a copy of the effect's parameters, so the effect is re-attached
            // after every change to make the new values audible.
            EXTEfx.alAuxiliaryEffectSloti(effectSlot, EXTEfx.AL_EFFECTSLOT_EFFECT, reverbEffect);
            checkAl("updateFromRoom");

        } catch (Exception e) {
        }
    }

    /**
     * Frees both per-source filters and drops the base gain; a later apply call for the same id
     * generates new filters.
     */
    public void cleanupSource(int alSourceId) {
        Integer cf = crossoverFilters.remove(alSourceId);
        if (cf != null) EXTEfx.alDeleteFilters(cf);

        Integer sf = sendFilters.remove(alSourceId);
        if (sf != null) EXTEfx.alDeleteFilters(sf);

        baseGains.remove(alSourceId);
    }

    public boolean isInitialized()  { return initialized; }
    public boolean isEfxSupported() { return efxSupported; }

    /**
     * Deletes every filter, the slot and the effect, then resets all state so that initialize can
     * run again.
     */
    public void cleanup() {
        if (!initialized) return;

        try {
            for (int f : crossoverFilters.values()) EXTEfx.alDeleteFilters(f);
            for (int f : sendFilters.values())      EXTEfx.alDeleteFilters(f);

            if (effectSlot >= 0) EXTEfx.alDeleteAuxiliaryEffectSlots(effectSlot);
            if (reverbEffect >= 0) EXTEfx.alDeleteEffects(reverbEffect);

        } catch (Exception e) {
        }

        // State is reset even when a delete above threw.
        crossoverFilters.clear();
        sendFilters.clear();
        baseGains.clear();

        effectSlot   = -1;
        reverbEffect = -1;
        initialized  = false;
        efxSupported = false;
        usingEax     = false;

        SEFMain.LOGGER.info("ReverbManager: cleanup");
    }

    // helpers

    private static float lerp(float a, float b, float t) { return a + t * (b - a); }
    private static float clamp(float v, float min, float max) { return Math.max(min, Math.min(max, v)); }

    // clears the pending OpenAL error state
    private static void checkAl(String tag) {
        AL10.alGetError();
    }
}
