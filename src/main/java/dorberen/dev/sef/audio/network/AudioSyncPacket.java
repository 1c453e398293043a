/*
 * Carries audio playback commands for one or more speaker targets to the client and acts on them
 * there. A factory (play, stop, pause, resume, update) builds the packet, encode writes it, and
 * decode reads it back in the same field order, so the two must change together. handle runs on
 * the client's work queue. PLAY either refreshes a group that is already running or stops the old
 * ids and starts a new source chosen by the url prefix: a stream id, an input device index, an
 * http address or a local music file. The first target is the primary source, and each later
 * target becomes a mirror source attached to it and registered under its own id.
 */
package dorberen.dev.sef.audio.network;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkEvent;

import dorberen.dev.sef.SEFMain;
import dorberen.dev.sef.audio.AudioInput;
import dorberen.dev.sef.audio.AudioManager;
import dorberen.dev.sef.audio.AudioReference;
import dorberen.dev.sef.audio.AudioTrack;
import dorberen.dev.sef.audio.IAudioObj;
import dorberen.dev.sef.audio.NetworkAudioPlayer;
import dorberen.dev.sef.blocks.types.SpeakerType;
import dorberen.dev.sef.config.ConfigManager;
import dorberen.dev.sef.network.PacketHandler;
import dorberen.dev.sef.utils.FileUtils;

public class AudioSyncPacket {

    // === Tipo messaggio ===

    public enum Type {
        /**
         * PLAY and UPDATE carry position and speaker data for each target on the wire, while STOP,
         * PAUSE and RESUME send only the target ids.
         */
        PLAY, STOP, UPDATE, PAUSE, RESUME
    }

    // === Dati per ogni target (sorgente primaria o mirror) ===

    public static class AudioTarget {
        /**
         * Id under which the manager registers this target's source; STOP, PAUSE, RESUME and
         * UPDATE look tracks up by it.
         */
        public UUID        id;
        public double      x, y, z;
        public SpeakerType speakerType;
        public boolean     directional;
        public float       dirYaw;
        public float       dirPitch;
        public float coneInner;
        public float coneOuter;
        public float coneOuterGain;
        /**
         * Scales the packet-wide volume per target: every volume set in this class is msg.volume *
         * gainMultiplier, so 5.0 with a mirror gain of 0.5 gives 2.5.
         */
        public float gainMultiplier = 1.0f;

        /**
         * Sets cone defaults of 45 inner, 120 outer and 0.3 outer gain, and leaves directional
         * false with yaw and pitch at 0; decode uses the same defaults for targets that carry no
         * data.
         */
        public AudioTarget(UUID id, double x, double y, double z, SpeakerType speakerType) {
            this.id = id; this.x = x; this.y = y; this.z = z;
            this.speakerType = speakerType;
            this.coneInner    = 45.0f;
            this.coneOuter    = 120.0f;
            this.coneOuterGain = 0.3f;
        }

        public AudioTarget(UUID id, double x, double y, double z, SpeakerType speakerType,
                           boolean directional, float dirYaw, float dirPitch) {
            this(id, x, y, z, speakerType);
            this.directional = directional;
            this.dirYaw      = dirYaw;
            this.dirPitch    = dirPitch;
        }

        public AudioTarget(UUID id, double x, double y, double z, SpeakerType speakerType,
                           boolean directional, float dirYaw, float dirPitch,
                           float coneInner, float coneOuter, float coneOuterGain) {
            this(id, x, y, z, speakerType, directional, dirYaw, dirPitch);
            this.coneInner     = coneInner;
            this.coneOuter     = coneOuter;
            this.coneOuterGain = coneOuterGain;
        }

        /**
         * Changes this same target and returns it so it can be chained after a constructor; any
         * list holding the object sees the new gain.
         */
        public AudioTarget withGain(float gain) {
            this.gainMultiplier = gain;
            return this;
        }
    }

    // === Campi ===

