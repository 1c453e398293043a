package dorberen.dev.sef.audio.network;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

import dorberen.dev.sef.SEFMain;
import dorberen.dev.sef.blocks.SpeakerBlock;
import dorberen.dev.sef.blocks.entities.devices.AudioMixerBE;
import dorberen.dev.sef.blocks.entities.devices.DevicePlayerBE;
import dorberen.dev.sef.blocks.entities.speakers.SpeakerBE;
import dorberen.dev.sef.blocks.types.SpeakerType;
import dorberen.dev.sef.config.ConfigManager;
import dorberen.dev.sef.network.PacketHandler;
import dorberen.dev.sef.utils.FileUtils;

public class SpeakerControlPacket {

    /**
     * Position of the device block; handle uses it for the block entity lookup, the reach check
     * and the centre of every send radius.
     */
    private final BlockPos pos;
    private final String url;
    private final float volume;
    /**
     * Sound range in blocks; handle adds a 64 block margin to it for the send radius and the range
     * check on listeners.
     */
    private final float distance;
    private final boolean loop;

    /**
     * Each value selects one branch of the switch in handle; PLAY is the only action that creates
     * new track ids or streams a file.
     */
    public enum Action {
        PLAY,
        STOP,
        PAUSE,
        RESUME,
        UPDATE_SETTINGS
    }

    private final Action action;

    /**
     * Stores the values as given with no checks; only the distance read in decode is bounded.
     */
    public SpeakerControlPacket(BlockPos pos, String url, float volume, float distance, boolean loop, Action action) {
        this.pos = pos;
        this.url = url;
        this.volume = volume;
        this.distance = distance;
        this.loop = loop;
        this.action = action;
    }

    /**
     * Field order here must match decode exactly: position, url, volume, distance, loop, then
     * action, so changing one side means changing the other.
     */
    public static void encode(SpeakerControlPacket msg, FriendlyByteBuf buf) {
        buf.m_130064_(msg.pos);
        buf.m_130070_(msg.url);
        buf.writeFloat(msg.volume);
        buf.writeFloat(msg.distance);
        buf.writeBoolean(msg.loop);
        buf.m_130068_(msg.action);
    }

    /**
     * Only the distance is bounded on read; the volume reaches handle exactly as the client sent
     * it.
     */
    public static SpeakerControlPacket decode(FriendlyByteBuf buf) {
        return new SpeakerControlPacket(
                buf.m_130135_(),
                buf.m_130277_(),
                buf.readFloat(),
                Mth.m_14036_(buf.readFloat(), 5.0f, 256.0f), // the Dist slider's range
                buf.readBoolean(),
                buf.m_130066_(Action.class)
        );
    }

    /** Holds the speaker direction data needed to build an AudioTarget. */
    public static class DirectionData {
        /**
         * Defaults to MID when the block state has no TYPE property; yaw is already in world
         * space, while pitch is the block entity's stored value, unchanged.
         */
        public final SpeakerType speakerType;
        public final float yaw;
        public final float pitch;
        DirectionData(SpeakerType speakerType, float yaw, float pitch) {
            this.speakerType = speakerType;
            this.yaw = yaw;
            this.pitch = pitch;
        }
    }

    /**
     * Reads the block entity and block state of the speaker at speakerPos and
     * returns the data needed for AudioTarget construction.
     */
    public static DirectionData getDirectionData(ServerLevel level, BlockPos speakerPos) {
        // The state supplies facing and type, and the block entity supplies the stored yaw and
        // pitch; if the entity is not a SpeakerBE both stay 0, so the speaker simply points along
        // its facing.
        BlockState state = level.m_8055_(speakerPos);
        BlockEntity be = level.m_7702_(speakerPos);
        float beYaw   = 0;
        float bePitch = 0;
        if (be instanceof SpeakerBE speaker) {
            beYaw   = speaker.getYaw();
            bePitch = speaker.getPitch();
        }
        // Only yaw is rotated into world space; pitch needs no facing conversion and goes straight
        // into the result.
        float yaw = computeSpeakerDirectionYaw(state, beYaw);
        SpeakerType speakerType = SpeakerType.MID;
        if (state.m_61138_(SpeakerBlock.TYPE)) {
            speakerType = state.m_61143_(SpeakerBlock.TYPE);
        }
        return new DirectionData(speakerType, yaw, bePitch);
    }

