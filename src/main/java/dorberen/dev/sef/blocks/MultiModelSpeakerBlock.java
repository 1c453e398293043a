/*
 * Speaker block whose facing, visibility, model, type and variant are all block-state properties,
 * backed by a SpeakerBE that ticks only on the server. Each block instance fixes one SpeakerType
 * and SpeakerModelVariant and writes them into both its default state and its placement state.
 * When replaced by another block, the client stops audio tracks at that position, while the server
 * unlinks the speaker from the AudioMixerBE its entity names as controller. Setting STATE to 1
 * hides the model without removing the block.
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
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import dorberen.dev.sef.audio.handler.AudioTickHandler;
import dorberen.dev.sef.blocks.entities.devices.AudioMixerBE;
import dorberen.dev.sef.blocks.entities.speakers.SpeakerBE;
import dorberen.dev.sef.blocks.types.SpeakerModelVariant;
import dorberen.dev.sef.blocks.types.SpeakerType;
import dorberen.dev.sef.registry.RegisterBlocks;
import dorberen.dev.sef.utils.VoxelUtils;

public class MultiModelSpeakerBlock extends BaseEntityBlock {
    /**
     * 0 renders the model; 1 makes the render shape invisible.
     */
    public static final IntegerProperty STATE = IntegerProperty.m_61631_("state", 0, 1);
    /**
     * Model index from 0 to 2; placement always resets it to 0.
     */
    public static final IntegerProperty MODEL = IntegerProperty.m_61631_("model", 0, 2);
    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;
    public static final EnumProperty<SpeakerType> TYPE = EnumProperty.m_61587_("type", SpeakerType.class);
    public static final EnumProperty<SpeakerModelVariant> VARIANT = EnumProperty.m_61587_("variant", SpeakerModelVariant.class);

    /**
     * Replaced only by the three-argument constructor.
     */
    private VoxelUtils shape = VoxelUtils.getDefaultShape();
    /**
     * Fixed per block instance and applied at placement, so every placed speaker of this block
     * carries the same type and variant.
     */
    private final SpeakerType defaultType;
    private final SpeakerModelVariant defaultVariant;

    public MultiModelSpeakerBlock(SpeakerType type, SpeakerModelVariant variant) {
        super(BlockBehaviour.Properties.m_284310_()
                .m_60918_(SoundType.f_56736_)
                .m_60913_(0.5f, 10.f)
                .m_246721_()
                .m_60955_());

        this.defaultType = type;
        this.defaultVariant = variant;

        m_49959_(this.f_49792_.m_61090_()
                .m_61124_(FACING, Direction.NORTH)
                .m_61124_(STATE, 0)
                .m_61124_(TYPE, type)
                .m_61124_(VARIANT, variant)
                .m_61124_(MODEL, 0));
    }

    // Constructor con shape personalizzato
    public MultiModelSpeakerBlock(SpeakerType type, SpeakerModelVariant variant, VoxelUtils shape) {
        // this() registers the default state first; only then is the shape field swapped.
        this(type, variant);
        this.shape = shape;
    }

    //H_Audio_BEHAVIOUR
    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        // Cleanup happens only when a different block takes the position; changes among this
        // block's own states skip it.
        if (!state.m_60713_(newState.m_60734_())) {
            if (level.f_46443_) {
                AudioTickHandler.stopTracksAt(pos);
            } else {
                // This must run before super, which removes the block entity for a block-entity
                // block; after that the SpeakerBE and its controller position would be gone.
                BlockEntity be = level.m_7702_(pos);
                if (be instanceof SpeakerBE speaker) {
                    BlockPos mixerPos = speaker.getController();
                    // A speaker with no controller, or whose controller position no longer holds
                    // an AudioMixerBE, is left as is.
                    if (mixerPos != null) {
                        BlockEntity mixerBE = level.m_7702_(mixerPos);
                        if (mixerBE instanceof AudioMixerBE mixer) {
                            mixer.removeSpeaker(pos);
                        }
                    }
                }
            }
        }
        super.m_6810_(state, level, pos, newState, isMoving);
    }

    @Nullable
    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // STATE is not set here and stays at the default 0, so a new speaker is visible. FACING is
        // opposite the player's look: looking south places a north-facing speaker.
        return m_49966_()
                .m_61124_(FACING, context.m_8125_().m_122424_())
                .m_61124_(TYPE, defaultType)
                .m_61124_(VARIANT, defaultVariant)
                .m_61124_(MODEL, 0);
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // Every property set in the constructor must appear here, or setValue would throw.
        builder.m_61104_(FACING, STATE, TYPE, VARIANT, MODEL);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        // The per-instance shape is baked with FACING, so a custom shape still follows each
        // state's facing.
        return shape.getBaked(state, FACING);
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new SpeakerBE(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // Unlike the flame and fog machines, the speaker ticks on the server only; clients get no
        // ticker.
        if (level.f_46443_) {
            return null;
        }
        // Gives null when the requested type is not SPEAKER_BE.
        return m_152132_(type, RegisterBlocks.SPEAKER_BE.get(), SpeakerBE.createTicker());
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        // The hidden model does not change the shape, which ignores STATE, so the block still
        // collides.
        return state.m_61143_(STATE) == 1 ? RenderShape.INVISIBLE : RenderShape.MODEL;
    }

    @Override
    public float m_7749_(BlockState state, BlockGetter level, BlockPos pos) {
        // Full shade brightness, so it casts no ambient-occlusion darkening on its neighbours.
        return 1;
    }

    @Override
    public boolean m_7420_(BlockState state, BlockGetter reader, BlockPos pos) {
        // Skylight passes through the speaker.
        return true;
    }

    @Override
    public int m_7753_(BlockState state, BlockGetter worldIn, BlockPos pos) {
        // No light is absorbed.
        return 0;
    }
}