    private final Type type;
    /**
     * Index 0 is the primary source and indexes 1 and up are mirrors; every PLAY helper relies on
     * this order.
     */
    private final List<AudioTarget> targets = new ArrayList<>();
    private BlockPos devicePos = null;
    private String url = "";
    /**
     * These values are written only for PLAY (all of them) and UPDATE (volume and pitch); other
     * types decode with these defaults.
     */
    private float volume = 5.0f, pitch = 1.0f, distRef = 5.0f, distMax = 64.0f;
    private boolean looping = false;
    private UUID ownerUUID = null;

    /** Tracks whose HTTP download is still running: a STOP that comes first takes them out, and they don't play. */
    private static final Set<UUID> DOWNLOADING = ConcurrentHashMap.newKeySet();

    /**
     * Private, so packets are built only through the factories, which set the fields that encode
     * writes for each type.
     */
    private AudioSyncPacket(Type type) {
        this.type = type;
    }

    /**
     * Encoded only for PLAY. On a non-looping play it becomes the position sent back in a STOP
     * control packet when the track ends naturally, and device input uses it to turn on network
     * mode.
     */
    public AudioSyncPacket withDevicePos(BlockPos pos) {
        this.devicePos = pos;
        return this;
    }

    public AudioSyncPacket withOwnerUUID(UUID uuid) {
        this.ownerUUID = uuid;
        return this;
    }

    // === Factory methods ===

    public static AudioSyncPacket play(List<AudioTarget> targets, String url,
                                       float vol, float pitch,
                                       float ref, float max, boolean loop) {
        // addAll copies the caller's list into the packet's own list, but the AudioTarget objects
        // themselves are shared with the caller.
        AudioSyncPacket pkt = new AudioSyncPacket(Type.PLAY);
        pkt.targets.addAll(targets);
        pkt.url = url; pkt.volume = vol; pkt.pitch = pitch;
        pkt.distRef = ref; pkt.distMax = max; pkt.looping = loop;
        return pkt;
    }

    public static AudioSyncPacket play(UUID id, String url,
                                       double x, double y, double z,
                                       float vol, float pitch,
                                       float ref, float max, boolean loop,
                                       SpeakerType type) {
        // Wraps a single non-directional target with the default cone values.
        return play(List.of(new AudioTarget(id, x, y, z, type)),
                url, vol, pitch, ref, max, loop);
    }

    @Deprecated
    public static AudioSyncPacket playDirectional(UUID id, String url,
                                                  double x, double y, double z,
                                                  float vol, float pitch,
                                                  float ref, float max, boolean loop,
                                                  SpeakerType type,
                                                  float dirYaw, float dirPitch) {
        // One directional target with the default cone values.
        return play(List.of(new AudioTarget(id, x, y, z, type, true, dirYaw, dirPitch)),
                url, vol, pitch, ref, max, loop);
    }

    @Deprecated
    public static AudioSyncPacket playDirectionalCustom(UUID id, String url,
                                                        double x, double y, double z,
                                                        float vol, float pitch,
                                                        float ref, float max, boolean loop,
                                                        SpeakerType type,
                                                        float dirYaw, float dirPitch,
                                                        float coneInner, float coneOuter,
                                                        float coneOuterGain) {
        // One directional target with cone values given by the caller.
        return play(List.of(new AudioTarget(id, x, y, z, type, true, dirYaw, dirPitch,
                        coneInner, coneOuter, coneOuterGain)),
                url, vol, pitch, ref, max, loop);
    }

    public static AudioSyncPacket stop(List<UUID> ids) {
        AudioSyncPacket pkt = new AudioSyncPacket(Type.STOP);
        // encode writes only the id for this type, so the zero position and MID type never leave
        // this side.
        for (UUID id : ids) pkt.targets.add(new AudioTarget(id, 0, 0, 0, SpeakerType.MID));
        return pkt;
    }

    public static AudioSyncPacket stop(UUID id) {
        // List.of rejects a null id, so a null fails here rather than on the wire.
        return stop(List.of(id));
    }

    public static AudioSyncPacket pause(List<UUID> ids) {
        AudioSyncPacket pkt = new AudioSyncPacket(Type.PAUSE);
        for (UUID id : ids) pkt.targets.add(new AudioTarget(id, 0, 0, 0, SpeakerType.MID));
        return pkt;
    }

