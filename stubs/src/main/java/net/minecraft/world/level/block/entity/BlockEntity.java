// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BlockEntity, holding only the members this mod calls.
package net.minecraft.world.level.block.entity;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.registries.ForgeRegistries;

public abstract class BlockEntity {
    private final BlockEntityType<?> type;
    @Nullable
    protected Level f_58857_;
    protected final BlockPos f_58858_;
    protected boolean f_58859_;
    private BlockState blockState;

    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        this.type = type;
        this.f_58858_ = pos;
        this.blockState = state;
    }

    public BlockEntityType<?> m_58903_() { return type; }
    public BlockPos m_58899_() { return f_58858_; }
    public BlockState m_58900_() { return blockState; }
    @Nullable
    public Level m_58904_() { return f_58857_; }
    public void m_142339_(Level level) { this.f_58857_ = level; }

    /** The level keeps the entity's block state current when the block changes state. */
    public void m_155250_(BlockState state) { this.blockState = state; }

    public void m_142466_(CompoundTag tag) {
    }

    protected void m_183515_(CompoundTag tag) {
    }

    public final CompoundTag m_187482_() {
        CompoundTag tag = new CompoundTag();
        m_183515_(tag);
        return tag;
    }

    /** The saved data with the type id and position, as a chunk stores it. */
    public final CompoundTag m_187480_() {
        CompoundTag tag = m_187482_();
        ResourceLocation id = ForgeRegistries.BLOCK_ENTITY_TYPES.getKey(type);
        // An unregistered type just leaves the id out in this stub; the real class throws.
        if (id != null) tag.m_128359_("id", id.toString());
        tag.m_128405_("x", f_58858_.m_123341_());
        tag.m_128405_("y", f_58858_.m_123342_());
        tag.m_128405_("z", f_58858_.m_123343_());
        return tag;
    }

    /** Writes the saved data into the stack's BlockEntityTag, so that placing the item restores it. */
    public void m_187476_(ItemStack stack) {
        BlockItem.m_186338_(stack, type, m_187482_());
    }

    /** Marks the chunk for saving; the level also hears of it. */
    public void m_6596_() {
        // Unlike the real method, this does not update comparators next to the block.
        if (f_58857_ != null) f_58857_.blockEntityChanged(f_58858_);
    }

    /** The data a client gets with the chunk. */
    public CompoundTag m_5995_() {
        return new CompoundTag();
    }

    @Nullable
    public Packet<ClientGamePacketListener> m_58483_() {
        return null;
    }

    public boolean m_58901_() { return f_58859_; }
    public void m_7651_() { this.f_58859_ = true; }
    public void m_6339_() { this.f_58859_ = false; }

    /** Forge: called when the entity joins a level. */
    public void onLoad() {
    }

    /** Forge: the client's handling of the chunk data from getUpdateTag. */
    public void handleUpdateTag(CompoundTag tag) {
        m_142466_(tag);
    }

    /** Forge: the client's handling of getUpdatePacket. */
    public void onDataPacket(Object connection, ClientboundBlockEntityDataPacket packet) {
        CompoundTag tag = packet.m_131708_();
        if (tag != null) m_142466_(tag);
    }

    /** Forge: a capability the entity offers on a side. */
    public <T> LazyOptional<T> getCapability(Capability<T> cap, @Nullable Direction side) {
        return LazyOptional.empty();
    }

    public <T> LazyOptional<T> getCapability(Capability<T> cap) {
        return getCapability(cap, null);
    }

    /** Forge: called when the entity is removed, to drop the capabilities it handed out. */
    public void invalidateCaps() {
    }
}
