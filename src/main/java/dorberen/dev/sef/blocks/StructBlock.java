/*
 * Defines a plain block with the same properties as the other Struct blocks and no state
 * properties, whose shape is the VoxelUtils given at construction or the one from
 * VoxelUtils.getDefaultShape, baked with false rather than a facing.
 */
package dorberen.dev.sef.blocks;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import dorberen.dev.sef.utils.VoxelUtils;

public class StructBlock extends Block {
    /**
     * Instance field, so each block object keeps its own shape; only the one-argument constructor
     * replaces the default.
     */
    private VoxelUtils shape = VoxelUtils.getDefaultShape();

    public StructBlock() {
        super(Properties.m_284310_().m_60913_(1f, 10f).m_60918_(SoundType.f_56743_).m_284268_(DyeColor.GRAY).m_60955_());
    }

    public StructBlock(VoxelUtils shape) {
        super(Properties.m_284310_().m_60913_(1f, 10f).m_60918_(SoundType.f_56743_).m_284268_(DyeColor.GRAY).m_60955_());
        this.shape = shape;
    }

    public int m_7753_(BlockState blockState, BlockGetter blockGetter, BlockPos blockPos) {
        return 0;
    }

    public VoxelShape m_5940_(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        return shape.getBaked(state, false);
    }
}
