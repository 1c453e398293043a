/*
 * Pillar-style structure block that can lie along any of the three axes and is vertical by
 * default. Its collision and outline shape comes from a VoxelUtils. That is the default shape
 * unless the second constructor supplies one after registering the default state.
 */
package dorberen.dev.sef.blocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import dorberen.dev.sef.utils.VoxelUtils;

public class MultiDirStructBlock extends RotatedPillarBlock {
    /**
     * Per-instance shape that only the second constructor replaces.
     */
    private VoxelUtils shape = VoxelUtils.getDefaultShape();

    public MultiDirStructBlock() {
        super(BlockBehaviour.Properties.m_284310_().m_60913_(1,10).m_60918_(SoundType.f_56743_).m_284268_(DyeColor.GRAY));
        m_49959_(f_49792_.m_61090_().m_61124_(f_55923_, Direction.Axis.Y));
    }

    public MultiDirStructBlock(VoxelUtils shape) {
        super(BlockBehaviour.Properties.m_284310_().m_60913_(1,10).m_60918_(SoundType.f_56743_).m_284268_(DyeColor.GRAY));
        this.shape = shape;
        m_49959_(f_49792_.m_61090_().m_61124_(f_55923_, Direction.Axis.Y));
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        // Bakes with the whole state and a boolean flag rather than a facing property, so the
        // state's axis is available to VoxelUtils.
        return shape.getBaked(state, true);
    }
}
