// Stand-in for Minecraft's net.minecraft.server.MinecraftServer: the integrated server of singleplayer, holding only the members this mod calls.
package net.minecraft.server;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;


import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;

public class MinecraftServer {
    private final File serverDirectory;
    private final PlayerList playerList = new PlayerList(this);
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private int tickCount;
    /** Set by the host: an integrated server stops its levels while the client is paused. */
    public boolean paused;

    public MinecraftServer(File serverDirectory) {
        this.serverDirectory = serverDirectory;
    }

    public File m_6237_() {
        return serverDirectory;
    }

    public PlayerList m_6846_() {
        return playerList;
    }

    public ServerLevel addLevel(ResourceKey<Level> dimension) {
        ServerLevel level = new ServerLevel(this, dimension);
        levels.put(dimension, level);
        return level;
    }

    /** Queues work for the server thread; it runs at the start of the next tick. */
    public void m_6937_(Runnable task) {
        // Always queued here, even on the server thread, where Minecraft runs the task at once.
        tasks.add(task);
    }

    /** One server tick: queued work, then every level unless paused. */
    public void tickServer() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
        if (paused) return;
        tickCount++;
        for (ServerLevel level : levels.values()) level.tick();
    }
}
