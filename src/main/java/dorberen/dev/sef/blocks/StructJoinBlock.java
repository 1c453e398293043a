/*
 * Defines a connector block with six boolean properties, one per side, each true when the block on
 * that side carries the JOINT_CONNECTABLE tag. All six flags are set at placement from the six
 * neighbours, then kept current one side at a time as neighbours change. The shape does not use
 * them: it comes from a single VoxelUtils baked with false, so the flags do not alter it.
 */
package dorberen.dev.sef.blocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import dorberen.dev.sef.registry.RegisterTags;
import dorberen.dev.sef.utils.VoxelUtils;

public class StructJoinBlock extends Block {
    public static final BooleanProperty NORTH = BlockStateProperties.f_61368_;
    public static final BooleanProperty SOUTH = BlockStateProperties.f_61370_;
    public static final BooleanProperty EAST = BlockStateProperties.f_61369_;
    public static final BooleanProperty WEST = BlockStateProperties.f_61371_;
    public static final BooleanProperty UP = BlockStateProperties.f_61366_;
    public static final BooleanProperty DOWN = BlockStateProperties.f_61367_;
    private VoxelUtils shape = VoxelUtils.getDefaultShape();

    public StructJoinBlock() {
        super(Properties.m_284310_().m_60913_(1f, 10f).m_60918_(SoundType.f_56743_).m_284268_(DyeColor.GRAY).m_60955_());
        // All six flags start false; placement overwrites every one of them, so this default only
        // shows where a state is made without going through placement.
        this.m_49959_(this.f_49792_.m_61090_()
                .m_61124_(NORTH, false)
                .m_61124_(SOUTH, false)
                .m_61124_(EAST, false)
                .m_61124_(WEST, false)
                .m_61124_(UP, false)
                .m_61124_(DOWN, false)
        );
    }

    public StructJoinBlock(VoxelUtils shape) {
        super(Properties.m_284310_().m_60913_(1f, 10f).m_60918_(SoundType.f_56743_).m_284268_(DyeColor.GRAY).m_60955_());
        this.shape = shape;
        this.m_49959_(this.f_49792_.m_61090_()
                .m_61124_(NORTH, false)
                .m_61124_(SOUTH, false)
                .m_61124_(EAST, false)
                .m_61124_(WEST, false)
                .m_61124_(UP, false)
                .m_61124_(DOWN, false)
        );
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> pBuilder) {
        // All six side flags must be registered here for the constructors, placement and updates
        // to set them.
        pBuilder.m_61104_(NORTH, SOUTH, EAST, WEST, UP, DOWN);
    }

    public int m_7753_(BlockState blockState, BlockGetter blockGetter, BlockPos blockPos) {
        return 0;
    }

    public VoxelShape m_5940_(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        return shape.getBaked(state, false);
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        LevelAccessor world = context.m_43725_();
        BlockPos pos = context.m_8083_();
        // Each flag is set from the tag of the neighbour the code pairs with it; with tagged
        // blocks only in the positions read for UP and NORTH, those two flags are true and the
        // other four false.
        return m_49966_()
                .m_61124_(NORTH, canConnect(world.m_8055_(pos.m_122012_())))
                .m_61124_(SOUTH, canConnect(world.m_8055_(pos.m_122019_())))
                .m_61124_(EAST, canConnect(world.m_8055_(pos.m_122029_())))
                .m_61124_(WEST, canConnect(world.m_8055_(pos.m_122024_())))
                .m_61124_(UP, canConnect(world.m_8055_(pos.m_7494_())))
                .m_61124_(DOWN, canConnect(world.m_8055_(pos.m_7495_())));
    }

    @Override
    public BlockState m_7417_(BlockState state, Direction facing, BlockState neighbourState, LevelAccessor world, BlockPos pos, BlockPos neighbourPos) {
        // Only the flag for the side that changed is recomputed, from the neighbour state passed
        // in, so no world lookup is needed. The switch covers all six Direction values, so every
        // update returns a state.
        return switch (facing) {
            case NORTH -> state.m_61124_(NORTH, canConnect(neighbourState));
            case SOUTH -> state.m_61124_(SOUTH, canConnect(neighbourState));
            case EAST -> state.m_61124_(EAST, canConnect(neighbourState));
            case WEST -> state.m_61124_(WEST, canConnect(neighbourState));
            case UP -> state.m_61124_(UP, canConnect(neighbourState));
            case DOWN -> state.m_61124_(DOWN, canConnect(neighbourState));
        };
    }

    private boolean canConnect(BlockState state) {
        // Tag membership alone decides, so other StructJoinBlocks connect only if their block is
        // in the tag.
        return state.m_204336_(RegisterTags.Blocks.JOINT_CONNECTABLE);
    }
}
