// Stand-in for Minecraft's net.minecraft.world.level.chunk.LevelChunk: a 16x16 column of a level, holding only the members this mod calls.
package net.minecraft.world.level.chunk;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public class LevelChunk {
    private final Level level;
    private final int chunkX;
    private final int chunkZ;

    public LevelChunk(Level level, int chunkX, int chunkZ) {
        this.level = level;
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
    }

    /** The stand-in's own: the level, and the chunk's x and z in chunks (which players track it). */
    public Level level() {
        return level;
    }

    public int x() {
        return chunkX;
    }

    public int z() {
        return chunkZ;
    }

    /** The block entities standing in this chunk, by position. */
    public Map<BlockPos, BlockEntity> m_62954_() {
        // This is a fresh copy; Minecraft returns the chunk's own live map.
        Map<BlockPos, BlockEntity> inChunk = new LinkedHashMap<>();
        level.blockEntities().forEach((pos, be) -> {
            if (pos.m_123341_() >> 4 == chunkX && pos.m_123343_() >> 4 == chunkZ) inChunk.put(pos, be);
        });
        return inChunk;
    }
}
