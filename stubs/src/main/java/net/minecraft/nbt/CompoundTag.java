// Stand-in for Minecraft's net.minecraft.nbt.CompoundTag, holding only the members this mod calls.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class CompoundTag implements Tag {
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public void m_128365_(String key, Tag tag) { tags.put(key, tag); }
    public void m_128405_(String key, int v) { tags.put(key, new ValueTag(v)); }
    public void m_128356_(String key, long v) { tags.put(key, new ValueTag(v)); }
    public void m_128350_(String key, float v) { tags.put(key, new ValueTag(v)); }
    public void m_128379_(String key, boolean v) { tags.put(key, new ValueTag(v ? (byte) 1 : (byte) 0)); }
    public void m_128359_(String key, String v) { tags.put(key, new ValueTag(v)); }
    public void m_128362_(String key, UUID v) { tags.put(key, new ValueTag(v)); }

    public boolean m_128441_(String key) { return tags.containsKey(key); }
    public boolean m_128403_(String key) { return tags.get(key) instanceof ValueTag v && v.value() instanceof UUID; }
    public void m_128473_(String key) { tags.remove(key); }
    public boolean m_128456_() { return tags.isEmpty(); }

    private Number number(String key) {
        return tags.get(key) instanceof ValueTag v && v.value() instanceof Number n ? n : 0;
    }

    public int m_128451_(String key) { return number(key).intValue(); }
    public long m_128454_(String key) { return number(key).longValue(); }
    public float m_128457_(String key) { return number(key).floatValue(); }
    public boolean m_128471_(String key) { return number(key).byteValue() != 0; }

    public String m_128461_(String key) {
        return tags.get(key) instanceof ValueTag v && v.value() instanceof String s ? s : "";
    }

    public UUID m_128342_(String key) {
        if (tags.get(key) instanceof ValueTag v && v.value() instanceof UUID id) return id;
        throw new IllegalArgumentException("Expected UUID-Tag to be of type INT_ARRAY");
    }

    public CompoundTag m_128469_(String key) {
        return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag();
    }

    /** The list under the key when its elements are of the given tag type (10 = compound), else an empty list. */
    public ListTag m_128437_(String key, int type) {
        if (tags.get(key) instanceof ListTag l && (l.isEmpty() || l.m_7264_() == type)) return l;
        return new ListTag();
    }

    /** Copies every entry of the other tag into this one. */
    public CompoundTag m_128391_(CompoundTag other) {
        // Each entry of the other tag replaces the one under its key here, nested compounds
        // included, whereas the game merges a compound into one already under that key, entry by
        // entry.
        other.tags.forEach((k, v) -> tags.put(k, v.m_6426_()));
        return this;
    }

    @Override
    public CompoundTag m_6426_() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((k, v) -> copy.tags.put(k, v.m_6426_()));
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CompoundTag c && c.tags.equals(tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        // Gives the backing map's text, such as {X=ValueTag[value=1]}, not the SNBT form the game
        // prints.
        return tags.toString();
    }
}
