// Stand-in for Minecraft's net.minecraft.world.flag.FeatureFlagSet, holding only the members this mod calls.
package net.minecraft.world.flag;

public final class FeatureFlagSet {
    public static final FeatureFlagSet VANILLA = new FeatureFlagSet();
}
