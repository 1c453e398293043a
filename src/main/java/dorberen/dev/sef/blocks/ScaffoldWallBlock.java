/*
 * Wall block with no block entity whose MODEL value (0 to 5) is worked out from its place in a
 * vertical run of this block sharing one FACING, so a tall stack is drawn as pieces of up to
 * three. The model is set at placement and recomputed, when level.f_46443_ is false, after the
 * block directly above or below changes. A new state is written only when the value differs, and
 * MODEL 4 below or 5 above ends the scan, cutting a stack into separate segments.
 */
package dorberen.dev.sef.blocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import dorberen.dev.sef.utils.VoxelUtils;

public class ScaffoldWallBlock extends Block {

    private VoxelUtils shape = VoxelUtils.getDefaultShape();
    /**
     * Holds the piece chosen by computeModel, whose six possible results fill this range exactly.
     */
    public static final IntegerProperty MODEL = IntegerProperty.m_61631_("model", 0, 5);
    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;

    public ScaffoldWallBlock() {
        super(BlockBehaviour.Properties.m_284310_().m_60913_(1.0f,10.0f).m_60918_(SoundType.f_56743_).m_284268_(DyeColor.GRAY).m_60955_());
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH).m_61124_(MODEL, 0));
    }

    public ScaffoldWallBlock(VoxelUtils shape) {
        super(BlockBehaviour.Properties.m_284310_().m_60913_(1.0f,10.0f).m_60918_(SoundType.f_56743_).m_284268_(DyeColor.GRAY).m_60955_());
        m_49959_(f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH).m_61124_(MODEL, 0));
        this.shape = shape;
    }

    /**
     * The model is computed at placement from the same-facing walls already above and below.
     */
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        BlockPos pos = context.m_8083_();
        Direction dir = context.m_8125_().m_122424_();
        return m_49966_()
                .m_61124_(FACING, dir)
                .m_61124_(MODEL, computeModel(context.m_43725_(), pos, dir));
    }

    @Override
    public void m_6861_(BlockState state, Level level, BlockPos pos, Block block, BlockPos fromPos, boolean isMoving) {
        super.m_6861_(state, level, pos, block, fromPos, isMoving);

        if (level.f_46443_)
            return;

        // computeModel looks only straight up and down, so changes from other neighbours are
        // ignored. The write with flag 3 passes the update on, which lets a change travel along
        // the stack.
        if (fromPos.equals(pos.m_7494_()) || fromPos.equals(pos.m_7495_())) {
            Direction facing = state.m_61143_(FACING);
            int newModel = computeModel(level, pos, facing);
            int oldModel = state.m_61143_(MODEL);

            if (oldModel != newModel) {
                level.m_7731_(pos, state.m_61124_(MODEL, newModel), 3);
            }
        }
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING, MODEL);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        return this.shape.getBaked(state, FACING);
    }

    @Override public float m_7749_(BlockState state, BlockGetter level, BlockPos pos) {
        return 1.0f;
    }

    @Override
    public boolean m_7420_(BlockState state, BlockGetter reader, BlockPos pos) {
        return true;
    }

    @Override
    public int m_7753_(BlockState state, BlockGetter worldIn, BlockPos pos) {
        return 0;
    }

    //region INTERNAL UTILS
    // Picks the model from this block's place in its vertical stack of same-facing walls, split into chunks of three.
    private int computeModel(BlockGetter level, BlockPos pos, Direction currentFacing) {
        int posFromSegmentBottom = 0;
        int segmentHeightAbove = 0;
        int modelBelow = 0;
        int modelAbove = 0;
        BlockPos check;

        // Counts same-facing walls below until another block, another facing, or a MODEL 4 block,
        // which is not counted; a block resting on a model-4 piece therefore starts at position 0.
        check = pos.m_7495_();
        while (level.m_8055_(check).m_60713_(this)
                && level.m_8055_(check).m_61143_(FACING) == currentFacing) {
            modelBelow = level.m_8055_(check).m_61143_(MODEL);
            if (modelBelow == 4) {
                break;
            }
            posFromSegmentBottom++;
            check = check.m_7495_();
        }

        // Counts upward the same way, stopping before a MODEL 5 block, which starts the next
        // segment.
        check = pos.m_7494_();
        while (level.m_8055_(check).m_60713_(this)
                && level.m_8055_(check).m_61143_(FACING) == currentFacing) {
            modelAbove = level.m_8055_(check).m_61143_(MODEL);
            if (modelAbove == 5) {
                break;
            }
            segmentHeightAbove++;
            check = check.m_7494_();
        }

        int totalSize = posFromSegmentBottom + 1 + segmentHeightAbove;

        // effectivePos is the place inside the current three-block chunk, and chunkRemaining
        // counts blocks from that chunk's start to the segment top.
        int effectivePos = posFromSegmentBottom % 3;

        int chunkRemaining = totalSize - (posFromSegmentBottom - effectivePos);

        // A lone block gives total 1, so 0. In a pair the bottom has chunkRemaining 2, giving 1,
        // and the top has effectivePos 1, giving 2. In a trio the pieces from the bottom are 5, 3
        // and 4.
        if (effectivePos == 0) {
            if (chunkRemaining == 1) return 0;
            if (chunkRemaining == 2) return 1;
            return 5;
        }

        if (effectivePos == 1) {
            if (chunkRemaining == 2) return 2;
            return 3;
        }

        return 4;
    }
    //endregion
}
