/*
 * Defines a directional mixer block whose block entity holds channels of input devices and
 * cascaded mixers, along with links to speakers and to a mixer it feeds. Placement and the outline
 * shape both use FACING. Right-clicking on the client without sneaking opens the mixer screen, and
 * the block has no ticker. Most of the logic runs when the block is replaced by a different block
 * on the server. It first stops the tracks of every input device, then unlinks its speakers, then
 * clears back-references held by channel sources, and then removes itself from the mixer it feeds.
 * Only after all of that does the superclass finish removal.
 */
package dorberen.dev.sef.blocks;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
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
import dorberen.dev.sef.utils.VoxelUtils;

public class AudioMixerBlock extends BaseEntityBlock {

    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;

    // Property to configure the visual shape of the mixer model
    private final VoxelUtils shape;

    // Configuration properties for the mixer behavior
    private final int maxChannels;
    /**
     * Both limits are fixed for each block instance and handed to every AudioMixerBE this block
     * creates, so all mixers of one block type share them.
     */
    private final boolean canModifyBusses;

    // Constructor with default values
    public AudioMixerBlock(VoxelUtils shape) {
        // Uses AudioMixerBE.MAX_CHANNELS as the channel limit and allows bus changes.
        this(shape, AudioMixerBE.MAX_CHANNELS, true);
    }

    // Constructor with specific channel limit
    public AudioMixerBlock(VoxelUtils shape, int maxChannels) {
        this(shape, maxChannels, true);
    }

    // Main constructor
    public AudioMixerBlock(VoxelUtils shape, int maxChannels, boolean canModifyBusses) {
        super(BlockBehaviour.Properties.m_284310_()
                .m_60913_(2.0F, 10.0F)
                .m_60918_(SoundType.f_56743_)
                .m_60955_());

        this.shape = shape;
        this.maxChannels = maxChannels;
        this.canModifyBusses = canModifyBusses;

        // Set the default block state (facing North)
        this.m_49959_(this.f_49792_.m_61090_()
                .m_61124_(FACING, Direction.NORTH));
    }

    @Nullable
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        // Pass the configuration properties to the Block Entity
        return new AudioMixerBE(pos, state, maxChannels, canModifyBusses);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Only the client opens the screen, and only when the player is not sneaking; the server
        // and sneaking players get SUCCESS with no action.
        if (level.f_46443_ && !player.m_6047_()) {
            ClientHooks.openAudioMixerScreen(pos);
            return InteractionResult.SUCCESS;
        }
        return InteractionResult.SUCCESS;
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        // Runs only on the server and only when the new state is a different block, so a state
        // change such as a new FACING value keeps every link intact.
        if (!state.m_60713_(newState.m_60734_()) && !level.f_46443_) {
            BlockEntity be = level.m_7702_(pos);
            // Input devices are stopped before any of the links below is cleared, while the
            // channels still point at them.
            if (be instanceof AudioMixerBE mixer) {

                // 1. Stop input devices (Ghost Music Prevention)
                stopInputDevices((ServerLevel) level, mixer);

                // 2. Disconnect connected Speakers
                for (BlockPos speakerPos : mixer.getConnectedSpeakers()) {
                    if (level.m_7702_(speakerPos) instanceof SpeakerBE speaker) {
                        speaker.setController(null);
                    }
                }

                // 3. Clean up references to this mixer from connected devices AND Master Mixer
                for (AudioMixerBE.MixerChannel ch : mixer.getChannels()) {
                    // Clean up Devices (Safety check for devicePos)
                    if (ch.devicePos != null && level.m_7702_(ch.devicePos) instanceof DevicePlayerBE device) {
                        // The back-reference is cleared only if it still points at this position,
                        // so a source that is now wired to another mixer keeps that link.
                        if (device.getConnectedMixer() != null && device.getConnectedMixer().equals(pos)) {
                            device.setConnectedMixer(null);
                        }
                    }
                    // Clean up Cascaded Mixers (Safety check for devicePos)
                    else if (ch.devicePos != null && level.m_7702_(ch.devicePos) instanceof AudioMixerBE sourceMixer) {
                        if (sourceMixer.getConnectedMixer() != null && sourceMixer.getConnectedMixer().equals(pos)) {
                            sourceMixer.setConnectedMixer(null);
                        }
                    }
                }

                // 4. Clean up connection in Master Mixer (if this mixer was inserted into one)
                if (mixer.getConnectedMixer() != null) {
                    // Drops this position from the channels of the mixer this one feeds, so that
                    // mixer no longer lists a source that is gone.
                    if (level.m_7702_(mixer.getConnectedMixer()) instanceof AudioMixerBE targetMixer) {
                        targetMixer.removeDevice(pos);
                    }
                }
            }
        }
        // Called last so the block entity read above is still present during all of the cleanup.
        super.m_6810_(state, level, pos, newState, isMoving);
    }

    /**
     * The cast of level to ServerLevel holds because the only caller runs behind the server-side
     * check.
     */
    private void stopInputDevices(ServerLevel level, AudioMixerBE mixer) {
        // Collect all input devices (direct + cascaded) and force stop them
        var devices = mixer.collectInputDevices();

        for (DevicePlayerBE device : devices) {
            // Copied so that the clear() below on the device's own list cannot empty the list
            // handed to the stop packet.
            List<UUID> activeIds = new ArrayList<>(device.getRunningTrackIds());

            // One packet carries all the ids, and none is sent when nothing is running, though the
            // playing state is still reset. The packet reaches players near the device within its
            // max distance plus 64 blocks, for example 48 + 64 = 112.
            if (!activeIds.isEmpty()) {
                // Send stop packet to clients to ensure sound stops immediately
                PacketHandler.INSTANCE.send(PacketDistributor.NEAR
                        .with(() -> new PacketDistributor.TargetPoint(
                                device.m_58899_().m_123341_(), device.m_58899_().m_123342_(), device.m_58899_().m_123343_(),
                                device.getMaxDistance() + 64.0, // Sync radius
                                level.m_46472_()
                        )), AudioSyncPacket.stop(activeIds));
            }

            // Clear server state
            device.getRunningTrackIds().clear();
            device.setPlayingState(false);
        }
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> m_142354_(Level level, BlockState state, BlockEntityType<T> type) {
        // No ticker needed for static mixer
        return null;
    }

    @Override
    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext ctx) {
        // Faces opposite the placer's horizontal direction, so the front points toward the player.
        return this.m_49966_().m_61124_(FACING, ctx.m_8125_().m_122424_());
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter world, BlockPos pos, CollisionContext ctx) {
        // Delegates to the VoxelUtils given at construction, passing it the state and the FACING
        // property.
        return shape.getBaked(state, FACING);
    }

    @Override
    public int m_7753_(BlockState state, BlockGetter world, BlockPos pos) {
        return 0; // Does not block light
    }

    // Getters for the mixer configuration
    public int getMaxChannels() { return maxChannels; }
    public boolean canModifyBusses() { return canModifyBusses; }
}
