/*
 * Defines a block with a single FACING property whose shape is one fixed VoxelUtils turned to
 * match that facing. The facing is set once at placement, from the place context's direction
 * passed through m_122424_. It is not updated afterwards, because no neighbour handler is
 * overridden. The shape given to the constructor, or the default, is shared by every state of the
 * block.
 */
package dorberen.dev.sef.blocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import dorberen.dev.sef.utils.VoxelUtils;

public class StructDirBlock extends Block {
    private VoxelUtils shape = VoxelUtils.getDefaultShape();
    /**
     * Uses the same property object from BlockStateProperties as StructureRoof, so both blocks
     * store their facing under one key.
     */
    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;

    public StructDirBlock() {
        super(Properties.m_284310_().m_60913_(1f, 10f).m_60918_(SoundType.f_56743_).m_284268_(DyeColor.GRAY).m_60955_());
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH));
    }

    public StructDirBlock(VoxelUtils shape) {
        super(Properties.m_284310_().m_60913_(1f, 10f).m_60918_(SoundType.f_56743_).m_284268_(DyeColor.GRAY).m_60955_());
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH));
        this.shape = shape;
    }

    public int m_7753_(BlockState blockState, BlockGetter blockGetter, BlockPos blockPos) {
        return 0;
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        return  m_49966_().m_61124_(FACING, context.m_8125_().m_122424_());
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> stateDefinition) {
        stateDefinition.m_61104_(FACING);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter world, BlockPos pos, CollisionContext ctx) {
        // getBaked receives the property rather than a direction and reads the facing from state
        // itself, so FACING must stay registered in m_7926_.
        return shape.getBaked(state, FACING);
    }
}
