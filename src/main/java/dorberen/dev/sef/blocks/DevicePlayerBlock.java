/*
 * Defines a directional music-player block backed by DevicePlayerBE, which owns speaker links and
 * may feed an audio mixer. Right-clicking on the client without sneaking opens the player screen.
 * When the block is replaced by a different block on the server, it sends stop packets for running
 * tracks, unlinks its speakers and removes itself from its mixer before the superclass finishes
 * removal. A server-only ticker periodically prunes speaker positions that no longer hold a known
 * speaker block. It then marks the block entity changed and sends a block update.
 */
package dorberen.dev.sef.blocks;

import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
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
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.network.PacketDistributor;

import dorberen.dev.sef.audio.network.AudioSyncPacket;
import dorberen.dev.sef.blocks.entities.devices.AudioMixerBE;
import dorberen.dev.sef.blocks.entities.devices.DevicePlayerBE;
import dorberen.dev.sef.blocks.entities.speakers.SpeakerBE;
import dorberen.dev.sef.client.ClientHooks;
import dorberen.dev.sef.network.PacketHandler;
import dorberen.dev.sef.registry.RegisterBlocks;
import dorberen.dev.sef.utils.VoxelUtils;

public class DevicePlayerBlock extends BaseEntityBlock {

    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;
    /**
     * Used as-is by the no-argument constructor; the other constructor replaces it after calling
     * super.
     */
    private VoxelUtils shape = VoxelUtils.getDefaultShape();

    public DevicePlayerBlock() {
        super(BlockBehaviour.Properties.m_284310_()
                .m_60913_(2, 10)
                .m_60918_(SoundType.f_56743_)
                .m_60955_());
        this.m_49959_(this.f_49792_.m_61090_()
                .m_61124_(FACING, Direction.NORTH));
    }

    public DevicePlayerBlock(VoxelUtils shape) {
        super(BlockBehaviour.Properties.m_284310_()
                .m_60913_(2, 10)
                .m_60918_(SoundType.f_56743_)
                .m_60955_());
        this.m_49959_(this.f_49792_.m_61090_()
                .m_61124_(FACING, Direction.NORTH));
        this.shape = shape;
    }

    @Nullable
    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new DevicePlayerBE(pos, state);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Only the client opens the screen, and only when the player is not sneaking; every path
        // returns SUCCESS.
        if (level.f_46443_ && !player.m_6047_()) {
            ClientHooks.openMusicPlayerScreen(pos);
            return InteractionResult.SUCCESS;
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        // Skipped on the client and when the new state is the same block, so re-setting FACING
        // keeps all links.
        if (!state.m_60713_(newState.m_60734_()) && !level.f_46443_) {

            BlockEntity be = level.m_7702_(pos);
            if (be instanceof DevicePlayerBE musicPlayer) {

                // 1. Stop Music if playing
                if (musicPlayer.isPlaying()) {
                    // Stop packets are sent only while the block entity reports that it is
                    // playing.
                    stopMusicOnBreak(level, musicPlayer);
                }

                // 2. Disconnect all Speakers (Clean up references)
                for (BlockPos speakerPos : musicPlayer.getOwnSpeakers()) {
                    if (level.m_7702_(speakerPos) instanceof SpeakerBE speaker) {
                        speaker.setController(null);
                    }
                }

                // 3. Remove from Audio Mixer (if connected there)
                BlockPos mixerPos = musicPlayer.getConnectedMixer();
                // The stored position must still hold an AudioMixerBE; a stale position holding
                // any other block is ignored.
                if (mixerPos != null && level.m_7702_(mixerPos) instanceof AudioMixerBE mixer) {
                    mixer.removeDevice(pos); // Tell the mixer this source is gone
                }
            }
        }
        // Runs after the cleanup so the block entity is still readable above.
        super.m_6810_(state, level, pos, newState, isMoving);
    }

    private void stopMusicOnBreak(Level level, DevicePlayerBE mp) {
        List<UUID> activeIds = mp.getRunningTrackIds();

        // Sends one stop packet per running id, each to players within 128 blocks of the player
        // block, whereas the mixer batches all ids into one packet.
        for (UUID id : activeIds) {
            PacketHandler.INSTANCE.send(PacketDistributor.NEAR
                    .with(() -> new PacketDistributor.TargetPoint(
                            mp.m_58899_().m_123341_(),
                            mp.m_58899_().m_123342_(),
                            mp.m_58899_().m_123343_(),
                            128,
                            level.m_46472_()
                    )), AudioSyncPacket.stop(id));
        }
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        if (level.f_46443_) {
            return null;
        }

        // A ticker is returned only for the MUSIC_PLAYER_BE type, and the lambda adapts it to the
        // private serverTick.
        return m_152132_(type,
                RegisterBlocks.MUSIC_PLAYER_BE.get(),
                (tickLevel, tickPos, tickState, tickEntity) -> serverTick(tickLevel, tickPos, tickState, tickEntity));
    }

    // Every 100 ticks, drops speaker links whose block is gone or no longer a speaker
    private static void serverTick(Level level, BlockPos pos, BlockState state, DevicePlayerBE blockEntity) {
        // Game time 250 gives 50 and returns, while 300 gives 0 and runs the check.
        if (level.m_46467_() % 100 != 0) {
            return;
        }

        List<BlockPos> speakers = blockEntity.getOwnSpeakers();
        if (speakers.isEmpty()) return;

        boolean changed = false;
        Iterator<BlockPos> iterator = speakers.iterator();

        while (iterator.hasNext()) {
            BlockPos speakerPos = iterator.next();

            // Positions in unloaded chunks are kept because their block cannot be read, and they
            // are checked again on a later pass.
            if (!level.m_46749_(speakerPos)) {continue;}

            BlockState speakerState = level.m_8055_(speakerPos);
            Block block = speakerState.m_60734_();

            // Only these three speaker block classes count; any other block at the position drops
            // the link.
            boolean isValidSpeaker = block instanceof SpeakerBlock ||
                    block instanceof SpeakerLineArrayBlock ||
                    block instanceof MultiModelSpeakerBlock;

            // Air or a non-speaker block removes the entry through the iterator, which avoids a
            // concurrent modification error during the loop.
            if (speakerState.m_60795_() || !isValidSpeaker) {
                iterator.remove();
                changed = true;
            }
        }

        if (changed) {
            // Happens only when at least one entry was removed; the block entity is marked changed
            // and a block update is sent with the same old and new state.
            blockEntity.m_6596_();
            level.m_7260_(pos, state, state, 3);
        }
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public int m_7753_(BlockState state, BlockGetter worldIn, BlockPos pos) {
        return 0;
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // Faces opposite the placer's horizontal direction.
        return this.m_49966_().m_61124_(FACING, context.m_8125_().m_122424_());
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter world, BlockPos pos, CollisionContext context) {
        // Uses the constructor's VoxelUtils or the default shape, passing it the state and the
        // FACING property.
        return shape.getBaked(state, FACING);
    }
}