    public static AudioSyncPacket resume(List<UUID> ids) {
        AudioSyncPacket pkt = new AudioSyncPacket(Type.RESUME);
        for (UUID id : ids) pkt.targets.add(new AudioTarget(id, 0, 0, 0, SpeakerType.MID));
        return pkt;
    }

    public static AudioSyncPacket update(List<AudioTarget> targets,
                                         float vol, float pitch) {
        // UPDATE carries no url, distances or looping flag, and handle applies it only to tracks
        // that already exist.
        AudioSyncPacket pkt = new AudioSyncPacket(Type.UPDATE);
        pkt.targets.addAll(targets);
        pkt.volume = vol; pkt.pitch = pitch;
        return pkt;
    }

    // === Encode ===

    public static void encode(AudioSyncPacket msg, FriendlyByteBuf buf) {
        // Wire order is the type, the target count, each target, then a tail that depends on the
        // type; decode reads in exactly this order.
        buf.m_130068_(msg.type);
        buf.writeInt(msg.targets.size());
        for (AudioTarget t : msg.targets) {
            buf.m_130077_(t.id);
            // Only PLAY and UPDATE send the per-target fields below, so a STOP for n targets costs
            // just the ids.
            boolean hasData = msg.type == Type.PLAY || msg.type == Type.UPDATE;
            if (hasData) {
                buf.writeDouble(t.x); buf.writeDouble(t.y); buf.writeDouble(t.z);
                buf.m_130068_(t.speakerType);
                buf.writeBoolean(t.directional);
                buf.writeFloat(t.dirYaw);
                buf.writeFloat(t.dirPitch);
                buf.writeFloat(t.coneInner);
                buf.writeFloat(t.coneOuter);
                buf.writeFloat(t.coneOuterGain);
                // Gain is the last value for each target, and decode reads it only when at least
                // four bytes remain.
                buf.writeFloat(t.gainMultiplier);
            }
        }
        if (msg.type == Type.PLAY) {
            buf.m_130070_(msg.url);
            buf.writeFloat(msg.volume);
            buf.writeFloat(msg.pitch);
            buf.writeFloat(msg.distRef);
            buf.writeFloat(msg.distMax);
            buf.writeBoolean(msg.looping);
            // A presence flag comes before each optional value so decode knows whether to read it;
            // a null gives false and nothing follows.
            buf.writeBoolean(msg.devicePos != null);
            if (msg.devicePos != null) buf.m_130064_(msg.devicePos);
            buf.writeBoolean(msg.ownerUUID != null);
            if (msg.ownerUUID != null) buf.m_130077_(msg.ownerUUID);
        } else if (msg.type == Type.UPDATE) {
            buf.writeFloat(msg.volume);
            buf.writeFloat(msg.pitch);
        }
    }

    // === Decode ===

    public static AudioSyncPacket decode(FriendlyByteBuf buf) {
        Type t = buf.m_130066_(Type.class);
        AudioSyncPacket pkt = new AudioSyncPacket(t);
        // The count comes from the wire unchecked; a count of zero gives an empty target list,
        // which the PLAY helpers treat as nothing to play.
        int count = buf.readInt();
        for (int i = 0; i < count; i++) {
            UUID id = buf.m_130259_();
            double x = 0, y = 0, z = 0;
            SpeakerType speakerType = SpeakerType.MID;
            boolean directional = false; float yaw = 0, pitch = 0; float coneInner = 45f, coneOuter = 120f, coneOuterGain = 0.3f;
            float gain = 1.0f;
            if (t == Type.PLAY || t == Type.UPDATE) {
                x = buf.readDouble(); y = buf.readDouble(); z = buf.readDouble();
                speakerType = buf.m_130066_(SpeakerType.class);
                directional = buf.readBoolean(); yaw = buf.readFloat(); pitch = buf.readFloat();
                coneInner = buf.readFloat(); coneOuter = buf.readFloat(); coneOuterGain = buf.readFloat();
                // For PLAY the url tail still follows the targets and UPDATE ends with eight bytes
                // of floats, so an encoded packet always has at least four bytes left; only a
                // buffer that ends right after the cone values keeps the 1.0 default.
                if (buf.readableBytes() >= 4) gain = buf.readFloat();
            }
            AudioTarget target = new AudioTarget(id, x, y, z, speakerType, directional, yaw, pitch, coneInner, coneOuter, coneOuterGain);
            // Set directly because no constructor takes the gain.
            target.gainMultiplier = gain;
            pkt.targets.add(target);
        }
        if (t == Type.PLAY) {
            pkt.url = buf.m_130277_();
            pkt.volume = buf.readFloat(); pkt.pitch = buf.readFloat();
            pkt.distRef = buf.readFloat(); pkt.distMax = buf.readFloat();
            pkt.looping = buf.readBoolean();
            if (buf.readBoolean()) pkt.devicePos = buf.m_130135_();
            if (buf.readBoolean()) pkt.ownerUUID = buf.m_130259_();
        } else if (t == Type.UPDATE) {
            pkt.volume = buf.readFloat(); pkt.pitch = buf.readFloat();
        }
        return pkt;
    }

