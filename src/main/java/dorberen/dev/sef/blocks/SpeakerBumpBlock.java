/*
 * Defines a bump block with FACING and a two-value STATE, where STATE switches to 1 when a speaker
 * sits directly below it. Placement and neighbour changes both compute STATE with stateOver from
 * the block below. A SpeakerBlock or MultiModelSpeakerBlock gives 1, a SpeakerLineArrayBlock gives
 * 1 only at ANGLE 3, and anything else gives 0. In state 1 the model is not rendered and m_5939_
 * drops the superclass shape, while m_5940_ keeps the VoxelUtils shape. Each placement gets a
 * SpeakerBumpBE, ticked through SpeakerBumpBE.tick on the server only.
 */
package dorberen.dev.sef.blocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

import dorberen.dev.sef.blocks.entities.speakers.SpeakerBumpBE;
import dorberen.dev.sef.registry.RegisterBlocks;
import dorberen.dev.sef.utils.VoxelUtils;

public class SpeakerBumpBlock extends BaseEntityBlock {
	
    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;
    public static final IntegerProperty STATE = IntegerProperty.m_61631_("state",0,1);

    /**
     * Replaced only by the one-argument constructor. Otherwise the default shape from
     * VoxelUtils.getDefaultShape() is used.
     */
    private VoxelUtils shape = VoxelUtils.getDefaultShape();

	public SpeakerBumpBlock() {
        super(BlockBehaviour.Properties.m_284310_().m_60955_()
            .m_60918_(SoundType.f_56743_)
            .m_60913_(0.5F, 10.0F)
            .m_246721_()
        );
		this.m_49959_(this.f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH).m_61124_(STATE,0));
    }

    /**
     * Sets the same properties and default state as the no-argument constructor, then swaps in the
     * given shape.
     */
    public SpeakerBumpBlock(VoxelUtils shape) {
        super(BlockBehaviour.Properties.m_284310_().m_60955_()
                .m_60918_(SoundType.f_56743_)
                .m_60913_(0.5F, 10.0F)
                .m_246721_()
        );
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH).m_61124_(STATE,0));
        this.shape = shape;
    }
    
    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new SpeakerBumpBE(pos, state);
    }
    
    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> pBuilder) {
    	pBuilder.m_61104_(FACING, STATE);
    }
    
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
    	// STATE is computed at placement from the block below the target position. A bump placed
    	// onto a speaker therefore starts hidden without waiting for a neighbour update.
    	return this.m_49966_().m_61124_(FACING, context.m_8125_().m_122424_())
                .m_61124_(STATE, stateOver(context.m_43725_().m_8055_(context.m_8083_().m_7495_())));
    }
    
    @Override
    public RenderShape m_7514_(BlockState pState) {
        // STATE 0 draws the model and 1 draws nothing.
        return pState.m_61143_(STATE) == 0 ? RenderShape.MODEL : RenderShape.INVISIBLE;
    }

    @Override
    public VoxelShape m_5939_(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        // Only STATE 0 keeps the superclass shape. A hidden bump returns Shapes.m_83040_()
        // instead.
        if (state.m_61143_(STATE) == 0) return super.m_5939_(state, world, pos, context);
        return Shapes.m_83040_();
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        // This shape ignores STATE, unlike m_5939_ above, so it stays the same in both states.
        return this.shape.getBaked(state, FACING);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level pLevel, BlockState pState,
                                                                  BlockEntityType<T> pBlockEntityType) {
        // Returns no ticker where m_5776_ is true. Otherwise it wraps SpeakerBumpBE.tick for
        // BUMPS_BE.
        return pLevel.m_5776_()
                ? null
                : m_152132_(pBlockEntityType, RegisterBlocks.BUMPS_BE.get(),
                (pLevel1, pPos, pState1, pBlockEntity) -> SpeakerBumpBE.tick(pLevel1, pPos, pState1, pBlockEntity));
    }

    /**
     * Hides the bump on the server when a speaker sits right below it.
     */
    @Override
    public void m_6861_(BlockState state, Level level, BlockPos pos, Block pBlock, BlockPos fromPos, boolean pIsMoving) {
        if (!level.f_46443_) {

            // Recomputed on every neighbour change, whichever neighbour changed, because fromPos
            // is never checked.
            int bumpState = stateOver(level.m_8055_(pos.m_7495_()));

            // Writes only on a mismatch. For example, breaking the SpeakerBlock below makes
            // stateOver return 0, and the visible bump comes back.
            if (state.m_61143_(STATE) != bumpState) {
                level.m_7731_(pos, state.m_61124_(STATE, bumpState), 3);
            }
        }
        // The superclass handling runs on both sides, after any state write.
        super.m_6861_(state, level, pos, pBlock, fromPos, pIsMoving);
    }

    /** 1 when the block under the bump is a speaker it follows (a line array only at its angle 3), else 0. */
    private static int stateOver(BlockState under) {
        boolean isSpeaker;
        // Line arrays are tested first because their ANGLE decides the result. At ANGLE 0, 1 or 2
        // a line array below keeps the bump visible.
        if (under.m_60734_() instanceof SpeakerLineArrayBlock) {
            isSpeaker = under.m_61143_(SpeakerLineArrayBlock.ANGLE) == 3;
        } else {
            isSpeaker = under.m_60734_() instanceof SpeakerBlock || under.m_60734_() instanceof MultiModelSpeakerBlock;
        }
        return isSpeaker ? 1 : 0;
    }

    @Override
    public boolean m_7420_(BlockState pState, BlockGetter reader, BlockPos pos) {
        return true;
    }

    @Override
    public int m_7753_(BlockState state, BlockGetter worldIn, BlockPos pos) {
        return 0;
    }

}
