// Stand-in for Minecraft's net.minecraft.client.main.Main: the short example that does the host's part for this mod (loads it as Forge would, then runs one integrated server and one client with one player); it is no game.
package net.minecraft.client.main;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;
import java.util.jar.JarEntry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ItemBlockRenderTypes;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.client.event.sound.SoundEngineLoadEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegisterEvent;

public final class Main {
    /** The mod, loaded once per JVM as in one launch of the game. */
    private static Loaded loaded;
    private static Main running;

    /** What loading the mod left: its bus, its instance, the classes registered by annotation, the key mappings. */
    public record Loaded(Minecraft client, EventBus modBus, Object mod, List<Class<?>> subscribers, List<KeyMapping> keys,
                         EntityRenderersEvent.RegisterRenderers entityRenderers) {}

    public final Loaded mod;
    public final Minecraft client;
    public final MinecraftServer server;
    public final ServerLevel level;
    public final ClientLevel clientLevel;
    public final ServerPlayer player;
    public final LocalPlayer localPlayer;
    private int ticks;

    private Main(Loaded mod, File dir, boolean remote) {
        this.mod = mod;
        this.client = mod.client();
        this.server = new MinecraftServer(dir);
        this.level = server.addLevel(Level.f_46428_);
        NetworkRegistry.setServer(server);
        MinecraftForge.EVENT_BUS.post(new ServerStartingEvent());
        this.clientLevel = new ClientLevel(client, Level.f_46428_);
        level.setMirror(clientLevel);
        UUID id = UUID.randomUUID();
        this.player = new ServerPlayer(server, level, id, true);
        this.localPlayer = new LocalPlayer(clientLevel, id);
        join(!remote);
    }

    /** The client joins its level and the player logs in on the server. */
    private void join(boolean localServer) {
        client.joinLevel(clientLevel, localPlayer, localServer);
        server.m_6846_().m_11261_(player);
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
    }

    /** Loads the mod (once) and starts a new world in the given server directory, with one player logged in. */
    public static Main start(File dir) {
        return start(dir, false);
    }

    /** The same, with the client joining as over the network (as to a dedicated server) when remote. */
    public static Main start(File dir, boolean remote) {
        if (loaded == null) loaded = load(dir);
        if (running != null) running.stop();
        running = new Main(loaded, dir, remote);
        return running;
    }

    /**
     * Loading as Forge does it: the sound engine opens, the mod is built with its bus, the classes marked
     * {@code @Mod.EventBusSubscriber} are registered on their bus, the registry events are posted, then the setup and
     * the client-registration events, and the sound engine's load event.
     */
    private static Loaded load(File dir) {
        Minecraft client = new Minecraft(dir);
        client.m_91106_().engine().loadLibrary();
        EventBus modBus = new EventBus();
        List<Class<?>> classes = modClasses();
        String modid = modId();
        Object mod = null;
        List<Class<?>> subscribers = new ArrayList<>();
        for (Class<?> c : classes) {
            Mod m = c.getAnnotation(Mod.class);
            if (m != null && m.value().equals(modid)) mod = construct(c, new FMLJavaModLoadingContext(modBus));
        }
        if (mod == null) throw new IllegalStateException("No @Mod(\"" + modid + "\") class on the class path");
        for (Class<?> c : classes) {
            Mod.EventBusSubscriber s = c.getAnnotation(Mod.EventBusSubscriber.class);
            // a subscriber that names no mod belongs to the mod whose file holds it
            if (s == null || !(s.modid().isEmpty() || s.modid().equals(modid)) || !Arrays.asList(s.value()).contains(Dist.CLIENT)) continue;
            (s.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus : MinecraftForge.EVENT_BUS).register(c);
            subscribers.add(c);
        }
        ForgeRegistries.ALL.keySet().forEach(key -> modBus.post(new RegisterEvent(key)));
        modBus.post(new FMLClientSetupEvent());
        List<KeyMapping> keys = new ArrayList<>();
        modBus.post(new RegisterKeyMappingsEvent(keys));
        EntityRenderersEvent.RegisterRenderers entityRenderers = new EntityRenderersEvent.RegisterRenderers();
        modBus.post(entityRenderers);
        modBus.post(new RegisterParticleProvidersEvent(client.f_91061_));
        modBus.post(new SoundEngineLoadEvent());
        return new Loaded(client, modBus, mod, subscribers, keys, entityRenderers);
    }

