// Stand-in for Minecraft's net.minecraft.client.renderer.item.ClampedItemPropertyFunction, holding only the members this mod calls: a value of an item stack that picks its model.
package net.minecraft.client.renderer.item;

import javax.annotation.Nullable;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

@FunctionalInterface
public interface ClampedItemPropertyFunction {
    /** The property's value for the stack (held by the entity, in the level, with the seed). */
    float m_142187_(ItemStack stack, @Nullable ClientLevel level, @Nullable LivingEntity entity, int seed);
}
