// Stand-in for Forge's net.minecraftforge.network.PacketDistributor, holding only the members this mod calls: it picks the players a packet goes to.
package net.minecraftforge.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

public class PacketDistributor<T> {
    /** The one player given. */
    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>((server, player) -> List.of(player));

    /** The players of the point's dimension closer to it than its radius, but the excluded one. */
    public static final PacketDistributor<TargetPoint> NEAR = new PacketDistributor<>((server, point) -> players(server, p -> {
        if (p == point.excluded || !p.m_9236_().m_46472_().equals(point.dim)) return false;
        double dx = p.m_20185_() - point.x, dy = p.m_20186_() - point.y, dz = p.m_20189_() - point.z;
        return dx * dx + dy * dy + dz * dz < point.radius * point.radius;
    }));

    /** Every player on the server. */
    public static final PacketDistributor<Void> ALL = new PacketDistributor<>((server, none) -> players(server, p -> true));

    /** The players in the given dimension. */
    public static final PacketDistributor<ResourceKey<Level>> DIMENSION = new PacketDistributor<>(
            (server, dim) -> players(server, p -> p.m_9236_().m_46472_().equals(dim)));

    /** The players who see the chunk: in its level, within the server's view distance of it, in chunks. */
    public static final PacketDistributor<LevelChunk> TRACKING_CHUNK = new PacketDistributor<>((server, chunk) -> players(server, p -> {
        int view = server.m_6846_().m_11312_();
        return p.m_9236_() == chunk.level()
                && Math.abs(p.m_146902_().f_45578_ - chunk.x()) <= view
                && Math.abs(p.m_146902_().f_45579_ - chunk.z()) <= view;
    }));

    private final BiFunction<MinecraftServer, T, List<ServerPlayer>> selector;

    private PacketDistributor(BiFunction<MinecraftServer, T, List<ServerPlayer>> selector) {
        this.selector = selector;
    }

    private static List<ServerPlayer> players(MinecraftServer server, Predicate<ServerPlayer> filter) {
        List<ServerPlayer> picked = new ArrayList<>();
        for (ServerPlayer p : server.m_6846_().m_11314_()) if (filter.test(p)) picked.add(p);
        return picked;
    }

    /** A target whose players are picked, from what the supplier gives, when a packet is sent to it. */
    public PacketTarget with(Supplier<T> input) {
        return new PacketTarget(server -> selector.apply(server, input.get()));
    }

    public static final class PacketTarget {
        private final Function<MinecraftServer, List<ServerPlayer>> picker;

        private PacketTarget(Function<MinecraftServer, List<ServerPlayer>> picker) {
            this.picker = picker;
        }

        /** The players of the server that a packet sent now goes to. */
        public List<ServerPlayer> players(MinecraftServer server) {
            return picker.apply(server);
        }
    }

    public static final class TargetPoint {
        @Nullable
        private final ServerPlayer excluded;
        private final double x;
        private final double y;
        private final double z;
        /** In blocks. */
        private final double radius;
        private final ResourceKey<Level> dim;

        public TargetPoint(@Nullable ServerPlayer excluded, double x, double y, double z, double radius, ResourceKey<Level> dim) {
            this.excluded = excluded;
            this.x = x;
            this.y = y;
            this.z = z;
            this.radius = radius;
            this.dim = dim;
        }

        public TargetPoint(double x, double y, double z, double radius, ResourceKey<Level> dim) {
            this(null, x, y, z, radius, dim);
        }
    }
}
