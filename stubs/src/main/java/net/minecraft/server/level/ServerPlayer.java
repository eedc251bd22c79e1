// Stand-in for Minecraft (not served): a connected player on the server; what it receives is printed.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;

import java.util.OptionalInt;

public class ServerPlayer extends Player {

    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    private GameType gameMode = GameType.SURVIVAL;
    private int containerCounter;
    private BlockPos respawnPosition;
    private ResourceKey<Level> respawnDimension = Level.OVERWORLD;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
        this.connection = new ServerGamePacketListenerImpl(server, this);
    }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }

    @Override public MinecraftServer getServer() { return server; }

    @Override public void sendSystemMessage(Component c) { sendSystemMessage(c, false); }

    public void sendSystemMessage(Component c, boolean actionBar) {
        server.receive(this, actionBar ? "action bar" : "chat", c.getString());
    }

    @Override public void displayClientMessage(Component c, boolean actionBar) { sendSystemMessage(c, actionBar); }

    @Override public boolean hasPermissions(int level) { return server.getProfilePermissions(getGameProfile()) >= level; }

    // ---- game mode ----
    public GameType getGameMode() { return gameMode; }
    public boolean setGameMode(GameType g) {
        if (g == gameMode) return false;
        gameMode = g;
        // Only these two abilities follow the mode here; Minecraft also sets invulnerable, flying
        // and mayBuild, and tells the client.
        getAbilities().instabuild = g == GameType.CREATIVE;
        getAbilities().mayfly = g == GameType.CREATIVE || g == GameType.SPECTATOR;
        return true;
    }
    @Override public boolean isCreative() { return gameMode == GameType.CREATIVE; }
    @Override public boolean isSpectator() { return gameMode == GameType.SPECTATOR; }

    // ---- respawn point ----
    public BlockPos getRespawnPosition() { return respawnPosition; }
    public ResourceKey<Level> getRespawnDimension() { return respawnDimension; }
    public void setRespawnPosition(ResourceKey<Level> dim, BlockPos pos, float angle, boolean forced, boolean message) {
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerSetSpawnEvent(this, dim, pos, forced)).isCanceled()) return;
        if (message && pos != null && !pos.equals(respawnPosition)) sendSystemMessage(net.minecraft.network.chat.Component.translatableWithFallback("block.minecraft.set_spawn", "Respawn point set"));
        respawnDimension = pos == null ? Level.OVERWORLD : dim;
        respawnPosition = pos;
    }

    /** Into another level: the player's client joins it, then PlayerChangedDimensionEvent. */
    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        stopRiding();
        ResourceKey<Level> from = level().dimension();
        setLevel(level);
        moveTo(x, y, z, yRot, xRot);
        if (from.equals(level.dimension())) return;
        if (isLocal()) Minecraft.getInstance().player.follow();
        NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerChangedDimensionEvent(this, from, level.dimension()));
    }

    /** What the client told the server about itself (its language is the host's --lang). In the game this record is
     *  net.minecraft.server.level.ClientInformation; that package is not this file's to add to. */
    public record ClientInformation(String language, int viewDistance) { }

    /**
     * The view distance is fixed in this stub; in Minecraft it is what the client sent.
     */
    public ClientInformation clientInformation() { return new ClientInformation(Language.selected(), 12); }

    /**
     * Empty in this stub; Minecraft sends the sound to this player alone.
     */
    public void playNotifySound(SoundEvent sound, SoundSource source, float volume, float pitch) { }

    /** The name shown in the tab list (null: the profile name). */
    private Component tabListName;
    public Component getTabListDisplayName() { return tabListName; }
    /** NeoForge: asks the mods the tab list name again (PlayerEvent.TabListNameFormat). */
    public void refreshTabListName() {
        tabListName = net.neoforged.neoforge.common.NeoForge.EVENT_BUS
                .post(new net.neoforged.neoforge.event.entity.player.PlayerEvent.TabListNameFormat(this)).getDisplayName();
    }

    // ---- menus: the open one is kept in containerMenu ----
    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override public OptionalInt openMenu(MenuProvider provider) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        containerMenu = menu;
        server.receive(this, "menu", provider.getDisplayName().getString());
        NeoForge.EVENT_BUS.post(new PlayerContainerEvent.Open(this, menu));
        // The local client opens the screen of that kind of menu, when one is registered (one process: the menu is shared).
        if (isLocal() && menu.getType() != null) MenuScreens.open((MenuType) menu.getType(), menu, getInventory(), provider.getDisplayName());
        return OptionalInt.of(containerCounter);
    }

    @Override public void closeContainer() {
        Minecraft mc = Minecraft.getInstance();
        if (isLocal() && containerMenu != inventoryMenu && mc.screen instanceof MenuAccess<?> a && a.getMenu() == containerMenu) mc.setScreen(null);
        doCloseContainer();
    }

    /** The server's side of closing the open menu (what the client's close packet asks for): the menu is told, the
     *  close event posted, and the player is back on his inventory. */
    public void doCloseContainer() {
        containerMenu.removed(this);
        if (containerMenu != inventoryMenu) NeoForge.EVENT_BUS.post(new PlayerContainerEvent.Close(this, containerMenu));
        containerMenu = inventoryMenu;
    }

    private boolean isLocal() {
        Minecraft mc = Minecraft.getInstance();
        return mc.player != null && mc.player.getUUID().equals(getUUID());
    }
}
