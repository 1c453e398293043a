// Stand-in for Minecraft's net.minecraft.nbt.ListTag, holding only the members this mod calls.
package net.minecraft.nbt;

import java.util.ArrayList;

public class ListTag extends ArrayList<Tag> implements Tag {
    /** The tag type of the elements: 10 for compounds, 8 for strings, 0 when empty. */
    public byte m_7264_() {
        if (isEmpty()) return 0;
        // Non-string values all give 1, unlike Minecraft.
        return get(0) instanceof CompoundTag ? (byte) 10 : get(0) instanceof ValueTag v && v.value() instanceof String ? (byte) 8 : (byte) 1;
    }

    public CompoundTag m_128728_(int index) {
        return index >= 0 && index < size() && get(index) instanceof CompoundTag c ? c : new CompoundTag();
    }

    @Override
    public ListTag m_6426_() {
        ListTag copy = new ListTag();
        for (Tag t : this) copy.add(t.m_6426_());
        return copy;
    }
}
