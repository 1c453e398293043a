/*
 * Holds rack modules, one per slot, for a rack with a slot count fixed at construction. A big
 * module also reserves the slot above it, and that reservation lives in blockedSlots. blockedSlots
 * is kept in step from three places: the handler's change callback, insertItemAt and removeItem.
 * Hoppers and pipes reach the same ItemStackHandler through the item-handler capability, while the
 * block code uses insertItemAt, insertItem and removeItem. The inventory and the blocked flags,
 * packed as a bitmask, go into both saved and update tags.
 */
package dorberen.dev.sef.blocks.entities.other;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemStackHandler;

import dorberen.dev.sef.items.RackModule;
import dorberen.dev.sef.registry.RegisterBlocks;

public class RackBE extends BlockEntity {

    // Numero di slot del rack
    private final int slots;

    private final ItemStackHandler inventory;

    // LazyOptional per esporre la capability a mondo/pipe/hopper
    private final LazyOptional<IItemHandler> lazyItemHandler;

    // Slot occupati da moduli grandi (blocca lo slot successivo)
    private final boolean[] blockedSlots;

    public RackBE(BlockPos pos, BlockState blockState, int slots) {
        super(RegisterBlocks.RACKS_BE.get(), pos, blockState);
        this.slots = slots;
        // One flag per slot. blockedSlots[i] is true when slot i-1 holds a big module.
        this.blockedSlots = new boolean[slots];

        // Every placement and removal, from code or from the capability, passes through this
        // handler, so its callback sees every change.
        this.inventory = new ItemStackHandler(slots) {
            @Override
            protected void onContentsChanged(int slot) {
                // A big module blocks the slot above it for as long as it stays, however it came or went
                if (slot + 1 < slots) blockedSlots[slot + 1] = getStackInSlot(slot).m_41720_() instanceof RackModule module && module.isBig();
                // Must follow the flag update, so the saved data includes the new blocked state.
                m_6596_(); // Salva i dati
                // Sincronizza client/server visivamente
                if (RackBE.this.f_58857_ != null && !RackBE.this.f_58857_.f_46443_) {
                    // Runs only when the level exists and its f_46443_ is not set. It passes the
                    // same state as old and new, with flag 3, so the update is announced without
                    // changing the block.
                    RackBE.this.f_58857_.m_7260_(RackBE.this.f_58858_, m_58900_(), m_58900_(), 3);
                }
            }

            // Hoppers and pipes: one module a slot, never in a blocked slot, a big one only below a free slot
            @Override
            public int getSlotLimit(int slot) {
                return 1;
            }

            @Override
            public boolean isItemValid(int slot, ItemStack stack) {
                // A big module needs both its own slot and the one above to be free. For example,
                // with 4 slots a big module is refused in slot 3 because slot 4 does not exist,
                // and in slot 1 it is accepted only if slot 2 is unblocked and empty.
                return stack.m_41720_() instanceof RackModule module && !blockedSlots[slot]
                        && (!module.isBig() || slot + 1 < slots && !blockedSlots[slot + 1] && getStackInSlot(slot + 1).m_41619_());
            }
        };

        // Wraps this same inventory, so external handlers and the methods below work on the same
        // stacks.
        this.lazyItemHandler = LazyOptional.of(() -> inventory);
    }

    public int getSlots() {
        return slots;
    }

    public boolean isBlocked(int slot) {
        // Out-of-range indices return false instead of throwing.
        return slot >= 0 && slot < slots && blockedSlots[slot];
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128365_("inventory", inventory.serializeNBT());
        tag.m_128405_("slots", slots);
        int mask = 0;
        // Bit i is set for a blocked slot i; for example, slots 1 and 3 blocked give 0b1010, which
        // is 10.
        for (int i = 0; i < slots; i++) if (blockedSlots[i]) mask |= (1 << i);
        tag.m_128405_("blockedMask", mask);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // The mask is applied after the inventory is loaded, so the stored flags are the final
        // ones.
        inventory.deserializeNBT(tag.m_128469_("inventory"));
        int mask = tag.m_128451_("blockedMask");
        for (int i = 0; i < slots; i++) blockedSlots[i] = (mask & (1 << i)) != 0;
    }

    @Override
    public CompoundTag m_5995_() {
        // Starts from the base update tag and adds the inventory, slot count and mask.
        CompoundTag tag = super.m_5995_();
        m_183515_(tag);
        return tag;
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, @Nullable Direction side) {
        // Only the item handler is exposed, and it is the same one for every side, including null.
        if (cap == ForgeCapabilities.ITEM_HANDLER) return lazyItemHandler.cast();
        return super.getCapability(cap, side);
    }

    @Override
    public void invalidateCaps() {
        super.invalidateCaps();
        // Invalidates the wrapper so holders of it stop using this inventory once the block entity
        // is gone.
        lazyItemHandler.invalidate();
    }

    /*
     * Logica
     */

    public ItemStack getItem(int slot) {
        return inventory.getStackInSlot(slot);
    }

    public boolean insertItemAt(int slot, ItemStack stack) {
        // Checks run cheapest first: the item type, the range, the blocked flag, then whether the
        // slot is empty.
        if (!(stack.m_41720_() instanceof RackModule module)) return false;
        if (slot < 0 || slot >= slots) return false;
        if (blockedSlots[slot]) return false;
        if (!inventory.getStackInSlot(slot).m_41619_()) return false;
        if (module.isBig()) {
            int above = slot + 1;
            if (above >= slots) return false;
            if (blockedSlots[above]) return false;
            if (!inventory.getStackInSlot(above).m_41619_()) return false;

            // Reserves the slot above before storing the module; the change callback then sets the
            // same flag again.
            blockedSlots[above] = true;
            inventory.setStackInSlot(slot, stack.m_255036_(1));
            stack.m_41774_(1);
            return true;
        }
        // Only one item moves into the slot, and the caller's stack is reduced by one.
        inventory.setStackInSlot(slot, stack.m_255036_(1));
        stack.m_41774_(1);
        return true;
    }

    public boolean insertItem(ItemStack stack) {
        // First fit from slot 0 upward; the loop returns after one success, so at most one module
        // is placed per call.
        for (int i = 0; i < slots; i++) {
            if (insertItemAt(i, stack)) return true;
        }
        return false;
    }

    public ItemStack removeItem(int slot) {
        if (slot < 0 || slot >= slots) return ItemStack.f_41583_;
        // Copied before the slot is cleared, so the returned stack survives the clear.
        ItemStack stack = inventory.getStackInSlot(slot).m_41777_(); // Copia per check
        if (stack.m_41619_()) return ItemStack.f_41583_;

        if (stack.m_41720_() instanceof RackModule module && module.isBig()) {
            int above = slot + 1;
            if (above < slots) {
                // Releases the reserved slot. Clearing the slot below also triggers the callback,
                // which writes the same false.
                blockedSlots[above] = false;
            }
        }

        inventory.setStackInSlot(slot, ItemStack.f_41583_); // Svuota lo slot
        return stack;
    }

    public int findLastOccupied() {
        // Scans from the top down and returns -1 when every slot is empty. Blocked slots hold
        // nothing, so they are never the answer.
        for (int i = slots - 1; i >= 0; i--) {
            if (!inventory.getStackInSlot(i).m_41619_()) return i;
        }
        return -1;
    }
}
