/*
 * Holds the mod's settings in two layers: plain static flags read through getters, and Forge
 * config values built once in the static initializer. The client builder defines three booleans
 * inside one section, while the common builder opens and closes a section with no entries.
 * register() hands only the client spec to Forge, so the BooleanValue fields can be read only
 * after that config has loaded.
 */
package dorberen.dev.sef.config;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;

/**
 * Class for the mod configuration
 */
public class ConfigManager {
    /**
     * Nothing in this class assigns these two, so their getters return false unless these initial
     * values are changed.
     */
    private static boolean DEBUG_INFO = false;
    private static boolean DEBUG_DIRECTIVITY = false;

    /**
     * The only flag with a setter. Callers can change it at run time, but it is a plain static
     * field, so it is not written to any config file.
     */
    private static boolean SHOW_DEVICE_LINKS = false;

    public static boolean canShowDeviceLinks() {
        return SHOW_DEVICE_LINKS;
    }

    public static boolean canShowDebugInfo() {
        return DEBUG_INFO;
    }

    public static boolean canShowDebugDirectivity() {
        return DEBUG_DIRECTIVITY;
    }

    public static void setShowDeviceLinks(boolean value) {
        SHOW_DEVICE_LINKS = value;
    }

    //Builders
    private static final ForgeConfigSpec.Builder COMMON_BUILDER = new ForgeConfigSpec.Builder();
    private static final ForgeConfigSpec.Builder CLIENT_BUILDER = new ForgeConfigSpec.Builder();

    public static final ForgeConfigSpec.BooleanValue DEBUG_OVERLAY;
    public static final ForgeConfigSpec.BooleanValue CLOSE_EDITOR_ON_SPEAKER_RESET;
    public static final ForgeConfigSpec.BooleanValue SOUND_PHYSICS;

    //Specs
    private static final ForgeConfigSpec COMMON_SPEC;
    private static final ForgeConfigSpec CLIENT_SPEC;

    static {
        //Common
        COMMON_BUILDER.push("----General Config----");
        COMMON_BUILDER.pop();

        //Client
        CLIENT_BUILDER.push("----Client Config----");
        // Each define must come between push and pop so that its key sits under the client
        // section. The second argument is the default used when the file lacks the key.
        DEBUG_OVERLAY = CLIENT_BUILDER.
                comment("Debug Overlay")
                .define("debugOverlay",false);

        CLOSE_EDITOR_ON_SPEAKER_RESET = CLIENT_BUILDER.
                comment("Closes the editor when the speaker resets itself")
                .define("enableEditorExitOnReset",true);

        SOUND_PHYSICS = CLIENT_BUILDER.
                comment("Enable Sound Physics")
                .define("enableSoundPhysics",true);

        CLIENT_BUILDER.pop();

        COMMON_SPEC = COMMON_BUILDER.build();
        CLIENT_SPEC = CLIENT_BUILDER.build();
    }

    /**
     * Registers the client configuration
     */
    public static void register() {
        ModLoadingContext.get().registerConfig(ModConfig.Type.CLIENT,CLIENT_SPEC);
    }
}
