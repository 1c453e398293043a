/*
 * Provides a 27-slot road case container that opens with the shulker box menu. Any item whose
 * block is a RoadCaseBlock is rejected, so one case cannot go inside another. Saving and loading
 * skip the item list whenever the loot-table checks of the base class take over.
 */
package dorberen.dev.sef.blocks.entities.other;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ShulkerBoxMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import dorberen.dev.sef.blocks.RoadCaseBlock;
import dorberen.dev.sef.registry.RegisterBlocks;

public class RoadCaseBE extends RandomizableContainerBlockEntity {

    /**
     * The initial size matches the 27 returned by m_6643_. A list of any other length would not
     * fit the menu.
     */
    private NonNullList<ItemStack> items = NonNullList.m_122780_(27, ItemStack.f_41583_);

    public RoadCaseBE(BlockPos pos, BlockState state) {
        super(RegisterBlocks.ROAD_CASE_BE.get(), pos, state);
    }

    @Override
    protected NonNullList<ItemStack> m_7086_() {
        return this.items;
    }

    @Override
    protected void m_6520_(NonNullList<ItemStack> items) {
        // Replaces the whole list rather than copying into it, so the base class and this field
        // share the given list.
        this.items = items;
    }

    @Override
    protected Component m_6820_() {
        // The title is built from a translation key.
        return Component.m_237115_("sefcontainers.sef.road_case");
    }

    @Override
    protected AbstractContainerMenu m_6555_(int id, Inventory playerInventory) {
        return new ShulkerBoxMenu(id, playerInventory, this);
    }

    @Override
    public int m_6643_() {
        return 27;
    }

    @Override
    public boolean m_7013_(int index, ItemStack stack) {
        // Block.m_49814_ maps the item to its block, so only road-case items are refused and every
        // other item is allowed.
        return !(Block.m_49814_(stack.m_41720_()) instanceof RoadCaseBlock);
    }

    // --- Salvataggio Oggetti ---
    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // A fresh empty list sized by m_6643_ clears items left from any earlier load before the
        // saved ones go in.
        this.items = NonNullList.m_122780_(this.m_6643_(), ItemStack.f_41583_);
        // Se c'è una LootTable non carica gli oggetti, altrimenti carica gli oggetti salvati
        if (!this.m_59631_(tag)) {
            ContainerHelper.m_18980_(tag, this.items);
        }
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // Items are written only when m_59634_ returns false, mirroring the load side.
        if (!this.m_59634_(tag)) {
            ContainerHelper.m_18973_(tag, this.items);
        }
    }
}
