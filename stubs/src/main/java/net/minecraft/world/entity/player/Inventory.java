// Stand-in for Minecraft's net.minecraft.world.entity.player.Inventory, holding only the members this mod calls.
package net.minecraft.world.entity.player;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public final NonNullList<ItemStack> f_35974_ = NonNullList.m_122780_(36, ItemStack.f_41583_);
    public int f_35977_;
    public final Player f_35978_;

    public Inventory(Player player) {
        this.f_35978_ = player;
    }

    public ItemStack m_36056_() {
        return f_35974_.get(f_35977_);
    }

    /** Puts the stack into the first slots that take it; whatever does not fit stays in the stack. */
    public boolean m_36054_(ItemStack stack) {
        if (stack.m_41619_()) return false;
        // Stacks merge in plain slot order here, while the game first tries the selected slot and
        // offhand.
        for (int i = 0; i < f_35974_.size() && !stack.m_41619_(); i++) {
            ItemStack slot = f_35974_.get(i);
            if (!slot.m_41619_() && slot.m_150930_(stack.m_41720_()) && java.util.Objects.equals(slot.m_41783_(), stack.m_41783_())) {
                int moved = Math.min(stack.m_41613_(), slot.m_41741_() - slot.m_41613_());
                slot.m_41769_(moved);
                stack.m_41774_(moved);
            }
        }
        for (int i = 0; i < f_35974_.size() && !stack.m_41619_(); i++) {
            if (f_35974_.get(i).m_41619_()) {
                f_35974_.set(i, stack.m_41777_());
                stack.m_41764_(0);
            }
        }
        return stack.m_41619_();
    }

    @Override
    public int m_6643_() { return f_35974_.size(); }

    @Override
    public ItemStack m_8020_(int slot) { return f_35974_.get(slot); }

    @Override
    public void m_6836_(int slot, ItemStack stack) { f_35974_.set(slot, stack); }
}
