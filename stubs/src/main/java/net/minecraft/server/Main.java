// Stand-in host (Minecraft and NeoForge are not served): the launcher. It loads the program's mods as
// the loader does, starts the server, then reads lines on standard input (see the README for its words).
package net.minecraft.server;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.file.FileConfig;
import com.electronwill.nightconfig.toml.TomlParser;
import com.atsuishio.superbwarfare.block.VehicleAssemblingTableBlock;
import com.atsuishio.superbwarfare.client.screens.TacticalMapScreen;
import com.atsuishio.superbwarfare.entity.vehicle.base.AutoAimableEntity;
import com.atsuishio.superbwarfare.entity.vehicle.base.VehicleEntity;
import com.atsuishio.superbwarfare.tools.CustomExplosion;
import com.atsuishio.superbwarfare.init.SbwContent;
import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.KeyMapping;
import beltavan.arena.ArenaApi;
import com.tacz.guns.item.ModernKineticGunItem;
import com.tacz.guns.network.CraftMessage;
import de.bluecolored.bluemap.api.BlueMapAPI;
import de.bluecolored.bluemap.api.BlueMapMap;
import de.bluecolored.bluemap.api.markers.Marker;
import de.bluecolored.bluemap.api.markers.MarkerSet;
import journeymap.client.ui.fullscreen.Fullscreen;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import com.atsuishio.superbwarfare.inventory.menu.VehicleAssemblingMenu;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.item.UseAnim;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import net.neoforged.neoforge.event.entity.living.MobSpawnEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforgespi.language.ModFileScanData;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.capabilities.CapabilityHooks;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterItemDecorationsEvent;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.TagsUpdatedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.zip.ZipFile;

public class Main {

    private static final String MOD = "Lnet/neoforged/fml/common/Mod;";
    private static final String SUBSCRIBER = "Lnet/neoforged/fml/common/EventBusSubscriber;";

    private final Path run;
    private final Consumer<String> out;
    public final Map<String, ModContainer> mods = new LinkedHashMap<>();
    public MinecraftServer server;
    public Commands commands;
    public ServerPlayer current;
    private BlueMapAPI bluemap;

