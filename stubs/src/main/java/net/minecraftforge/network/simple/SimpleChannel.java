// Stand-in for Forge's net.minecraftforge.network.simple.SimpleChannel, holding only the members this mod calls: messages go through real bytes between the one server and the one client of this JVM.
package net.minecraftforge.network.simple;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

import io.netty.buffer.Unpooled;
import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;

public class SimpleChannel {
    private record Message<MSG>(int index, Class<MSG> type, BiConsumer<MSG, FriendlyByteBuf> encoder,
                                Function<FriendlyByteBuf, MSG> decoder, BiConsumer<MSG, Supplier<NetworkEvent.Context>> handler) {}

    private final ResourceLocation name;
    private final Map<Integer, Message<?>> byIndex = new HashMap<>();
    private final Map<Class<?>, Message<?>> byType = new HashMap<>();

    public SimpleChannel(ResourceLocation name) {
        this.name = name;
    }

    /** Registers a message under its index (one byte on the wire) with its codec and its handler. */
    public <MSG> void registerMessage(int index, Class<MSG> messageType, BiConsumer<MSG, FriendlyByteBuf> encoder,
                                      Function<FriendlyByteBuf, MSG> decoder, BiConsumer<MSG, Supplier<NetworkEvent.Context>> messageConsumer) {
        if (index < 0 || index > 255 || byIndex.containsKey(index))
            throw new IllegalArgumentException("Bad or taken message index " + index + " on channel " + name);
        Message<MSG> message = new Message<>(index, messageType, encoder, decoder, messageConsumer);
        byIndex.put(index, message);
        byType.put(messageType, message);
    }

    /** The stand-in's own, for the host's report: how many messages are registered. */
    public int messageCount() {
        return byIndex.size();
    }

    /** From the client to the server, as the client's player. */
    public <MSG> void sendToServer(MSG msg) {
        Minecraft mc = Minecraft.m_91087_();
        MinecraftServer server = NetworkRegistry.getServer();
        if (mc == null || mc.f_91074_ == null || mc.m_91403_() == null || server == null)
            throw new IllegalStateException("The client is not connected to a server");
        ServerPlayer sender = server.m_6846_().m_11259_(mc.f_91074_.m_20148_());
        if (sender == null) throw new IllegalStateException("The client's player is not logged in on the server");
        // The handler runs here, on the calling thread, before this method returns, unlike Forge,
        // which sends the packet over the connection and handles it later on the receiving side.
        transfer(msg).handle(new NetworkEvent.Context(NetworkDirection.PLAY_TO_SERVER, sender));
    }

    /**
     * From the server to the target's players: the local client's player has it handled on the client; a player
     * with no client keeps it, decoded, in its {@code received} list.
     */
    public <MSG> void send(PacketDistributor.PacketTarget target, MSG msg) {
        MinecraftServer server = NetworkRegistry.getServer();
        if (server == null) throw new IllegalStateException("No server is running");
        for (ServerPlayer player : target.players(server)) {
            Received<?> delivered = transfer(msg);
            if (player.hasClient) delivered.handle(new NetworkEvent.Context(NetworkDirection.PLAY_TO_CLIENT, null));
            else player.received.add(delivered.msg());
        }
    }

    /** A message decoded on the receiving side, with the registration that decoded it. */
    private record Received<MSG>(Message<MSG> message, MSG msg) {
        void handle(NetworkEvent.Context context) {
            message.handler().accept(msg, () -> context);
        }
    }

    /** Encodes the message with its index into bytes and decodes a new message from them, as the receiving side does. */
    @SuppressWarnings("unchecked")
    private <MSG> Received<?> transfer(MSG msg) {
        Message<MSG> message = (Message<MSG>) byType.get(msg.getClass());
        if (message == null) throw new IllegalArgumentException("Unregistered message " + msg.getClass().getName() + " on channel " + name);
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.unwrap().writeByte(message.index());
        message.encoder().accept(msg, buf);
        return decode(byIndex.get((int) buf.unwrap().readUnsignedByte()), buf);
    }

    private static <MSG> Received<MSG> decode(Message<MSG> message, FriendlyByteBuf buf) {
        return new Received<>(message, message.decoder().apply(buf));
    }
}
