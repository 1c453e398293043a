/*
 * Keeps a mixer's input channels (device or mixer positions, each with fader, mute and label), its
 * master, mid-bus and sub-bus levels, and its output: a list of speaker positions or one
 * downstream mixer. Routing walks these links recursively. getOutputSpeakers follows the
 * downstream chain to the last mixer's speakers, getRouteGainForSource multiplies local gains
 * along that same chain, and applyToActive descends through input mixers to each playing
 * DevicePlayerBE and sends one AudioSyncPacket per device. Every recursive walk carries a visited
 * set of mixer positions, so a loop of mixers ends instead of recursing forever. When state
 * actually changes, each change method calls m_6596_ and then syncData.
 */
package dorberen.dev.sef.blocks.entities.devices;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.network.PacketDistributor;

import dorberen.dev.sef.audio.network.AudioSyncPacket;
import dorberen.dev.sef.audio.network.SpeakerControlPacket;
import dorberen.dev.sef.blocks.AudioMixerBlock;
import dorberen.dev.sef.blocks.types.SpeakerType;
import dorberen.dev.sef.client.render.DeviceConnectionCache;
import dorberen.dev.sef.network.PacketHandler;
import dorberen.dev.sef.registry.RegisterBlocks;

/**
 * AudioMixerBE
 * ────────────
 * Mixer con un numero configurabile di canali di ingresso (default 8).
 */
public class AudioMixerBE extends BlockEntity {

    /**
     * Used as the channel count only when the block state's block is not an AudioMixerBlock.
     */
    public static final int MAX_CHANNELS = 8;

    // ── Modelli Dati ──────────────────────────────────────────────────────────

    public static class MixerChannel {
        public BlockPos devicePos;
        /**
         * A new channel starts at fader 0 and muted, so it adds no gain until batchApply sets it.
         */
        public float    fader = 0.0f; // Default base
        public boolean  muted = true; // Default Muted
        /**
         * The five-character limit is enforced only by sanitizeLabel in batchApply; toggleDevice
         * and removeDevice assign "CHn" directly.
         */
        public String   label = "";   // Etichetta personalizzata (max 5 lettere)

        public MixerChannel(BlockPos devicePos) {
            this.devicePos = devicePos;
        }

        public CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128365_("Pos", NbtUtils.m_129224_(devicePos));
            tag.m_128350_("Fader", fader);
            tag.m_128379_("Muted", muted);
            tag.m_128359_("Label", label);
            return tag;
        }

