package dorberen.dev.sef.audio.phys;

/**
 * AudioPhysicsConfig
 *
 * Costanti centralizzate per il modello acustico.
 * Modificare qui per bilanciare/ottimizzare il sistema audio client-side.
 */
public final class AudioPhysicsConfig {

    /**
     * Holds constants only and is never instantiated.
     */
    private AudioPhysicsConfig() {}

    // ════════════════════════════════════════════════════════════════════════
    // REVERB
    // ════════════════════════════════════════════════════════════════════════

    /** Scaling factor for decay times. */
    public static final float REVERB_ROOM_SCALE = 32.0f;

    /** Decay base [s] minimo. */
    public static final float REVERB_DECAY_MIN = 0.40f;

    /** Decay base [s] massimo. */
    public static final float REVERB_DECAY_MAX = 2.00f;

    /** Densità riverbero minima. */
    public static final float REVERB_DENSITY_MIN = 0.30f;

    /** Densità riverbero massima. */
    public static final float REVERB_DENSITY_MAX = 1.00f;

    /** Diffusione riverbero minima. */
    public static final float REVERB_DIFFUSION_MIN = 0.60f;

    /** Diffusione riverbero massima. */
    public static final float REVERB_DIFFUSION_MAX = 1.00f;

    /** Guadagno riverbero (min/max). */
    public static final float REVERB_GAIN_MIN = 0.20f;
    /**
     * Each MIN/MAX pair bounds one reverb parameter, so keep MIN at or below MAX.
     */
    public static final float REVERB_GAIN_MAX = 0.70f;

    /**
     * Air absorption gainHF del reverb.
     * 1.0 = nessun assorbimento atmosferico alle alte frequenze.
     */
    public static final float REVERB_AIR_ABSORPTION_GAINHF = 0.994f;

    /** Early Reflections gain. */
    public static final float REVERB_REFL_GAIN_MIN = 0.05f;
    public static final float REVERB_REFL_GAIN_MAX = 0.45f;

    public static final float REVERB_REFL_DELAY_MIN = 0.005f;
    /**
     * This range starts earlier than the late-reverb delay range of 0.010–0.050, so reflections
     * can precede the late tail.
     */
    public static final float REVERB_REFL_DELAY_MAX = 0.030f;

    /** Late Reverb gain. */
    public static final float REVERB_LATE_GAIN_MIN = 0.10f;
    public static final float REVERB_LATE_GAIN_MAX = 0.75f;

    public static final float REVERB_LATE_DELAY_MIN = 0.010f;
    /**
     * The late-reverb delay range overlaps the reflection range from 0.010 to 0.030.
     */
    public static final float REVERB_LATE_DELAY_MAX = 0.050f;

    /** Ratio HF Decay (Muffle factor). */
    public static final float REVERB_DECAY_HF_RATIO = 0.83f;

    /**
     * Wet send for enclosed (indoor) sources.
     */
    public static final float REVERB_SEND_WET_ENCLOSED = 1.0f;

    /** Wet send fisso per sorgente open-ended. */
    public static final float REVERB_SEND_WET_OPEN = 0.3f;

    // ════════════════════════════════════════════════════════════════════════
    // RAY-CASTING OCCLUSIONE
    // ════════════════════════════════════════════════════════════════════════

    /** Raggio massimo orizzontale [blocchi] per il ray-casting. */
    public static final int OCCLUSION_MAX_RAY_DIST = 165;

    /**
     * Altezza massima del ceiling check verticale [blocchi verso il cielo].
     */
    public static final int OCCLUSION_MAX_CEIL_CHECK = 120;

    /**
     * Blocchi solidi necessari per classificare la sorgente come occlusa.
     */
    public static final float OCCLUSION_BLOCKS_FOR_FULL = 4.0f;

    /**
     * Velocità di interpolazione dry.
     * Più bassa = transizione più lenta.
     */
    public static final float OCCLUSION_LERP = 0.35f;

    /**
     * Intervallo di ri-classificazione occlusione [tick].
     * 4 tick = 0.2s.
     */
    public static final int OCCLUSION_INTERVAL_TICKS = 4;

    /**
     * Intervallo ricalcolo reverb [tick].
     * 40 tick = 2s.
     */
    public static final int REVERB_INTERVAL_TICKS = 40;

    /**
     * Factor che limita il wetSend quando la sorgente è occlusa.
     */
    public static final float REVERB_OCCLUSION_WET_SUB  = 0.25f;
    /**
     * The subwoofer factor is the lowest of the two, so occluded subs keep the least wet send.
     */
    public static final float REVERB_OCCLUSION_WET_FULL = 0.85f;

    // ── Occlusion factor per materiale ──────────────────────────────────────

