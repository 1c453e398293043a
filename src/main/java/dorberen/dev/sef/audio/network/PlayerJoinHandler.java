/*
 * On player login, the handler replays every active device that is playing in that player's
 * dimension to the new player. For each device it derives how many seconds playback has run and
 * builds speaker targets with newly generated UUIDs. It then sends one play packet, either with
 * the device URL or with a stream id for a local file it first sends in chunks. After a short
 * delay, a daemon thread sends a seek packet per target id so the client jumps to the shared
 * position.
 */
package dorberen.dev.sef.audio.network;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.network.PacketDistributor;

import dorberen.dev.sef.blocks.SpeakerBlock;
import dorberen.dev.sef.blocks.entities.devices.DevicePlayerBE;
import dorberen.dev.sef.blocks.entities.speakers.SpeakerBE;
import dorberen.dev.sef.blocks.types.SpeakerType;
import dorberen.dev.sef.network.PacketHandler;
import dorberen.dev.sef.utils.FileUtils;

/**
 * Gestisce il sync audio per i player che si connettono a server già in riproduzione.
 * Usa nuovi UUID per ogni player.
 */
public class PlayerJoinHandler {

    public static void onPlayerJoin(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server-side players are handled; anything else logging in is ignored.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        ServerLevel level = player.serverLevel();

        // A device is skipped unless it is playing, has running track ids, has a level in the
        // player's dimension and has a non-empty URL.
        for (DevicePlayerBE device : DevicePlayerBE.getActiveDevices()) {
            if (!device.isPlaying() || device.getRunningTrackIds().isEmpty()) continue;
            if (device.getLevel() == null || !device.getLevel().dimension().equals(level.dimension())) continue;

            String url = device.getCurrentUrl();
            if (url == null || url.isEmpty()) continue;

            long startTime = device.getPlayStartTime();
            // Elapsed time comes from wall-clock milliseconds, e.g. a start 12 500 ms ago gives
            // 12.5 s; a start time of 0 or less means seek to 0.
            float posSeconds = startTime > 0
                    ? (System.currentTimeMillis() - startTime) / 1000.0f
                    : 0.0f;

            device.getBlockPos();

            List<UUID> freshIds = new ArrayList<>();
            List<AudioSyncPacket.AudioTarget> targets = buildTargetsWithFreshIds(level, device, freshIds);

            // Targets can be empty when every connected speaker sits in an unloaded chunk, and
            // then nothing is sent for this device.
            if (targets.isEmpty()) continue;

            boolean isWebUrl  = url.startsWith("http");
            boolean isDeviceUrl = url.startsWith("device://");

            if (!isWebUrl && !isDeviceUrl) {
                //Stream file in chunk a questo player
                UUID streamId = streamFileToPlayer(player, level.getServer(), url, device.getRunningTrackIds().get(0));
                // When streaming fails (null id), control falls through and the raw URL is sent as
                // if it were a web URL.
                if (streamId != null) {
                    AudioSyncPacket pkt = AudioSyncPacket.play(targets, "stream://" + streamId,
                            device.getVolume(), 1.0f, 5.0f, device.getMaxDistance(), device.isLoop());
                    PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), pkt);

                    // --- LATE JOIN SEEK ---
                    final List<UUID> trackIds = new ArrayList<>(freshIds);
                    Thread seeker = new Thread(() -> {
                        // A streamed file gets a longer wait (2 s) than a direct URL (1 s) before
                        // seeking, which gives the chunks time to arrive.
                        try { Thread.sleep(2000L); } catch (InterruptedException ignored) {} // Wait for download to load
                        for (UUID tid : trackIds) {
                            PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), new AudioSeekPacket(tid, posSeconds));
                        }
                    }, "LateJoinSeek");
                    seeker.setDaemon(true);
                    seeker.start();