    /**
     * Computes the world-space yaw of a speaker from its block facing and stored yaw.
     *
     * NORTH-facing speakers negate the stored yaw; all others use it directly.
     * The block's horizontal facing angle is then added and the result normalized to [0, 360).
     */
    public static float computeSpeakerDirectionYaw(BlockState state, float speakerYaw) {
        // Blocks without a horizontal facing property are treated as SOUTH; for a NORTH-facing
        // block with stored yaw 30, the relative yaw becomes -30 before the facing angle is added.
        Direction facing = state.m_61138_(BlockStateProperties.f_61374_)
                ? state.m_61143_(BlockStateProperties.f_61374_)
                : Direction.SOUTH;

        // North: negate stored yaw. All others: use stored yaw directly.
        float relativeYaw = (facing == Direction.NORTH) ? -speakerYaw : speakerYaw;

        // Add the block's horizontal facing angle to convert to world space.
        return normalizeYaw(relativeYaw + facing.m_122435_());
    }

    /**
     * Java's % keeps the sign of the dividend, so -30 % 360 is -30 and the added 360 gives 330,
     * while 725 gives 5 with no correction.
     */
    private static float normalizeYaw(float yaw) {
        yaw %= 360F;
        return yaw < 0 ? yaw + 360F : yaw;
    }

    /** Builds an AudioTarget from a streamId, speaker position and pre-computed direction data. */
    public static AudioSyncPacket.AudioTarget buildTarget(
            UUID streamId, BlockPos speakerPos, DirectionData dir) {
        // Adding 0.5 centres the sound in the block, so block (10, 64, -3) plays from (10.5, 64.5,
        // -2.5).
        double speakerX = speakerPos.m_123341_() + 0.5;
        double speakerY = speakerPos.m_123342_() + 0.5;
        double speakerZ = speakerPos.m_123343_() + 0.5;
        return new AudioSyncPacket.AudioTarget(
                streamId, speakerX, speakerY, speakerZ,
                dir.speakerType, true, dir.yaw, dir.pitch);
    }