    /**
     * Occlusione parziale per blocchi "morbidi" (wool, leaves).
     */
    public static final float OCCLUSION_FACTOR_WOOL   = 0.6f;
    /**
     * Soft blocks sit below the default of 1.0, so they block less than other solid blocks, and
     * leaves least of all.
     */
    public static final float OCCLUSION_FACTOR_LEAVES = 0.4f;

    /** Occlusion piena per tutti gli altri blocchi solidi. */
    public static final float OCCLUSION_FACTOR_DEFAULT = 1.0f;

    // ── Absorption per materiale ─────────────────────────────────────────────
    public static final float ABSORPTION_WOOL    = 0.45f;
    public static final float ABSORPTION_LEAVES  = 0.35f;
    public static final float ABSORPTION_LOGS    = 0.10f;
    public static final float ABSORPTION_PLANKS  = 0.12f;
    public static final float ABSORPTION_SAND    = 0.25f;
    public static final float ABSORPTION_ICE     = 0.01f;
    public static final float ABSORPTION_STONE   = 0.03f;
    public static final float ABSORPTION_DEFAULT = 0.05f;
    public static final float ABSORPTION_OPEN    = 0.08f;  // fully open space

    // ── Tier 1: SUBWOOFER ──────────────────────────────────────────────────

    /** Occlusion curve steepness per sub. */
    public static final float OCCLUSION_CURVE_SUB = 0.4f;

    /** Dry floor for total occlusion (Sub). */
    public static final float OCCLUSION_FLOOR_SUB = 0.4f;

    // ── Tier 2: MIDRANGE ───────────────────────────────────────────────────

    /**
     * Occlusion curve steepness per mid.
     */
    public static final float OCCLUSION_CURVE_MID = 2.5f;

    /**
     * Dry floor Mid.
     */
    public static final float OCCLUSION_FLOOR_MID     = 0.02f;
    public static final float OCCLUSION_MID_LF_BASE   = 0.15f;
    public static final float OCCLUSION_MID_LF_SLOPE  = 0.12f;

    // ── Tier 3: FULLRANGE ──────────────────────────────────────────────────

    public static final float OCCLUSION_CURVE_FULL = 2.2f;

    /**
     * Dry floor per full con piena occlusione.
     */
    public static final float OCCLUSION_FLOOR_FULL = 0.05f;

    /**
     * HF curve steepness per full con ostacoli.
     */
    public static final float OCCLUSION_HF_CURVE_FULL = 0.5f;
    public static final float OCCLUSION_HF_SCALE_FULL = 0.15f;
    public static final float OCCLUSION_HF_FLOOR_FULL = 0.02f;

    // ── Wet send shaping ───────────────────────────────────────────────────

    /** Wet send shaping for FULL and MID speakers. */
    public static final float REVERB_SEND_HF_BASE_FULL  = 0.3f;
    public static final float REVERB_SEND_HF_SLOPE_FULL = 0.7f;
    public static final float REVERB_SEND_LF_MID        = 0.15f;

    // ════════════════════════════════════════════════════════════════════════
    // SPAZIALIZZAZIONE DIREZIONALE
    //
    // Angoli di "ventaglio" per far rispondere il canale diretto alla
    // forma direzionale del cono.  Il canale diretto si affievolisce
    // progressivamente da inner a outer.
    // ════════════════════════════════════════════════════════════════════════

    /** Ventaglio INNER sub [°]. */
    public static final float DIR_SUB_INNER = 360.0f; // Omni

    /** Ventaglio OUTER sub [°]. */
    public static final float DIR_SUB_OUTER = 360.0f; // Omni

    /** Canale diretto sub — costante ad ogni angolo (omnidirezionale). */
    public static final float DIR_SUB_GAIN  = 1.0f;

    /** Ventaglio INNER mid [°]. */
    public static final float DIR_MID_INNER = 60.0f;

    /** Ventaglio OUTER mid [°]. */
    public static final float DIR_MID_OUTER = 130.0f;

    /** Guadagno del canale diretto mid fuori dal ventaglio. */
    public static final float DIR_MID_GAIN = 0.0f;

    /** Ventaglio INNER fullrange [°]. */
    public static final float DIR_FULL_INNER = 90.0f;

    /** Ventaglio OUTER fullrange [°]. */
    public static final float DIR_FULL_OUTER = 200.0f;

    /** Guadagno del canale diretto full fuori dal ventaglio. */
    public static final float DIR_FULL_GAIN = 0.15f;

    /** Minimo dry fuori ventaglio per la voce mid. */
    public static final float DIR_MIN_GAIN_MID = 0.02f;

    /** Minimo dry fuori ventaglio per la voce full. */
    public static final float DIR_MIN_GAIN_FULL = 0.35f;
}
