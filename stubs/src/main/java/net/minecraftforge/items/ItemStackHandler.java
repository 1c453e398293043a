// Stand-in for Forge's net.minecraftforge.items.ItemStackHandler, holding only the members this mod calls.
package net.minecraftforge.items;

import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;

public class ItemStackHandler implements IItemHandler {
    protected NonNullList<ItemStack> stacks;

    public ItemStackHandler(int size) {
        this.stacks = NonNullList.m_122780_(size, ItemStack.f_41583_);
    }

    /**
     * A slot outside the list throws the list's IndexOutOfBoundsException here and in each slot
     * method, where Forge throws a RuntimeException naming the valid range.
     */
    public void setStackInSlot(int slot, ItemStack stack) {
        stacks.set(slot, stack);
        onContentsChanged(slot);
    }

    @Override
    public int getSlots() {
        return stacks.size();
    }

    @Override
    public ItemStack getStackInSlot(int slot) {
        return stacks.get(slot);
    }

    /** Puts what fits of the stack into the slot; returns what is left. */
    @Override
    public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
        if (stack.m_41619_() || !isItemValid(slot, stack)) return stack;
        ItemStack existing = stacks.get(slot);
        int limit = Math.min(getSlotLimit(slot), stack.m_41741_());
        if (!existing.m_41619_()) {
            if (!existing.m_150930_(stack.m_41720_()) || !java.util.Objects.equals(existing.m_41783_(), stack.m_41783_())) return stack;
            limit -= existing.m_41613_();
        }
        if (limit <= 0) return stack;
        int moved = Math.min(limit, stack.m_41613_());
        if (!simulate) {
            if (existing.m_41619_()) stacks.set(slot, stack.m_255036_(moved));
            else existing.m_41769_(moved);
            onContentsChanged(slot);
        }
        return moved == stack.m_41613_() ? ItemStack.f_41583_ : stack.m_255036_(stack.m_41613_() - moved);
    }

    @Override
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        ItemStack existing = stacks.get(slot);
        if (amount <= 0 || existing.m_41619_()) return ItemStack.f_41583_;
        int moved = Math.min(amount, existing.m_41613_());
        ItemStack out = existing.m_255036_(moved);
        if (!simulate) {
            if (moved == existing.m_41613_()) stacks.set(slot, ItemStack.f_41583_);
            else existing.m_41774_(moved);
            onContentsChanged(slot);
        }
        return out;
    }

    @Override
    public int getSlotLimit(int slot) {
        return 64;
    }

    @Override
    public boolean isItemValid(int slot, ItemStack stack) {
        return true;
    }

    public CompoundTag serializeNBT() {
        ListTag list = new ListTag();
        for (int i = 0; i < stacks.size(); i++) {
            if (stacks.get(i).m_41619_()) continue;
            CompoundTag item = stacks.get(i).m_41739_(new CompoundTag());
            item.m_128405_("Slot", i);
            list.add(item);
        }
        CompoundTag tag = new CompoundTag();
        tag.m_128365_("Items", list);
        tag.m_128405_("Size", stacks.size());
        return tag;
    }

    public void deserializeNBT(CompoundTag tag) {
        // Without Size, the old stacks stay and only the listed slots are overwritten, where Forge
        // first resets every slot to empty at the current size.
        if (tag.m_128441_("Size")) stacks = NonNullList.m_122780_(tag.m_128451_("Size"), ItemStack.f_41583_);
        ListTag list = tag.m_128437_("Items", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag item = list.m_128728_(i);
            int slot = item.m_128451_("Slot");
            if (slot >= 0 && slot < stacks.size()) stacks.set(slot, ItemStack.m_41712_(item));
        }
        onLoad();
    }

    protected void onLoad() {
    }

    protected void onContentsChanged(int slot) {
    }
}
