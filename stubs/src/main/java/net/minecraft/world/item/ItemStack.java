// Stand-in for Minecraft's net.minecraft.world.item.ItemStack, holding only the members this mod calls.
package net.minecraft.world.item;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ItemLike;

public final class ItemStack {
    public static final ItemStack f_41583_ = new ItemStack((ItemLike) null);

    @Nullable
    private final Item item;
    private int count;
    @Nullable
    private CompoundTag tag;

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.m_5456_();
        this.count = count;
    }

    public boolean m_41619_() {
        return item == null || item == Items.f_41852_ || count <= 0;
    }

    public Item m_41720_() {
        return m_41619_() ? Items.f_41852_ : item;
    }

    public int m_41613_() { return m_41619_() ? 0 : count; }
    public void m_41764_(int count) { this.count = count; }
    public void m_41774_(int amount) { m_41764_(count - amount); }
    public void m_41769_(int amount) { m_41764_(count + amount); }
    public int m_41741_() { return m_41720_().m_41459_(); }

    @Nullable
    public CompoundTag m_41783_() { return tag; }

    public CompoundTag m_41784_() {
        if (tag == null) tag = new CompoundTag();
        return tag;
    }

    @Nullable
    public CompoundTag m_41737_(String key) {
        return tag != null && tag.m_128441_(key) ? tag.m_128469_(key) : null;
    }

    public CompoundTag m_41698_(String key) {
        CompoundTag t = m_41784_();
        if (!t.m_128441_(key)) t.m_128365_(key, new CompoundTag());
        return t.m_128469_(key);
    }

    public ItemStack m_41777_() {
        if (m_41619_()) return f_41583_;
        ItemStack copy = new ItemStack(item, count);
        if (tag != null) copy.tag = tag.m_6426_();
        return copy;
    }

    public ItemStack m_255036_(int count) {
        if (m_41619_()) return f_41583_;
        ItemStack copy = m_41777_();
        copy.m_41764_(count);
        return copy;
    }

    /** Writes the stack: item id, count and tag. */
    public CompoundTag m_41739_(CompoundTag out) {
        net.minecraft.resources.ResourceLocation id = net.minecraftforge.registries.ForgeRegistries.ITEMS.getKey(m_41720_());
        out.m_128359_("id", id == null ? "minecraft:air" : id.toString());
        // The count is stored as an int here, whereas Minecraft stores it as a byte.
        out.m_128405_("Count", count);
        if (tag != null) out.m_128365_("tag", tag.m_6426_());
        return out;
    }

    public static ItemStack m_41712_(CompoundTag in) {
        Item item = net.minecraftforge.registries.ForgeRegistries.ITEMS.getValue(new net.minecraft.resources.ResourceLocation(in.m_128461_("id")));
        if (item == null) return f_41583_;
        ItemStack stack = new ItemStack(item, in.m_128451_("Count"));
        if (in.m_128441_("tag")) stack.tag = in.m_128469_("tag").m_6426_();
        return stack;
    }

    public boolean m_150930_(Item other) {
        return m_41720_() == other;
    }

    /** The custom name set on the stack. */
    public boolean m_41788_() {
        CompoundTag display = m_41737_("display");
        return display != null && display.m_128441_("Name");
    }

    public Component m_41786_() {
        CompoundTag display = m_41737_("display");
        // The name is read as plain text, whereas Minecraft parses it as a JSON text component.
        if (display != null && display.m_128441_("Name")) return Component.m_237113_(display.m_128461_("Name"));
        return Component.m_237115_(m_41720_().m_5524_());
    }

    public ItemStack m_41714_(@Nullable Component name) {
        if (name == null) {
            CompoundTag display = m_41737_("display");
            if (display != null) display.m_128473_("Name");
        } else {
            // Only the name's plain string is stored, so its style is lost, whereas Minecraft
            // stores the whole component as JSON.
            m_41698_("display").m_128359_("Name", name.getString());
        }
        return this;
    }

    @Override
    public String toString() {
        return m_41613_() + " " + m_41720_();
    }
}
