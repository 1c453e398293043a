package dorberen.dev.sef.audio.phys;

@SuppressWarnings("ALL")
public final class AudioConfig {
    private AudioConfig() {}

    //Frequency
    /** Sample rate in Hz. */
    public static final int SAMPLE_RATE = 44100;

    // ── Output & Gain ─────────────────────────────────────────────────────────
    /** Upper gain limit. */
    public static final float MAX_SAFE_GAIN        = 1.0f;
    /** Base volume. */
    public static final float BASE_VOLUME          = 1.0f;
    /** OpenAL reference distance. */
    public static final float REF_DISTANCE         = 256.0f;
    /** OpenAL max distance. */
    public static final float MAX_DISTANCE         = 256.0f;
    /** Rolloff factor. */
    public static final float ROLL_OFF             = 1.0f;
    /** Distance gain. */
    public static volatile float DIST_GAIN = 0.0f;


    // ── Reverb algorithm parameters ───────────────────────────────────────────

    /** Global reverb intensity multiplier. */
    public static final float REVERB_INTENSITY = 2.0f;
    /** Average room distance at which the reverb parameters reach their maximum (t = 1). */
    public static final float REVERB_ROOM_SCALE = 30.0f;


    // Interpolation limits from small rooms to large caves.
    public static final float REVERB_DECAY_MIN = 0.25f;     // Very short decay for rooms
    /**
     * Decay, density and the other MIN/MAX pairs are interpolated by t = average room distance /
     * REVERB_ROOM_SCALE. For example, an average of 15 gives t = 0.5 and a decay of 0.875 s before
     * absorption scaling.
     */
    public static final float REVERB_DECAY_MAX = 1.5f;

    public static final float REVERB_DENSITY_MIN = 0.2f;
    public static final float REVERB_DENSITY_MAX = 0.8f;

    public static final float REVERB_DIFFUSION_MIN = 0.5f;
    public static final float REVERB_DIFFUSION_MAX = 0.9f;

    public static final float REVERB_GAIN_MIN = 0.08f;
    public static final float REVERB_GAIN_MAX = 0.6f;

    /**
     * These two are interpolated in reverse order: MAX applies to small rooms and MIN at t = 1, so
     * larger spaces sound darker.
     */
    public static final float REVERB_GAINHF_MIN = 0.3f;
    public static final float REVERB_GAINHF_MAX = 0.85f;

    public static final float REVERB_REFL_GAIN_MIN = 0.03f;
    public static final float REVERB_REFL_GAIN_MAX = 0.5f;

    /**
     * Reflection and late delays are in seconds. The reverb update clamps them to at most 0.3 s
     * and 0.1 s respectively.
     */
    public static final float REVERB_REFL_DELAY_MIN = 0.005f;
    public static final float REVERB_REFL_DELAY_MAX = 0.025f;

    public static final float REVERB_LATE_GAIN_MIN = 0.04f;
    public static final float REVERB_LATE_GAIN_MAX = 0.6f;

    public static final float REVERB_LATE_DELAY_MIN = 0.008f;
    public static final float REVERB_LATE_DELAY_MAX = 0.04f;

    /**
     * Applied unchanged whatever the room size.
     */
    public static final float REVERB_DECAY_HF_RATIO = 0.75f;

    // ── EXT_efx send filter ───────────────────────────────────────────────────
    /** Air absorption gainHF of the reverb effect. */
    public static final float REVERB_AIR_ABSORPTION_GAINHF = 1.0f;
    /** Send wet gain for enclosed spaces. */
    public static final float REVERB_SEND_WET_ENCLOSED = 0.9f;
    /** Send wet gain for open-air spaces. */
    public static final float REVERB_SEND_WET_OPEN = 0.24f;
    public static final int OCCLUSION_MAX_RAY_DIST = 512;
    public static final int OCCLUSION_MAX_CEIL_CHECK = 120;
    public static final float OCCLUSION_BLOCKS_FOR_FULL = 5.0f;
    public static final float OCCLUSION_LERP = 0.95f;
    /** How often to re-run occlusion (every N ticks). */
    public static final int OCCLUSION_INTERVAL_TICKS = 4;

    /**
     * How often (in ticks) to re-run the reverb room profile.
     */
    public static final int REVERB_INTERVAL_TICKS = 40;

    // ── Occlusion & Transmission config ──────
    /** Fraction of the occlusion that reduces the SUB reverb send. */
    public static final float REVERB_OCCLUSION_WET_SUB = 0.15f;
    /** Fraction of the occlusion that reduces the reverb send of other speaker types. */
    public static final float REVERB_OCCLUSION_WET_FULL = 0.7f;
    /**
     * Tuning the Transmission / Occlusion acoustic properties of materials.
     */
    public static final float OCCLUSION_FACTOR_WOOL = 0.55f;
    public static final float OCCLUSION_FACTOR_LEAVES = 0.35f;
    public static final float OCCLUSION_FACTOR_DEFAULT = 1.0f;

