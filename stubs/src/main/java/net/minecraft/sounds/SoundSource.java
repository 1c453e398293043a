// Stand-in for Minecraft's net.minecraft.sounds.SoundSource, holding only the members this mod calls.
package net.minecraft.sounds;

public enum SoundSource {
    /**
     * Ordinals differ from Minecraft's longer list.
     */
    MASTER, RECORDS, BLOCKS, PLAYERS
}
