// Stand-in for Minecraft's net.minecraft.client.KeyMapping, holding only the members this mod calls.
package net.minecraft.client;

import java.util.Map;

import net.minecraft.network.chat.Component;

public class KeyMapping {
    private static final Map<Integer, String> KEY_NAMES = Map.of(295, "F6", 340, "Left Shift", 1, "Right Button");

    private final String name;
    private final int key;
    private final String category;
    private int clickCount;

    public KeyMapping(String name, int key, String category) {
        this.name = name;
        this.key = key;
        this.category = category;
    }

    /** A press of the key, as the keyboard handler counts it. */
    public void press() {
        clickCount++;
    }

    /** Takes one counted press, if there is one. */
    public boolean m_90859_() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    /** The name of the bound key. */
    public Component m_90863_() {
        // Unlisted codes give "key." and the code; Minecraft names every key.
        return Component.m_237113_(KEY_NAMES.getOrDefault(key, "key." + key));
    }
}
