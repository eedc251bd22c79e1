// Stand-in for Minecraft (not served): the game client: its player and world, the open screen and the HUD.
// Nothing is drawn: a screen that opens is initialised and rendered once, and its text is printed.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

public class Minecraft {

    /** The size of the GUI (a 1920x1080 window at the automatic GUI scale, 4). */
    public static final int GUI_WIDTH = 480, GUI_HEIGHT = 270;

    private static final Minecraft INSTANCE = new Minecraft();

    public final Font font = new Font();
    public final Gui gui = new Gui();
    public final Options options = new Options();
    public final GameRenderer gameRenderer = new GameRenderer();
    private final LanguageManager languageManager = new LanguageManager();
    private final Window window = new Window(GUI_WIDTH, GUI_HEIGHT);
    private final TextureManager textureManager = new TextureManager();
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
    private final EntityModelSet entityModels = new EntityModelSet();
    private ResourceManager resourceManager;
    public LocalPlayer player;
    public ClientLevel level;
    public Screen screen;
    /** Where the pointer is on the GUI (the host moves it); a screen opening over the world finds it at the centre,
     *  where the game frees the mouse. */
    public double mouseX = GUI_WIDTH / 2.0, mouseY = GUI_HEIGHT / 2.0;
    /** Where the host prints what the client shows. */
    public Consumer<String> out = System.out::println;

    private Minecraft() { RenderSystem.initRenderThread(); }

    public static Minecraft getInstance() { return INSTANCE; }

    public LanguageManager getLanguageManager() { return languageManager; }
    public Window getWindow() { return window; }
    /**
     * Always one whole tick here; in Minecraft the partial tick changes from frame to frame.
     */
    public DeltaTracker getTimer() { return DeltaTracker.ONE; }
    public TextureManager getTextureManager() { return textureManager; }
    public RenderBuffers renderBuffers() { return renderBuffers; }
    public EntityRenderDispatcher getEntityRenderDispatcher() { return entityRenderDispatcher; }
    public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() { return blockEntityRenderDispatcher; }
    public EntityModelSet getEntityModels() { return entityModels; }

    /** The client's resources: the assets/ of the packs on the classpath. */
    public synchronized ResourceManager getResourceManager() {
        if (resourceManager == null) resourceManager = new MultiPackResourceManager(PackType.CLIENT_RESOURCES);
        return resourceManager;
    }

    /** The atlas of that name (made on first use), as a lookup of its sprites. */
    public Function<ResourceLocation, TextureAtlasSprite> getTextureAtlas(ResourceLocation atlas) {
        if (!(textureManager.getTexture(atlas) instanceof TextureAtlas)) textureManager.register(atlas, new TextureAtlas(atlas));
        return ((TextureAtlas) textureManager.getTexture(atlas))::getSprite;
    }

    /** The connection to the server: there is one while the local player is in the world. */
    public ClientPacketListener getConnection() { return player == null ? null : player.connection; }


    /**
     * Runs at once on any thread here; Minecraft queues a task sent from another thread for its
     * own thread.
     */
    public void execute(Runnable r) { r.run(); }

    /** The client leaves the world: its screen closes, its player and level go (ClientPlayerNetworkEvent.LoggingOut). */
    public void disconnect() {
        setScreen(null);
        if (player != null) NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent.LoggingOut(player));
        player = null;
        level = null;
    }

    /**
     * A null screen stays null here; Minecraft opens the title screen instead when there is no
     * level, or the death screen when the player is dead.
     */
    public void setScreen(Screen s) {
        if (screen != null) screen.removed();
        else if (s != null) { mouseX = GUI_WIDTH / 2.0; mouseY = GUI_HEIGHT / 2.0; }
        screen = s;
        if (s == null) return;
        s.init(this, GUI_WIDTH, GUI_HEIGHT);
        show();
    }

    /** A client tick: the local player takes the server copy's place, the open screen ticks (ClientTickEvent around). */
    public void tick() {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        if (player != null) player.follow();
        if (screen != null) screen.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /** Renders the open screen once and returns the frame. */
    public GuiGraphics renderScreen() { return renderScreen(-1, -1); }

    /** Renders the open screen once with the mouse at (mx, my) (what it hovers) and returns the frame. */
    public GuiGraphics renderScreen(int mx, int my) {
        net.neoforged.neoforge.network.PacketDistributor.flushClient();
        GuiGraphics g = new GuiGraphics(font, GUI_WIDTH, GUI_HEIGHT);
        if (screen == null) return g;
        Screen s = screen;
        if (!NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Pre(s, g, mx, my, 0f)).isCanceled()) s.render(g, mx, my, 0f);
        NeoForge.EVENT_BUS.post(new ScreenEvent.Render.Post(s, g, mx, my, 0f));
        return g;
    }

    /** Draws the level once for the local player, as the game does before the HUD: each stage of RenderLevelStageEvent
     *  (the camera at the player's eyes; nothing is culled, nothing drawn), then the text displays. */
    public void renderLevel() {
        if (level == null || player == null) return;
        com.mojang.blaze3d.vertex.PoseStack pose = new com.mojang.blaze3d.vertex.PoseStack();
        net.minecraft.client.renderer.culling.Frustum frustum = new net.minecraft.client.renderer.culling.Frustum(new org.joml.Matrix4f(), new org.joml.Matrix4f());
        Camera camera = gameRenderer.getMainCamera();
        for (RenderLevelStageEvent.Stage stage : RenderLevelStageEvent.Stage.values())
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, pose, DeltaTracker.ONE, camera, frustum));
        renderBuffers.bufferSource().endBatch();
        // The game's own renderer: the text displays the client has received, within their view range (64 blocks).
        if (!(level.mirrored() instanceof ServerLevel sl)) return;
        for (Entity e : sl.getAllEntities())
            if (e instanceof Display.TextDisplay t && t.distanceToSqr(player) <= 64 * 64
                    && sl.getChunkSource().tracks(player.serverPlayer(), t)) {
                out.accept("[world] text at " + String.format(java.util.Locale.ROOT, "%.1f, %.1f, %.1f", t.getX(), t.getY(), t.getZ()) + ":");
                for (String l : t.getText().getString().split("\n")) out.accept("  | " + l);
            }
    }

    /** Renders the HUD layers once and returns the frame. */
    public GuiGraphics renderHud() {
        GuiGraphics g = new GuiGraphics(font, GUI_WIDTH, GUI_HEIGHT);
        gui.render(g, DeltaTracker.ONE);
        return g;
    }

    /** Prints the open screen: its title, then its text. */
    public void show() {
        net.neoforged.neoforge.network.PacketDistributor.flushClient();
        if (screen == null) {
            out.accept("[screen] none");
            return;
        }
        out.accept("[screen] " + screen.getTitle().getString());
        List<String> lines = renderScreen().lines();
        for (String l : lines) out.accept("  | " + l);
    }
}
