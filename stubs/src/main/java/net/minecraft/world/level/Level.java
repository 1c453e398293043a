// Stand-in for Minecraft's net.minecraft.world.level.Level, holding only the members this mod calls: blocks, block entities, entities and redstone power of one dimension.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.phys.AABB;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(net.minecraft.core.registries.Registries.f_256858_, new net.minecraft.resources.ResourceLocation("overworld"));

    public final boolean f_46443_;
    public final RandomSource f_46441_ = RandomSource.m_216327_();

    private final ResourceKey<Level> dimension;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final Map<BlockPos, Integer> power = new HashMap<>();
    protected final List<Entity> entities = new ArrayList<>();
    private final ChunkSource chunkSource = new ChunkSource(this);
    protected long gameTime;

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.f_46443_ = clientSide;
    }

    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    @Override
    public boolean m_5776_() {
        return f_46443_;
    }

    public long m_46467_() {
        return gameTime;
    }

    /** Every block of a stand-in level is loaded. */
    public boolean m_46749_(BlockPos pos) {
        return true;
    }

    public ChunkSource m_7726_() {
        return chunkSource;
    }

    @Nullable
    public MinecraftServer m_7654_() {
        return null;
    }

    public abstract List<? extends Player> m_6907_();

    @Override
    public BlockState m_8055_(BlockPos pos) {
        // Unset positions read as air at any height; the real level gives void air outside its
        // build height.
        return blocks.getOrDefault(pos, Blocks.f_50016_.m_49966_());
    }

    @Override
    @Nullable
    public BlockEntity m_7702_(BlockPos pos) {
        return blockEntities.get(pos);
    }

    /** The block entities of the level, by position. */
    public Map<BlockPos, BlockEntity> blockEntities() {
        return blockEntities;
    }

    /**
     * Puts the state at pos. On the server the old block hears of its removal and the new one of its placement; on
     * the client a replaced block's block entity is removed. The block entity is made, kept or dropped; flag 1 tells
     * the neighbours, flag 2 sends the change to clients, flag 16 keeps the neighbours' shapes as they are.
     */
    @Override
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        BlockState old = m_8055_(pos);
        if (old == state) return false;
        pos = pos.m_7949_();
        if (state.m_60795_()) blocks.remove(pos);
        else blocks.put(pos, state);
        boolean isMoving = (flags & 64) != 0;
        if (!f_46443_) old.m_60734_().m_6810_(old, this, pos, state, isMoving);
        else if (!old.m_60713_(state.m_60734_()) && old.m_155947_()) m_46747_(pos);
        if (m_8055_(pos) != state) return false;
        if (!f_46443_) state.m_60734_().m_6807_(state, this, pos, old, isMoving);
        if (state.m_155947_()) {
            BlockEntity be = blockEntities.get(pos);
            if (be == null) {
                be = ((EntityBlock) state.m_60734_()).m_142194_(pos, state);
                if (be != null) m_151523_(be);
            } else {
                be.m_155250_(state);
            }
        }
        if ((flags & 2) != 0) m_7260_(pos, old, state, flags);
        if ((flags & 1) != 0) m_46672_(pos, state.m_60734_());
        // No depth limit here; the real level stops these chained shape updates after 512 levels.
        if ((flags & 16) == 0) updateNeighbourShapes(pos, state, flags);
        return true;
    }

    private void updateNeighbourShapes(BlockPos pos, BlockState state, int flags) {
        for (Direction d : Direction.values()) {
            BlockPos np = pos.m_121945_(d);
            BlockState neighbour = m_8055_(np);
            BlockState updated = neighbour.m_60734_().m_7417_(neighbour, d.m_122424_(), state, this, np, pos);
            if (updated != neighbour) m_7731_(np, updated, flags & ~33);
        }
    }

    /** Adds the block entity at its position, replacing any there. */
    public void m_151523_(BlockEntity be) {
        BlockPos pos = be.m_58899_();
        // Added even where the block has no block entity, unlike the real chunk.
        BlockEntity old = blockEntities.put(pos, be);
        if (old != null && old != be) {
            old.m_7651_();
            old.invalidateCaps();
        }
        be.m_142339_(this);
        be.m_6339_();
        be.onLoad();
    }

    public void m_46747_(BlockPos pos) {
        BlockEntity be = blockEntities.remove(pos);
        if (be != null) {
            be.m_7651_();
            be.invalidateCaps();
        }
    }

    /** Removes the block, dropping it as an item when asked (on the server). */
    public boolean m_46961_(BlockPos pos, boolean drop) {
        BlockState state = m_8055_(pos);
        if (state.m_60795_()) return false;
        if (drop && !f_46443_) dropResources(state, pos);
        // Always leaves air, where the real level leaves a waterlogged block's water and plays the
        // break effect.
        return m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
    }

    /** Drops what the broken block leaves: here its item, unless it has no loot table. */
    public void dropResources(BlockState state, BlockPos pos) {
    }

    /** Tells the six neighbours that the block at pos changed. */
    public void m_46672_(BlockPos pos, Block block) {
        for (Direction d : Direction.values()) {
            BlockPos np = pos.m_121945_(d);
            BlockState neighbour = m_8055_(np);
            neighbour.m_60734_().m_6861_(neighbour, this, np, block, pos, false);
        }
    }

    /** Comparators near pos would read the block's output again; with none here, the neighbours are told. */
    public void m_46717_(BlockPos pos, Block block) {
        m_46672_(pos, block);
    }

    /** Called when a block entity is marked changed. */
    public void blockEntityChanged(BlockPos pos) {
    }

    /** Sends the block at pos and its block entity's update to the clients; only the server does. */
    public void m_7260_(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    /** Sets the redstone power a source at pos gives off, as a redstone block would, and tells the neighbours. */
    public void setPower(BlockPos pos, int strength) {
        if (strength > 0) power.put(pos.m_7949_(), strength);
        else power.remove(pos);
        m_46672_(pos, m_8055_(pos).m_60734_());
    }

    /** Whether any neighbour of pos gives off power. */
    public boolean m_276867_(BlockPos pos) {
        for (Direction d : Direction.values()) {
            BlockPos np = pos.m_121945_(d);
            if (power.getOrDefault(np, 0) > 0) return true;
            BlockState neighbour = m_8055_(np);
            // Power a solid neighbour conducts is not counted here, unlike the real level.
            if (neighbour.m_60734_().m_6378_(neighbour, this, np, d) > 0) return true;
        }
        return false;
    }

    public boolean m_7967_(Entity entity) {
        entities.add(entity);
        return true;
    }

    /** The entities (players too) of the class whose position lies in the box. */
    public <T extends Entity> List<T> m_45976_(Class<T> type, AABB box) {
        List<T> found = new ArrayList<>();
        for (Entity e : allEntities()) {
            // Tests the position only; the real level takes entities whose bounding box meets the
            // box.
            if (type.isInstance(e) && !e.m_213877_() && box.m_82390_(e.m_20182_())) found.add(type.cast(e));
        }
        return found;
    }

    protected List<Entity> allEntities() {
        List<Entity> all = new ArrayList<>(entities);
        all.addAll(m_6907_());
        return all;
    }

    public void m_5594_(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    /** Adds a particle; only a client level makes one. */
    public void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    /** One game tick: block entity tickers for this side, then the entities. */
    public void tick() {
        gameTime++;
        for (BlockEntity be : new ArrayList<>(blockEntities.values())) {
            if (be.m_58901_()) continue;
            tickBlockEntity(be);
        }
        for (Entity e : new ArrayList<>(entities)) {
            if (e.m_213877_()) {
                entities.remove(e);
                continue;
            }
            e.m_8119_();
            if (e.m_213877_()) entities.remove(e);
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends BlockEntity> void tickBlockEntity(T be) {
        BlockState state = m_8055_(be.m_58899_());
        if (!(state.m_60734_() instanceof EntityBlock block)) return;
        BlockEntityTicker<T> ticker = (BlockEntityTicker<T>) block.m_142354_(this, state, be.m_58903_());
        if (ticker != null) ticker.m_155252_(this, be.m_58899_(), state, be);
    }
}
