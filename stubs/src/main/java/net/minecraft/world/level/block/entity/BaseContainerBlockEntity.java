// Stand-in for Minecraft's net.minecraft.world.level.block.entity.BaseContainerBlockEntity, holding only the members this mod calls.
package net.minecraft.world.level.block.entity;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.state.BlockState;

public abstract class BaseContainerBlockEntity extends BlockEntity implements Container, MenuProvider {
    @Nullable
    private Component name;

    protected BaseContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Reads and writes the name as plain text; the game stores CustomName as JSON text.
        if (tag.m_128441_("CustomName")) name = Component.m_237113_(tag.m_128461_("CustomName"));
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        if (name != null) tag.m_128359_("CustomName", name.getString());
    }

    public void m_58638_(@Nullable Component name) { this.name = name; }
    public boolean m_8077_() { return name != null; }
    @Nullable
    public Component m_7770_() { return name; }

    protected abstract Component m_6820_();

    protected abstract AbstractContainerMenu m_6555_(int id, Inventory inventory);

    @Override
    public Component m_5446_() {
        return name != null ? name : m_6820_();
    }

    @Override
    @Nullable
    public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) {
        // Never refused here; the game returns null when the container's lock bars the player.
        return m_6555_(id, inventory);
    }
}