    // === Handle (client-side) ===

    public static void handle(AudioSyncPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // enqueueWork runs the lambda later on the main thread, while setPacketHandled below is
        // called right away, before that work runs.
        ctx.get().enqueueWork(() -> {
            // Ricevuto da SERVER → processa solo sul CLIENT
            if (ctx.get().getDirection().getReceptionSide().isServer()) return;

            AudioManager manager = AudioManager.get();

            switch (msg.type) {
                case PLAY -> {
                    // Se lo stesso gruppo audio e' gia' stato creato, aggiorna lo stato
                    // invece di ricostruire i player.
                    if (refreshExistingPlayback(msg, manager)) {
                        // A refreshed group keeps its running players, so none of the restart
                        // logic below runs.
                        break;
                    }
                    // Ferma tracce precedenti con stessi UUID
                    for (AudioTarget t : msg.targets) {
                        // Reaching this point means at least one id was missing, so the ids that
                        // do exist are stopped and the whole group is rebuilt.
                        if (manager.exists(t.id)) manager.stopTrack(t.id);
                    }
                    // Any other url, http ones included, goes to handlePlayFile.
                    if (msg.url.startsWith("stream://")) {
                        handlePlayStream(msg, manager);
                    } else if (msg.url.startsWith("device://")) {
                        handlePlayDevice(msg, manager);
                    } else {
                        handlePlayFile(msg, manager);
                    }
                }

                case STOP -> {
                    for (AudioTarget t : msg.targets) {
                        // Removing the id first makes a pending HTTP download dispose its track
                        // when it reaches the main thread; stopTrack still runs for ids that were
                        // not downloading.
                        DOWNLOADING.remove(t.id);
                        manager.stopTrack(t.id);
                    }
                }

                case PAUSE -> {
                    for (AudioTarget t : msg.targets) {
                        // PAUSE and RESUME skip ids with no track without any message.
                        IAudioObj track = manager.getTrack(t.id);
                        if (track != null) track.pause();
                    }
                }

                case RESUME -> {
                    for (AudioTarget t : msg.targets) {
                        IAudioObj track = manager.getTrack(t.id);
                        if (track != null) track.resume();
                    }
                }

                case UPDATE -> {
                    for (AudioTarget t : msg.targets) {
                        IAudioObj track = manager.getTrack(t.id);
                        // UPDATE never creates tracks, so ids without a track are skipped.
                        if (track == null) continue;
                        track.setPosition((float) t.x, (float) t.y, (float) t.z);
                        track.setVolume(msg.volume * t.gainMultiplier);
                        // Pitch and speaker settings reach only AudioTrack instances; other
                        // IAudioObj kinds, such as device input or network players, get only
                        // position and volume.
                        if (track instanceof AudioTrack audioTrack) {
                            audioTrack.setPitch(msg.pitch);
                            audioTrack.configureSpeaker(t.speakerType, t.dirYaw, t.dirPitch);
                        }
                    }
                }
            }
        });
        ctx.get().setPacketHandled(true);
    }

