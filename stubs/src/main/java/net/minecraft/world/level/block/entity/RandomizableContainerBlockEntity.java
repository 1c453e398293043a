// Stand-in for Minecraft's net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity, holding only the members this mod calls.
package net.minecraft.world.level.block.entity;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public abstract class RandomizableContainerBlockEntity extends BaseContainerBlockEntity {
    @Nullable
    protected ResourceLocation f_59605_;

    protected RandomizableContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    protected abstract NonNullList<ItemStack> m_7086_();

    protected abstract void m_6520_(NonNullList<ItemStack> items);

    /** Reads a loot table name in place of the contents; true when there was one. */
    protected boolean m_59631_(CompoundTag tag) {
        if (tag.m_128441_("LootTable")) {
            f_59605_ = new ResourceLocation(tag.m_128461_("LootTable"));
            return true;
        }
        return false;
    }

    protected boolean m_59634_(CompoundTag tag) {
        if (f_59605_ == null) return false;
        tag.m_128359_("LootTable", f_59605_.toString());
        return true;
    }

    /** Fills the container from its loot table, once; the stand-in has no loot tables to roll, so it only drops the name. */
    public void m_59640_(@Nullable Player player) {
        f_59605_ = null;
    }

    @Override
    public boolean m_7983_() {
        m_59640_(null);
        return m_7086_().stream().allMatch(ItemStack::m_41619_);
    }

    @Override
    public ItemStack m_8020_(int slot) {
        m_59640_(null);
        return m_7086_().get(slot);
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        m_59640_(null);
        // The real setItem also trims the stack to the container's stack limit; this stub does
        // not.
        m_7086_().set(slot, stack);
        m_6596_();
    }
}
