// Stand-in for Minecraft's net.minecraft.world.entity.MobCategory, holding only the members this mod calls.
package net.minecraft.world.entity;

public enum MobCategory {
    MISC
}
