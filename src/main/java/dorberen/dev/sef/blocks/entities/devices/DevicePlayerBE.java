/*
 * Holds a playback device's direct speaker links, an optional mixer link, playback settings and
 * running track IDs, and saves them to NBT. Each mutator that changes links, settings, play state
 * or running tracks calls m_6596_ and then syncData. On the server, syncData pushes a block
 * update, so the client copy reloads through m_142466_. A static set of playing instances is kept
 * in step by setPlayingState, onLoad, m_142466_ and m_7651_. On the client, loading refreshes
 * DeviceConnectionCache with the speaker and mixer positions, and removal drops that entry.
 */
package dorberen.dev.sef.blocks.entities.devices;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import dorberen.dev.sef.audio.handler.PlayerJoinHandler;
import dorberen.dev.sef.registry.RegisterBlocks;

public class DevicePlayerBE extends BlockEntity {

    /**
     * Shared by all instances and backed by a ConcurrentHashMap, so it can be iterated while
     * devices are added or removed; the getter returns the live set, not a copy.
     */
    private static final Set<DevicePlayerBE> ACTIVE_DEVICES = Collections.newSetFromMap(new ConcurrentHashMap<>());

    public static Set<DevicePlayerBE> getActiveDevices() {
        return ACTIVE_DEVICES;
    }

    private final List<BlockPos> connectedSpeakers = new ArrayList<>();
    private final List<UUID> runningTrackIds = new ArrayList<>();

    private BlockPos connectedMixer = null;

    private String currentUrl = "device://0";
    private float volume = 1.0f;
    private float maxDistance = 64.0f;
    private boolean loop = false;

    private boolean isPlaying = false;
    private long playStartTime = 0;
    private UUID ownerUUID = null;

    public DevicePlayerBE(BlockPos pos, BlockState state) {
        super(RegisterBlocks.MUSIC_PLAYER_BE.get(), pos, state);
    }

    /**
     * The contains check keeps positions unique, so a repeated call saves and syncs nothing.
     */
    public void addSpeaker(BlockPos pos) {
        if (!connectedSpeakers.contains(pos)) {
            connectedSpeakers.add(pos);
            m_6596_();
            syncData();
        }
    }

    public void removeSpeaker(BlockPos pos) {
        if (connectedSpeakers.remove(pos)) {
            m_6596_();
            syncData();
        }
    }

    /**
     * Returns the new link state: true when pos was added, false when it was removed.
     */
    public boolean toggleSpeaker(BlockPos pos) {
        if (connectedSpeakers.contains(pos)) {
            removeSpeaker(pos);
            return false;
        } else {
            addSpeaker(pos);
            return true;
        }
    }

    /**
     * Returns the live list of direct links only, ignoring any mixer.
     */
    public List<BlockPos> getOwnSpeakers() {
        return connectedSpeakers;
    }

    /**
     * When a mixer position is set and the block entity there is an AudioMixerBE, its output
     * speakers replace this device's own list; if that block entity is missing or of another type,
     * the direct links are the fallback.
     */
    public List<BlockPos> getConnectedSpeakers() {
        if (connectedMixer != null && f_58857_ != null) {
            BlockEntity be = f_58857_.m_7702_(connectedMixer);
            if (be instanceof AudioMixerBE mixer) {
                return mixer.getOutputSpeakers();
            }
        }
        return connectedSpeakers;
    }


    public BlockPos getConnectedMixer() { return connectedMixer; }
    public void setConnectedMixer(BlockPos pos) {
        this.connectedMixer = pos;
        m_6596_();
        syncData();
    }

    /**
     * Stopping discards the running track IDs and drops the device from the active set, while
     * starting registers it; the play start time is not touched here and is set separately through
     * setPlayStartTime.
     */
    public void setPlayingState(boolean playing) {
        this.isPlaying = playing;


        if (!playing) {
            this.runningTrackIds.clear();
            ACTIVE_DEVICES.remove(this);
        } else {
            ACTIVE_DEVICES.add(this);
        }

        m_6596_();
        syncData();
    }

    @Override
    public void onLoad() {
        super.onLoad();



        // Only a server level re-registers the device and pushes it to players; on a client level
        // this returns early.
        if (!(this.f_58857_ instanceof ServerLevel serverLevel)) return;
        
        // A device saved while playing is put back in the active set and synced to every player
        // already in the level.
        if (this.isPlaying) {
            ACTIVE_DEVICES.add(this);
            for (ServerPlayer player : serverLevel.m_6907_()) {
                PlayerJoinHandler.syncDeviceToPlayer(this, player);
            }
        }
    }

    public boolean isPlaying() { return isPlaying; }

    public void addRunningTrack(UUID id) {
        this.runningTrackIds.add(id);
        m_6596_();
        syncData();
    }

    public List<UUID> getRunningTrackIds() {
        return runningTrackIds;
    }

    public void setSettings(String url, float vol, float dist, boolean loop) {
        this.currentUrl = url;
        this.volume = vol;
        this.maxDistance = dist;
        this.loop = loop;
        m_6596_();
        syncData();
    }

