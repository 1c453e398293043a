// Stand-in for Minecraft's net.minecraft.nbt.Tag, holding only the members this mod calls.
package net.minecraft.nbt;

public interface Tag {
    /** A deep copy of this tag. */
    Tag m_6426_();
}
