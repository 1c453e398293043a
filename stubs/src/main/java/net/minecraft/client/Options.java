// Stand-in for Minecraft's net.minecraft.client.Options, holding only the members this mod calls.
package net.minecraft.client;

public class Options {
    public final KeyMapping f_92090_ = new KeyMapping("key.sneak", 340, "key.categories.movement");
    public final KeyMapping f_92095_ = new KeyMapping("key.use", 1, "key.categories.gameplay");

    /** The render distance in chunks (the game's default of 12; the stand-in has no setting for it). */
    public int m_193772_() {
        return 12;
    }
}