    /** Runs server and client ticks, as the game's loops do (an integrated server stands still while the game is paused). */
    public void tick(int count) {
        for (int i = 0; i < count; i++) {
            server.paused = client.m_91104_();
            server.tickServer();
            client.tick();
            ticks++;
        }
    }

    /** Moves the player (both copies) and turns it to the given yaw and pitch. */
    public void moveTo(double x, double y, double z, float yaw, float pitch) {
        for (var p : List.of(player, localPlayer)) {
            p.m_6034_(x, y, z);
            p.m_146922_(yaw);
            p.m_146926_(pitch);
        }
    }

    /** Holds or releases the sneak key. */
    public void sneak(boolean down) {
        player.m_20260_(down);
        localPlayer.m_20260_(down);
    }

    /** Puts the stack in the player's main hand, on both sides. */
    public void hold(ItemStack stack) {
        player.m_21008_(InteractionHand.MAIN_HAND, stack);
        localPlayer.m_21008_(InteractionHand.MAIN_HAND, stack.m_41777_());
    }

    /** Right-clicks the face of the block, then lets one tick pass so the server handles it. */
    public void rightClick(BlockPos pos, Direction face) {
        Vec3 at = Vec3.m_82528_(pos).m_82520_(0.5 + face.m_122429_() * 0.5, 0.5 + face.m_122430_() * 0.5, 0.5 + face.m_122431_() * 0.5);
        rightClick(new BlockHitResult(at, face, pos, false));
    }

    public void rightClick(BlockHitResult hit) {
        client.f_91077_ = hit;
        client.m_91277_();
        tick(1);
    }

    /** Right-clicks with nothing under the crosshair. */
    public void rightClickAir() {
        client.f_91077_ = null;
        client.m_91277_();
        tick(1);
    }

    /** Breaks the block as the player, then lets one tick pass so the server handles it. */
    public void breakBlock(BlockPos pos) {
        client.f_91072_.m_105267_(localPlayer, pos);
        tick(1);
    }

    /** Logs in another player, with no client of its own, at the position. */
    public ServerPlayer addPlayer(double x, double y, double z) {
        ServerPlayer other = new ServerPlayer(server, level, UUID.randomUUID(), false);
        other.m_6034_(x, y, z);
        server.m_6846_().m_11261_(other);
        return other;
    }

    /** The client logs out and leaves its level, a tick passes, then it joins again and logs in, the world going on. */
    public void rejoin() {
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        server.m_6846_().m_11286_(player);
        client.leaveLevel();
        tick(1);
        join(client.m_91090_());
    }

    /** Leaves the world: the client logs out, the server stops. */
    public void stop() {
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        client.m_91152_(null);
        for (ServerPlayer p : List.copyOf(server.m_6846_().m_11314_())) server.m_6846_().m_11286_(p);
        // the world closes: its block entities are removed, as when their chunks unload
        for (Level l : List.of(level, clientLevel)) List.copyOf(l.blockEntities().values()).forEach(BlockEntity::m_7651_);
        NetworkRegistry.setServer(null);
        if (running == this) running = null;
    }

