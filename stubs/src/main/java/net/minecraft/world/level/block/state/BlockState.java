// Stand-in for Minecraft's net.minecraft.world.level.block.state.BlockState, holding only the members this mod calls.
package net.minecraft.world.level.block.state;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState extends StateHolder<Block, BlockState> {
    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        super(owner, values);
    }

    public Block m_60734_() {
        return f_61112_;
    }

    public boolean m_60713_(Block block) {
        return f_61112_ == block;
    }

    public boolean m_204336_(TagKey<Block> tag) {
        // Reads membership bound by Block.bindTag; the game reads the tags loaded onto the block's
        // registry holder.
        return f_61112_.isIn(tag);
    }

    public boolean m_60795_() {
        return f_61112_.isAir();
    }

    public boolean m_155947_() {
        return f_61112_ instanceof EntityBlock;
    }

    /** A full cube that hides what is behind it. */
    public boolean m_60804_(BlockGetter level, BlockPos pos) {
        return f_61112_.f_60439_.canOcclude && f_61112_.f_60443_ && f_61112_.isFullCube(this, level, pos);
    }

    public boolean m_247087_() {
        return f_61112_.f_60439_.replaceable;
    }

    public VoxelShape m_60651_(BlockGetter level, BlockPos pos, CollisionContext context) {
        return f_61112_.m_5940_(this, level, pos, context);
    }

    public VoxelShape m_60812_(BlockGetter level, BlockPos pos) {
        return f_61112_.m_5939_(this, level, pos, CollisionContext.m_82749_());
    }
}