    // === PLAY helpers ===

    private static boolean refreshExistingPlayback(AudioSyncPacket msg, AudioManager manager) {
        // An empty list returns false so PLAY goes on to the helpers, which return early on an
        // empty list.
        if (msg.targets.isEmpty()) return false;

        // Riusa solo gruppi PLAY completi: se manca anche un solo target si ricrea tutto.
        for (AudioTarget t : msg.targets) {
            // Every id is checked before any track is touched, so a partial group is never half
            // updated.
            if (!manager.exists(t.id)) return false;
        }

        // Only position, volume, pitch and speaker settings are refreshed; the new packet's url,
        // looping flag and distances are not applied to the running tracks.
        for (AudioTarget t : msg.targets) {
            IAudioObj track = manager.getTrack(t.id);
            if (track == null) continue;
            track.setPosition((float) t.x, (float) t.y, (float) t.z);
            track.setVolume(msg.volume * t.gainMultiplier);
            if (track instanceof AudioTrack audioTrack) {
                audioTrack.setPitch(msg.pitch);
                audioTrack.configureSpeaker(t.speakerType, t.dirYaw, t.dirPitch);
            }
        }
        return true;
    }

    /**
     * Target mi maps to mirror slot mi - 1 on the track, the order in which
     * addMirrorSourcesToTrack added them: with targets [P, A, B], A uses slot 0 and B uses slot 1.
     * A slot whose source id is 0 is skipped, so that target gets no registered reference.
     */
    private static void buildMirrors(AudioTrack track, AudioSyncPacket msg, AudioManager manager) {
        for (int mi = 1; mi < msg.targets.size(); mi++) {
            AudioTarget mt = msg.targets.get(mi);
            int mSrcId = track.getMirrorSourceId(mi - 1);
            if (mSrcId == 0) continue;
            AudioReference ref = new AudioReference(mt.id, mSrcId, mt.speakerType, track, mi - 1);
            ref.setPosition((float) mt.x, (float) mt.y, (float) mt.z);
            ref.setVolume(msg.volume * mt.gainMultiplier);
            // Mirror references get the same reference and maximum distances as the primary.
            ref.set3DParameters(msg.distRef, msg.distMax, 1.0f);
            manager.addTrackWithSpecificID(mt.id, ref, new Vec3(mt.x, mt.y, mt.z));
        }
    }

    /** Aggiunge le sorgenti mirror alla traccia prima di play() */
    private static void addMirrorSourcesToTrack(AudioTrack track, AudioSyncPacket msg) {
        // Mirrors are added in target order so slot mi - 1 matches the lookups in buildMirrors.
        for (int mi = 1; mi < msg.targets.size(); mi++) {
            AudioTarget mt = msg.targets.get(mi);
            track.addMirrorSource(mt.speakerType, mt.dirYaw, mt.dirPitch, mt.gainMultiplier);
        }
    }