    /** Prints what loading and running did. */
    public void report(PrintStream out) {
        out.println("mod " + modId() + " loaded: " + mod.mod().getClass().getName());
        out.println("subscribers registered by annotation: " + mod.subscribers().size() + " ("
                + mod.subscribers().stream().filter(c -> c.getAnnotation(Mod.EventBusSubscriber.class).bus() == Mod.EventBusSubscriber.Bus.MOD).count() + " on the mod bus)");
        out.println("sound events: " + ForgeRegistries.SOUND_EVENTS.getValues().size());
        out.println("particle types: " + ForgeRegistries.PARTICLE_TYPES.getValues().size());
        out.println("entity types: " + ForgeRegistries.ENTITY_TYPES.getValues().size());
        out.println("blocks: " + ForgeRegistries.BLOCKS.getValues().size());
        out.println("items: " + ForgeRegistries.ITEMS.getValues().size());
        out.println("block entity types: " + ForgeRegistries.BLOCK_ENTITY_TYPES.getValues().size());
        out.println("creative tabs: " + ForgeRegistries.CREATIVE_MODE_TABS.getValues().size());
        for (CreativeModeTab tab : ForgeRegistries.CREATIVE_MODE_TABS.getValues()) {
            tab.m_269498_(new CreativeModeTab.ItemDisplayParameters(FeatureFlagSet.VANILLA, false));
            out.println("  " + ForgeRegistries.CREATIVE_MODE_TABS.getKey(tab) + ": " + tab.m_261235_().size() + " items");
        }
        out.println("configs registered: " + ModLoadingContext.get().configs.keySet());
        out.println("packets: " + NetworkRegistry.CHANNELS.stream().mapToInt(c -> c.messageCount()).sum());
        out.println("render layers: " + ItemBlockRenderTypes.renderLayers().size());
        out.println("block entity renderers: " + BlockEntityRenderers.providers().size());
        out.println("item properties: " + ItemProperties.properties().values().stream().mapToInt(m -> m.size()).sum());
        out.println("entity renderers: " + mod.entityRenderers().renderers().size());
        out.println("particle providers: " + client.f_91061_.providerCount());
        out.println("key mappings: " + mod.keys().size());
        out.println("server directory: " + server.m_6237_().getAbsoluteFile().toPath().normalize() + " holds " + folders(server.m_6237_()));
        out.println("ticks run: " + ticks + ", players: " + server.m_6846_().m_11314_().size());
    }

    private static List<String> folders(File dir) {
        File[] files = dir.listFiles(File::isDirectory);
        return files == null ? List.of() : Arrays.stream(files).map(File::getName).sorted().toList();
    }

    /** The mod id that META-INF/mods.toml names. */
    private static String modId() {
        try (InputStream in = Main.class.getClassLoader().getResourceAsStream("META-INF/mods.toml")) {
            if (in == null) throw new IllegalStateException("No META-INF/mods.toml on the class path");
            Matcher m = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            if (!m.find()) throw new IllegalStateException("mods.toml names no modId");
            return m.group(1);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Every class in the class-path entry that holds META-INF/mods.toml (a folder or a jar), loaded without running it. */
    private static List<Class<?>> modClasses() {
        URL toml = Main.class.getClassLoader().getResource("META-INF/mods.toml");
        List<String> names = new ArrayList<>();
        try {
            if ("jar".equals(toml.getProtocol())) {
                Enumeration<JarEntry> entries = ((JarURLConnection) toml.openConnection()).getJarFile().entries();
                while (entries.hasMoreElements()) {
                    String n = entries.nextElement().getName();
                    if (n.endsWith(".class")) names.add(n);
                }
            } else {
                Path root = Path.of(toml.toURI()).getParent().getParent();
                try (Stream<Path> files = Files.walk(root)) {
                    files.filter(f -> f.toString().endsWith(".class")).forEach(f -> names.add(root.relativize(f).toString().replace(File.separatorChar, '/')));
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        List<Class<?>> classes = new ArrayList<>();
        for (String n : names) {
            if (n.equals("module-info.class")) continue;
            try {
                classes.add(Class.forName(n.substring(0, n.length() - 6).replace('/', '.'), false, Main.class.getClassLoader()));
            } catch (ClassNotFoundException | LinkageError e) {
                // a class that cannot be loaded holds no subscriber
            }
        }
        return classes;
    }

    private static Object construct(Class<?> c, FMLJavaModLoadingContext context) {
        try {
            return c.getConstructor(FMLJavaModLoadingContext.class).newInstance(context);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot construct " + c.getName(), e);
        }
    }

    /** Loads the mod, starts a world in the working directory, runs the given number of ticks (20 by default) and reports. */
    public static void main(String[] args) {
        // The only argument here is a tick count, unlike the game's Main, whose arguments are
        // named options.
        int count = args.length > 0 ? Integer.parseInt(args[0]) : 20;
        Main host = start(new File("."));
        host.tick(count);
        host.report(System.out);
        host.stop();
        host.client.m_91106_().engine().destroy();
    }
}
