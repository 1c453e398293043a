// Stand-in for Minecraft's net.minecraft.world.flag.FeatureFlags, holding only the members this mod calls.
package net.minecraft.world.flag;

public final class FeatureFlags {
    private FeatureFlags() {}

    /** The registry of every feature flag. */
    public static final FeatureFlagRegistry f_244280_ = new FeatureFlagRegistry();
}