    private static void handlePlayStream(AudioSyncPacket msg, AudioManager manager) {
        UUID streamId;
        try {
            streamId = UUID.fromString(msg.url.substring("stream://".length()));
        } catch (Exception e) {
            if (ConfigManager.canShowDebugInfo()) {
                SEFMain.LOGGER.warn("[AudioSync][Client] Invalid stream url='{}'", msg.url);
            }
            return;
        }

        if (ConfigManager.canShowDebugInfo()) {
            SEFMain.LOGGER.debug(
                "[AudioSync][Client] Waiting for streamed audio: streamId={}, targets={}, loop={}",
                streamId, msg.targets.size(), msg.looping
            );
        }

        // Playback waits for the receiver to hand over a temporary file for this stream id, and
        // all remaining setup runs inside this callback.
        AudioStreamReceiver.get().onStreamReady(streamId, tempFile -> {
            try {
                if (msg.targets.isEmpty()) return;
                long startNs = System.nanoTime();
                AudioTarget primary = msg.targets.get(0);

                if (ConfigManager.canShowDebugInfo()) {
                    SEFMain.LOGGER.debug(
                        "[AudioSync][Client] Stream ready: streamId={}, tmp='{}', size={} bytes, targets={}",
                        streamId, tempFile.getName(), tempFile.length(), msg.targets.size()
                    );
                }

                AudioTrack track = new AudioTrack(tempFile);
                track.deleteTemporarySourceOnCleanup(tempFile);
                track.setLooping(msg.looping);
                track.setPitch(msg.pitch);
                track.configureSpeaker(primary.speakerType, primary.dirYaw, primary.dirPitch);
                track.setPosition((float) primary.x, (float) primary.y, (float) primary.z);
                track.setVolume(msg.volume * primary.gainMultiplier);
                track.set3DParameters(msg.distRef, msg.distMax, 1.0f);
                // When a device position is known and the track does not loop, a natural end sends
                // a STOP control packet to the server with the same position, url, volume and
                // maximum distance.
                if (msg.devicePos != null && !msg.looping) {
                    final BlockPos dp = msg.devicePos;
                    final float dv = msg.volume;
                    final float dd = msg.distMax;
                    final String du = msg.url;
                    track.setOnNaturalEnd(() ->
                            PacketHandler.INSTANCE.sendToServer(
                                    new SpeakerControlPacket(dp, du, dv, dd, false, SpeakerControlPacket.Action.STOP)));
                }
                // The order matters: mirror sources are attached, the track plays, the primary is
                // registered under its id, and then the mirror references are built from the
                // track's slot ids.
                addMirrorSourcesToTrack(track, msg);
                track.play();
                manager.addTrackWithSpecificID(primary.id, track,
                        new Vec3(primary.x, primary.y, primary.z));
                buildMirrors(track, msg, manager);
                long elapsedMs = (System.nanoTime() - startNs) / 1_000_000L;
                if (ConfigManager.canShowDebugInfo()) {
                    SEFMain.LOGGER.debug(
                        "[AudioSync][Client] Stream playback started: streamId={}, primaryTrack={}, elapsedMs={}",
                        streamId, primary.id, elapsedMs
                    );
                }
            } catch (Exception e) {
                if (ConfigManager.canShowDebugInfo()) {
                    SEFMain.LOGGER.error("[AudioSync][Client] Failed to start streamed audio: streamId={}", streamId, e);
                }
                // The stack trace is printed in every case, while the logger is used only when
                // debug info is on.
                e.printStackTrace();
            }
        });
    }

