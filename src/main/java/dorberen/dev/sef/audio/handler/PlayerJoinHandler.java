/*
 * Sends a player who just logged in on the server the playback state of every playing
 * DevicePlayerBE they can hear. Devices come from the global active set plus a scan of loaded
 * chunks around the player, and the scan also adds what it finds to the global set. For each
 * device in the player's dimension it pairs tracks with speakers, streams a server-side audio file
 * in chunks when the URL names one, and sends an AudioSyncPacket. For file playback it then sends
 * seek packets so the player joins at the elapsed position.
 */
package dorberen.dev.sef.audio.handler;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

import dorberen.dev.sef.audio.network.AudioSeekPacket;
import dorberen.dev.sef.audio.network.AudioStreamPacket;
import dorberen.dev.sef.audio.network.AudioSyncPacket;
import dorberen.dev.sef.audio.network.SpeakerControlPacket;
import dorberen.dev.sef.blocks.entities.devices.AudioMixerBE;
import dorberen.dev.sef.blocks.entities.devices.DevicePlayerBE;
import dorberen.dev.sef.network.PacketHandler;

@Mod.EventBusSubscriber(modid = "sef", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class PlayerJoinHandler {

    @SubscribeEvent
    public static void onPlayerJoin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity().m_9236_().f_46443_) return;
        syncActiveDevicesToPlayer((ServerPlayer) event.getEntity());
    }

    public static void syncActiveDevicesToPlayer(ServerPlayer player) {
        // Works on a copy, because the chunk scan below adds devices to the global set while this
        // set is filled.
        Set<DevicePlayerBE> devices = new HashSet<>(DevicePlayerBE.getActiveDevices());
        collectLoadedDevicesNear(player, devices);

        for (DevicePlayerBE be : devices) {
            syncDeviceToPlayer(be, player);
        }
    }

    private static void collectLoadedDevicesNear(ServerPlayer player, Set<DevicePlayerBE> devices) {
        ServerLevel level = player.m_284548_();
        int centerChunkX = player.m_146902_().f_45578_;
        int centerChunkZ = player.m_146902_().f_45579_;
        // The radius is one more than a value from the server's player list, with a minimum of 2;
        // a value of 10 gives radius 11, which scans a 23 by 23 block of chunks.
        int radius = Math.max(2, level.m_7654_().m_6846_().m_11312_() + 1);

        for (int chunkX = centerChunkX - radius; chunkX <= centerChunkX + radius; chunkX++) {
            for (int chunkZ = centerChunkZ - radius; chunkZ <= centerChunkZ + radius; chunkZ++) {
                // Chunks returned as null are skipped.
                LevelChunk chunk = level.m_7726_().m_7131_(chunkX, chunkZ);
                if (chunk == null) continue;

                for (BlockEntity blockEntity : chunk.m_62954_().values()) {
                    if (blockEntity instanceof DevicePlayerBE device && device.isPlaying()) {
                        // Registering the device globally as well lets later syncs find it without
                        // another chunk scan.
                        DevicePlayerBE.getActiveDevices().add(device);
                        devices.add(device);
                    }
                }
            }
        }
    }

    public static void syncDeviceToPlayer(DevicePlayerBE be, ServerPlayer player) {
        ServerLevel playerLevel = player.m_284548_();
        // A stopped device or one with no running tracks has nothing to send.
        if (!be.isPlaying() || be.getRunningTrackIds().isEmpty())
            return;

        Level beLevel = be.m_58904_();
        if (!(beLevel instanceof ServerLevel beServerLevel))
            return;

        // Only sync players in the same dimension as the device
        if (!beServerLevel.m_46472_().equals(playerLevel.m_46472_()))
            return;

        List<UUID> activeIds = be.getRunningTrackIds();
        List<BlockPos> speakers = be.getConnectedSpeakers();

        List<AudioSyncPacket.AudioTarget> targets = new ArrayList<>();
        // Tracks and speakers are paired by index, and the shorter list sets the count: 3 speakers
        // and 2 track ids give 2 targets. A speaker in an unloaded position is skipped, but its
        // index is still used, so later pairs keep their order.
        for (int i = 0; i < speakers.size() && i < activeIds.size(); i++) {
            BlockPos speakerPos = speakers.get(i);
            if (beServerLevel.m_46749_(speakerPos)) {
                SpeakerControlPacket.DirectionData dirData = SpeakerControlPacket.getDirectionData(beServerLevel,
                        speakerPos);
                AudioSyncPacket.AudioTarget target = SpeakerControlPacket.buildTarget(activeIds.get(i), speakerPos,
                        dirData);
                targets.add(target);
            }
        }

        if (targets.isEmpty())
            return;

        String playUrl = be.getCurrentUrl();
        if (!playUrl.startsWith("http") && !playUrl.startsWith("device://")) {
            // When no file resolves, the URL is sent to the client unchanged.
            File f = SpeakerControlPacket.resolveServerFile(playerLevel.m_7654_(), playUrl);
            if (f != null) {
                try {
                    byte[] allBytes;
                    try (FileInputStream fis = new FileInputStream(f)) {
                        allBytes = fis.readAllBytes();
                    }
                    UUID streamId = UUID.randomUUID();
                    int chunkSize = AudioStreamPacket.CHUNK_SIZE; 
                    // Uses the ceiling so a partial last chunk is counted: 150000 bytes with
                    // 65536-byte chunks gives 3 chunks of 65536, 65536 and 18928 bytes.
                    int totalChunks = (int) Math.ceil((double) allBytes.length / chunkSize);
                    String filename = f.getName();
                    for (int i = 0; i < totalChunks; i++) {
                        int from = i * chunkSize;
                        int to   = Math.min(from + chunkSize, allBytes.length);
                        byte[] chunk = Arrays.copyOfRange(allBytes, from, to);
                        PacketHandler.INSTANCE.send(
                            PacketDistributor.PLAYER.with(() -> player),
                            new AudioStreamPacket(streamId, filename, i, totalChunks, chunk));
                    }
                    // The client then looks up the reassembled file by this stream id instead of
                    // the file name.
                    playUrl = "stream://" + streamId;
                } catch (Exception e) {
                    // A read or send failure abandons the sync for this player, and any chunks
                    // already sent stay with the client.
                    e.printStackTrace();
                    return;
                }
            }
        }

        AudioMixerBE mixer = null;
        if (be.getConnectedMixer() != null && beServerLevel.m_46749_(be.getConnectedMixer())) {
            BlockEntity mixerBE = beServerLevel.m_7702_(be.getConnectedMixer());
            if (mixerBE instanceof AudioMixerBE) {
                mixer = (AudioMixerBE) mixerBE;
            }
        }

        // The device volume is passed on unchanged; a mixer only changes the gain of each target.
        float effectiveVolume = be.getVolume();

        if (mixer != null) {
            for (int i = 0; i < targets.size(); i++) {
                // Each target's gain comes from the mixer route for this device's position and
                // that target's speaker type.
                targets.get(i).gainMultiplier = mixer.getRouteGainForSource(be.m_58899_(), targets.get(i).speakerType);
            }
        }
        
        AudioSyncPacket syncPkt = AudioSyncPacket.play(
            targets, playUrl, effectiveVolume, 1.0f, 5.0f,
            be.getMaxDistance(), be.isLoop());

        if (be.getCurrentUrl().startsWith("device://")) {
            syncPkt.withOwnerUUID(be.getOwnerUUID());
            syncPkt.withDevicePos(be.m_58899_());
        } else if (!be.isLoop()) {
            syncPkt.withDevicePos(be.m_58899_());
        }
        PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), syncPkt);

        // Checks the device's URL rather than playUrl, so streamed server files still get seeks;
        // for example, 90500 ms since the play start gives a seek to 90.5 seconds for every track.
        if (!be.getCurrentUrl().startsWith("device://") && !be.getCurrentUrl().startsWith("http")) {
            long elapsedMillis = System.currentTimeMillis() - be.getPlayStartTime();
            float seekSeconds = elapsedMillis / 1000f;
            for (UUID trackId : activeIds) {
                PacketHandler.INSTANCE.send(PacketDistributor.PLAYER.with(() -> player),
                        new AudioSeekPacket(trackId, seekSeconds));
            }
        }
    }
}
