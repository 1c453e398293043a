// Stand-in for Forge's net.minecraftforge.network.NetworkRegistry, holding only the members this mod calls, and the link from the channels to the running server.
package net.minecraftforge.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraftforge.network.simple.SimpleChannel;

public class NetworkRegistry {
    @Nullable
    private static MinecraftServer server;
    /** The stand-in's own: every channel made, for the start's report. */
    public static final List<SimpleChannel> CHANNELS = new ArrayList<>();

    /**
     * Both sides run this same mod in one JVM, so each side is offered the channel's own version at once, as the
     * game does when the client joins: a side that refuses it cannot play.
     */
    public static SimpleChannel newSimpleChannel(ResourceLocation name, Supplier<String> networkProtocolVersion,
                                                 Predicate<String> clientAcceptedVersions, Predicate<String> serverAcceptedVersions) {
        String version = networkProtocolVersion.get();
        if (!clientAcceptedVersions.test(version) || !serverAcceptedVersions.test(version))
            throw new IllegalStateException("Channel " + name + " refuses its own version " + version);
        SimpleChannel channel = new SimpleChannel(name);
        CHANNELS.add(channel);
        return channel;
    }

    /** The stand-in's own: the host sets the running integrated server (null when it stops); the channels send through it. */
    public static void setServer(@Nullable MinecraftServer running) {
        server = running;
    }

    /** The running integrated server, or null. */
    @Nullable
    public static MinecraftServer getServer() {
        return server;
    }
}