    private static void handlePlayFile(AudioSyncPacket msg, AudioManager manager) {
        if (msg.targets.isEmpty()) return;
        AudioTarget primary = msg.targets.get(0);

        // The "http" prefix covers both http and https addresses.
        if (msg.url.startsWith("http")) {
            // Download HTTP in thread separato
            DOWNLOADING.add(primary.id);
            Thread dl = new Thread(() -> {
                try {
                    // The track is built and configured on the download thread, and registration
                    // is handed to the main thread below.
                    AudioTrack track = new AudioTrack(new URL(msg.url));
                    track.setLooping(msg.looping);
                    track.setPitch(msg.pitch);
                    track.configureSpeaker(primary.speakerType, primary.dirYaw, primary.dirPitch);
                    track.setPosition((float) primary.x, (float) primary.y, (float) primary.z);
                    track.setVolume(msg.volume * primary.gainMultiplier);
                    track.set3DParameters(msg.distRef, msg.distMax, 1.0f);
                    // Same end-of-track report as in the stream path.
                    if (msg.devicePos != null && !msg.looping) {
                        final BlockPos dp = msg.devicePos;
                        final float dv = msg.volume;
                        final float dd = msg.distMax;
                        final String du = msg.url;
                        track.setOnNaturalEnd(() ->
                                PacketHandler.INSTANCE.sendToServer(
                                        new SpeakerControlPacket(dp, du, dv, dd, false, SpeakerControlPacket.Action.STOP)));
                    }
                    // Esegui add + mirror nel main thread
                    Minecraft.m_91087_().execute(() -> {
                        // remove returns false when a STOP already took the id out, so the
                        // finished download is disposed and never plays; otherwise the id leaves
                        // the set as playback starts.
                        if (!DOWNLOADING.remove(primary.id)) { track.dispose(); return; } // stopped while downloading
                        addMirrorSourcesToTrack(track, msg);
                        track.play();
                        manager.addTrackWithSpecificID(primary.id, track,
                                new Vec3(primary.x, primary.y, primary.z));
                        buildMirrors(track, msg, manager);
                    });
                } catch (Exception e) {
                    // A failed download takes its id out so the set does not keep it forever.
                    DOWNLOADING.remove(primary.id);
                    e.printStackTrace();
                }
            }, "AudioHTTPDownload-" + primary.id);
            // A daemon thread does not keep the JVM alive at shutdown.
            dl.setDaemon(true);
            dl.start();
        } else {
            try {
                File localFile = resolveLocalFile(msg.url);
                if (ConfigManager.canShowDebugInfo()) {
                    SEFMain.LOGGER.debug(
                        "[AudioSync][Client] Starting local audio url='{}', resolved='{}', exists={}, targets={}",
                        msg.url,
                        localFile != null ? localFile.getAbsolutePath() : "<null>",
                        localFile != null && localFile.exists(),
                        msg.targets.size()
                    );
                }
                // localFile may be null or missing here; anything the constructor throws is caught
                // below and only printed, so nothing plays.
                AudioTrack track = new AudioTrack(localFile);
                track.setLooping(msg.looping);
                track.setPitch(msg.pitch);
                track.configureSpeaker(primary.speakerType, primary.dirYaw, primary.dirPitch);
                track.setPosition((float) primary.x, (float) primary.y, (float) primary.z);
                track.setVolume(msg.volume * primary.gainMultiplier);
                track.set3DParameters(msg.distRef, msg.distMax, 1.0f);
                // Same end-of-track report as in the stream path.
                if (msg.devicePos != null && !msg.looping) {
                    final BlockPos dp = msg.devicePos;
                    final float dv = msg.volume;
                    final float dd = msg.distMax;
                    final String du = msg.url;
                    track.setOnNaturalEnd(() ->
                            PacketHandler.INSTANCE.sendToServer(
                                    new SpeakerControlPacket(dp, du, dv, dd, false, SpeakerControlPacket.Action.STOP)));
                }
                addMirrorSourcesToTrack(track, msg);
                track.play();
                manager.addTrackWithSpecificID(primary.id, track,
                        new Vec3(primary.x, primary.y, primary.z));
                buildMirrors(track, msg, manager);
            } catch (Exception e) { e.printStackTrace(); }
        }
    }

    /**
     * Logs an error when the lookup gives null or a file that does not exist, but still returns
     * that value and leaves the caller to fail.
     */
    private static File resolveLocalFile(String url) {
        File f = FileUtils.getMusicFile(url);
        if (f == null || !f.exists()) {
            SEFMain.LOGGER.error("File not found: " + url);
        }
        return f;
    }

