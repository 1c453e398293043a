/*
 * An entity created through RegisterEntities.SEAT that stores no data of its own, since its three
 * data hooks are empty. On the server tick it calls m_146870_ on itself once the collection from
 * m_20197_ is empty.
 */
package dorberen.dev.sef.entities;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import dorberen.dev.sef.registry.RegisterEntities;

public class GenericMountingEntity extends Entity {
    public GenericMountingEntity(EntityType<?> entityType, Level level) {
        super(entityType, level);
        this.f_19794_ = true;
    }

    /**
     * Adds 0.5 to the first and last values read from pos and yOffset to the middle one before
     * passing them to m_6034_.
     */
    public GenericMountingEntity(Level level, BlockPos pos, double yOffset) {
        this(RegisterEntities.SEAT.get(), level);

        this.m_6034_(pos.m_123341_() + 0.5, pos.m_123342_() + yOffset, pos.m_123343_() + 0.5);

    }

    @Override
    protected void m_8097_() { }

    @Override
    protected void m_7378_(CompoundTag pCompound) {}

    @Override
    protected void m_7380_(CompoundTag pCompound) {}


    @Override
    public void m_8119_() {
        super.m_8119_();
        //Server side
        if (!this.m_9236_().f_46443_) {
            if (this.m_20197_().isEmpty())
                this.m_146870_();
        }
    }

    @Override
    public boolean m_6087_() {
        return false;
    }

    /**
     * Returns true only while m_20197_ is empty.
     */
    @Override
    protected boolean m_7310_(Entity pEntity) {
        return m_20197_().isEmpty();
    }

    @Override
    public Vec3 m_7688_(LivingEntity pEntity) {
        return this.m_20182_();
    }
}
