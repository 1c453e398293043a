// Stand-in for Minecraft's net.minecraft.world.entity.Entity, holding only the members this mod calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private final EntityType<?> type;
    private Level level;
    private UUID uuid = UUID.randomUUID();
    private Vec3 position = Vec3.f_82478_;
    private float yRot;
    private float xRot;
    private boolean removed;
    private boolean shiftKeyDown;
    private final List<Entity> passengers = new ArrayList<>();
    @Nullable
    private Entity vehicle;
    public boolean f_19794_;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        m_8097_();
    }

    public Level m_9236_() { return level; }
    public void setLevel(Level level) { this.level = level; }

    public UUID m_20148_() { return uuid; }
    public void m_20084_(UUID id) { this.uuid = id; }

    protected abstract void m_8097_();
    protected abstract void m_7378_(CompoundTag tag);
    protected abstract void m_7380_(CompoundTag tag);

    public void m_6034_(double x, double y, double z) { this.position = new Vec3(x, y, z); }
    public Vec3 m_20182_() { return position; }
    public double m_20185_() { return position.f_82479_; }
    public double m_20186_() { return position.f_82480_; }
    public double m_20189_() { return position.f_82481_; }
    public BlockPos m_20183_() { return BlockPos.m_274446_(position); }
    public ChunkPos m_146902_() { return new ChunkPos(m_20183_()); }

    public float m_146908_() { return yRot; }
    public void m_146922_(float yaw) { this.yRot = yaw; }
    public float m_146909_() { return xRot; }
    public void m_146926_(float pitch) { this.xRot = pitch; }

    /**
     * Eye height is fixed at zero here, while the game's entity derives it from its size and pose.
     */
    public float m_20192_() { return 0.0F; }

    public Vec3 m_146892_() { return position.m_82520_(0, m_20192_(), 0); }

    public boolean m_6144_() { return shiftKeyDown; }
    public void m_20260_(boolean down) { this.shiftKeyDown = down; }
    public boolean m_6047_() { return shiftKeyDown; }

    /**
     * Does nothing per tick here, unlike the game's entity, which runs its base tick.
     */
    public void m_8119_() {
    }

    public boolean m_6087_() { return false; }

    public boolean m_213877_() { return removed; }

    /** Removes the entity: its riders step off and it leaves what it rides. */
    public void m_146870_() {
        removed = true;
        m_20153_();
        for (Entity p : new ArrayList<>(passengers)) p.m_8127_();
    }

    public List<Entity> m_20197_() { return passengers; }
    public boolean m_20159_() { return vehicle != null; }
    @Nullable
    public Entity m_20202_() { return vehicle; }

    protected boolean m_7310_(Entity passenger) { return passengers.isEmpty(); }

    /** Starts riding the vehicle if it takes this passenger (or when forced). */
    public boolean m_7998_(Entity vehicle, boolean force) {
        // No check here stops an entity riding itself or its own rider, which the game's entity
        // refuses.
        if (vehicle == this.vehicle) return false;
        if (!force && !vehicle.m_7310_(this)) return false;
        if (m_20159_()) m_8127_();
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        return true;
    }

    /** Stops riding; the rider is put where the vehicle says. */
    public void m_8127_() {
        if (vehicle != null) {
            Entity v = vehicle;
            vehicle = null;
            v.passengers.remove(this);
            if (this instanceof LivingEntity living) {
                Vec3 at = v.m_7688_(living);
                m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
            }
        }
    }

    /** Stops riding: the passenger's part of the dismount. */
    public void m_20153_() {
        m_8127_();
    }

    /**
     * Gives the vehicle's own position here, while the game's entity gives the top of its bounding
     * box.
     */
    public Vec3 m_7688_(LivingEntity passenger) {
        return position;
    }
}
