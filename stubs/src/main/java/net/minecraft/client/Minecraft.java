// Stand-in for Minecraft's net.minecraft.client.Minecraft: the one client, holding only the members this mod calls (it draws nothing).
package net.minecraft.client;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.annotation.Nullable;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

public class Minecraft {
    /** The size, in GUI pixels, that screens are given. */
    public static final int GUI_WIDTH = 480;
    public static final int GUI_HEIGHT = 270;

    @Nullable
    private static Minecraft instance;

    public final File f_91069_;
    @Nullable
    public ClientLevel f_91073_;
    @Nullable
    public LocalPlayer f_91074_;
    @Nullable
    public Screen f_91080_;
    public final Options f_91066_ = new Options();
    public final Font f_91062_ = new Font();
    public final MouseHandler f_91067_ = new MouseHandler();
    public final ParticleEngine f_91061_ = new ParticleEngine();
    public final MultiPlayerGameMode f_91072_ = new MultiPlayerGameMode();
    /** What the crosshair is on: a block, or null for the air. */
    @Nullable
    public HitResult f_91077_;
    private final SoundManager soundManager = new SoundManager();
    private final ItemRenderer itemRenderer = new ItemRenderer();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    /** The client thread: the one that made the client. */
    private final Thread thread = Thread.currentThread();
    @Nullable
    private ClientPacketListener connection;
    private boolean localServer;
    /** The server joined over the network, or null on the integrated server. */
    @Nullable
    private ServerData currentServer;
    private boolean pause;

    public Minecraft(File gameDirectory) {
        this.f_91069_ = gameDirectory;
        instance = this;
    }

    public static Minecraft m_91087_() {
        return instance;
    }

    /** Joins a level as the given player, with or without the integrated server beside it. */
    public void joinLevel(ClientLevel level, LocalPlayer player, boolean localServer) {
        this.f_91073_ = level;
        this.f_91074_ = player;
        level.m_6907_().add(player);
        f_91061_.clear();
        this.connection = new ClientPacketListener();
        this.localServer = localServer;
        this.currentServer = localServer ? null : new ServerData();
    }

    /** Leaves the level, as on disconnecting: no level, player or connection until the next join. */
    public void leaveLevel() {
        if (f_91073_ != null) f_91073_.m_6907_().remove(f_91074_);
        f_91073_ = null;
        f_91074_ = null;
        connection = null;
    }

    /** Opens the screen (or closes the open one for null), handing it the GUI size. */
    public void m_91152_(@Nullable Screen screen) {
        if (f_91080_ != null) f_91080_.m_7861_();
        // A null screen is kept as it is here; Minecraft opens the title screen when there is no
        // level, or the death screen for a dead player.
        f_91080_ = screen;
        if (screen != null) {
            f_91067_.m_91602_();
            screen.m_6575_(this, GUI_WIDTH, GUI_HEIGHT);
        } else {
            f_91067_.m_91601_();
        }
        // Set only when a screen opens or closes; Minecraft works it out every frame and does not
        // pause a world opened to LAN.
        pause = screen != null && localServer && screen.m_7043_();
    }

    /**
     * The right mouse button: for each hand, the click on the block under the crosshair, then the held item's use in
     * the air, until one of them is used up.
     */
    public void m_91277_() {
        if (f_91074_ == null) return;
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack stack = f_91074_.m_21120_(hand);
            // Entities under the crosshair are ignored here; Minecraft tries to interact with them
            // first.
            if (f_91077_ instanceof BlockHitResult hit) {
                InteractionResult result = f_91072_.m_233732_(f_91074_, hand, hit);
                if (result.m_19077_() || result == InteractionResult.FAIL) return;
            }
            if (!stack.m_41619_() && f_91072_.m_233721_(f_91074_, hand).m_19077_()) return;
        }
    }

    public boolean m_91104_() {
        return pause;
    }

    public boolean m_91090_() {
        return localServer;
    }

    @Nullable
    public ServerData m_91089_() {
        return currentServer;
    }

    @Nullable
    public ClientPacketListener m_91403_() {
        return connection;
    }

    public SoundManager m_91106_() {
        return soundManager;
    }

    public ItemRenderer m_91291_() {
        return itemRenderer;
    }

    public BlockRenderDispatcher m_91289_() {
        return blockRenderer;
    }

    /** Runs the work at once on the client thread; from another thread, queues it for the next tick. */
    public void execute(Runnable task) {
        if (Thread.currentThread() == thread) task.run();
        else m_6937_(task);
    }

    /** Queues work for the client thread; it runs at the start of the next tick. */
    public void m_6937_(Runnable task) {
        tasks.add(task);
    }

    /** One client tick: queued work, then the tick event, the level, the particles, the screen and the sound listener. */
    public void tick() {
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        if (f_91080_ != null) f_91080_.m_86600_();
        if (!pause && f_91073_ != null) {
            f_91073_.tick();
            f_91061_.m_107388_();
        }
        soundManager.tick();
        if (f_91074_ != null) soundManager.engine().moveListener(f_91074_);
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }
}