    /** Material absorption coefficients (lower = more reflective, higher = more absorbent). */
    public static final float ABSORPTION_WOOL    = 0.45f;
    /**
     * The room's absorption becomes decay factor = 1 - absorption * 3, clamped to 0.2..1. Stone
     * (0.001) gives 0.997, logs (0.10) give 0.7, and any value of 0.267 or more hits the 0.2
     * floor.
     */
    public static final float ABSORPTION_LEAVES  = 0.35f;
    public static final float ABSORPTION_LOGS    = 0.10f;
    public static final float ABSORPTION_PLANKS  = 0.12f;
    public static final float ABSORPTION_SAND    = 0.25f;
    public static final float ABSORPTION_ICE     = 0.01f;
    public static final float ABSORPTION_STONE   = 0.001f;
    public static final float ABSORPTION_DEFAULT = 0.01f;
    public static final float ABSORPTION_OPEN    = 0.08f;

    /** Occlusion curve exponent for SUB — controls how steeply gain falls with obstruction.
     *  0.2 is a very gentle curve: even moderate obstruction keeps signal audible.
     *  Combined with floor=0.40 so sub never fully cuts out. */
    public static final float OCCLUSION_CURVE_SUB = 0.20f;
    /**
     * SUB gain is max(0.40, (1 - occlusion)^0.2). Occlusion 0.9 gives about 0.63, and full
     * occlusion falls to the 0.40 floor.
     */
    public static final float OCCLUSION_FLOOR_SUB = 0.40f;

    /** Occlusion curve exponent for MID/HIGH — steeper so mid frequencies block properly. */
    public static final float OCCLUSION_CURVE_MID = 2.5f;
    /**
     * MID gain is (1 - occlusion)^2.5. Occlusion 0.5 gives about 0.18, and the 0.02 floor takes
     * over above roughly 0.79.
     */
    public static final float OCCLUSION_FLOOR_MID = 0.02f;

    /** MID/HIGH low-frequency gain during occlusion: base plus slope times occlusion,
     *  so a small LF bleed passes through walls. */
    public static final float OCCLUSION_MID_LF_BASE  = 0.15f;
    /**
     * LF gain runs from 0.15 at no occlusion to 0.27 at full occlusion; the filter code clamps it
     * at 0.27.
     */
    public static final float OCCLUSION_MID_LF_SLOPE = 0.12f;

    // ── EXT_efx send filter mapping ───────────────────────────────────────────

    /**
     * Reverb send gainHF scaling. Scales with the reverb wet gain, with an
     * offset so that sources with a low wet gain keep some high-end.
     */
    public static final float REVERB_SEND_HF_BASE_FULL  = 0.25f;  // gainHF at zero wet gain
    /**
     * For example, wet 0.9 gives gainHF 0.745 and wet 0.24 gives 0.382.
     */
    public static final float REVERB_SEND_HF_SLOPE_FULL = 0.55f;  // how fast gainHF rises with wet gain

    /** Mid reverb send: some LF so mid has low body in the reverb. */
    public static final float REVERB_SEND_LF_MID        = 0.12f;

    /** Mid speaker crossover boost multiplier. */
    public static final float MID_CROSSOVER_BOOST = 2.5f;

    // ── Directivity config ────────────────────────────────────────────────────

    /** Cone width multiplier for MID directivity. */
    public static float spread          =  1.6f;

    // ── Directivity: minimum gain floors (SpeakerDirectivity) ─────────────────
    /** Cardioid sub-types: gain when fully off-axis. */
    public static volatile float DIR_CARDIOID_SUB_MIN_GAIN = 0.06f;
    /** Endfire sub-types: gain when facing away. */
    public static volatile float DIR_ENDFIRE_SUB_MIN_GAIN  = 0.10f;

    // ── Directivity per-frame gain lerp ───────────────────────────────────────
    /**
     * Controls how fast the directional gain multiplier catches up to its target as the
     * listener rotates or moves, avoiding audible pops at the cone angle boundaries.
     */
    public static volatile float DIRECTIVITY_GAIN_LERP = 0.75f;

    /**
     * A 360-degree inner and outer cone makes the SUB omnidirectional.
     */
    public static final float DIR_SUB_INNER = 360f;
    public static final float DIR_SUB_OUTER = 360f;
    public static final float DIR_SUB_GAIN = 1.00f;
    /**
     * Computed once from spread when the class loads, so later writes to spread leave these
     * unchanged. With spread 1.6 they are 48 and 128 degrees.
     */
    public static final float DIR_MID_INNER = AudioConfig.spread * 30f;
    public static final float DIR_MID_OUTER = AudioConfig.spread * 80f;
    public static final float DIR_MID_GAIN    = 1.00f;
    /** Minimum gain for MID type when fully off-axis — linear rolloff floor. */
    public static final float DIR_MIN_GAIN_MID = 0.10f;
}