    private static void handlePlayDevice(AudioSyncPacket msg, AudioManager manager) {
        int devIndex = 0;
        try { devIndex = Integer.parseInt(msg.url.substring("device://".length())); }
        catch (Exception ignored) {}

        Minecraft mc = Minecraft.m_91087_();
        // True only when ownerUUID is set, mc.f_91074_ is non-null and its m_20148_() equals
        // ownerUUID; that client builds an AudioInput, and every other client builds a
        // NetworkAudioPlayer for the primary id.
        boolean isOwner = msg.ownerUUID != null
                && mc.f_91074_ != null
                && mc.f_91074_.m_20148_().equals(msg.ownerUUID);

        if (isOwner) {
            if (msg.targets.isEmpty()) return;
            AudioTarget primary = msg.targets.get(0);

            AudioInput input = new AudioInput(devIndex);
            input.configureSpeaker(primary.speakerType, primary.dirYaw, primary.dirPitch);
            for (int mi = 1; mi < msg.targets.size(); mi++) {
                AudioTarget mt = msg.targets.get(mi);
                input.addMirrorSource(mt.speakerType, mt.dirYaw, mt.dirPitch, mt.gainMultiplier);
            }
            // Network mode is turned on only when the packet carries a device position.
            if (msg.devicePos != null) input.enableNetworkMode(primary.id, msg.devicePos);
            input.setPosition((float)primary.x, (float)primary.y, (float)primary.z);
            input.setVolume(msg.volume * primary.gainMultiplier);
            input.set3DParameters(msg.distRef, msg.distMax, 1.0f);
            input.play();
            manager.addTrackWithSpecificID(primary.id, input,
                    new Vec3(primary.x, primary.y, primary.z));

            // Unlike the other paths, mirror references are registered from a separate thread
            // after a 200 ms sleep, and each registration is passed back to the main thread
            // through execute; an interrupted sleep leaves every mirror unregistered.
            Thread mirrorReg = new Thread(() -> {
                try { Thread.sleep(200); } catch (InterruptedException e) { return; }
                // In this sublist, index mi maps straight to mirror slot mi, which matches mi - 1
                // on the full list elsewhere: with [P, A, B], A uses slot 0.
                List<AudioTarget> mirrors = msg.targets.subList(1, msg.targets.size());
                for (int mi = 0; mi < mirrors.size(); mi++) {
                    AudioTarget mt = mirrors.get(mi);
                    int mSrcId = input.getMirrorSourceId(mi);
                    // A slot that still has source id 0 after the wait is skipped and never
                    // retried.
                    if (mSrcId == 0) continue;
                    AudioReference ref = new AudioReference(mt.id, mSrcId, mt.speakerType, input, mi);
                    ref.setPosition((float) mt.x, (float) mt.y, (float) mt.z);
                    ref.setVolume(msg.volume * mt.gainMultiplier);
                    ref.set3DParameters(msg.distRef, msg.distMax, 1.0f);
                    Minecraft.m_91087_().execute(() ->
                        manager.addTrackWithSpecificID(mt.id, ref, new Vec3(mt.x, mt.y, mt.z)));
                }
            }, "MirrorReg-" + primary.id);
            mirrorReg.setDaemon(true);
            mirrorReg.start();

        } else {
            if (msg.targets.isEmpty()) return;
            AudioTarget primary = msg.targets.get(0);

            // The network player is keyed by the primary id, the same id that the owner's input
            // uses in network mode.
            NetworkAudioPlayer nap = new NetworkAudioPlayer(primary.id);
            nap.configureSpeaker(primary.speakerType, primary.dirYaw, primary.dirPitch);
            nap.setPosition((float)primary.x, (float)primary.y, (float)primary.z);
            nap.setVolume(msg.volume * primary.gainMultiplier);
            nap.set3DParameters(msg.distRef, msg.distMax, 1.0f);
            for (int mi = 1; mi < msg.targets.size(); mi++) {
                AudioTarget mt = msg.targets.get(mi);
                nap.addMirrorSource(mt.speakerType, mt.dirYaw, mt.dirPitch, mt.gainMultiplier);
            }
            // Mirror sources are added before play, and the references are built right after
            // registration, inline on this thread.
            nap.play();
            manager.addTrackWithSpecificID(primary.id, nap,
                    new Vec3(primary.x, primary.y, primary.z));

            for (int mi = 1; mi < msg.targets.size(); mi++) {
                AudioTarget mt = msg.targets.get(mi);
                // Target mi uses slot mi - 1, the same mapping as buildMirrors.
                int mSrcId = nap.getMirrorSourceId(mi - 1);
                if (mSrcId == 0) continue;
                AudioReference ref = new AudioReference(mt.id, mSrcId, mt.speakerType, nap, mi - 1);
                ref.setPosition((float) mt.x, (float) mt.y, (float) mt.z);
                ref.setVolume(msg.volume * mt.gainMultiplier);
                ref.set3DParameters(msg.distRef, msg.distMax, 1.0f);
                manager.addTrackWithSpecificID(mt.id, ref, new Vec3(mt.x, mt.y, mt.z));
            }
        }
    }
}