    /** Resolves a client-provided relative file path to a secure file inside the server audio folder. */
    public static File resolveServerFile(MinecraftServer server, String url) {
        // Remote, device and stream urls and any path containing .. are refused before the file
        // system is touched; callers take the null result to mean there is nothing to stream.
        if (url.startsWith("http")
                || url.startsWith("device://")
                || url.startsWith("stream://")
                || url.contains("..")) {
            return null;
        }

        try {
            File musicDir = new File(server.m_6237_(), FileUtils.getAudioTracksFolderName());
            File f = new File(musicDir, url);
            // Canonical paths resolve dot segments and links, so a path that ends up outside the
            // tracks folder returns null.
            if (!f.getCanonicalPath().startsWith(musicDir.getCanonicalPath())) {
                return null;
            }
            // Directories and missing files give null, and so does any exception thrown while
            // building canonical paths.
            return (f.exists() && f.isFile()) ? f : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** Reads one file and enqueues all its stream chunks to nearby clients. */
    private static UUID streamFileToClients(
            MinecraftServer server,
            String url,
            PacketDistributor.TargetPoint target) {
        // An unresolved url sends nothing and returns null, and the PLAY branch then leaves the
        // url unchanged for clients.
        File f = resolveServerFile(server, url);
        if (f == null) {
            if (ConfigManager.canShowDebugInfo())
                SEFMain.LOGGER.warn("[AudioStream][Server] Cannot stream missing/unresolved file url='{}'", url);
            return null;
        }

        try {
            long startNs = System.nanoTime();
            byte[] allBytes;
            try (FileInputStream fis = new FileInputStream(f)) {
                // The whole file is held in memory at once, so memory use grows with the size of
                // the file.
                allBytes = fis.readAllBytes();
            }

            // A fresh id per call means every PLAY starts a new stream even for the same file, and
            // clients group the chunks under this id.
            UUID streamId = UUID.randomUUID();
            // A file of 2.5 times CHUNK_SIZE gives 3 chunks, the last one half full; an empty file
            // gives 0 chunks and no packets, but an id is still returned.
            int totalChunks = (int) Math.ceil((double) allBytes.length / AudioStreamPacket.CHUNK_SIZE);

            String filename = f.getName();
            if (ConfigManager.canShowDebugInfo())
                SEFMain.LOGGER.debug(
                    "[AudioStream][Server] Streaming file='{}', size={} bytes, chunks={}, streamId={}",
                    filename, allBytes.length, totalChunks, streamId);

            // Split into chunks and send each one
            for (int i = 0; i < totalChunks; i++) {
                int from = i * AudioStreamPacket.CHUNK_SIZE;
                // The min keeps the last slice inside the array, so with 2.5 chunk sizes chunk 2
                // runs from 2 to 2.5 chunk sizes.
                int chunkEnd = Math.min(from + AudioStreamPacket.CHUNK_SIZE, allBytes.length);
                byte[] chunk = Arrays.copyOfRange(allBytes, from, chunkEnd);
                // Each chunk carries its index and the total, so receivers can tell when the
                // stream is complete; every chunk goes to the same target point.
                PacketHandler.INSTANCE.send(
                        PacketDistributor.NEAR.with(() -> target),
                        new AudioStreamPacket(streamId, filename, i, totalChunks, chunk));
            }
            long elapsedMs = (System.nanoTime() - startNs) / 1_000_000L;
            if (ConfigManager.canShowDebugInfo())
                SEFMain.LOGGER.debug("[AudioStream][Server] Queued stream file='{}', streamId={}, chunks={}, elapsedMs={}",
                    filename, streamId, totalChunks, elapsedMs);
            // The id is returned only after every chunk has been handed to send, so the play
            // packet sent later in handle is queued behind the chunks.
            return streamId;
        } catch (Exception e) {
            if (ConfigManager.canShowDebugInfo())
                SEFMain.LOGGER.error("[AudioStream][Server] Failed streaming file url='{}'", url, e);
            // The stack trace is printed whatever the debug setting is, and null makes PLAY fall
            // back to the original url.
            e.printStackTrace();
            return null;
        }
    }

    public static void handle(SpeakerControlPacket msg, Supplier<NetworkEvent.Context> ctx) {
        // World access is queued onto the server thread; setPacketHandled at the end runs at once,
        // before this work has run.
        ctx.get().enqueueWork(() -> {
            // The lookup uses the sender's own level, so the position is read in the dimension the
            // sender is in.
            ServerLevel level = ctx.get().getSender().m_284548_();
            // An unloaded position returns early, so a packet never causes chunks to load.
            if (!level.m_46749_(msg.pos)) return;
            BlockEntity be = level.m_7702_(msg.pos);
            if (!(be instanceof DevicePlayerBE musicPlayer)) {
                return;
            }
            // Only a player within the device's sound range (where its sound is sent) controls it
            float reach = musicPlayer.getMaxDistance() + 64f;
            // Squared distances avoid a square root; with a max distance of 32 the reach is 96, so
            // the limit is 9216.
            if (ctx.get().getSender().m_20183_().m_123331_(msg.pos) > reach * reach) return;

            // Always update settings on server
            musicPlayer.setSettings(msg.url.startsWith("stream://") ? musicPlayer.getCurrentUrl() : msg.url, msg.volume, msg.distance, msg.loop);
            
            // Track ids pair with speakers by index: id i belongs to speaker i, which the
            // UPDATE_SETTINGS loop relies on.
            List<UUID> activeIds = musicPlayer.getRunningTrackIds();
            List<BlockPos> speakers = musicPlayer.getConnectedSpeakers();

            // Check if this music player is connected to a mixer
            AudioMixerBE connectedMixer = null;
            if (musicPlayer.getConnectedMixer() != null) {
                BlockEntity mixerBlockEntity = level.m_7702_(musicPlayer.getConnectedMixer());
                // A stored mixer position that no longer holds an AudioMixerBE is treated as
                // having no mixer.
                if (mixerBlockEntity instanceof AudioMixerBE am) {
                    connectedMixer = am;
                }
            }

            // The radius is the distance plus 64 blocks, measured from the block corner in the
            // sender's dimension; it is shared by the stop, pause, resume, stream and play sends.
            PacketDistributor.TargetPoint nearPoint = new PacketDistributor.TargetPoint(
                    msg.pos.m_123341_(), msg.pos.m_123342_(), msg.pos.m_123343_(),
                    msg.distance + 64f,
                    level.m_46472_()
            );

            switch (msg.action) {
                case UPDATE_SETTINGS:
                    // When nothing is playing, the only effect of this action is the settings
                    // stored above.
                    if (musicPlayer.isPlaying() && !activeIds.isEmpty()) {
                        // If connected to a mixer, delegate the update to the mixer.
                        if (connectedMixer != null) {
                            // With a mixer, the mixer sends the update itself and no targets are
                            // built here.
                            connectedMixer.applyToActive(level);
                        } else {
                            List<AudioSyncPacket.AudioTarget> targets = new ArrayList<>();
                            // The loop ends at the shorter of the two lists, and speakers in
                            // unloaded chunks are left out of the update.
                            for (int i = 0; i < speakers.size() && i < activeIds.size(); i++) {
                                BlockPos speakerPos = speakers.get(i);
                                if (!level.m_46749_(speakerPos)) continue;
                                targets.add(buildTarget(activeIds.get(i), speakerPos, getDirectionData(level, speakerPos)));
                            }

                            // Send the update to clients within range
                            level.m_6907_().forEach(p -> {
                                // Only horizontal distance counts here, so height does not affect
                                // who receives the update.
                                double dx = p.m_20185_() - msg.pos.m_123341_();
                                double dz = p.m_20189_() - msg.pos.m_123343_();
                                if (dx * dx + dz * dz > (msg.distance + 64f) * (msg.distance + 64f)) return;
                                PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> p),
                                    AudioSyncPacket.update(targets, msg.volume, 1.0f));
                            });
                        }
                    }
                    break;


                case STOP:
                    // STOP sends only when there are ids, but it clears the ids and the playing
                    // state either way.
                    if (!activeIds.isEmpty()) {
                        PacketHandler.INSTANCE.send(
                            PacketDistributor.NEAR.with(() -> nearPoint),
                            AudioSyncPacket.stop(activeIds)
                        );
                    }
                    // Clearing comes after the send, so the stop packet still carries the ids it
                    // stops.
                    musicPlayer.getRunningTrackIds().clear();
                    musicPlayer.setPlayingState(false);
                    break;

                case PAUSE:
                    // PAUSE and RESUME only tell clients; the playing state and the track ids on
                    // the server stay as they were.
                    if (!activeIds.isEmpty()) {
                        PacketHandler.INSTANCE.send(
                                PacketDistributor.NEAR.with(() -> nearPoint),
                                AudioSyncPacket.pause(activeIds)
                        );
                    }
                    break;

                case RESUME:
                    if (!activeIds.isEmpty()) {
                        PacketHandler.INSTANCE.send(
                                PacketDistributor.NEAR.with(() -> nearPoint),
                                AudioSyncPacket.resume(activeIds)
                        );
                    }
                    break;

                case PLAY:
                    if (ConfigManager.canShowDebugInfo())
                        SEFMain.LOGGER.debug(
                            "[MusicPlayer][Server] PLAY pos={}, url='{}', speakers={}, mixer={}, volume={}, distance={}, loop={}",
                            msg.pos, msg.url, speakers.size(), connectedMixer != null, msg.volume, msg.distance, msg.loop);
                    // Stop old tracks if exist
                    if (musicPlayer.isPlaying() && !activeIds.isEmpty()) {
                        PacketHandler.INSTANCE.send(
                            PacketDistributor.NEAR.with(() -> nearPoint),
                            AudioSyncPacket.stop(activeIds)
                        );
                        musicPlayer.getRunningTrackIds().clear();
                    }

                    // Mark playing and record play start time
                    musicPlayer.setPlayingState(true);
                    musicPlayer.setPlayStartTime(System.currentTimeMillis());
                    // Store owner UUID
                    musicPlayer.setOwnerUUID(ctx.get().getSender().m_20148_());

                    List<AudioSyncPacket.AudioTarget> targets = new ArrayList<>();
                    List<UUID> newIds = new ArrayList<>();
                    if (!speakers.isEmpty()) {
                        for (BlockPos speakerPos : speakers) {
                            // every speaker gets its id, so that track i stays paired with speaker i
                            UUID newId = UUID.randomUUID();
                            musicPlayer.addRunningTrack(newId);
                            newIds.add(newId);
                            if (!level.m_46749_(speakerPos)) continue;
                            targets.add(buildTarget(newId, speakerPos, getDirectionData(level, speakerPos)));
                        }
                    }

                    // With no speakers, or none loaded, nothing is sent, yet the device is still
                    // marked playing with any new ids recorded.
                    if (!targets.isEmpty()) {
                        String playUrl = msg.url;

                        // HTTP and device:// URLs are passed through unchanged.
                        if (playUrl.startsWith("http") || playUrl.startsWith("device://")) {
                            // No change - will be played directly on clients
                        } else {
                            // For local files, stream to clients using stream://
                            UUID streamId = streamFileToClients(level.m_7654_(), playUrl, nearPoint);
                            if (streamId != null) {
                                playUrl = "stream://" + streamId;
                            } else if (ConfigManager.canShowDebugInfo()) {
                                SEFMain.LOGGER.warn(
                                    "[MusicPlayer][Server] Local file could not be streamed; clients will try resolving it locally: url='{}'",
                                    msg.url);
                            }
                        }

                        // The mixer does not change the volume; it sets a gain on each target
                        // below.
                        float effectiveVolume = msg.volume;

                        // Apply the mixer's per-route gain to each target
                        if (connectedMixer != null) {
                            for (int i = 0; i < targets.size(); i++) {
                                // Each target's gain comes from the mixer route for this device
                                // and that target's speaker type.
                                targets.get(i).gainMultiplier = connectedMixer.getRouteGainForSource(msg.pos,
                                        targets.get(i).speakerType);
                            }
                        }

                        AudioSyncPacket pkt = AudioSyncPacket.play(
                            targets, playUrl, effectiveVolume, 1.0f,
                            5.0f, msg.distance, msg.loop);
                        // Attach owner + device info so clients can resolve device:// URLs
                        if (playUrl.startsWith("device://")) {
                            pkt.withOwnerUUID(ctx.get().getSender().m_20148_());
                            pkt.withDevicePos(msg.pos);
                        } else if (!msg.loop) {
                            pkt.withDevicePos(msg.pos);
                        }
                        PacketHandler.INSTANCE.send(
                            PacketDistributor.NEAR.with(() -> nearPoint),
                            pkt
                        );
                    }
                    break;
            }
        });
        // Marked handled right away, while the queued work runs later on the server thread.
        ctx.get().setPacketHandled(true);
    }
}
