// Stand-in for Minecraft's net.minecraft.core.HolderLookup: the mod only passes its Provider on, so nothing can be looked up here.
package net.minecraft.core;

public interface HolderLookup {
    /** The lookup of every registry. */
    interface Provider {
    }
}
