// Stand-in for Minecraft's net.minecraft.client.KeyMapping, holding only the members this mod calls.
package net.minecraft.client;

public class KeyMapping {
    private final String name;
    private final int key;
    private final String category;
    private int clickCount;

    public KeyMapping(String name, int key, String category) {
        this.name = name;
        this.key = key;
        this.category = category;
    }

    /** A press of the key, as the keyboard handler would count it. */
    public void press() {
        clickCount++;
    }
}