    public Main(Path run, Consumer<String> out) {
        this.run = run;
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        if (!mixins()) { // the program runs in the class loader that applies its mixins
            MixinHost.launch(args);
            return;
        }
        Path run = Path.of("run");
        for (int i = 0; i < args.length - 1; i++) {
            if (args[i].equals("--run")) run = Path.of(args[i + 1]);
            if (args[i].equals("--lang")) Language.select(args[i + 1]);
        }
        Main host = new Main(run, System.out::println);
        host.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            if (line.trim().equals("stop")) break;
            host.exec(line);
        }
        host.stop();
    }

    /** Whether this class was loaded by the class loader of the program, which applies the mixins. */
    static boolean mixins() { return "mixin".equals(Main.class.getClassLoader().getName()); }

    // ---------------------------------------------------------------- start

    /** Loads the mods as the client dist does, then starts the server. */
    public void start() throws Exception {
        Files.createDirectories(run);
        FMLPaths.loadAbsolutePaths(run);
        FMLEnvironment.dist = Dist.CLIENT;
        Minecraft.getInstance().out = out;
        List<String> order = new ArrayList<>();
        List<String> modClasses = new ArrayList<>(), subscribers = new ArrayList<>();
        scan(order, modClasses, subscribers);

        for (String id : order) {
            IEventBus bus = BusBuilder.builder().build();
            mods.put(id, new ModContainer(id, bus));
        }
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        for (String id : order) {
            ModContainer c = mods.get(id);
            for (String name : modClasses) {
                Class<?> k = Class.forName(name, true, cl);
                Mod m = k.getAnnotation(Mod.class);
                if (!m.value().equals(id) || !List.of(m.dist()).contains(Dist.CLIENT)) continue;
                construct(k, c);
            }
            for (String name : subscribers) {
                Class<?> k = Class.forName(name, true, cl);
                EventBusSubscriber s = k.getAnnotation(EventBusSubscriber.class);
                String owner = s.modid().isEmpty() ? order.get(0) : s.modid();
                if (!owner.equals(id) || !List.of(s.value()).contains(Dist.CLIENT)) continue;
                (s.bus() == EventBusSubscriber.Bus.MOD ? c.getEventBus() : NeoForge.EVENT_BUS).register(k);
            }
            out.accept("[host] mod " + id + " loaded");
        }
        if (mixins()) out.accept("[host] " + MixinHost.audit());
        Class.forName("com.atsuishio.superbwarfare.init.SbwContent", true, cl); // Superb Warfare (a stand-in) registers its content
        Class.forName("kaleidoscope_tavern.TavernContent", true, cl); // and Kaleidoscope Tavern
        Class.forName("minecrafttransportsimulator.MtsContent", true, cl); // Immersive Vehicles: its packs' items
        Class.forName("fr.beltavan.paxnaval.PaxNavalContent", true, cl); // PaxNaval: the dry dock and its ships
        Class.forName("com.tacz.guns.init.TaczContent", true, cl); // TaCZ: the gun smith table and the gun
        loadConfigs();
        for (ModContainer c : mods.values())
            for (ModConfig cfg : c.configs) c.getEventBus().post(new ModConfigEvent.Loading(cfg));
        for (Registry<?> r : BuiltInRegistries.REGISTRY) postMods(new RegisterEvent(r.key(), r));
        RegisterCapabilitiesEvent caps = new RegisterCapabilitiesEvent();
        CapabilityHooks.registerVanillaProviders(caps); // NeoForge's own: the buckets' fluid handlers
        SbwContent.registerCapabilities(caps); // Superb Warfare's, as on its bus: its radar's energy
        postMods(caps);
        postMods(new RegisterPayloadHandlersEvent());
        postMods(new FMLCommonSetupEvent());
        postMods(new FMLClientSetupEvent());
        postMods(new RegisterKeyMappingsEvent());
        postMods(new EntityRenderersEvent.RegisterRenderers());
        postMods(new RegisterMenuScreensEvent(MenuScreens.SCREENS));
        postMods(new RegisterClientExtensionsEvent());
        postMods(new RegisterItemDecorationsEvent());
        postMods(new RegisterGuiLayersEvent());

        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, true, ProjectileImpactEvent.class, this::impact); // what a projectile hits, once the mods have seen it
        BlueMapAPI.onEnable(a -> bluemap = a);
        BlueMapAPI.onDisable(a -> bluemap = null);
        server = new MinecraftServer(run, out);
        ServerLifecycleHooks.currentServer = server;
        server.reloadResources(List.of()).join();
        NeoForge.EVENT_BUS.post(new TagsUpdatedEvent(TagsUpdatedEvent.UpdateCause.SERVER_DATA_LOAD));
        NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent(server));
        commands = server.getCommands();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher(), Commands.CommandSelection.ALL));
        for (ServerLevel l : server.getAllLevels()) { // the saved blocks and entities come back with their chunks
            int b = l.loadBlocks();
            if (b > 0) out.accept("[host] " + l.dimension().location() + ": " + b + " saved blocks loaded");
            int[] n = l.loadEntities();
            if (n[0] > 0) out.accept("[host] " + l.dimension().location() + ": " + n[1] + " of " + n[0] + " saved entities loaded");
        }
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        out.accept("[host] server started, commands: " + commands.getDispatcher().getRoot().getChildren().size());
    }

    private void postMods(Event e) {
        for (ModContainer c : mods.values()) c.getEventBus().post(e);
    }

    /** The mods of the program: the order of its mods.toml, the @Mod and @EventBusSubscriber classes beside it. */
    private void scan(List<String> order, List<String> modClasses, List<String> subscribers) throws IOException {
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            File f = new File(entry);
            if (f.isDirectory()) {
                Path root = f.toPath(), toml = root.resolve("META-INF/neoforge.mods.toml");
                if (!Files.isRegularFile(toml)) continue;
                try (InputStream in = Files.newInputStream(toml)) { readToml(in, order); }
                ModFileScanData data = scanData();
                try (var files = Files.walk(root)) {
                    for (Path p : (Iterable<Path>) files::iterator)
                        if (p.toString().endsWith(".class"))
                            try (InputStream in = Files.newInputStream(p)) { classify(in, modClasses, subscribers, data); }
                }
            } else if (f.isFile() && entry.endsWith(".jar")) {
                try (ZipFile z = new ZipFile(f)) {
                    var toml = z.getEntry("META-INF/neoforge.mods.toml");
                    if (toml == null) continue;
                    try (InputStream in = z.getInputStream(toml)) { readToml(in, order); }
                    ModFileScanData data = scanData();
                    var it = z.entries();
                    while (it.hasMoreElements()) {
                        var e = it.nextElement();
                        if (e.getName().endsWith(".class"))
                            try (InputStream in = z.getInputStream(e)) { classify(in, modClasses, subscribers, data); }
                    }
                }
            }
        }
    }

    private static void readToml(InputStream in, List<String> order) {
        Config c = new TomlParser().parse(in);
        List<Config> list = c.get("mods");
        for (Config m : list) order.add(m.get("modId"));
    }

    /** A new scan of a mod file, in the mod list. */
    private static ModFileScanData scanData() {
        ModFileScanData data = new ModFileScanData();
        ModList.get().getAllScanData().add(data);
        return data;
    }

    private static void classify(InputStream in, List<String> modClasses, List<String> subscribers, ModFileScanData data) throws IOException {
        ClassReader r = new ClassReader(in);
        r.accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
                String name = r.getClassName().replace('/', '.');
                data.getAnnotations().add(new ModFileScanData.AnnotationData(Type.getType(desc), Type.getObjectType(r.getClassName())));
                if (desc.equals(MOD)) modClasses.add(name);
                if (desc.equals(SUBSCRIBER)) subscribers.add(name);
                return null;
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
    }

    /** Builds a mod's instance, handing its constructor what it asks for (its bus, its container, the dist). */
    private static void construct(Class<?> k, ModContainer c) throws Exception {
        Constructor<?> ctor = k.getConstructors()[0];
        Object[] args = new Object[ctor.getParameterCount()];
        Class<?>[] types = ctor.getParameterTypes();
        for (int i = 0; i < args.length; i++) {
            if (types[i] == IEventBus.class) args[i] = c.getEventBus();
            else if (types[i] == ModContainer.class) args[i] = c;
            else if (types[i] == Dist.class) args[i] = Dist.CLIENT;
            else throw new IllegalStateException(k + ": can't give a " + types[i]);
        }
        ctor.newInstance(args);
    }

    /** Each config takes the values of its TOML file under run/config/, when there is one, else its defaults. */
    private void loadConfigs() {
        for (ModContainer c : mods.values())
            for (ModConfig cfg : c.configs) {
                Path file = run.resolve("config").resolve(cfg.getFileName());
                if (!Files.isRegularFile(file)) { // as the loader does, the defaults count as loaded
                    cfg.getSpec().load(Config.inMemory());
                    continue;
                }
                try (FileConfig fc = FileConfig.of(file)) {
                    fc.load();
                    cfg.getSpec().load(fc);
                }
                out.accept("[host] config " + file + " read");
            }
    }

    // ---------------------------------------------------------------- the words

    /** Runs one typed line. */
    public void exec(String line) {
        line = line.trim();
        String[] w = line.split("\\s+");
        Minecraft mc = Minecraft.getInstance();
        try {
            if (line.startsWith("/")) {
                if (current == null) { out.accept("[host] no player: connect one first"); return; }
                commands.performPrefixedCommand(CommandSourceStack.of(current), line.substring(1));
                return;
            }
            if (current == null && Set.of("tp", "dim", "hit", "place", "break", "use", "table", "explode", "fire").contains(w[0])) {
                out.accept("[host] no player: connect one first");
                return;
            }
            switch (w[0]) {
                case "connect" -> connect(w[1], w.length > 2 && w[2].equals("vanilla"));
                case "quit" -> quit(player(w[1]));
                case "as" -> current = player(w[1]);
                case "op" -> server.setOperator(MinecraftServer.offlineId(w[1]), true);
                case "tp" -> current.teleportTo(Integer.parseInt(w[1]) + 0.5, Integer.parseInt(w[2]), Integer.parseInt(w[3]) + 0.5);
                case "dim" -> dim(w[1]);
                case "tick" -> tick(w.length > 1 ? Integer.parseInt(w[1]) : 1);
                case "hit" -> hit(w[1], w.length > 2 ? Float.parseFloat(w[2]) : 4f);
                case "explode" -> explode(new BlockPos(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3])), Float.parseFloat(w[4]), w.length > 5 && w[5].equals("sbw"));
                case "fire" -> fire(w[1], w.length > 4 ? new BlockPos(Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4])) : null);
                case "place" -> place(new BlockPos(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3])), w[4]);
                case "block" -> {
                    BlockPos pos = new BlockPos(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]));
                    out.accept("[host] at " + pos.toShortString() + ": " + current.serverLevel().getBlockState(pos));
                }
                case "break" -> breakBlock(new BlockPos(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3])));
                case "screen" -> mc.show();
                case "press" -> press(line.substring(5).trim());
                case "type" -> type(line.substring(4).trim());
                case "use" -> use(line.substring(3).trim());
                case "hotbar" -> {
                    current.getInventory().selected = Integer.parseInt(w[1]) - 1;
                    ItemStack held = current.getMainHandItem();
                    out.accept("[host] " + current.getGameProfile().getName() + " holds " + (held.isEmpty() ? "nothing" : held.getHoverName().getString()));
                }
                case "mount" -> mount(entity(w[1]));
                case "dismount" -> dismount();
                case "interact" -> interact(entity(w[1]), w.length > 2 && w[2].equals("sneak"));
                case "scroll" -> {
                    if (mc.screen == null) { out.accept("[host] no screen open"); break; }
                    mc.screen.mouseScrolled(mc.mouseX, mc.mouseY, 0, Double.parseDouble(w[1])); // where the pointer is
                    mc.show();
                }
                case "slot" -> slot(Integer.parseInt(w[1]));
                case "click" -> {
                    if (mc.screen == null) { out.accept("[host] no screen open"); break; }
                    click(mc.screen, Integer.parseInt(w[1]), Integer.parseInt(w[2]));
                }
                case "close" -> {
                    if (current != null && !mc.player.getUUID().equals(current.getUUID()) && current.containerMenu != current.inventoryMenu) {
                        current.doCloseContainer(); // the Escape of a client the host does not run: its close packet
                        out.accept("[host] " + current.getGameProfile().getName() + " closes the menu");
                        return;
                    }
                    if (mc.screen == null) { out.accept("[host] no screen open"); return; }
                    mc.screen.keyPressed(256, 0, 0);
                    mc.show();
                }
                case "key" -> key(w[1]);
                case "hud" -> {
                    Thread.sleep(w.length > 1 ? Long.parseLong(w[1]) : 300); // a frame a moment later, as the eye sees it
                    mc.renderLevel();
                    out.accept("[hud]");
                    for (String l : mc.renderHud().lines()) out.accept("  | " + l);
                }
                case "arena" -> arena(w);
                case "table" -> table(new BlockPos(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3])), w.length > 4 && w[4].equals("mobile"));
                case "summon" -> summon(w[1], new BlockPos(Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4])));
                case "breed" -> breed(new BlockPos(Integer.parseInt(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3])));
                case "eat" -> eat();
                case "sneak" -> {
                    current.setShiftKeyDown(w[1].equals("on"));
                    out.accept("[host] " + current.getGameProfile().getName() + (current.isShiftKeyDown() ? " sneaks" : " stands up"));
                }
                case "craft" -> {
                    if (current.containerMenu instanceof VehicleAssemblingMenu m) m.assembleVehicle(ResourceLocation.parse(w[1]), current); // SBW's message, as its Assemble button sends it
                    else if (!CraftMessage.handle(ResourceLocation.parse(w[1]), current)) out.accept("[host] no gun smith table open");
                }
                case "shoot" -> shoot();
                case "bluemap" -> bluemap();
                case "map" -> map(w);
                case "terminal" -> mc.setScreen(new TacticalMapScreen());
                case "entities" -> entities();
                default -> out.accept("[host] unknown word: " + w[0]);
            }
        } catch (RuntimeException | ReflectiveOperationException | InterruptedException e) {
            out.accept("[host] error: " + e);
        } finally {
            PacketDistributor.flushClient();
        }
    }

    private ServerPlayer player(String name) {
        ServerPlayer p = server.getPlayerList().getPlayerByName(name);
        if (p == null) throw new IllegalArgumentException("no player " + name);
        return p;
    }

    /** Connects a player: a new one at the spawn, one who left where he was. The first one with the mods is the local
     *  client's (again the next one after its player quit); a vanilla client opens none of the mods' channels. */
    public ServerPlayer connect(String name, boolean vanilla) {
        if (server.getPlayerList().getPlayerByName(name) != null) quit(player(name)); // the older connection is closed
        ServerPlayer p = server.connect(name, vanilla ? Set.of() : null);
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null && !vanilla) mc.player = new LocalPlayer(null, p.getGameProfile());
        boolean local = mc.player != null && mc.player.getUUID().equals(p.getUUID());
        current = p;
        NeoForge.EVENT_BUS.post(new OnDatapackSyncEvent(server.getPlayerList(), p));
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(p));
        if (local) {
            NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn(mc.player));
            mc.renderLevel(); // the client draws its world from then on
        }
        out.accept("[host] " + name + " joined" + (local ? " (local client)" : vanilla ? " (vanilla client)" : ""));
        return p;
    }

    /** The player leaves the server (his data is kept: {@code connect} brings him back). */
    private void quit(ServerPlayer p) {
        server.quit(p);
        if (current == p) current = null;
        out.accept("[host] " + p.getGameProfile().getName() + " left");
    }

    /** The current player goes into the overworld or the nether, at the same place. */
    private void dim(String name) {
        ServerLevel l = server.getLevel(switch (name) {
            case "overworld" -> Level.OVERWORLD;
            case "nether" -> Level.NETHER;
            default -> throw new IllegalArgumentException("dim nether|overworld");
        });
        current.teleportTo(l, current.getX(), current.getY(), current.getZ(), current.getYRot(), current.getXRot());
        out.accept("[host] " + current.getGameProfile().getName() + " in " + l.dimension().location());
    }

    /** A key pressed and released on the local client (its letter or digit): the mappings bound to it that are active
     *  count a click, then the client ticks. */
    private void key(String name) {
        InputConstants.Key k = InputConstants.Type.KEYSYM.getOrCreate(Character.toUpperCase(name.charAt(0)));
        KeyMapping.click(k);
        KeyMapping.set(k, true);
        Minecraft.getInstance().tick();
        KeyMapping.set(k, false);
    }

    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(server));
            for (ServerLevel l : server.getAllLevels()) {
                NeoForge.EVENT_BUS.post(new LevelTickEvent.Pre(l));
                l.tick();
                NeoForge.EVENT_BUS.post(new LevelTickEvent.Post(l));
                for (Entity e : l.getAllEntities()) if (e instanceof AutoAimableEntity t) aim(t);
            }
            for (ServerPlayer p : List.copyOf(server.getPlayerList().getPlayers())) {
                NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(p));
                p.tick(); // its tick count, its effects
                NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(p));
            }
            server.countTick();
            HostClock.ticked(1);
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
            Minecraft.getInstance().tick();
        }
    }

    /** What each turret aimed at after the last tick. */
    private final Map<AutoAimableEntity, Entity> aims = new java.util.HashMap<>();

    /** A turret took or dropped a target (what its autoAim picked): {@code [host] MK-42 aims at Bob}, {@code drops Bob}. */
    private void aim(AutoAimableEntity t) {
        Entity was = aims.get(t), now = t.getTarget();
        if (now == was) return;
        aims.put(t, now);
        out.accept("[host] " + t.getName().getString() + (now != null ? " aims at " + name(now) : " drops " + name(was)));
    }

    /** The current player hits TARGET: the player of that name, else the entity as {@code mount} finds it (the nearest
     *  of that type, a vehicle by its name). */
    private void hit(String target, float amount) {
        ServerPlayer p = server.getPlayerList().getPlayerByName(target);
        Entity e = p != null ? p : entity(target);
        DamageSource src = new DamageSource(Holder.direct(new DamageType("player", 0.1f)), current);
        String who = "[host] " + current.getGameProfile().getName() + " hits " + name(e);
        if (e instanceof LivingEntity victim) hurt(victim, src, amount, who);
        else if (!e.hurt(src, amount)) out.accept(who + ": no effect");
        else out.accept(who + (health(e) != null ? ": " + health(e) : ""));
    }

    /** What is left of a living entity or a vehicle: its health (a vehicle at 0: destroyed, a wreck); null for another. */
    private static String health(Entity e) {
        if (e instanceof LivingEntity l) return "health " + l.getHealth();
        return e instanceof VehicleEntity v ? "health " + v.getHealth() + (v.isWreck() ? ", destroyed" : "") : null;
    }

    private static String name(Entity e) {
        return e instanceof Player p ? p.getGameProfile().getName() : EntityType.getKey(e.getType()).toString();
    }

    /** A living entity is hurt (the damage events), then its health is shown; at 0 it dies. */
    private void hurt(LivingEntity victim, DamageSource src, float amount, String who) {
        if (!victim.hurt(src, amount)) { out.accept(who + ": no effect"); return; }
        out.accept(who + ": health " + victim.getHealth());
        die(victim, src);
    }

    /** At 0 health: the death event, then the drops event (a player's inventory; a mob leaves the level). */
    private void die(LivingEntity victim, DamageSource src) {
        if (!victim.isDeadOrDying() || NeoForge.EVENT_BUS.post(new LivingDeathEvent(victim, src)).isCanceled()) return;
        List<ItemEntity> drops = new ArrayList<>();
        if (!(victim instanceof ServerPlayer dead)) { // a mob: what the mods add to its drops (the stand-in game's mobs have no loot)
            boolean dropped = !NeoForge.EVENT_BUS.post(new LivingDropsEvent(victim, src, drops)).isCanceled();
            for (ItemEntity d : dropped ? drops : List.<ItemEntity>of()) victim.level().addFreshEntity(d);
            out.accept("[host] " + name(victim) + " dies, drops: " + (dropped && !drops.isEmpty() ? String.join(", ", drops.stream().map(d -> d.getItem().toString()).toList()) : "nothing"));
            victim.remove(Entity.RemovalReason.KILLED); // it leaves the level
            return;
        }
        // the dead player's inventory drops where he fell, unless a mod keeps it (the drops event)
        var inv = dead.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++)
            if (!inv.getItem(i).isEmpty()) {
                drops.add(new ItemEntity(victim.level(), victim.getX(), victim.getY(), victim.getZ(), inv.getItem(i)));
                inv.setItem(i, ItemStack.EMPTY);
            }
        if (!NeoForge.EVENT_BUS.post(new LivingDropsEvent(victim, src, drops)).isCanceled())
            for (ItemEntity d : drops) victim.level().addFreshEntity(d);
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null && mc.player.getUUID().equals(victim.getUUID())) // the local client shows its death screen
            mc.setScreen(new DeathScreen(Component.literal(dead.getGameProfile().getName() + " was slain by " + current.getGameProfile().getName()), false));
    }

    /** An explosion of radius POWER at the centre of that block: the current player's lit TNT by the game's path
     *  (Level.explode), or with sbw Superb Warfare's CustomExplosion, the current player its source (its blast, then its
     *  blocks through processBlockList). Prints how many blocks it destroyed, then each entity whose health it changed (a
     *  living one at 0 dies). */
    private void explode(BlockPos pos, float power, boolean sbw) {
        ServerLevel l = current.serverLevel();
        Vec3 c = Vec3.atCenterOf(pos);
        int r = (int) Math.ceil(power);
        List<BlockPos> blocks = new ArrayList<>();
        for (BlockPos p : BlockPos.betweenClosed(pos.offset(-r, -r, -r), pos.offset(r, r, r)))
            if (!l.getBlockState(p).isAir()) blocks.add(p.immutable());
        Map<Entity, String> before = new LinkedHashMap<>();
        for (Entity e : l.getAllEntities()) if (health(e) != null) before.put(e, health(e));
        Explosion ex = sbw ? new CustomExplosion(l, current, c.x, c.y, c.z, power)
                : l.explode(new PrimedTnt(l, c.x, c.y, c.z, current), c.x, c.y, c.z, power, Level.ExplosionInteraction.TNT);
        if (sbw) {
            ex.explode();
            ex.finalizeExplosion(true);
        }
        out.accept("[host] explosion at " + pos.toShortString() + ": " + blocks.stream().filter(p -> l.getBlockState(p).isAir()).count() + " blocks destroyed");
        for (Map.Entry<Entity, String> b : before.entrySet()) {
            if (b.getValue().equals(health(b.getKey()))) continue;
            out.accept("[host] the explosion hits " + name(b.getKey()) + ": " + health(b.getKey()));
            if (b.getKey() instanceof LivingEntity victim) die(victim, ex.getDamageSource());
        }
    }

    /** Blocks a tick a shell flies at. */
    private static final double FIRE_SPEED = 4.0;

    /** The current player fires a projectile (a shell of Superb Warfare: its entity id) from his eyes towards the centre
     *  of that block, or where he looks: it joins the level (the join event may refuse it), then flies with the ticks. */
    private void fire(String id, BlockPos target) {
        ServerLevel l = current.serverLevel();
        Entity e = EntityType.byString(id).map(t -> t.create(l)).orElse(null);
        if (!(e instanceof Projectile shell)) { out.accept("[host] no projectile " + id); return; }
        Vec3 from = current.getEyePosition();
        shell.moveTo(from);
        shell.setOwner(current);
        shell.setDeltaMovement((target == null ? current.getLookAngle() : Vec3.atCenterOf(target).subtract(from)).normalize().scale(FIRE_SPEED));
        String what = "[host] " + current.getGameProfile().getName() + " fires " + id + (target == null ? "" : " towards " + target.toShortString());
        out.accept(what + (l.addFreshEntity(shell) ? "" : ": no shot"));
    }

    /** A projectile hits something (once the mods have seen the event): the block where it lands, or whom it hits. */
    private void impact(ProjectileImpactEvent e) {
        HitResult hit = e.getRayTraceResult();
        out.accept("[host] " + EntityType.getKey(e.getProjectile().getType()) + (hit instanceof EntityHitResult h ? " hits " + name(h.getEntity())
                : " lands at " + ((BlockHitResult) hit).getBlockPos().toShortString()) + (e.isCanceled() ? ": ignored" : ""));
    }

    /** Spawns a mob there as a natural spawn does: the position check and the spawn's setup (NeoForge's events, which may
     *  refuse it), then it joins the level (the join event). */
    private void summon(String id, BlockPos pos) {
        ServerLevel l = current.serverLevel();
        EntityType<?> type = EntityType.byString(id).orElseThrow(() -> new IllegalArgumentException("no entity type " + id));
        Entity e = type.create(l);
        if (e == null) throw new IllegalArgumentException("no entity type " + id);
        e.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, l.random.nextFloat() * 360f, 0f);
        String what = "[host] " + EntityType.getKey(type) + " at " + pos.toShortString();
        if (e instanceof Mob m) {
            if (NeoForge.EVENT_BUS.post(new MobSpawnEvent.PositionCheck(m, l, MobSpawnType.NATURAL)).getResult() == MobSpawnEvent.PositionCheck.Result.FAIL
                    || NeoForge.EVENT_BUS.post(new FinalizeSpawnEvent(m, l, e.getX(), e.getY(), e.getZ(), MobSpawnType.NATURAL)).isSpawnCancelled()) {
                out.accept(what + ": no spawn");
                return;
            }
        }
        out.accept(what + (l.addFreshEntity(e) ? ": spawned" : ": no spawn"));
    }

    /** The current player feeds the two nearest grown animals of a kind within 16 blocks of that block, and they breed
     *  (NeoForge's event may cancel the birth). */
    private void breed(BlockPos pos) {
        Animal a = null;
        for (Entity e : current.serverLevel().getAllEntities())
            if (e instanceof Animal x && x.isAlive() && !x.isBaby() && (a == null || x.distanceToSqr(Vec3.atCenterOf(pos)) < a.distanceToSqr(Vec3.atCenterOf(pos)))) a = x;
        Animal b = null;
        for (Entity e : current.serverLevel().getAllEntities())
            if (e instanceof Animal x && x != a && a != null && x.getType() == a.getType() && x.isAlive() && !x.isBaby()
                    && (b == null || x.distanceToSqr(Vec3.atCenterOf(pos)) < b.distanceToSqr(Vec3.atCenterOf(pos)))) b = x;
        if (b == null || b.distanceToSqr(Vec3.atCenterOf(pos)) > 16 * 16) { out.accept("[host] no two animals of a kind near " + pos.toShortString()); return; }
        int before = count(a.getType());
        a.setInLove(current);
        b.setInLove(current);
        a.spawnChildFromBreeding(current.serverLevel(), b);
        out.accept("[host] two " + name(a) + " breed: " + (count(a.getType()) > before ? "a young one is born at " + a.blockPosition().toShortString() : "no birth"));
    }

    private int count(EntityType<?> type) {
        int n = 0;
        for (Entity e : current.serverLevel().getAllEntities()) if (e.getType() == type) n++;
        return n;
    }

    /** The current player eats or drinks what he holds, to its end: the use starts (NeoForge's start event may refuse it),
     *  the server ticks while it lasts, then it is over (the item's effect, then the finish event). */
    private void eat() {
        ItemStack held = current.getMainHandItem();
        String who = "[host] " + current.getGameProfile().getName();
        if (held.isEmpty() || held.getUseDuration(current) <= 0) { out.accept(who + ": nothing to eat or drink in hand"); return; }
        String what = (held.getUseAnimation() == UseAnim.DRINK ? " drinks " : " eats ") + held.getHoverName().getString();
        current.startUsingItem(InteractionHand.MAIN_HAND);
        if (!current.isUsingItem()) { out.accept(who + what + ": refused"); return; }
        tick(current.getUseItemRemainingTicks());
        current.completeUsingItem();
        List<String> effects = new ArrayList<>();
        for (var i : current.getActiveEffects()) effects.add(i.getEffect().getRegisteredName());
        java.util.Collections.sort(effects);
        out.accept(who + what + ": food " + current.getFoodData().getFoodLevel() + ", effects " + (effects.isEmpty() ? "none" : String.join(", ", effects)));
    }

    /** The current player places a block against the one below, as the game does: the block gives the state it takes
     *  there (its facing...; none: refused), then the place event may cancel it; whether it stands. */
    private boolean place(BlockPos pos, String id) {
        ServerLevel l = current.serverLevel();
        Block b = BuiltInRegistries.BLOCK.getOptional(ResourceLocation.parse(id)).orElse(null);
        if (b == null) { out.accept("[host] no block " + id); return false; }
        BlockHitResult hit = new BlockHitResult(Vec3.atBottomCenterOf(pos), Direction.UP, pos, false);
        BlockState state = b.getStateForPlacement(new BlockPlaceContext(current, InteractionHand.MAIN_HAND, new ItemStack(b), hit));
        BlockSnapshot before = BlockSnapshot.create(l.dimension(), l, pos);
        if (state != null) l.setBlock(pos, state, Block.UPDATE_ALL);
        if (state == null || NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(before, l.getBlockState(pos.below()), current)).isCanceled()) {
            l.setBlock(pos, before.getState(), Block.UPDATE_ALL);
            out.accept("[host] " + id + " at " + pos.toShortString() + ": refused");
            return false;
        }
        b.setPlacedBy(l, pos, state, current, new ItemStack(b));
        out.accept("[host] " + current.getGameProfile().getName() + " places " + BuiltInRegistries.BLOCK.getKey(b) + " at " + pos.toShortString());
        return true;
    }

    /** The current player breaks the block there (the break event may cancel it), then the item held is told. */
    private void breakBlock(BlockPos pos) {
        ServerLevel l = current.serverLevel();
        BlockState s = l.getBlockState(pos);
        if (s.isAir()) { out.accept("[host] nothing at " + pos.toShortString()); return; }
        String what = BuiltInRegistries.BLOCK.getKey(s.getBlock()) + " at " + pos.toShortString();
        if (NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(l, pos, s, current)).isCanceled()) { out.accept("[host] " + what + ": refused"); return; }
        l.destroyBlock(pos, true, current);
        current.getMainHandItem().mineBlock(l, s, pos, current); // the tool that broke it
        out.accept("[host] " + current.getGameProfile().getName() + " breaks " + what);
    }

    /** Clicks the middle of the active widget of the open screen whose label starts with the text typed, or else of the text
     *  drawn there that starts with it (a list row, a chip the screen draws itself); the screen is drawn first, as the
     *  player sees it before he clicks. */
    private void press(String label) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.screen != null) mc.renderScreen((int) mc.mouseX, (int) mc.mouseY);
        Screen s = mc.screen;
        if (s == null) { out.accept("[host] no screen open"); return; }
        int nth = 1, hash = label.lastIndexOf(" #");   // "LABEL #N": the Nth of those whose label starts so
        if (hash > 0 && label.substring(hash + 2).matches("\\d+")) { nth = Integer.parseInt(label.substring(hash + 2)); label = label.substring(0, hash); }
        String l0 = label.toLowerCase();
        int seen = 0;
        String disabled = null;
        for (GuiEventListener l : s.children())
            if (l instanceof AbstractWidget b && b.visible && b.getMessage().getString().toLowerCase().startsWith(l0)) {
                if (!b.isActive()) { disabled = b.getMessage().getString(); continue; }
                if (++seen < nth) continue;
                click(s, b.getX() + b.getWidth() / 2, b.getY() + b.getHeight() / 2);
                return;
            }
        if (seen == 0 && disabled != null) { out.accept("[host] button " + disabled + " is disabled"); return; }
        if (seen == 0)
            for (GuiGraphics.Text t : Minecraft.getInstance().renderScreen().texts)
                if (t.text().replaceAll("\\p{Cf}", "").toLowerCase().startsWith(l0) && ++seen == nth) {
                    click(s, (int) (t.x() + Math.min(4, t.width() / 2)), (int) t.y() + 4); // its start: the part in sight
                    return;
                }
        out.accept("[host] no button " + label + (nth > 1 ? " #" + nth : ""));
    }

    /** The mouse moves there (a frame drawn with it there: what it hovers), presses and releases; the screen is shown. */
    private void click(Screen s, int x, int y) {
        Minecraft.getInstance().mouseX = x;
        Minecraft.getInstance().mouseY = y;
        Minecraft.getInstance().renderScreen(x, y);
        s.mouseClicked(x, y, 0);
        s.mouseReleased(x, y, 0);
        Minecraft.getInstance().show();
    }

    /** The current player shift-clicks a slot of his open menu (QUICK_MOVE): the stack goes to the other part of the menu. */
    private void slot(int n) {
        AbstractContainerMenu menu = current.containerMenu;
        String who = "[host] " + current.getGameProfile().getName();
        if (menu == current.inventoryMenu) { out.accept(who + " has no container open"); return; }
        if (n < 0 || n >= menu.slots.size()) { out.accept(who + ": no slot " + n + " (0 to " + (menu.slots.size() - 1) + ")"); return; }
        ItemStack before = menu.getSlot(n).getItem().copy();
        menu.clicked(n, 0, ClickType.QUICK_MOVE, current);
        menu.broadcastChanges();
        ItemStack left = menu.getSlot(n).getItem();
        out.accept(who + " shift-clicks slot " + n + ": " + (before.isEmpty() ? "empty"
                : before.getCount() + " × " + before.getHoverName().getString() + (left.isEmpty() ? " moved" : ", " + left.getCount() + " left")));
    }

    /** Into the local client's open screen, each character to its focused widget; else the current player says it in the chat. */
    private void type(String text) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.screen != null && mc.player != null && mc.player.getUUID().equals(current.getUUID())) {
            for (char c : text.toCharArray()) mc.screen.charTyped(c, 0);
            mc.show();
            return;
        }
        Component msg = Component.translatable("chat.type.text", current.getDisplayName(), text);
        if (!NeoForge.EVENT_BUS.post(new ServerChatEvent(current, text, msg)).isCanceled())
            server.getPlayerList().broadcastSystemMessage(msg, false);
    }

    /** {@code use X Y Z}: the block there; {@code use ITEM}: the current player takes the first stack of the inventory
     *  whose item id is ITEM, or whose name starts with it, into the main hand; then, as {@code use}, right-clicks in the air. */
    private void use(String what) {
        String[] w = what.split("\\s+");
        if (w.length == 3 && w[0].matches("-?\\d+")) {
            use(new BlockPos(Integer.parseInt(w[0]), Integer.parseInt(w[1]), Integer.parseInt(w[2])));
            return;
        }
        if (!what.isEmpty()) {
            var inv = current.getInventory();
            int slot = -1;
            for (int i = 0; i < inv.items.size() && slot < 0; i++) {
                ItemStack st = inv.items.get(i);
                if (!st.isEmpty() && (BuiltInRegistries.ITEM.getKey(st.getItem()).toString().equals(what)
                        || st.getHoverName().getString().toLowerCase().startsWith(what.toLowerCase()))) slot = i;
            }
            if (slot < 0) { out.accept("[host] no " + what + " in the inventory of " + current.getGameProfile().getName()); return; }
            if (Inventory.isHotbarSlot(slot)) inv.selected = slot;
            else { ItemStack held = inv.getSelected(); inv.items.set(inv.selected, inv.items.get(slot)); inv.items.set(slot, held); }
            out.accept("[host] " + current.getGameProfile().getName() + " uses " + inv.getSelected().getHoverName().getString());
        }
        useItem();
    }

    /** The current player right-clicks the vehicle assembling table (Superb Warfare) at that block, placing one there
     *  first (facing north) when there is none: the place event may refuse it. */
    private void table(BlockPos pos, boolean mobile) {
        if (mobile) { // a vehicle's table: its menu opens where the vehicle stands, with no block
            current.openMenu(new SimpleMenuProvider((id, inv, p) -> new VehicleAssemblingMenu(id, inv, ContainerLevelAccess.create(current.serverLevel(), pos), true),
                    Component.translatable("container.superbwarfare.vehicle_assembling_table")));
            return;
        }
        if (current.serverLevel().getBlockState(pos).getBlock() instanceof VehicleAssemblingTableBlock
                || place(pos, BuiltInRegistries.BLOCK.getKey(SbwContent.VEHICLE_ASSEMBLING_TABLE).toString())) use(pos);
    }

    /** The current player right-clicks the block there with the main hand, as the game does: on the local client's
     *  level first when he is its player, then on the server's. */
    private void use(BlockPos pos) {
        if (current.serverLevel().getBlockState(pos).isAir()) { out.accept("[host] nothing at " + pos.toShortString()); return; }
        LocalPlayer local = Minecraft.getInstance().player;
        if (local.getUUID().equals(current.getUUID())) use(local, pos);
        use(current, pos);
    }

    /** One side's right-click: the event (which may cancel it), the block's use with the item held, then without it. */
    private void use(Player player, BlockPos pos) {
        Level level = player.level();
        BlockState state = level.getBlockState(pos);
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
        PlayerInteractEvent.RightClickBlock e = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, pos, hit));
        if (e.isCanceled() || e.getUseBlock() == TriState.FALSE) return;
        ItemStack held = player.getItemInHand(InteractionHand.MAIN_HAND);
        ItemInteractionResult r = held.isEmpty() ? ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION
                : state.useItemOn(held, level, player, InteractionHand.MAIN_HAND, hit);
        if (r == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION && state.useWithoutItem(level, player, hit).consumesAction()) return;
        if (!r.consumesAction() && !held.isEmpty() && player == current) useOn(held, hit);
    }

    /** Then the item's own use on the block: a block item places its block beside it, which the place event may refuse. */
    private void useOn(ItemStack held, BlockHitResult hit) {
        UseOnContext ctx = new UseOnContext(current, InteractionHand.MAIN_HAND, hit);
        if (!(held.getItem() instanceof BlockItem item)) { held.getItem().useOn(ctx); return; }
        ServerLevel l = current.serverLevel();
        BlockPos pos = new BlockPlaceContext(ctx).getClickedPos();
        BlockSnapshot before = BlockSnapshot.create(l.dimension(), l, pos);
        ItemStack copy = held.copy();
        if (!item.useOn(ctx).consumesAction()) return;
        String what = BuiltInRegistries.BLOCK.getKey(item.getBlock()) + " at " + pos.toShortString();
        if (NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(before, l.getBlockState(hit.getBlockPos()), current)).isCanceled()) {
            l.setBlock(pos, before.getState(), Block.UPDATE_ALL);
            current.setItemInHand(InteractionHand.MAIN_HAND, copy);
            out.accept("[host] " + what + ": refused");
            return;
        }
        out.accept("[host] " + current.getGameProfile().getName() + " places " + what);
    }

    /** The living entity nearest to the current player (himself aside) whose type has that id ({@code cow}: minecraft's)
     *  or whose name starts with WHAT. */
    private Entity entity(String what) {
        EntityType<?> type = EntityType.byString(what).orElse(null);
        Entity best = null;
        for (Entity e : current.serverLevel().getAllEntities())
            if (e != current && e.isAlive() && (e.getType() == type || e.getName().getString().toLowerCase().startsWith(what.toLowerCase()))
                    && (best == null || e.distanceToSqr(current) < best.distanceToSqr(current))) best = e;
        if (best == null) throw new IllegalArgumentException("no entity " + what);
        return best;
    }

    /** The current player gets in (the mount event may refuse it): driver when he is the first one in, else passenger. */
    private void mount(Entity v) {
        String who = "[host] " + current.getGameProfile().getName() + " rides " + v.getName().getString();
        if (!current.startRiding(v)) { out.accept(who + ": refused"); return; }
        out.accept(who + (v.getControllingPassenger() == current ? " (driver)" : " (passenger)"));
    }

    /** The current player gets out of what he rides (the dismount event may keep him in). */
    private void dismount() {
        Entity v = current.getVehicle();
        if (v == null) { out.accept("[host] " + current.getGameProfile().getName() + " rides nothing"); return; }
        current.stopRiding();
        out.accept("[host] " + current.getGameProfile().getName() + " gets off " + v.getName().getString() + (current.isPassenger() ? ": refused" : ""));
    }

    /** The current player right-clicks the entity with the main hand, as the game does: the event for where it hit and the
     *  entity's interactAt, then, unless that was used, the event for the whole entity and its interact; sneaking if asked. */
    private void interact(Entity target, boolean sneak) {
        current.setShiftKeyDown(sneak);
        PlayerInteractEvent.EntityInteractSpecific e = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteractSpecific(current, InteractionHand.MAIN_HAND, target));
        InteractionResult r = e.isCanceled() ? e.getCancellationResult() : target.interactAt(current, Vec3.ZERO, InteractionHand.MAIN_HAND);
        if (!r.consumesAction()) r = current.interactOn(target, InteractionHand.MAIN_HAND);
        current.setShiftKeyDown(false);
        out.accept("[host] " + current.getGameProfile().getName() + " right-clicks " + target.getName().getString() + ": " + r);
    }

    /** The current player right-clicks in the air with the item of the main hand: the event, then the item's use. */
    private void useItem() {
        if (NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(current, InteractionHand.MAIN_HAND)).isCanceled()) return;
        ItemStack held = current.getItemInHand(InteractionHand.MAIN_HAND);
        if (held.isEmpty()) { out.accept("[host] nothing in hand"); return; }
        held.getItem().use(current.serverLevel(), current, InteractionHand.MAIN_HAND);
    }

    /** The current player fires the TaCZ gun of the main hand: TaCZ posts GunShootEvent, which may stop the shot. */
    private void shoot() {
        ItemStack held = current.getItemInHand(InteractionHand.MAIN_HAND);
        String who = "[host] " + current.getGameProfile().getName();
        if (!(held.getItem() instanceof ModernKineticGunItem gun)) { out.accept(who + " has no gun in hand"); return; }
        out.accept(who + " shoots " + ModernKineticGunItem.getGunId(held) + (gun.shoot(current, held) ? "" : ": no shot"));
    }

    /** Prints the entities the current player's client has received (the server's entity tracker), counted by type. */
    private void entities() {
        Map<String, Integer> n = new java.util.TreeMap<>();
        for (Entity e : current.serverLevel().getAllEntities())
            if (e != current && current.serverLevel().getChunkSource().tracks(current, e)) n.merge(EntityType.getKey(e.getType()).toString(), 1, Integer::sum);
        List<String> l = new ArrayList<>();
        n.forEach((type, count) -> l.add(count + " " + type));
        out.accept("[host] " + current.getGameProfile().getName() + "'s client has: " + (l.isEmpty() ? "no entity" : String.join(", ", l)));
    }

    /** Plays the arena server: sends one of its payloads, built from the words, to the current player.
     *  arena classement MOI NOM:PARTIES:VICTOIRES:KILLS... | arena depart SECONDES TOTAL TRIBUTS
     *  | arena victoire NOM KILLS TRIBUTS [discret]; arena tribut: the current player becomes a tribute of the game. */
    private void arena(String[] w) throws ReflectiveOperationException {
        if (w[1].equals("tribut")) {
            ArenaApi.join(current);
            out.accept("[host] " + current.getGameProfile().getName() + " is a tribute of the arena");
            return;
        }
        String pkg = "beltavan.arenaaffichage.";
        CustomPacketPayload p = switch (w[1]) {
            case "classement" -> {
                Class<?> ligne = Class.forName(pkg + "ClassementPayload$Ligne");
                List<Object> lignes = new ArrayList<>();
                for (int i = 3; i < w.length; i++) {
                    String[] f = w[i].split(":");
                    lignes.add(ligne.getDeclaredConstructors()[0].newInstance(f[0], Integer.parseInt(f[1]), Integer.parseInt(f[2]), Integer.parseInt(f[3])));
                }
                yield (CustomPacketPayload) Class.forName(pkg + "ClassementPayload").getDeclaredConstructors()[0]
                        .newInstance(lignes, Integer.parseInt(w[2]));
            }
            case "depart" -> (CustomPacketPayload) Class.forName(pkg + "DepartPayload").getDeclaredConstructors()[0]
                    .newInstance(Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4]));
            case "victoire" -> (CustomPacketPayload) Class.forName(pkg + "VictoirePayload").getDeclaredConstructors()[0]
                    .newInstance(w[2], Integer.parseInt(w[3]), Integer.parseInt(w[4]), w.length > 5 && w[5].equals("discret"));
            default -> throw new IllegalArgumentException("arena classement|depart|victoire|tribut");
        };
        PacketDistributor.sendToPlayer(current, p);
    }

    /** Prints the marker sets of BlueMap's maps: each set, then the label of each of its markers. */
    private void bluemap() {
        if (bluemap == null) { out.accept("[host] BlueMap is not running"); return; }
        for (BlueMapMap m : bluemap.getMaps()) {
            if (m.getMarkerSets().isEmpty()) out.accept("[bluemap] " + m.getId() + ": no marker set");
            for (Map.Entry<String, MarkerSet> s : m.getMarkerSets().entrySet()) {
                out.accept("[bluemap] " + m.getId() + " · " + s.getKey() + ": " + s.getValue().getLabel() + (s.getValue().isDefaultHidden() ? " (hidden)" : ""));
                for (Marker k : s.getValue().getMarkers().values()) out.accept("  | " + k.getLabel());
            }
        }
    }

    /** {@code map}: opens JourneyMap's fullscreen map on the local client; {@code map X Z [right]}: on the open map, the
     *  mouse moves over block X Z, then clicks (right: the popup menu). */
    private void map(String[] w) {
        Minecraft mc = Minecraft.getInstance();
        if (w.length < 3) { mc.setScreen(new Fullscreen()); return; }
        if (!(mc.screen instanceof Fullscreen f)) { out.accept("[host] JourneyMap's map is not open: map"); return; }
        int[] at = f.pointAt(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
        int button = w.length > 3 && w[3].equals("right") ? 1 : 0;
        mc.renderScreen(at[0], at[1]);
        f.mouseClicked(at[0], at[1], button);
        f.mouseReleased(at[0], at[1], button);
        mc.show();
    }

    /** Stops the server. */
    public void stop() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(mc.player));
        for (ServerPlayer p : server.getPlayerList().getPlayers()) NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(p));
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
        for (ServerLevel l : server.getAllLevels()) l.save();
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        out.accept("[host] server stopped");
    }
}