        /**
         * Keys missing from the tag keep the constructor defaults: fader 0, muted, empty label.
         */
        public static MixerChannel load(CompoundTag tag) {
            BlockPos pos = NbtUtils.m_129239_(tag.m_128469_("Pos"));
            MixerChannel ch = new MixerChannel(pos);
            if (tag.m_128441_("Fader")) ch.fader = tag.m_128457_("Fader");
            if (tag.m_128441_("Muted")) ch.muted = tag.m_128471_("Muted");
            if (tag.m_128441_("Label")) ch.label = tag.m_128461_("Label");
            return ch;
        }
    }

    // ── Campi ─────────────────────────────────────────────────────────────────

    private final List<MixerChannel> channels = new ArrayList<>();
    /**
     * Order matters: applyDeviceToActive pairs the speaker at index i with the running track at
     * index i.
     */
    private final List<BlockPos> connectedSpeakers = new ArrayList<>(); // Multi-output target
    
    private final int maxChannels;
    private final boolean canModifyBusses;
    /**
     * When this resolves to an AudioMixerBE, outputs and gain come from the downstream chain and
     * this mixer's own connectedSpeakers are ignored.
     */
    private BlockPos connectedMixer = null; // Se valorizzato, l'uscita di questo mixer passa a un altro mixer

    // Master & Bus State
    private float masterFader = 0.0f;
    private boolean masterMuted = true;

    private float midBusFader = 0.0f;
    private boolean midBusMuted = true;

    private float subBusFader = 0.0f;
    private boolean subBusMuted = true;

    // ── Costruttori ───────────────────────────────────────────────────────────

    public AudioMixerBE(BlockPos pos, BlockState state) {
        // The block supplies both the channel count and bus permission. For any other block, the
        // negated instanceof makes busses editable and the count falls back to MAX_CHANNELS.
        this(pos, state, state.m_60734_() instanceof AudioMixerBlock b ? b.getMaxChannels() : MAX_CHANNELS,
                !(state.m_60734_() instanceof AudioMixerBlock b) || b.canModifyBusses());
    }

    public AudioMixerBE(BlockPos pos, BlockState state, int maxChannels) {
        this(pos, state, maxChannels, true);
    }

    public AudioMixerBE(BlockPos pos, BlockState state, int maxChannels, boolean canModifyBusses) {
        super(RegisterBlocks.AUDIO_MIXER_BE.get(), pos, state);
        this.maxChannels       = maxChannels;
        this.canModifyBusses   = canModifyBusses;
        // With busses locked, both buses sit at 1.0 and unmuted, so only the master and channel
        // faders shape the gain.
        if (!canModifyBusses) {
            forceUnityBusses();
        }
    }

    // ── Multi-Speaker Management ──────────────────────────────────────────────

    public void addSpeaker(BlockPos pos) {
        // Duplicates are ignored, so each position appears at most once.
        if (!connectedSpeakers.contains(pos)) {
            connectedSpeakers.add(pos);
            m_6596_(); syncData();
        }
    }

    public void removeSpeaker(BlockPos pos) {
        if (connectedSpeakers.remove(pos)) {
            m_6596_(); syncData();
        }
    }

    /**
     * Returns the new state: true means the speaker is now connected.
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
     * Returns the backing list itself, so edits made through it do not call m_6596_ or syncData.
     */
    public List<BlockPos> getConnectedSpeakers() {
        return connectedSpeakers;
    }

    public BlockPos getConnectedMixer() {
        return connectedMixer;
    }

    public void setConnectedMixer(BlockPos pos) {
        // Objects.equals handles null on either side, so setting the same value, null included,
        // does nothing.
        if (!Objects.equals(connectedMixer, pos)) {
            this.connectedMixer = pos;
            m_6596_(); syncData();
        }
    }

    public List<BlockPos> getOutputSpeakers() {
        return collectOutputSpeakers(new HashSet<>());
    }

    private List<BlockPos> collectOutputSpeakers(Set<BlockPos> visited) {
        // A mixer reached a second time returns an empty list, so a cyclic chain such as A→B→A
        // yields no speakers.
        if (!visited.add(f_58858_)) {
            return List.of();
        }
        // Example: if A links to B and B has speakers [S1,S2], A gets B's list. If the linked
        // position holds no mixer, this mixer's own speakers are used instead.
        if (connectedMixer != null && f_58857_ != null && f_58857_.m_7702_(connectedMixer) instanceof AudioMixerBE mixer) {
            return mixer.collectOutputSpeakers(visited);
        }
        return connectedSpeakers;
    }

    public boolean hasOutputPathTo(BlockPos target) {
        return hasOutputPathTo(target, new HashSet<>());
    }

    /**
     * Only mixer links are followed, never speakers. For A→B→C, A checks B≠C, recurses into B, and
     * B's link equals C, so the result is true.
     */
    private boolean hasOutputPathTo(BlockPos target, Set<BlockPos> visited) {
        if (target == null) return false;
        if (!visited.add(f_58858_)) return false;
        if (target.equals(connectedMixer)) return true;
        if (connectedMixer == null || f_58857_ == null) return false;
        if (f_58857_.m_7702_(connectedMixer) instanceof AudioMixerBE mixer) {
            return mixer.hasOutputPathTo(target, visited);
        }
        return false;
    }

    // ── Gestione canali ───────────────────────────────────────────────────────

    public boolean toggleDevice(BlockPos pos) {
        // An existing device is removed without renumbering the other labels, unlike removeDevice.
        // A false result means either removed or rejected because the mixer is full.
        for (int i = 0; i < channels.size(); i++) {
            if (channels.get(i).devicePos.equals(pos)) {
                channels.remove(i);
                m_6596_();
                syncData();
                return false;
            }
        }
        if (channels.size() < maxChannels) {
            MixerChannel ch = new MixerChannel(pos);
            // The label is based on the size before adding, so with two channels the new one
            // becomes "CH3".
            ch.label = "CH" + (channels.size() + 1); // Default label
            channels.add(ch);
            m_6596_();
            syncData();
            return true;
        }
        return false;
    }

    public void removeDevice(BlockPos pos) {
        for (int i = 0; i < channels.size(); i++) {
            if (channels.get(i).devicePos.equals(pos)) {
                channels.remove(i);
                // Rinumera tutte le label
                for(int j=0; j<channels.size(); j++) {
                    channels.get(j).label = "CH" + (j+1);
                }
                m_6596_(); syncData();
                // Only the first matching channel is removed.
                break;
            }
        }
    }

    // ── Audio Routing ─────────────────────────────────────────────────────────

    public void applyToActive(ServerLevel level) {
        applyToActive(level, new HashSet<>());
    }

    private void applyToActive(ServerLevel level, Set<BlockPos> visited) {
        // The visited set is shared with nested input mixers, so a mixer that feeds itself is
        // processed once.
        if (!visited.add(f_58858_)) return;
        for (MixerChannel ch : channels) {
            // Positions failing the m_46749_ check are skipped before any block entity lookup.
            if (!level.m_46749_(ch.devicePos)) continue;
            if (level.m_7702_(ch.devicePos) instanceof DevicePlayerBE device) {
                applyDeviceToActive(level, device);
            } else if (level.m_7702_(ch.devicePos) instanceof AudioMixerBE mixer) {
                // A nested mixer sends its own devices through its own applyDeviceToActive, so
                // their speakers and gain follow that mixer's output chain.
                mixer.applyToActive(level, visited);
            }
        }
    }

    public void applyDeviceToActive(ServerLevel level, DevicePlayerBE device) {
        // Nothing is sent if the device isn't playing, has no running tracks, or there are no
        // output speakers.
        if (!device.isPlaying()) return;
        List<UUID> activeIds = device.getRunningTrackIds();
        List<BlockPos> speakers = getOutputSpeakers();

        if (activeIds.isEmpty() || speakers.isEmpty()) return;

        // Un target per speaker, abbinato alla traccia con lo stesso indice
        List<AudioSyncPacket.AudioTarget> targets = new ArrayList<>();
        // The loop stops at the shorter list: with three speakers and two tracks, only the first
        // two speakers get a target.
        for (int i = 0; i < speakers.size() && i < activeIds.size(); i++) {
            BlockPos spkPos = speakers.get(i);
            // A skipped speaker still uses up its index, so its track is dropped rather than moved
            // to the next speaker.
            if (!level.m_46749_(spkPos)) continue;

            // Calcolo dati geometrici nel momento dell'emissione
            SpeakerControlPacket.DirectionData dir = SpeakerControlPacket.getDirectionData(level, spkPos);
            
            // Costruiamo il target usando la logica centralizzata
            AudioSyncPacket.AudioTarget t = SpeakerControlPacket.buildTarget(activeIds.get(i), spkPos, dir);
            
            // Guadagno complessivo lungo la catena di mixer
            t.gainMultiplier = getRouteGainForSource(device.m_58899_(), dir.speakerType);
            
            // A target is added even when its gain multiplier is 0.
            targets.add(t);
        }

        if (targets.isEmpty()) return;

        // The radius is centred on the mixer, not the device. Example: a max distance of 48 gives
        // 112.
        double broadcastDist = device.getMaxDistance() + 64.0f;
        PacketDistributor.TargetPoint tp = new PacketDistributor.TargetPoint(
                f_58858_.m_123341_(), f_58858_.m_123342_(), f_58858_.m_123343_(),
                broadcastDist, level.m_46472_());

        // The device's volume goes into the packet, and the third argument is fixed at 1.0.
        PacketHandler.INSTANCE.send(PacketDistributor.NEAR.with(() -> tp),
                AudioSyncPacket.update(targets, device.getVolume(), 1.0f));
    }

    public List<DevicePlayerBE> collectInputDevices() {
        return collectInputDevices(new HashSet<>());
    }

    private List<DevicePlayerBE> collectInputDevices(Set<BlockPos> visited) {
        // Only mixers are deduplicated, so a device wired into two mixers on the tree appears
        // twice.
        if (!visited.add(f_58858_) || f_58857_ == null) return List.of();
        List<DevicePlayerBE> devices = new ArrayList<>();
        for (MixerChannel ch : channels) {
            if (ch.devicePos == null || !f_58857_.m_46749_(ch.devicePos)) continue;
            BlockEntity be = f_58857_.m_7702_(ch.devicePos);
            if (be instanceof DevicePlayerBE device) {
                devices.add(device);
            } else if (be instanceof AudioMixerBE mixer) {
                devices.addAll(mixer.collectInputDevices(visited));
            }
        }
        return devices;
    }

    public float getRouteGainForSource(BlockPos sourcePos, SpeakerType speakerType) {
        return getRouteGainForSource(sourcePos, speakerType, new HashSet<>());
    }

    /**
     * Gain is this channel's local gain times the downstream mixer's gain for the channel holding
     * this mixer's position. Example: 1.0×0.8×1.0=0.8 here and 0.5×1.0×1.0=0.5 downstream give
     * 0.4.
     */
    private float getRouteGainForSource(BlockPos sourcePos, SpeakerType speakerType, Set<BlockPos> visited) {
        if (!visited.add(f_58858_)) return 0.0f;
        MixerChannel channel = findChannel(sourcePos);
        // If the downstream mixer has no channel for this mixer, this returns 0 and silences the
        // route.
        if (channel == null) return 0.0f;

        float gain = getLocalGain(channel, speakerType);
        // Exits early at zero, because multiplying by later stages can't raise it.
        if (gain <= 0.0f) return 0.0f;

        if (connectedMixer == null || f_58857_ == null) return gain;
        if (f_58857_.m_7702_(connectedMixer) instanceof AudioMixerBE mixer) {
            return gain * mixer.getRouteGainForSource(f_58858_, speakerType, visited);
        }
        // A link to a position that holds no mixer is ignored, and the local gain stands alone.
        return gain;
    }

    private MixerChannel findChannel(BlockPos sourcePos) {
        for (MixerChannel ch : channels) {
            if (ch.devicePos != null && ch.devicePos.equals(sourcePos)) return ch;
        }
        return null;
    }

    public boolean hasInput(BlockPos sourcePos) {
        return findChannel(sourcePos) != null;
    }

    private float getLocalGain(MixerChannel channel, SpeakerType speakerType) {
        // SUB speakers use the sub bus and every other type uses the mid bus. With every fader at
        // the 1.5 limit the result is 1.5³=3.375.
        if (masterMuted || channel.muted) return 0.0f;
        float bus = speakerType == SpeakerType.SUB
                ? subBusFader * (subBusMuted ? 0.0f : 1.0f)
                : midBusFader * (midBusMuted ? 0.0f : 1.0f);
        return masterFader * channel.fader * bus;
    }

    /**
     * Applica le modifiche dalla GUI.
     */
    public void batchApply(float master, boolean masterMute,
                           float midBus, boolean midMute,
                           float subBus, boolean subMute,
                           List<float[]> chUpdates, List<String> labels) {

        // Channel updates apply by index: entry i sets fader from element 0 and mute from element
        // 1 (>0.5 means muted). Entries beyond the channel count are ignored.
        this.masterFader = clamp(master); this.masterMuted = masterMute;

        if (canModifyBusses) {
            this.midBusFader = clamp(midBus); this.midBusMuted = midMute;
            this.subBusFader = clamp(subBus); this.subBusMuted = subMute;
        } else {
            // The lock is reapplied here, so GUI bus values never override it.
            forceUnityBusses();
        }

        // Each float array needs at least two elements.
        for (int i = 0; i < chUpdates.size() && i < channels.size(); i++) {
            channels.get(i).fader = clamp(chUpdates.get(i)[0]);
            channels.get(i).muted = chUpdates.get(i)[1] > 0.5f;
            if (i < labels.size()) {
                channels.get(i).label = sanitizeLabel(labels.get(i), i);
            }
        }

        m_6596_();
        syncData();
    }

    /**
     * Limits levels to the 0 to 1.5 range, so a fader can boost above unity.
     */
    private static float clamp(float v) { return Math.max(0f, Math.min(v, 1.5f)); }

    private static String sanitizeLabel(String label, int index) {
        if (label == null || label.isBlank()) return "CH" + (index + 1);
        // Example: "kick drum!" becomes "KICKDRUM", then "KICKD". Input that is blank, or only
        // symbols, falls back to "CHn" for its index.
        String clean = label.replaceAll("[^A-Za-z0-9_\\-]", "").toUpperCase();
        if (clean.isEmpty()) return "CH" + (index + 1);
        return clean.length() > 5 ? clean.substring(0, 5) : clean;
    }

    private void forceUnityBusses() {
        this.midBusFader = 1.0f; this.midBusMuted = false;
        this.subBusFader = 1.0f; this.subBusMuted = false;
    }

    // ── Getter ────────────────────────────────────────────────────────────────

    public List<MixerChannel> getChannels() { return channels; }
    public int getMaxChannels() { return maxChannels; }
    
    public float getMasterFader() { return masterFader; }
    public boolean isMasterMuted() { return masterMuted; }
    public float getMidBusFader() { return midBusFader; }
    public boolean isMidBusMuted() { return midBusMuted; }
    public float getSubBusFader() { return subBusFader; }
    public boolean isSubBusMuted() { return subBusMuted; }
    public boolean canModifyBusses() { return canModifyBusses; }

    // ── NBT ───────────────────────────────────────────────────────────────────

    @Override
    public void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        ListTag speakerList = new ListTag();
        for (BlockPos p : connectedSpeakers) speakerList.add(NbtUtils.m_129224_(p));
        tag.m_128365_("ConnectedSpeakers", speakerList);

        tag.m_128350_("Master", masterFader); tag.m_128379_("MasterMuted", masterMuted);
        tag.m_128350_("MidBus", midBusFader); tag.m_128379_("MidBusMuted", midBusMuted);
        tag.m_128350_("SubBus", subBusFader); tag.m_128379_("SubBusMuted", subBusMuted);
        tag.m_128405_("MaxChannels", maxChannels);

        // The key is left out when there's no link, and load reads an absent key as null.
        if (connectedMixer != null) {
            tag.m_128365_("ConnectedMixer", NbtUtils.m_129224_(connectedMixer));
        }

        ListTag list = new ListTag();
        for (MixerChannel ch : channels) list.add(ch.save());
        tag.m_128365_("Channels", list);
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        connectedSpeakers.clear();
        if (tag.m_128441_("ConnectedSpeakers")) {
            // Type 10 selects compound entries in the list.
            ListTag list = tag.m_128437_("ConnectedSpeakers", 10);
            for (int i = 0; i < list.size(); i++) {
                connectedSpeakers.add(NbtUtils.m_129239_(list.m_128728_(i)));
            }
        }

        // A tag without these keys loads at 1.0 and unmuted, unlike a freshly built mixer, which
        // starts at 0 and muted.
        masterFader = tag.m_128441_("Master") ? tag.m_128457_("Master") : 1.0f;
        masterMuted = tag.m_128441_("MasterMuted") && tag.m_128471_("MasterMuted");
        midBusFader = tag.m_128441_("MidBus")    ? tag.m_128457_("MidBus")    : 1.0f;
        midBusMuted = tag.m_128441_("MidBusMuted") && tag.m_128471_("MidBusMuted");
        subBusFader = tag.m_128441_("SubBus")    ? tag.m_128457_("SubBus")    : 1.0f;
        subBusMuted = tag.m_128441_("SubBusMuted") && tag.m_128471_("SubBusMuted");
        // Applied after reading, so stored bus values cannot override a locked mixer.
        if (!canModifyBusses) {
            forceUnityBusses();
        }

        connectedMixer = tag.m_128441_("ConnectedMixer") ? NbtUtils.m_129239_(tag.m_128469_("ConnectedMixer")) : null;

        channels.clear();
        if (tag.m_128441_("Channels")) {
            ListTag list = tag.m_128437_("Channels", 10);
            for (int i = 0; i < list.size(); i++) {
                channels.add(MixerChannel.load(list.m_128728_(i)));
            }
        }

        // The cache receives the speakers plus the downstream mixer as connection targets.
        if (f_58857_ != null && f_58857_.f_46443_) {
            List<BlockPos> visualTargets = new ArrayList<>(connectedSpeakers);
            if (connectedMixer != null) visualTargets.add(connectedMixer);
            DeviceConnectionCache.update(f_58858_, visualTargets, true);
        }
    }

    @Override
    public void m_7651_() {
        // Drops this mixer's cached connections, under the same f_46443_ check used in load.
        if (f_58857_ != null && f_58857_.f_46443_) {
            DeviceConnectionCache.remove(f_58858_);
        }
        super.m_7651_();
    }

    @Override
    public CompoundTag m_5995_() {
        // Built from the full save, so channels, speakers and levels all go into the update tag.
        CompoundTag tag = new CompoundTag();
        m_183515_(tag);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    /**
     * Runs only when f_46443_ is false, the opposite of the cache branches in load and m_7651_,
     * and passes the current state as both old and new.
     */
    private void syncData() {
        if (f_58857_ != null && !f_58857_.f_46443_) {
            f_58857_.m_7260_(f_58858_, m_58900_(), m_58900_(), 3);
        }
    }
}
