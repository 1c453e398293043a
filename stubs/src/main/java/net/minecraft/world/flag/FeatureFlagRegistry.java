// Stand-in for Minecraft's net.minecraft.world.flag.FeatureFlagRegistry: the stand-in knows one flag set, the vanilla one.
package net.minecraft.world.flag;

public final class FeatureFlagRegistry {
    FeatureFlagRegistry() {}

    /** Every flag the registry holds. */
    public FeatureFlagSet m_247355_() {
        // Always the vanilla set here; the real registry returns every registered flag.
        return FeatureFlagSet.VANILLA;
    }
}