    public long getPlayStartTime() { return playStartTime; }
    /**
     * Unlike the other setters, these two skip syncData, so clients see the new value only when
     * some other change triggers a sync.
     */
    public void setPlayStartTime(long time) { this.playStartTime = time; m_6596_(); }
    public UUID getOwnerUUID() { return ownerUUID; }
    public void setOwnerUUID(UUID uuid) { this.ownerUUID = uuid; m_6596_(); }

    public String getCurrentUrl() { return currentUrl; }
    public float getVolume() { return volume; }
    public float getMaxDistance() { return maxDistance; }
    public boolean isLoop() { return loop; }

    @Override
    public void m_7651_() {
        super.m_7651_();
        ACTIVE_DEVICES.remove(this);

        // On the client, this device's drawn connections are removed from the render cache.
        if (this.f_58857_ != null && this.f_58857_.f_46443_) {
            dorberen.dev.sef.client.render.DeviceConnectionCache.remove(this.f_58858_);
        }
    }

    /**
     * ConnectedMixer and OwnerUUID are written only when non-null, and the loader reads their
     * absence back as null.
     */
    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);

        ListTag speakersTag = new ListTag();
        for (BlockPos pos : this.connectedSpeakers) {
            speakersTag.add(NbtUtils.m_129224_(pos));
        }
        tag.m_128365_("ConnectedSpeakers", speakersTag);

        tag.m_128359_("Url", currentUrl);
        tag.m_128350_("Volume", volume);
        tag.m_128350_("Distance", maxDistance);
        tag.m_128379_("Loop", loop);
        tag.m_128379_("IsPlaying", isPlaying);
        tag.m_128356_("PlayStartTime", playStartTime);
        if (ownerUUID != null) tag.m_128362_("OwnerUUID", ownerUUID);

        if (connectedMixer != null) {
            tag.m_128365_("ConnectedMixer", NbtUtils.m_129224_(connectedMixer));
        }
        
        // Each ID is wrapped in its own compound under "Id", which matches the compound-typed (10)
        // list that the loader reads.
        ListTag runningTag = new ListTag();
        for(UUID id : runningTrackIds) {
            CompoundTag t = new CompoundTag();
            t.m_128362_("Id", id);
            runningTag.add(t);
        }
        tag.m_128365_("RunningIds", runningTag);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);

        // Both lists are cleared before they are refilled, so a repeated load replaces entries
        // instead of appending to them.
        this.connectedSpeakers.clear();
        if (tag.m_128441_("ConnectedSpeakers")) {
            ListTag speakersTag = tag.m_128437_("ConnectedSpeakers", 10);
            for (int i = 0; i < speakersTag.size(); i++) {
                connectedSpeakers.add(NbtUtils.m_129239_(speakersTag.m_128728_(i)));
            }
        }

        // Scalar fields keep their current value when their key is absent, whereas OwnerUUID and
        // ConnectedMixer reset to null.
        if (tag.m_128441_("Url")) currentUrl = tag.m_128461_("Url");
        if (tag.m_128441_("Volume")) volume = tag.m_128457_("Volume");
        if (tag.m_128441_("Distance")) maxDistance = tag.m_128457_("Distance");
        if (tag.m_128441_("Loop")) loop = tag.m_128471_("Loop");
        if (tag.m_128441_("IsPlaying")) isPlaying = tag.m_128471_("IsPlaying");
        if (tag.m_128441_("PlayStartTime")) playStartTime = tag.m_128454_("PlayStartTime");
        ownerUUID = tag.m_128403_("OwnerUUID") ? tag.m_128342_("OwnerUUID") : null;


        if (tag.m_128441_("ConnectedMixer")) {
            connectedMixer = NbtUtils.m_129239_(tag.m_128469_("ConnectedMixer"));
        } else {
            connectedMixer = null;
        }

        // Loading keeps the active set in line with the saved flag, on whichever side the load
        // runs.
        if (this.isPlaying) {
            ACTIVE_DEVICES.add(this);
        } else {
            ACTIVE_DEVICES.remove(this);
        }

        runningTrackIds.clear();
        if (tag.m_128441_("RunningIds")) {
            ListTag runningTag = tag.m_128437_("RunningIds", 10);
            for(int i=0; i<runningTag.size(); i++) {
                runningTrackIds.add(runningTag.m_128728_(i).m_128342_("Id"));
            }
        }




        // On the client, the speakers plus the mixer (if set) go to the cache with the playing
        // flag; for example, two speakers and a mixer give three targets.
        if (this.f_58857_ != null && this.f_58857_.f_46443_) {
            List<BlockPos> visualTargets = new ArrayList<>(this.connectedSpeakers);
            if (this.connectedMixer != null) {
                visualTargets.add(this.connectedMixer);
            }
            dorberen.dev.sef.client.render.DeviceConnectionCache.update(this.f_58858_, visualTargets, this.isPlaying);
        }
    }

    @Override
    public CompoundTag m_5995_() {
        CompoundTag tag = new CompoundTag();
        this.m_183515_(tag);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    /**
     * Runs only when the level exists and is not the client side; it passes the current state as
     * both the old and the new state, with flag 3.
     */
    private void syncData() {
        if (this.f_58857_ != null && !this.f_58857_.f_46443_) {
            this.f_58857_.m_7260_(this.f_58858_, this.m_58900_(), this.m_58900_(), 3);
        }
    }
}
