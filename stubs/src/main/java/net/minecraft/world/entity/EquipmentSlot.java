// Stand-in for Minecraft's net.minecraft.world.entity.EquipmentSlot, holding only the members this mod calls.
package net.minecraft.world.entity;

public enum EquipmentSlot {
    MAINHAND, OFFHAND
}
