/*
 * Holds a speaker's yaw, pitch and roll, its position offset, a local-transform flag, the linked
 * controller position and the ID of the track playing now, and keeps them in NBT and in step with
 * clients. Every setter that changes a value calls sync(). That marks the entity for saving and,
 * on the server, pushes a block update whose packet carries the saved fields, which the client
 * reads back through the load method. On the server, tick() also counts how long the block sits in
 * its edit state with an untouched transform. After IDLE_TICKS it switches the block, and a bump
 * block above a line array, out of edit state and tells clients within 64 blocks to close the
 * editor.
 */
package dorberen.dev.sef.blocks.entities.speakers;

import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.PacketDistributor;

import dorberen.dev.sef.audio.handler.AudioTickHandler;
import dorberen.dev.sef.blocks.MultiModelSpeakerBlock;
import dorberen.dev.sef.blocks.SpeakerBlock;
import dorberen.dev.sef.blocks.SpeakerBumpBlock;
import dorberen.dev.sef.blocks.SpeakerLineArrayBlock;
import dorberen.dev.sef.network.CloseEditorPacket;
import dorberen.dev.sef.network.PacketHandler;
import dorberen.dev.sef.registry.RegisterBlocks;

public class SpeakerBE extends BlockEntity {
    private static final int IDLE_TICKS = 200; // 10 seconds at 20 TPS

    /**
     * Null when nothing plays; isPlaying() is only a null check on this field.
     */
    private UUID playingTrack = null;

    private float yaw;
    private float pitch;
    private float roll;
    /**
     * Starts at the zero vector, so a new speaker counts as unmodified in hasModifications().
     */
    private Vec3 offset = Vec3.f_82478_;
    private boolean localTransform;
    /**
     * Position of the linked controller; null means not connected, and it is written to NBT only
     * when set.
     */
    private BlockPos controller;

    /**
     * Ticks spent in edit state with no transform change. It is not saved, so it starts again at 0
     * after loading, and every transform setter sets it back to 0.
     */
    private int idleTicks = 0;

    public SpeakerBE(BlockPos pos, BlockState state) {
        super(RegisterBlocks.SPEAKER_BE.get(), pos, state);
    }

    /**
     * The returned lambda ignores the level and position it is given and passes only the block
     * state to tick(), which reads the level from the entity itself.
     */
    public static <T extends BlockEntity> BlockEntityTicker<SpeakerBE> createTicker() {
        return (level, pos, state, be) -> be.tick(state);
    }

    private void tick(BlockState state) {
        // Runs only on the server with a level present; clients get the outcome through block
        // updates and the close packet.
        if (f_58857_ == null || f_58857_.f_46443_) return;
        // Determine if speaker is in edit state per block type
        boolean inEditState = false;
        // The first matching block type wins, and each type marks edit state with its own
        // property: STATE 1 for the two speaker blocks, ANGLE 3 for the line array. Any other
        // block never counts as editing.
        if (state.m_60734_() instanceof MultiModelSpeakerBlock) {
            inEditState = state.m_61143_(MultiModelSpeakerBlock.STATE) == 1;
        } else if (state.m_60734_() instanceof SpeakerBlock) {
            inEditState = state.m_61143_(SpeakerBlock.STATE) == 1;
        } else if (state.m_60734_() instanceof SpeakerLineArrayBlock) {
            inEditState = state.m_61143_(SpeakerLineArrayBlock.ANGLE) == 3;
        }
        // Leaving edit state clears the counter, so the 200 ticks always run from the latest entry
        // into editing.
        if (!inEditState) {
            idleTicks = 0;
            return;
        }
        // A modified transform keeps the editor open
        if (hasModifications()) {
            idleTicks = 0;
            return;
        }
        // Example: with the block in edit state and every transform value zero, the counter
        // reaches 200 after 200 server ticks, and the close branch runs on that tick.
        idleTicks++;
        if (idleTicks >= IDLE_TICKS) {
            idleTicks = 0;
            // Close the editor: set state back to 0
            BlockState newState = state;
            if (state.m_60734_() instanceof MultiModelSpeakerBlock) {
                newState = state.m_61124_(MultiModelSpeakerBlock.STATE, 0);
            } else if (state.m_60734_() instanceof SpeakerBlock) {
                newState = state.m_61124_(SpeakerBlock.STATE, 0);
            } else if (state.m_60734_() instanceof SpeakerLineArrayBlock) {
                newState = state.m_61124_(SpeakerLineArrayBlock.ANGLE, 0);
            }
            // Flag 3 notifies neighbours and sends the change to clients.
            f_58857_.m_7731_(f_58858_, newState, 3);
            // If linearray, also close bumps
            if (state.m_60734_() instanceof SpeakerLineArrayBlock) {
                // Only the block directly above is checked, and it is changed only when it is a
                // bump block whose STATE is 1.
                BlockPos above = f_58858_.m_7494_();
                BlockState aboveState = f_58857_.m_8055_(above);
                if (aboveState.m_60734_() instanceof SpeakerBumpBlock && aboveState.m_61143_(SpeakerBumpBlock.STATE) == 1) {
                    f_58857_.m_7731_(above, aboveState.m_61124_(SpeakerBumpBlock.STATE, 0), 3);
                }
            }
            // Notify the client to close the GUI
            PacketHandler.INSTANCE.send(PacketDistributor.NEAR.with(() -> new PacketDistributor.TargetPoint(
                    f_58858_.m_123341_(), f_58858_.m_123342_(), f_58858_.m_123343_(), 64.0, f_58857_.m_46472_())),
                    new CloseEditorPacket(f_58858_));
        }
    }

