// Stand-in for Minecraft's net.minecraft.world.entity.LivingEntity, holding only the members this mod calls.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_8097_() {
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
    }

    /**
     * Fixed at a standing player's value, while the game derives it from size and pose.
     */
    @Override
    public float m_20192_() {
        return 1.62F;
    }
}
