// Stand-in for Minecraft's net.minecraft.world.level.chunk.ChunkSource, holding only the members this mod calls.
package net.minecraft.world.level.chunk;

import javax.annotation.Nullable;

import net.minecraft.world.level.Level;

public class ChunkSource {
    private final Level level;

    public ChunkSource(Level level) {
        this.level = level;
    }

    /** The loaded chunk at the chunk coordinates; every chunk of a stand-in level is loaded. */
    @Nullable
    public LevelChunk m_7131_(int chunkX, int chunkZ) {
        // Each call makes a new object, unlike Minecraft, which hands back the same cached chunk.
        return new LevelChunk(level, chunkX, chunkZ);
    }
}
