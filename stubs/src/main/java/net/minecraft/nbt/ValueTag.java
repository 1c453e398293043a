// Stand-in helper for Minecraft's primitive NBT tags (numbers, strings): one immutable value.
package net.minecraft.nbt;

public record ValueTag(Object value) implements Tag {
    @Override
    public Tag m_6426_() {
        return this;
    }
}
