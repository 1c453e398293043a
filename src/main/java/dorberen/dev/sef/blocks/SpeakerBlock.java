/*
 * Defines a speaker block that creates a SpeakerBE for each placement and keeps FACING, a
 * two-value STATE, a SpeakerType and two cardioid flags in its state. Each instance fixes a
 * default type and default cardioid flags when constructed, and the flags can be true only for
 * SUB. Placement copies these defaults into the state along with a FACING taken from the context.
 * When the block becomes a different block, the client stops audio tracks at its position through
 * AudioTickHandler, and the server asks the speaker's controlling AudioMixerBE to drop it. Ticking
 * happens only on the server, and STATE 1 hides the model.
 */
package dorberen.dev.sef.blocks;

import javax.annotation.Nullable;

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
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import dorberen.dev.sef.audio.handler.AudioTickHandler;
import dorberen.dev.sef.blocks.entities.devices.AudioMixerBE;
import dorberen.dev.sef.blocks.entities.speakers.SpeakerBE;
import dorberen.dev.sef.blocks.types.SpeakerType;
import dorberen.dev.sef.registry.RegisterBlocks;
import dorberen.dev.sef.utils.VoxelUtils;

public class SpeakerBlock extends BaseEntityBlock {

    /**
     * STATE takes only 0 or 1. m_7514_ renders nothing for 1 and the model for 0, and this class
     * only ever sets it to 0.
     */
    public static final IntegerProperty STATE = IntegerProperty.m_61631_("state", 0, 1);
    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;
    /**
     * TYPE can hold any SpeakerType constant, yet each block instance places only its own
     * defaultType.
     */
    public static final EnumProperty<SpeakerType> TYPE = EnumProperty.m_61587_("type", SpeakerType.class);
    /**
     * Both cardioid flags exist on every speaker's state, but the constructor forces them false
     * unless the type is SUB.
     */
    public static final BooleanProperty SELF_CARDIOID = BooleanProperty.m_61465_("self_cardioid");
    public static final BooleanProperty IS_VERTICAL_CARDIOID = BooleanProperty.m_61465_("is_vertical_cardioid");


    /**
     * Not final because the four-argument constructor overwrites it after delegating. Blocks built
     * without a shape keep VoxelUtils.getDefaultShape().
     */
    private VoxelUtils shape = VoxelUtils.getDefaultShape();
    private final SpeakerType defaultType;
    private final boolean defaultSelfCardioid;
    private final boolean defaultVerticalCardioid;

    /**
     * Builds a speaker with both cardioid flags off and the default shape.
     */
    public SpeakerBlock(SpeakerType type) {
        this(type, false, false);
    }
    public SpeakerBlock(SpeakerType type, VoxelUtils shape) {
        this(type, shape, false, false);
    }
    public SpeakerBlock(SpeakerType type, boolean selfCardioid, boolean isVerticalCardioid) {
        super(BlockBehaviour.Properties.m_284310_()
                .m_60918_(SoundType.f_56736_)
                .m_60913_(0.5F, 10.0F)
                .m_246721_()
                .m_60955_()
        );
        defaultType = type;
        // Cardioid options only apply to subwoofers
        defaultSelfCardioid = type == SpeakerType.SUB && selfCardioid;
        defaultVerticalCardioid = type == SpeakerType.SUB && isVerticalCardioid;
        // The default state is built from the already filtered fields, so the default and placed
        // states agree. For example, SUB with (true, false) gives SELF_CARDIOID=true and
        // IS_VERTICAL_CARDIOID=false, while any other type with the same arguments gets false for
        // both.
        m_49959_(this.f_49792_.m_61090_()
                .m_61124_(FACING, Direction.NORTH)
                .m_61124_(STATE, 0)
                .m_61124_(TYPE, type)
                .m_61124_(SELF_CARDIOID, defaultSelfCardioid)
                .m_61124_(IS_VERTICAL_CARDIOID, defaultVerticalCardioid)
        );
    }
    /**
     * Delegates first so the properties and the cardioid rule are set up, then replaces the
     * default shape.
     */
    public SpeakerBlock(SpeakerType type, VoxelUtils shape, boolean selfCardioid, boolean isVerticalCardioid) {
        this(type, selfCardioid, isVerticalCardioid);
        this.shape = shape;
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        // Only a change to a different block triggers cleanup. Edits to this block's own state,
        // such as STATE or FACING, keep the tracks and the mixer membership.
        if (!state.m_60713_(newState.m_60734_())) {
            if (level.f_46443_) {
                // Client side: stop whatever tracks are playing at this position.
                AudioTickHandler.stopTracksAt(pos);
            } else {
                // Server side: the block entity is read before the superclass call at the end, and
                // it supplies the controller position.
                BlockEntity be = level.m_7702_(pos);
                if (be instanceof SpeakerBE speaker) {
                    BlockPos mixerPos = speaker.getController();
                    // A speaker with no controller is skipped, as is one whose controller position
                    // no longer holds an AudioMixerBE. Neither case raises an error.
                    if (mixerPos != null) {
                        BlockEntity mixerBe = level.m_7702_(mixerPos);
                        if (mixerBe instanceof AudioMixerBE mixer)
                            mixer.removeSpeaker(pos);
                    }
                }

            }
        }
        super.m_6810_(state, level, pos, newState, isMoving);
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // FACING comes from the context through m_122424_, and TYPE and both flags are copied from
        // the constructor's defaults. STATE keeps the default 0.
        return this.m_49966_()
                .m_61124_(FACING, context.m_8125_().m_122424_())
                .m_61124_(TYPE, defaultType)
                .m_61124_(SELF_CARDIOID, defaultSelfCardioid)
                .m_61124_(IS_VERTICAL_CARDIOID, defaultVerticalCardioid);
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> pBuilder) {
        pBuilder.m_61104_(FACING, STATE, TYPE, SELF_CARDIOID, IS_VERTICAL_CARDIOID);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        // All three shape methods return the same VoxelUtils shape turned to FACING, so changing
        // the shape changes all three together.
        return shape.getBaked(state, FACING);
    }

    @Override
    public VoxelShape m_5909_(BlockState pState, BlockGetter pLevel, BlockPos pPos, CollisionContext pContext) {
        return shape.getBaked(pState, FACING);
    }

    @Override
    public VoxelShape m_5939_(BlockState pState, BlockGetter pLevel, BlockPos pPos, CollisionContext pContext) {
        return shape.getBaked(pState, FACING);
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pPos, BlockState pState) {
        return new SpeakerBE(pPos, pState);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level pLevel, BlockState pState, BlockEntityType<T> pBlockEntityType) {
        // No ticker is returned when f_46443_ is true. Otherwise the ticker comes from
        // SpeakerBE.createTicker() and is matched against SPEAKER_BE.
        if (pLevel.f_46443_)
            return null;
        return m_152132_(pBlockEntityType, RegisterBlocks.SPEAKER_BE.get(), SpeakerBE.createTicker());
    }

    @Override
    public RenderShape m_7514_(BlockState pState) {
        // Example: STATE 1 gives INVISIBLE, so the block model is not drawn, while STATE 0 gives
        // MODEL.
        return pState.m_61143_(STATE) == 1 ? RenderShape.INVISIBLE : RenderShape.MODEL;
    }

    @Override
    public float m_7749_(BlockState pState, BlockGetter pLevel, BlockPos pPos) {
        return 1.0F;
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