    private boolean hasModifications() {
        // Any nonzero angle or offset component, or the local-transform flag, counts as a change.
        // The comparison is exact, so a value such as 0.0001 keeps the editor open.
        return yaw != 0f || pitch != 0f || roll != 0f || offset.f_82479_ != 0 || offset.f_82480_ != 0 || offset.f_82481_ != 0 || localTransform;
    }

    private void resetIdleTimer() {
        this.idleTicks = 0;
    }

    public float getYaw() {
        return yaw;
    }

    public float getPitch() {
        return pitch;
    }

    public float getRoll() {
        return roll;
    }

    public Vec3 getOffset() {
        return offset;
    }

    public boolean isLocalTransform() {
        return localTransform;
    }

    public boolean isConnected() {
        return controller != null;
    }

    public BlockPos getController() {
        return controller;
    }

    public boolean isPlaying() {return playingTrack != null;}
    public UUID getPlayingTrack() { return playingTrack; }

    /**
     * Each transform setter acts only when the value really changes, so repeated identical calls
     * neither reset the idle timer nor send another update.
     */
    public void setYaw(float y) {
        if (this.yaw != y) {
            this.yaw = y;
            resetIdleTimer();
            sync();
        }
    }
    public void setPitch(float p) {
        if (this.pitch != p) {
            this.pitch = p;
            resetIdleTimer();
            sync();
        }
    }
    public void setRoll(float r) {
        if (this.roll != r) {
            this.roll = r;
            resetIdleTimer();
            sync();
        }
    }
    public void setOffset(Vec3 o) {
        if (!this.offset.equals(o)) {
            this.offset = o;
            resetIdleTimer();
            sync();
        }
    }
    public void setLocalTransform(boolean v) {
        if (this.localTransform != v) {
            this.localTransform = v;
            resetIdleTimer();
            sync();
        }
    }
    /**
     * Unlike the transform setters, changing the controller does not reset the idle timer.
     */
    public void setController(BlockPos pos) {
        if (!Objects.equals(this.controller, pos)) {
            this.controller = pos;
            sync();
        }
    }

    /**
     * Always syncs, even when the same ID is set again.
     */
    public void setPlayingTrack(UUID id) {
        this.playingTrack = id;
        sync();
    }
    public void stopPlaying() {
        this.playingTrack = null;
        sync();
    }

    private void sync() {
        // Marks the entity as changed so its fields are saved with the chunk.
        m_6596_();
        if (f_58857_ != null && !f_58857_.f_46443_) {
            // Passing the same state as both old and new state sends clients an update built by
            // getUpdatePacket() without changing the block.
            f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 3);
        }
    }

    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        tag.m_128350_("yaw", yaw);
        tag.m_128350_("pitch", pitch);
        tag.m_128350_("roll", roll);
        // Offsets are stored as floats, so the double components lose precision across a save and
        // load.
        tag.m_128350_("offX", (float) offset.f_82479_);
        tag.m_128350_("offY", (float) offset.f_82480_);
        tag.m_128350_("offZ", (float) offset.f_82481_);
        tag.m_128379_("localTransform", localTransform);
        // The controller is stored as a nested position tag under the key isConnected, and no key
        // is written when it is null.
        if (controller != null) tag.m_128365_("isConnected", NbtUtils.m_129224_(controller));
        if (playingTrack != null) tag.m_128362_("playingTrack", playingTrack);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        // Missing float or boolean keys read as 0 or false, so an empty or partial tag gives an
        // unmodified transform.
        this.yaw = tag.m_128457_("yaw");
        this.pitch = tag.m_128457_("pitch");
        this.roll = tag.m_128457_("roll");
        this.offset = new Vec3(tag.m_128457_("offX"), tag.m_128457_("offY"), tag.m_128457_("offZ"));
        this.localTransform = tag.m_128471_("localTransform");
        // Only the isConnected key restores a controller; every other case, including a
        // connected=true flag, leaves it null.
        if (tag.m_128441_("isConnected")) {
            this.controller = NbtUtils.m_129239_(tag.m_128469_("isConnected"));
        } else if (tag.m_128441_("connected") && tag.m_128471_("connected")) {
            // Legacy fallback: if a speaker reported connected=true in old data, we cannot reconstruct target; set null
            this.controller = null;
        } else {
            this.controller = null;
        }
        // The track is cleared when the tag has no UUID, so a client update sent after
        // stopPlaying() stops reporting playback.
        this.playingTrack = tag.m_128403_("playingTrack") ? tag.m_128342_("playingTrack") : null;
    }

    @Override
    public CompoundTag m_5995_() {
        // The update tag holds the same fields as the saved tag, without the ID and position
        // metadata.
        return m_187482_();
    }

    @OnlyIn(Dist.CLIENT)
    @Override
    public void handleUpdateTag(CompoundTag tag) {
        // Clients apply the initial chunk data through the same load logic as saved data.
        m_142466_(tag);
    }

    @Override
    public @Nullable Packet<ClientGamePacketListener> m_58483_() {
        // The packet's payload comes from getUpdateTag(); sync() triggers it through the block
        // update.
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    @Override
    public void m_7651_() {
        super.m_7651_();
        // On the client, removal stops any audio tracks tied to this position so that sound does
        // not outlive the block.
        if (f_58857_ != null && f_58857_.f_46443_) AudioTickHandler.stopTracksAt(f_58858_);
    }
}