                    // Skips the direct-URL send below, so each device sends only one play packet.
                    continue;
                }
            }

            //URL web o deviceUrl: invia URL diretto
            AudioSyncPacket pkt = AudioSyncPacket.play(targets, url,
                    device.getVolume(), 1.0f, 5.0f, device.getMaxDistance(), device.isLoop());
            PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), pkt);
            
            // --- LATE JOIN SEEK ---
            final List<UUID> trackIds = new ArrayList<>(freshIds);
            Thread seeker = new Thread(() -> {
                try { Thread.sleep(1000L); } catch (InterruptedException ignored) {} // Wait for client to spawn sound object
                for (UUID tid : trackIds) {
                    PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), new AudioSeekPacket(tid, posSeconds));
                }
            }, "LateJoinSeek");
            seeker.setDaemon(true);
            seeker.start();
        }
    }

    /**
     * Costruisce la lista di AudioTarget con nuovi UUID freschi per questo player.
     * Popola {@code freshIdsOut} con gli UUID generati (serve per il seek ritardato).
     */
    private static List<AudioSyncPacket.AudioTarget> buildTargetsWithFreshIds(
            ServerLevel level, DevicePlayerBE device, List<UUID> freshIdsOut) {

        List<BlockPos> speakers = device.getConnectedSpeakers();
        List<AudioSyncPacket.AudioTarget> targets = new ArrayList<>();

        // With no connected speakers, the device plays as one FULL target centred on its own
        // block.
        if (speakers.isEmpty()) {
            UUID id = UUID.randomUUID();
            freshIdsOut.add(id);
            double cx = device.getBlockPos().getX() + 0.5;
            double cy = device.getBlockPos().getY() + 0.5;
            double cz = device.getBlockPos().getZ() + 0.5;
            targets.add(new AudioSyncPacket.AudioTarget(id, cx, cy, cz, SpeakerType.FULL));
            return targets;
        }

        for (BlockPos sp : speakers) {
            // Unloaded speakers get no target and no id, so targets and freshIdsOut stay the same
            // length and in the same order.
            if (!level.isLoaded(sp)) continue; // salta speaker in chunk non caricati
            
            BlockState state = level.getBlockState(sp);
            BlockEntity be = level.getBlockEntity(sp);

            float facingYaw = state.hasProperty(SpeakerBlock.FACING) ? 
                             state.getValue(SpeakerBlock.FACING).toYRot() : 0f;
            
            float beYaw = 0f;
            float bePitch = 0f;
            if (be instanceof SpeakerBE speaker) {
                beYaw = speaker.getYaw();
                bePitch = speaker.getPitch();
            }
            
            // The facing yaw and the block entity's own yaw are added and wrapped, e.g. 270 + 120
            // = 390 gives 30.
            float yaw = (facingYaw + beYaw) % 360;
            
            // Blocks without a TYPE property fall back to FULL, as does a missing facing, which
            // gives yaw 0.
            SpeakerType type = state.hasProperty(SpeakerBlock.TYPE) ?
                    state.getValue(SpeakerBlock.TYPE) : SpeakerType.FULL;

            UUID id = UUID.randomUUID();
            freshIdsOut.add(id);
            targets.add(new AudioSyncPacket.AudioTarget(id,
                    sp.getX() + 0.5, sp.getY() + 0.5, sp.getZ() + 0.5, type, true, yaw, bePitch));
        }
        return targets;
    }

    /**
     * Legge il file audio e lo invia al player in chunk.
     */
    private static UUID streamFileToPlayer(ServerPlayer player, MinecraftServer server,
                                            String filename, UUID trackId) {
        File musicDir = new File(server.getServerDirectory(),
                FileUtils.getAudioTracksFolderName());
        File f = new File(musicDir, filename);
        // Both paths are made canonical, so a name that resolves outside musicDir, for instance
        // through "..", is rejected before any read.
        if (!isInsideDir(musicDir, f)) return null;
        if (!f.exists() || !f.isFile()) return null;

        try {
            byte[] allBytes;
            try (FileInputStream fis = new FileInputStream(f)) {
                // The whole file is loaded into memory before any chunk is sent.
                allBytes = fis.readAllBytes();
            }

            UUID streamId = UUID.randomUUID();
            int chunkSize = 32 * 1024;
            // The chunk count is rounded up, e.g. 100 000 bytes gives 4 chunks of 32 768, 32 768,
            // 32 768 and 1 696 bytes. An empty file gives 0 chunks but still returns a stream id.
            int total = (int) Math.ceil((double) allBytes.length / chunkSize);

            for (int i = 0; i < total; i++) {
                int from = i * chunkSize;
                int to   = Math.min(from + chunkSize, allBytes.length);
                byte[] chunk = Arrays.copyOfRange(allBytes, from, to);
                // Every chunk carries the same stream id, its index and the total, so the client
                // can put the file back together.
                PacketHandler.INSTANCE.send(
                        PacketDistributor.PLAYER.with(() -> player),
                        new AudioStreamPacket(streamId, f.getName(), i, total, chunk));
            }
            return streamId;
        } catch (Exception e) {
            // Any read or send failure yields null, which makes the caller send the plain URL
            // instead.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Verifica che il file risieda all'interno della cartella indicata.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            // Path.startsWith compares whole name elements, so a sibling folder whose name merely
            // begins with the same text does not count as inside.
            return file.getCanonicalFile().toPath()
                    .startsWith(dir.getCanonicalFile().toPath());
        } catch (IOException e) {
            // A path that cannot be made canonical counts as outside.
            return false;
        }
    }
}
