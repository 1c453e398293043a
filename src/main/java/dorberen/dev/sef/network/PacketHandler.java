/*
 * Builds the mod's single network channel and binds each message class to it with an encoder, a
 * decoder and a handler. Packet classes send through INSTANCE, and FileListPacket's handler sends
 * its reply through it too, so register has to have run on both sides before those messages
 * travel.
 */
package dorberen.dev.sef.network;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

import dorberen.dev.sef.audio.network.AudioChunkPacket;
import dorberen.dev.sef.audio.network.AudioResyncRequestPacket;
import dorberen.dev.sef.audio.network.AudioSeekPacket;
import dorberen.dev.sef.audio.network.AudioStreamPacket;
import dorberen.dev.sef.audio.network.AudioSyncPacket;
import dorberen.dev.sef.audio.network.SpeakerControlPacket;

public class PacketHandler {
    /**
     * The client and server predicates both accept a peer only when its version string equals this
     * one exactly. Changing it stops peers that still use the old value from being accepted.
     */
    private static final String PROTOCOL_VERSION = "1";
    public static final SimpleChannel INSTANCE = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("sef", "main"),
            () -> PROTOCOL_VERSION,
            version -> PROTOCOL_VERSION.equals(version),
            version -> PROTOCOL_VERSION.equals(version)
    );

    public static void register() {
        // Ids are handed out from 0 in call order, so the fourteen registrations get ids 0 through
        // 13. Both sides must run this same sequence, because inserting or reordering a line
        // shifts the id of every message after it.
        int id = 0;
        INSTANCE.registerMessage(id++, FileListPacket.class, FileListPacket::encode, FileListPacket::decode, FileListPacket::handle);
        INSTANCE.registerMessage(id++, CloseEditorPacket.class, CloseEditorPacket::encode, CloseEditorPacket::decode, CloseEditorPacket::handle);
        // The three Update packets here and WrenchToolModePacket use an instance method as encoder
        // and a buffer constructor as decoder. The three Update packets' instance handle methods
        // fill the handler slot with the message as receiver, and the boolean they return is
        // dropped.
        INSTANCE.registerMessage(id++, UpdateSpeakerPacket.class, UpdateSpeakerPacket::toBytes, UpdateSpeakerPacket::new, UpdateSpeakerPacket::handle);
        INSTANCE.registerMessage(id++, UpdateBlinderPacket.class, UpdateBlinderPacket::toBytes, UpdateBlinderPacket::new, UpdateBlinderPacket::handle);
        INSTANCE.registerMessage(id++, UpdateThrowerMachinePacket.class, UpdateThrowerMachinePacket::toBytes, UpdateThrowerMachinePacket::new, UpdateThrowerMachinePacket::handle);
        INSTANCE.registerMessage(id++, SpeakerControlPacket.class, SpeakerControlPacket::encode, SpeakerControlPacket::decode, SpeakerControlPacket::handle);
        INSTANCE.registerMessage(id++, WrenchToolModePacket.class, WrenchToolModePacket::encode, WrenchToolModePacket::new, WrenchToolModePacket::handle);
        INSTANCE.registerMessage(id++, AudioSyncPacket.class, AudioSyncPacket::encode, AudioSyncPacket::decode, AudioSyncPacket::handle);
        INSTANCE.registerMessage(id++, AudioStreamPacket.class, AudioStreamPacket::encode, AudioStreamPacket::decode, AudioStreamPacket::handle);
        INSTANCE.registerMessage(id++, AudioSeekPacket.class, AudioSeekPacket::encode, AudioSeekPacket::decode, AudioSeekPacket::handle);
        INSTANCE.registerMessage(id++, AudioChunkPacket.class, AudioChunkPacket::encode, AudioChunkPacket::decode, AudioChunkPacket::handle);
        // The nested seek type gets its own id, separate from AudioSeekPacket's.
        INSTANCE.registerMessage(id++, AudioSeekPacket.ServerboundAudioSeekPacket.class, AudioSeekPacket.ServerboundAudioSeekPacket::encode, AudioSeekPacket.ServerboundAudioSeekPacket::decode, AudioSeekPacket.ServerboundAudioSeekPacket::handle);
        INSTANCE.registerMessage(id++, UpdateMixerPacket.class, UpdateMixerPacket::encode, UpdateMixerPacket::decode, UpdateMixerPacket::handle);
        INSTANCE.registerMessage(id++, AudioResyncRequestPacket.class, AudioResyncRequestPacket::encode, AudioResyncRequestPacket::decode, AudioResyncRequestPacket::handle);
    }
}
